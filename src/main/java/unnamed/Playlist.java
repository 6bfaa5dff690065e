/*
 * Manages playlists stored as .m3u files under FileSystem.musicDirectory and serves the playlist
 * screens and commands of the music library. A Playlist instance reads one file into header values
 * and a list of song entries. Each instance method that changes the list sets the change flag and
 * rewrites the whole file through save. The static handlers take a command string, pull its
 * arguments with UrlParams.getParams, load a Playlist, then either build a CatalogEntry screen or
 * change the file and navigate through JukeBox.m_this. The reserved AllMyMusic.m3u playlist is
 * reconciled with the song cache each time it is loaded, and syncPlaylists serialises all
 * playlists plus any queued sync records into one XML document.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Instances are built fresh inside each handler and are not kept between commands. The file on
 * disk is the only state shared between calls. path, displayName, reserved and guid are fixed at
 * construction, while changeFlag, syncFlag and songs follow the edits that save writes back.
 */
public final class Playlist
{
    /**
     * Decides by the .m3u suffix alone, through CharClass.endsWith. The same suffix is stripped
     * again in getDisplayName and appended in toM3uName.
     */
    private static boolean isPlaylistFile(String s)
    {
        return CharClass.endsWith(s, ".m3u");
    }

    /**
     * Returns every .m3u path found anywhere below the music directory, including subfolders,
     * sorted by display name with the reserved playlist placed first.
     */
    public static String[] listPlaylists() throws Exception
    {
        // The listing is recursive, so a playlist in a subfolder is found too, and its song
        // entries resolve against that subfolder.
        String as[] = FileSystem.listFilesRecursive(FileSystem.musicDirectory);
        Vector vector = new Vector();
        for(int i = 0; i < as.length; i++)
            if(isPlaylistFile(as[i]))
                vector.addElement(as[i]);

        String as1[] = new String[vector.size()];
        vector.copyInto(as1);
        // The sort works on display names, not paths, so underscores and the .m3u suffix do not
        // affect the order.
        return sortByDisplayName(as1);
    }

    /**
     * Builds the list of target playlists offered when adding songs. It drops the reserved
     * playlist and the source path, comparing the source path case-insensitively, and keeps the
     * order of listPlaylists.
     */
    private static String[] listPlaylistsExcept(String s) throws Exception
    {
        String as[] = listPlaylists();
        Vector vector = new Vector();
        for(int i = 0; i < as.length; i++)
            if(!isAllMyMusic(as[i]) && !as[i].equalsIgnoreCase(s))
                vector.addElement(as[i]);

        String as1[] = new String[vector.size()];
        vector.copyInto(as1);
        return as1;
    }

    /**
     * Matches only the full path musicDirectory + AllMyMusic.m3u, ignoring case, so a file with
     * that name inside a subfolder is an ordinary playlist.
     */
    private static boolean isAllMyMusic(String s)
    {
        return s.equalsIgnoreCase((new StringBuffer()).append(FileSystem.musicDirectory).append("AllMyMusic.m3u").toString());
    }

    /**
     * The reserved path maps to the localised reserved name. Any other path becomes its file name
     * with the .m3u suffix removed and underscores turned into spaces. For example, a file named
     * Road_Trip.m3u is shown as Road Trip.
     */
    public static String getDisplayName(String s)
    {
        if(isAllMyMusic(s))
            return PageTemplates.DEFAULT.getAllMyMusicName();
        String s1 = FileSystem.getFileName(s);
        // The suffix is stripped only when present, so a non-playlist path keeps its extension in
        // the returned name.
        if(isPlaylistFile(s))
            s1 = s1.substring(0, s1.length() - ".m3u".length());
        return s1.replace('_', ' ');
    }

    /**
     * Returns display names for the given paths plus one extra trailing label. Index k of the
     * result matches index k of the input, and the last slot holds s exactly as given. The
     * add-to-playlist screens rely on this when they pair each label with its path and treat the
     * last row as the create-new entry.
     */
    public static String[] appendDisplayName(String as[], String s)
    {
        String as1[] = new String[as.length + 1];
        for(int i = 0; i < as.length; i++)
            as1[i] = getDisplayName(as[i]);

        as1[as.length] = s;
        return as1;
    }

    /**
     * Returns an empty string for empty or whitespace-only input. Otherwise it sanitises the name
     * for use as a file name. When sanitising changes the length, the result is the display form
     * of the sanitised name; when the length is unchanged, the input is returned as it was.
     */
    public static String normalizeName(String s)
    {
        if(s.length() == 0)
            return "";
        if(s.trim().length() == 0)
            return "";
        String s1 = FileSystem.sanitizeFileName(s);
        // Only a change in length switches to the sanitised form. Passing it through
        // getDisplayName converts underscores back to spaces, the same way stored names are shown.
        if(s1.length() != s.length())
            return getDisplayName((new StringBuffer()).append(FileSystem.musicDirectory).append(s1).toString());
        else
            return s;
    }

    /**
     * Returns the .m3u file name to create, or null after showing an alert. The checks run in
     * order, and the first failure decides which alert is shown: missing name, invalid characters,
     * clash with the reserved name, then clash with an existing file. The array holds the existing
     * playlist paths.
     */
    public static String validateName(String s, String as[])
    {
        String s1 = normalizeName(s);
        // An empty result from normalizeName covers both an empty input and a whitespace-only one.
        if(s1.equalsIgnoreCase(""))
        {
            JukeBox.m_this.showAlert(PageTemplates.DEFAULT.getMissingNameTitle(), PageTemplates.DEFAULT.getMissingNameText(), PageTemplates.getTimeoutDelay());
            return null;
        }
        // The test ignores case, so a name that only needed different capitalisation still passes.
        // Any name that sanitising altered is refused rather than silently renamed.
        if(!s.equalsIgnoreCase(s1))
        {
            JukeBox.m_this.showAlert(PageTemplates.DEFAULT.getInvalidNameTitle(), PageTemplates.DEFAULT.getInvalidNameText(), PageTemplates.getTimeoutDelay());
            return null;
        }
        // Refusing the reserved display name keeps it unique in the list, which sortByDisplayName
        // depends on when it pins that name first.
        if(s.equalsIgnoreCase(PageTemplates.DEFAULT.getAllMyMusicName()))
        {
            JukeBox.m_this.showAlert(PageTemplates.DEFAULT.getDuplicateNameTitle(), PageTemplates.DEFAULT.getDuplicateNameText(), PageTemplates.getTimeoutDelay());
            return null;
        }
        // The proposed name is trimmed, sanitised and given the .m3u suffix. It is compared,
        // ignoring case, with only the file-name part of each existing path, so an equal name in
        // another subfolder also counts as a duplicate.
        String s2 = toM3uName(s);
        for(int i = 0; i < as.length; i++)
            if(s2.equalsIgnoreCase(FileSystem.getFileName(as[i])))
            {
                JukeBox.m_this.showAlert(PageTemplates.DEFAULT.getDuplicateNameTitle(), PageTemplates.DEFAULT.getDuplicateNameText(), PageTemplates.getTimeoutDelay());
                return null;
            }

        // Produces the same value as the duplicate check above.
        return toM3uName(s);
    }

