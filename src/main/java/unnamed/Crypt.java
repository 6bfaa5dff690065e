package unnamed;

import java.io.IOException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.engines.RC4Engine;

public final class Crypt implements StreamCipher
{
	// Built-in key of the ids sent to the service and the song keys kept in RMS
	private static final byte[] fixedKey = { 0x41, 0x6c, 0x6c, 0x4d, 0x79, 0x4d, 0x75, 0x73, 0x69, 0x63 };
	private static final String hexDigits = "0123456789abcdef";

	private final RC4Engine engine = new RC4Engine();

	// Key from the phone's SSKP, the song key and the licence's temporary key (32 '0's: none)
	public Crypt(final boolean forEncryption, final byte extraFlags, final String sskp, final String tskp, final String temporaryKey) throws IOException
	{
		final String key = extraFlags + ":" + sskp + ":" + tskp
				+ (((temporaryKey == null) || temporaryKey.equals("00000000000000000000000000000000"))? "" : (":" + temporaryKey));
		this.init(forEncryption, new KeyParameter(key.getBytes("UTF-8")));
	}

	public static boolean toBoolean(final byte extraFlags)
	{
		return (extraFlags != 0);
	}

	public static String encryptFixed(final String text) throws IOException
	{
		if (text == null)
		{
			return null;
		}
		final byte[] data = fixed(text.getBytes("UTF-8"));
		final StringBuffer hex = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; ++i)
		{
			hex.append(hexDigits.charAt((data[i] >> 4) & 0xF));
			hex.append(hexDigits.charAt(data[i] & 0xF));
		}
		return hex.toString();
	}

	public static String decryptFixed(final String hex) throws IOException
	{
		if (hex == null)
		{
			return null;
		}
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i)
		{
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(fixed(data), "UTF-8");
	}

	// The song key: the tag's KTID frame, decrypted; null when absent
	public static String getDecryptedKtid(final Id3Tag id3, final KozHeader header) throws IOException
	{
		return ((id3 == null)? null : decryptFixed(id3.getText("KTID", null)));
	}

	private static byte[] fixed(final byte[] data)
	{
		final RC4Engine rc4 = new RC4Engine();
		rc4.init(true, new org.bouncycastle.crypto.params.KeyParameter(fixedKey));
		rc4.processBytes(data, 0, data.length, data, 0);
		return data;
	}

	public void init(final boolean forEncryption, final CipherParameters params) throws IllegalArgumentException
	{
		engine.init(forEncryption, ((params instanceof KeyParameter)? new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter)params).getKey()) : params));
	}

	public String getAlgorithmName()
	{
		return engine.getAlgorithmName();
	}

	public byte returnByte(final byte in)
	{
		return engine.returnByte(in);
	}

	public void processBytes(final byte[] in, final int inOff, final int len, final byte[] out, final int outOff) throws DataLengthException
	{
		engine.processBytes(in, inOff, len, out, outOff);
	}

	public void reset()
	{
		engine.reset();
	}
}
