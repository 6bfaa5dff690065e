package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Player's playlist jobs, run as a user runs them: rows, keys, row soft keys and forms. */
public class PlaylistJobsTest {
	@BeforeClass
	public static void card() throws Exception {
		Phone.prepare("playlists", true);
		Phone.song("alpha.mp3", "Alpha Song", "zed Zimmer", "First Album", 13, 2);
		Phone.song("beta.mp3", "Beta Song", "Bob Band", "Second Album", 17, 2);
		Phone.song("Rock/GAMMA.MP3", "Gamma Song", "alice Ames", "Third Album", 0, 2);
		Phone.song("delta.mp3", "Delta Song", "Bob Band", "Second Album", -1, 2);
		Phone.boot("BROWSEPLAYLISTS");
	}

	private static ListCanvas player() throws Exception {
		return Phone.go(null, "0:MM", "BROWSEPLAYLISTS");
	}

	private static ListCanvas view(String kind, String m3u, String page) throws Exception {
		return Phone.go(null, kind + "PlaylistEditor:" + UrlParams.escapeUrl(Phone.url(m3u)), page);
	}

	private static File m3u(String name) {
		return new File(Phone.music, name);
	}

	private static void playlist(String name, String... lines) throws Exception {
		m3u(name).getParentFile().mkdirs();
		Files.write(m3u(name).toPath(), String.join("\n", lines).getBytes("UTF-8"));
	}

	private static String songs(String name) throws Exception {
		return Phone.read(m3u(name)).replaceAll("#.*\n", "");
	}

	private static int index(ListCanvas page, String label) {
		for (int i = 0; i < page.model.sections.length; i++)
			if (page.model.sections[i].length > 1 && page.model.sections[i][1].contains(label))
				return i;
		throw new AssertionError("no row " + label + " in\n" + Phone.text(page));
	}

	/** Presses the key on the painted page. */
	private static void key(ListCanvas page, int action) {
		page.serviceRepaints();
		page.keyPressed(page.getKeyCode(action));
	}

	/** Moves the selection with UP / DOWN to the row with this label. */
	private static void select(ListCanvas page, String label) {
		int target = index(page, label);
		for (int i = 0; i < 50 && page.selectedIndex != target; i++)
			key(page, page.selectedIndex < target ? Canvas.DOWN : Canvas.UP);
		assertEquals(Phone.text(page), target, page.selectedIndex);
	}

	private static void fire(ListCanvas page, String label) throws Exception {
		select(page, label);
		key(page, Canvas.FIRE);
		leave(page);
	}

	/** Presses the screen's active soft key with this label. */
	@SuppressWarnings("unchecked")
	private static void softKey(ListCanvas page, String label) throws Exception {
		Field f = SoftKeyMenu.class.getDeclaredField("activeCommands");
		f.setAccessible(true);
		for (Command c : (Vector<Command>) f.get(page.inputHandler))
			if (c.getLabel().equals(label)) {
				((CommandListener) page).commandAction(c, page);
				leave(page);
				return;
			}
		throw new AssertionError("no soft key " + label);
	}

	private static void rowKey(ListCanvas page, String row, String key) throws Exception {
		select(page, row);
		softKey(page, key);
	}

	private static void leave(Displayable screen) throws Exception {
		for (int i = 0; i < 200 && Phone.current() == screen; i++)
			Thread.sleep(50);
	}

	/** The form's field of this type. */
	private static <T> T field(Form form, Class<T> type) throws Exception {
		for (Field f : form.getClass().getDeclaredFields())
			if (type.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return type.cast(f.get(form));
			}
		throw new AssertionError("no " + type.getSimpleName() + " in " + form);
	}

	/** Types the name into the form's field and presses its button. */
	private static void submit(Form form, String name) throws Exception {
		field(form, TextField.class).setString(name);
		((ItemCommandListener) form).commandAction(field(form, Command.class), field(form, StringItem.class));
	}

