/*
 * Describes one song file: its tag fields, file path and the names derived from them. It is built
 * either by opening the file and reading its ID3 tag, KozHeader and key data, or by unpacking the
 * bytes that toBytes produced, together with a cacheIndex. Static helpers test file extensions,
 * hash names case-insensitively, look songs up in JukeBox's song cache from a Playback URL, and
 * build Playback URLs from song arrays. The sortedIndicesBy methods pick the songs of one artist
 * or genre, sort them by name with kzi-tagged songs first, and rotate the result to start at a
 * play position. Later helpers filter those index lists.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class UrlHelper
{
    public final int playCount;
    /**
     * Set only by the packed constructor or by direct assignment, and tested by isCached against
     * -1. toBytes does not write it, so the caller passes it back in when unpacking.
     */
    public int cacheIndex = -1;

    /**
     * Never null after construction: the file constructor stores an empty string when
     * KozInputStream could not be built or the file could not be read. buildNameList selects songs
     * by this emptiness.
     */
    public String checksum;
    /**
     * Holds Crypt.encryptFixed applied to Crypt.getDecryptedKtid's result, or an empty string if
     * that failed; shortName and displayName do not use it.
     */
    public final String title;
    public final String artistName;
    public final String trackName;
    public final String albumName;
    public final String[] genres;
    public final String filePath;
    public final String fileName;
    public final int nameHash;
    /**
     * True only when the artist or track tag is non-empty and the file name ends with ".kzi"
     * according to CharClass.endsWith. It drives every tagged-first ordering and filter below.
     */
    public final boolean isKziTagged;
    public final String shortName;
    public final String displayName;

    /**
     * Each read step has its own catch, so one failure blanks only its own result and the later
     * steps still run. KozHeader.read continues from wherever Id3Tag.read left the shared stream.
     */
    public UrlHelper(String filePath)
    {
        String   checksum = null;
        // A song read from its file always starts at zero plays; only the packed form carries a
        // stored count.
        int      playCount = 0;
        String   title = null;
        String   artistName = null;
        String   trackName = null;
        String   albumName = null;
        String[] genres = null;

        {
            {
                InputStream in = null;
                Connection fc = null;
                Id3Tag mp3Tag = null;
                KozHeader kozHeader = null;
                String ktid = null;

                try
                {
                    // A failure to open the file or its stream, including a connection that is not
                    // a FileConnection, lands in the outer catch and leaves every tag-derived
                    // field empty.
                    fc = Connector.open(filePath);
                    in = ((FileConnection)fc).openInputStream();
                    mp3Tag = new Id3Tag();
                    try { mp3Tag.read(in); } catch (Exception e) { mp3Tag = null; }
                    kozHeader = new KozHeader();
                    try { kozHeader.read(in); } catch (Exception e) { kozHeader = null; }
                    // Either argument may be null here if its read failed; any exception leaves
                    // ktid null.
                    try { ktid = Crypt.encryptFixed(Crypt.getDecryptedKtid(mp3Tag, kozHeader)); } catch (Exception e) { ktid = null; }
                    // The KozInputStream is built only to test that the stream opens as one and is
                    // then discarded. Success stores a fixed string in checksum, and failure
                    // stores null.
                    try { new KozInputStream(in, mp3Tag, kozHeader, null, null); checksum = "00000000000000000000000000000000"; } catch (Exception e) { checksum = null; }
                }
                catch (Exception e)
                {
                    mp3Tag = null;
                    ktid = null;
                    checksum = null;
                }
                finally
                {
                    if (in != null)
                    {
                        try { in.close(); }
                        catch (Exception e) { }
                    }

                    if (fc != null)
                    {
                        try { fc.close(); }
                        catch (Exception e) { }
                    }
                }

                // Null results become empty strings and an empty genre array, so every field below
                // is non-null and the length checks need no null tests.
                title  = ktid != null      ? ktid       : "";
                artistName  = mp3Tag != null    ? mp3Tag.getArtist("") : "";
                trackName = mp3Tag != null    ? mp3Tag.getTitle("")  : "";
                albumName  = mp3Tag != null    ? mp3Tag.getAlbum("") : "";
                genres = mp3Tag != null    ? mp3Tag.getGenres(new String[0]) : new String[0];
            }

            this.checksum = checksum != null ? checksum : "";

            this.playCount = playCount;
            this.title = title;
            this.artistName = artistName;
            this.trackName = trackName;
            this.albumName = albumName;
            this.genres = genres;
            this.filePath = filePath;
            this.fileName = FileSystem.getFileName(this.filePath);
            this.nameHash = caseInsensitiveHash(this.fileName, 0);
            // Example: track 'Song' and artist 'Band' give shortName 'Song-Band' and displayName
            // 'Song - Band'. With only the artist set, displayName is ' - Band'. With both empty,
            // both names fall back to fileName.
            this.isKziTagged = (this.artistName.length() > 0 || this.trackName.length() > 0) && isKziFile(this.fileName);
            this.shortName = artistName.length() > 0 || this.trackName.length() > 0 ? this.trackName+"-"+this.artistName : this.fileName;
            this.displayName = artistName.length() > 0 || this.trackName.length() > 0 ? this.trackName+" - "+this.artistName : this.fileName;
        }
    }

    /**
     * Reads fields in exactly the order toBytes writes them, so changing one means changing the
     * other. Derived fields are recomputed rather than stored. Truncated data throws EOFException
     * and malformed text throws UTFDataFormatException.
     */
    public UrlHelper(int cacheIndex, byte[] packed)
    throws IOException
    {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));

        this.cacheIndex = cacheIndex;
        this.playCount = in.readInt();
        this.checksum = in.readUTF();
        this.title = in.readUTF();
        this.artistName = in.readUTF();
        this.trackName = in.readUTF();
        this.albumName = in.readUTF();
        this.genres = new String[in.readInt()];

        for (int i = 0; i < this.genres.length; i++)
        {
            this.genres[i] = in.readUTF();
        }

        this.filePath = in.readUTF();
        this.fileName = FileSystem.getFileName(this.filePath);
        this.nameHash = caseInsensitiveHash(this.fileName, 0);
        this.isKziTagged = (this.artistName.length() > 0 || this.trackName.length() > 0) && isKziFile(this.fileName);
        this.shortName = artistName.length() > 0 || this.trackName.length() > 0 ? this.trackName+"-"+this.artistName : this.fileName;
        this.displayName = artistName.length() > 0 || this.trackName.length() > 0 ? this.trackName+" - "+this.artistName : this.fileName;
    }

    /**
     * Walks from the last character down to offset, lower-casing only ASCII A-Z, and folds each
     * character in as hash*16807+ch; int overflow wraps silently. Example: "Ab" from offset 0
     * gives 98, then 98*16807+97 = 1647183. An offset at or past the length yields 0.
     */
    public static int caseInsensitiveHash(String str, int offset)
    {
        int hash = 0;

        for (int i = str.length()-1; i >= offset; i--)
        {
            int ch = str.charAt(i);

            if (('A' <= ch) && (ch <= 'Z'))
            {
                ch += ('a' - 'A');
            }

            hash = (hash * 16807) + ch;
        }

        return hash;
    }

    public final boolean isCached()
    {
        return this.cacheIndex != -1;
    }

    /**
     * The suffix test is delegated to CharClass.endsWith, so its case rules apply to both .kzi and
     * .koz checks.
     */
    public static boolean isKziFile(String url)
    {
        return CharClass.endsWith(url, ".kzi");
    }

    public static boolean isKozFile(String url)
    {
        return CharClass.endsWith(url, ".koz");
    }

    public static String toKziName(String baseName)
    {
        return baseName+".kzi";
    }

    public static String toKozName(String baseName)
    {
        return baseName+".koz";
    }

    /**
     * Suffixes accepted by isAudioFile; .koz is checked separately in isPlayableFile, and .kzi
     * counts as neither.
     */
    final private static String[] audioExtensions =  new String[]{".mp3", ".mp4", ".m4a", ".aac"};

    public static boolean isAudioFile(String name)
    {
        for (int i = 0; i < audioExtensions.length; i++)
        {
            if (CharClass.endsWith(name, audioExtensions[i]))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isPlayableFile(String name)
    {
        return isKozFile(name) || isAudioFile(name);
    }

    /**
     * Every parameter of a URL starting with "Playback" is looked up in JukeBox's song cache, and
     * paths with no cached song are skipped. Returns null rather than an empty array when nothing
     * matched, or when the URL is null or has another prefix.
     */
    public static UrlHelper[] getSongsFromPlaybackUrl(String url)
    throws Exception
    {
        if (url != null && url.startsWith("Playback"))
        {
            final Vector vec = new Vector();
            final String scheme = UrlParams.getScheme(url);
            final String[] urls = UrlParams.getParams(scheme, url, -1);

            for (int i = 0; i < urls.length; i++)
            {
                final UrlHelper song = JukeBox.m_this.m_songCache.getSong(urls[i]);

                if (song != null)
                {
                    vec.addElement(song);
                }
            }

            final UrlHelper[] songs = new UrlHelper[vec.size()];
            vec.copyInto(songs);

            return songs.length > 0 ? songs : null;
        }
        else
        {
            Log.out.println("Song.getSongsFromPlaybackUrl returning null.  url = "+url);
        }

        return null;
    }

    /**
     * Lists every song's escaped path, starting at currIdx and wrapping around, separated by ';'
     * with none at the end. Example: three songs and currIdx 1 give the order 1, 2, 0. songs must
     * be non-empty and currIdx non-negative for the modulo indexing to stay in range.
     */
    public static String buildPlaybackUrl(int currIdx, UrlHelper[] songs)
    throws IOException
    {
        final StringBuffer sb = new StringBuffer();

        sb.append("Playback:");

        for (int i = 0; i < songs.length-1; i++)
        {
            sb.append(UrlParams.escapeUrl(songs[(i+currIdx)%songs.length].filePath));
            sb.append(";");
        }

        sb.append(UrlParams.escapeUrl(songs[(songs.length-1+currIdx)%songs.length].filePath));

        return sb.toString();
    }

    /**
     * Songs with an empty artist match only when artistName equals the unknown label; otherwise
     * artists must match, ignoring case. Matching indices pass through a Vector as strings and are
     * parsed back into ints.
     */
    public static int[] sortedIndicesByArtist(int playIdx, final String artistName, final UrlHelper[] songs)
    {
        final Vector artistIndices = new Vector();

        for (int i = 0; i < songs.length; i++)
        {
            if (songs[i].artistName.equalsIgnoreCase("") && artistName.equalsIgnoreCase(Strings.DEFAULT.getUnknownLabel()))
            {
                artistIndices.addElement(Integer.toString(i));
            }
            else if (songs[i].artistName.equalsIgnoreCase(artistName))
            {
                artistIndices.addElement(Integer.toString(i));
            }
        }

        final int[] artistSongIndices = new int[artistIndices.size()];

        for (int i = 0; i < artistSongIndices.length; i++)
        {
            artistSongIndices[i] = Integer.parseInt((String)artistIndices.elementAt(i));
        }

        // Sort.
        {
            final String[] songNameKeys = new String[artistSongIndices.length];

            for (int i = 0; i < songNameKeys.length; i++)
            {
                // The sort key is the track name, or the file name when there is no track name;
                // sortedIndices returns positions into this key array.
                songNameKeys[i] = songs[artistSongIndices[i]].trackName.length() > 0 ? songs[artistSongIndices[i]].trackName : songs[artistSongIndices[i]].fileName;
            }

            final int[] keySortIndices = CharClass.sortedIndices(songNameKeys);
            final int[] trackOrder     = new int[keySortIndices.length];

            // numUntaggedSongs is first counted up to the number of kzi-tagged songs, so it starts
            // at the first slot after them. Example: sorted [u1, t1, u2, t2], where t is tagged,
            // gives trackOrder [t1, t2, u1, u2].
            int numKziTaggedSongs = 0;
            int numUntaggedSongs = 0;

            for (int i = 0; i < artistSongIndices.length; i++)
            {
                if (songs[artistSongIndices[i]].isKziTagged)
                {
                    numUntaggedSongs++;
                }
            }

            // kziTagged songs first, the other songs after them.
            for (int i = 0; i < trackOrder.length; i++)
            {
                final int idx = artistSongIndices[keySortIndices[i]];

                if (songs[idx].isKziTagged)
                {
                    trackOrder[numKziTaggedSongs++] = idx;
                }
                else
                {
                    trackOrder[numUntaggedSongs++] = idx;
                }
            }

            {
                // playIdx must lie between 0 and the array length, or the loops index outside the
                // arrays. Example: [a, b, c, d] with playIdx 1 gives [b, c, d, a]; a playIdx equal
                // to the length leaves the order unchanged.
                final int[] rotatedIndices = new int[trackOrder.length];
                int shiftIdx = 0;

                for (int i = playIdx; i < rotatedIndices.length; i++)
                {
                    rotatedIndices[shiftIdx++] = trackOrder[i];
                }

                for (int i = 0; i < playIdx; i++)
                {
                    rotatedIndices[shiftIdx++] = trackOrder[i];
                }

                return rotatedIndices;
            }

        }
    }

    /**
     * Songs without genres count only for the unknown label. A song is added once for each genre
     * entry that matches, so a repeated genre name yields a repeated index. Sorting uses
     * displayName, unlike the artist version; the partition and rotation rules are the same.
     */
    public static int[] sortedIndicesByGenre(int playIdx, final String genreName, final UrlHelper[] songs)
    {
        final Vector genreIndices = new Vector();

        for (int i = 0; i < songs.length; i++)
        {
            if (songs[i].genres.length == 0 && genreName.equalsIgnoreCase(Strings.DEFAULT.getUnknownLabel()))
            {
                genreIndices.addElement(Integer.toString(i));
            }
            else
            {
                for (int x = 0; x < songs[i].genres.length; x++)
                {
                    if (songs[i].genres[x].equalsIgnoreCase(genreName))
                    {
                        genreIndices.addElement(Integer.toString(i));
                    }
                }
            }
        }

        final int[] genreSongIndices = new int[genreIndices.size()];

        for (int i = 0; i < genreSongIndices.length; i++)
        {
            genreSongIndices[i] = Integer.parseInt((String)genreIndices.elementAt(i));
        }

        // Sort.
        {
            final String[] songNameKeys = new String[genreSongIndices.length];

            for (int i = 0; i < songNameKeys.length; i++)
            {
                songNameKeys[i] = songs[genreSongIndices[i]].displayName;
            }

            final int[] keySortIndices = CharClass.sortedIndices(songNameKeys);
            final int[] trackOrder     = new int[keySortIndices.length];

            int numKziTaggedSongs = 0;
            int numUntaggedSongs = 0;

            for (int i = 0; i < genreSongIndices.length; i++)
            {
                if (songs[genreSongIndices[i]].isKziTagged)
                {
                    numUntaggedSongs++;
                }
            }

            // kziTagged songs first, the other songs after them.
            for (int i = 0; i < trackOrder.length; i++)
            {
                final int idx = genreSongIndices[keySortIndices[i]];

                if (songs[idx].isKziTagged)
                {
                    trackOrder[numKziTaggedSongs++] = idx;
                }
                else
                {
                    trackOrder[numUntaggedSongs++] = idx;
                }
            }

            {
                final int[] rotatedIndices = new int[trackOrder.length];
                int shiftIdx = 0;

                for (int i = playIdx; i < rotatedIndices.length; i++)
                {
                    rotatedIndices[shiftIdx++] = trackOrder[i];
                }

                for (int i = 0; i < playIdx; i++)
                {
                    rotatedIndices[shiftIdx++] = trackOrder[i];
                }

                return rotatedIndices;
            }

        }
    }

    /**
     * Keeps the paths of songs that are not kzi-tagged, in index order; returns an empty array,
     * not null, when all of them are tagged.
     */
    public static String[] getPlainFilePaths(int[] indices, UrlHelper[] songs)
    {
        final Vector vec = new Vector();

        for (int i = 0; i < indices.length; i++)
        {
            if (!songs[indices[i]].isKziTagged)
            {
                vec.addElement(songs[indices[i]].filePath);
            }
        }

        final String[] paths = new String[vec.size()];
        vec.copyInto(paths);
        
        return paths;
    }

    /**
     * Same filter as getPlainFilePaths, but returns the song indices, round-tripped through
     * strings in a Vector.
     */
    public static int[] getUntaggedIndices(int[] indices, UrlHelper[] songs)
    {
        final Vector vec = new Vector();

        for (int i = 0; i < indices.length; i++)
        {
            if (!songs[indices[i]].isKziTagged)
            {
                vec.addElement(Integer.toString(indices[i]));
            }
        }

        final int[] uIndices = new int[vec.size()];

        for (int i = 0; i < vec.size(); i++)
        {
            uIndices[i] = Integer.parseInt((String)vec.elementAt(i));
        }

        return uIndices;
    }

    /**
     * Returns null unless VariableCache holds SUBTR. Otherwise it joins, with commas, the title
     * values of songs whose checksum is empty but whose title is not. Example: two such songs with
     * titles x and y give "x,y". Returns null again if no song qualifies.
     */
    public static String buildNameList(int[] indices, UrlHelper[] songs)
    {
        if (VariableCache.getVariable("SUBTR") == null)
        {
            return null;
        }

        final Vector vec = new Vector();

        for (int i = 0; i < indices.length; i++)
        {
            if (songs[indices[i]].checksum.equalsIgnoreCase("") && !songs[indices[i]].title.equalsIgnoreCase(""))
            {
                vec.addElement(songs[indices[i]]);
            }
        }

        if (vec.size() > 0)
        {
            final StringBuffer sb = new StringBuffer();

            for (int i = 0; i < vec.size(); i++)
            {
                sb.append(((UrlHelper)vec.elementAt(i)).title);
                sb.append(i < vec.size()-1 ? "," : "");
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Appends each song that is not kzi-tagged and has a cache index, after "Playback:". indices
     * must be non-empty because its last element is read directly. That last entry is handled
     * apart so that a matching final song gets no trailing ';'.
     */
    public static String buildKziPlaybackUrl(int[] indices, UrlHelper[] songs)
    throws IOException
    {
        final StringBuffer sb = new StringBuffer();

        sb.append("Playback:");

        for (int i = 0; i < indices.length-1; i++)
        {
            if (!songs[indices[i]].isKziTagged && songs[indices[i]].isCached())
            {
                sb.append(UrlParams.escapeUrl(songs[indices[i]].filePath));
                sb.append(";");
            }
        }

        if (!songs[indices[indices.length-1]].isKziTagged && songs[indices[indices.length-1]].isCached())
        {
            sb.append(UrlParams.escapeUrl(songs[indices[indices.length-1]].filePath));
        }

        return sb.toString();
    }

    /**
     * Writes playCount, checksum, title, artistName, trackName, albumName, the genre count, each
     * genre and filePath, matching the packed constructor. writeUTF throws UTFDataFormatException
     * for any string over 65535 encoded bytes.
     */
    public final byte[] toBytes()
    throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        out.writeInt(playCount);
        out.writeUTF(checksum);
        out.writeUTF(title);
        out.writeUTF(artistName);
        out.writeUTF(trackName);
        out.writeUTF(albumName);
        out.writeInt(genres.length);

        for (int i = 0; i < genres.length; i++)
        {
            out.writeUTF(genres[i]);
        }

        out.writeUTF(filePath);

        return bytes.toByteArray();
    }
}
