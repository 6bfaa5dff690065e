/*
 * Asks for a name for a new playlist and, once the name is accepted, goes to an
 * AddArtistToPlaylist URL. That URL carries the source playlist path, the artist, and the new
 * playlist's path in the music directory. The URL's first two tokens supply the path and the
 * artist, and a ;textValue= parameter restores text typed before a pause. Commands from the form,
 * the button item and the soft-key menu all end in gotoUrl.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PlaylistCreateWithArtistForm extends Form implements
        PauseApplication, CommandListener, ItemCommandListener {
    private final TextField m_textField;
    private final StringItem m_actionItem;
    private static final Command selectCommand = new Command(PageTemplates.DEFAULT.getCreatePlaylistLabel(), Command.ITEM, 1);
    public final SoftKeyMenu menu;
    public final String playlistPath;
    public final String artistName;
    /**
     * Existing playlist paths, read once at construction and used to validate the typed name.
     */
    private final String[] playlistPaths;
    /**
     * The URL without its standard parameters, so pauseApplication can append a single fresh
     * ;textValue=.
     */
    private final String baseUrl;

    public PlaylistCreateWithArtistForm(String url) throws Exception {
        super(PageTemplates.DEFAULT.getCreatePlaylistTitle());
        Log.out.println(url);
        // Fewer than two tokens throws IOException. Any extra tokens are escaped and joined back
        // into the second value, artistName.
        String[] params = UrlParams.getParams("PlaylistCreateWithArtist", url, 2);
        playlistPath = params[0];
        artistName = params[1];
        playlistPaths = Playlist.listPlaylists();
        String textValue = UrlParams.getParamString(url, ";textValue=", "");
        this.baseUrl = url != null ? UrlParams.stripParams(url) : url;

        m_textField = new TextField(PageTemplates.DEFAULT.getNewPlaylistNamePrompt(), textValue, 20, TextField.ANY);
        m_textField.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_2);
        m_textField.setItemCommandListener(this);
        append(m_textField);

        m_actionItem = new StringItem(null, PageTemplates.DEFAULT.getCreatePlaylistLabel(), StringItem.BUTTON);
        m_actionItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER
                | Item.LAYOUT_2);
        m_actionItem.setDefaultCommand(selectCommand);
        m_actionItem.setItemCommandListener(this);
        append(m_actionItem);

        menu = new SoftKeyMenu(this);
        menu.addEntry(new Command(PageTemplates.DEFAULT.getCancelLabel(), Command.BACK, 0), "0:back");
        menu.addEntry(new Command(PageTemplates.DEFAULT.getHomeCommand(), Command.SCREEN, 1), "0:HOME");
        menu.addEntry(new Command(PageTemplates.DEFAULT.getMmCommand(), Command.SCREEN, 2), "0:MM");
        menu.apply();

        addCommand(selectCommand);	// MicroEmulator shows no item commands: the form offers the button's too
        setCommandListener(this);
        JukeBox.m_this.setCurrentDisplayable(this);
    }

    // PauseApplication implementation
    public final void pauseApplication() {
        String newName;
        try {
            // Escaping keeps a ';' in the typed name from splitting the pushed URL. If escaping
            // fails, the raw text is pushed and the error is reported.
            newName = UrlParams.escapeUrl(m_textField.getString().trim());
        } catch (IOException e) {
            newName = m_textField.getString().trim();
            Log.out.println("Could not escape URL token: " + newName);
            JukeBox.m_this.handleException(e, "PlaylistCreateWithArtist.pauseApplication");
        }
        JukeBox.m_this.pushUrl(baseUrl + ";textValue=" + newName);
    }

    // CommandListener implementation
    public final void commandAction(Command c, Displayable d) {
        Log.out.println("PlaylistCreateWithArtist.commandAction " + c.getLabel());
        try {
            String href;
            // The form-level select runs the same code as the button's default command.
            if (c == selectCommand)
                commandAction(c, m_actionItem);
            if ((href = menu.getTargetFor(c)) != null)
                JukeBox.m_this.gotoUrl(null, href);
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithArtist.commandAction " + c.getLabel());
        }
    }

    // ItemCommandListener implementation
    public final void commandAction(Command c, Item item) {
        Log.out.println("PlaylistCreateWithArtist.commandAction " + c.getLabel());
        try {
            if (c == selectCommand) {
                String m3uName;
                // A null result means the name was rejected against the existing paths. The field
                // is then replaced with its normalized form so the user can retry; otherwise the
                // result names the new file.
                if ((m3uName = Playlist.validateName(
                        m_textField.getString(), playlistPaths)) == null) {
                    m_textField.setString(Playlist.normalizeName(m_textField.getString()));
                } else {
                    // Each value is escaped separately, so a ';' inside one cannot shift the
                    // tokens.
                    JukeBox.m_this.gotoUrl(null, "AddArtistToPlaylist:"
                            + UrlParams.escapeUrl(playlistPath)
                            + ";" + UrlParams.escapeUrl(artistName)
                            + ";" + UrlParams.escapeUrl(FileSystem.musicDirectory + m3uName));
                }
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithArtist.commandAction " + c.getLabel());
        }
    }
}
