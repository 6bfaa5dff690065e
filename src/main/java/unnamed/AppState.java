package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// The live playback of the songs of a "Playback:" url; its Displayable is the Now Playing screen
public final class AppState implements PauseApplication, PlayerListener
{
	public static AppState instance = null;

	public final NowPlayingScreen screen;

	private final UrlHelper[] original;	// the songs in url order
	UrlHelper[] songs;	// the songs in play order
	int index = 0;
	Player player = null;
	boolean paused, shuffled, repeat = false, loading = true;

	private FileConnection connection = null;
	private InputStream input = null;
	private VolumeControl volumeControl = null;
	private int volume = -1;
	private long startTime;
	private boolean counted;
	private final TickCounter labelTicker = new TickCounter();

	public AppState(String url) throws Exception
	{
		Log.out.println("AppState " + url);
		if (JukeBox.m_this.m_waitScreen != null)
		{
			JukeBox.m_this.m_waitScreen.message = PageTemplates.DEFAULT.getLoadingSongText();
		}
		original = UrlHelper.getSongsFromPlaybackUrl(url);
		if (original == null)
		{
			throw new IOException("AppState no songs in " + url);
		}
		songs = original;
		startTime = UrlParams.getParamLong(url, ";mediaTime=", 0);
		shuffled = "true".equals(UrlParams.getParamString(url, ";shuffled=", null));
		paused = "true".equals(UrlParams.getParamString(url, ";paused=", null));
		if (shuffled)
		{
			// The url keeps the playlist order from the current song on: shuffle it again
			shuffled = false;
			toggleShuffle();
		}

		// A new playback replaces the old one
		if (instance != null)
		{
			instance.close();
		}
		screen = new NowPlayingScreen();
		try
		{
			load();
			InterruptibleThread.checkInterrupt();
		}
		catch (Exception e)
		{
			close();
			throw e;
		}
		instance = this;
		JukeBox.m_this.setCurrentDisplayable(screen);
	}

	// Open the current song and start it unless paused
	private void load() throws Exception
	{
		final UrlHelper song = songs[index];
		Log.out.println("AppState.load " + song.filePath);
		closePlayer();
		try
		{
			if (UrlHelper.isKozFile(song.filePath))
			{
				player = new FileKozPlayer(song.filePath, song.checksum);
			}
			else
			{
				connection = FileSystem.openConnection(song.filePath);
				input = connection.openInputStream();
				player = Manager.createPlayer(input, CharClass.endsWith(song.filePath, ".mp3") ? "audio/mpeg" : (CharClass.endsWith(song.filePath, ".aac") ? "audio/aac" : "audio/mp4"));
			}
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			if ((volumeControl != null) && (volume >= 0))
			{
				volumeControl.setLevel(volume);
			}
			counted = startTime > 0;	// a resumed song was counted when it started
			if (startTime > 0)
			{
				player.setMediaTime(startTime);
			}
			startTime = 0;
			if (!paused)
			{
				play();
			}
		}
		catch (TaggedIOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new TaggedIOException(e, PageTemplates.DEFAULT.buildUnablePlaySong(song.displayName, e.toString()));
		}
		labelTicker.start(PageTemplates.getLongDelay());
		loading = false;
		screen.updateCommands();
	}

	private void play() throws Exception
	{
		if (!counted)
		{
			JukeBox.m_this.m_songCache.incrementCount(songs[index].cacheIndex);
			counted = true;
		}
		player.start();
	}

