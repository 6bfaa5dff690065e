package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import store.StoreServer;

/** The store jobs against the store stand-in: home, search, preview, Tell a Friend, SongID, text and error pages. */
public class StoreJobsTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start("storejobs");
	}

	@Test
	public void storeHomeShowsItsLinks() throws Exception {
		ListCanvas home = home();
		assertEquals("Music Store", home.model.getPageTitle());
		assertEquals(Arrays.asList("Store", "Player"), Arrays.asList(home.model.getTabs()));
		assertEquals("0:TS", Phone.link(home, "Search for Music"));
		assertEquals("0:S103", Phone.link(home, "Copper Sky - Mina Sol"));
		String base = "http://127.0.0.1:" + Phone.store.getPort() + "/app/";
		assertEquals("8:" + base + "song/103.html;SONGTITLE=Copper%20Sky", Phone.link(home, "Tell a Friend"));
		assertEquals("11:" + base + "cgi/en/request_service.cgi?ACTION=songid", Phone.link(home, "SongID"));
		assertEquals("7:" + base + "text/news.txt", Phone.link(home, "Store News"));
		assertEquals("0:JSFAQ", Phone.link(home, "FAQ"));

		// a page's pictures whose names share a start each show their own picture
		ListCanvas pictures = Phone.go(null, "[PICS]\nPIC=\t" + png(0xff0000) + "\nPICTURE=\t" + png(0x0000ff)
				+ "\n5\t\\PPIC\\p \\PPICTURE\\p\n[/PICS]\n", "PICS");
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(pictures.getWidth(), pictures.getHeight());
		pictures.paint(shot.getGraphics());
		int[] rgb = new int[shot.getWidth() * shot.getHeight()];
		shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		assertTrue(Arrays.stream(rgb).anyMatch(c -> (c & 0xffffff) == 0xff0000));
		assertTrue(Arrays.stream(rgb).anyMatch(c -> (c & 0xffffff) == 0x0000ff));
	}

	/** An 8 x 8 PNG of one colour, in base64. */
	private static String png(int rgb) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++)
			img.setRGB(i % 8, i / 8, rgb);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@Test
	public void searchForAnArtistListsTheirSongsAndAnEmptySearchIsRefused() throws Exception {
		SearchForm form = searchForm(Phone.link(home(), "Search for Music"), "  ");
		Command searchArtists = (Command) field(form, "cmdSecondSearch");
		assertEquals("Search", form.getTitle());
		assertEquals("Search for:", form.get(0).getLabel());
		assertEquals("Search Artists", ((StringItem) form.get(1)).getText());
		assertEquals("Search Artists", searchArtists.getLabel());
		assertEquals("Search Titles", ((StringItem) form.get(2)).getText());
		assertEquals("Search Both", ((StringItem) form.get(3)).getText());
		form.commandAction(searchArtists, form.get(1));
		assertEquals("Invalid Search", Phone.await(Alert.class, null).getTitle());

		((TextField) field(form, "searchField")).setString("mina sol");
		form.commandAction(searchArtists, form);	// the form's own menu offers the buttons too
		ListCanvas found = Phone.page("Tsas-50-0-mina sol");
		assertEquals("0:S103", Phone.link(found, "Copper Sky - Mina Sol"));
		assertEquals("0:S104", Phone.link(found, "Slow River - Mina Sol"));
		assertFalse(Phone.text(found), Phone.text(found).contains("Lanterns"));
	}

	// The text goes escaped into the page name and the form's own back url, and comes back whole from both
	@Test
	public void searchTextIsEscapedIntoThePageNameAndTheBackUrl() throws Exception {
		String text = "Sol; 100% caf\u00e9/&x";
		SearchForm form = searchForm("0:TS", text);
		form.commandAction((Command) field(form, "cmdFirstSearch"), form.get(3));	// "Search Both"
		ListCanvas none = Phone.page("Tsxs-50-0-" + text);
		assertTrue(Phone.text(none), Phone.text(none).contains("No songs found"));
		assertEquals("0:TS;textValue=Sol%3b%20100%25%20caf%c3%a9%2f%26x", JukeBox.m_this.topOfStack());

		JukeBox.m_this.gotoUrl(null, "0:back");
		SearchForm back = Phone.await(SearchForm.class, form);
		assertEquals(text, ((TextField) field(back, "searchField")).getString());
	}

	@Test
	public void previewShowsTheSongAndPlaysIt() throws Exception {
		JukeBox.m_this.gotoUrl("0:HOME", Phone.link(home(), "Copper Sky - Mina Sol"));
		PreviewManager preview = Phone.await(PreviewManager.class, null);
		Object info = field(preview, "trackInfo");
		assertEquals("\\BCopper Sky\\b", field(info, "prefix"));
		String details = (String) field(info, "formatted");
		assertTrue(details, details.contains("Mina Sol") && details.contains("Desert Radio") && details.contains("3:21"));
		assertTrue(((String[]) field(preview, "labels"))[1].startsWith("\\*Buy Song\\F$0.99"));

		Thread.sleep(1000);	// the user reads it first, while the preview waits to be played
		preview.keyPressed(preview.getKeyCode(Canvas.FIRE));	// Preview
		for (int i = 0; i < 100 && field(preview, "started") != Boolean.TRUE; i++)
			Thread.sleep(50);
		assertEquals("the preview did not start", Boolean.TRUE, field(preview, "started"));
		javax.microedition.media.Player player = (javax.microedition.media.Player) field(preview, "player");
		Thread.sleep(300);
		assertTrue(player.getMediaTime() > 0);
		assertEquals("\\*Pause", ((String[]) field(preview, "labels"))[0]);

		preview.commandAction(command(preview, Command.BACK), preview);
		Phone.page("HOME");
		assertNull(field(preview, "player"));

		// Back before playing ends the worker that waits for the Preview key
		JukeBox.m_this.gotoUrl("0:HOME", "0:S103");
		preview = Phone.await(PreviewManager.class, preview);
		Thread worker = (Thread) field(preview, "worker");
		Thread.sleep(1000);
		preview.commandAction(command(preview, Command.BACK), preview);
		Phone.page("HOME");
		worker.join(2000);
		assertFalse(worker.isAlive());

		// Back while the worker makes the player (held where it asks the phone for AAC): that player is closed too
		JukeBox.m_this.gotoUrl("0:HOME", "0:S103");
		preview = Phone.await(PreviewManager.class, preview);
		Thread making = (Thread) field(preview, "worker");
		CountDownLatch held = new CountDownLatch(1), left = new CountDownLatch(1);
		Properties system = System.getProperties();
		Properties holding = new Properties() {
			public String getProperty(String key) {
				if (key.equals("SupportsAac") && Thread.currentThread() == making) {
					held.countDown();
					while (left.getCount() > 0)
						try {
							left.await();
						} catch (InterruptedException e) {
							// Back interrupts it: it goes on only when the test lets it
						}
				}
				return super.getProperty(key);
			}
		};
		holding.putAll(system);
		System.setProperties(holding);
		try {
			preview.keyPressed(preview.getKeyCode(Canvas.FIRE));	// Preview
			assertTrue(held.await(5, TimeUnit.SECONDS));
			preview.commandAction(command(preview, Command.BACK), preview);
			Phone.page("HOME");
		} finally {
			System.setProperties(system);
			left.countDown();
		}
		making.join(2000);
		assertNull(field(preview, "player"));
	}

	@Test
	public void tellAFriendSendsTheSongBySmsToATenDigitNumber() throws Exception {
		Form form = tellAFriend();
		CommandListener tell = (CommandListener) field(form, "listener");
		TextField number = (TextField) field(tell, "phoneField");
		long outbox = Phone.outbox.length();
		number.setString("555123456");
		tell.commandAction((Command) field(tell, "okCommand"), form);
		assertEquals("Invalid phone number", Phone.await(Alert.class, null).getString());
		assertEquals(outbox, Phone.outbox.length());

		((ItemCommandListener) tell).commandAction((Command) field(tell, "addMessageCommand"), form.get(3));
		List messages = Phone.await(List.class, null);
		messages.setSelectedIndex(0, true);
		tell.commandAction((Command) field(tell, "selectCommand"), messages);
		number.setString("5551234567");
		tell.commandAction((Command) field(tell, "okCommand"), form);
		for (int i = 0; i < 100 && !"Delivery Confirmation".equals(form.get(0).getLabel()); i++)
			Thread.sleep(50);
		assertEquals("Your Recommendation Copper Sky has been sent to 5551234567", ((StringItem) form.get(0)).getText());
		String sent = Phone.read(Phone.outbox).substring((int) outbox);
		assertEquals("sms://15551234567\tThis song Rocks.\\nhttp://127.0.0.1:" + Phone.store.getPort() + "/app/song/103.html\n", sent);

		// sent without a message: the sent form no longer offers Add Message
		form = tellAFriend();
		tell = (CommandListener) field(form, "listener");
		((TextField) field(tell, "phoneField")).setString("5551234567");
		tell.commandAction((Command) field(tell, "okCommand"), form);
		for (int i = 0; i < 100 && !"Delivery Confirmation".equals(form.get(0).getLabel()); i++)
			Thread.sleep(50);
		assertFalse(commands(form).contains(field(tell, "addMessageCommand")));
	}

	// Paused on Tell a Friend, the phone pushes its 8: url and comes back to it; the waiting thread ends each time
	@Test
	public void tellAFriendResumesAfterAPause() throws Exception {
		Form form = tellAFriend();
		Thread waiting = (Thread) field(field(form, "listener"), "worker");
		MIDletBridge.getMIDletAccess(JukeBox.m_this).pauseApp();
		MIDletBridge.getMIDletAccess(JukeBox.m_this).startApp();
		Form resumed = Phone.await(Form.class, form);
		assertEquals("Copper Sky", ((StringItem) resumed.get(0)).getText());
		waiting.join(2000);
		assertFalse(waiting.isAlive());

		CommandListener tell = (CommandListener) field(resumed, "listener");
		tell.commandAction((Command) field(tell, "backCommand"), resumed);
		Phone.page("HOME");
		((Thread) field(tell, "worker")).join(2000);
		assertFalse(((Thread) field(tell, "worker")).isAlive());
	}

	@Test
	public void songIdRecordsAndShowsTheStoresMatch() throws Exception {
		String songId = Phone.link(home(), "SongID");
		JukeBox.m_this.gotoUrl("0:HOME", songId);
		AudioCapture capture = Phone.await(AudioCapture.class, null);
		Thread.sleep(300);
		capture.keyPressed(capture.getKeyCode(Canvas.FIRE));	// stop early
		ListCanvas match = Phone.await(ListCanvas.class, null);
		assertTrue(match.model.name, match.model.name.startsWith("Tsxs-50-0-"));
		String text = Phone.text(match);
		assertTrue(text, text.contains("1 song found"));
		String[] song = Phone.row(match, " - ")[1].substring(2).split(" - ");	// "\*title - artist"
		assertEquals("Tsxs-50-0-" + song[1] + " " + song[0], match.model.name);

		// Cancel while recording ends the recording: no upload, no page comes up later
		JukeBox.m_this.gotoUrl("0:HOME", songId);
		capture = Phone.await(AudioCapture.class, capture);
		capture.commandAction(command(capture, Command.BACK), capture);
		Phone.page("HOME");
		Thread worker = (Thread) field(capture, "worker");
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void textPageShowsTheLinesOfTheFile() throws Exception {
		String url = Phone.link(home(), "Store News");
		String file;
		try (java.util.Scanner in = new java.util.Scanner(new URL(url.substring(2)).openStream(), "UTF-8")) {
			file = in.useDelimiter("\\A").next();
		}
		ListCanvas page = Phone.go("0:HOME", url, "TXTBROWSER");
		StringBuilder shown = new StringBuilder();
		for (String[] row : page.model.sections)
			shown.append(row[1]).append('\n');
		assertEquals(file, shown.toString());
	}

	// A page the store lacks gives the store's error; a store that does not answer gives an error page,
	// while pages already fetched still show from the cache
	@Test
	public void errorPagesWhenTheStoreFailsOrDoesNotAnswer() throws Exception {
		home();
		ListCanvas missing = Phone.go("0:HOME", "0:NoSuchPage", "UNABLETOCONNECTTOSTORE");
		assertTrue(Phone.text(missing), Phone.text(missing).contains("No catalog page NoSuchPage"));
		int port = Phone.store.getPort();
		Phone.store.stop();
		try {
			ListCanvas error = Phone.go("0:HOME", "0:JSHelp", "APPLICATIONERROR");
			assertTrue(Phone.text(error), Phone.text(error).contains("ConnectException"));
			Phone.go(null, "0:HOME", "HOME");
		} finally {
			Phone.store = StoreServer.start(port);
		}
	}

	private static ListCanvas home() throws Exception {
		return Phone.go(null, "0:HOME", "HOME");
	}

	private static SearchForm searchForm(String url, String text) throws Exception {
		Displayable before = Phone.current();
		JukeBox.m_this.gotoUrl("0:HOME", url);
		SearchForm form = Phone.await(SearchForm.class, before);
		((TextField) field(form, "searchField")).setString(text);
		return form;
	}

	private static Form tellAFriend() throws Exception {
		Displayable before = Phone.current();
		JukeBox.m_this.gotoUrl("0:HOME", Phone.link(home(), "Tell a Friend"));
		return Phone.await(Form.class, before);
	}

	private static Command command(Displayable d, int type) throws Exception {
		for (Object c : commands(d))
			if (((Command) c).getCommandType() == type)
				return (Command) c;
		throw new AssertionError("no command of type " + type);
	}

	private static Vector<?> commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}
}
