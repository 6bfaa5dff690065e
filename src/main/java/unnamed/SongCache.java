package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keep a persistent cache of the songs and their play counts.
 */
public final class SongCache
{
	/**
	 * Any RMS failure in this class deletes the whole store, play counts included, and rethrows.
	 */
	private RecordStore			store;

	/* Cached entries */
	private UrlHelper[]			songs;

	/**
	 * If opening fails, the store is deleted and recreated, but the exception still reaches the
	 * caller.
	 */
	public SongCache() throws Exception
	{
		try
		{
			store = RecordStore.openRecordStore("songcache", true, RecordStore.AUTHMODE_PRIVATE, true);
		}
		catch (Exception e)
		{
			// Reset our cache of songs
			this.songs = null;
			clearCache();
			throw e;
		}
	}

	/**
	 * Close comes first because RMS will not delete a store that is still open; the finally
	 * deletes even if close throws, and an empty store is opened afterwards.
	 */
	public final void clearCache() throws Exception
	{
		// Reclaim the record store space

		Log.out.println("SongCache.clearCache");

		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		finally
		{
			RecordStore.deleteRecordStore("songcache");
		}

		store = RecordStore.openRecordStore("songcache", true, RecordStore.AUTHMODE_PRIVATE, true);

	}

	/**
	 * The next getSong, findSong or getSongs rescans the music directory and the store.
	 */
	public final void invalidate()
	{
		// Reset our cache of songs
		this.songs = null;
	}

	/**
	 * Find the exact song referenced by this path
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public final UrlHelper getSong(String path) throws Exception
	{
		// Load the songs if they have not already been loaded.
		load();

		// Look through the songs for one matching the path passed to us.

		if (songs != null)
		{
			for (int i = 0; i < songs.length; i++)
			{
				// Case-insensitive comparison of the full path.
				if (path.equalsIgnoreCase(songs[i].filePath))
				{
					return songs[i];
				}
			}
		}

		// We weren't able to find the particular song requested.

		return null;
	}

	/**
	 * Find the best match for this song. If multiple matches exist, local
	 * filepath is used to improve specificity.
	 * 
	 * @param path
	 *        the full path (and name) from the resolving environment.
	 * @param localRootPath
	 *        the partial local file path for this song.
	 * @return
	 */
	public final UrlHelper findSong(String path, String localRootPath) throws Exception
	{
		// Load the songs if they have not already been loaded.
		load();

		// Search through the songs for ones with the given name.
		Vector matches = new Vector();
		final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		final int fileNameLength = (path.length() - slash - 1);
		final int fileNameHash = UrlHelper.caseInsensitiveHash(path, slash + 1);

		// songs is non-null here because load either fills it or throws.
		for (int i = 0; i < songs.length; i++)
		{
			if (songs[i].nameHash == fileNameHash)
			{
				// Compares the file name against the tail of the stored fileName; a shorter
				// fileName gives a negative offset, which regionMatches treats as no match.
				if (path.regionMatches(true, slash + 1, songs[i].fileName, songs[i].fileName.length() - fileNameLength, fileNameLength))
				{
					matches.addElement(songs[i]);
				}
			}
		}

		if (matches.size() == 0)
		{
			return null;
		}

		if (matches.size() == 1)
		{
			return (UrlHelper) matches.elementAt(0);
		}

		// Matching needs to proceed from right to left. Compute the best match.

		localRootPath = FileSystem.resolveUrl(path, localRootPath);

		UrlHelper bestMatch = null;
		int matchScore = 0;
		int minSlash = "file:///".length() - 1;

		for (Enumeration e = matches.elements(); e.hasMoreElements();)
		{
			UrlHelper candidate = (UrlHelper) e.nextElement();

			// Scans right to left from the slash before the file name. Each matching '/' adds one,
			// so the candidate sharing the most trailing directories wins; on a tie the first one
			// found is kept.
			int i = localRootPath.length() - fileNameLength - 1;
			int j = candidate.filePath.length() - fileNameLength - 1;
			int slashes = 1;
			while (i >= minSlash && j >= minSlash && Character.toUpperCase(localRootPath.charAt(i)) == Character.toUpperCase(candidate.filePath.charAt(j)))
			{
				if (localRootPath.charAt(i) == '/')
				{
					slashes++;
				}

				i--;
				j--;
			}

			if (slashes > matchScore)
			{
				matchScore = slashes;
				bestMatch = candidate;
			}
		}

		return bestMatch;
	}

