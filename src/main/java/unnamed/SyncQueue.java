/*
 * Keeps two lists of pending items, songs and playlists. They are stored as a UTF-8 text file
 * named sync.del in the music directory, one 'song=' or 'playlist=' line per item. The constructor
 * loads both lists from that file. Each add call grows its array by one and rewrites the whole
 * file, so memory and file match after every successful add. The join methods concatenate a list
 * with no separator.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class SyncQueue
{
    /**
     * These arrays are replaced as a whole by each add call and are never edited in place; the
     * constructor sets them to empty arrays when the file has no matching lines.
     */
    private String[] songItems;
    private String[] playlistItems;

    final private String fileName;

    public SyncQueue()
    throws Exception
    {
        this.fileName = "sync.del";

        // The line buffer outlives each chunk read, so a line split across two 1024-char reads is
        // still joined correctly.
        final StringBuffer line = new StringBuffer();
        final Vector lines = new Vector();

        {
            FileConnection fc = null;

            // Any exception from opening or reading escapes the constructor. The finally blocks
            // still close the reader, the stream and the connection, and they ignore any failure
            // while closing.
            try
            {
                fc = FileSystem.openConnection(FileSystem.musicDirectory+this.fileName);

                InputStream in = null;
                InputStreamReader isr = null;

                try
                {
                    in = fc.openInputStream();
                    isr = new InputStreamReader(in, "UTF-8");

                    int count;
                    final char[] buf = new char[1024];

                    while ((count = isr.read(buf, 0, buf.length)) != -1)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            // '\r' is dropped and '\n' ends a line, so CRLF and LF files parse
                            // alike. A blank line is stored as an empty string and later matches
                            // neither prefix.
                            if (buf[i] == '\r')
                            {
                                // Strip.
                            }
                            else if (buf[i] == '\n')
                            {
                                lines.addElement(line.toString());
                                line.setLength(0);
                            }
                            else
                            {
                                line.append(buf[i]);
                            }
                        }
                    }

                    // A last line without a trailing newline is still kept; an empty file yields
                    // no lines at all.
                    if (line.length() != 0)
                    {
                        lines.addElement(line.toString());
                    }
                }
                finally
                {
                    if (isr != null)
                    {
                        try
                        {
                            isr.close();
                        }
                        catch (Exception e)
                        {
                            // Nothing.
                        }
                    }

                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception e)
                        {
                            // Nothing.
                        }
                    }
                }
            }
            finally
            {
                if (fc != null)
                {
                    try
                    {
                        fc.close();
                    }
                    catch (Exception e)
                    {
                        // Nothing.
                    }
                }
            }
        }

        final Vector songs = new Vector();
        final Vector playlists = new Vector();

        for (int i = 0; i < lines.size(); i++)
        {
            String string = (String)lines.elementAt(i);

            // Lines with neither prefix are skipped. Only the prefix is cut and the rest is kept
            // verbatim, so 'song=a=b' stores 'a=b'.
            if (string.startsWith("song="))
            {
                songs.addElement(string.substring("song=".length()));
            }

            if (string.startsWith("playlist="))
            {
                playlists.addElement(string.substring("playlist=".length()));
            }
        }

        this.songItems = new String[songs.size()];
        songs.copyInto(this.songItems);

        this.playlistItems = new String[playlists.size()];
        playlists.copyInto(this.playlistItems);
    }

    /**
     * Copies the current songs through a Vector into a new array one slot longer, puts songItem
     * last, then rewrites the file. If save throws, the in-memory array already holds the new
     * item.
     */
    public final void addSong(String songItem)
    throws Exception
    {
        final Vector vec = new Vector();

        for (int i = 0; i < this.songItems.length; i++)
        {
            vec.addElement(this.songItems[i]);
        }

        this.songItems = new String[vec.size()+1];

        for (int i = 0; i < vec.size(); i++)
        {
            this.songItems[i] = (String)vec.elementAt(i);
        }

        this.songItems[vec.size()] = songItem;

        this.save();
    }

    /**
     * Same grow-by-one copy as addSong, applied to the playlist array, followed by a full rewrite.
     */
    public final void addPlaylist(String playlistItem)
    throws Exception
    {
        final Vector vec = new Vector();

        for (int i = 0; i < this.playlistItems.length; i++)
        {
            vec.addElement(this.playlistItems[i]);
        }

        this.playlistItems = new String[vec.size()+1];

        for (int i = 0; i < vec.size(); i++)
        {
            this.playlistItems[i] = (String)vec.elementAt(i);
        }

        this.playlistItems[vec.size()] = playlistItem;

        this.save();
    }

    /**
     * Items are joined with nothing between them, so 'a' and 'b' give 'ab'; an empty list gives an
     * empty string.
     */
    public final String joinSongs()
    {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.songItems.length; i++)
        {
            sb.append(this.songItems[i]);
        }

        return sb.toString();
    }

    public final String joinPlaylists()
    {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.playlistItems.length; i++)
        {
            sb.append(this.playlistItems[i]);
        }

        return sb.toString();
    }

    /**
     * The file is truncated to zero first, so a shorter list leaves no old bytes behind. Every
     * song line is then written before every playlist line, so the line order as loaded is not
     * kept. Each line ends with a single '\n' byte, and the stream is closed before the
     * connection.
     */
    private void save()
    throws Exception
    {
        FileConnection fc = null;
        OutputStream out = null;

        try
        {
            fc = FileSystem.openConnection(FileSystem.musicDirectory+this.fileName);
            fc.truncate(0);

            out = fc.openOutputStream();

            for (int i = 0; i < this.songItems.length; i++)
            {
                out.write("song=".getBytes("UTF-8"));
                out.write(this.songItems[i].getBytes("UTF-8"));
                out.write('\n');
            }

            for (int i = 0; i < this.playlistItems.length; i++)
            {
                out.write("playlist=".getBytes("UTF-8"));
                out.write(this.playlistItems[i].getBytes("UTF-8"));
                out.write('\n');
            }
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                    // Nothing.
                }
            }

            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (Exception e)
                {
                    // Nothing.
                }
            }
        }
    }
}
