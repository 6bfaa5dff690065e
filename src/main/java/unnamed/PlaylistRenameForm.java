/*
 * Shows a form for renaming one playlist whose path comes from the first PlaylistRename parameter
 * of the url. The name field starts with the ;textValue= parameter when present, otherwise with
 * the playlist's display name. pauseApplication writes the current text back into that parameter,
 * so reopening the form restores it. Submitting from the button or the form command validates the
 * new name against the existing playlist paths. It then either shows a normalized name for another
 * try or navigates to a RenamePlaylist: url carrying the old path and the new name. A soft-key
 * menu offers cancel, HOME and MM targets.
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

public final class PlaylistRenameForm extends Form implements PauseApplication,
        CommandListener, ItemCommandListener {

    private final TextField nameField;

    private final StringItem actionItem;

    /**
     * Shared across instances and matched by identity in both listeners.
     */
    private static final Command submitCommand = new Command(
         PageTemplates.DEFAULT.getRenameCommand(), Command.ITEM, 1);

    public final SoftKeyMenu menu;

    /**
     * The playlist path taken from the url parameters.
     */
    private final String playlistPath;

    /**
     * The paths of the existing playlists.
     */
    public final String[] playlistPaths;

    /**
     * The url of this form without its parameters.
     */
    private final String baseUrl;

    /**
     * Constructor for the playlist rename form.
     */
    public PlaylistRenameForm(final String url) throws Exception {
        // Initialize the form.
        super(PageTemplates.DEFAULT.getRenamePlaylistTitle());

        Log.out.println(url);

        // Collect the playlist name information.
        final String[] initParams = UrlParams.getParams("PlaylistRename", url, 1);
        // Only the first parameter is used: the playlist path, which goes into the rename target
        // and gives the default text.
        playlistPath = initParams[0];
        // The display name is the fallback start text, so a fresh form shows the current name and
        // a resumed one shows what was typed.
        final String textValue = UrlParams.getParamString(url, ";textValue=",
        		Playlist.getDisplayName(playlistPath));
        // A null url keeps baseUrl null; otherwise the parameters are stripped so pauseApplication
        // can append a fresh ;textValue=.
        final String baseUrl1 = url != null ? UrlParams.stripParams(url) : url;
        String[] ids;

        // Read once at construction and reused on every submit.
        ids = Playlist.listPlaylists();
        playlistPaths = ids;

        baseUrl = baseUrl1;
        nameField = new TextField(PageTemplates.DEFAULT.getNewNamePrompt(),
                textValue, 20, TextField.ANY);
        nameField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE
                | Item.LAYOUT_NEWLINE_AFTER);
        nameField.setItemCommandListener(this);
        append(nameField);

        // Setup the submit button
        actionItem = new StringItem(null, PageTemplates.DEFAULT.getRenameButtonLabel(),
                Item.BUTTON);
        actionItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE
                | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        actionItem.setDefaultCommand(submitCommand);
        actionItem.setItemCommandListener(this);
        append(actionItem);
        menu = new SoftKeyMenu(this);
        menu.addEntry(new Command(
                PageTemplates.DEFAULT.getCancelLabel(), Command.BACK,
                0), "0:back");
        menu.addEntry(new Command(PageTemplates.DEFAULT.
                getHomeCommand(), Command.SCREEN, 1), "0:HOME");
        menu.addEntry(new Command(PageTemplates.DEFAULT.getMmCommand(),
                Command.SCREEN, 2), "0:MM");
        menu.apply();
        addCommand(submitCommand);	// MicroEmulator shows no item commands: the form offers the button's too
        setCommandListener(this);
        JukeBox.m_this.setCurrentDisplayable(this);
    }

    // -------------------------------------------------------------------------
    // ------------------------ PauseApplication implementation ----------------
    // -------------------------------------------------------------------------

    public final void pauseApplication() {

        String token;

        // If escaping fails, the unescaped trimmed text goes into the url and the error is
        // reported, so the form is still pushed.
        try {
            token = UrlParams.escapeUrl(nameField.getString().trim());
        } catch (IOException e) {
            token = nameField.getString().trim();
            Log.out.println("Could not escape URL token: "
                     + token);
            JukeBox.m_this.handleException(e,
                "PlaylistRename.pauseApplication");
        }

        JukeBox.m_this.pushUrl(baseUrl + ";textValue="
            + token);
    }

    // -------------------------------------------------------------------------
    // --------------------------- CommandListener interface -------------------
    // -------------------------------------------------------------------------

    public final void commandAction(final Command c, final Displayable d) {
        Log.out.println("PlaylistRename.commandAction "
        		 + c.getLabel());

        try {

            // Submit is forwarded to the item handler; afterwards the menu lookup below runs for
            // every command, submit included.
            if (c == submitCommand)
                commandAction(c, actionItem);
            String action = menu.getTargetFor(c);

            if (action != null) {
                JukeBox.m_this.gotoUrl(null, action);
            }

        } catch (Exception e) {
            JukeBox.m_this.handleException(e,
                "PlaylistRename.commandAction " + c.getLabel());
        }
    }

    // -------------------------------------------------------------------------
    // ----------------------------- ItemCommandListener ---------------------
    // -------------------------------------------------------------------------

    public final void commandAction(final Command c, final Item i) {
        Log.out.println("PlaylistRename.commandAction "
        		 + c.getLabel());

        try {
            if (c == submitCommand) {
                String m3uName = Playlist.validateName(nameField.getString(),
                		playlistPaths);
                // On null no navigation happens: the field shows the normalized text so the user
                // can submit again.
                if (m3uName == null) {
                    nameField
                            .setString(Playlist.normalizeName(nameField.getString()));
                } else {
                    // The old path and the new name are escaped separately and joined by ';'. The
                    // new name is passed alone, without a directory in front of it.
                    JukeBox.m_this
                            .gotoUrl(null, "RenamePlaylist:" +
                            		UrlParams.escapeUrl(playlistPath)
                            		+ ";" + UrlParams.escapeUrl(m3uName));
                }
            }
        } catch (Exception e) {
            JukeBox.m_this.handleException(e,
                "PlaylistRename.commandAction " + c.getLabel());
        }
    }
}
