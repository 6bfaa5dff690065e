package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Capture audio, upload it and look up the recorded song
 */
public final class AudioCapture extends WidgetCanvas
{
	/**
	 * Loaded once for the class; paint skips the icon when this is null.
	 */
	private static final Image		microphoneIcon	= loadImage("/microphone.PNG");

	private static final Command	backCommand		= new Command(PageTemplates.DEFAULT.getCancelLabel(), Command.BACK, 0);

	private final int[]				levelColors		= PageTemplates.getFadeUpColors();
	private final int[]				barColors		= PageTemplates.getGradientColorsA();

	private final String			url;
	// the navigation thread that records and uploads; interrupted by Cancel
	private final Thread			worker			= Thread.currentThread();

	private Player					player;
	private RecordControl			recordControl;
	private Image					scaledIcon		= null;
	private ByteArrayOutputStream	buffer;
	/**
	 * Written by keyPressed on the UI thread and polled by the recording loop, hence volatile;
	 * paint also derives the countdown from it.
	 */
	private volatile long			deadline;
	public String					status			= "IDLE";

	private boolean					noMatch			= false;

	/**
	 * Runs the whole record, upload and lookup before returning, so it blocks the calling thread
	 * for at least the recording time. It must run on the thread held in worker, because Cancel
	 * interrupts that thread; it then throws InterruptedException.
	 */
	public AudioCapture(String url) throws Exception
	{
		this.url = url;

		// Bail out before the screen is shown if the navigation was already cancelled.
		InterruptibleThread.checkInterrupt();

		super.inputHandler.addEntry(backCommand, null);
		super.inputHandler.apply();

		// The listener and Back command must be in place before the screen is shown, or Cancel
		// could not reach the worker during recording.
		setCommandListener(this);
		JukeBox.m_this.setCurrentDisplayable(this);

		// The following procedure can take a long time to establish
		// networking connectivity, and can take a long time to transfer.

		HttpConnection hc = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try
		{
			// Get a player for the capture device.
			this.player = Manager.createPlayer("capture://audio");
			this.player.realize();

			// Retrieve the RecordControl from the player instance.
			this.recordControl = (RecordControl) this.player.getControl("RecordControl");

			// Set up the byte-buffer for sampled audio.
			this.buffer = new ByteArrayOutputStream();

			// Specify the stream to which the audio data will be written.
			this.recordControl.setRecordStream(this.buffer);

			// Start recording into the byte-buffer.
			this.recordControl.startRecord();

			// Start the recording and capturing media data.
			this.player.start();

			// Record for 10 seconds.
			this.deadline = System.currentTimeMillis() + 10000;

			// Polling every 100 ms means Fire or Cancel take effect within about 100 ms;
			// Thread.sleep also ends early with InterruptedException when the worker is
			// interrupted.
			while (deadline > System.currentTimeMillis())
			{
				Thread.sleep(100);

				InterruptibleThread.checkInterrupt();
			}

			// Stop recording
			recordControl.commit();

			// Upload the recorded audio using HTTP POST.
			hc = (HttpConnection) Connector.open(url);

			// Last chance to cancel before the audio is sent.
			InterruptibleThread.checkInterrupt();

			// Designate as a POST request.
			hc.setRequestMethod(HttpConnection.POST);
			Device.configureConnection(hc);

			outputStream = hc.openOutputStream();
			// The whole recording goes out as one request body.
			outputStream.write(buffer.toByteArray());
			outputStream.flush();
			outputStream.close();

			int code;
			// A 302 with a Location header becomes a retry message naming that location; a 302
			// without one falls through to the non-200 check below and fails with the response
			// code.
			if ((code = hc.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP)
			{
				if (hc.getHeaderField("Location") != null)
					throw new TaggedIOException(null, PageTemplates.DEFAULT.buildUnableToConnectStoreRetry(hc.getHeaderField("Location")));
			}

			InterruptibleThread.checkInterrupt();

			if (code != HttpConnection.HTTP_OK)
			{
				throw new TaggedIOException(null, PageTemplates.DEFAULT.buildUnableToConnectStore("HTTP responseCode=" + code));
			}

			inputStream = hc.openInputStream();

			// The buffer is reused for the reply; reset drops the audio so only the response bytes
			// remain.
			buffer.reset();

			byte[] data = new byte[2048];
			for (int n; (n = inputStream.read(data)) != -1;)
			{
				buffer.write(data, 0, n);
			}

			buffer.flush();
			buffer.close();

			// toString decodes with the platform default encoding.
			status = buffer.toString();

			inputStream.close();

			// Look up the song named in the response
			try
			{
				// A reply with an opening tag but no closing tag makes substring throw; the raw
				// reply is then shown as the error message.
				showMatch(status);
			}
			catch (Exception e)
			{
				throw new TaggedIOException(null, status);
			}
		}
		finally
		{

			// Each resource is closed in its own try, so one failure, even on a resource that was
			// never created, does not skip the rest.
			try
			{
				player.close();
			}
			catch (Exception e2)
			{
			}

			try
			{
				buffer.close();
			}
			catch (Exception e2)
			{
			}

			try
			{
				if (outputStream != null)
					outputStream.close();
			}
			catch (Exception e2)
			{
			}

			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception e2)
			{
			}

			try
			{
				if (hc != null)
					hc.close();
			}
			catch (Exception e2)
			{
			}
		}

	}

