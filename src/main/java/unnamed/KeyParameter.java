/*
 * Wraps a copy of a key, or a slice of a byte array, as cipher parameters; getKey returns that
 * internal copy itself.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;

public class KeyParameter implements CipherParameters {
	private byte[] key;

	public KeyParameter(final byte[] src) {
		this(src, 0, src.length);
	}

	public KeyParameter(final byte[] src, final int offset, final int len) {
		this.key = new byte[len];
		System.arraycopy(src, offset, this.key, 0, len);
	}

	public byte[] getKey() {
		return this.key;
	}
}
