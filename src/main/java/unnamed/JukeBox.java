/*
 * Runs the MIDlet as a navigator over string urls. gotoUrl resolves back and nopush forms against
 * a history stack, then starts a new thread that shows a WaitScreen and dispatches the url by
 * prefix to the screen or playlist action it names. urlStack is pushed by gotoUrl and pushUrl,
 * popped by back urls, popUrl and the resume path of startApp, and rewritten in place by
 * modifyLine. The shared navigationThread field links gotoUrl to WaitScreen, whose back command or
 * pause interrupts and joins the running dispatch. Failures during dispatch reach handleException,
 * which shows an error page or only logs interrupts.
 */
package unnamed;

import com.zenvario.util.SystemEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as a file-system listener in startApp, so rootChanged runs when storage roots are
 * added or removed.
 */
public class JukeBox extends MIDlet implements FileSystemListener
{
	/**
	 * Page and action prefixes that gotoUrl tests with startsWith in a fixed order. A name that is
	 * a prefix of another, such as PlaylistCreate of PlaylistCreateWithSong, must be tested after
	 * the longer one.
	 */
	public static final String NOWPLAYING = "NowPlaying";
	public static final String BROWSEPLAYLISTS = "BrowsePlaylists";
	public static final String VIEWSONGS = "PlaylistEditor";
	public static final String VIEWARTISTS = "ArtistsPlaylistEditor";
	public static final String VIEWGENRES = "GenresPlaylistEditor";
	public static final String REMOVESONGFROMPLAYLIST = "RemoveSongFromPlaylist";
	public static final String REMOVEARTISTFROMPLAYLIST = "RemoveArtistFromPlaylist";
	public static final String REMOVEGENREFROMPLAYLIST = "RemoveGenreFromPlaylist";
	public static final String DELETEPLAYLIST = "DeletePlaylist";
	public static final String RENAMEPLAYLIST = "RenamePlaylist";
	public static final String CREATEPLAYLIST = "CreatePlaylist";
	public static final String DELETESONGS = "DeleteSongs";
	public static final String MODIFYPLAYLIST = "ModifyPlaylist";
	public static final String PLAYPLAYLIST = "PlayPlaylist";
	public static final String PLAYSONG = "PlaySong";
	public static final String PLAYARTIST = "PlayArtist";
	public static final String PLAYGENRE = "PlayGenre";
	public static final String ADDSONGTOPLAYLIST = "AddSongToPlaylist";
	public static final String ADDARTISTTOPLAYLIST = "AddArtistToPlaylist";
	public static final String ADDGENRETOPLAYLIST = "AddGenreToPlaylist";
	public static final String SONGDELETE = "SongDelete";
	public static final String ARTISTDELETE = "ArtistDelete";
	 public static final String GENREDELETE = "GenreDelete";
	public static final String PLAYLISTDELETE = "PlaylistDelete";
	public static final String PLAYLISTRENAME = "PlaylistRename";
	public static final String PLAYLISTCREATE = "PlaylistCreate";
	public static final String PLAYLISTADDSONG = "PlaylistAddSong";
	public static final String PLAYLISTADDARTIST = "PlaylistAddArtist";
	public static final String PLAYLISTADDGENRE = "PlaylistAddGenre";
	public static final String PLAYLISTCREATEWITHSONG = "PlaylistCreateWithSong";
	 public static final String PLAYLISTCREATEWITHARTIST = "PlaylistCreateWithArtist";
	 public static final String PLAYLISTCREATEWITHGENRE = "PlaylistCreateWithGenre";
	public static final String PLAYLISTMODIFY = "PlaylistModify";
	public static final String SYNCPLAYLISTS = "SyncPlaylists";
	public static final String PLAYBACK = "Playback";
	public static final String RESUMEDOWNLOAD = "ResumeDownload";
	/**
	 * Set by the constructor so static helpers such as showTextFile, and the anonymous listener,
	 * can reach the running instance.
	 */
	public static JukeBox m_this = null;
	/**
	 * Thread currently dispatching a url. gotoUrl replaces it on each call, and WaitScreen sets it
	 * to null before interrupting, so a later back press or pause finds null and does not
	 * interrupt the same thread twice.
	 */
	private Thread navigationThread = null;
	public UrlFileCache m_urlFileCache = null;
	public SongCache m_songCache = null;
	public WaitScreen m_waitScreen = null;
	/**
	 * When this is true on a resume with history present, startApp clears it and leaves the screen
	 * as it is instead of re-navigating.
	 */
	public boolean MOTO_FLIP_CLOSED = false;
	/**
	 * Last screen requested through setCurrentDisplayable. It is kept even while the flip is
	 * closed, so the open event can restore it.
	 */
	public Displayable m_currentDisplayable = null;

