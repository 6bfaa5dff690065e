/*
 * Reads KOZ frame data from another stream and serves it to callers. It buffers whole groups of
 * frames, decrypts frames in place when the header marks them encrypted, and stops at a per-device
 * byte cap. The constructor checks the header sizes, prefills one frame at the end of the buffer
 * and verifies checksums. read then serves bytes from bufferPos to the end of the buffer and
 * refills the whole buffer once it is drained. A bufferPos equal to buffer.length means the buffer
 * is empty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class KozInputStream extends InputStream
{
	/**
	 * This is the cap on total bytes taken from the source. A value of 0, reached when no tier
	 * matches, means there is no cap.
	 */
	private static final int limit;	// bytes
	static
	{
		limit = Device.isTier0()?
				500000	:
				(Device.isTier1()?
				2400000	:
				(Device.isTier2()?
				2400000	:
				(Device.isTier3()?
				3500000	:
				(Device.isTier4()?
				3500000	:
				(Device.isTier5()?
				3500000	:
				(Device.isTier6()?
				3500000	:
				(Device.isTier7()?
				3500000	:
				(Device.isTier8()?
				3500000	:
				(Device.isTier9()?
				2400000	:
				(Device.isTier10()?
				3500000	:
				(Device.isTier11()?
				3500000	:
				(Device.isTier12()?
				2400000	:
				(Device.isTier13()?
				3500000	:
				0)))))))))))));
	}

	public final boolean encrypted;
	/**
	 * Counts every byte pulled from the source, including the prefill, and is compared against
	 * limit in read.
	 */
	public int bytesRead;

	/**
	 * frame is scratch space of headerLength bytes that holds one frame's input while the cipher
	 * writes its output back into buffer.
	 */
	private final byte[] singleByte, buffer, frame;
	private final Crypt cipher;
	private final InputStream source;
	/**
	 * This is the stride from one frame to the next, headerLength * flags bytes. Only the first
	 * headerLength bytes of each stride are decrypted.
	 */
	public final int frameSize;
	private int bufferPos;

	// Memory data and header info
	public KozInputStream(final InputStream sourceIn, final Id3Tag id3, final KozHeader header, final String lookupKtid, final String temporaryKey) throws Exception
	{
		source = sourceIn;

		// Miscellaneous setup
		singleByte = new byte[1];

		// Allocate decryption buffer for reading from memory stream
		if ((header.headerLength < 0) || (header.flags < 0))
		{
			throw new IOException("KozInputStream invalid koz header");
		}
		// The product is taken as a long so that it cannot wrap around before the range check.
		final long frameLength = (long)header.headerLength * header.flags;
		if ((frameLength > Integer.MAX_VALUE) || ((limit != 0) && (frameLength > limit)))
		{
			throw new IOException("KozInputStream invalid koz header");
		}
		frame = new byte[header.headerLength];
		frameSize = (int)frameLength;
		// A frameSize of 0 or at least 32 KiB is used as is. A smaller one rounds down to a whole
		// multiple of frameSize: for example, 5000 gives 32768 / 5000 = 6 frames, so 30000 bytes.
		buffer = new byte[(((frameSize == 0) || (frameSize >= 32 * 1024))? frameSize : (32 * 1024 / frameSize * frameSize))];
		// Only the last frame of the buffer is prefilled. For example, 30000 - 5000 puts bufferPos
		// at 25000.
		bufferPos = buffer.length - frameSize;

		// Prefill the buffer
		int offset = bufferPos;
		int bytesRead;
		while (offset < buffer.length)
		{
			if ((bytesRead = source.read(buffer, offset, buffer.length - offset)) >= 0)
			{
				offset += bytesRead;
				this.bytesRead += bytesRead;
			}
			else
			{
				throw new IOException("KozInputStream encountered EOF while reading first frame of data");
			}
		}

		// Detect encryption
		encrypted = Crypt.toBoolean(header.extraFlags);
		if (encrypted)
		{
			// Verify componts for decryption
			final String sithSidKeyPair;
			if ((sithSidKeyPair = VariableCache.getVariable("SSKP")) == null)
			{
				throw new IOException("invalid sskp");
			}
			final String songKeyPair;
			if ((songKeyPair = Crypt.getDecryptedKtid(id3, header)) == null)
			{
				throw new IOException("invalid tskp");
			}

			// Check for valid header data
			if (buffer.length == 0)
			{
				throw new IOException("KozInputStream invalid koz header");
			}
			// An indexOffset of 0 skips the checksum on the raw bytes. Otherwise the first
			// headerLength bytes must match it before decryption.
			if ((header.indexOffset != 0) && (KozHeader.checksum(buffer, bufferPos, header.headerLength) != header.indexOffset))
			{
				throw new IOException("KozInputStream m_encryptedHeaderCRC checksum failed");
			}

			// Setup and do decryption
			try
			{
				cipher = new Crypt(false, header.extraFlags, sithSidKeyPair, songKeyPair, temporaryKey);
				this.decryptFrames();
				// The first frame is decrypted and its plaintext checksum must equal dataLength.
				// Any failure in this block, including in the Crypt constructor, surfaces as a
				// no-license TaggedIOException.
				if (KozHeader.checksum(buffer, bufferPos, header.headerLength) != header.dataLength)
				{
					throw new Exception();
				}
			}
			catch (Exception e)
			{
				if ((temporaryKey != null) && (VariableCache.getVariable("SUBTR") != null))
				{
					JukeBox.m_this.m_songCache.removeSong(songKeyPair);
				}
				throw new TaggedIOException(null, PageTemplates.DEFAULT.buildNoLicense(lookupKtid));
			}
		}
		else
		{
			cipher = null;
			// For an unencrypted stream, the checksum is checked only when dataLength is nonzero
			// and there is a buffer.
			if ((header.dataLength != 0) && (buffer.length > 0) && (KozHeader.checksum(buffer, bufferPos, header.headerLength) != header.dataLength))
			{
				throw new IOException("KozInputStream m_headerCRC checksum failed");
			}
		}
	}

	public final void close() throws IOException
	{
		source.close();
	}

	public final int read() throws IOException
	{
		int checkCancel;
		// The single-byte read goes through the block read, and the mask returns values from 0 to
		// 255.
		if ((checkCancel = read(singleByte, 0, 1)) == -1)
		{
			return -1;
		}
		return 0xFF & singleByte[0];
	}

	public final int read(final byte[] inputBuffer, final int start, final int requested) throws IOException
	{
		// Limitation logic
		if (limit != 0)
		{
			// A request that would bring the total to the cap or beyond returns end of stream,
			// even if a smaller request would fit. For example, with a cap of 500000 and 499000
			// bytes already read, asking for 1024 gives -1.
			if ((bytesRead + requested) >= limit)
			{
				return -1;
			}
		}

		// Null buffer case
		if (buffer.length == 0)
		{
			int bytesRead;
			bytesRead = source.read(inputBuffer, start, requested);
			if (bytesRead >= 0)
			{
				this.bytesRead += bytesRead;
			}
			return bytesRead;
		}

		// Empty buffer case
		int bytesRead;
		if (bufferPos == buffer.length)
		{
			int offset = 0;
			// The loop refills the whole buffer. When it is full, decryption starts at position 0.
			while (offset < buffer.length)
			{
				if ((bytesRead = source.read(buffer, offset, buffer.length - offset)) >= 0)
				{
					offset += bytesRead;
					this.bytesRead += bytesRead;
					if (offset == buffer.length)
					{
						bufferPos = 0;
						if (encrypted)
						{
							this.decryptFrames();
						}
					}
				}
				else
				{
					if (offset == 0)
					{
						return -1;
					}
					// On end of stream after a partial read, the bytes are moved to the end of the
					// buffer so that bufferPos still starts a frame. For example, 7000 bytes read
					// into a 30000-byte buffer puts bufferPos at 23000.
					bufferPos = buffer.length - offset;
					System.arraycopy(buffer, 0, buffer, bufferPos, offset);
					if (encrypted)
					{
						this.decryptFrames();
					}
					break;
				}
			}
		}

		// Partially-full buffer case
  		int size;
  		// The copy is limited both by what is left in the buffer and by the size requested.
  		if ((size = buffer.length - bufferPos) > requested)
		{
			size = requested;
		}
		System.arraycopy(buffer, bufferPos, inputBuffer, start, size);
		bufferPos += size;
		return size;
	}

	public final int available() throws IOException
	{
		return (buffer.length - bufferPos + source.available());
	}

	/**
	 * Walks frame starts from bufferPos in steps of frameSize and processes headerLength bytes at
	 * each start. It stops at the first frame whose headerLength bytes would run past the end of
	 * the buffer.
	 */
	private void decryptFrames() throws IOException
	{
		for (int n = bufferPos; n < buffer.length; n += frameSize)
		{
			if (buffer.length < (n + frame.length))
			{
				break;
			}
			System.arraycopy(buffer, n, frame, 0, frame.length);
			cipher.processBytes(frame, 0, frame.length, buffer, n);
		}
	}
}
