/*
 * Shows a song preview screen and plays the preview on request. The constructor runs on the
 * calling thread, kept as worker. If the playlist has entries, it opens a list screen instead and
 * returns. Otherwise it downloads the media over HTTP, reads the ID3 tag into track info and
 * artwork, builds the menu and shows itself. It then waits until the user starts the preview,
 * checks and decrypts the saved bytes, and plays them. Key, command and player callbacks share the
 * volatile flags, and release() interrupts the worker and closes the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class PreviewManager extends WidgetCanvas implements PlayerListener
{
	private static final Image blankImage = null;

	private final int progressColors[] = PageTemplates.getFadeUpColors();
	private final int progressBackColors[] = PageTemplates.getGradientColorsA();
	private final int playbackColors[] = PageTemplates.getGradientColorsB();
	private final int playbackBackColors[] = PageTemplates.getGradientColorsC();
	private final VolumeIndicator volumeBar = new VolumeIndicator();
	/**
	 * labels and labelUrls are parallel arrays indexed by selector.position. labelUrls[0] stays
	 * null because the first item toggles playback.
	 */
	private final String url, labels[], labelUrls[];
	private final BoundedCursor selector;
	private final TagFormatter trackInfo;
	private final Image artwork;

	/**
	 * Interrupting this thread is what ends the constructor's wait loop and its checkInterrupt
	 * calls.
	 */
	private Thread worker = null;
	private Image scaledArtwork = null;
	private Player player = null;
	private VolumeControl volumeControl = null;
	/**
	 * Written by the download loop and read by paint to draw the progress bar.
	 */
	private int downloadPercent = 0;
	/**
	 * previewRequested releases the wait loop, started is set by the STARTED event and ended
	 * tracks whether playback is stopped. returnPending records that the app state was paused, so
	 * the next navigation uses the URL popped from the stack.
	 */
	private volatile boolean previewRequested = false, ended = false, started = false, timeVisible = true, returnPending = false;

	public PreviewManager(String urlin) throws Exception
	{
		Log.out.println("PreviewManager " + urlin);
		worker = Thread.currentThread();
		url = urlin;

		// Reset the wait screen immediately
		final JukeBox.WaitScreen waitScreen;
		if ((waitScreen = JukeBox.m_this.m_waitScreen) != null)
		{
			waitScreen.updateCommands(false);
			waitScreen.message = PageTemplates.DEFAULT.getLoadingSongInfoText();
		}

		// Parse out the media and info URLs
		final PListManager playlist;
		// The first "0:S".length() characters are replaced by "P". For example, "0:S123" becomes
		// "P123".
		playlist = new PListManager(ServiceUrls.getPurchaseUrl("P" + urlin.substring("0:S".length())));
		// The final fields must still be assigned before returning, even though this screen is
		// never shown.
		if (playlist.entries.length > 0)
		{
			selector = null;
			trackInfo = null;
			artwork = null;
			labels = null;
			labelUrls = null;
			new ListCanvas(null, playlist.entries[0]);
			return;
		}
		final String mediaUrl = playlist.getMediaUrl();
		final String mediaInfo = playlist.getFlyoutString();	// null if not flyout
		final String mediaInfoUrl = playlist.getFlyoutStringUrl();	// null if no flyout
		final String artistPrefix = playlist.getExplicit();	// null if no prefix
		final String songLength = playlist.getSongDuration();
		final String albumInfo = playlist.getBundle();
		final String albumInfoUrl = playlist.getBundleUrl();
		// The album row is offered only when both the album text and its URL are present.
		final boolean albumDownload = ((albumInfo != null) && (albumInfoUrl != null));

		// Setup commands
		super.inputHandler.addEntry(new Command(PageTemplates.DEFAULT.getBackKeyLabel(), Command.BACK, 0), "0:back");
		super.inputHandler.addEntry(new Command(PageTemplates.DEFAULT.getLicenseInfoLabel(), Command.SCREEN, 1), "0:JSLicenseInfo");
		super.inputHandler.addEntry(new Command(PageTemplates.DEFAULT.getHomeCommand(), Command.SCREEN, 4), "0:HOME");
		super.inputHandler.addEntry(new Command(PageTemplates.DEFAULT.getMmCommand(), Command.SCREEN, 5), "0:MM");
		super.inputHandler.loadFromAttributes(playlist.headers);
		super.inputHandler.apply();
		this.setCommandListener(this);

		// Start the download
		RobustHttpInputStream webInput = null;
		InputStream picoInput = null;
		try
		{
			// Start server request
			webInput = new RobustHttpInputStream(mediaUrl, 0);

			// Build preliminary info
			final Id3Tag id3Data = new Id3Tag();
			// The tag bytes are consumed before the copy stream is attached, and the saved bytes
			// are later parsed starting with the KOZ header.
			id3Data.read(webInput);
			final String songName;
			final String tempTitle = id3Data.getTitle("");
			if ((artistPrefix != null) && (artistPrefix.length() > 0) && (tempTitle != null))
			{
				songName = artistPrefix + tempTitle;
			}
			else
			{
				songName = tempTitle;
			}
			// parseInt throws if the duration is missing or not numeric. The catch below then
			// calls release and rethrows.
			trackInfo = new TagFormatter(songName, id3Data.getArtist(""), id3Data.getAlbum(""), Integer.parseInt(songLength));
			artwork = id3Data.getImage(blankImage);

			// Setup selections
			final String resume = FileSystem.findExistingFile(id3Data);
			final boolean isPlayback;
			final boolean isResume;
			if (resume == null)
			{
				isResume = false;
				isPlayback = false;
			}
			else
			{
				isResume = UrlHelper.isKziFile(resume);
				isPlayback = UrlHelper.isKozFile(resume);
			}
			// A local file, whether an owned KOZ or a partial KZI, means the album row is not
			// offered. Without one, the album row is offered when its text and URL are present.
			if (isPlayback || isResume)
			{
				selector = new BoundedCursor(2);
			}
			else if (albumDownload)
			{
				selector = new BoundedCursor(3);
			}
			else
			{
				selector = new BoundedCursor(2);
			}
			labels = new String[selector.size()];
			labelUrls = new String[selector.size()];
			labels[0] = PageTemplates.DEFAULT.getPreviewItem();
			labelUrls[0] = null;
			if (isPlayback)
			{
				labels[1] = PageTemplates.DEFAULT.getPlayOwnedItem();
				labelUrls[1] = "Playback:" + UrlParams.escapeUrl(resume);
			}
			else if (isResume)
			{
				labels[1] = PageTemplates.DEFAULT.getDownloadPurchasedItem();
				labelUrls[1] = "ResumeDownload:" + UrlParams.escapeUrl(resume);
			}
			else
			{
				if (mediaInfo == null)
				{
					labels[1] = PageTemplates.DEFAULT.getBuySongItem();
				}
				else if (mediaInfo.startsWith("\\*"))
				{
					labels[1] = mediaInfo;
				}
				else
				{
					labels[1] = PageTemplates.DEFAULT.getBuySongItem() + "\\F" + mediaInfo + "\\f";
				}
				if (mediaInfoUrl != null)
				{
					labelUrls[1] = mediaInfoUrl;
				}
				else
				{
					// Takes the text between two characters past the first '-' and the last '-'.
					// For example, "a-xID-b" gives substring(3, 5), which is "ID".
					labelUrls[1] = "2:S" + mediaUrl.substring(mediaUrl.indexOf('-') + 2, mediaUrl.lastIndexOf('-'));
				}
			}
			if (labels.length > 2)
			{
				labels[2] = albumInfo;
				labelUrls[2] = albumInfoUrl;
			}

			// Kick off the repaint
			InterruptibleThread.checkInterrupt();
			JukeBox.m_this.setCurrentDisplayable(this);
			this.resetScrollTimer();

			// Keep a copy of the downloaded bytes
			final ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
			webInput.copy = copyStream;

			// Read remaining bytes, updating progress param as we proceed
			final byte[] readBuffer = new byte[1024];
			int num = 0;
			// The bytes are kept by the attached copy stream. The loop only drives the download
			// and updates the percentage.
			while ((num = webInput.read(readBuffer)) != -1)
			{
				downloadPercent = webInput.getProgress();
			}
			webInput.close();
			webInput = null;
			System.gc();

			// Wait until playback is requested
			while (previewRequested == false)
			{
				// Hook for cancel button
				InterruptibleThread.checkInterrupt();
			}

			// Checks against tampering Koz media files
			final byte[] allBytes = copyStream.toByteArray();
			picoInput = new ByteArrayInputStream(allBytes, 0, allBytes.length);
			final KozHeader header = new KozHeader();
			header.read(picoInput);
			// Only version 100 is accepted here. Any other version raises an unable-to-play error
			// that names the song.
			switch (header.versionMajor)
			{
				case 100:
					// No temporary key is passed, and songName is used for the no-license message.
					picoInput = new KozInputStream(picoInput, id3Data, header, songName, null);
					final String mime;
					if (Device.supportsAac())
					{
						mime = "audio/aac";
					}
					else
					{
						mime = "audio/mp4";
					}
					player = Manager.createPlayer(picoInput, mime);
					// Left while the player was being made: release() found none, the catch below closes it
					InterruptibleThread.checkInterrupt();
					Runtime.getRuntime().gc();
					// Calls go in the order realize, listener, prefetch, volume control lookup and
					// start. getControl may return null, which leaves the volume bar unused.
					player.realize();
					player.addPlayerListener(this);
					player.prefetch();
					volumeControl = (VolumeControl)player.getControl("VolumeControl");
					player.start();

					// Force a repaint
					this.repaint();
					break;
				default:
					throw new TaggedIOException(null, PageTemplates.DEFAULT.buildUnablePlaySong(songName, "PreviewManager.start unknown Koz file version " + header.versionMajor));
			}
		}
		catch (Exception e)
		{
			// Here worker is the current thread, so release closes the player and clears commands
			// without interrupting.
			this.release();
			throw e;
		}
		finally
		{
			// webInput was set to null after a normal close, so only a stream left open by an
			// exception is closed here.
			if (webInput != null)
			{
				try
				{
					webInput.close();
				}
				catch (Exception e1)
				{
				}
			}
			if (picoInput != null)
			{
				try
				{
					picoInput.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
	}

	/**
	 * Stops playback and pushes this screen's URL, so the app can come back to it later.
	 */
	public final void pauseApplication()
	{
		Log.out.println("PreviewManager.pauseApplication");
		try
		{
			this.release();
			JukeBox.m_this.pushUrl(url);
		}
		catch (Exception e)
		{
			JukeBox.m_this.handleException(e, "PreviewManager.pauseApplication");
		}
	}

	public final void commandAction(final Command c, final Displayable d)
	{
		Log.out.println("PreviewManager.commandAction " + c.getLabel());
		try
		{
			String itemCommand;
			if ((itemCommand = super.inputHandler.getBackTarget(c)) != null)
			{
				// Back first hides a visible volume bar. Only a second Back leaves the screen.
				if (volumeBar.isActive())
				{
					volumeBar.setActive(false);
					this.repaint();
				}
				else
				{
					this.release();
					// When playback paused the app state, navigation goes to the URL popped from
					// the stack.
					if (returnPending)
					{
						returnPending = false;
						JukeBox.m_this.gotoUrl(itemCommand, JukeBox.m_this.popUrl());
					}
					else
					{
						JukeBox.m_this.gotoUrl(null, itemCommand);
					}
				}
			}
			else if ((itemCommand = super.inputHandler.getTargetFor(c)) != null)
			{
				this.release();
				if (returnPending)
				{
					returnPending = false;
					final String prevUrl = JukeBox.m_this.popUrl();
					JukeBox.m_this.pushUrl(url);	// append me so going back will return to me
					JukeBox.m_this.gotoUrl(itemCommand, prevUrl);
				}
				else
				{
					JukeBox.m_this.gotoUrl(url, itemCommand);
				}
			}
		}
		catch (Exception e)
		{
			JukeBox.m_this.handleException(e, "PreviewManager.commandAction " + c.getLabel());
		}
	}

	public final void playerUpdate(final Player p, final String event, final Object obj)
	{
		Log.out.println("PreviewManager.playerUpdate " + p + " Event=" + event + " Object=" + obj);
		try
		{
			// Events are compared by reference with the PlayerListener constants. The first label
			// switches between its preview and pause text to match.
			if (event == PlayerListener.STARTED)
			{
				started = true;
				labels[0] = PageTemplates.DEFAULT.getPausePreviewItem();
			}
			if (event == PlayerListener.END_OF_MEDIA)
			{
				player.stop();
				ended = true;
				labels[0] = PageTemplates.DEFAULT.getPreviewItem();
			}
			if (event == PlayerListener.VOLUME_CHANGED)
			{
				if (volumeControl != null)
				{
					volumeBar.setActive(true);
					this.repaint();
				}
			}
		}
		catch (Exception e)
		{
			JukeBox.m_this.handleException(e, "PreviewManager.playerUpdate event=" + event);
		}
	}

	/**
	 * Layout from top to bottom is the title, the track text, then menu rows, with the selected
	 * row highlighted at the widest label's width. The artwork sits to the right of the menu,
	 * above the progress bar. The download bar shows while a requested preview is still loading,
	 * and the time slider shows once playback has started.
	 */
	public final void paint(final Graphics g)
	{
		g.setColor(textColor);

		// Draw background
		final int hh = this.getHeight();
		final int ww = this.getWidth();
		drawBackground(g, ww, hh);
		final int rowHeight = baseFont.getHeight();
		g.setFont(baseFont);
		int xx = 0;
		int yy = 0;

		// Draw title
		yy = this.drawTitle(g, PageTemplates.DEFAULT.getSongInfoTitle(), xx, yy, ww, xx);

		// Draw linked content to commands
		int maxCommandWidth = 0;
		for (int j = 0; j < labels.length; j++)
		{
			maxCommandWidth = Math.max(maxCommandWidth, this.stringWidth(g, labels[j]) + 5);
		}

		// Track information
		yy = this.drawFormattedText(g, trackInfo.prefix, xx + 5, yy, ww - 5, 2);
		yy = this.drawFormattedText(g, trackInfo.formatted, xx + 5, yy, ww, 1);

		// Draw radio, etc
		final int cursor_yy = yy + 5;
		yy = cursor_yy;
		int cursorYY = -1;
		for (int j = 0; j < labels.length; j++)
		{
			if (j == selector.position)
			{
				g.setColor(WidgetCanvas.highlightColor);
				drawGradientBar(g,  xx + 2, yy, maxCommandWidth, rowHeight);
				g.setColor(WidgetCanvas.selectedColor);
				cursorYY = yy = this.drawFormattedText(g, labels[j], xx + 5, yy, maxCommandWidth, 1);
				g.setColor(WidgetCanvas.textColor);
			}
			else
			{
				yy = this.drawFormattedText(g, labels[j], xx + 5, yy, ww, 1);
			}
		}

		// Draw progress bar and artwork
		final int maxw = ww - 10;
		final int maxh = rowHeight;
		final int xxx = 5;
		final int yyy = hh - maxh - 10;

		// Draw artwork
		if (artwork != null)
		{
			// The previous scaled image is passed in, so getScaledImage can reuse it.
			scaledArtwork = getScaledImage(scaledArtwork, artwork, ww - maxCommandWidth - 20, yyy - cursor_yy - 5);
			drawImageFrame(g, (ww - scaledArtwork.getWidth() - 5), cursor_yy, scaledArtwork);
		}

		// Draw download progress
		if (previewRequested && (downloadPercent < 100))
		{
			this.drawDualProgressBar(g, xxx, yyy, maxw, maxh, downloadPercent, PageTemplates.DEFAULT.getGettingPreviewText(), progressColors, progressBackColors);
		}

		// Draw playback progress
		if ((player != null) && started)
		{
			final long playTime = player.getMediaTime();
			final long duration = player.getDuration();
			final int percent = PlayerWrapper.percentOf(playTime, duration);
			int total = PlayerWrapper.toSecondsOr(duration, -1);
			int elapsed = PlayerWrapper.toSecondsOr(playTime, -1);
			// When the media time equals the duration, the elapsed time is shown as 0.
			if ((elapsed >= 0) && (playTime == duration))
			{
				elapsed = 0;
			}
			// The returned visibility is stored and passed into the next call.
			timeVisible = this.drawTimeSlider(g, xxx, yyy, ww, maxh, timeVisible, ended, elapsed, total, percent, progressColors, playbackColors, playbackBackColors);
		}

		// Draw self
		if (cursorYY != -1)
		{
			this.drawMarquee(g,  xx + 5, ww, xx + 5, cursorYY, labels[selector.position]);
		}

		// Draw volume
		if (volumeControl != null)
		{
			volumeBar.paint(g,  ww / 3, hh / 8, ww / 3, 3 * hh / 4, true, playbackColors[1], volumeControl);
		}
	}

	public final void keyRepeated(final int keyCode)
	{
		// Only Up and Down repeat while held; other repeated keys are ignored.
		switch (getGameAction(keyCode))
		{
			case Canvas.DOWN:
			case Canvas.UP:
				keyPressed(keyCode);
				break;
		}
	}

	public final void keyPressed(final int keyCode)
	{
		Log.out.println("PreviewManager.keyPressed " + keyCode);
		try
		{
			// While the volume bar is visible, any key only hides it.
			if (volumeBar.isActive())
			{
				volumeBar.setActive(false);
				this.repaint();
			}
			else
			{
				switch(getGameAction(keyCode))
				{
					case Canvas.UP:
						selector.retreat();
						this.repaint();
						break;
					case Canvas.DOWN:
						selector.advance();
						this.repaint();
						break;
					case Canvas.FIRE:
						if (selector.position == 0)		// first item toggles playback
						{
							// The first press pauses the app state once, so later navigation
							// returns through the URL popped from the stack.
							if ((returnPending == false) && (AppState.instance != null))
							{
								AppState.instance.pauseApplication();
								returnPending = true;
							}
							// Before playback starts, the press toggles previewRequested, which
							// frees the constructor's wait loop. After it starts, the press stops
							// or restarts the player.
							if (started)
							{
								ended = !ended;
								if (ended)
								{
									labels[0] = PageTemplates.DEFAULT.getPreviewItem();
									player.stop();
								}
								else
								{
									labels[0] = PageTemplates.DEFAULT.getPausePreviewItem();
									player.start();
								}
							}
							else
							{
								previewRequested = !previewRequested;
								if (previewRequested)
								{
									labels[0] = PageTemplates.DEFAULT.getPausePreviewItem();
								}
								else
								{
									labels[0] = PageTemplates.DEFAULT.getPreviewItem();
								}
							}
						}
						else	// selection on all other items
						{
							// Other rows leave the screen for the URL stored for that row.
							this.release();
							if (returnPending)
							{
								returnPending = false;
								final String goUrl = labelUrls[selector.position];
								JukeBox.m_this.gotoUrl(goUrl, JukeBox.m_this.popUrl());
							}
							else
							{
								JukeBox.m_this.gotoUrl(null, labelUrls[selector.position]);
							}
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			JukeBox.m_this.handleException(e, "PreviewManager.keyPressed " + keyCode);
		}
	}

	private void release() throws Exception
	{
		Log.out.println("PreviewManager.stop_and_cleanup");
		super.inputHandler.clear();
		volumeControl = null;
		volumeBar.setActive(false);

		// Dispose of the worker thread
		if ((worker != null) && (worker != Thread.currentThread()))
		{
			worker.interrupt();
			worker = null;
		}

		// Finish player
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
}