	private void closePlayer()
	{
		volumeControl = null;
		if (player != null)
		{
			player.close();
			player = null;
		}
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
		}
		input = null;
		connection = null;
	}

	// End this playback for good
	private synchronized void close()
	{
		Log.out.println("AppState.close");
		if (instance == this)
		{
			instance = null;
		}
		closePlayer();
	}

	// Called on WidgetCanvas's timer thread: song changes are made here
	public final synchronized void tick()
	{
		if (loading && (instance == this))
		{
			try
			{
				load();
			}
			catch (Exception e)
			{
				close();
				JukeBox.m_this.handleException(e, "AppState.tick");
			}
		}
	}

	public final synchronized void pauseApplication()
	{
		Log.out.println("AppState.pauseApplication");
		try
		{
			final long mediaTime = ((player != null) && !loading) ? player.getMediaTime() : 0;
			int at;
			for (at = 0; original[at] != songs[index]; at++);
			close();
			JukeBox.m_this.pushUrl(UrlHelper.buildPlaybackUrl(at, original) + ";mediaTime=" + mediaTime + ";shuffled=" + shuffled + ";paused=" + paused);
		}
		catch (Exception e)
		{
			JukeBox.m_this.handleException(e, "AppState.pauseApplication");
		}
	}

	public final synchronized void playerUpdate(Player p, String event, Object data)
	{
		Log.out.println("AppState.playerUpdate " + event);
		if (PlayerListener.END_OF_MEDIA.equals(event) && !loading)
		{
			// Next song, or the same one again; the end of the list stops on the first song
			if (!repeat)
			{
				index = (index + 1) % songs.length;
				paused = (index == 0);
			}
			loading = true;
		}
	}

	private synchronized void skip(int step)
	{
		index = (index + songs.length + step) % songs.length;
		startTime = 0;
		loading = true;
	}

	private synchronized void togglePause() throws Exception
	{
		paused = !paused;
		if ((player != null) && !loading)
		{
			if (paused)
			{
				player.stop();
			}
			else
			{
				play();
			}
		}
	}

	private synchronized void toggleShuffle()
	{
		shuffled = !shuffled;
		final UrlHelper song = songs[index];
		if (shuffled)
		{
			// The current song first, the others in random order
			final UrlHelper[] order = new UrlHelper[songs.length];
			final Random random = new Random();
			order[0] = song;
			for (int i = 0, n = 1; i < songs.length; i++)
			{
				if (i != index)
				{
					final int j = 1 + random.nextInt(n);
					order[n++] = order[j];
					order[j] = songs[i];
				}
			}
			songs = order;
			index = 0;
		}
		else
		{
			for (index = 0; original[index] != song; index++);
			songs = original;
		}
	}

	public final class NowPlayingScreen extends WidgetCanvas
	{
		private final Command backCommand = new Command(PageTemplates.DEFAULT.getSoftkeyBack(), Command.BACK, 0);
		private final Command pauseCommand = new Command(PageTemplates.DEFAULT.getPauseLabel(), Command.SCREEN, 1);
		private final Command resumeCommand = new Command(PageTemplates.DEFAULT.getResumeLabel(), Command.SCREEN, 1);
		private final Command shuffleCommand = new Command(PageTemplates.DEFAULT.getShuffleLabel(), Command.SCREEN, 2);
		private final Command unshuffleCommand = new Command(PageTemplates.DEFAULT.getShuffleOffLabel(), Command.SCREEN, 2);
		private final Command repeatCommand = new Command(PageTemplates.DEFAULT.getRepeatLabel(), Command.SCREEN, 3);
		private final Command unrepeatCommand = new Command(PageTemplates.DEFAULT.getRepeatOffLabel(), Command.SCREEN, 3);
		private final Command storeCommand = new Command(PageTemplates.DEFAULT.getHomeCommand(), Command.SCREEN, 4);
		private final Command playerCommand = new Command(PageTemplates.DEFAULT.getMmCommand(), Command.SCREEN, 5);

		private final int progressColors[] = PageTemplates.getFadeUpColors();
		private final int playbackColors[] = PageTemplates.getGradientColorsB();
		private final int playbackBackColors[] = PageTemplates.getGradientColorsC();
		private final Image playIcon = loadImage(PageTemplates.getPlayIconPath());
		private final Image pauseIcon = loadImage(PageTemplates.getPauseIconPath());
		private final Image shuffleIcon = loadImage(PageTemplates.getShuffleIconPath());
		private final Image repeatIcon = loadImage(PageTemplates.getRepeatIconPath());
		private final VolumeIndicator volumeBar = new VolumeIndicator();
		private boolean timeVisible = true;

		public NowPlayingScreen()
		{
			this.setCommandListener(this);
		}

		private void updateCommands()
		{
			synchronized (AppState.this)
			{
				inputHandler.addEntry(backCommand, "0:back");
				inputHandler.addEntry(paused ? resumeCommand : pauseCommand, null);
				inputHandler.addEntry(shuffled ? unshuffleCommand : shuffleCommand, null);
				inputHandler.addEntry(repeat ? unrepeatCommand : repeatCommand, null);
				inputHandler.addEntry(storeCommand, "0:HOME");
				inputHandler.addEntry(playerCommand, "0:MM");
				inputHandler.apply();
			}
		}

		// AppState.instance pushes the resume url (JukeBox.pauseApp calls both)
		public final void pauseApplication()
		{
		}

		public final void commandAction(Command c, Displayable d)
		{
			Log.out.println("AppState.NowPlayingScreen.commandAction " + c.getLabel());
			try
			{
				final String target;
				if ((c == pauseCommand) || (c == resumeCommand))
				{
					togglePause();
				}
				else if ((c == shuffleCommand) || (c == unshuffleCommand))
				{
					toggleShuffle();
				}
				else if ((c == repeatCommand) || (c == unrepeatCommand))
				{
					repeat = !repeat;
				}
				else if ((target = inputHandler.getTargetFor(c)) != null)
				{
					JukeBox.m_this.gotoUrl(null, target);
					return;
				}
				updateCommands();
				this.repaint();
			}
			catch (Exception e)
			{
				JukeBox.m_this.handleException(e, "AppState.NowPlayingScreen.commandAction " + c.getLabel());
			}
		}

		public final void keyRepeated(int keyCode)
		{
			switch (getGameAction(keyCode))
			{
				case Canvas.UP:
				case Canvas.DOWN:
					keyPressed(keyCode);
					break;
			}
		}

		public final void keyPressed(int keyCode)
		{
			Log.out.println("AppState.NowPlayingScreen.keyPressed " + keyCode);
			final int action = getGameAction(keyCode);
			switch (action)
			{
				case Canvas.LEFT:
					skip(-1);
					break;
				case Canvas.RIGHT:
					skip(1);
					break;
				case Canvas.UP:
				case Canvas.DOWN:
					final VolumeControl vc = volumeControl;
					if (vc != null)
					{
						volume = vc.setLevel(vc.getLevel() + (action == Canvas.UP ? 10 : -10));
						volumeBar.setActive(true);
					}
					break;
			}
			this.repaint();
		}

		private int drawIcon(Graphics g, Image icon, int x, int y)
		{
			if (icon == null)
			{
				return x;
			}
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			return x + icon.getWidth() + 2;
		}

		public final void paint(Graphics g)
		{
			g.setColor(textColor);
			final int hh = this.getHeight();
			final int ww = this.getWidth();
			drawBackground(g, ww, hh);
			final int rowHeight = baseFont.getHeight();
			g.setFont(baseFont);
			int yy = this.drawTitle(g, PageTemplates.DEFAULT.getPlayMusicTitle(), 0, 0, ww, 0);

			// State: play or pause, shuffle, repeat, and loading or playing
			int xx = drawIcon(g, paused ? pauseIcon : playIcon, 5, yy);
			if (shuffled)
			{
				xx = drawIcon(g, shuffleIcon, xx, yy);
			}
			if (repeat)
			{
				xx = drawIcon(g, repeatIcon, xx, yy);
			}
			yy = this.drawFormattedText(g, loading ? PageTemplates.DEFAULT.getLoadingSongText() : PageTemplates.DEFAULT.getNowPlayingCommand(), xx, yy, ww - xx, 1);

			// The song: its label, album and length in turn
			final UrlHelper song = songs[index];
			final Player p = player;
			drawLabel(g, 5, yy, song.displayName, song.albumName, ((p != null) && !loading) ? PlayerWrapper.toSecondsOr(p.getDuration(), 0) : 0, labelTicker.poll());
			yy += rowHeight + 5;

			// The previous, current and next songs
			this.drawCarousel(g, 2, yy, ww - 6, 4 * rowHeight, 1, index + songs.length - 1, songs);

			// Time and progress
			if ((p != null) && !loading)
			{
				final long playTime = p.getMediaTime();
				final long duration = p.getDuration();
				timeVisible = this.drawTimeSlider(g, 5, hh - rowHeight - 10, ww, rowHeight, timeVisible, paused, PlayerWrapper.toSecondsOr(playTime, -1), PlayerWrapper.toSecondsOr(duration, -1), PlayerWrapper.percentOf(playTime, duration), progressColors, playbackColors, playbackBackColors);
			}

			// Volume
			final VolumeControl vc = volumeControl;
			if (vc != null)
			{
				volumeBar.paint(g, ww / 3, hh / 8, ww / 3, 3 * hh / 4, true, playbackColors[1], vc);
			}
		}
	}
}
