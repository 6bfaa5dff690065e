package unnamed;

/**
 * Base64 decoding (standard alphabet, '=' padding).
 */
public final class Codec
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] decode(String text)
	{
		final byte[] buf = new byte[text.length() * 3 / 4 + 3];
		int n = 0;
		int bits = 0;
		int count = 0;

		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			if (c == '=')
			{
				break;
			}
			final int v = ALPHABET.indexOf(c);
			if (v == -1)
			{
				// Skip line breaks and other characters outside the alphabet
				continue;
			}
			bits = (bits << 6) | v;
			if (++count == 4)
			{
				buf[n++] = (byte) (bits >> 16);
				buf[n++] = (byte) (bits >> 8);
				buf[n++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 2)
		{
			buf[n++] = (byte) (bits >> 4);
		}
		else if (count == 3)
		{
			buf[n++] = (byte) (bits >> 10);
			buf[n++] = (byte) (bits >> 2);
		}

		final byte[] result = new byte[n];
		System.arraycopy(buf, 0, result, 0, n);
		return result;
	}
}