    /**
     * Reads the whole file, splits it into lines, picks out the #guid=, #changeflag= and
     * #syncflag= headers and keeps every other non-empty line not starting with # as a song entry.
     * For the reserved playlist it may rebuild the entries from the song cache. It writes the file
     * back when anything was rebuilt or a header was missing.
     */
    private Playlist(String s) throws Exception
    {
        // Collects the decoded lines before headers and songs are separated.
        Vector vector = new Vector();
        path = s;
        displayName = getDisplayName(s);
        reserved = isAllMyMusic(s);
        FileConnection fileconnection = null;
        InputStream inputstream = null;
        try
        {
            fileconnection = FileSystem.openConnection(s);
            inputstream = fileconnection.openInputStream();
            // The buffer is sized from fileSize(), so the whole file is held in memory at once. An
            // empty file gives a zero-length buffer and no song entries.
            byte abyte0[] = new byte[(int)fileconnection.fileSize()];
            int j;
            // A single read may return fewer bytes than asked for, so the offset advances by the
            // count actually read until the buffer is full. A -1 before that point ends the
            // constructor with an IOException.
            for(int i = 0; i < abyte0.length; i += j)
            {
                if((j = inputstream.read(abyte0, i, abyte0.length - i)) == -1)
                    throw new IOException((new StringBuffer()).append("Playlist.Playlist saw premature EOF ").append(abyte0.length).append(" ").append(i).toString());
            }

            int k;
            // Lines end at either LF or CR, and setting l to k + 1 steps past the terminator. For
            // the bytes a CR LF b, the first line is a (k = 1); the LF at index 2 gives k == l and
            // is skipped; the last line is b. CRLF files therefore produce no blank entries.
            for(int l = 0; l < abyte0.length; l = k + 1)
            {
                for(k = l; k < abyte0.length && abyte0[k] != 10 && abyte0[k] != 13; k++);
                if(k > l)
                {
                    String s1;
                    try
                    {
                        // Each line is decoded as UTF-8. If that decoding throws, the platform
                        // default charset is used instead, so a line is never lost to an encoding
                        // error.
                        s1 = new String(abyte0, l, k - l, "UTF-8");
                    }
                    catch(Exception _ex)
                    {
                        s1 = new String(abyte0, l, k - l);
                    }
                    vector.addElement(s1);
                }
            }

        }
        finally
        {
            // Errors from either close are swallowed so they cannot hide an exception from the
            // read. The empty catches also absorb the exception raised when opening failed before
            // the stream existed.
            try
            {
                inputstream.close();
            }
            catch(Exception _ex) { }
            try
            {
                fileconnection.close();
            }
            catch(Exception _ex) { }
        }
        // Each header keeps its last occurrence in the file. Other lines starting with # are
        // neither stored nor written back by save.
        String s2 = null;
        String s3 = null;
        String s4 = null;
        Vector vector1 = new Vector();
        for(int i1 = 0; i1 < vector.size(); i1++)
        {
            String s5 = (String)vector.elementAt(i1);
            if(s5.startsWith("#guid="))
                s2 = s5;
            if(s5.startsWith("#changeflag="))
                s3 = s5;
            if(s5.startsWith("#syncflag="))
                s4 = s5;
            if(!s5.startsWith("#") && s5.length() != 0)
                vector1.addElement(s5);
        }

        songs = new String[vector1.size()];
        vector1.copyInto(songs);
        // Set when the file on disk must be rewritten at the end of construction.
        boolean flag = false;
        // The reserved playlist is rebuilt from the song cache whenever the file and the cache disagree
        if(reserved)
        {
            // Cache entries found from the file are split into KZI songs and the rest. The first
            // list of each pair holds the cache objects, and the second holds the raw file entries
            // in the same order. The two later lists collect cached songs that the file does not
            // mention.
            Vector vector2 = new Vector();
            Vector vector3 = new Vector();
            Vector vector4 = new Vector();
            Vector vector5 = new Vector();
            Vector vector6 = new Vector();
            Vector vector7 = new Vector();
            for(int i2 = 0; i2 < songs.length; i2++)
            {
                UrlHelper fasong;
                // Entries resolve against the music directory, which is the reserved file's own
                // folder. An entry with no cache match goes into none of the lists, so it
                // disappears if the list is rebuilt.
                if((fasong = JukeBox.m_this.m_songCache.findSong(songs[i2], FileSystem.musicDirectory)) != null)
                {
                    if(UrlHelper.isKziFile(fasong.filePath))
                    {
                        vector2.addElement(fasong);
                        vector3.addElement(songs[i2]);
                    }
                    else
                    {
                        vector4.addElement(fasong);
                        vector5.addElement(songs[i2]);
                    }
                }
            }

            UrlHelper afasong[];
            int j2;
            // The full cache is scanned only when it holds more songs than the file matched.
            // Membership uses Vector.contains, which compares with equals.
            if((j2 = (afasong = JukeBox.m_this.m_songCache.getSongs()).length - vector2.size() - vector4.size()) > 0)
            {
                for(int k2 = 0; k2 < afasong.length; k2++)
                    if(UrlHelper.isKziFile(afasong[k2].filePath))
                    {
                        if(!vector2.contains(afasong[k2]))
                            vector6.addElement(afasong[k2]);
                    }
                    else
                    if(!vector4.contains(afasong[k2]))
                        vector7.addElement(afasong[k2]);

            }
            // The number of cache songs missing from the file plus the number of file entries with
            // no cache match. For example, a file of 5 entries with 4 matches and a cache of 6
            // songs gives 2 and 1, so the list is rebuilt. Only when both are zero is the file
            // left as it is.
            int l2 = vector6.size() + vector7.size();
            int i3 = songs.length - vector2.size() - vector4.size();
            if(l2 != 0 || i3 != 0)
            {
                flag = true;
                Vector vector8 = new Vector();
                // A cache path under the playlist's folder is stored with that folder prefix
                // removed, the same relative form addSong writes. Other paths stay absolute.
                String s6 = FileSystem.getParentPath(s);
                for(int l3 = 0; l3 < vector6.size(); l3++)
                {
                    String s7;
                    if((s7 = ((UrlHelper)vector6.elementAt(l3)).filePath).startsWith(s6))
                        vector8.addElement(s7.substring(s6.length()));
                    else
                        vector8.addElement(s7);
                }

                // The rebuilt order is new KZI songs, the KZI entries already in the file, new
                // non-KZI songs, then the non-KZI entries already in the file. This puts all KZI
                // entries at the front, which showPlaylistModify depends on.
                for(int i4 = 0; i4 < vector2.size(); i4++)
                    vector8.addElement(vector3.elementAt(i4));

                for(int k4 = 0; k4 < vector7.size(); k4++)
                {
                    String s8;
                    if((s8 = ((UrlHelper)vector7.elementAt(k4)).filePath).startsWith(s6))
                        vector8.addElement(s8.substring(s6.length()));
                    else
                        vector8.addElement(s8);
                }

                for(int j5 = 0; j5 < vector4.size(); j5++)
                    vector8.addElement(vector5.elementAt(j5));

                songs = new String[vector8.size()];
                vector8.copyInto(songs);
            }
        }
        // A missing guid is replaced by a new one from JukeBox, a missing change flag becomes 1
        // and a missing sync flag becomes 0. Any missing header forces a save, so the file gains
        // all three headers after its first load.
        if(s2 == null)
            flag = true;
        guid = s2 == null ? JukeBox.m_this.getNextGuid() : s2.substring("#guid=".length());
        if(s3 == null)
            flag = true;
        changeFlag = s3 == null ? "1" : s3.substring("#changeflag=".length());
        if(s4 == null)
            flag = true;
        syncFlag = s4 == null ? "0" : s4.substring("#syncflag=".length());
        if(flag)
            save();
    }

    /**
     * Calls FileSystem.getMusicAvailableSize and ignores the result. It then invokes createFile
     * for the reserved path before listing, and shows the playlists through the browse-playlists
     * template.
     */
    public static void showBrowsePlaylists(String s) throws Exception
    {
        FileSystem.getMusicAvailableSize();
        FileSystem.createFile((new StringBuffer()).append(FileSystem.musicDirectory).append("AllMyMusic.m3u").toString());
        String as[] = listPlaylists();
        new ListCanvas(s, CatalogEntry.parse(PageTemplates.DEFAULT.buildBrowsePlaylists(as)));
    }

    /**
     * Builds the SONGVIEW screen for one playlist. Each row is a PlaySong command followed by
     * softkey triples: remove or delete, then add and move when they apply, then the optional
     * configured softkeys. A playlist with no entries shows a no-music page instead.
     */
    public static void showPlaylist(String s) throws Exception
    {
        // stripParams drops trailing parameters, so only the playlist path is taken. The same
        // parsing in the artist and genre views lets the tabs switch between views of one file.
        String as[] = UrlParams.getParams("PlaylistEditor", UrlParams.stripParams(s), 1);
        // The escaped path is embedded in every command built for this screen.
        String s1 = UrlParams.escapeUrl(as[0]);
        Playlist playlist = new Playlist(as[0]);
        String as1[] = playlist.songs;
        if(as1.length == 0)
        {
            new ListCanvas(s, CatalogEntry.parse(playlist.reserved ? PageTemplates.DEFAULT.buildNoMusicFound(playlist.displayName) : PageTemplates.DEFAULT.buildNoMusicInPlaylist(playlist.displayName)));
            return;
        }
        String as2[] = PageTemplates.DEFAULT.getLibraryTabNames();
        // There are three base attributes. When tab names exist, three more are added for the tab
        // set, the active tab (0, the song view) and a RIGHT link to the artist view.
        Attribute aattribute[] = new Attribute[as2 == null ? 3 : 6];
        aattribute[0] = new Attribute("PAGETITLE", playlist.displayName);
        aattribute[1] = new Attribute("SOFTKEY8", PageTemplates.DEFAULT.getHomeCommand(), "0:HOME");
        aattribute[2] = new Attribute("SOFTKEY9", PageTemplates.DEFAULT.getMmCommand(), "0:MM");
        if(as2 != null)
        {
            aattribute[3] = new Attribute("TABS", as2);
            aattribute[4] = new Attribute("ACTIVETAB", "0");
            aattribute[5] = new Attribute("RIGHT", (new StringBuffer()).append("nopush:ArtistsPlaylistEditor:").append(s1).toString());
        }
        String as3[] = splitSoftKeys();
        // Row arguments take the form path;index, which matches the two parameters playSong and
        // removeSongFromPlaylist read.
        String s2 = (new StringBuffer()).append(s1).append(";").toString();
        String s3 = (new StringBuffer()).append("PlaylistModify:").append(s1).toString();
        String s4 = (new StringBuffer()).append("PlaylistAddSong:").append(s1).append(";").toString();
        String s5 = (new StringBuffer()).append("RemoveSongFromPlaylist:").append(s1).append(";").toString();
        String as4[][] = new String[as1.length][];
        Vector vector = new Vector();
        // Entries are resolved against the playlist's own folder, because that is the folder
        // relative entries were stored against.
        String s6 = FileSystem.getParentPath(as[0]);
        for(int i = 0; i < as1.length; i++)
        {
            UrlHelper fasong;
            // The escaped absolute file path of the cached song, or an empty string when the entry
            // is not in the cache.
            String s7 = (fasong = JukeBox.m_this.m_songCache.findSong(as1[i], s6)) == null ? "" : UrlParams.escapeUrl(fasong.filePath);
            // One Vector is reused for every row and copied into its own array at the end of each
            // iteration.
            vector.removeAllElements();
            vector.addElement("PlaySong");
            // An uncached entry shows its file name between the dashed and italic markers. A
            // KZI-tagged song shows its display name between the upper and lower italic markers.
            // Any other song shows its plain display name.
            vector.addElement(fasong == null ? (new StringBuffer()).append(PageTemplates.getDashedMarker()).append(FileSystem.getFileName(as1[i])).append(PageTemplates.getItalicMarkerI()).toString() : fasong.isKziTagged ? (new StringBuffer()).append(PageTemplates.getItalicMarkerUpper()).append(fasong.displayName).append(PageTemplates.getItalicMarkerLower()).toString() : fasong.displayName);
            vector.addElement((new StringBuffer()).append(s2).append(i).toString());
            vector.addElement("SOFTKEY3");
            // In the reserved playlist the action deletes the song file through SongDelete. In
            // other playlists it only removes the entry at this index.
            vector.addElement(playlist.reserved ? PageTemplates.DEFAULT.getDeleteCommandAlt() : PageTemplates.DEFAULT.getRemoveCommand());
            vector.addElement(playlist.reserved ? (new StringBuffer()).append("SongDelete:").append(s7).toString() : (new StringBuffer()).append(s5).append(i).toString());
            // The add and move softkeys are offered only for cached entries that are not KZI
            // files, and move only when the playlist has more than one entry.
            if(fasong != null && !UrlHelper.isKziFile(as1[i]))
            {
                vector.addElement("SOFTKEY2");
                vector.addElement(PageTemplates.DEFAULT.getAddSongLabel());
                vector.addElement((new StringBuffer()).append(s4).append(s7).toString());
                if(as1.length > 1)
                {
                    vector.addElement("SOFTKEY1");
                    vector.addElement(PageTemplates.DEFAULT.getMoveSongLabel());
                    vector.addElement(s3);
                }
            }
            // Configured softkeys come in triples. The third element of each triple (indices 2, 5,
            // ...) gets the escaped title appended, so a triple key, label, cmd yields key, label,
            // cmd plus the title.
            if(as3.length > 0 && fasong != null)
            {
                String s8 = fasong.title;
                if(s8.length() > 0)
                {
                    String s9 = UrlParams.escapeUrl(s8);
                    for(int j = 0; j < as3.length; j++)
                        vector.addElement((j % 3) != 2 ? as3[j] : (new StringBuffer()).append(as3[j]).append(s9).toString());

                }
            }
            as4[i] = new String[vector.size()];
            vector.copyInto(as4[i]);
        }

        // The playlist is remembered and the scroll position is restored before the screen is
        // shown.
        ViewPosition.rememberPlaylist(as[0]);
        new SongResultScreen(ViewPosition.songPosition(s), new CatalogEntry("SONGVIEW", aattribute, as4));
    }

