/*
 * A form that asks for a new playlist name, then passes an AddGenreToPlaylist action to
 * JukeBox.gotoUrl. That action carries the playlist path and genre name taken from the incoming
 * PlaylistCreateWithGenre URL, plus the new file path in the music directory. The constructor
 * parses the URL, builds the text field, the button and the soft-key menu, and then shows itself.
 * When paused, the page pushes its own URL back with the typed text attached, so it can be rebuilt
 * with that text. Commands from the form and from the button both end in the item handler.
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

public final class CreateWithGenrePage
extends Form
implements PauseApplication, CommandListener, ItemCommandListener
{
    final private TextField nameField;
    final private StringItem submitItem;

    /**
     * One shared instance serves as the button's default command and as a form command, so both
     * paths compare against the same object.
     */
    private static final Command addGenreCommand  = new Command(Strings.DEFAULT.getCreatePlaylistLabel(),  Command.ITEM, 1);

    public final SoftKeyMenu commandMenu;
    public final String playlistPath;
    public final String genreName;

    /**
     * Existing playlists are listed once, at construction; validateName checks the typed name
     * against this list.
     */
    private final String[] playlistPaths;
    private final String returnUrl;

    public CreateWithGenrePage(String url)
    throws Exception
    {
        super(Strings.DEFAULT.getCreatePlaylistTitle());
        Log.out.println(url);
        // getParams is asked for 2 parameters under the PlaylistCreateWithGenre scheme: the first
        // becomes the playlist path, the second the genre name.
        String[] params = UrlParams.getParams("PlaylistCreateWithGenre", url, 2);
        this.playlistPath  = params[0];
        this.genreName     = params[1];
        this.playlistPaths = Playlist.listPlaylists();

        // textValue is present when the page is rebuilt after pauseApplication, and it pre-fills
        // the name; without it the field starts empty.
        final String textValue = UrlParams.getParamString(url, ";textValue=", "");

        // Parameters are stripped here so that pauseApplication can append a fresh textValue
        // without piling up older ones.
        this.returnUrl = url != null ? UrlParams.stripParams(url) : url;

        // The name field accepts at most 20 characters of any kind.
        this.nameField = new TextField(Strings.DEFAULT.getNewPlaylistNamePrompt(), textValue, 20, TextField.ANY);
        this.nameField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        this.nameField.setItemCommandListener(this);

        this.append(this.nameField);

        this.submitItem = new StringItem(null, Strings.DEFAULT.getCreatePlaylistLabel(), Item.BUTTON);
        this.submitItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        this.submitItem.setDefaultCommand(addGenreCommand);
        this.submitItem.setItemCommandListener(this);

        this.append(this.submitItem);

        this.commandMenu = new SoftKeyMenu(this);
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getCancelLabel(), Command.BACK, 0), "0:back");
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getHomeCommand(), Command.SCREEN, 1), "0:HOME");
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getMmCommand(),   Command.SCREEN, 2), "0:MM");
        this.commandMenu.apply();

        addCommand(addGenreCommand);	// MicroEmulator shows no item commands: the form offers the button's too
        super.setCommandListener(this);

        JukeBox.m_this.setCurrentDisplayable(this);
    }

    /**
     * The name is trimmed and URL-escaped so it can sit inside the URL. If escaping fails, the raw
     * trimmed text is used and the error is reported, but the URL is still pushed.
     */
    public final void pauseApplication()
    {
        String fieldString;

        try
        {
            fieldString = UrlParams.escapeUrl(this.nameField.getString().trim());
        }
        catch (IOException e)
        {
            fieldString = this.nameField.getString().trim();
            Log.out.println("Could not escape URL token: "+fieldString);
            JukeBox.m_this.handleException(e, "PlaylistCreateWithGenre.pauseApplication");
        }

        JukeBox.m_this.pushUrl(this.returnUrl+";textValue="+fieldString);
    }

    public final void commandAction(Command c, Displayable d)
    {
        Log.out.println("PlaylistCreateWithGenre.commandAction "+c.getLabel());

        try
        {
            // The form-level copy of the button command is forwarded to the item handler; the
            // soft-key lookup below still runs afterwards.
            if (c == addGenreCommand)
                commandAction(c, submitItem);
            final String action = this.commandMenu.getTargetFor(c);

            // A null target means the command has no soft-key menu entry, so nothing happens.
            if (action == null)
            {
                // Do nothing.
            }
            else
            {
                JukeBox.m_this.gotoUrl(null, action);
            }
        }
        catch (Exception e)
        {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithGenre.commandAction "+c.getLabel());
        }
    }

    public final void commandAction(Command c, Item item)
    {
        Log.out.println("PlaylistCreateWithGenre.commandAction "+c.getLabel());

        try
        {
            if (c == addGenreCommand)
            {
                // A null result keeps the page open. The field is replaced with
                // Playlist.normalizeName's version of the text so the user can try again.
                String m3uName = Playlist.validateName(this.nameField.getString(), this.playlistPaths);

                if (m3uName == null)
                {
                    this.nameField.setString(Playlist.normalizeName(this.nameField.getString()));
                }
                else
                {
                    // Each of the three parameters is escaped on its own, and they are joined with
                    // ';' after the scheme. The third is the music directory followed by the
                    // validated name.
                    final String action = "AddGenreToPlaylist:"+
                                          UrlParams.escapeUrl(this.playlistPath)+";"+
                                          UrlParams.escapeUrl(this.genreName)+";"+
                                          UrlParams.escapeUrl(FileSystem.musicDirectory+m3uName);

                    JukeBox.m_this.gotoUrl(null, action);
                }
            }
        }
        catch (Exception e)
        {
            JukeBox.m_this.handleException(e, "PlaylistCreateWithGenre.commandAction "+c.getLabel());
        }
    }
}
