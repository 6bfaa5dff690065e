package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: playing songs on the Now Playing screen (songs of 2 s; the media device follows the wall clock). */
public class PlaybackTest {
	static final String THREE = "file%3a%2f%2f%2fe%2fMusic%2fThree.m3u";

	@BeforeClass
	public static void boot() throws Exception {
		Phone.prepare("playback", true);
		Phone.song("a.mp3", "Song A", "Ann", "Alb", 13, 2);
		Phone.song("b.mp3", "Song B", "Ann", "Alb", 13, 2);
		Phone.song("c.mp3", "Song C", "Bob", "Blb", 17, 2);
		Phone.song("gone.mp3", "Gone", "Gil", "Glb", 13, 2);
		Files.write(new File(Phone.music, "Three.m3u").toPath(), "a.mp3\nb.mp3\nc.mp3\n".getBytes());
		Phone.boot("BROWSEPLAYLISTS");
	}

	/** Follows a page's link (none: only waits) and waits until a new playback shows its Now Playing screen with its song loaded. */
	private static AppState play(String from, String url) throws Exception {
		AppState old = AppState.instance;
		if (url != null)
			JukeBox.m_this.gotoUrl(from, url);
		for (int i = 0; i < 100 && (AppState.instance == old || AppState.instance == null || AppState.instance.loading); i++)
			Thread.sleep(50);
		AppState s = AppState.instance;
		assertNotNull("no playback for " + url + "; showing " + Phone.describe(Phone.current()), s);
		assertSame(s.screen, Phone.await(AppState.NowPlayingScreen.class, null));
		return s;
	}

	private static String songs(AppState s) {
		StringBuilder b = new StringBuilder();
		for (UrlHelper u : s.songs)
			b.append(u.displayName.charAt(5));
		return b + " at " + s.index;
	}

	private static long time(AppState s) {
		return s.player.getMediaTime();
	}

	private static int volume(AppState s) {
		return ((VolumeControl) ((Controllable) s.player).getControl("VolumeControl")).getLevel();
	}

	private static int plays(String name) throws Exception {
		return JukeBox.m_this.m_songCache.getSong(Phone.url(name)).playCount;
	}

	/** Waits (up to 4 s) for the playback to load another song, or the same one again. */
	private static void awaitLoad(AppState s, Object player) throws Exception {
		for (int i = 0; i < 80 && (s.player == player || s.loading); i++)
			Thread.sleep(50);
		assertFalse(s.loading);
	}

	/** Chooses the Now Playing screen's menu entry of this label, as its soft key menu does. */
	private static void command(AppState s, String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		String labels = "";
		for (Object c : (Vector<?>) m.invoke(s.screen)) {
			if (((Command) c).getLabel().equals(label)) {
				s.screen.commandAction((Command) c, s.screen);
				return;
			}
			labels += ((Command) c).getLabel() + "|";
		}
		fail("no command " + label + " in " + labels);
	}

	private static void key(AppState s, int action) {
		s.screen.keyPressed(s.screen.getKeyCode(action));
	}

	@Test
	public void playlistShowsFirstSongWithAdvancingTimeAndMovesOnAtItsEnd() throws Exception {
		int before = plays("a.mp3");
		ListCanvas playlists = Phone.go(null, "0:MM", "BROWSEPLAYLISTS");
		String[] row = Phone.row(playlists, "Three");
		assertEquals("PlayPlaylist:" + THREE, row[5]);
		AppState s = play("0:MM", row[5]);
		assertEquals("ABC at 0", songs(s));
		long t = time(s);
		Thread.sleep(500);
		assertTrue(time(s) >= t + 400000);
		assertEquals(before + 1, plays("a.mp3"));
		awaitLoad(s, s.player);
		assertEquals("ABC at 1", songs(s));
		assertFalse(s.paused);
		assertTrue(time(s) < 1000000);
	}