    /**
     * Builds the ARTISTVIEW screen. It has one heading row per distinct artist, in sorted order,
     * each followed by rows for that artist's songs. Heading rows play or remove the whole artist,
     * and song rows play from their position within the artist.
     */
    public static void showArtistsPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("ArtistsPlaylistEditor", UrlParams.stripParams(s), 1);
        String s1 = UrlParams.escapeUrl(as[0]);
        Playlist playlist = new Playlist(as[0]);
        UrlHelper afasong[];
        if((afasong = playlist.getSongs()).length == 0)
        {
            new ListCanvas(s, CatalogEntry.parse(playlist.reserved ? PageTemplates.DEFAULT.buildNoMusicFound(playlist.displayName) : PageTemplates.DEFAULT.buildNoMusicInPlaylist(playlist.displayName)));
            return;
        }
        String as1[] = PageTemplates.DEFAULT.getLibraryTabNames();
        // When tabs exist, four extra attributes are added: the tab names, active tab 1, LEFT to
        // the song view and RIGHT to the genre view.
        Attribute aattribute[] = new Attribute[as1 == null ? 3 : 7];
        aattribute[0] = new Attribute("PAGETITLE", playlist.displayName);
        aattribute[1] = new Attribute("SOFTKEY8", PageTemplates.DEFAULT.getHomeCommand(), "0:HOME");
        aattribute[2] = new Attribute("SOFTKEY9", PageTemplates.DEFAULT.getMmCommand(), "0:MM");
        if(as1 != null)
        {
            aattribute[3] = new Attribute("TABS", as1);
            aattribute[4] = new Attribute("ACTIVETAB", "1");
            aattribute[5] = new Attribute("LEFT", (new StringBuffer()).append("nopush:PlaylistEditor:").append(s1).toString());
            aattribute[6] = new Attribute("RIGHT", (new StringBuffer()).append("nopush:GenresPlaylistEditor:").append(s1).toString());
        }
        Vector vector = new Vector();
        boolean flag = false;
        // Artist names are de-duplicated case-insensitively with a linear search. All songs with
        // an empty artist name share one localised unknown entry, which is added the first time
        // such a song is met.
        for(int i = 0; i < afasong.length; i++)
            if(!afasong[i].artistName.equalsIgnoreCase(""))
            {
                boolean flag3 = true;
                for(int j = 0; j < vector.size(); j++)
                {
                    if(!afasong[i].artistName.equalsIgnoreCase((String)vector.elementAt(j)))
                        continue;
                    flag3 = false;
                    break;
                }

                if(flag3)
                    vector.addElement(afasong[i].artistName);
            } else
        if(!flag)
        {
            flag = true;
            vector.addElement(PageTemplates.DEFAULT.getUnknownLabel());
        }