	/** Submits the name and returns the alert it shows, dismissed. */
	private static Alert alert(Form form, String name) throws Exception {
		submit(form, name);
		Alert alert = Phone.await(Alert.class, null);
		Display.getDisplay(JukeBox.m_this).setCurrent(form);
		Phone.await(Form.class, null);
		return alert;
	}

	@Test
	public void playlistsPageListsEveryPlaylistAndBackReturnsToTheLine() throws Exception {
		playlist("Road_Trip.m3u", "alpha.mp3");
		playlist("Rock/Slow/chill.m3u");
		ListCanvas page = player();
		String[][] rows = page.model.sections;
		assertEquals("JukeBox", page.model.getPageTitle());
		assertArrayEquals(new String[] { "Store", "Player" }, page.model.getTabs());
		assertEquals("All My Music", rows[0][1]);
		assertTrue(index(page, "chill") < index(page, "Road Trip"));
		assertEquals("Create Playlist...", rows[rows.length - 1][1]);
		assertArrayEquals(new String[] { "Version", "0:JSABOUT" }, Attribute.findValues(page.model.attributes, "SOFTKEY6"));
		assertEquals("Help", Attribute.findValues(page.model.attributes, "SOFTKEY7")[0]);

		fire(page, "Road Trip");
		ListCanvas songs = Phone.page("SONGVIEW");
		assertEquals("Alpha Song - zed Zimmer", songs.model.sections[0][1]);
		softKey(songs, ""); // back
		page = Phone.page("BROWSEPLAYLISTS");
		assertEquals(index(page, "Road Trip"), page.selectedIndex);
	}

	@Test
	public void longListMovesOneRowPerKeyAndBackKeepsLineAndScroll() throws Exception {
		String[] lines = new String[30];
		java.util.Arrays.fill(lines, "beta.mp3");
		playlist("Long.m3u", lines);
		ListCanvas songs = view("", "Long.m3u", "SONGVIEW");
		for (int i = 0; i < 20; i++)
			key(songs, Canvas.DOWN);
		songs.serviceRepaints();
		assertEquals(20, songs.selectedIndex);
		int top = songs.topIndex;
		assertTrue(top > 0);
		softKey(songs, "Add to Playlist...");
		softKey(Phone.page("PLAYLISTADDSONG"), "Cancel");
		songs = Phone.page("SONGVIEW");
		songs.serviceRepaints();
		assertEquals(20, songs.selectedIndex);
		assertEquals(top, songs.topIndex);
	}

	@Test
	public void emptyPlaylistShowsItsPage() throws Exception {
		playlist("Empty_One.m3u");
		fire(player(), "Empty One");
		ListCanvas page = Phone.page("NOMUSICINPLAYLIST");
		assertEquals("Empty One", page.model.getPageTitle());
		assertEquals("\\BNo music in playlist.\\b", page.model.sections[0][1]);
		fire(page, "Go to All My Music");
		Phone.page("SONGVIEW");
	}

	@Test
	public void createPlaylistAndItsNameAlerts() throws Exception {
		playlist("Taken.m3u");
		fire(player(), "Create Playlist...");
		Form form = Phone.await(PlaylistCreateForm.class, null);
		Alert missing = alert(form, "  ");
		assertEquals("Missing Name", missing.getTitle());
		assertEquals("Please give your playlist a name.", missing.getString());
		Alert invalid = alert(form, "My: Mix?");
		assertEquals("Invalid Name", invalid.getTitle());
		assertEquals("Invalid characters have been removed from your playlist name.", invalid.getString());
		assertEquals("My Mix", field(form, TextField.class).getString());
		Alert duplicate = alert(form, "taken");
		assertEquals("Duplicate Name", duplicate.getTitle());
		assertEquals("Another playlist already has that name.", duplicate.getString());
		assertEquals("Duplicate Name", alert(form, "all my music").getTitle());
		assertFalse(m3u("My_Mix.m3u").exists());

		submit(form, "My Mix");
		ListCanvas page = Phone.page("BROWSEPLAYLISTS");
		assertTrue(m3u("My_Mix.m3u").exists());
		assertEquals(index(page, "My Mix"), page.selectedIndex);
	}