	/**
	 * Reads the first ARTIST and TRACK_TITLE values from the reply and navigates to a search for
	 * them. Without a MATCH tag it only sets status and noMatch, which switches paint to showing
	 * that message.
	 */
	private void showMatch(final String response) throws Exception
	{
		int matchIndex = response.indexOf("<MATCH>");
		String track = "";
		String artist = "";
		String album = "";

		if (matchIndex == -1)
		{
			this.status = "No matches found during Music Discovery";
			noMatch = true;
			return;
		}

		// 8, 13 and 7 are the lengths of the opening tags, so each value starts right after its
		// tag.
		if (response.indexOf("<ARTIST>") != -1)
			artist = response.substring(response.indexOf("<ARTIST>") + 8, response.indexOf("</ARTIST>"));

		if (response.indexOf("<TRACK_TITLE>") != -1)
			track = response.substring(response.indexOf("<TRACK_TITLE>") + 13, response.indexOf("</TRACK_TITLE>"));

		if (response.indexOf("<ALBUM>") != -1)
			album = response.substring(response.indexOf("<ALBUM>") + 7, response.indexOf("</ALBUM>"));

		// Strip bracketed parts from the artist; without a closing bracket after it
		// everything from the opening one on is removed.
		int i = 0;
		// Example: "Foo (Live) [Remix]" becomes "Foo  ", and "Foo" after the trim below.
		StringBuffer sb = new StringBuffer(artist);
		while (i < sb.length())
		{
			if (sb.charAt(i) == '{')
			{
				while (i < sb.length() && sb.charAt(i) != '}')
					sb.deleteCharAt(i);
				if (i < sb.length() && sb.charAt(i) == '}')
					sb.deleteCharAt(i);
			}

			if (i < sb.length() && sb.charAt(i) == '[')
			{
				while (i < sb.length() && sb.charAt(i) != ']')
					sb.deleteCharAt(i);
				if (i < sb.length() && sb.charAt(i) == ']')
					sb.deleteCharAt(i);
			}

			if (i < sb.length() && sb.charAt(i) == '(')
			{
				while (i < sb.length() && sb.charAt(i) != ')')
					sb.deleteCharAt(i);
				if (i < sb.length() && sb.charAt(i) == ')')
					sb.deleteCharAt(i);
			}

			i++;
			artist = sb.toString();
		}

		// Same for the track title
		int j = 0;
		StringBuffer sb2 = new StringBuffer(track);
		while (j < sb2.length())
		{
			if (sb2.charAt(j) == '{')
			{
				while (j < sb2.length() && sb2.charAt(j) != '}')
					sb2.deleteCharAt(j);
				if (j < sb2.length() && sb2.charAt(j) == '}')
					sb2.deleteCharAt(j);
			}

			if (j < sb2.length() && sb2.charAt(j) == '[')
			{
				while (j < sb2.length() && sb2.charAt(j) != ']')
					sb2.deleteCharAt(j);
				if (j < sb2.length() && sb2.charAt(j) == ']')
					sb2.deleteCharAt(j);
			}

			if (j < sb2.length() && sb2.charAt(j) == '(')
			{
				while (j < sb2.length() && sb2.charAt(j) != ')')
					sb2.deleteCharAt(j);
				if (j < sb2.length() && sb2.charAt(j) == ')')
					sb2.deleteCharAt(j);
			}

			j++;
			track = sb2.toString();
		}

		// The query is the trimmed artist, one space, then the trimmed track, URL-escaped; either
		// part may be empty.
		JukeBox.m_this.gotoUrl(null, "0:Tsxs-50-0-" + UrlParams.escapeUrl(new StringBuffer().append(artist.trim()).append(" ").append(track.trim()).toString()));

	}