	/**
	 * Navigation history of url strings. The last element is the most recent page left, and it is
	 * read by back urls, popUrl, topOfStack and modifyLine.
	 */
	private final Vector urlStack = new Vector();
	/**
	 * Seeded from the clock and incremented once per getNextGuid call, so each call within a run
	 * formats a different value.
	 */
	private long guidCounter = System.currentTimeMillis();

	/**
	 * On devices that Device's check accepts, this registers a listener for the form-factor state.
	 * On close it switches to the player screen, if a player exists and the display is not locked.
	 * On open it restores m_currentDisplayable, which setCurrentDisplayable kept updated while the
	 * flip was shut.
	 */
	public JukeBox() throws IOException	{		m_this = this;
		if (Device.isSprintDevice())
		{
			com.zenvario.util.System.addSystemListener(new SystemEventListener() 	{
				public final void systemEvent(String name, String state) {
					Log.out.println("JukeBox.SystemEventListener.systemEvent " + name + " " + state);
		if ("sprint.device.formfactor".equalsIgnoreCase(name)) {
						if ("CLOSE".equalsIgnoreCase(state) || "CLOSED".equalsIgnoreCase(state)) {
				if (AppState.instance != null && !Device.isDisplayLocked()) {
				Display.getDisplay(JukeBox.m_this).setCurrent(AppState.instance.screen);
							}						}
						if ("OPEN".equalsIgnoreCase(state)) {
							if (m_currentDisplayable != null)
								Display.getDisplay(JukeBox.m_this).setCurrent(m_currentDisplayable);
						}
					}
				}
			});
		}
	}
	/**
	 * Reads the form-factor state on every call instead of caching it. A null state, or any value
	 * other than CLOSE or CLOSED compared case-insensitively, counts as open, as does every other
	 * device.
	 */
	public boolean isFlipClosed()
	{
		if (!Device.isSprintDevice())
			return false;
		String state;
		if ((state = com.zenvario.util.System.getSystemState("sprint.device.formfactor")) != null)
			if ("CLOSE".equalsIgnoreCase(state)||"CLOSED".equalsIgnoreCase(state))
				return true;
		return false;
	}
	/**
	 * While the flip is closed and the display is not locked, the screen is only recorded, and the
	 * listener shows it later when the flip opens.
	 */
	public void setCurrentDisplayable(Displayable displayable)
	{
		m_currentDisplayable = displayable;
		if (!isFlipClosed() || Device.isDisplayLocked())
		Display.getDisplay(this).setCurrent(displayable);
	}
	/**
	 * Counterpart of setCurrentDisplayable: shows a screen only while the flip is closed and the
	 * display is unlocked, and does not record it in m_currentDisplayable.
	 */
	public void setCurrentExternalDisplayable(Displayable displayable)
	{
		if (isFlipClosed() && !Device.isDisplayLocked())
			Display.getDisplay(this).setCurrent(displayable);
	}
	/**
	 * Runs on first start and on each resume. With history present, a resume pops the top url and
	 * dispatches it with no fromUrl, so the re-shown page is no longer on the stack. With an empty
	 * stack it builds any null caches, registers for file-system events, resolves the music
	 * directory and dispatches the start url. Any Exception or Error ends the application.
	 */
	public final void startApp()
	{
		Log.out.println("JukeBox.startApp()");
		try {
		if (this.urlStack.size() > 0) {
					if (!MOTO_FLIP_CLOSED) {
						String url = (String) this.urlStack.lastElement();
						this.urlStack.setSize(this.urlStack.size() - 1);
						this.gotoUrl(null, url);
					} else {
						MOTO_FLIP_CLOSED = false;
						Log.out.println("Letting through");
					}
				} else {
					if (m_urlFileCache == null)
						m_urlFileCache = new UrlFileCache();

					if (m_songCache == null)
						m_songCache = new SongCache();

					FileSystemRegistry.addFileSystemListener(this);
			FileSystem.setMusicDirectory();

			// The dispatcher hands the text after the 0:reg2: prefix to the Device constructor.
			this.gotoUrl(null, "0:reg2:");
				}
		} catch (Exception e) {
			destroyApplication();
		} catch (Error e) {
			destroyApplication();
		}
	}