	@Test
	public void renameAndDeletePlaylist() throws Exception {
		playlist("Old_Name.m3u", "beta.mp3");
		rowKey(player(), "Old Name", "Rename");
		Form form = Phone.await(PlaylistRenameForm.class, null);
		assertEquals("Old Name", field(form, TextField.class).getString());
		submit(form, "New Name");
		ListCanvas page = Phone.page("BROWSEPLAYLISTS");
		assertFalse(m3u("Old_Name.m3u").exists());
		assertEquals("beta.mp3", Phone.read(m3u("New_Name.m3u")));
		assertEquals(index(page, "New Name"), page.selectedIndex);

		rowKey(page, "New Name", "Delete");
		ListCanvas confirm = Phone.page("PLAYLISTDELETE");
		assertTrue(Phone.text(confirm), Phone.text(confirm).contains("\\BNew Name\\b"));
		fire(confirm, "Yes");
		page = Phone.page("BROWSEPLAYLISTS");
		assertFalse(m3u("New_Name.m3u").exists());
		assertFalse(Phone.text(page).contains("New Name"));

		// a synced playlist's delete is queued in sync.del, its name escaped for XML and kept whole
		playlist("Caf\u00e9_&_Bar.m3u", "#syncflag=1", "beta.mp3");
		rowKey(player(), "Caf\u00e9 & Bar", "Delete");
		fire(Phone.page("PLAYLISTDELETE"), "Yes");
		Phone.page("BROWSEPLAYLISTS");
		assertTrue(Phone.read(m3u("sync.del")), Phone.read(m3u("sync.del")).contains("<name>Caf\u00e9 &amp; Bar</name>"));
	}

	@Test
	public void renameWhilePlayingReselectsTheRenamedPlaylist() throws Exception {
		playlist("Jam.m3u", "beta.mp3");
		JukeBox.m_this.gotoUrl(null, "PlaySong:" + UrlParams.escapeUrl(Phone.url("Jam.m3u")) + ";0");
		Phone.await(AppState.NowPlayingScreen.class, null);
		try {
			ListCanvas page = player();
			assertTrue(Phone.text(page), page.model.sections[0][1].contains("Now Playing"));
			rowKey(page, "Jam", "Rename");
			submit(Phone.await(PlaylistRenameForm.class, null), "Jam Two");
			page = Phone.page("BROWSEPLAYLISTS");
			assertEquals(index(page, "Jam Two"), page.selectedIndex);
		} finally {
			AppState.instance.pauseApplication(); // ends the playback, as the MIDlet's pause does
			JukeBox.m_this.popUrl();
		}
	}

	@Test
	public void addSongArtistAndGenreToPlaylistsThenRemoveOne() throws Exception {
		playlist("Adds.m3u");
		rowKey(view("", "AllMyMusic.m3u", "SONGVIEW"), "Alpha Song", "Add to Playlist...");
		ListCanvas pick = Phone.page("PLAYLISTADDSONG");
		assertEquals("\\BAlpha Song\\b", pick.model.sections[0][1]);
		assertEquals("zed Zimmer", pick.model.sections[1][1]);
		fire(pick, "Adds");
		ListCanvas popup = Phone.await(ListCanvas.class, pick);
		assertArrayEquals(new String[] { "\\BPlaylist Updated\\b", "This song has been added to \\BAdds\\b", "2000", "0:back" },
				popup.model.getPopup());
		Phone.page("SONGVIEW"); // the popup closes by itself and goes back

		rowKey(view("Artists", "AllMyMusic.m3u", "ARTISTVIEW"), "Bob Band", "Add to Playlist...");
		pick = Phone.page("PLAYLISTADDARTIST");
		assertEquals("All songs (2) by", pick.model.sections[0][1]);
		fire(pick, "New Playlist...");
		submit(Phone.await(PlaylistCreateWithArtistForm.class, null), "Bobs");
		assertEquals("These songs have been added to \\BBobs\\b", Phone.await(ListCanvas.class, pick).model.getPopup()[1]);
		Phone.page("ARTISTVIEW");
		assertEquals("beta.mp3\ndelta.mp3\n", songs("Bobs.m3u"));

		rowKey(view("Genres", "AllMyMusic.m3u", "GENREVIEW"), "Blues", "Add to Playlist...");
		fire(Phone.page("PLAYLISTADDGENRE"), "Adds");
		Phone.page("GENREVIEW");
		assertEquals("alpha.mp3\nRock/GAMMA.MP3\n", songs("Adds.m3u"));

		ListCanvas mine = view("", "Adds.m3u", "SONGVIEW");
		rowKey(mine, "Alpha Song", "Remove");
		Phone.await(ListCanvas.class, mine);
		assertEquals("Rock/GAMMA.MP3\n", songs("Adds.m3u"));
	}