	public final UrlHelper[] getSongs() throws Exception
	{
		// Ensure that our songs have loaded
		// from their permanent storage in the RMS.
		load();

		return this.songs;
	}

	/**
	 * Rebuilds songs only after invalidation; the result follows the order of the wanted paths,
	 * one entry each.
	 */
	private void load() throws Exception
	{
		// Check if we've already loaded the RMS
		// into memory.
		if (this.songs != null)
		{
			return;
		}

		// Get the list of files we're interested in
		// matching as we enumerate through our
		// RecordStore.
		String[] wanted = getWantedNames();

		// Enumerate through all of the records stored
		// in the RecordStore, and create a FileNames
		// object for each of them.
		RecordEnumeration recordEnumeration = null;
		UrlHelper[] files = null;
		try
		{
			// Create a Vector to hold the FileNames objects referenced by
			// each of the records we find in our RMS.
			Vector enumeratedFiles = new Vector();

			// Enumerate through all of the records in the RMS.
			for (recordEnumeration = this.store.enumerateRecords(null, null, false); recordEnumeration.hasNextElement();)
			{
				// Create a new FileNames object from this record.
				final int id = recordEnumeration.nextRecordId();
				UrlHelper current = new UrlHelper(id, store.getRecord(id));

				// See if we are interested in this file. While a music directory
				// is set, files that are not wanted and have never been played
				// are removed.
				boolean match = false;
				for (int i = 0; i < wanted.length; i++)
				{
					if (wanted[i].equalsIgnoreCase(current.filePath))
					{
						match = true;
						enumeratedFiles.addElement(current);
						break;
					}
				}

				// Played records for unwanted files stay in the store but are left out of songs.
				if (FileSystem.musicDirectory != null && match == false)
				{
					if (current.playCount == 0)
					{
						store.deleteRecord(id);
					}
				}
			}

			recordEnumeration.destroy();
			recordEnumeration = null;

			files = new UrlHelper[enumeratedFiles.size()];
			enumeratedFiles.copyInto(files);

		}
		catch (Exception e)
		{

			if (recordEnumeration != null)
			{
				try
				{
					recordEnumeration.destroy();
				}
				catch (Exception e2)
				{
				}

				recordEnumeration = null;
			}

			// Reset our cache of songs
			this.songs = null;

			clearCache();

			throw e;
		}

		// Create a new array to return

		this.songs = new UrlHelper[wanted.length];

		for (int i = 0; i < songs.length; i++)
		{
			final JukeBox.WaitScreen screen;
			if ((screen = JukeBox.m_this.m_waitScreen) != null)
				screen.message = PageTemplates.DEFAULT.formatLoadingProgress(i + 1, songs.length);

			for (int j = 0; j < files.length; j++)
			{
				String w;
				if ((w = wanted[i]).equalsIgnoreCase(files[j].filePath))
				{
					songs[i] = files[j];
					break;
				}
			}

			// Did we find the playCount for this file?
			if (songs[i] == null)
			{
				try
				{
					// Our RMS doesn't contain a record for this file yet.
					// Create a new FileNames object from the path we have
					// and store it in a new record in the RecordStore.

					songs[i] = new UrlHelper(wanted[i]);
					byte[] bytes = songs[i].toBytes();
					songs[i].cacheIndex = store.addRecord(bytes, 0, bytes.length);

				}
				catch (Exception e)
				{
					// Reset our cache of songs
					this.songs = null;

					clearCache();

					throw e;
				}
			}
		}
	}

