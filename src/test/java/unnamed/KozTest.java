package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Crypt and KOZ songs. The tests stand behind the licence check: no key of theirs gets a song past it; only
 * a song encrypted for another phone and an unencrypted one are read. The real store's keys and algorithm
 * are not to be had.
 */
public class KozTest {
	private static final String PHONE_SSKP = "test-sskp-1";

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start("koz");
	}

	@Test
	public void storeUrlsCarryTheCuidEncrypted() throws Exception {
		String cuid = VariableCache.getVariable("CUID");
		String url = ServiceUrls.getPurchaseUrl("S101");
		assertTrue(url, url.contains("&CUID=" + Crypt.encryptFixed(cuid) + "&") && !url.contains(cuid));
	}

	@Test
	public void aDamagedUnencryptedSongIsAPlainError() throws Exception {
		byte[] plain = new byte[6400];
		new Random(7).nextBytes(plain);
		byte[] open = koz(plain, null, "KT900");
		open[open.length - plain.length + 3] ^= 1;	// first frame of an unencrypted song
		InputStream in = new ByteArrayInputStream(open);
		Id3Tag tag = new Id3Tag();
		tag.read(in);
		KozHeader header = new KozHeader();
		header.read(in);
		try {
			new KozInputStream(in, tag, header, null, null);	// reads and checks the first frame
			fail("read a damaged song");
		} catch (IOException e) {
			assertFalse(e instanceof TaggedIOException);
			assertTrue(e.getMessage(), e.getMessage().contains("m_headerCRC"));
		}
	}

	@Test
	public void encryptedSongWithoutItsKeysShowsTheLicencePage() throws Exception {
		Files.write(new java.io.File(Phone.music, "locked.koz").toPath(), koz(new byte[6400], "another-phone", "KT901"));
		JukeBox.m_this.m_songCache.invalidate();	// as when the card is put back in
		String play = "Playback:" + UrlParams.escapeUrl(Phone.url("locked.koz"));
		String cuid = VariableCache.getVariable("CUID");
		VariableCache.clearCache();	// no SSKP on the phone
		try {
			ListCanvas page = Phone.go("0:MM", play, "UNABLETOPLAYSONG");
			assertTrue(Phone.text(page), Phone.text(page).contains("invalid sskp"));
		} finally {
			VariableCache.setVariable("CUID", cuid);
		}
		VariableCache.setVariable("SSKP", PHONE_SSKP);	// this phone's keys, not the song's
		ListCanvas page = Phone.go("0:MM", play, "YOURPHONEDOESNOTHAVETHEPROPERLICENSE");
		assertTrue(Phone.text(page), Phone.text(page).contains("proper license to play"));
	}

	/** A KOZ song file: ID3 tag (KTID of the song key tskp), KOZ header, frames; encrypted unless sskp is null. */
	private static byte[] koz(byte[] plain, String sskp, String tskp) throws Exception {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		Phone.frame(tag, "TIT2", "Locked Song");
		Phone.frame(tag, "KTID", Crypt.encryptFixed(tskp));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag.size() >> 7), (byte) (tag.size() & 0x7f) });
		tag.writeTo(out);
		byte[] data = plain.clone();
		KozHeader header = new KozHeader();
		header.versionMajor = 100;
		header.headerLength = 16;	// of each block of 4 x 16 bytes, the first 16 are encrypted
		header.flags = 4;
		header.extraFlags = (byte) (sskp == null ? 0 : 1);
		header.dataLength = KozHeader.checksum(data, 0, 16);
		if (sskp != null) {
			Crypt cipher = new Crypt(true, header.extraFlags, sskp, tskp, null);
			for (int n = 0; n + 16 <= data.length; n += 64)
				cipher.processBytes(data, n, 16, data, n);
			header.indexOffset = KozHeader.checksum(data, 0, 16);
		}
		header.write(out);
		out.write(data);
		return out.toByteArray();
	}
}
