/*
 * Downloads and parses a text listing framed by <PRE> and </PRE> lines: a block of named
 * attributes followed by zero or more catalog entries. The constructor keeps a whole listing, and
 * its getters look up single attribute values. getCatalog serves one entry from the URL file cache
 * or, on a miss, fetches the listing, caches each entry it holds and returns the match. Both paths
 * run checkErrors on the attributes before any entry is read; it can flush caches and turns error
 * or control attributes into a TaggedIOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class PListManager {
	public final Attribute[] headers;

	public final CatalogEntry[] entries;

	/**
	 * Reads in a fixed order: the <PRE> line, the attribute block, entries while the next lines
	 * look like an entry header, then the </PRE> line. Any mismatch throws, and the stream is
	 * closed however the method exits.
	 */
	public PListManager(final String url) throws Exception {
		Log.out.println("PListManager(String url) : " + url);

		InputStream in = new RobustHttpInputStream(url, 0);
		try {
			LineReader reader = new LineReader(in);

			// Read the headers
			checkHeader(reader);
			headers = Attribute.readAll(reader);
			checkErrors(headers);

			Vector v = new Vector();
			while (CatalogEntry.isHeader(reader)) {
				v.addElement(new CatalogEntry(reader));
			}
			// Copies the collected entries into a fixed array; with no entries the array is empty,
			// not null.
			entries = new CatalogEntry[v.size()];
			v.copyInto(entries);

			checkTrailer(reader);

		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Returns the catalog entry for a download url, from the cache if present, else from the network. Every entry
	// fetched from the network is added to the cache; an exception is thrown if the requested one is not among them.
	// ---------------------------------------------------------------------------------------------------------------
	public static CatalogEntry getCatalog(String catalogName) throws Exception {
		String searchUrl = ServiceUrls.getSearchUrl(catalogName);

		{
			// A cache hit is returned straight away, without touching the network or running
			// checkErrors.
			InputStream tmp = JukeBox.m_this.m_urlFileCache.getUrlFile(searchUrl);
			if (tmp != null) {
				return new CatalogEntry(new LineReader(tmp));
			}
		}

		Device.prepareNetwork();

		CatalogEntry theCatalogEntry = null;
		InputStream in = new RobustHttpInputStream(searchUrl, 0);
		try {
			LineReader reader = new LineReader(in);
			checkHeader(reader);
			Attribute[] attrs = Attribute.readAll(reader);
			checkErrors(attrs);
			// One expiry, taken from the listing's EXPIRES attribute, is applied to every entry
			// cached below.
			long et = parseExpiry(Attribute.findValueJoined(attrs,
					"EXPIRES"));
			while (CatalogEntry.isHeader(reader)) {
				CatalogEntry c = new CatalogEntry(reader);

				// ---------------------------------------------------------------------------
				// Add the entry to the cache
				// ---------------------------------------------------------------------------
				String key = c.getCatalogUrl(searchUrl);
				JukeBox.m_this.m_urlFileCache.addUrlFile(key, et, c.toString().getBytes("UTF-8"));

				// ---------------------------------------------------------------------------
				// Stash away the value we're to return.
				// ---------------------------------------------------------------------------
				if (key.equalsIgnoreCase(searchUrl)) {
					theCatalogEntry = c;
				}
			}
			checkTrailer(reader);
		} finally {
			in.close();
		}
		if (theCatalogEntry == null) {
			throw new IOException("PListManager.getCatalog catalog not found: " + searchUrl);
		} else {
			return theCatalogEntry;
		}
	}

	/**
	 * Control attributes are handled in this order: a changed GLOBALEXPIRES clears the URL cache
	 * and records the new value, then UNREGISTER or CHECKVER clears the variable cache, then any
	 * of ERRNUM, ERROR, EXITAPP, UNREGISTER or CHECKVER makes the method throw. The cache flushes
	 * therefore still happen when it throws.
	 */
	private static void checkErrors(Attribute[] headers) throws Exception {
		String errNum = Attribute.findValueJoined(headers, "ERRNUM");
		String error = Attribute.findValueJoined(headers, "ERROR");
		String checkVer = Attribute.findValueJoined(headers, "CHECKVER");
		String exitApp = Attribute.findValueJoined(headers, "EXITAPP");
		String unregister = Attribute.findValueJoined(headers, "UNREGISTER");

		// ----------------------------------------------------------------------------------------------------------------
		// Global Expiry Cache flush logic
		// ----------------------------------------------------------------------------------------------------------------

		String gExpire = Attribute.findValueJoined(headers, "GLOBALEXPIRES");
		// Comparing with the value saved last time means the URL cache is cleared only when
		// GLOBALEXPIRES changes, not on every response that carries it.
		if (gExpire != null && !gExpire.equals(VariableCache.getVariable("GLOBALEXPIRES"))) {
			JukeBox.m_this.m_urlFileCache.clearCache();
			VariableCache.setVariable("GLOBALEXPIRES", gExpire);
		}

		// ----------------------------------------------------------------------------------------------------------------

		if (unregister != null || checkVer != null) {
			VariableCache.clearCache();
		}

		if (errNum != null || error != null || exitApp != null || unregister != null || checkVer != null) {
			String msg = "";
			// Every attribute's text is concatenated with tabs and newlines turned into spaces, so
			// the error page shows the whole attribute block on one line.
			for (int i = 0; i < headers.length; i++) {
				msg = msg + headers[i].toString().replace('\t', ' ').replace('\n', ' ');
			}
			// EXITAPP selects the page variant without a way back; otherwise the ordinary
			// unable-to-connect page is built.
			throw new TaggedIOException(null, exitApp != null ? PageTemplates.DEFAULT.buildUnableToConnectStoreNoBack(msg)
					: PageTemplates.DEFAULT.buildUnableToConnectStore(msg));
		}
	}

	private static void checkHeader(LineReader in) throws IOException {
		String line = in.nextLine();
		if (!line.equals("<PRE>")) {
			throw new IOException("PListManager.check_header expected '<PRE>':" + line);
		}
	}

	private static void checkTrailer(LineReader in) throws IOException {
		String line = in.nextLine();
		if (!line.equals("</PRE>")) {
			throw new IOException("PListManager.check_trailer expected '</PRE>':" + line);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Parses an HTTP expiry value: either delta seconds or an HTTP standard date.
	// For delta seconds, the whole delta is added to now.
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * If the input string is seconds, then takes the current time and adds the expires to it. If the input is an HTTP standard date, then it
	 * parses it and return's the conversion thereof to millis from the epoch.
	 *
	 * Returns 0 if the parsed date has already passed.
	 *
	 */
	private static long parseExpiry(String theHttpExpires) {

		// A missing EXPIRES gives 0. UrlFileCache keeps such entries while it runs but drops them
		// the next time the cache is opened.
		if (theHttpExpires == null) {
			return 0;
		}

		boolean isSeconds = true;
		// Digits only means delta seconds; any other character, such as the comma in a date, sends
		// the value to the date parser. For example, 3600 gives now plus 3 600 000 ms.
		for (int i = 0; i < theHttpExpires.length(); ++i) {
			char letter = theHttpExpires.charAt(i);
			if (!Character.isDigit(letter)) {
				isSeconds = false;
				break;
			}
		}

		if (isSeconds) {
			// The 1000L factor makes the multiplication long, so large second counts don't wrap in
			// int arithmetic.
			long ret = System.currentTimeMillis() + Integer.parseInt(theHttpExpires) * 1000L;
			return ret;
		} else {
			long ret = parseHttpDate(theHttpExpires);
			// A date that fails to parse comes back as 0 and stays 0 here, as does a date already
			// past.
			if (ret + 60 < System.currentTimeMillis()) {
				ret = 0;
			}
			return ret;
		}

	}

	/**
	 * Format: "Fri, 30 Oct 1998 14:19:41 GMT" no params.
	 */
	private static long parseHttpDate(String theHttpDate) {

		// -----------------------------------------------------
		// Check the length.
		// -----------------------------------------------------
		int length = theHttpDate.length();
		// Only the fixed-width form with a two-digit day has this length; any other length gives
		// 0.
		if (length != 29) {
			return 0;
		}

		// -----------------------------------------------------
		// Get the time zone straight
		// -----------------------------------------------------
		String zone = theHttpDate.substring(26, 29);
		TimeZone tz = TimeZone.getTimeZone(zone);
		if (!zone.equalsIgnoreCase(tz.getID())) {
			return 0;
		}

		Calendar calendar = Calendar.getInstance(tz);

		// -----------------------------------------------------
		// Get the day of the week straight.
		// -----------------------------------------------------
		String weekday = theHttpDate.substring(0, 3);
		int day = -1;
		if (weekday.equalsIgnoreCase("sun")) {
			day = Calendar.SUNDAY;
		} else if (weekday.equalsIgnoreCase("mon")) {
			day = Calendar.MONDAY;
		} else if (weekday.equalsIgnoreCase("tue")) {
			day = Calendar.TUESDAY;
		} else if (weekday.equalsIgnoreCase("wed")) {
			day = Calendar.WEDNESDAY;
		} else if (weekday.equalsIgnoreCase("thu")) {
			day = Calendar.THURSDAY;
		} else if (weekday.equalsIgnoreCase("fri")) {
			day = Calendar.FRIDAY;
		} else if (weekday.equalsIgnoreCase("sat")) {
			day = Calendar.SATURDAY;
		}
		if (day == -1) {
			return 0;
		}

		// -----------------------------------------------------
		// Get the month straight.
		// -----------------------------------------------------
		String monthStr = theHttpDate.substring(8, 11);
		int month = -1;
		if (monthStr.equalsIgnoreCase("jan")) {
			month = Calendar.JANUARY;
		} else if (monthStr.equalsIgnoreCase("feb")) {
			month = Calendar.FEBRUARY;
		} else if (monthStr.equalsIgnoreCase("mar")) {
			month = Calendar.MARCH;
		} else if (monthStr.equalsIgnoreCase("apr")) {
			month = Calendar.APRIL;
		} else if (monthStr.equalsIgnoreCase("may")) {
			month = Calendar.MAY;
		} else if (monthStr.equalsIgnoreCase("jun")) {
			month = Calendar.JUNE;
		} else if (monthStr.equalsIgnoreCase("jul")) {
			month = Calendar.JULY;
		} else if (monthStr.equalsIgnoreCase("aug")) {
			month = Calendar.AUGUST;
		} else if (monthStr.equalsIgnoreCase("sep")) {
			month = Calendar.SEPTEMBER;
		} else if (monthStr.equalsIgnoreCase("oct")) {
			month = Calendar.OCTOBER;
		} else if (monthStr.equalsIgnoreCase("nov")) {
			month = Calendar.NOVEMBER;
		} else if (monthStr.equalsIgnoreCase("dec")) {
			month = Calendar.DECEMBER;
		}
		if (month == -1) {
			return 0;
		}

		// -----------------------------------------------------
		// Start setting things on the calendar.
		// -----------------------------------------------------
		calendar.set(Calendar.DAY_OF_WEEK, day);
		// Fields are read at fixed offsets. For Fri, 30 Oct 1998 14:19:41 GMT that is day 5..6 =
		// 30, year 12..15 = 1998, hour 17..18 = 14, minute 20..21 = 19 and second 23..24 = 41. A
		// non-numeric field makes parseInt throw NumberFormatException out of this method.
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(theHttpDate
				.substring(5, 7).trim()));
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, Integer.parseInt(theHttpDate
				.substring(12, 16)));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(theHttpDate
				.substring(17, 19)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(theHttpDate
				.substring(20, 22)));
		calendar.set(Calendar.SECOND, Integer.parseInt(theHttpDate
				.substring(23, 25)));

		return calendar.getTime().getTime();

	}

	/**
	 * Each getter from here on returns one attribute value, looked up by its fixed name in the
	 * parsed headers, in the joined form findValueJoined gives.
	 */
	public final String getCuid() {
		return Attribute.findValueJoined(headers, "CUID");
	}

	public final String getSskp() {
		return Attribute.findValueJoined(headers, "SSKP");
	}

	public final String getUpdateUrl() {
		return Attribute.findValueJoined(headers, "UPDATEURL");
	}

	/**
	 * Makes a relative url absolute by prefixing the service host.
	 */
	private static String absoluteUrl(String relative) {
		// Assume that if the url starts with http:// its ok.
		String absolute = relative;

		if (!absolute.startsWith("http://")) {
			String serviceUrl = PageTemplates.DEFAULT.getServerUrl();
			String prefix = serviceUrl.substring(0, serviceUrl.indexOf('/', "http://".length()) + 1);
			absolute = prefix + relative;
		}

		// Convert it with FileNames if it is still not absolute.
		if (!UrlParams.isAbsolute(absolute)) {
			absolute = UrlParams.toAbsolute(absolute);
		}

		return absolute;
	}

	/**
	 * Unlike the other getters, this one makes the url absolute before returning it.
	 */
	public final String getMediaUrl() {
		return absoluteUrl(Attribute.findValueJoined(headers, "MEDIAURL"));
	}

	public final String getSongDuration() {
		return Attribute.findValueJoined(headers, "SONGDURATION");
	}

	public final String getFlushCache() {
		return Attribute.findValueJoined(headers, "FLUSHCACHE");
	}

	public final String getMediaId() {
		return Attribute.findValueJoined(headers, "MEDIAID");
	}

	public final String getFlyoutString() {
		return Attribute.findValueJoined(headers, "FLYOUTSTRING");
	}

	public final String getFlyoutStringUrl() {
		return Attribute.findValueJoined(headers, "FLYOUTSTRINGURL");
	}

	public final String getExplicit() {
		return Attribute.findValueJoined(headers, "EXPLICIT");
	}

	public final String getDownloadMarquee() {
		return Attribute.findValueJoined(headers, "DOWNLOADMARQUEE");
	}

	public final String getBundle() {
		return Attribute.findValueJoined(headers, "BUNDLE");
	}

	public final String getBundleUrl() {
		return Attribute.findValueJoined(headers, "BUNDLEURL");
	}

	public final String getPlaylistXidSoftkey() {
		return Attribute.findValueJoined(headers, "PLAYLISTXIDSOFTKEY");
	}

	public final String getResetCounts() {
		return Attribute.findValueJoined(headers, "RESETCOUNTS");
	}

	public final String getSubtr() {
		return Attribute.findValueJoined(headers, "SUBTR");
	}

	public final String getSubwarn() {
		return Attribute.findValueJoined(headers, "SUBWARN");
	}

	public final String getSubwarnInt() {
		return Attribute.findValueJoined(headers, "SUBWARNINT");
	}

	public final String getSskpPl() {
		return Attribute.findValueJoined(headers, "SSKPPL");
	}

	/**
	 * Rebuilds the listing between the same <PRE> and </PRE> markers the parser checks, attributes
	 * first and then entries.
	 */
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<PRE>\n");
		for (int i = 0; i < headers.length; i++) {
			buf.append(headers[i]);
		}
		for (int i = 0; i < entries.length; i++) {
			buf.append(entries[i]);
		}
		buf.append("</PRE>\n");
		return buf.toString();
	}
}
