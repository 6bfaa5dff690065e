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
    final private TextField genreField;
    final private StringItem submitItem;

    private static final Command addGenreCommand  = new Command(Strings.DEFAULT.getRepeatLabel(),  Command.ITEM, 1);

    public final SoftKeyMenu commandMenu;
    public final String playlistName;
    public final String playlistId;

    private final String[] genres;
    private final String returnUrl;

    public CreateWithGenrePage(String url)
    throws Exception
    {
        super(Strings.DEFAULT.getStopLabel());
        Log.out.println(url);
        String[] params = UrlParams.getParams("PlaylistCreateWithGenre", url, 2);
        this.playlistName = params[0];
        this.playlistId   = params[1];
        this.genres       = Playlist.listPlaylists();

        final String textValue = UrlParams.getParamString(url, ";textValue=", "");

        this.returnUrl = url != null ? UrlParams.stripParams(url) : url;

        this.genreField = new TextField(Strings.DEFAULT.getRemoveLabel(), textValue, 20, TextField.ANY);
        this.genreField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        this.genreField.setItemCommandListener(this);

        this.append(this.genreField);

        this.submitItem = new StringItem(null, Strings.DEFAULT.getRepeatLabel(), Item.BUTTON);
        this.submitItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        this.submitItem.setDefaultCommand(addGenreCommand);
        this.submitItem.setItemCommandListener(this);

        this.append(this.submitItem);

        this.commandMenu = new SoftKeyMenu(this);
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getDownloadLabel(), Command.BACK, 0), "0:back");
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getHomeCommand(), Command.SCREEN, 1), "0:HOME");
        this.commandMenu.addEntry(new Command(Strings.DEFAULT.getMmCommand(),   Command.SCREEN, 2), "0:MM");
        this.commandMenu.apply();

        addCommand(addGenreCommand);	// MicroEmulator shows no item commands: the form offers the button's too
        super.setCommandListener(this);

        JukeBox.m_this.setCurrentDisplayable(this);
    }

    public final void pauseApplication()
    {
        String fieldString;

        try
        {
            fieldString = UrlParams.escapeUrl(this.genreField.getString().trim());
        }
        catch (IOException e)
        {
            fieldString = this.genreField.getString().trim();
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
            if (c == addGenreCommand)
                commandAction(c, submitItem);
            final String action = this.commandMenu.getTargetFor(c);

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
                String validationMessage = Playlist.validateName(this.genreField.getString(), this.genres);

                if (validationMessage == null)
                {
                    this.genreField.setString(Playlist.normalizeName(this.genreField.getString()));
                }
                else
                {
                    final String action = "AddGenreToPlaylist:"+
                                          UrlParams.escapeUrl(this.playlistName)+";"+
                                          UrlParams.escapeUrl(this.playlistId)+";"+
                                          UrlParams.escapeUrl(FileSystem.musicDirectory+validationMessage);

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
