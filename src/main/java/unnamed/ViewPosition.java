package unnamed;

// Where the Songs, Artists and Genres views of one playlist were left, and the song moved in the move list.
// The setters run in paint() and never throw.
public final class ViewPosition {
	
	private static String playlist = null;
	
	private static int songTop = 0;
	private static int songLine = 0;
	private static int artistTop = 0;
	private static int artistLine = 0;
	private static int genreTop = 0;
	private static int genreLine = 0;
	
	private static int moveFrom = 0;
	private static int moveTo = 0;
	
	// Forgets the positions when the views show another playlist
	public static void rememberPlaylist(String path) {
		if (!path.equals(playlist)) {
			playlist = path;
			songTop = songLine = artistTop = artistLine = genreTop = genreLine = 0;
		}
	}
	
	// The remembered line and scroll go ahead of any the url has; every row of these views is one line high
	private static String withPosition(String url, int top, int line) {
		String base = UrlParams.stripParams(url);
		return base + ";line=" + line + ";windowStartY=" + (top * WidgetCanvas.baseFont.getHeight()) + url.substring(base.length());
	}
	
	public static String songPosition(String url) {
		return withPosition(url, songTop, songLine);
	}
	
	public static String artistPosition(String url) {
		return withPosition(url, artistTop, artistLine);
	}
	
	public static String genrePosition(String url) {
		return withPosition(url, genreTop, genreLine);
	}
	
	public static void setSongPosition(int top, int line) {
		songTop = top;
		songLine = line;
	}
	
	public static void setArtistPosition(int top, int line) {
		artistTop = top;
		artistLine = line;
	}
	
	public static void setGenrePosition(int top, int line) {
		genreTop = top;
		genreLine = line;
	}
	
	// The move list's song is now at selectedIndex; it was opened on position
	public static void setMovePosition(int selectedIndex, int position) {
		moveTo = selectedIndex;
		moveFrom = position;
	}
	
	public static int movedFrom() {
		return moveFrom;
	}
	
	public static int movedTo() {
		return moveTo;
	}
	
	// The Songs view reopens on the moved song
	public static void selectMovedSong() {
		songLine = moveTo;
	}
}
