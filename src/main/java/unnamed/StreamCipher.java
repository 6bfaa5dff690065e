/*
 * Declares a byte-stream cipher: init with a direction and CipherParameters such as KeyParameter,
 * then transform single bytes or ranges into an output array, and reset.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;

public interface StreamCipher {
	public void init(final boolean forEncryption, final CipherParameters params)
			throws IllegalArgumentException;

	public String getAlgorithmName();

	public byte returnByte(final byte in);

	public void processBytes(
			final byte[] in,
			final int inOff,
			final int len,
			final byte[] out,
			final int outOff) throws DataLengthException;

	public void reset();
}
