package unnamed;

import java.io.IOException;
import java.io.InputStream;

// Reads lines of one- and two-byte UTF-8 text ending at a tab or newline, skipping carriage returns

public final class LineReader
{
	private final InputStream source;
	private final StringBuffer buffer = new StringBuffer();
	private String line;
	private char lastDelimiter;

	public LineReader(final InputStream sourceIn) throws Exception
	{
		source = sourceIn;
		line = null;
	}

	/**
	 * Returns the same line until nextLine() clears it; at end of stream the result is an empty
	 * string, never null.
	 */
	public final String readLine() throws IOException
	{
		if (line != null)
		{
			return line;
		}

		// Setup read
		buffer.setLength(0);
		int b;

		// Read the string from the stream
		while ((b = source.read()) != -1)
		{
			if ((b & 0xE0) == 0xC0)
			{
				// 110xxxxx 10xxxxxx
				final int c;
				// A two-byte lead cut off by end of stream drops that partial character.
				if ((c = source.read()) == -1)
				{
					break;
				}
				b = ((b & 0x1F) << 6) + (c & 0x3F);
			}
			if (b == '\r')
			{
				continue;
			}
			if ((b == '\t') || (b == '\n'))
			{
				lastDelimiter = (char)b;	// remember which delimiter ended the line
				break;
			}
			buffer.append((char)b);
		}
		line = buffer.toString();
		return line;
	}

	public final String nextLine() throws IOException
	{
		this.readLine();
		final String holder = line;
		line = null;
		return holder;
	}

	/**
	 * Reflects the last tab or newline seen; a line ended by end of stream leaves the previous
	 * value, and before any delimiter it is false.
	 */
	public final boolean lastWasNewline()
	{
		if (lastDelimiter == '\n')
		{
			return true;
		}
		return false;
	}
}
