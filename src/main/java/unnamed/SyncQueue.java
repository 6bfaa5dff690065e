package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class SyncQueue
{
    private String[] songPaths;
    private String[] playlistPaths;

    final private String fileName;

    public SyncQueue()
    throws Exception
    {
        this.fileName = "sync.del";

        final StringBuffer line = new StringBuffer();
        final Vector lines = new Vector();

        {
            FileConnection fc = null;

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

            if (string.startsWith("song="))
            {
                songs.addElement(string.substring("song=".length()));
            }

            if (string.startsWith("playlist="))
            {
                playlists.addElement(string.substring("playlist=".length()));
            }
        }

        this.songPaths = new String[songs.size()];
        songs.copyInto(this.songPaths);

        this.playlistPaths = new String[playlists.size()];
        playlists.copyInto(this.playlistPaths);
    }

    public final void addSong(String arg)
    throws Exception
    {
        final Vector vec = new Vector();

        for (int i = 0; i < this.songPaths.length; i++)
        {
            vec.addElement(this.songPaths[i]);
        }

        this.songPaths = new String[vec.size()+1];

        for (int i = 0; i < vec.size(); i++)
        {
            this.songPaths[i] = (String)vec.elementAt(i);
        }

        this.songPaths[vec.size()] = arg;

        this.save();
    }

    public final void addPlaylist(String arg)
    throws Exception
    {
        final Vector vec = new Vector();

        for (int i = 0; i < this.playlistPaths.length; i++)
        {
            vec.addElement(this.playlistPaths[i]);
        }

        this.playlistPaths = new String[vec.size()+1];

        for (int i = 0; i < vec.size(); i++)
        {
            this.playlistPaths[i] = (String)vec.elementAt(i);
        }

        this.playlistPaths[vec.size()] = arg;

        this.save();
    }

    public final String joinSongs()
    {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.songPaths.length; i++)
        {
            sb.append(this.songPaths[i]);
        }

        return sb.toString();
    }

    public final String joinPlaylists()
    {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.playlistPaths.length; i++)
        {
            sb.append(this.playlistPaths[i]);
        }

        return sb.toString();
    }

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

            for (int i = 0; i < this.songPaths.length; i++)
            {
                out.write("song=".getBytes("UTF-8"));
                out.write(this.songPaths[i].getBytes("UTF-8"));
                out.write('\n');
            }

            for (int i = 0; i < this.playlistPaths.length; i++)
            {
                out.write("playlist=".getBytes("UTF-8"));
                out.write(this.playlistPaths[i].getBytes("UTF-8"));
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
