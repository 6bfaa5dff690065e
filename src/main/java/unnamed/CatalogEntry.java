/*
 * Parses and rebuilds one catalog entry: a "[name]" header line, attributes read by
 * Attribute.readAll, zero or more section rows, and a closing "[/name]" line. The parsing
 * constructor drives a LineReader through those parts in that fixed order and throws IOException
 * when the header or closing tag is wrong. The getters look attributes up by fixed names, some as
 * raw value arrays and some joined with tabs. toString writes the entry back in the layout the
 * constructor reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public final class CatalogEntry {
	public final String name;
	/**
	 * Not final because addEntries swaps in a longer array.
	 */
	public Attribute[] attributes;
	// Each section is a line of tab separated entries.
	public final String[][] sections;

	public CatalogEntry(final String name,
			final Attribute attributes[],
			final String sections[][]) {
		this.name = name;
		this.attributes = attributes;
		this.sections = sections;
	}

	/**
	 * Parses a single catalog entry and its sections.
	 * 
	 * @param reader
	 *            reader to parse.
	 * 
	 * @exception IOException
	 *                if the input is not a well-formed catalog entry.
	 */
	public CatalogEntry(final LineReader reader) throws IOException {
		if (!CatalogEntry.isHeader(reader)) {
			// The message is built with nextLine, so the offending line is consumed as it is
			// reported.
			throw new IOException("Catalog expected '[name]':" + reader.nextLine());
		}
		final String header = reader.nextLine();
		// Strips the brackets, so "[Albums]" gives "Albums".
		this.name = header.substring(1, header.length() - 1);
		Log.out.println("Catalog " + this.name);

		this.attributes = Attribute.readAll(reader);

		final Vector vSections = new Vector();

		for (;;) {
			final String sectionName = reader.readLine();
			if (!CatalogEntry.isSectionName(sectionName)) {
				break;
			}
			// Found a section! Parse responses...
			final Vector vRows = new Vector();
			// Reads fields until the reader reports the end of the line, so each row has at least
			// one field. Only the first field of each row is interned, letting equal first fields
			// share one String instance.
			do {
				String row = reader.nextLine();
				if (vRows.size() == 0) {
					row = row.intern();
				}
				vRows.addElement(row);
			} while (!reader.lastWasNewline());

			final String[] tabs = new String[vRows.size()];
			vRows.copyInto(tabs);
			vSections.addElement(tabs);
		}

		this.sections = new String[vSections.size()][];
		for (int i = 0; i < this.sections.length; ++i) {
			this.sections[i] = (String[]) vSections.elementAt(i);
		}

		// The closing tag must start with "[/", end with "]", hold the name right after "[/" with
		// matching case, and end its line; otherwise IOException.
		final String str = reader.nextLine();
		if (!str.startsWith("[/") ||
				!str.endsWith("]") ||
				!str.regionMatches(false, 2, this.name, 0, this.name.length()) ||
				!reader.lastWasNewline()) {
			throw new IOException("Catalog expected '[/" + this.name + "]' but got " + str);
		}
	}

	/**
	 * Reads ahead for a catalog header.
	 * 
	 * @param reader
	 *            the reader
	 * 
	 * @return boolean, true if the next line contains a catalog header.
	 */
	public static boolean isHeader(final LineReader reader) throws IOException {
		final String str = reader.readLine();
		return str.startsWith("[") && str.endsWith("]") && reader.lastWasNewline();
	}

	private static boolean isSectionName(final String c) {
		return c.length() > 0 && CharClass.isSectionStart(c.charAt(0));
	}

	public final String getCatalogUrl(final String url) throws IOException {
		// Replaces the CATALOG parameter value with this entry's escaped name: "a?CATALOG=Old&x=1"
		// becomes "a?CATALOG=" plus the escaped name plus "&x=1". If no '&' follows, everything
		// after "CATALOG=" is replaced.
		final int prefixIndex = url.indexOf("CATALOG=");
		if (prefixIndex == -1) {
			throw new IOException("Catalog.getCatalogUrl has misformed url: " + url);
		}

		final int n = prefixIndex + "CATALOG=".length();
		int n2 = url.indexOf("&", n);
		if (n2 == -1) {
			n2 = url.length();
		}

		return url.substring(0, n) +
				UrlParams.escapeUrl(this.name) +
				url.substring(n2, url.length());
	}

	/**
	 * Create a catalog entry from a properly formatted string.
	 * 
	 * @param text
	 *            String
	 */
	public static CatalogEntry
	parse(final String text) throws Exception {
		return new CatalogEntry(new LineReader(new ByteArrayInputStream(text.getBytes("UTF-8"))));
	}

	/**
	 * Appends the attributes parsed from the given text.
	 * 
	 * @param text
	 *            String
	 */
	public final void
	addEntries(final String text) throws Exception {
		// Old attributes come first and duplicates are kept, so for a name present in both,
		// lookups still find the old value.
		final LineReader reader = new LineReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
		final Attribute[] temp = Attribute.readAll(reader);
		final Vector v = new Vector();

		for (int n = 0; n < this.attributes.length; ++n) {
			v.addElement(this.attributes[n]);
		}
		for (int n = 0; n < temp.length; ++n) {
			v.addElement(temp[n]);
		}

		this.attributes = new Attribute[v.size()];
		v.copyInto(this.attributes);
	}

	public final String[] getBack() {
		return Attribute.findValues(this.attributes, "BACK");
	}

	public final String[] getTabs() {
		return Attribute.findValues(this.attributes, "TABS");
	}

	public final String[] getPopup() {
		return Attribute.findValues(this.attributes, "POPUP");
	}

	public final String getActiveTab() {
		return Attribute.findValueJoined(this.attributes, "ACTIVETAB");
	}

	public final String getNoBack() {
		return Attribute.findValueJoined(this.attributes, "NOBACK");
	}

	/**
	 * LEFT and RIGHT values get spaces turned into "%20" after joining; the other joined getters
	 * return the text unchanged.
	 */
	public final String getLeft() {
		return CatalogEntry.encodeSpaces(Attribute.findValueJoined(this.attributes, "LEFT"));
	}

	public final String getRight() {
		return CatalogEntry.encodeSpaces(Attribute.findValueJoined(this.attributes, "RIGHT"));
	}

	public final String getArtistName() {
		return Attribute.findValueJoined(this.attributes, "ARTISTNAME");
	}

	public final String getTrackTitle() {
		return Attribute.findValueJoined(this.attributes, "TRACKTITLE");
	}

	public final String getAlbumTitle() {
		return Attribute.findValueJoined(this.attributes, "ALBUMTITLE");
	}

	public final String getPageTitle() {
		return Attribute.findValueJoined(this.attributes, "PAGETITLE");
	}

	public final String getRowWidth() {
		return Attribute.findValueJoined(this.attributes, "ROWWIDTH");
	}

	/**
	 * Replaces each space with "%20".
	 */
	private static String encodeSpaces(final String original) {
		if (original == null) {
			return null;
		}

		// no changes
		if (original.indexOf(' ') < 0) {
			// Returns the same instance when there is nothing to replace, avoiding a copy;
			// otherwise "a b" becomes "a%20b".
			return original;
		}

		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < original.length(); ++i) {
			final char c = original.charAt(i);
			if (c == ' ') {
				buffer.append("%20");
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the DURATION attribute as a number, or 0 if it is missing or
	 * does not end in a digit.
	 */
	public final int getDuration() {
		final String str = Attribute.findValueJoined(this.attributes, "DURATION");
		final int strLen = str == null ? 0 : str.length();
		// Only the last character is checked: "180" gives 180, "3m" gives 0.
		if (str == null || strLen <= 0 || !Character.isDigit(str.charAt(strLen - 1))) {
			return 0;
		}
		return Integer.parseInt(str);
	}

	public final boolean hasPausedFlag() {
		final String flags = Attribute.findValueJoined(this.attributes, "FLAGS");
		// Any 'P' or 'p' anywhere in the joined FLAGS value counts, so "xPz" is true.
		if (flags != null && ((flags.indexOf('P') != -1) || (flags
				.indexOf('p') != -1))) {
			return true;
		}
		return false;
	}

	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("[").append(this.name).append("]\n");
		for (int n = 0; n < this.attributes.length; ++n) {
			buffer.append(this.attributes[n].toString());
		}
		for (int nS = 0; nS < this.sections.length; ++nS) {
			for (int nSS = 0; nSS < this.sections[nS].length; ++nSS) {
				// Fields within a section row are tab-separated and the last one ends with a
				// newline, the row layout the constructor reads.
				buffer
						.append(this.sections[nS][nSS])
						.append(this.sections[nS].length == nSS + 1 ? '\n' : '\t');
			}
		}
		buffer.append("[/").append(this.name).append("]\n");
		return buffer.toString();
	}
}