	public final void destroyApp(boolean unconditional) {
		Log.out.println("destroyApp(" + unconditional + ")");
		this.notifyDestroyed();

	}

	/**
	 * Calls pauseApplication on the current screen when it implements PauseApplication, then on
	 * the player if one exists, in that order.
	 */
	public final void pauseApp()
	{
		Log.out.println("JukeBox.pauseApp");
		Displayable current;
		Display display = Display.getDisplay(this);
		if ((current = display.getCurrent()) instanceof PauseApplication) {
			((PauseApplication) current).pauseApplication();
			Log.out.println("current instanceof PauseApplication");
		}
		if (AppState.instance != null) AppState.instance.pauseApplication();
	}

	public void destroyApplication()
	{
		destroyApp(false);
	}

	/**
	 * Re-resolves the music directory after any root change. It then invalidates the song cache
	 * when the changed root's name occurs anywhere in the directory path, as a plain substring
	 * match. If no music directory resolves, the cache is left alone.
	 */
	public void rootChanged(int state, String rootName)
	{
		Log.out.println("state = " + state + " rootName = " + rootName);

		FileSystem.setMusicDirectory();

		if (null != FileSystem.musicDirectory) {
			if (-1 != FileSystem.musicDirectory.indexOf(rootName)) {
				m_this.m_songCache.invalidate();
			}
		}
	}

	/**
	 * Goes back through gotoUrl's back handling. That shows and removes the top url, or falls back
	 * to 0:MM when the stack is empty.
	 */
	public void backUrl()
	{
		Log.out.println("JukeBox.backUrl");

		gotoUrl(null, "0:back");
	}

	public void pushUrl(String url)
	{
		Log.out.println("JukeBox.pushUrl");
		urlStack.addElement(url);
	}

	/**
	 * Removes and returns the most recent url. On an empty stack lastElement throws
	 * NoSuchElementException, so callers must check topOfStack first.
	 */
	public String popUrl()
	{
		Log.out.println("JukeBox.popUrl ");

		final String url = (String) urlStack.lastElement();
		urlStack.setSize(urlStack.size() - 1);
		return url;
	}

	/**
	 * Peeks without removing anything; null means the history is empty.
	 */
	public String topOfStack()
	{
		if (urlStack.size() > 0)
		{
			return (String) urlStack.lastElement();
		}
		else
		{
			return null;
		}
	}

	// Screen shown while a url is being dispatched; its back command interrupts the navigation thread
	public class WaitScreen extends WidgetCanvas {

		/**
		 * Back command labelled with the all-music page name. Pressing it cancels the running
		 * dispatch and goes back.
		 */
		private final Command primaryCommand = new Command(PageTemplates.DEFAULT.getAllMyMusicName(), Command.BACK, 0);
		/**
		 * Unlabelled cancel command, installed instead of the back command when updateCommands
		 * gets false. commandAction ignores it.
		 */
		private final Command secondaryCommand = new Command("", Command.CANCEL, 0);
		/**
		 * Optional text drawn under the title, which showTextFile sets before loading. Null leaves
		 * one blank line before the spinner.
		 */
		public String message = null;

