package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import store.StoreServer;

/**
 * Test helper: one phone per test class (surefire forks a JVM per class). It starts the store stand-in
 * on a free loopback port and the MIDlet in MicroEmulator's headless mode inside this JVM, with its own
 * user.home (the card is user.home/.microemulator/filesystem/e/, the music folder file:///e/Music/).
 */
final class Phone {
	static File home, music, outbox;
	static StoreServer store;

	/** Prepares the phone's folders and the store; songs may be put on the card before boot(). */
	static void prepare(String name, boolean withStore) throws Exception {
		home = new File("target/phones/" + name).getAbsoluteFile();
		deleteTree(home);
		music = new File(home, ".microemulator/filesystem/e/Music");
		music.mkdirs();
		new File(home, ".microemulator/filesystem/c").mkdirs();
		outbox = new File(home, "sms-outbox.txt");
		store = withStore ? StoreServer.start(0) : null;
		int port = withStore ? store.getPort() : freePort();
		try (PrintWriter jad = new PrintWriter(new File(home, "JukeBox.jad"), "UTF-8")) {
			for (String line : Files.readAllLines(new File("JukeBox.jad").toPath(), StandardCharsets.UTF_8))
				jad.println(line.startsWith("Server:") ? "Server: http://127.0.0.1:" + port + "/app/cgi/" : line);
		}
		System.setProperty("user.home", home.getPath());
		System.setProperty("sms.outbox", outbox.getPath());
	}

	/** Starts the MIDlet and waits for its first page. */
	static ListCanvas boot(String firstPage) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
				new File(home, "JukeBox.jad").getPath(), "unnamed.JukeBox" });
		return page(firstPage);
	}

	static ListCanvas start(String name) throws Exception {
		prepare(name, true);
		return boot("BROWSEPLAYLISTS");
	}

	static Displayable current() {
		return JukeBox.m_this == null ? null : Display.getDisplay(JukeBox.m_this).getCurrent();
	}

	/** Waits until the phone shows a Displayable of this type that is not the one given. */
	static <T> T await(Class<T> type, Object notThis) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (type.isInstance(d) && d != notThis)
				return type.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown; showing " + describe(current()));
	}

	/** Waits until the phone shows the list page of this name. */
	static ListCanvas page(String name) throws Exception {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d instanceof ListCanvas && name.equals(((ListCanvas) d).model.name))
				return (ListCanvas) d;
			Thread.sleep(50);
		}
		throw new AssertionError("page " + name + " not shown; showing " + describe(current()));
	}

	static ListCanvas go(String from, String target, String pageName) throws Exception {
		Displayable before = current();
		JukeBox.m_this.gotoUrl(from, target);
		for (int i = 0; i < 200 && current() == before; i++)
			Thread.sleep(50);
		return page(pageName);
	}

	static String describe(Displayable d) {
		return d instanceof ListCanvas ? "ListCanvas " + ((ListCanvas) d).model.name + " " + text((ListCanvas) d) : String.valueOf(d);
	}

	/** All the texts of the page's rows, one row a line. */
	static String text(ListCanvas page) {
		StringBuilder b = new StringBuilder();
		for (String[] row : page.model.sections)
			b.append(String.join(" | ", row)).append('\n');
		return b.toString();
	}

	/** The first row whose label (field 1) contains this text. */
	static String[] row(ListCanvas page, String label) {
		for (String[] row : page.model.sections)
			if (row.length > 1 && row[1].contains(label))
				return row;
		throw new AssertionError("no row " + label + " in\n" + text(page));
	}

	/** The url a link row leads to, as ListCanvas follows it. */
	static String link(ListCanvas page, String label) {
		String[] row = row(page, label);
		return row[0] + ":" + row[2];
	}

	static String url(String name) {
		return "file:///e/Music/" + name;
	}

	/** Writes an MP3 (ID3v2.3 tag, then silent MPEG-1 layer III frames) to the card's music folder. */
	static File song(String path, String title, String artist, String album, int genre, int seconds) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TIT2", title);
		frame(frames, "TPE1", artist);
		frame(frames, "TALB", album);
		frame(frames, "TCON", "(" + genre + ")");
		int size = frames.size();
		File file = new File(music, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
					(byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
			frames.writeTo(out);
			byte[] mpeg = new byte[417];
			mpeg[0] = (byte) 0xff;
			mpeg[1] = (byte) 0xfb;
			mpeg[2] = (byte) 0x90;
			for (int n = seconds * 44100 / 1152; n > 0; n--)
				out.write(mpeg);
		}
		return file;
	}

	static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		int n = data.length + 1;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0 });
		out.write(data);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int freePort() throws IOException {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