	@Test
	public void artistAndGenreViewsSortTheirGroups() throws Exception {
		ListCanvas songs = view("", "AllMyMusic.m3u", "SONGVIEW");
		key(songs, Canvas.RIGHT);
		ListCanvas artists = Phone.page("ARTISTVIEW");
		String text = Phone.text(artists);
		assertTrue(text, text.matches("(?s)PlayArtist \\| \\\\Balice Ames\\\\b \\|.*\\\\BBob Band\\\\b \\|.*\\\\Bzed Zimmer\\\\b \\|.*"));
		assertTrue(text, text.matches("(?s).*Bob Band.* Beta Song \\|.* Delta Song \\|.*zed.*"));
		key(artists, Canvas.RIGHT);
		text = Phone.text(Phone.page("GENREVIEW"));
		assertTrue(text, text.matches("(?s)PlayGenre \\| \\\\BBlues\\\\b.*\\\\BPop\\\\b.*\\\\BRock\\\\b.*\\\\BUnknown\\\\b.*Delta Song.*"));
	}

	@Test
	public void moveSongReordersThePlaylist() throws Exception {
		playlist("Moves.m3u", "alpha.mp3", "beta.mp3", "delta.mp3");
		rowKey(view("", "Moves.m3u", "SONGVIEW"), "Alpha Song", "Move Song");
		ListCanvas move = Phone.page("PLAYLISTMODIFY");
		key(move, Canvas.DOWN);
		key(move, Canvas.DOWN);
		assertEquals("Alpha Song - zed Zimmer", move.model.sections[2][1]);
		key(move, Canvas.FIRE);
		ListCanvas after = Phone.await(ListCanvas.class, move);
		assertEquals("SONGVIEW", after.model.name);
		assertEquals("beta.mp3\ndelta.mp3\nalpha.mp3\n", songs("Moves.m3u"));
		assertEquals(2, after.selectedIndex);
	}

	@Test
	public void deleteSongRemovesItsFile() throws Exception {
		File song = Phone.song("doomed.mp3", "Doomed Song", "Dee", "Gone", 13, 1);
		playlist("Keep.m3u", "doomed.mp3", "alpha.mp3");
		JukeBox.m_this.m_songCache.invalidate(); // as when the card is put back
		rowKey(view("", "AllMyMusic.m3u", "SONGVIEW"), "Doomed Song - Dee", "Delete");
		ListCanvas confirm = Phone.page("SONGDELETE");
		fire(confirm, "Yes, delete the song");
		Phone.page("SONGVIEW");
		assertFalse(song.exists());
		assertEquals("alpha.mp3\n", songs("Keep.m3u"));
	}

	@Test
	public void versionPage() throws Exception {
		softKey(player(), "Version");
		String text = Phone.text(Phone.page("VERSION"));
		assertTrue(text, text.contains("Name: JukeBox"));
		assertTrue(text, text.contains("megabytes available"));
	}

	@Test
	public void unreadableCardShowsItsPage() throws Exception {
		File card = Phone.music.getParentFile(), away = new File(card.getParentFile(), "away");
		assertTrue(card.renameTo(away));
		try {
			ListCanvas page = Phone.go(null, "0:MM", "UNABLETOREADMEMORYCARD");
			assertTrue(Phone.text(page), Phone.text(page).contains("Unable to Read Memory Card"));
		} finally {
			assertTrue(away.renameTo(card));
		}
	}
}