        String as2[] = new String[vector.size()];
        vector.copyInto(as2);
        // sortedIndices returns an order for reading as2 without rearranging it, so as2[ai[n]] is
        // the n-th artist alphabetically.
        int ai[] = CharClass.sortedIndices(as2);
        String as3[] = splitSoftKeys();
        // The heading row's argument is path;0;artist, which starts playback at the artist's first
        // song.
        String s2 = (new StringBuffer()).append(s1).append(";").append(0).append(";").toString();
        String s3 = (new StringBuffer()).append(s1).append(";").toString();
        String s4 = (new StringBuffer()).append("ArtistDelete:").append(s1).append(";").toString();
        String s5 = (new StringBuffer()).append("RemoveArtistFromPlaylist:").append(s1).append(";").toString();
        String s6 = (new StringBuffer()).append("PlaylistAddArtist:").append(s1).append(";").toString();
        String s7 = (new StringBuffer()).append("RemoveSongFromPlaylist:").append(s1).append(";").toString();
        String s8 = (new StringBuffer()).append("PlaylistAddSong:").append(s1).append(";").toString();
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        int k = 0;
        // Sized for one heading row per artist plus one row per playlist entry.
        String as4[][] = new String[as2.length + afasong.length][];
        for(int artistIndex = 0; artistIndex < as2.length; artistIndex++)
        {
            // Gives the playlist indices of this artist's songs. This screen passes 0 as the first
            // argument, while playArtist passes the position taken from the command.
            int songIndices[] = UrlHelper.sortedIndicesByArtist(0, as2[ai[artistIndex]], afasong);
            String escapedArtist = UrlParams.escapeUrl(as2[ai[artistIndex]]);
            vector1.removeAllElements();
            vector1.addElement("PlayArtist");
            vector1.addElement((new StringBuffer()).append("\\B").append(as2[ai[artistIndex]]).append("\\b").toString());
            vector1.addElement((new StringBuffer()).append(s2).append(escapedArtist).toString());
            vector1.addElement("SOFTKEY2");
            vector1.addElement(playlist.reserved ? PageTemplates.DEFAULT.getDeleteCommandAlt() : PageTemplates.DEFAULT.getRemoveCommand());
            vector1.addElement(playlist.reserved ? (new StringBuffer()).append(s4).append(escapedArtist).toString() : (new StringBuffer()).append(s5).append(escapedArtist).toString());
            // The add-artist softkey appears as soon as one song of the artist is not KZI-tagged.
            // The loop stops at the first such song.
            for(int l = 0; l < songIndices.length; l++)
            {
                if(afasong[songIndices[l]].isKziTagged)
                    continue;
                vector1.addElement("SOFTKEY1");
                vector1.addElement(PageTemplates.DEFAULT.getAddSongLabel());
                vector1.addElement((new StringBuffer()).append(s6).append(escapedArtist).toString());
                break;
            }

            as4[k] = new String[vector1.size()];
            vector1.copyInto(as4[k]);
            k++;
            for(int songPos = 0; songPos < songIndices.length; songPos++)
            {
                // Uses the track name, or the file name when the track name is empty.
                String songName = afasong[songIndices[songPos]].trackName.length() <= 0 ? afasong[songIndices[songPos]].fileName : afasong[songIndices[songPos]].trackName;
                // Cached songs are indented with the blank spacer, and KZI-tagged ones are also
                // wrapped in the italic markers. Uncached songs are indented and shown between the
                // dashed and italic markers.
                String label = afasong[songIndices[songPos]].isCached() ? afasong[songIndices[songPos]].isKziTagged ? (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(PageTemplates.getItalicMarkerUpper()).append(songName).append(PageTemplates.getItalicMarkerLower()).toString() : (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(songName).toString() : (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(PageTemplates.getDashedMarker()).append(songName).append(PageTemplates.getItalicMarkerI()).toString();
                String escapedPath = UrlParams.escapeUrl(afasong[songIndices[songPos]].filePath);
                vector2.removeAllElements();
                vector2.addElement("PlayArtist");
                vector2.addElement(label);
                // songPos is the position within this artist's song list, the same index
                // playArtist passes back to sortedIndicesByArtist.
                vector2.addElement((new StringBuffer()).append(s3).append(songPos).append(";").append(escapedArtist).toString());
                vector2.addElement("SOFTKEY2");
                vector2.addElement(playlist.reserved ? PageTemplates.DEFAULT.getDeleteCommandAlt() : PageTemplates.DEFAULT.getRemoveCommand());
                // Removal uses the song's index in the whole playlist, songIndices[songPos], not
                // its position under the artist.
                vector2.addElement(playlist.reserved ? (new StringBuffer()).append("SongDelete:").append(escapedPath).toString() : (new StringBuffer()).append(s7).append(songIndices[songPos]).toString());
                if(!afasong[songIndices[songPos]].isKziTagged)
                {
                    vector2.addElement("SOFTKEY1");
                    vector2.addElement(PageTemplates.DEFAULT.getAddSongLabel());
                    vector2.addElement((new StringBuffer()).append(s8).append(escapedPath).toString());
                }
                if(as3.length > 0 && afasong[songIndices[songPos]].title.length() > 0)
                {
                    String escapedId = UrlParams.escapeUrl(afasong[songIndices[songPos]].title);
                    for(int k1 = 0; k1 < as3.length; k1++)
                        vector2.addElement((k1 % 3) != 2 ? as3[k1] : (new StringBuffer()).append(as3[k1]).append(escapedId).toString());

                }
                as4[k] = new String[vector2.size()];
                vector2.copyInto(as4[k]);
                k++;
            }

        }

        ViewPosition.rememberPlaylist(as[0]);
        new ArtistListPage(ViewPosition.artistPosition(s), new CatalogEntry("ARTISTVIEW", aattribute, as4));
    }

    /**
     * Builds the GENREVIEW screen in the same layout as the artist view, but grouped by genre. A
     * song with several genres appears under each of them, and songs with no genre are grouped
     * under the unknown label.
     */
    public static void showGenresPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("GenresPlaylistEditor", UrlParams.stripParams(s), 1);
        String s1 = UrlParams.escapeUrl(as[0]);
        Playlist playlist = new Playlist(as[0]);
        UrlHelper afasong[];
        if((afasong = playlist.getSongs()).length == 0)
        {
            new ListCanvas(s, CatalogEntry.parse(playlist.reserved ? PageTemplates.DEFAULT.buildNoMusicFound(playlist.displayName) : PageTemplates.DEFAULT.buildNoMusicInPlaylist(playlist.displayName)));
            return;
        }
        String as1[] = PageTemplates.DEFAULT.getLibraryTabNames();
        // When tabs exist, three extra attributes are added: the tab names, active tab 2 and a
        // LEFT link back to the artist view.
        Attribute aattribute[] = new Attribute[as1 == null ? 3 : 6];
        aattribute[0] = new Attribute("PAGETITLE", playlist.displayName);
        aattribute[1] = new Attribute("SOFTKEY8", PageTemplates.DEFAULT.getHomeCommand(), "0:HOME");
        aattribute[2] = new Attribute("SOFTKEY9", PageTemplates.DEFAULT.getMmCommand(), "0:MM");
        if(as1 != null)
        {
            aattribute[3] = new Attribute("TABS", as1);
            aattribute[4] = new Attribute("ACTIVETAB", "2");
            aattribute[5] = new Attribute("LEFT", (new StringBuffer()).append("nopush:ArtistsPlaylistEditor:").append(s1).toString());
        }
        Vector vector = new Vector();
        boolean flag = false;
        // Genres are de-duplicated case-insensitively across all songs. The unknown label is added
        // once, when the first song with an empty genre array is met.
        for(int i = 0; i < afasong.length; i++)
            if(afasong[i].genres.length == 0)
            {
                if(!flag)
                {
                    flag = true;
                    vector.addElement(PageTemplates.DEFAULT.getUnknownLabel());
                }
            } else
            {
                for(int j = 0; j < afasong[i].genres.length; j++)
                {
                    boolean flag3 = true;
                    for(int k = 0; k < vector.size(); k++)
                    {
                        if(!afasong[i].genres[j].equalsIgnoreCase((String)vector.elementAt(k)))
                            continue;
                        flag3 = false;
                        break;
                    }

                    if(flag3)
                        vector.addElement(afasong[i].genres[j]);
                }

            }

        String as2[] = new String[vector.size()];
        vector.copyInto(as2);
        int ai[] = CharClass.sortedIndices(as2);
        String as3[] = splitSoftKeys();
        // Because one song can appear under several genres, the number of rows is counted first:
        // one per genre plus the matches for each genre. For example, two genres matching 3 and 2
        // songs give 2 + 5 = 7 rows.
        int l = as2.length;
        for(int i1 = 0; i1 < as2.length; i1++)
            l += UrlHelper.sortedIndicesByGenre(0, as2[ai[i1]], afasong).length;

        String s2 = (new StringBuffer()).append(s1).append(";").append(0).append(";").toString();
        String s3 = (new StringBuffer()).append(s1).append(";").toString();
        String s4 = (new StringBuffer()).append("GenreDelete:").append(s1).append(";").toString();
        String s5 = (new StringBuffer()).append("RemoveGenreFromPlaylist:").append(s1).append(";").toString();
        String s6 = (new StringBuffer()).append("PlaylistAddGenre:").append(s1).append(";").toString();
        String s7 = (new StringBuffer()).append("RemoveSongFromPlaylist:").append(s1).append(";").toString();
        String s8 = (new StringBuffer()).append("PlaylistAddSong:").append(s1).append(";").toString();
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        int j1 = 0;
        String as4[][] = new String[l][];
        for(int genreIndex = 0; genreIndex < as2.length; genreIndex++)
        {
            int songIndices[] = UrlHelper.sortedIndicesByGenre(0, as2[ai[genreIndex]], afasong);
            String escapedGenre = UrlParams.escapeUrl(as2[ai[genreIndex]]);
            vector1.removeAllElements();
            vector1.addElement("PlayGenre");
            vector1.addElement((new StringBuffer()).append("\\B").append(as2[ai[genreIndex]]).append("\\b").toString());
            vector1.addElement((new StringBuffer()).append(s2).append(escapedGenre).toString());
            vector1.addElement("SOFTKEY2");
            vector1.addElement(playlist.reserved ? PageTemplates.DEFAULT.getDeleteCommandAlt() : PageTemplates.DEFAULT.getRemoveCommand());
            vector1.addElement(playlist.reserved ? (new StringBuffer()).append(s4).append(escapedGenre).toString() : (new StringBuffer()).append(s5).append(escapedGenre).toString());
            for(int m = 0; m < songIndices.length; m++)
            {
                if(afasong[songIndices[m]].isKziTagged)
                    continue;
                vector1.addElement("SOFTKEY1");
                vector1.addElement(PageTemplates.DEFAULT.getAddSongLabel());
                vector1.addElement((new StringBuffer()).append(s6).append(escapedGenre).toString());
                break;
            }

            as4[j1] = new String[vector1.size()];
            vector1.copyInto(as4[j1]);
            j1++;
            for(int songPos = 0; songPos < songIndices.length; songPos++)
            {
                // Unlike the artist view, song rows here use the song's display name.
                String songName = afasong[songIndices[songPos]].displayName;
                String label = afasong[songIndices[songPos]].isCached() ? afasong[songIndices[songPos]].isKziTagged ? (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(PageTemplates.getItalicMarkerUpper()).append(songName).append(PageTemplates.getItalicMarkerLower()).toString() : (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(songName).toString() : (new StringBuffer()).append(PageTemplates.getBlankSpacer()).append(PageTemplates.getDashedMarker()).append(songName).append(PageTemplates.getItalicMarkerI()).toString();
                String escapedPath = UrlParams.escapeUrl(afasong[songIndices[songPos]].filePath);
                vector2.removeAllElements();
                vector2.addElement("PlayGenre");
                vector2.addElement(label);
                vector2.addElement((new StringBuffer()).append(s3).append(songPos).append(";").append(escapedGenre).toString());
                vector2.addElement("SOFTKEY2");
                vector2.addElement(playlist.reserved ? PageTemplates.DEFAULT.getDeleteCommandAlt() : PageTemplates.DEFAULT.getRemoveCommand());
                vector2.addElement(playlist.reserved ? (new StringBuffer()).append("SongDelete:").append(escapedPath).toString() : (new StringBuffer()).append(s7).append(songIndices[songPos]).toString());
                if(!afasong[songIndices[songPos]].isKziTagged)
                {
                    vector2.addElement("SOFTKEY1");
                    vector2.addElement(PageTemplates.DEFAULT.getAddSongLabel());
                    vector2.addElement((new StringBuffer()).append(s8).append(escapedPath).toString());
                }
                if(as3.length > 0 && afasong[songIndices[songPos]].title.length() > 0)
                {
                    String escapedId = UrlParams.escapeUrl(afasong[songIndices[songPos]].title);
                    for(int k1 = 0; k1 < as3.length; k1++)
                        vector2.addElement((k1 % 3) != 2 ? as3[k1] : (new StringBuffer()).append(as3[k1]).append(escapedId).toString());

                }
                as4[j1] = new String[vector2.size()];
                vector2.copyInto(as4[j1]);
                j1++;
            }

        }

        ViewPosition.rememberPlaylist(as[0]);
        new PreviewScreen(ViewPosition.genrePosition(s), new CatalogEntry("GENREVIEW", aattribute, as4));
    }

    /**
     * Takes path;index, removes that entry and returns to the previous screen. A non-numeric index
     * throws NumberFormatException before the file is touched.
     */
    public static void removeSongFromPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("RemoveSongFromPlaylist", s, 2);
        String s1 = as[0];
        int i = Integer.parseInt(as[1]);
        Playlist playlist = new Playlist(s1);
        playlist.removeSongAt(i);
        JukeBox.m_this.backUrl();
    }

    /**
     * Takes path;artist and removes the entries chosen by UrlHelper.getUntaggedIndices from that
     * artist's songs, saving once.
     */
    public static void removeArtistFromPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("RemoveArtistFromPlaylist", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByArtist(0, s2, afasong);
        // Index-based removal is safe here because getSongs returns one element per entry, in file
        // order.
        playlist.removeSongsAt(UrlHelper.getUntaggedIndices(ai, afasong));
        JukeBox.m_this.backUrl();
    }

    /**
     * Works like the artist variant, with songs chosen by genre.
     */
    public static void removeGenreFromPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("RemoveGenreFromPlaylist", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByGenre(0, s2, afasong);
        playlist.removeSongsAt(UrlHelper.getUntaggedIndices(ai, afasong));
        JukeBox.m_this.backUrl();
    }

    /**
     * For a playlist whose sync flag is 1, it first invokes createFile for sync.del and queues a
     * playlist record with delete flag 1 carrying the guid, name and change flag. The file is
     * deleted whether or not it was synced.
     */
    public static void deletePlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("DeletePlaylist", s, 1);
        String s1 = as[0];
        Playlist playlist = new Playlist(s1);
        if(playlist.isSynced())
        {
            FileSystem.createFile((new StringBuffer()).append(FileSystem.musicDirectory).append("sync.del").toString());
            SyncQueue syncqueue = new SyncQueue();
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append("<playlist>");
            stringbuffer.append("<guid>").append(XmlEscaper.escapeXml(playlist.guid)).append("</guid>");
            stringbuffer.append("<name>").append(XmlEscaper.escapeXml(playlist.displayName)).append("</name>");
            stringbuffer.append("<changeflag>").append(XmlEscaper.escapeXml(playlist.changeFlag)).append("</changeflag>");
            stringbuffer.append("<deleteflag>").append(XmlEscaper.escapeXml("1")).append("</deleteflag>");
            stringbuffer.append("</playlist>");
            syncqueue.addPlaylist(stringbuffer.toString());
        }
        FileSystem.deleteFile(s1);
        JukeBox.m_this.backUrl();
    }

    /**
     * Takes the old path and the new file name. After renaming, it builds the new full path in the
     * same folder, finds its row in the sorted list and asks JukeBox to update that row.
     */
    public static void renamePlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("RenamePlaylist", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        FileSystem.renameFile(s1, s2);
        String s3 = FileSystem.getParentPath(s1);
        // The index comes from the re-sorted list, because a rename can move the playlist to
        // another position. indexOfPlaylist returns 0 when the path is not found.
        int i = indexOfPlaylist((new StringBuffer()).append(s3).append(s2).toString());
        JukeBox.m_this.modifyLine(i);
        JukeBox.m_this.backUrl();
    }

    /**
     * Invokes createFile for the given path, then refreshes the list row where the new playlist
     * lands in sorted order.
     */
    public static void createPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("CreatePlaylist", s, 1);
        String s1 = as[0];
        FileSystem.createFile(s1);
        int i = indexOfPlaylist(s1);
        JukeBox.m_this.modifyLine(i);
        JukeBox.m_this.backUrl();
    }

