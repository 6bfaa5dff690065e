/*
 * Opens a KOZ file from a file URL and gets it ready to play. It reads the ID3 tag and then the
 * KOZ header from the same input stream. The header's major version selects the MIME type. The
 * remaining stream is wrapped in a KozInputStream and handed to a media Player stored in
 * PlayerWrapper. If any step fails, the constructor closes whatever it has opened and rethrows.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;

// Player for KOZ media on the local file system

public final class FileKozPlayer extends PlayerWrapper
{
	private final FileConnection connection;
	private InputStream input;

	public FileKozPlayer(final String url, final String key) throws Exception
	{
		try
		{
			// Open the media
			connection = (FileConnection)Connector.open(url);
			input = connection.openInputStream();

			// Parse the contents
			super.helper = new Id3Tag();
			super.helper.read(input);
			KozHeader header;
			header = new KozHeader();
			header.read(input);
			final String mime;
			// Versions map as follows: 100 gives "audio/aac" when the device supports AAC and
			// "audio/mp4" otherwise, 101 gives "audio/mp4", and 102 gives "audio/mpeg". Any other
			// version is rejected.
			switch (header.versionMajor)
			{
				case 100:
					if (Device.supportsAac())
					{
						mime = "audio/aac";
					}
					else
					{
						mime = "audio/mp4";
					}
					break;
				case 101:
					mime = "audio/mp4";
					break;
				case 102:
					mime = "audio/mpeg";
					break;
				default:
					throw new Exception("KozPlayer can't play KOZ version " + header.versionMajor);
			}
			// The tag and header reads have already consumed their bytes, so the wrapper starts at
			// the frame data.
			input = new KozInputStream(input, super.helper, header, null, key);

			// Prep the player
			super.player = Manager.createPlayer(input, mime);
		}
		catch (Exception e)
		{
			this.close();
			throw e;
		}
	}

	public final void close()
	{
		// Each close sits in its own try, so a null field or a failing close does not skip the
		// closes after it.
		try
		{
			super.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			input.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
	}
}