		{
			// Instance initializer: constructing a WaitScreen also installs the back command and
			// makes it the current screen, so the dispatch thread shows it before doing any work.
			updateCommands(true);
			setCommandListener(this);
			JukeBox.this.setCurrentDisplayable(this);
		}

		public final void updateCommands(boolean backKey) {

			inputHandler.addEntry(backKey ? primaryCommand : secondaryCommand, null);
			inputHandler.apply();
		}

		public final void commandAction(Command c, Displayable s) {

			Log.out.println("JukeBox.WaitScreen.commandAction " + c.getLabel());

			try {
				JukeBox.flashLights();

				if (c == primaryCommand) {
					if (navigationThread != null) {
						Log.out.println("JukeBox.WaitScreen.commandAction interrupt:" + navigationThread);

						// Clearing the field before interrupting means a second press, or
						// pauseApplication, finds null and skips the interrupt.
						Thread thread = navigationThread;
						navigationThread = null;
						thread.interrupt();

						// join blocks this event thread until the dispatch ends, so backUrl cannot
						// start a new navigation while the old one still changes the stack or
						// screen.
						thread.join();
					}

					JukeBox.this.backUrl();
				}
			} catch (Exception x) {
				JukeBox.this.handleException(x, "JukeBox.WaitScreen.commandListener.commandAction");
			}
		}

		/**
		 * Performs the same cancel as the back command but without navigating; a failing join is
		 * ignored.
		 */
		public final void pauseApplication() {

			if (navigationThread != null) {

				Thread thread = navigationThread;
				navigationThread = null;
				thread.interrupt();
				try {
				thread.join();
				} catch (Exception ex) {	}
			}
		}

		public final void paint(Graphics g) {

			g.setColor(textColor);

			int h = getHeight();
			int w = getWidth();

			drawBackground(g, w, h);

			int lineHeight = baseFont.getHeight();
			int charWidth = baseFont.charWidth('Z');

			g.setFont(baseFont);

			int margin = charWidth / 2;

			int textWidth = w - margin * 2;

			int topMargin = (lineHeight / 2);
			int bottomMargin = (lineHeight / 2) / 2;

			// With lineHeight 16 the top margin is 8 and the bottom margin 4. With h 320 and 10
			// items per page, (320 - 8 - 4 - 10) / 16 = 18 lines are allowed for the message.
			int textHeightMax = (h - topMargin - bottomMargin - PageTemplates.getItemsPerPage()) / lineHeight;

			// drawTitle returns the y position below the title, and the message or blank line
			// starts from there.
			int yPos = drawTitle(g, PageTemplates.DEFAULT.getPleaseWaitTitle(), 0, 0, w, 0);

			if (message != null) {
				yPos = drawFormattedText(g, message, margin, yPos + topMargin, textWidth, textHeightMax) + bottomMargin;
			} else {

			  yPos += lineHeight;
			}

			delayRepaint(250);

			// The spinner is drawn at yPos, which is below the message or one blank line under the
			// title.
			drawLoadingSpinner(g, 0, yPos, PageTemplates.getItemsPerPage(), w);
		}

		/**
		 * Repeats are treated as presses, so holding a key only flashes the lights; commands still
		 * arrive through commandAction.
		 */
		public final void keyRepeated(int keyCode) {

			keyPressed(keyCode);
		}

		public final void keyPressed(int keyCode) {

			JukeBox.flashLights();
		}
	}