	/**
	 * Keeps only paths accepted by isPlayableFile or isKziFile, in listing order.
	 */
	private static final String[] getWantedNames() throws Exception
	{
		String[] pathsAll = FileSystem.listFilesRecursive(FileSystem.musicDirectory);

		Vector pathsVector = new Vector();
		for (int i = 0; i < pathsAll.length; i++)
		{
			if (UrlHelper.isPlayableFile(pathsAll[i]) || UrlHelper.isKziFile(pathsAll[i]))
			{
				pathsVector.addElement(pathsAll[i]);
			}
		}

		String[] paths = new String[pathsVector.size()];
		pathsVector.copyInto(paths);

		return paths;
	}

	/**
	 * Collects records with a nonzero play count and, only when SUBTR is set, reports them as
	 * "title-count" pairs joined by commas, e.g. "a-3,b-1". Counts are zeroed only if the reply
	 * carries reset counts.
	 */
	public final void subtractCounts() throws Exception
	{
		// Enumerate through all of the records stored
		// in the RecordStore, and create a FileNames
		// object for each of them.
		RecordEnumeration recordEnumeration = null;

		// Create a Vector to hold the FileNames objects referenced by
		// each of the records we find in our RMS.

		Vector usedSongs = new Vector();

		try
		{

			// Enumerate through all of the records in the RMS.
			for (recordEnumeration = this.store.enumerateRecords(null, null, false); recordEnumeration.hasNextElement();)
			{
				// Create a new FileNames object from this record.
				final int id = recordEnumeration.nextRecordId();
				UrlHelper current = new UrlHelper(id, store.getRecord(id));

				if (current.playCount > 0)
					usedSongs.addElement(current);
			}

			recordEnumeration.destroy();
			recordEnumeration = null;

		}
		catch (Exception e)
		{

			if (recordEnumeration != null)
			{
				try
				{
					recordEnumeration.destroy();
				}
				catch (Exception e2)
				{
				}

				recordEnumeration = null;
			}

			// Reset our cache of songs
			this.songs = null;

			clearCache();

			throw e;
		}

		// If we're a subtract account and we have played songs,
		// report the counts and reset them back to zero.
		if (VariableCache.getVariable("SUBTR") != null && usedSongs.size() > 0)
		{

			// Append the keys together to build a request

			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < usedSongs.size(); i++)
			{
				UrlHelper current = (UrlHelper) usedSongs.elementAt(i);
				buf.append(current.title);
				buf.append("-");
				buf.append(current.playCount);
				buf.append(i < usedSongs.size() - 1 ? "," : "");
			}

			String logCountsUrl = ServiceUrls.getLogCountsUrl(buf.toString());
			PListManager response = new PListManager(logCountsUrl);

			String resetCounts = response.getResetCounts();
			if (resetCounts != null)
			{
				for (int i = 0; i < usedSongs.size(); i++)
				{
					UrlHelper current = (UrlHelper) usedSongs.elementAt(i);
					try
					{
						byte[] data = store.getRecord(current.cacheIndex);
						// The play count lives in the first four bytes, so zeroing them resets it
						// and leaves the rest of the record unchanged.
						for (int ii = 3; ii >= 0; ii--)
						{
							data[ii] = 0;
						}

						store.setRecord(current.cacheIndex, data, 0, data.length);

					}
					catch (Exception e)
					{
						// Reset our cache of songs
						this.songs = null;

						clearCache();

						throw e;
					}
				}

				// Reset our cache of songs
				this.songs = null;
			}
		}
	}

	/**
	 * Add one to the count of plays for this song
	 * 
	 * @param recordId
	 * @throws Exception
	 */
	public final void incrementCount(int recordId) throws Exception
	{
		// Bytes 0 to 3 hold the count big-endian: 00 00 00 FF (255) becomes 00 00 01 00 (256).
		// Past 2147483647 the int wraps negative.
		byte[] data;
		int value;

		try
		{
			data = store.getRecord(recordId);
			value = ((data[3] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[1] & 0xFF) << 16) | ((data[0] & 0xFF) << 24));
			value++;
			for (int i = 3; i >= 0; i--)
			{
				data[i] = (byte) (value);
				value >>>= 8;
			}

			store.setRecord(recordId, data, 0, data.length);

			// Invalidate so the next load reads the new count.
			this.songs = null;

		}
		catch (Exception e)
		{
			// Reset our cache of songs
			this.songs = null;

			clearCache();

			throw e;
		}

	}

	/**
	 * Parses song count data out of the given playcount data.
	 * 
	 * @param data
	 *        String of play counts data describing some set of songs.
	 */
	public final void setCounts(String data) throws Exception
	{
		Vector allKey1 = new Vector();
		Vector allKey2 = new Vector();

		int last;
		int first;
		int start;

		// Build up a list of the key value pairs in the data

		for (start = 0; start < data.length(); start = last + 1)
		{
			// Key-value pairs are separated by commas,
			// key and value by a dash.
			if ((first = data.indexOf("-", start)) != -1)
			{
				if ((last = data.indexOf(",", start)) == -1)
				{
					// If there is only one pair left we must handle
					// it separately.

					allKey1.addElement(Crypt.encryptFixed(Crypt.decryptFixed(data.substring(start, first))));
					allKey2.addElement(data.substring(first + 1));

					break;
				}
				else
				{
					// Keys pass through decryptFixed and encryptFixed before being compared with
					// record titles, as removeSong also encrypts its key.
					allKey1.addElement(Crypt.encryptFixed(Crypt.decryptFixed(data.substring(start, first))));
					allKey2.addElement(data.substring(first + 1, last));
				}
			}
			else
			{
				break;
			}
		}

		if (allKey1.size() > 0)
		{

			RecordEnumeration recordEnumeration = null;

			try
			{

				// Enumerate through all of the records stored in the RecordStore,
				// and create a FileNames object for each of them.

				recordEnumeration = store.enumerateRecords(null, null, false);

				// For each record in the RecordStore, search our list of play-count data
				// to see if one has a matching key. Delete this record in the RecordStore
				// and replace it with one containing the updated value for this song.

				while (recordEnumeration.hasNextElement())
				{
					final int id = recordEnumeration.nextRecordId();
					UrlHelper check = new UrlHelper(id, store.getRecord(id));

					for (int i = 0; i < allKey1.size(); i++)
					{
						// Only the first matching key updates a record.
						if (check.title.equalsIgnoreCase((String) allKey1.elementAt(i)))
						{

							// Update our record

							check.checksum = (String) allKey2.elementAt(i);

							byte[] bytes = check.toBytes();
							// The new record is added before the old one is deleted, so a failed
							// add leaves the old record in place; the copy gets a new record id.
							store.addRecord(bytes, 0, bytes.length);

							store.deleteRecord(check.cacheIndex);

							break;
						}
					}
				}

				// Destroy the enumerator, and invalidate our song cache.

				recordEnumeration.destroy();
				recordEnumeration = null;
				this.songs = null;

			}
			catch (Exception e)
			{
				if (recordEnumeration != null)
				{
					try
					{
						recordEnumeration.destroy();
					}
					catch (Exception e2)
					{
					}
				}

				// Reset our cache of songs
				this.songs = null;

				clearCache();

				throw e;
			}
		}
	}

	/**
	 * Remove a song from the recordStore for a given key.
	 */
	public final void removeSong(String key) throws Exception
	{
		// Only the first record whose title matches is deleted.
		key = Crypt.encryptFixed(key);

		RecordEnumeration recordEnumeration = null;

		try
		{

			recordEnumeration = store.enumerateRecords(null, null, false);

			while (recordEnumeration.hasNextElement())
			{
				final int id = recordEnumeration.nextRecordId();

				UrlHelper check = new UrlHelper(id, store.getRecord(id));
				if (check.title.equalsIgnoreCase(key))
				{
					store.deleteRecord(check.cacheIndex);
					break;
				}
			}

			recordEnumeration.destroy();
			recordEnumeration = null;

			this.songs = null;

		}
		catch (Exception e)
		{
			if (recordEnumeration != null)
			{
				try
				{
					recordEnumeration.destroy();
				}
				catch (Exception e2)
				{
				}
			}

			// Reset our cache of songs
			this.songs = null;

			clearCache();

			throw e;
		}
	}

}
