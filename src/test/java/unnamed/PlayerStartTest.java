package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerStartTest {
	@Test
	public void startShowsPlaylistsAndAllMyMusicListsTheSongs() throws Exception {
		Phone.prepare("start", true);
		Phone.song("alpha.mp3", "Alpha Song", "Ann Artist", "First Album", 13, 5);
		Phone.song("Rock/gamma.mp3", "Gamma Song", "Ann Artist", "Third Album", 17, 5);
		ListCanvas playlists = Phone.boot("BROWSEPLAYLISTS");
		ListCanvas all = Phone.go("0:MM", Phone.link(playlists, "All My Music"), "SONGVIEW");
		String text = Phone.text(all);
		assertTrue(text, text.contains("Alpha Song"));
		assertTrue(text, text.contains("Gamma Song"));

		// a page's soft key without a target is left out, not read past its end (issue 11.3)
		Phone.go(null, "[KEYS]\nSOFTKEY1=\tLabel only\nSOFTKEY2=\tHome\t0:HOME\n5\ttext\n[/KEYS]\n", "KEYS");
	}
}