	/**
	 * fromUrl is the page being left, and it is pushed onto history unless the target is a back or
	 * nopush url. The target is normalised here on the caller's thread and dispatched on a new
	 * thread.
	 */
	public void gotoUrl(String fromUrl, String target)
	{
		Log.out.println("JukeBox.gotoUrl " + target);

		// A 5: prefix is an alias for 0:, so 5:back and 5:nopush: work as well.
		if (target.startsWith("5:"))
			target = "0:" + target.substring("5:".length());

		// Exit is handled before any thread or WaitScreen is created.
		if ("0:exit".equals(target)) {
			destroyApplication();

			return;
		}

        // Each pass removes howMuch + 1 entries and takes the oldest one removed. With stack [A,
        // B, C], 0:back yields C and leaves [A, B], while 0:back2 yields A and leaves []. A popped
        // url that is itself a back url is resolved again, and too short a stack gives 0:MM. A
        // non-numeric count throws NumberFormatException on the caller's thread.
        while (target.startsWith("0:back")) {

			int howMuch = "0:back".equals(target) ? 0 : Integer.parseInt(target.substring("0:back".length()));
			fromUrl = null;
			if (urlStack.size() > howMuch) {

				int prev = urlStack.size() - howMuch - 1;

				target = (String) urlStack.elementAt(prev);
				urlStack.setSize(prev);
			} else {
				target = "0:MM";
			}
		}

		// nopush: removes itself entirely and leaves the rest as the target, whereas 0:nopush:
		// keeps the 0: scheme. Both stop fromUrl being pushed.
		if (target.startsWith("nopush:"))
		{
			fromUrl = null;
			target = target.substring("nopush:".length());
		}

		if (target.startsWith("0:nopush:"))
		{
			fromUrl = null;
			target = "0:" + target.substring("0:nopush:".length());
		}

		// alias final values so they can be used in anonymous
		// code blocks
		final String targetUrl = target;

		// The push happens before the thread starts, so a back pressed on the next page returns to
		// fromUrl.
		if (null != fromUrl)
			urlStack.addElement(fromUrl);

		// Each dispatch runs on its own InterruptibleThread, which leaves the event thread free
		// for WaitScreen's back command.
		navigationThread = new InterruptibleThread() { public final void run() {
			Log.out.println("gotoUrl RUN Thread = " + Thread.currentThread().toString());

			try {
				{
					// The new WaitScreen shows itself at once and stays current until the
					// dispatched page replaces it.
					m_waitScreen = new WaitScreen();

					System.gc();

					// Browsing from the root clears history, as BROWSEPLAYLISTS and 0:HOME also
					// do, so a back from these pages falls through to 0:MM.
					if (targetUrl.startsWith("0:MM")) {

						urlStack.removeAllElements();
						Playlist.showBrowsePlaylists(targetUrl);
					} else if (targetUrl.startsWith(NOWPLAYING)) {
						if (AppState.instance != null) {
							setCurrentDisplayable(AppState.instance.screen);
						}
					}	else if (targetUrl.startsWith(BROWSEPLAYLISTS)) {
						urlStack.removeAllElements();
						Playlist.showBrowsePlaylists(targetUrl);

					} else if (targetUrl.startsWith(VIEWSONGS)) {
						Playlist.showPlaylist(targetUrl);

					} else if (targetUrl.startsWith(VIEWARTISTS)) {
						Playlist.showArtistsPlaylist(targetUrl);

					} else if (targetUrl.startsWith(VIEWGENRES)) {
						Playlist.showGenresPlaylist(targetUrl);
					} else if (targetUrl.startsWith(PLAYLISTADDSONG)) {
						Playlist.showPlaylistAddSong(targetUrl);

					} else if (targetUrl.startsWith(PLAYLISTADDARTIST)) {
						Playlist.showPlaylistAddArtist(targetUrl);

					} else if (targetUrl.startsWith(PLAYLISTADDGENRE)) {
						Playlist.showPlaylistAddGenre(targetUrl);
					} else if (targetUrl.startsWith(PLAYLISTCREATEWITHSONG)) {
						new PlaylistCreateWithSong(targetUrl);
					} else if (targetUrl.startsWith(PLAYLISTCREATEWITHARTIST)) {
						new PlaylistCreateWithArtistForm(targetUrl);
					 } else if (targetUrl.startsWith(PLAYLISTCREATEWITHGENRE)) {
					 new CreateWithGenrePage(targetUrl);
					} else if (targetUrl.startsWith(PLAYLISTCREATE)) {
						new PlaylistCreateForm(targetUrl);

					} else if (targetUrl.startsWith(PLAYLISTRENAME)) {
						new PlaylistRenameForm(targetUrl);

					} else if (targetUrl.startsWith(PLAYLISTDELETE)) {
						Playlist.showPlaylistDelete(targetUrl);

					} else if (targetUrl.startsWith(PLAYLISTMODIFY)) {
						Playlist.showPlaylistModify(targetUrl);

					} else if (targetUrl.startsWith(REMOVESONGFROMPLAYLIST)) {
						Playlist.removeSongFromPlaylist(targetUrl);

					} else if (targetUrl.startsWith(REMOVEARTISTFROMPLAYLIST)) {
						Playlist.removeArtistFromPlaylist(targetUrl);

					} else if (targetUrl.startsWith(REMOVEGENREFROMPLAYLIST)) {
						Playlist.removeGenreFromPlaylist(targetUrl);

					} else if (targetUrl.startsWith(DELETEPLAYLIST)) {
						Playlist.deletePlaylist(targetUrl);

					} else if (targetUrl.startsWith(RENAMEPLAYLIST)) {
						Playlist.renamePlaylist(targetUrl);

					} else if	(targetUrl.startsWith(CREATEPLAYLIST)) {
						Playlist.createPlaylist(targetUrl);

					} else if (targetUrl.startsWith(DELETESONGS)) {
						Playlist.deleteSongs(targetUrl);

					} else if (targetUrl.startsWith(MODIFYPLAYLIST)) {
						Playlist.modifyPlaylist(targetUrl);

					} else if (targetUrl.startsWith(PLAYPLAYLIST)) {
						Playlist.playPlaylist(targetUrl);

					} else if (targetUrl.startsWith(PLAYSONG)) {
						Playlist.playSong(targetUrl);

					} else if (targetUrl.startsWith(PLAYARTIST)) {
						Playlist.playArtist(targetUrl);

					} else if (targetUrl.startsWith(PLAYGENRE)) {
				Playlist.playGenre(targetUrl);

					} else if (targetUrl.startsWith(ADDSONGTOPLAYLIST)) {
						Playlist.addSongToPlaylist(targetUrl);

					} else if (targetUrl.startsWith(ADDARTISTTOPLAYLIST)) {
						Playlist.addArtistToPlaylist(targetUrl);

					} else if (targetUrl.startsWith(ADDGENRETOPLAYLIST)) {
						Playlist.addGenreToPlaylist(targetUrl);
					} else if (targetUrl.startsWith(SONGDELETE)) {
						Playlist.showSongDelete(targetUrl);
					} else if (targetUrl.startsWith(ARTISTDELETE)) {
						Playlist.showArtistDelete(targetUrl);
					} else if (targetUrl.startsWith(GENREDELETE)) {
				Playlist.showGenreDelete(targetUrl);
					} else if (targetUrl.startsWith(SYNCPLAYLISTS)) {
						Playlist.syncPlaylists();
					} else if (targetUrl.startsWith(PLAYBACK)) {
						new AppState(targetUrl);
					} else if (targetUrl.startsWith(RESUMEDOWNLOAD)) {
						new DownloadScreen(targetUrl);
					} else if (targetUrl.startsWith("0:TS")) {
						new SearchForm(targetUrl);
					} else if (targetUrl.startsWith("0:reg2:")) {
						new Device(targetUrl.substring("0:reg2:".length()));
					} else if (targetUrl.startsWith("[")) {
						new ListCanvas(null, CatalogEntry.parse(targetUrl));

					} else if (targetUrl.startsWith("0:JSABOUT")) {
						new ListCanvas(targetUrl, CatalogEntry.parse(PageTemplates.DEFAULT.buildVersionInfo()));

					} else if (targetUrl.startsWith("0:S") && Character.isDigit(targetUrl.charAt(3))) {
						new PreviewManager(targetUrl);
					}
					else if (targetUrl.startsWith("0:")) {

						if (targetUrl.startsWith("0:HOME")) {

							urlStack.removeAllElements();
						}

						new ListCanvas(targetUrl, null);

					} else if (targetUrl.startsWith("2:")) {
						new DownloadScreen(targetUrl);
					} else if (targetUrl.startsWith("6:")) {

						// Hands the rest of the url to the platform, then ends the MIDlet with
						// destroyApp(true).
						platformRequest(targetUrl.substring("6:".length()));

						destroyApp(true);
					} else if (targetUrl.startsWith("7:http://") && targetUrl.endsWith(".txt")) {

						JukeBox.showTextFile(targetUrl.substring("7:".length()));
				 } else if (targetUrl.startsWith("11:")) {
					new AudioCapture(targetUrl.substring("11:".length()));
				 } else if (targetUrl.startsWith("8:")) {

						new RecommendationForm(targetUrl.substring("8:".length()));

					} else {

						// Unknown prefixes become an IOException, so handleException shows the
						// application error page.
						throw new IOException("JukeBox.gotoUrl can't dispatch url: " + targetUrl);
					}
				}
		} catch (Exception x) {

				// Interrupts caused by WaitScreen's back command arrive here and are only logged,
				// when they surface as InterruptedException or InterruptedIOException.
				handleException(x, "JukeBox.gotoUrl " + targetUrl);
			}

			JukeBox.flashLights();
		} };
		navigationThread.start();
	}

