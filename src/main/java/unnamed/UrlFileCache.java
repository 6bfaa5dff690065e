package unnamed;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The entry list and the store are kept in step: each CacheEntry adds itself to the list when
 * created and deletes its record when removed. Any failure in the constructor, getUrlFile or
 * addUrlFile wipes the whole cache before rethrowing.
 */
public final class UrlFileCache {
	private RecordStore store;

	private final Vector entries = new Vector();

	// -----------------------------------------------------------------------
	//
	// Keeps downloaded content in the RMS record store "cache", one record
	// per CacheEntry, until it expires.
	//
	// CacheEntry Format:
	//     Field           Type       Notes
	//     access time     long       the time the entry was last written or read
	//     expiry time     long       when to stop showing this in the cache
	//     url             UTF        The url including all parameters.
	//     payload         byte[]     The actual http payload
	//
	// Concurrency is not addressed; callers must avoid concurrent use.
	//
	// -----------------------------------------------------------------------

	/**
	 * creates this, opening the cache and iterating through removing stale files.
	 */
	public UrlFileCache() throws Exception {

		RecordEnumeration e = null;

		try {
			store = RecordStore.openRecordStore("cache", true, RecordStore.AUTHMODE_PRIVATE,
					true);
			// Every record is loaded. One unreadable record fails the whole load, and the cache is
			// wiped below.
			e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				new CacheEntry(this, e.nextRecordId());
			}
			e.destroy();

			// Now that we have all the entries, drop the ones that are
			// expired or have no expiry time.
			long now = System.currentTimeMillis();
			// Runs backwards because remove drops the element from this list. Entries with expiry
			// 0 survive flushExpired but are dropped here, so they last only until the next load.
			for (int i = entries.size() - 1; i >= 0; --i) {
				CacheEntry entry = (CacheEntry) entries.elementAt(i);
				if (entry.expiryTime == 0 || entry.expiryTime < now) {
					entry.remove();
				}
			}
		} catch (Exception ex) {
			if (e != null) {
				try {
					e.destroy();
				} catch (Exception ex1) {}
			}
			clearCache();
			throw ex;
		}

	}

	/**
	 * deletes the RMS record store from under us, then creates a fresh one.
	 */
	public final void clearCache() throws Exception {

		Log.out.println("UrlFileCache.clearCache");

		// The list is cleared first, so no entry refers to deleted records even if the store calls
		// throw.
		entries.removeAllElements();

		try {
			// deleteRecordStore refuses an open store, so the store is closed first; the delete
			// still runs if closing throws.
			if (store != null)
				store.closeRecordStore();
		} finally {
			RecordStore.deleteRecordStore("cache");
		}

		store = RecordStore.openRecordStore("cache", true, RecordStore.AUTHMODE_PRIVATE, true);

	}

	/**
	 * Returns a stream over the cached payload for the given url, or null when it is not cached.
	 */
	public final InputStream getUrlFile(final String thekey) throws Exception {

		Log.out.println("UrlFileCache.getUrlFile " + thekey);

		try {
			// Expired entries are removed first, so an expired one is never returned.
			flushExpired();
			for (int i = 0; i < entries.size(); ++i) {
				CacheEntry entry = (CacheEntry) entries.elementAt(i);
				// Case-insensitive. The first match wins, and addUrlFile keeps at most one entry
				// per key.
				if (thekey.equalsIgnoreCase(entry.url)) {
					Log.out.println("          -> " + entry.toString());
					// openStream also rewrites the record's stored access time.
					return entry.openStream();
				}
			}
			return null;
		} catch (Exception e) {
			clearCache();
			throw e;
		}

	}

	/**
	 * stores a file in the cache.
	 */
	public final void addUrlFile(final String theKey, final long theExpiresEpoch, final byte[] theBody) throws Exception {

		//--------------------------------------------------------------------------
		//
		// The cache only allows a single copy of a file to exist with a given url.
		// This algorithm will always remove the entries for a given url before saving
		// the new one.
		//
		// To make room for the new file, the least recently accessed entries are
		// removed first. This is essentially a LRU algorithm.
		//
		//--------------------------------------------------------------------------

		Log.out.println("UrlFileCache.addUrlFile " + theKey + " et=" + new Date(theExpiresEpoch).toString() + " payload.length=" + theBody.length);

		try {
			flushExpired();

			// kill all entries with the same name.
			for (int i = entries.size() - 1; i >= 0; --i) {
				CacheEntry entry = (CacheEntry) entries.elementAt(i);
				// Case-insensitive, the same rule getUrlFile uses.
				if (theKey.equalsIgnoreCase(entry.url)) {
					entry.remove();
				}
			}

			// Evicts until the store is below 499744 minus the key and body lengths: a 50-char key
			// and a 100,000-byte body evict until it is under 399,694 bytes. Eviction stops when
			// the list is empty, so the entry is added even if the store is still over.
			while (entries.size() > 0
					&& store.getSize() >= 499744 - theKey.length()
					- theBody.length) {

				//
				// Find the least recently accessed entry.
				//
				CacheEntry found = null;
				for (int i = 0; i < entries.size(); ++i) {
					CacheEntry entry = (CacheEntry) entries.elementAt(i);
					// Strict less-than, so ties keep the earlier entry. accessTime is the value
					// from creation or from the last load.
					if (found == null || entry.accessTime < found.accessTime) {
						found = entry;
					}
				}
				found.remove();

			}

			new CacheEntry(this, theKey, theExpiresEpoch, theBody); // the constructor stores the entry.

		} catch (Exception e) {
			clearCache();
			throw e;
		}
	}

	// --------------------------------------------------------------------------------------
	//
	// Removes the entries whose expiry time has passed; entries without one are kept.
	//
	// --------------------------------------------------------------------------------------

	private void flushExpired() throws Exception {

		long now = System.currentTimeMillis();
		for (int i = entries.size() - 1; i >= 0; --i) {
			CacheEntry entry = (CacheEntry) entries.elementAt(i);
			if (entry.expiryTime != 0 && entry.expiryTime < now) {
				Log.out.println("UrlFileCache.flush_expired " + entry.toString());
				entry.remove();
			}
		}

	}

	/**
	 * Used by CacheEntry; the Vector returned is the live entry list itself.
	 */
	public static RecordStore getStore(UrlFileCache cache) {
		return cache.store;
	}

	public static Vector getEntries(UrlFileCache cache) {
		return cache.entries;
	}

}
