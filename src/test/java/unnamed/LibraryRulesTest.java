package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The file-name and sorting rules the playlist jobs rest on (no phone needed). */
public class LibraryRulesTest {
	@Test
	public void sanitisingRemovesWhatAFileNameMayNotHoldAndKeepsSpacesAsUnderscores() {
		assertEquals("ab_c-é.d", FileSystem.sanitizeFileName("a/\\:*?\"<>|b c\t\u0001-é.d"));
		FileSystem.musicDirectory = "file:///e/Music/";
		// a changed length is what the create forms report as "invalid characters"
		assertEquals("Rock Mix", Playlist.normalizeName("Rock: Mix?"));
		assertEquals("Rock Mix", Playlist.normalizeName("Rock Mix"));
		assertEquals("", Playlist.normalizeName("   "));
	}

	@Test
	public void sortingIgnoresCaseAndKeepsTheOrderOfEqualKeys() {
		String[] keys = { "b", "B", "a", "C", "A" };
		assertArrayEquals(new int[] { 2, 4, 0, 1, 3 }, CharClass.sortedIndices(keys));
		assertArrayEquals(new String[] { "b", "B", "a", "C", "A" }, keys);
	}

	@Test
	public void pathsOfPlaylistEntries() {
		assertTrue(CharClass.endsWith("file:///e/Music/X.MP3", ".mp3"));
		assertFalse(CharClass.endsWith("mp3", ".mp3"));
		assertEquals("x.mp3", FileSystem.getFileName("file:///e/Music/Rock\\x.mp3"));
		assertEquals("file:///e/Music/Rock\\", FileSystem.getParentPath("file:///e/Music/Rock\\x.mp3"));
		assertEquals("file:///e/Music/Rock/x.mp3", FileSystem.resolveUrl("Rock\\x.mp3", "file:///e/Music/"));
		assertEquals("FILE:///c/x.mp3", FileSystem.resolveUrl("FILE:///c/x.mp3", "file:///e/Music/"));
	}
}