    /**
     * Formats the next counter value as 32 hex digits grouped 8-4-4-4-12. hex0 is the top nibble
     * and hexF the bottom one. The first three groups spell all 16 nibbles, and the last two
     * groups repeat them. A counter value of 1 gives 00000000-0000-0001-0000-000000000001.
     */
    public String getNextGuid() {

		long guid = guidCounter++;

		// Shifting by 4 * n brings nibble n to the bottom. Masking with 0xF keeps a value from 0
		// to 15, so the byte cast does not change it.
		final char hex0 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 15) & 0xF));
		final char hex1 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 14) & 0xF));
		final char hex2 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 13) & 0xF));
		final char hex3 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 12) & 0xF));
		final char hex4 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 11) & 0xF));
		final char hex5 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 10) & 0xF));
		final char hex6 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 9) & 0xF));
		final char hex7 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 8) & 0xF));
		final char hex8 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 7) & 0xF));
		final char hex9 = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 6) & 0xF));
		final char hexA = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 5) & 0xF));
		final char hexB = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 4) & 0xF));
		final char hexC = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 3) & 0xF));
		final char hexD = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 2) & 0xF));
		final char hexE = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 1) & 0xF));
		final char hexF = "0123456789ABCDEF".charAt((byte)((guid >> 4 * 0) & 0xF));

		final StringBuffer guidString = new StringBuffer();

		guidString.append(hex0).append(hex1).append(hex2).append(hex3).append(hex4).append(hex5).append(hex6).append(hex7);
		guidString.append('-');
		guidString.append(hex8).append(hex9).append(hexA).append(hexB);
		guidString.append('-');
		guidString.append(hexC).append(hexD).append(hexE).append(hexF);
		guidString.append('-');
		guidString.append(hex0).append(hex1).append(hex2).append(hex3);
		guidString.append('-');
		guidString.append(hex4).append(hex5).append(hex6).append(hex7).append(hex8).append(hex9).append(hexA).append(hexB).append(hexC).append(hexD).append(hexE).append(hexF);

		return guidString.toString();
	}

	public void modifyLine(int line)
	{
		Log.out.println("modifyLine");
		int previous = urlStack.size() - 1;

		String prevUrl = (String) urlStack.elementAt(previous);
		int lineEnd = 0;
		int ix = prevUrl.indexOf(";line=");
		if (-1 != ix)
		{
			String postfix, prefix = prevUrl.substring(0, ix);

			lineEnd = prevUrl.indexOf(";", ix + 1);

			if (-1 != lineEnd)
				postfix = prevUrl.substring(lineEnd);
			else
				postfix = "";

			String newUrl = prefix + ";line=" + Integer.toString(line) + postfix;

			urlStack.setElementAt(newUrl, previous);
		}
	}

	/**
	 * Shows an info alert through setCurrentDisplayable, so with the flip closed it is only
	 * recorded. nTimeout goes to Alert.setTimeout, in milliseconds or Alert.FOREVER.
	 */
	public void showAlert(String aLabel, String aMessage, int nTimeout)
	{
		Alert alert = new Alert(aLabel, aMessage , null, AlertType.INFO);
		alert.setTimeout(nTimeout);
		setCurrentDisplayable(alert);
	}

	/**
	 * Sorts failures by type. Interrupts are only logged. A TaggedIOException plays the error
	 * sound and shows the page parsed from its tag, and a StreamException shows the no-coverage
	 * page without sound. Anything else plays the sound and shows an application error page naming
	 * the exception and where. Exceptions while building these pages are caught and dropped.
	 */
	public void handleException(Exception x, String where)
	{
		Log.out.println("JukeBox.handleException " + where);
		Log.logThrowable(x);

		JukeBox.flashLights();

		if (x instanceof InterruptedException || x instanceof InterruptedIOException)
		{
			Log.out.println("JukeBox.handleException InterruptedException caught");
		}
		else if (x instanceof TaggedIOException)
		{
			AlertType.ERROR.playSound(Display.getDisplay(this));
			TaggedIOException xTag = (TaggedIOException)x;

			try {
				new ListCanvas(null, CatalogEntry.parse(xTag.tag));
			} catch (Exception ex) { }
		}
		else if (x instanceof StreamException)
		{
			try {
				new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildNoNetworkCoverage()));
			} catch (Exception ex2) { }
		}
		else{
			AlertType.ERROR.playSound(Display.getDisplay(this));
			try {
				new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildApplicationError(x.toString() + " " + where)));
			} catch (Exception ex) { }
		}
	}

	/**
	 * Returns defaultValue only when the JAD or manifest attribute is absent, which getAppProperty
	 * reports as null.
	 */
	public String getAppProperty(String key, String defaultValue)
	{
		String value = getAppProperty(key);
		if (null != value)
			return value;
		else
			return defaultValue;
	}

	public static void flashLights(int duration)
	{
	}
	/**
	 * Passes a duration of 30 * 1000 = 30000.
	 */
	public static void flashLights()
	{
		flashLights(30*1000);
	}

	/**
	 * Loads a text file over HTTP and shows it as a list page. The file is split on \n, each byte
	 * becomes the char with the same code from 0 to 255, and \r bytes stay in the lines. A last
	 * line without a newline is still kept: a\nb gives rows {5, a} and {5, b}, while a trailing \n
	 * adds no empty row.
	 */
	private static void showTextFile(String contentUrl) throws Exception
	{
		JukeBox midlet = m_this;

		// Updates the wait screen already shown so it displays the loading text while the file
		// downloads.
		if (midlet.m_waitScreen != null)
			midlet.m_waitScreen.message = PageTemplates.DEFAULT.getLoadingPageText();

		Vector vector = new Vector();
		InputStream in = null;

		StringBuffer line = new StringBuffer();

		try {
			in = new RobustHttpInputStream(contentUrl, 0);

			for (int ch = 0; (ch = in.read()) != -1; )
				if (ch == '\n')
				{
					vector.addElement(line.toString());
					line.setLength(0);
				}
				else
					line.append((char)(ch & 0xFF));
		} finally {
			// Closed in finally, so a failing read still closes the stream; the exception then
			// propagates to gotoUrl's handler.
			if (in != null) in.close();
		}

		if (line.length() > 0)
			vector.addElement(line.toString());

		String lines[] = new String[vector.size()];

		vector.copyInto(lines);

		// The page has no attributes. Each row is a two-field array whose first field is the fixed
		// type 5 and whose second is the line.
		Attribute attributes[] = new Attribute[0];

		String fields[][] = new String[lines.length][];

		for (int index = 0; index < lines.length; index++)
		{
			String field[] = { "5", lines[index] };
			fields[index] = field;
		}

		new ListCanvas(null, new CatalogEntry("TXTBROWSER", attributes, fields));
	}

}
