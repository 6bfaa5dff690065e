/*
 * Parses and looks up named attributes, each a name with one or more string values. readAll reads
 * entries in the layout toString writes: the name, '=', each value after a tab, then a newline.
 * findValues and findValueJoined then search the resulting array by name, ignoring case.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class Attribute {
	private final String name;
	private final String values[];

	public Attribute(final String name, final String value) {
		this.name = name;
		this.values = new String[] { value };
	}

	public Attribute(final String name, final String value1, final String value2) {
		this.name = name;
		this.values = new String[] { value1, value2 };
	}

	public Attribute(final String name, final String values[]) {
		this.name = name;
		this.values = values;
	}

	/**
	 * Stops at the first token that does not end in '='. Because the inner loop is a do-while,
	 * every attribute gets at least one value, which findValueJoined relies on.
	 */
	public static Attribute[] readAll(final LineReader reader) throws IOException {
		final Vector attrs = new Vector();
		final Vector buffer = new Vector();

		for (;;) {
			if (!reader.readLine().endsWith("=")) {
				break;
			}

			// Found one!
			final String name = reader.nextLine();
			// Drops the trailing '=', so "TABS=" becomes "TABS".
			final String trimmed = name.substring(0, name.length() - 1);
			do {
				final String value = reader.nextLine();
				buffer.addElement(value);
			} while (!reader.lastWasNewline());

			final String[] values = new String[buffer.size()];
			buffer.copyInto(values);
			// The buffer is shared across attributes, so it must be emptied after each copy or
			// values would carry into the next attribute.
			buffer.removeAllElements();
			attrs.addElement(new Attribute(trimmed, values));
		}

		final Attribute[] allAttrs = new Attribute[attrs.size()];
		attrs.copyInto(allAttrs);
		return allAttrs;
	}

	public static String[] findValues(
			final Attribute[] attrs,
			final String name) {
		// Returns the first match, so with duplicate names the earlier attribute wins. The array
		// returned is the attribute's own, not a copy, and null means no match.
		for (int n = 0; n < attrs.length; ++n) {
			if (attrs[n].name.equalsIgnoreCase(name)) {
				return attrs[n].values;
			}
		}
		return null;
	}

	public static String findValueJoined(
			final Attribute[] attrs,
			final String name) {
		final String values[] = Attribute.findValues(attrs, name);
		if (values == null) {
			return null;
		}
		// Values are joined with tabs, so ["a", "b", "c"] gives "a\tb\tc".
		String s = values[0];
		for (int n = 1; n < values.length; ++n) {
			s = s + "\t" + values[n];
		}
		return s;
	}

	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.name).append("=");
		for (int n = 0; n < this.values.length; ++n) {
			buffer.append("\t").append(this.values[n]);
		}
		buffer.append("\n");
		return buffer.toString();
	}
}