    /**
     * Deletes song files, passed as paths. When the reserved playlist is synced, a deletion record
     * is first queued for each song. The songs are then removed from every other playlist, the
     * song cache is invalidated and the files are deleted. The reserved playlist is not edited
     * here; its constructor rebuilds it from the cache the next time it is loaded.
     */
    public static void deleteSongs(String s) throws Exception
    {
        String as[] = UrlParams.getParams("DeleteSongs", s, -1);
        Playlist playlist = new Playlist((new StringBuffer()).append(FileSystem.musicDirectory).append("AllMyMusic.m3u").toString());
        if(playlist.isSynced())
        {
            FileSystem.createFile((new StringBuffer()).append(FileSystem.musicDirectory).append("sync.del").toString());
            SyncQueue syncqueue = new SyncQueue();
            for(int i = 0; i < as.length; i++)
            {
                // The sync record is read from the cache before invalidate and deletion run, while
                // the song's metadata is still available.
                UrlHelper fasong = JukeBox.m_this.m_songCache.getSong(as[i]);
                StringBuffer stringbuffer;
                (stringbuffer = new StringBuffer()).append("<item>");
                stringbuffer.append("<transactionid>").append(XmlEscaper.escapeXml(fasong.title)).append("</transactionid>");
                stringbuffer.append("<trackname>").append(XmlEscaper.escapeXml(fasong.trackName)).append("</trackname>");
                stringbuffer.append("<artistname>").append(XmlEscaper.escapeXml(fasong.artistName)).append("</artistname>");
                stringbuffer.append("<albumname>").append(XmlEscaper.escapeXml(fasong.albumName)).append("</albumname>");
                stringbuffer.append("<genre/>");
                stringbuffer.append("<duration/>");
                stringbuffer.append("<changeflag>").append(XmlEscaper.escapeXml("0")).append("</changeflag>");
                stringbuffer.append("<deleteflag>").append(XmlEscaper.escapeXml("1")).append("</deleteflag>");
                stringbuffer.append("<trackfilename>").append(XmlEscaper.escapeXml(fasong.fileName)).append("</trackfilename>");
                stringbuffer.append("</item>");
                syncqueue.addSong(stringbuffer.toString());
            }

        }
        // Each non-reserved playlist is loaded and rewritten only through removeSongsByName, which
        // matches resolved file paths case-insensitively.
        String as1[] = listPlaylists();
        for(int j = 0; j < as1.length; j++)
            if(!isAllMyMusic(as1[j]))
                (new Playlist(as1[j])).removeSongsByName(as);

        // The cache is invalidated before the files are deleted.
        JukeBox.m_this.m_songCache.invalidate();
        for(int k = 0; k < as.length; k++)
            FileSystem.deleteFile(as[k]);

        JukeBox.m_this.backUrl();
    }

    /**
     * Shows the confirmation page for deleting one playlist, built by the template from the given
     * path.
     */
    public static void showPlaylistDelete(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaylistDelete", s, 1);
        String s1 = as[0];
        new ListCanvas(s, CatalogEntry.parse(PageTemplates.DEFAULT.buildPlaylistDelete(s1)));
    }

    /**
     * Builds the reorder screen. The first countKziSongs() positions are inert rows with command
     * 0. The remaining rows carry nopush:ModifyPlaylist with the escaped path, so only they can be
     * picked to move. This matches the KZI-first order that the reserved rebuild produces.
     */
    public static void showPlaylistModify(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaylistModify", s, 1);
        String s1 = as[0];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", playlist.displayName), new Attribute("BACK", PageTemplates.DEFAULT.getCancelLabel(), "0:back")
        };
        String as1[][] = new String[afasong.length][];
        // countKziSongs() is recounted on each loop test, and its value does not change during the
        // loop.
        for(int i = 0; i < playlist.countKziSongs(); i++)
            as1[i] = new String[] {
                "0", afasong[i].isKziTagged ? (new StringBuffer()).append(PageTemplates.getItalicMarkerUpper()).append(afasong[i].displayName).append(PageTemplates.getItalicMarkerLower()).toString() : afasong[i].displayName
            };

        for(int j = playlist.countKziSongs(); j < afasong.length; j++)
            as1[j] = new String[] {
                "nopush:ModifyPlaylist", afasong[j].isKziTagged ? (new StringBuffer()).append(PageTemplates.getItalicMarkerUpper()).append(afasong[j].displayName).append(PageTemplates.getItalicMarkerLower()).toString() : afasong[j].displayName, UrlParams.escapeUrl(s1)
            };

