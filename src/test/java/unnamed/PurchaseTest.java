package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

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
