/*
 * Holds one ID3v2 tag. read parses the ten-byte header and loads the whole tag body into data, and
 * write emits that header and body back. The getters look up frames in the body through findFrame,
 * which walks data frame by frame. It uses the version from read to pick the header size and size
 * encoding, and returns each frame's payload minus its first byte. getText turns a payload into a
 * string, and the title, artist, album, genre, length and picture getters build on it. Before
 * read, version is 3 and data is empty, so every frame lookup returns its default.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Id3Tag {
    /**
     * These defaults describe an empty version-3 tag; read replaces all four fields.
     */
    private byte version = 3;
    private byte revision = 0;
    private byte flags = 0;
    private byte[] data = new byte[0];
    
    public final void read(InputStream stream) throws IOException {
        int index;
        int val;
        
        // The first three bytes must match the identifier exactly; an EOF shows up as -1 and fails
        // the same check.
        for (index = 0; index < "ID3".length(); ++index) {
            if ((val = stream.read()) != "ID3".charAt(index)) {
                throw new IOException("Id3Header.read incorrect file identifier (" + val + " should be " + "ID3".charAt(index) + ")");
            }
        }
        
        this.version = (byte) stream.read();
        
        // Only major versions 2, 3 and 4 are accepted; the version decides frame layout in
        // getFrameSize and findFrame.
        if (this.version != 2 && this.version != 3 && this.version != 4) {
            throw new IOException("Id3Header.read unsupported version " + this.version);
        }
        
        this.revision = (byte) stream.read();
        this.flags = (byte) stream.read();
        
        index = 0;
        // The tag size is four 7-bit groups, high group first, with each byte's top bit dropped:
        // bytes 00 00 02 01 give (2 << 7) | 1 = 257.
        for (int i = 0; i < 4; ++i) {
            if ((val = stream.read()) == -1) {
                throw new IOException("Id3Header.read saw premature EOF while reading tag size");
            }
            index = (index << 7) | (val & 0x7f);
        }
        
        this.data = new byte[index];
        
        // stream.read may return fewer bytes than asked, so the loop adds each count to i until
        // the whole body is filled; a return of 0 just repeats the read.
        for (int i = 0; i < this.data.length; i += val) {
            if ((val = stream.read(this.data, i, this.data.length - i)) < 0) {
                throw new IOException("Id3Header.read saw premature EOF while reading tags");
            }
        }
    }
    
    public final void write(OutputStream out) throws IOException {
        out.write("ID3".getBytes());
        out.write(this.version);
        out.write(this.revision);
        out.write(this.flags);
        
        // Encodes the size as four 7-bit groups matching read: for 257 the shifts yield 0, 0, 2,
        // 1. Only the low 28 bits of the length are kept.
        int size = this.data.length;
        for (int i = 0; i < 4; ++i) {
            out.write((size >> 21) & 0x7f);
            size <<= 7;
        }
        
        out.write(this.data);
    }
    
    public final String getText(String frameID, String defaultValue) {
        byte[] frameData;
        if ((frameData = findFrame(frameID)) == null) {
            return defaultValue;
        }
        
        // The text ends at the first zero byte, or at the end of the payload if there is none.
        int len;
        for (len = 0; len < frameData.length; ++len) {
            if (frameData[len] == 0) {
                break;
            }
        }
        
        try {
            return new String(frameData, 0, len, "UTF-8");
        } catch (Exception e) {
            // ignore
        }
        
        // Reached only when UTF-8 decoding throws; falls back to the platform default encoding.
        return new String(frameData, 0, len);
    }
    
    /**
     * Each entry is "(number)name". The trailing "()" gives the last name a following "(", so the
     * end-of-name search in getGenres finds a bound.
     */
    private static final String GENRE_NAMES = "(0)Blues(1)Classic Rock(2)Country(3)Dance(4)Disco(5)Funk(6)Grunge(7)Hip-Hop(8)Jazz(9)Metal(10)New Age(11)Oldies(12)Other(13)Pop(14)R&B(15)Rap(16)Reggae(17)Rock(18)Techno(19)Industrial(20)Alternative(21)Ska(22)Death Metal(23)Pranks(24)Soundtrack(25)Euro-Techno(26)Ambient(27)Trip-Hop(28)Vocal(29)Jazz+Funk(30)Fusion(31)Trance(32)Classical(33)Instrumental(34)Acid(35)House(36)Game(37)Sound Clip(38)Gospel(39)Noise(40)AlternRock(41)Bass(42)Soul(43)Punk(44)Space(45)Meditative(46)Instrumental Pop(47)Instrumental Rock(48)Ethnic(49)Gothic(50)Darkwave(51)Techno-Industrial(52)Electronic(53)Pop-Folk(54)Eurodance(55)Dream(56)Southern Rock(57)Comedy(58)Cult(59)Gangsta(60)Top 40(61)Christian Rap(62)Pop/Funk(63)Jungle(64)Native American(65)Cabaret(66)New Wave(67)Psychadelic(68)Rave(69)Showtunes(70)Trailer(71)Lo-Fi(72)Tribal(73)Acid Punk(74)Acid Jazz(75)Polka(76)Retro(77)Musical(78)Rock & Roll(79)Hard Rock(80)Folk(81)Folk-Rock(82)National Folk(83)Swing(84)Fast Fusion(85)Bebob(86)Latin(87)Revival(88)Celtic(89)Bluegrass(90)Avantgarde(91)Gothic Rock(92)Progressive Rock(93)Psychedelic Rock(94)Symphonic Rock(95)Slow Rock(96)Big Band(97)Chorus(98)Easy Listening(99)Acoustic(100)Humour(101)Speech(102)Chanson(103)Opera(104)Chamber Music(105)Sonata(106)Symphony(107)Booty Bass(108)Primus(109)Porn Groove(110)Satire(111)Slow Jam(112)Club(113)Tango(114)Samba(115)Folklore(116)Ballad(117)Power Ballad(118)Rhythmic Soul(119)Freestyle(120)Duet(121)Punk Rock(122)Drum Solo(123)Acapella(124)Euro-House(125)Dance Hall()";

    public final String[] getGenres(String[] defVal) {
        String genreText;
        // Version 2 uses three-character frame ids, later versions four-character ones.
        if ((genreText = getText(version == 2 ? "TCO" : "TCON", null)) == null) {
            return defVal;
        }
        
        Vector<String> genres = new Vector<String>();
        String 
            genre,
            token;
        
        int i = 0;
        while (i < genreText.length()) {
            genre = null;
            token = null;
            
            // Text that does not start with "(" is taken whole as one genre, and parsing stops.
            if (genreText.charAt(i) != '(') {
                genres.addElement(genreText.substring(i));
                break;
            }
            
            // Collects a "(digits)" token; any non-digit before ")" leaves token null, which ends
            // parsing.
            for (int j = i + 1; j < genreText.length(); ++j) {
                if (genreText.charAt(j) == ')') {
                    token = genreText.substring(i, j + 1);
                    i = j + 1;
                    break;
                }
                
                if (!Character.isDigit(genreText.charAt(j))) {
                    break;
                }
            }
            
            if (token == null) {
                break;
            }
            
            int pos;
            // Maps the numeric token to a name: "(17)" is found in GENRE_NAMES, and the text up to
            // the next "(" gives "Rock". An unlisted number leaves genre null.
            if ((pos = GENRE_NAMES.indexOf(token)) != -1) {
                genre = GENRE_NAMES.substring(pos + token.length(), GENRE_NAMES.indexOf("(", pos + token.length()));
            }
            
            // Text after the token, up to the next "(", overrides the table name. So "(17)Rock"
            // yields ["Rock"] and "(4)(9)" yields ["Disco", "Metal"].
            int j = i;
            for (; i < genreText.length(); ++i) {
                if (genreText.charAt(i) == '(') {
                    break;
                }
            }
            
            if (i > j) {
                genre = genreText.substring(j, i);
            }
            
            if (genre != null) {
                genres.addElement(genre);
            }
        }
        
        String[] temp = new String[genres.size()];
        genres.copyInto(temp);
        return temp;
    }
    
    public final String getTitle(String defaultValue) {
        return getText(version == 2 ? "TT2" : "TIT2", defaultValue);
    }
    
    public final String getArtist(String defaultValue) {
        return getText(version == 2 ? "TP1" : "TPE1", defaultValue);
    }
    
    public final String getAlbum(String defaultValue) {
        return getText(version == 2 ? "TAL" : "TALB", defaultValue);
    }
    
    public final String getMediaId(String def) {
        return getText("KMID", def);
    }
    
    /**
     * TLEN holds milliseconds, so 215000 gives 215 seconds. A missing frame gives 0, and
     * non-numeric text makes parseInt throw NumberFormatException.
     */
    public final int getLength() {
        return Integer.parseInt(getText("TLEN", "0")) / 1000;
    }
    
    public final Image getImage(Image defImage) {
        String kpic;
        Image image;
        // A KPIC text frame, decoded to bytes by Codec.decode, is tried before an APIC frame. If
        // neither yields a loadable image, defImage is returned.
        if ((kpic = getText("KPIC", null)) != null) {
            byte[] buf = Codec.decode(kpic);
            if ((image = WidgetCanvas.loadImageFromBytes(buf, 0, buf.length)) != null) {
                return image;
            }
        }
        
        byte[] apic;
        if ((apic = findFrame("APIC")) != null) {
            int offset = findImageDataOffset(apic);
            if ((image = WidgetCanvas.loadImageFromBytes(apic, offset, apic.length - offset)) != null) {
                return image;
            }
        }
        
        return defImage;
    }
    
    /**
     * A zero byte where a frame id should start marks padding; returning 0 stops findFrame's walk.
     */
    private int getFrameSize(int offset) {
        if (data[offset] == 0) {
            return 0;
        }
        
        switch (version) {
            case 2:
                return readInt24(offset + 3);
            case 3:
                // In version 3, KPIC frames use a 7-bit-per-byte size like version 4, not the
                // plain 32-bit size of other frames.
                if (matchesAt(offset, "KPIC")) {
                    return readSyncSafeInt(offset + 4);
                }
                return readInt32(offset + 4);
            case 4:
                return readSyncSafeInt(offset + 4);
            default:
                return 0;
        }
    }
    
    /**
     * Reads a big-endian 32-bit size: bytes 00 00 02 01 give 513, while readSyncSafeInt gives 257
     * for the same bytes.
     */
    private int readInt32(int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
    
    private int readInt24(int offset) {
        int value = 0;
        for (int i = 0; i < 3; ++i) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
    
    private int readSyncSafeInt(int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = (value << 7) | (data[offset + i] & 0x7f);
        }
        return value;
    }
    
    /**
     * Compares raw signed bytes to the string's characters, so only ASCII ids can match.
     */
    private boolean matchesAt(int offset, String str) {
        for (int i = 0; i < str.length(); ++i) {
            if (data[offset + i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    
    private byte[] findFrame(String frameId) {
        // A version 2 frame header is 3 id bytes and 3 size bytes. Versions 3 and 4 use 4 id
        // bytes, 4 size bytes and 2 flag bytes.
        int headerSize = this.version == 2 ? 6 : 10;
        
        int offset, 
            frameSize;
        
        // Each step skips the header plus the body: a version 3 frame of size 6 at offset 0 puts
        // the next frame at 16.
        for (offset = 0; offset < data.length; offset += headerSize + frameSize) {
            if ((frameSize = getFrameSize(offset)) == 0) {
                break;
            }
            
            if (matchesAt(offset, frameId)) {
                // Drops the first body byte, so the result is frameSize - 1 bytes starting one
                // past the header.
                byte[] frameData = new byte[frameSize - 1];
                System.arraycopy(data, offset + headerSize + 1, frameData, 0, frameData.length);
                return frameData;
            }
        }
        
        return null;
    }
    
    // skips the encoding byte, the zero-terminated MIME type, the picture type byte and the zero-terminated description
    private static int findImageDataOffset(byte[] data) {
        int offset = 0;
        ++offset;
        
        // Advances past the next zero byte, leaving offset just after it.
        while (data[offset++] != 0) {
        }
        
        ++offset;
        
        while (data[offset++] != 0) {
        }
        
        // The image bytes run from this offset to the end of the array.
        return offset;
    }
}
