package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The music folder on the memory card and the file operations on it.
 */
public final class FileSystem
{
	/* URL of the folder with the songs and playlists, ending in '/'; null when its root is absent */
	public static String musicDirectory;

	/**
	 * Takes the music folder from the MusicDirectory setting (system property,
	 * else JAD), e.g. file:///e/Music/, and creates it if its root exists.
	 */
	public static void setMusicDirectory()
	{
		musicDirectory = null;
		String dir = System.getProperty("MusicDirectory");
		if (dir == null)
		{
			dir = JukeBox.m_this.getAppProperty("MusicDirectory");
		}
		Log.out.println("FileSystem.setMusicDirectory " + dir);
		if (dir == null)
		{
			return;
		}
		if (!dir.endsWith("/"))
		{
			dir = dir + "/";
		}

		FileConnection fc = null;
		try
		{
			fc = openConnection(dir.substring(0, dir.indexOf('/', "file:///".length()) + 1));
			if (fc.exists())
			{
				fc.close();
				fc = openConnection(dir);
				if (!fc.exists())
				{
					fc.mkdir();
				}
				musicDirectory = dir;
			}
		}
		catch (Exception e)
		{
			Log.out.println("FileSystem.setMusicDirectory " + e);
		}
		finally
		{
			close(fc);
		}
	}

	public static FileConnection openConnection(String url) throws IOException
	{
		return (FileConnection) Connector.open(url, Connector.READ_WRITE);
	}

	/**
	 * Returns the URLs of all files under dirUrl, subfolders included.
	 */
	public static String[] listFilesRecursive(String dirUrl) throws Exception
	{
		final Vector files = new Vector();
		if (dirUrl != null)
		{
			addFiles(dirUrl, files);
		}
		final String[] result = new String[files.size()];
		files.copyInto(result);
		return result;
	}

	private static void addFiles(String dirUrl, Vector files) throws IOException
	{
		final Vector dirs = new Vector();
		final FileConnection fc = openConnection(dirUrl);
		try
		{
			for (Enumeration e = fc.list(); e.hasMoreElements();)
			{
				final String name = (String) e.nextElement();
				(name.endsWith("/") ? dirs : files).addElement(dirUrl + name);
			}
		}
		finally
		{
			close(fc);
		}
		for (int i = 0; i < dirs.size(); i++)
		{
			addFiles((String) dirs.elementAt(i), files);
		}
	}

	/**
	 * Creates the file unless it exists.
	 */
	public static void createFile(String url) throws Exception
	{
		final FileConnection fc = openConnection(url);
		try
		{
			if (!fc.exists())
			{
				fc.create();
			}
		}
		finally
		{
			close(fc);
		}
	}

	public static void deleteFile(String url) throws Exception
	{
		final FileConnection fc = openConnection(url);
		try
		{
			fc.delete();
		}
		finally
		{
			close(fc);
		}
	}

	/**
	 * Renames the file to newName (a name without folder) in the same folder.
	 */
	public static void renameFile(String url, String newName) throws Exception
	{
		final FileConnection fc = openConnection(url);
		try
		{
			fc.rename(newName);
		}
		finally
		{
			close(fc);
		}
	}

	private static boolean exists(String url) throws Exception
	{
		final FileConnection fc = openConnection(url);
		try
		{
			return fc.exists();
		}
		finally
		{
			close(fc);
		}
	}

	private static void close(FileConnection fc)
	{
		try
		{
			if (fc != null)
			{
				fc.close();
			}
		}
		catch (Exception allowed)
		{
		}
	}

	private static int lastSeparator(String url)
	{
		return Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
	}

	/**
	 * File name with extension, without folder.
	 */
	public static String getFileName(String url)
	{
		return url.substring(lastSeparator(url) + 1);
	}

	public static String getNameWithoutExtension(String url)
	{
		final String name = getFileName(url);
		final int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	/**
	 * Folder of the file, ending in its separator.
	 */
	public static String getParentPath(String url)
	{
		return url.substring(0, lastSeparator(url) + 1);
	}

	/**
	 * Removes the characters that a file name may not hold and turns spaces into '_'.
	 */
	public static String sanitizeFileName(String name)
	{
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++)
		{
			final char c = name.charAt(i);
			if (c == ' ')
			{
				sb.append('_');
			}
			else if (c >= 0x20 && "/\\:*?\"<>|".indexOf(c) == -1)
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Absolute URL of a playlist entry relative to baseDir.
	 */
	public static String resolveUrl(String entry, String baseDir)
	{
		if (entry.regionMatches(true, 0, "file:", 0, 5))
		{
			return entry;
		}
		return baseDir + entry.replace('\\', '/');
	}

	/**
	 * Free bytes on the music folder's card; the "Unable to Read Memory Card"
	 * page when there is no readable music folder.
	 */
	public static long getMusicAvailableSize() throws Exception
	{
		return getSize(false);
	}

	public static long getTotalSize() throws Exception
	{
		return getSize(true);
	}

	private static long getSize(boolean total) throws Exception
	{
		if (musicDirectory == null)
		{
			throw new TaggedIOException(null, PageTemplates.DEFAULT.buildUnableToReadMemoryCard("No memory card"));
		}
		FileConnection fc = null;
		try
		{
			fc = openConnection(musicDirectory);
			final long size = total ? fc.totalSize() : fc.availableSize();
			if (!fc.exists() || size < 0)
			{
				throw new IOException("Unable to read " + musicDirectory);
			}
			return size;
		}
		catch (Exception e)
		{
			throw new TaggedIOException(e, PageTemplates.DEFAULT.buildUnableToReadMemoryCard(e.toString()));
		}
		finally
		{
			close(fc);
		}
	}

	/**
	 * Name (no folder, no extension) for a new download of this song.
	 */
	public static String findFreeFileName(Id3Tag tag) throws Exception
	{
		final String base = getSongName(tag);
		String name = base;
		for (int i = 2; exists(musicDirectory + UrlHelper.toKziName(name)) || exists(musicDirectory + UrlHelper.toKozName(name)); i++)
		{
			name = base + "_" + i;
		}
		return name;
	}

	/**
	 * URL of the file that already holds this song (.koz, else .kzi), or null.
	 */
	public static String findExistingFile(Id3Tag tag) throws Exception
	{
		if (musicDirectory == null)
		{
			return null;
		}
		final String base = musicDirectory + getSongName(tag);
		if (exists(UrlHelper.toKozName(base)))
		{
			return UrlHelper.toKozName(base);
		}
		if (exists(UrlHelper.toKziName(base)))
		{
			return UrlHelper.toKziName(base);
		}
		return null;
	}

	private static String getSongName(Id3Tag tag)
	{
		final String name = sanitizeFileName(tag.getText("KTID", tag.getTitle("")).trim());
		return name.length() > 0 ? name : "Song";
	}
}