        ViewPosition.rememberPlaylist(s1);
        new SelectableList(ViewPosition.songPosition(s), new CatalogEntry("PLAYLISTMODIFY", aattribute, as1));
    }

    /**
     * Moves one entry using the source and destination positions that ViewPosition recorded on the
     * reorder screen, keeps the moved song selected, then goes back.
     */
    public static void modifyPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("ModifyPlaylist", s, 1);
        String s1 = as[0];
        Playlist playlist = new Playlist(s1);
        playlist.moveSong(ViewPosition.movedFrom(), ViewPosition.movedTo());
        ViewPosition.selectMovedSong();
        JukeBox.m_this.backUrl();
    }

    /**
     * Plays the whole playlist in file order. A KZI-tagged first song opens the download-complete
     * page with the KZI paths, starting from that song. Otherwise song details are fetched and a
     * playback URL is built.
     */
    public static void playPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlayPlaylist", s, 1);
        String s1 = as[0];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        if(afasong.length == 0)
        {
            JukeBox.m_this.gotoUrl(null, playlist.reserved ? PageTemplates.DEFAULT.buildNoMusicFound(playlist.displayName) : PageTemplates.DEFAULT.buildNoMusicInPlaylist(playlist.displayName));
            return;
        }
        // An identity order 0..n-1; playSong builds a rotated order instead.
        int ai[] = new int[afasong.length];
        for(int k = 0; k < ai.length; k++)
            ai[k] = k;

        if(afasong[ai[0]].isKziTagged)
        {
            // getKziPathsFrom walks the playlist circularly from the first song's index and
            // collects every cached KZI path.
            String s2 = PageTemplates.DEFAULT.buildSongCompleteDownload(afasong[ai[0]].artistName, afasong[ai[0]].trackName, playlist.getKziPathsFrom(ai[0]), playlist.displayName);
            JukeBox.m_this.gotoUrl(null, s2);
            return;
        }

        fetchSongDetails(ai, afasong);
        String s3 = UrlHelper.buildKziPlaybackUrl(ai, afasong);
        // A URL no longer than the Playback: prefix means no song was playable. In that case a
        // popup is added to the popped URL.
        if(s3.length() > "Playback:".length())
        {
            JukeBox.m_this.gotoUrl(null, s3);
            return;
        } else
        {
            String s4 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getNoPlayableTitle()).append("\\b").toString();
            String s5 = PageTemplates.DEFAULT.getNoPlayableText();
            int i = PageTemplates.getMediumDelay();
            // The popup variable is POPUP= followed by tab-separated bold title, text and delay in
            // the delay unit from PageTemplates, ending in a newline. It is URL-escaped into
            // catalogVariable.
            String s6 = (new StringBuffer()).append("POPUP=\t").append(s4).append("\t").append(s5).append("\t").append(i).append("\n").toString();
            JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s6)).toString());
            return;
        }
    }

    /**
     * Takes path;index and plays from that entry to the end, then wraps around to the start. For 5
     * entries and index 2, the order is 2, 3, 4, 0, 1.
     */
    public static void playSong(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaySong", s, 2);
        String s1 = as[0];
        int i = Integer.parseInt(as[1]);
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int j = 0;
        int ai[] = new int[afasong.length];
        for(int k = i; k < ai.length; k++)
            ai[j++] = k;

        for(int l = 0; l < i; l++)
            ai[j++] = l;

        if(afasong[ai[0]].isKziTagged)
        {
            String s2 = PageTemplates.DEFAULT.buildSongCompleteDownload(afasong[ai[0]].artistName, afasong[ai[0]].trackName, playlist.getKziPathsFrom(ai[0]), playlist.displayName);
            JukeBox.m_this.gotoUrl(null, s2);
            return;
        } else
        {
            fetchSongDetails(ai, afasong);
            String s3 = UrlHelper.buildKziPlaybackUrl(ai, afasong);
            if(s3.length() > "Playback:".length())
            {
                JukeBox.m_this.gotoUrl(null, s3);
                return;
            }
            String s4 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getNoPlayableTitle()).append("\\b").toString();
            String s5 = PageTemplates.DEFAULT.getNoPlayableText();
            int i1 = PageTemplates.getMediumDelay();
            String s6 = (new StringBuffer()).append("POPUP=\t").append(s4).append("\t").append(s5).append("\t").append(i1).append("\n").toString();
            JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s6)).toString());
            return;
        }
    }

    /**
     * Takes path;position;artist. The play order comes from sortedIndicesByArtist with that
     * position, and the first index in it decides between the KZI download page and normal
     * playback.
     */
    public static void playArtist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlayArtist", s, 3);
        String s1 = as[0];
        int i = Integer.parseInt(as[1]);
        String s2 = as[2];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByArtist(i, s2, afasong);
        if(afasong[ai[0]].isKziTagged)
        {
            String s3 = PageTemplates.DEFAULT.buildSongCompleteDownload(afasong[ai[0]].artistName, afasong[ai[0]].trackName, playlist.getKziPathsFrom(ai[0]), playlist.displayName);
            JukeBox.m_this.gotoUrl(null, s3);
            return;
        } else
        {
            fetchSongDetails(ai, afasong);
            String s4 = UrlHelper.buildKziPlaybackUrl(ai, afasong);
            if(s4.length() > "Playback:".length())
            {
                JukeBox.m_this.gotoUrl(null, s4);
                return;
            }
            String s5 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getNoPlayableTitle()).append("\\b").toString();
            String s6 = PageTemplates.DEFAULT.getNoPlayableText();
            int j = PageTemplates.getMediumDelay();
            String s7 = (new StringBuffer()).append("POPUP=\t").append(s5).append("\t").append(s6).append("\t").append(j).append("\n").toString();
            JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s7)).toString());
            return;
        }
    }

    /**
     * Takes path;position;genre and works like playArtist, with the order from
     * sortedIndicesByGenre.
     */
    public static void playGenre(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlayGenre", s, 3);
        String s1 = as[0];
        int i = Integer.parseInt(as[1]);
        String s2 = as[2];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByGenre(i, s2, afasong);
        if(afasong[ai[0]].isKziTagged)
        {
            String s3 = PageTemplates.DEFAULT.buildSongCompleteDownload(afasong[ai[0]].artistName, afasong[ai[0]].trackName, playlist.getKziPathsFrom(ai[0]), playlist.displayName);
            JukeBox.m_this.gotoUrl(null, s3);
            return;
        } else
        {
            fetchSongDetails(ai, afasong);
            String s4 = UrlHelper.buildKziPlaybackUrl(ai, afasong);
            if(s4.length() > "Playback:".length())
            {
                JukeBox.m_this.gotoUrl(null, s4);
                return;
            }
            String s5 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getNoPlayableTitle()).append("\\b").toString();
            String s6 = PageTemplates.DEFAULT.getNoPlayableText();
            int j = PageTemplates.getMediumDelay();
            String s7 = (new StringBuffer()).append("POPUP=\t").append(s5).append("\t").append(s6).append("\t").append(j).append("\n").toString();
            JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s7)).toString());
            return;
        }
    }

    /**
     * Builds a name list for the chosen songs and, when there is one, loads a PList from the RTS
     * service URL. If the response has entries, the first is shown in a ListCanvas and the counts
     * are not updated. Otherwise any SSKP value updates the song cache counts. Callers go on to
     * build the playback URL either way.
     */
    private static void fetchSongDetails(int ai[], UrlHelper afasong[]) throws Exception
    {
        String s;
        if((s = UrlHelper.buildNameList(ai, afasong)) != null)
        {
            PListManager plistmanager;
            if((plistmanager = new PListManager(ServiceUrls.getRtsUrl(s))).entries.length > 0)
            {
                new ListCanvas(null, plistmanager.entries[0]);
                return;
            }
            String s1;
            if((s1 = plistmanager.getSskpPl()) != null)
                JukeBox.m_this.m_songCache.setCounts(s1);
        }
    }

    /**
     * Takes song;playlist. It invokes createFile for the target first, so the Playlist constructor
     * then adds any missing headers. It appends the song and shows a playlist-updated popup whose
     * extra field 0:back goes back.
     */
    public static void addSongToPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("AddSongToPlaylist", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        FileSystem.createFile(s2);
        Playlist playlist = new Playlist(s2);
        playlist.addSong(s1);
        String s3 = (new StringBuffer()).append("\\B").append(playlist.displayName).append("\\b").toString();
        String s4 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getPlaylistUpdatedTitle()).append("\\b").toString();
        String s5 = PageTemplates.DEFAULT.formatSongAddedText(s3);
        int i = PageTemplates.getMediumDelay();
        String s6 = (new StringBuffer()).append("POPUP=\t").append(s4).append("\t").append(s5).append("\t").append(i).append("\t").append("0:back").append("\n").toString();
        JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s6)).toString());
    }

    /**
     * Takes source playlist, artist and target playlist. The artist's songs are read from the
     * source and their paths from getPlainFilePaths are appended to the target. The popup text is
     * singular when one path or none was added.
     */
    public static void addArtistToPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("AddArtistToPlaylist", s, 3);
        String s1 = as[0];
        String s2 = as[1];
        String s3 = as[2];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByArtist(0, s2, afasong);
        String as1[] = UrlHelper.getPlainFilePaths(ai, afasong);
        FileSystem.createFile(s3);
        Playlist playlist1 = new Playlist(s3);
        playlist1.addSongs(as1);
        String s4 = (new StringBuffer()).append("\\B").append(playlist1.displayName).append("\\b").toString();
        String s5 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getPlaylistUpdatedTitle()).append("\\b").toString();
        String s6 = as1.length <= 1 ? PageTemplates.DEFAULT.formatSongAddedText(s4) : PageTemplates.DEFAULT.formatSongsAddedText(s4);
        int i = PageTemplates.getMediumDelay();
        String s7 = (new StringBuffer()).append("POPUP=\t").append(s5).append("\t").append(s6).append("\t").append(i).append("\t").append("0:back").append("\n").toString();
        JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s7)).toString());
    }

    /**
     * Takes source playlist, genre and target playlist and works like the artist variant.
     */
    public static void addGenreToPlaylist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("AddGenreToPlaylist", s, 3);
        String s1 = as[0];
        String s2 = as[1];
        String s3 = as[2];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByGenre(0, s2, afasong);
        String as1[] = UrlHelper.getPlainFilePaths(ai, afasong);
        FileSystem.createFile(s3);
        Playlist playlist1 = new Playlist(s3);
        playlist1.addSongs(as1);
        String s4 = (new StringBuffer()).append("\\B").append(playlist1.displayName).append("\\b").toString();
        String s5 = (new StringBuffer()).append("\\B").append(PageTemplates.DEFAULT.getPlaylistUpdatedTitle()).append("\\b").toString();
        String s6 = as1.length <= 1 ? PageTemplates.DEFAULT.formatSongAddedText(s4) : PageTemplates.DEFAULT.formatSongsAddedText(s4);
        int i = PageTemplates.getMediumDelay();
        String s7 = (new StringBuffer()).append("POPUP=\t").append(s5).append("\t").append(s6).append("\t").append(i).append("\t").append("0:back").append("\n").toString();
        JukeBox.m_this.gotoUrl(null, (new StringBuffer()).append(JukeBox.m_this.popUrl()).append(";catalogVariable=").append(UrlParams.escapeUrl(s7)).toString());
    }

    /**
     * While AppState.instance is set, only a refusal page is shown. Otherwise a confirmation is
     * built with a question row, a rebuy warning row for non-audio files, a row of type 10, a No
     * row that goes back, and a confirm row that runs DeleteSongs on the escaped path.
     */
    public static void showSongDelete(String s) throws Exception
    {
        if(AppState.instance != null)
        {
            new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildUnableToDeleteWhilePlaying()));
            return;
        }
        String as[] = UrlParams.getParams("SongDelete", s, 1);
        String s1 = as[0];
        UrlHelper fasong = JukeBox.m_this.m_songCache.getSong(s1);
        String s2 = (new StringBuffer()).append("\\B").append(fasong.displayName).append("\\b").toString();
        boolean flag = UrlHelper.isAudioFile(s1);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getDeleteSongTitle())
        };
        int i = 0;
        // Sized 4 when the file is audio and 5 when the warning row is added, so the counter ends
        // exactly on the last slot.
        String as1[][] = new String[flag ? 4 : 5][];
        as1[i++] = new String[] {
            "5", PageTemplates.DEFAULT.formatDeleteSongQuestion(s2)
        };
        if(!flag)
            as1[i++] = new String[] {
                "5", PageTemplates.DEFAULT.getRebuySongWarning()
            };
        as1[i++] = new String[] {
            "10"
        };
        as1[i++] = new String[] {
            "0", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getNoLabel()).toString(), "back"
        };
        as1[i] = new String[] {
            "nopush:DeleteSongs", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getConfirmDeleteSong()).toString(), UrlParams.escapeUrl(s1)
        };
        new ListCanvas(null, new CatalogEntry("SONGDELETE", aattribute, as1));
    }

    /**
     * Collects the paths of every song by the artist in the given playlist. The rebuy warning
     * appears if any one of them is not an audio file. DeleteSongs receives all paths joined by
     * UrlParams.joinEscaped.
     */
    public static void showArtistDelete(String s) throws Exception
    {
        if(AppState.instance != null)
        {
            new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildUnableToDeleteWhilePlaying()));
            return;
        }
        String as[] = UrlParams.getParams("ArtistDelete", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByArtist(0, s2, afasong);
        String s3 = (new StringBuffer()).append("\\B").append(s2).append("\\b").toString();
        boolean flag = true;
        Vector vector = new Vector();
        for(int i = 0; i < ai.length; i++)
        {
            vector.addElement(afasong[ai[i]].filePath);
            if(!UrlHelper.isAudioFile(afasong[ai[i]].filePath))
                flag = false;
        }

        String as1[] = new String[vector.size()];
        vector.copyInto(as1);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getDeleteArtistTitle())
        };
        int j = 0;
        String as2[][] = new String[flag ? 4 : 5][];
        as2[j++] = new String[] {
            "5", PageTemplates.DEFAULT.formatDeleteArtistQuestion(s3)
        };
        if(!flag)
            as2[j++] = new String[] {
                "5", PageTemplates.DEFAULT.getRebuySongsWarning()
            };
        as2[j++] = new String[] {
            "10"
        };
        as2[j++] = new String[] {
            "0", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getNoLabel()).toString(), "back"
        };
        as2[j] = new String[] {
            "nopush:DeleteSongs", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getConfirmDeleteSongs()).toString(), UrlParams.joinEscaped(as1)
        };
        new ListCanvas(null, new CatalogEntry("ARTISTDELETE", aattribute, as2));
    }

    /**
     * Works like the artist delete confirmation, for every song of a genre.
     */
    public static void showGenreDelete(String s) throws Exception
    {
        if(AppState.instance != null)
        {
            new ListCanvas(null, CatalogEntry.parse(PageTemplates.DEFAULT.buildUnableToDeleteWhilePlaying()));
            return;
        }
        String as[] = UrlParams.getParams("GenreDelete", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByGenre(0, s2, afasong);
        String s3 = (new StringBuffer()).append("\\B").append(s2).append("\\b").toString();
        boolean flag = true;
        Vector vector = new Vector();
        for(int i = 0; i < ai.length; i++)
        {
            vector.addElement(afasong[ai[i]].filePath);
            if(!UrlHelper.isAudioFile(afasong[ai[i]].filePath))
                flag = false;
        }

        String as1[] = new String[vector.size()];
        vector.copyInto(as1);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getDeleteGenreTitle())
        };
        int j = 0;
        String as2[][] = new String[flag ? 4 : 5][];
        as2[j++] = new String[] {
            "5", PageTemplates.DEFAULT.formatDeleteGenreQuestion(s3)
        };
        if(!flag)
            as2[j++] = new String[] {
                "5", PageTemplates.DEFAULT.getRebuySongsWarning()
            };
        as2[j++] = new String[] {
            "10"
        };
        as2[j++] = new String[] {
            "0", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getNoLabel()).toString(), "back"
        };
        as2[j] = new String[] {
            "nopush:DeleteSongs", (new StringBuffer()).append(PageTemplates.SEPARATOR).append(PageTemplates.DEFAULT.getConfirmDeleteSongs()).toString(), UrlParams.joinEscaped(as1)
        };
        new ListCanvas(null, new CatalogEntry("GENREDELETE", aattribute, as2));
    }

    /**
     * Takes playlist;song. It shows the song's track name, or its file name when uncached, and its
     * artist. Below come a prompt, one row per other non-reserved playlist, and a final row that
     * creates a new playlist with the song.
     */
    public static void showPlaylistAddSong(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaylistAddSong", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        String s3 = UrlParams.escapeUrl(s2);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getAddSongTitle()), new Attribute("BACK", PageTemplates.DEFAULT.getCancelLabel(), "0:back")
        };
        UrlHelper fasong;
        // Without a cache entry, the header uses the file name and the artist row is empty.
        String s4 = (fasong = JukeBox.m_this.m_songCache.getSong(s2)) != null ? fasong.trackName : FileSystem.getFileName(s2);
        String s5 = fasong == null ? "" : fasong.artistName;
        String as1[] = listPlaylistsExcept(s1);
        String as2[] = appendDisplayName(as1, PageTemplates.DEFAULT.getNewPlaylistEntry());
        // Row arguments are song;playlist, the order addSongToPlaylist reads.
        String s6 = (new StringBuffer()).append(s3).append(";").toString();
        // Four header rows plus one row per target and the create row. With two other playlists,
        // as2 has 3 labels and as3 has 7 rows: headers at 0 to 3, targets at 4 and 5, and the
        // create row at 6.
        String as3[][] = new String[as2.length + 4][];
        as3[0] = new String[] {
            "5", (new StringBuffer()).append("\\B").append(s4).append("\\b").toString()
        };
        as3[1] = new String[] {
            "0", s5
        };
        as3[2] = new String[] {
            "10"
        };
        as3[3] = new String[] {
            "5", PageTemplates.DEFAULT.getChoosePlaylistForSong()
        };
        int i = 0;
        for(; i < as2.length - 1; i++)
            as3[4 + i] = new String[] {
                "AddSongToPlaylist", as2[i], (new StringBuffer()).append(s6).append(UrlParams.escapeUrl(as1[i])).toString()
            };

        as3[as2.length + 3] = new String[] {
            "PlaylistCreateWithSong", as2[as2.length - 1], s3
        };
        new ListCanvas(s, new CatalogEntry("PLAYLISTADDSONG", aattribute, as3));
    }

    /**
     * The artist version of the add screen. The header shows how many paths would be added. Target
     * rows carry source;artist;target, the order addArtistToPlaylist reads, and the create row
     * carries source;artist.
     */
    public static void showPlaylistAddArtist(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaylistAddArtist", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        String s3 = UrlParams.escapeUrl(s1);
        String s4 = UrlParams.escapeUrl(s2);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getAddSongsTitle()), new Attribute("BACK", PageTemplates.DEFAULT.getCancelLabel(), "0:back")
        };
        String s5 = (new StringBuffer()).append(s3).append(";").append(s4).append(";").toString();
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByArtist(0, s2, afasong);
        String as1[] = UrlHelper.getPlainFilePaths(ai, afasong);
        // The source playlist is excluded as a target along with the reserved one.
        String as2[] = listPlaylistsExcept(s1);
        String as4[] = appendDisplayName(as2, PageTemplates.DEFAULT.getNewPlaylistEntry());
        String as3[][] = new String[as4.length + 4][];
        as3[0] = new String[] {
            "5", PageTemplates.DEFAULT.formatAllSongsBy(as1.length)
        };
        as3[1] = new String[] {
            "0", (new StringBuffer()).append("\\B").append(s2).append("\\b").toString()
        };
        as3[2] = new String[] {
            "10"
        };
        as3[3] = new String[] {
            "5", PageTemplates.DEFAULT.getChoosePlaylistForSongs()
        };
        int i = 0;
        for(; i < as4.length - 1; i++)
            as3[4 + i] = new String[] {
                "AddArtistToPlaylist", as4[i], (new StringBuffer()).append(s5).append(UrlParams.escapeUrl(as2[i])).toString()
            };

        as3[as4.length + 3] = new String[] {
            "PlaylistCreateWithArtist", as4[as4.length - 1], (new StringBuffer()).append(s3).append(";").append(s4).toString()
        };
        new ListCanvas(s, new CatalogEntry("PLAYLISTADDARTIST", aattribute, as3));
    }

    /**
     * The genre version of the add screen, with the same row layout and argument order as the
     * artist version.
     */
    public static void showPlaylistAddGenre(String s) throws Exception
    {
        String as[] = UrlParams.getParams("PlaylistAddGenre", s, 2);
        String s1 = as[0];
        String s2 = as[1];
        String s3 = UrlParams.escapeUrl(s1);
        String s4 = UrlParams.escapeUrl(s2);
        Attribute aattribute[] = {
            new Attribute("PAGETITLE", PageTemplates.DEFAULT.getAddSongsTitle()), new Attribute("BACK", PageTemplates.DEFAULT.getCancelLabel(), "0:back")
        };
        String s5 = (new StringBuffer()).append(s3).append(";").append(s4).append(";").toString();
        Playlist playlist = new Playlist(s1);
        UrlHelper afasong[] = playlist.getSongs();
        int ai[] = UrlHelper.sortedIndicesByGenre(0, s2, afasong);
        String as1[] = UrlHelper.getPlainFilePaths(ai, afasong);
        String as2[] = listPlaylistsExcept(s1);
        String as4[] = appendDisplayName(as2, PageTemplates.DEFAULT.getNewPlaylistEntry());
        String as3[][] = new String[as4.length + 4][];
        as3[0] = new String[] {
            "5", PageTemplates.DEFAULT.formatAllSongsOf(as1.length)
        };
        as3[1] = new String[] {
            "0", (new StringBuffer()).append("\\B").append(s2).append("\\b").toString()
        };
        as3[2] = new String[] {
            "10"
        };
        as3[3] = new String[] {
            "5", PageTemplates.DEFAULT.getChoosePlaylistForSongs()
        };
        int i = 0;
        for(; i < as4.length - 1; i++)
            as3[4 + i] = new String[] {
                "AddGenreToPlaylist", as4[i], (new StringBuffer()).append(s5).append(UrlParams.escapeUrl(as2[i])).toString()
            };

        as3[as4.length + 3] = new String[] {
            "PlaylistCreateWithGenre", as4[as4.length - 1], (new StringBuffer()).append(s3).append(";").append(s4).toString()
        };
        new ListCanvas(s, new CatalogEntry("PLAYLISTADDGENRE", aattribute, as3));
    }

    /**
     * Builds an XML document. The reserved playlist comes first under the fixed name
     * RESERVEDPHONELIST, with full item details and any queued song records. Each other playlist
     * follows with only the transaction id of each item, then any queued playlist records. The
     * document ends with the root element closed.
     */
    public static void syncPlaylists() throws Exception
    {
        FileSystem.getMusicAvailableSize();
        FileSystem.createFile((new StringBuffer()).append(FileSystem.musicDirectory).append("AllMyMusic.m3u").toString());
        // A failure to create the queue is ignored. The queued song and playlist sections are then
        // left out.
        SyncQueue syncqueue = null;
        try
        {
            syncqueue = new SyncQueue();
        }
        catch(Exception _ex) { }
        Playlist playlist = new Playlist((new StringBuffer()).append(FileSystem.musicDirectory).append("AllMyMusic.m3u").toString());
        UrlHelper afasong[] = playlist.getSongs();
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        stringbuffer.append("<root>");
        stringbuffer.append("<playlist>");
        stringbuffer.append("<guid>").append(XmlEscaper.escapeXml(playlist.guid)).append("</guid>");
        // The reserved playlist is sent under a fixed name instead of its localised display name.
        stringbuffer.append("<name>").append(XmlEscaper.escapeXml("RESERVEDPHONELIST")).append("</name>");
        stringbuffer.append("<changeflag>").append(XmlEscaper.escapeXml(playlist.changeFlag)).append("</changeflag>");
        stringbuffer.append("<deleteflag>").append(XmlEscaper.escapeXml("0")).append("</deleteflag>");
        for(int i = 0; i < afasong.length; i++)
        {
            stringbuffer.append("<item>");
            stringbuffer.append("<transactionid>").append(XmlEscaper.escapeXml(afasong[i].title)).append("</transactionid>");
            stringbuffer.append("<trackname>").append(XmlEscaper.escapeXml(afasong[i].trackName)).append("</trackname>");
            stringbuffer.append("<artistname>").append(XmlEscaper.escapeXml(afasong[i].artistName)).append("</artistname>");
            stringbuffer.append("<albumname>").append(XmlEscaper.escapeXml(afasong[i].albumName)).append("</albumname>");
            stringbuffer.append("<genre/>");
            stringbuffer.append("<duration/>");
            stringbuffer.append("<changeflag>").append(XmlEscaper.escapeXml("0")).append("</changeflag>");
            stringbuffer.append("<deleteflag>").append(XmlEscaper.escapeXml("0")).append("</deleteflag>");
            stringbuffer.append("<trackfilename>").append(XmlEscaper.escapeXml(afasong[i].fileName)).append("</trackfilename>");
            stringbuffer.append("</item>");
        }

        if(syncqueue != null)
            stringbuffer.append(syncqueue.joinSongs());
        stringbuffer.append("</playlist>");
        String as[] = listPlaylists();
        for(int j = 0; j < as.length; j++)
            if(!isAllMyMusic(as[j]))
            {
                Playlist playlist1 = new Playlist(as[j]);
                UrlHelper afasong1[] = playlist1.getSongs();
                stringbuffer.append("<playlist>");
                stringbuffer.append("<guid>").append(XmlEscaper.escapeXml(playlist1.guid)).append("</guid>");
                stringbuffer.append("<name>").append(XmlEscaper.escapeXml(playlist1.displayName)).append("</name>");
                stringbuffer.append("<changeflag>").append(XmlEscaper.escapeXml(playlist1.changeFlag)).append("</changeflag>");
                stringbuffer.append("<deleteflag>").append(XmlEscaper.escapeXml("0")).append("</deleteflag>");
                for(int k = 0; k < afasong1.length; k++)
                {
                    stringbuffer.append("<item>");
                    stringbuffer.append("<transactionid>").append(XmlEscaper.escapeXml(afasong1[k].title)).append("</transactionid>");
                    stringbuffer.append("</item>");
                }

                stringbuffer.append("</playlist>");
            }

        if(syncqueue != null)
            stringbuffer.append(syncqueue.joinPlaylists());
        stringbuffer.append("</root>");
        stringbuffer.toString();
        JukeBox.m_this.backUrl();
    }

    /**
     * Resolves every entry against the playlist's folder. Entries missing from the cache become
     * placeholder UrlHelper objects built from the raw entry, so the result always has one element
     * per entry, in file order. The index-based removals rely on this.
     */
    private UrlHelper[] getSongs() throws Exception
    {
        UrlHelper afasong[] = new UrlHelper[songs.length];
        String s = FileSystem.getParentPath(path);
        for(int i = 0; i < afasong.length; i++)
        {
            UrlHelper fasong = JukeBox.m_this.m_songCache.findSong(songs[i], s);
            afasong[i] = fasong == null ? new UrlHelper(songs[i]) : fasong;
        }

        return afasong;
    }

    /**
     * Counts entries whose raw path is a KZI file, wherever they sit in the list.
     */
    private int countKziSongs()
    {
        int i = 0;
        for(int j = 0; j < songs.length; j++)
            if(UrlHelper.isKziFile(songs[j]))
                i++;

        return i;
    }

    /**
     * Removes the entry at one index and saves with the change flag set. An index outside the list
     * removes nothing, but the file is still rewritten.
     */
    private void removeSongAt(int i) throws Exception
    {
        Vector vector = new Vector();
        for(int j = 0; j < songs.length; j++)
            if(j != i)
                vector.addElement(songs[j]);

        songs = new String[vector.size()];
        vector.copyInto(songs);
        changeFlag = "1";
        save();
    }

    /**
     * Keeps every entry whose index is not in ai. Duplicate or out-of-range indices are harmless,
     * and the flag is set and the file saved even when nothing was removed.
     */
    private void removeSongsAt(int ai[]) throws Exception
    {
        Vector vector = new Vector();
        for(int i = 0; i < songs.length; i++)
        {
            boolean flag = false;
            for(int j = 0; j < ai.length; j++)
            {
                if(i != ai[j])
                    continue;
                flag = true;
                break;
            }

            if(!flag)
                vector.addElement(songs[i]);
        }

        songs = new String[vector.size()];
        vector.copyInto(songs);
        changeFlag = "1";
        save();
    }

    /**
     * Matches on each entry's resolved filePath, not the raw entry text, so relative and absolute
     * entries for the same file are both removed. Placeholder objects for uncached entries are
     * compared the same way.
     */
    private void removeSongsByName(String as[]) throws Exception
    {
        UrlHelper afasong[] = getSongs();
        Vector vector = new Vector();
        for(int i = 0; i < songs.length; i++)
        {
            boolean flag = false;
            for(int j = 0; j < as.length; j++)
            {
                if(!afasong[i].filePath.equalsIgnoreCase(as[j]))
                    continue;
                flag = true;
                break;
            }

            if(!flag)
                vector.addElement(songs[i]);
        }

        songs = new String[vector.size()];
        vector.copyInto(songs);
        changeFlag = "1";
        save();
    }

    // Index map that moves the entry at position i to position j
    private int[] computeMove(int i, int j)
    {
        // Starts from the identity map, and the moved block is then shifted. new[l] = old[ai[l]].
        // Moving 1 to 3 in 5 entries gives 0, 2, 3, 1, 4; moving 3 to 1 gives 0, 3, 1, 2, 4. Equal
        // positions leave the identity, and positions outside the list throw
        // ArrayIndexOutOfBoundsException.
        int ai[] = new int[songs.length];
        for(int k = 0; k < songs.length; k++)
            ai[k] = k;

        if(i < j)
        {
            for(int l = i; l < j; l++)
                ai[l] = l + 1;

            ai[j] = i;
        } else
        if(i > j)
        {
            ai[j] = i;
            for(int i1 = j; i1 < i; i1++)
                ai[i1 + 1] = i1;

        }
        return ai;
    }

    private void moveSong(int i, int j) throws Exception
    {
        // The map has to be computed before songs is replaced, because it is sized from the
        // current list.
        int ai[] = computeMove(i, j);
        Vector vector = new Vector();
        // The old order is copied into a Vector, so songs can be reassigned while the old entries
        // are still read through the map.
        for(int k = 0; k < songs.length; k++)
            vector.addElement(songs[k]);

        songs = new String[vector.size()];
        for(int l = 0; l < vector.size(); l++)
            songs[l] = (String)vector.elementAt(ai[l]);

        changeFlag = "1";
        save();
    }

    /**
     * Visits entries circularly starting at index i and keeps cached KZI files. For 4 entries and
     * i = 2, the visit order is 2, 3, 0, 1. An empty list skips the loop, so the modulo never
     * divides by zero.
     */
    private String[] getKziPathsFrom(int i) throws Exception
    {
        Vector vector = new Vector();
        String s = FileSystem.getParentPath(path);
        for(int j = 0; j < songs.length; j++)
        {
            String s1;
            UrlHelper fasong;
            if(UrlHelper.isKziFile(s1 = songs[(j + i) % songs.length]) && (fasong = JukeBox.m_this.m_songCache.findSong(s1, s)) != null)
                vector.addElement(fasong.filePath);
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * A playlist counts as synced only when its sync flag is exactly 1. The deletions use this
     * test to decide whether to queue server records.
     */
    private boolean isSynced()
    {
        return syncFlag.equals("1");
    }

    /**
     * Appends one entry, duplicates included. A path that starts with the playlist's folder is
     * stored relative to it, matching how getSongs and findSong resolve entries against that
     * folder.
     */
    private void addSong(String s) throws Exception
    {
        Vector vector = new Vector();
        for(int i = 0; i < songs.length; i++)
            vector.addElement(songs[i]);

        songs = new String[vector.size() + 1];
        for(int j = 0; j < vector.size(); j++)
            songs[j] = (String)vector.elementAt(j);

        String s1 = FileSystem.getParentPath(path);
        if(s.startsWith(s1))
            songs[vector.size()] = s.substring(s1.length());
        else
            songs[vector.size()] = s;
        changeFlag = "1";
        save();
    }

    /**
     * Appends several entries in the given order, each stored relative or absolute by the same
     * folder-prefix rule as addSong, then saves once.
     */
    private void addSongs(String as[]) throws Exception
    {
        Vector vector = new Vector();
        for(int i = 0; i < songs.length; i++)
            vector.addElement(songs[i]);

        songs = new String[vector.size() + as.length];
        for(int j = 0; j < vector.size(); j++)
            songs[j] = (String)vector.elementAt(j);

        String s = FileSystem.getParentPath(path);
        for(int k = 0; k < as.length; k++)
            if(as[k].startsWith(s))
                songs[k + vector.size()] = as[k].substring(s.length());
            else
                songs[k + vector.size()] = as[k];

        changeFlag = "1";
        save();
    }

    /**
     * Whitespace is trimmed before sanitising, so surrounding spaces never reach the file name.
     */
    private static String toM3uName(String s)
    {
        return (new StringBuffer()).append(FileSystem.sanitizeFileName(s.trim())).append(".m3u").toString();
    }

    // Sorts by display name, with the reserved playlist always first
    private static String[] sortByDisplayName(String as[])
    {
        // The display names are sorted through an index array, so the paths can be reordered to
        // match.
        String as1[] = new String[as.length];
        for(int i = 0; i < as.length; i++)
            as1[i] = getDisplayName(as[i]);

        int ai[] = CharClass.sortedIndices(as1);
        // Slot 0 holds the entry whose display name equals the reserved name, and all other
        // entries fill the slots from 1 in sorted order. validateName refuses that name for user
        // playlists, which keeps the match to the reserved file.
        int k = 1;
        int ai1[] = new int[as1.length];
        for(int j = 0; j < as1.length; j++)
            if(as1[ai[j]].equalsIgnoreCase(PageTemplates.DEFAULT.getAllMyMusicName()))
                ai1[0] = ai[j];
            else
                ai1[k++] = ai[j];

        as1 = new String[as.length];
        for(int l = 0; l < as1.length; l++)
            as1[l] = as[ai1[l]];

        return as1;
    }

    /**
     * Splits the PLAYLISTXIDSOFTKEY variable on tabs, so A, tab, B, tab, C gives A, B, C. A
     * missing variable gives an empty array, which turns the extra softkeys off. The callers read
     * the parts as triples whose third element is a command prefix.
     */
    private static String[] splitSoftKeys()
    {
        Vector vector = new Vector();
        String s;
        if((s = VariableCache.getVariable("PLAYLISTXIDSOFTKEY")) != null)
        {
            int j;
            for(int i = 0; i < s.length(); i = j + 1)
            {
                // With no further tab, the rest of the string is the last part. A trailing tab
                // leaves i equal to the length, so no empty part is added.
                if((j = s.indexOf('\t', i)) == -1)
                {
                    vector.addElement(s.substring(i));
                    break;
                }
                vector.addElement(s.substring(i, j));
            }

        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Returns the row of the given path in the sorted playlist list, comparing case-insensitively,
     * or 0 when it is absent.
     */
    private static int indexOfPlaylist(String s) throws Exception
    {
        String as[] = listPlaylists();
        for(int i = 0; i < as.length; i++)
            if(s.equalsIgnoreCase(as[i]))
                return AppState.instance == null ? i : i + 1; // the playlists page then starts with Now Playing

        return 0;
    }

    /**
     * Truncates the file and writes the three header lines followed by one line per entry, all
     * UTF-8 with LF endings. Anything else read from the original file is not written back.
     * Truncation happens before the output stream opens, so a shorter list cannot leave old bytes
     * behind.
     */
    private void save() throws Exception
    {
        FileConnection fileconnection = null;
        OutputStream outputstream = null;
        try
        {
            fileconnection = FileSystem.openConnection(path);
            fileconnection.truncate(0L);
            outputstream = fileconnection.openOutputStream();
            outputstream.write("#guid=".getBytes("UTF-8"));
            outputstream.write(guid.getBytes("UTF-8"));
            outputstream.write(10);
            outputstream.write("#changeflag=".getBytes("UTF-8"));
            outputstream.write(changeFlag.getBytes("UTF-8"));
            outputstream.write(10);
            outputstream.write("#syncflag=".getBytes("UTF-8"));
            outputstream.write(syncFlag.getBytes("UTF-8"));
            outputstream.write(10);
            for(int i = 0; i < songs.length; i++)
            {
                outputstream.write(songs[i].getBytes("UTF-8"));
                outputstream.write(10);
            }

        }
        finally
        {
            // Both closes run whatever the outcome, with null checks for an open that failed
            // early. Errors from closing are ignored.
            if(outputstream != null)
                try
                {
                    outputstream.close();
                }
                catch(Exception _ex) { }
            if(fileconnection != null)
                try
                {
                    fileconnection.close();
                }
                catch(Exception _ex) { }
        }
    }

    /**
     * The full file path, also used as the base for resolving relative entries.
     */
    private final String path;

    public final String displayName;

    public final boolean reserved;

    /**
     * The sync identifier, read from the #guid= header or newly issued by JukeBox when that header
     * is missing.
     */
    public final String guid;

    /**
     * 1 after any edit or when the header was missing; otherwise the value read from the file. It
     * is sent in sync records.
     */
    private String changeFlag;

    /**
     * 1 marks a playlist known to the sync service. It defaults to 0 when the header is missing.
     */
    private String syncFlag;

    /**
     * Raw entries in file order, each relative to the playlist's folder or absolute. Indices in
     * screen commands refer to positions in this array.
     */
    private String songs[];
}
