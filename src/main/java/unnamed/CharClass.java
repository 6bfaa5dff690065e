package unnamed;

/**
 * Character tests that CLDC's Character lacks, and case-insensitive helpers.
 */
public final class CharClass
{
	public static boolean isAlphanumeric(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	public static boolean isWordChar(char c)
	{
		return isAlphanumeric(c) || c >= 0x80;
	}

	public static boolean isSectionStart(char c)
	{
		return isAlphanumeric(c);
	}

	public static boolean endsWith(String s, String suffix)
	{
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * Returns the indices of keys in case-insensitive order; equal keys keep
	 * their order. The keys are not changed.
	 */
	public static int[] sortedIndices(String[] keys)
	{
		final String[] lower = new String[keys.length];
		final int[] indices = new int[keys.length];

		for (int i = 0; i < keys.length; i++)
		{
			lower[i] = keys[i].toLowerCase();

			// Insert after every key that is less than or equal to this one
			int lo = 0;
			int hi = i;
			while (lo < hi)
			{
				final int mid = (lo + hi) >>> 1;
				if (lower[indices[mid]].compareTo(lower[i]) <= 0)
				{
					lo = mid + 1;
				}
				else
				{
					hi = mid;
				}
			}
			System.arraycopy(indices, lo, indices, lo + 1, i - lo);
			indices[lo] = i;
		}

		return indices;
	}
}
