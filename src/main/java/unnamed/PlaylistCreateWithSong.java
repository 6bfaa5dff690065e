/*
 * Form that asks for a new playlist name and, once the name passes validation against the existing
 * playlists, navigates to an AddSongToPlaylist URL carrying the song and the new playlist path.
 * The constructor takes the song from the URL's parameters, restores any earlier typed text from a
 * textValue parameter, and makes itself the current screen. pauseApplication pushes the stripped
 * URL plus the current text, so reopening that URL restores the field. Both command handlers send
 * the create command to the name check; other commands go to the soft-key menu's targets.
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

public final class PlaylistCreateWithSong extends Form implements PauseApplication, CommandListener, ItemCommandListener {
    private final TextField textField;
    private final StringItem addItem;
    private final String returnUrl;
    public final String songUrl;
    private final String[] playlistPaths;
    public final SoftKeyMenu menu;

    private static final Command selectCommand = new Command(PageTemplates.DEFAULT.getCreatePlaylistLabel(), Command.ITEM, 1);

    public PlaylistCreateWithSong(String url) throws Exception {
        super(PageTemplates.DEFAULT.getCreatePlaylistTitle());
        Log.out.println(url);
        // The first parameter of the incoming URL is the song to add.
        this.songUrl = UrlParams.getParams("PlaylistCreateWithSong", url, 1)[0];
        // Snapshot of existing playlists that validateName checks the new name against; playlists
        // created after this form opens are not in it.
        this.playlistPaths = Playlist.listPlaylists();
        String initText = UrlParams.getParamString(url, ";textValue=", "");
        // returnUrl is the URL after stripParams, so pauseApplication appends its textValue to
        // that rather than to the incoming parameters.
        this.returnUrl = url != null ? UrlParams.stripParams(url) : url;
        // The field accepts any input, at most 20 characters.
        this.textField = new TextField(PageTemplates.DEFAULT.getNewPlaylistNamePrompt(), initText, 20, TextField.ANY);
        this.textField.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
        this.textField.setItemCommandListener(this);
        append(this.textField);
        this.addItem = new StringItem(null, PageTemplates.DEFAULT.getCreatePlaylistLabel(), StringItem.BUTTON);
        this.addItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
        this.addItem.setDefaultCommand(selectCommand);
        this.addItem.setItemCommandListener(this);
        append(this.addItem);
        this.menu = new SoftKeyMenu(this);
        this.menu.addEntry(new Command(PageTemplates.DEFAULT.getCancelLabel(), Command.BACK, 0), "0:back");
        this.menu.addEntry(new Command(PageTemplates.DEFAULT.getHomeCommand(), Command.SCREEN, 1), "0:HOME");
        this.menu.addEntry(new Command(PageTemplates.DEFAULT.getMmCommand(), Command.SCREEN, 2), "0:MM");
        this.menu.apply();
        addCommand(selectCommand);	// MicroEmulator shows no item commands: the form offers the button's too
        setCommandListener(this);
        JukeBox.m_this.setCurrentDisplayable(this);
    }

    @Override
    public final void pauseApplication() {
        String text;
        try {
            // Escaping keeps the typed name from breaking the pushed URL's parameters; if escaping
            // throws, the raw trimmed text is pushed instead.
            text = UrlParams.escapeUrl(this.textField.getString().trim());
        } catch (IOException e) {
            text = this.textField.getString().trim();
            Log.out.println("Could not escape URL token: " + text);
            JukeBox.m_this.handleException(e, "PlaylistCreateWithSong.pauseApplication");
        }
        JukeBox.m_this.pushUrl(this.returnUrl + ";textValue=" + text);
    }

    @Override
    public final void commandAction(Command c, Displayable s) {
        Log.out.println("PlaylistCreateWithSong.commandAction " + c.getLabel());
        try {
            // The form-level copy of the button command is forwarded to the item handler, and
            // execution then still reaches the menu lookup below.
            if (c == selectCommand)
                commandAction(c, addItem);
            String menuUrl = this.menu.getTargetFor(c);
            if (menuUrl != null) {
                JukeBox.m_this.gotoUrl(null, menuUrl);
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithSong.commandAction " + c.getLabel());
        }
    }

    @Override
    public final void commandAction(Command c, Item item) {
        Log.out.println("PlaylistCreateWithSong.commandAction " + c.getLabel());
        try {
            if (c == selectCommand) {
                // A null result means the name was rejected; the field is then rewritten in
                // normalized form for another try and nothing navigates.
                String validName = Playlist.validateName(this.textField.getString(), this.playlistPaths);
                if (validName == null) {
                    this.textField.setString(Playlist.normalizeName(this.textField.getString()));
                } else {
                    // Both the song URL and the full playlist path under the music directory are
                    // escaped so each stays one ;-separated parameter.
                    JukeBox.m_this.gotoUrl(null, "AddSongToPlaylist:" + UrlParams.escapeUrl(this.songUrl) + ";" + UrlParams.escapeUrl(FileSystem.musicDirectory + validName));
                }
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithSong.commandAction " + c.getLabel());
        }
    }
}
