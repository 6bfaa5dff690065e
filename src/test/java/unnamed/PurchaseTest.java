package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import store.StoreServer;

/** Buying a song from the store stand-in (2:S<id>), its download to the card, and resuming a download. */
public class PurchaseTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start("purchase");
	}

	@After
	public void unpaid() {
		StoreServer.setPaid(false);
	}

	@Test
	public void buyingWhileUnpaidShowsTheStoresAnswerAndWritesNothing() throws Exception {
		ListCanvas page = Phone.go("0:HOME", "2:S101", "UNPAID");
		assertTrue(Phone.text(page), Phone.text(page).contains("could not be billed"));
		assertFalse(song(101, ".kzi").exists() || song(101, ".koz").exists());
	}

	@Test
	public void boughtSongIsDownloadedToTheCardKeepsItsKeyAndPlays() throws Exception {
		StoreServer.setPaid(true);
		ListCanvas done = Phone.go("0:HOME", "2:S102", "DOWNLOADCOMPLETE");
		assertTrue(Phone.text(done), Phone.text(done).contains("Harbor Lights"));
		assertFalse(song(102, ".kzi").exists());
		assertArrayEquals(storeMedia(102), Files.readAllBytes(song(102, ".koz").toPath()));

		// the song scanned into the cache keeps the store's key, also when read back from the cache's records
		String key = Crypt.encryptFixed("KT102");
		assertEquals(key, JukeBox.m_this.m_songCache.getSong(Phone.url(song(102, ".koz").getName())).title);
		JukeBox.m_this.m_songCache.invalidate();
		assertEquals(key, JukeBox.m_this.m_songCache.getSong(Phone.url(song(102, ".koz").getName())).title);

		// "Play this Song": the unencrypted KOZ plays through FileKozPlayer / KozInputStream
		JukeBox.m_this.gotoUrl(null, Phone.link(done, "Play this Song"));
		Phone.await(AppState.NowPlayingScreen.class, null);
		assertTrue(AppState.instance.player instanceof FileKozPlayer);
		assertEquals(187, AppState.instance.player.getDuration() / 1000000);

		// a tag of 200 bytes (bit 7 of its size set) is written to the card with 7-bit sync-safe size bytes
		byte[] tag = Arrays.copyOf(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0x48 }, 210);
		Id3Tag id3 = new Id3Tag();
		id3.read(new java.io.ByteArrayInputStream(tag));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		id3.write(written);
		assertArrayEquals(tag, written.toByteArray());
	}

	@Test
	public void resumeCompletesAnInterruptedDownloadOnlyForAPurchase() throws Exception {
		StoreServer.setPaid(true);
		Phone.go("0:HOME", "2:S103", "DOWNLOADCOMPLETE");
		File koz = song(103, ".koz"), kzi = song(103, ".kzi");
		byte[] whole = Files.readAllBytes(koz.toPath());
		byte[] part = Arrays.copyOf(whole, whole.length / 3);
		koz.delete();
		Files.write(kzi.toPath(), part);
		StoreServer.setPaid(false);	// a resume is not billed again
		Phone.go("0:MM", "ResumeDownload:" + UrlParams.escapeUrl(Phone.url(kzi.getName())), "DOWNLOADCOMPLETE");
		assertArrayEquals(whole, Files.readAllBytes(koz.toPath()));
		assertFalse(kzi.exists());

		// the same part with the key of a song never bought: the store's answer, the part stays as it was
		File other = song(104, ".kzi");
		Files.write(other.toPath(), new String(part, StandardCharsets.ISO_8859_1)
				.replace(Crypt.encryptFixed("KT103"), Crypt.encryptFixed("KT104")).getBytes(StandardCharsets.ISO_8859_1));
		Phone.go("0:MM", "ResumeDownload:" + UrlParams.escapeUrl(Phone.url(other.getName())), "NOPURCHASE");
		assertEquals(part.length, other.length());
		assertFalse(song(104, ".koz").exists());
	}

	// A resume paused between its parts keeps the part not yet fetched; paused after its last part, it ends on the done page
	@Test
	public void pausedResumeKeepsThePartNotYetFetched() throws Exception {
		StoreServer.setPaid(true);
		File[] parts = new File[2];
		byte[] whole = null;
		for (int i = 0; i < 2; i++) {
			Phone.go("0:HOME", "2:S" + (105 + i), "DOWNLOADCOMPLETE");
			whole = Files.readAllBytes(song(105 + i, ".koz").toPath());
			song(105 + i, ".koz").delete();
			parts[i] = song(105 + i, ".kzi");
			Files.write(parts[i].toPath(), Arrays.copyOf(whole, whole.length / 3));
		}
		String second = UrlParams.escapeUrl(Phone.url(parts[1].getName()));
		DownloadScreen paused = pauseAt("DownloadManager " + Phone.url(parts[1].getName()),
				"ResumeDownload:" + UrlParams.escapeUrl(Phone.url(parts[0].getName())) + ";" + second, null);
		assertEquals("ResumeDownload:" + second, JukeBox.m_this.topOfStack());
		pauseAt("ACTION=purchasedone", JukeBox.m_this.popUrl(), paused);
		assertTrue(JukeBox.m_this.topOfStack(), JukeBox.m_this.topOfStack().startsWith("[DOWNLOADCOMPLETE]"));
		assertArrayEquals(whole, Files.readAllBytes(song(106, ".koz").toPath()));
	}

	// A server that sends no length: the download's progress stays 0, not below it
	@Test
	public void progressOfAStreamWithoutALength() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);	// chunked, no Content-Length
			ex.getResponseBody().write(new byte[5000]);
			ex.close();
		});
		server.start();
		try {
			RobustHttpInputStream in = new RobustHttpInputStream("http://127.0.0.1:" + server.getAddress().getPort() + "/song.koz", 0);
			while (in.read(new byte[1000]) != -1)
				assertEquals(0, in.getProgress());
			in.close();
		} finally {
			server.stop(0);
		}
	}

	/** Goes to the url, holds its worker at the first trace line holding the text, and pauses the download screen there. */
	private static DownloadScreen pauseAt(String text, String url, DownloadScreen before) throws Exception {
		CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
		Thread[] worker = new Thread[1];
		PrintStream out = Log.out;
		Log.out = new PrintStream(out, true) {
			public void println(String line) {
				super.println(line);
				if (line.contains(text) && held.getCount() > 0) {
					worker[0] = Thread.currentThread();
					held.countDown();
					while (go.getCount() > 0)
						try {
							go.await();
						} catch (InterruptedException e) {
							// the pause interrupts it: it goes on only when the test lets it
						}
				}
			}
		};
		try {
			JukeBox.m_this.gotoUrl(null, url);
			assertTrue(held.await(10, TimeUnit.SECONDS));
			DownloadScreen screen = Phone.await(DownloadScreen.class, before);
			screen.pauseApplication();
			return screen;
		} finally {
			Log.out = out;
			go.countDown();
			if (worker[0] != null)
				worker[0].join(5000);
		}
	}

	/** The card's file of a catalog song: the download is named after the song's (encrypted) key. */
	private static File song(int id, String extension) throws Exception {
		return new File(Phone.music, Crypt.encryptFixed("KT" + id) + extension);
	}

	private static byte[] storeMedia(int id) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + Phone.store.getPort() + "/app/media/song-S" + id + "-full.koz").openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		}
	}
}
