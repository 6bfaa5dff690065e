/*
 * Builds a title string wrapped in \B and \b markers, plus a string of three \R-introduced
 * segments closed by \r. The segments are the artist, the album (or the artist when the album is
 * empty) and the duration.
 */
package unnamed;

public final class TagFormatter {
    public final String prefix;
    public final String formatted;
    
    public TagFormatter(String title, String artist, String album, int duration) {
        this.prefix = "\\B" + title + "\\b";
        
        StringBuffer tagBuf = new StringBuffer();

        tagBuf.append("\\R" + PageTemplates.getLongDelay() + " ");
        tagBuf.append(artist);
        tagBuf.append("\\R" + PageTemplates.getLongDelay() + " ");
        tagBuf.append(album.equals("") ? artist : album);

        tagBuf.append("\\R" + PageTemplates.getLongDelay() + " ");
        // The duration is seconds shown as m:ss: 125 gives " 2:05", 754 gives "12:34", and 0 shows
        // the artist instead.
        if (duration == 0) {
            tagBuf.append(artist);
        }
        else {
            tagBuf.append(duration < 600 ? ' ' : (char)('0' + (duration/60)/10));
            tagBuf.append((char)('0' + (duration/60) % 10));
            tagBuf.append(':');
            
            tagBuf.append((char)('0' + (duration % 60)/10));
            tagBuf.append((char)('0' + duration % 10));
        }
        
        tagBuf.append("\\r");
        this.formatted = tagBuf.toString();
    }
}