	@Test
	public void keysAndMenuChangeSongPauseShuffleRepeatAndVolume() throws Exception {
		AppState s = play(null, "PlayPlaylist:" + THREE);
		key(s, Canvas.RIGHT);
		key(s, Canvas.RIGHT);
		key(s, Canvas.LEFT);
		awaitLoad(s, null);
		assertEquals("ABC at 1", songs(s));
		key(s, Canvas.DOWN);
		assertEquals(90, volume(s));

		command(s, "Pause");
		long t = time(s);
		Thread.sleep(300);
		assertEquals(t, time(s));
		command(s, "Resume");
		Thread.sleep(300);
		assertTrue(time(s) > t);

		command(s, "Shuffle Order");
		assertTrue(songs(s), songs(s).matches("B(AC|CA) at 0"));
		s.screen.paint(Image.createImage(176, 208).getGraphics());
		command(s, "Turn off Shuffle");
		assertEquals("ABC at 1", songs(s));

		command(s, "Repeat Song");
		int before = plays("b.mp3");
		awaitLoad(s, s.player);
		assertEquals("ABC at 1", songs(s));
		assertEquals(before + 1, plays("b.mp3"));
		assertEquals("the volume carries to the next song", 90, volume(s));
		command(s, "Turn off Repeat");
		key(s, Canvas.RIGHT);
		awaitLoad(s, null);
		assertEquals("ABC at 2", songs(s));
	}

	@Test
	public void songArtistAndGenreStartAtTheirSongAndTheLastSongEndsPaused() throws Exception {
		ListCanvas view = Phone.go(null, "PlaylistEditor:" + THREE, "SONGVIEW");
		assertEquals("BCA at 0", songs(play(null, Phone.link(view, "Song B"))));
		view = Phone.go(null, "ArtistsPlaylistEditor:" + THREE, "ARTISTVIEW");
		assertEquals("BA at 0", songs(play(null, Phone.link(view, "Song B"))));
		view = Phone.go(null, "GenresPlaylistEditor:" + THREE, "GENREVIEW");
		AppState s = play(null, Phone.link(view, "Rock"));
		assertEquals("C at 0", songs(s));
		awaitLoad(s, s.player);
		assertTrue("after the last song the first waits, paused", s.paused);
		assertEquals(0, time(s));
	}

	@Test
	public void whilePlayingSongsCannotBeDeletedAndThePlaylistsLeadBackToNowPlaying() throws Exception {
		AppState s = play(null, "PlayPlaylist:" + THREE);
		Phone.go(null, "SongDelete:" + UrlParams.escapeUrl(Phone.url("a.mp3")), "UNABLETODELETESONGSWHILEPLAYING");
		assertTrue(new File(Phone.music, "a.mp3").exists());
		ListCanvas playlists = Phone.go(null, "0:MM", "BROWSEPLAYLISTS");
		JukeBox.m_this.gotoUrl("0:MM", Phone.link(playlists, "Now Playing"));
		assertSame(s.screen, Phone.await(AppState.NowPlayingScreen.class, null));
		assertSame(s, AppState.instance);
	}

	@Test
	public void pauseAppPushesAResumeUrlAndStartAppResumesThere() throws Exception {
		AppState s = play(null, "PlayPlaylist:" + THREE);
		key(s, Canvas.RIGHT);
		awaitLoad(s, null);
		command(s, "Shuffle Order");
		Thread.sleep(400);
		command(s, "Pause");
		long t = time(s);
		JukeBox.m_this.pauseApp();
		assertNull(AppState.instance);
		String url = JukeBox.m_this.topOfStack();
		assertTrue(url, url.startsWith("Playback:" + UrlParams.escapeUrl(Phone.url("b.mp3")) + ";"));
		assertTrue(url, url.endsWith(";mediaTime=" + t + ";shuffled=true;paused=true"));
		JukeBox.m_this.startApp();
		AppState r = play(null, null);
		assertTrue(r.paused && r.shuffled);
		assertEquals("B", songs(r).substring(0, 1));
		assertEquals(t, time(r), 1000);
		command(r, "Resume");
		Thread.sleep(300);
		assertTrue(time(r) > t);
		command(r, "Turn off Shuffle");
		assertEquals("the playlist order from the song on", "BCA at 0", songs(r));
	}

	@Test
	public void aSongGoneFromTheCardWhenItsTurnComesEndsPlaybackWithUnableToPlay() throws Exception {
		play(null, "Playback:" + UrlParams.escapeUrl(Phone.url("a.mp3")) + ";" + UrlParams.escapeUrl(Phone.url("gone.mp3")));
		assertTrue(new File(Phone.music, "gone.mp3").delete());
		String text = Phone.text(Phone.page("UNABLETOPLAYSONG"));
		assertTrue(text, text.contains("Gone"));
		assertNull(AppState.instance);
	}
}