	public final void keyPressed(int keyCode)
	{
		Log.out.println("AudioCapture.keyPressed " + keyCode);

		// Only Fire is acted on; other keys are logged and ignored.
		int gameAction = getGameAction(keyCode);

		// Stop recording early
		if (gameAction == Canvas.FIRE)
		{
			// Set it up so we only wait 100ms
			// before terminating ourselves.
			deadline = System.currentTimeMillis();
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		Log.out.println("AudioCapture.commandAction " + c.getLabel());

		if (c == backCommand)
		{
			// Interrupt first so the worker leaves its sleep or next checkInterrupt and its
			// finally releases the player and connection; backUrl then leaves the screen.
			worker.interrupt();
			JukeBox.m_this.backUrl();
		}
	}

	public final void pauseApplication()
	{
	}

	public final void paint(Graphics g)
	{
		// Set the color we'll use to
		// draw the text.
		g.setColor(textColor);
		// Get our screen dimensions
		final int H = getHeight();
		final int W = getWidth();

		drawBackground(g, W, H);

		int lineH = baseFont.getHeight();

		// Set the default font for this screen.
		g.setFont(baseFont);

		int h = drawTitle(g, "SongID", 0, 0, W, 0);

		// After a failed match only the status text is drawn, not the recording layout.
		if (noMatch)
		{

			h = drawFormattedText(g, status, 5, h, W - 5, 5);
		}
		else
		{
			g.setFont(boldFont);
			h = drawFormattedText(g, "Recording...", 5, h, W - 5, 1);
			g.setFont(baseFont);

			// Draw the delay bar
			int barTop = H - lineH * 3;
			final int y = h + 5;

			// Size the microphone
			final int height = barTop - y - 5;
			// The icon box leaves 25 pixels of margin plus the width of the "Buy Song" text.
			final int width = W - 15 - stringWidth(g, "Buy Song") - 10;

			// Draw the microphone image bounded by these dimensions.
			if (microphoneIcon != null)
			{
				this.scaledIcon = getScaledImage(scaledIcon, microphoneIcon, width, height);
				drawImageFrame(g, getWidth() / 2 - scaledIcon.getWidth() / 2, y, scaledIcon);

			}

			// Percent of the 10-second window used: with 7500 ms left, 100 - 7500 * 100 / 10000 =
			// 25.
			drawDualProgressBar(g, 5, barTop, W - 5 - 5, lineH, 100 - (int) ((deadline - System.currentTimeMillis()) * 100 / 10000), null, levelColors,
					barColors);

			// Draw the message below the progress bar.
			long delta;
			if ((delta = (deadline - System.currentTimeMillis())) > 0)
			{
				// Integer seconds, so 9999 ms left shows as 9.
				drawFormattedText(g, (delta / 1000) + " secs remaining...", 5, barTop + lineH, W - 5, 1);

				// Notify the user that they can press [OK] to stop the recording
				drawFormattedText(g, "Press [OK] to stop", 5, barTop + 2 * lineH, W - 5, 1);
			}
			else
			{
				drawFormattedText(g, "Processing results", 5, barTop + 2 * lineH, W - 5, 2);
			}
		}
	}

}
