/*
 * Keeps one cached download as a record in the owner's record store, laid out as access time,
 * expiry time, a UTF url and then the raw body. Each constructor adds the new instance to the
 * owner's entry list: one loads the header of an existing record and the other writes a new
 * record. remove undoes both steps. openStream refreshes the stored access time in place and
 * returns the body.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;

public final class CacheEntry {
	private final UrlFileCache owner;

	public final int recordId;

	public final long accessTime;

	public final long expiryTime;

	public final String url;

	public CacheEntry(UrlFileCache owner, int theNewRecordId) throws Exception {
		this.owner = owner;

		// Only the header is decoded here; the body bytes stay in the record, and openStream reads
		// them again.
		byte[] rec = UrlFileCache.getStore(owner).getRecord(theNewRecordId);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				rec));

		recordId = theNewRecordId;
		accessTime = in.readLong();
		expiryTime = in.readLong();
		url = in.readUTF();

		UrlFileCache.getEntries(owner).addElement(this);
	}

	public CacheEntry(UrlFileCache owner, String theKey, long theExpires, byte[] theBody) throws Exception {
		this.owner = owner;

		//
		// Save off the values in this instance.
		//
		accessTime = System.currentTimeMillis();
		this.expiryTime = theExpires;
		this.url = theKey;

		//
		// Write the header and the body.
		//
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(tmp);
		out.writeLong(accessTime);
		out.writeLong(expiryTime);
		out.writeUTF(url);
		out.write(theBody);

		//
		// Save everything to RMS.
		//
		byte[] data = tmp.toByteArray();
		recordId = UrlFileCache.getStore(owner).addRecord(data, 0, data.length);

		UrlFileCache.getEntries(owner).addElement(this);
	}

	public final void remove() throws Exception {
		UrlFileCache.getEntries(owner).removeElement(this);
		UrlFileCache.getStore(owner).deleteRecord(recordId);
	}

	public final InputStream openStream() throws Exception {

		byte[] rec = UrlFileCache.getStore(owner).getRecord(recordId);

		//
		// Tag the record as recently used.
		//
		long now = System.currentTimeMillis();
		// Writes now big-endian into bytes 0 to 7, the same order writeLong used, so the low byte
		// lands at index 7 and the high byte at index 0; this instance's accessTime field keeps
		// its value, and a later load of the record reads the new one.
		for (int i = 7; i >= 0; --i) {
			rec[i] = (byte) (now & 0xFF);
			now = (now >>> 8);
		}
		UrlFileCache.getStore(owner).setRecord(recordId, rec, 0, rec.length);

		//
		// Strip the header off and return the remaining input stream.
		//
		ByteArrayInputStream entity = new ByteArrayInputStream(rec);
		DataInputStream headerStream = new DataInputStream(entity);
		// These reads advance the shared byte stream, so the returned stream starts at the first
		// body byte.
		headerStream.readLong();
		headerStream.readLong();
		headerStream.readUTF();
		return entity;
	}

	public final String toString() {
		Date expires = new Date(expiryTime);
		Date accessed = new Date(accessTime);
		return "Header id=" + recordId + " ex=" + expires + " ac=" + accessed + " name=" + url;
	}
}
