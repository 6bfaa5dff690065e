/*
 * Shows a search text field with buttons for artist, title and combined searches, and turns the
 * chosen one into a navigation url. Each button and its matching form command go through the item
 * commandAction, which rejects empty text with an alert and otherwise calls gotoUrl with the
 * escaped text. Soft-key menu commands navigate through the menu's targets instead. The static
 * searchText keeps the last entry across instances, and pauseApplication pushes a url carrying the
 * current text, which the constructor reads back from its textValue parameter.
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

/*
 * Search screen with one button per search type.
 */
public final class SearchForm
		extends Form implements PauseApplication, CommandListener, ItemCommandListener {
	private final TextField searchField;
	private final static Command cmdFirstSearch =
			new Command(Strings.DEFAULT.getSearchBothLabel(), Command.ITEM, 1);

	private final static Command cmdSecondSearch =
			new Command(Strings.DEFAULT.getSearchArtistsLabel(), Command.ITEM, 1);

	private final static Command cmdThirdSearch =
			new Command(Strings.DEFAULT.getSearchTitlesLabel(), Command.ITEM, 1);

	public final SoftKeyMenu menu;

	// keep the string state, to initialize the search field in case of push
	private static String searchText = "";

	public SearchForm(final String params) throws Exception {
		super(Strings.DEFAULT.getSearchTitle());

		Log.out.println("SearchBrowser2: " + params);
		JukeBox.flashLights(600000);

		// pre-populate the search field
		searchText = UrlParams.getParamString(params, ";textValue=", searchText);

		this.searchField =
				new TextField(Strings.DEFAULT.getSearchForLabel(), searchText, 20, TextField.NON_PREDICTIVE);
		this.searchField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		this.searchField.setItemCommandListener(this);
		this.append(this.searchField);

		{
			final StringItem item = new StringItem(null, Strings.DEFAULT.getSearchArtistsLabel(),
					Item.BUTTON);
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
					| Item.LAYOUT_NEWLINE_AFTER);
			// Buttons appear in the order artists, titles, then both, while the command fields run
			// both, artists, titles.
			item.setDefaultCommand(this.cmdSecondSearch);
			item.setItemCommandListener(this);
			this.append(item);
		}
		{
			final StringItem item = new StringItem(null, Strings.DEFAULT.getSearchTitlesLabel(),
					Item.BUTTON);
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
					| Item.LAYOUT_NEWLINE_AFTER);
			item.setDefaultCommand(this.cmdThirdSearch);
			item.setItemCommandListener(this);
			this.append(item);
		}
		{
			final StringItem item = new StringItem(null, Strings.DEFAULT.getSearchBothLabel(),
					Item.BUTTON);
			item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
					| Item.LAYOUT_NEWLINE_AFTER);
			item.setDefaultCommand(this.cmdFirstSearch);
			item.setItemCommandListener(this);
			this.append(item);
		}

		this.menu = new SoftKeyMenu(this);
		// Each soft-key entry carries a target url that commandAction looks up through
		// menu.getTargetFor.
		this.menu.addEntry(new Command(Strings.DEFAULT.getCancelLabel(), Command.BACK, 0), "0:back");
		this.menu.addEntry(new Command(Strings.DEFAULT.getHomeCommand(), Command.SCREEN, 1), "0:HOME");
		this.menu.addEntry(new Command(Strings.DEFAULT.getMmCommand(), Command.SCREEN, 2), "0:MM");
		this.menu.apply();

		this.addCommand(cmdFirstSearch);	// MicroEmulator shows no item commands: the form offers the buttons' too
		this.addCommand(cmdSecondSearch);
		this.addCommand(cmdThirdSearch);
		this.setCommandListener(this);
		// Checks for an interrupt as the last step before the form is shown.
		InterruptibleThread.checkInterrupt();
		JukeBox.m_this.setCurrentDisplayable(this);
	}

	private String buildPushUrl() {
		String token = null;
		try {
			// The text is trimmed, then escaped. If escaping fails, the raw trimmed text is used
			// and the error is reported, so a url is still returned.
			token = UrlParams.escapeUrl(this.searchField.getString().trim());
		} catch (final IOException e) {
			token = this.searchField.getString().trim();
			Log.out.println("Could not escape URL token: " + token);
			JukeBox.m_this.handleException(e, "SearchBrowser2.get_push_url");
			// and let it proceed with the unescaped token to give the user a chance to
			// do something
		}

		// The result is "0:TS;textValue=" followed by the token, the parameter the constructor
		// reads back.
		return "0:TS;textValue=" + token;
	}

	public final void pauseApplication() {
		JukeBox.m_this.pushUrl(buildPushUrl());
	}

	public final void commandAction(
			final Command command,
			final Displayable displayable) {
		Log.out.println("SearchBrowser2.commandAction " + command.getLabel());
		JukeBox.flashLights();
		// Saves the trimmed text into the shared static field on every command, so back, home and
		// menu commands also keep it.
		this.searchText = this.searchField.getString().trim();
		try {
			// Form-level ITEM commands are the buttons' commands, forwarded to the item handler;
			// menu targets are then checked for every command.
			if (command.getCommandType() == Command.ITEM)
				commandAction(command, (Item) null);
			String target;
			if ((target = this.menu.getTargetFor(command)) != null) {
				JukeBox.m_this.gotoUrl(null, target);
			}
		} catch (final Exception e) {
			JukeBox.m_this.handleException(e, "SearchBrowser2.commandAction " + command.getLabel());
		}
	}

	public final void commandAction(
			final Command command,
			final Item item) {
		Log.out.println("SearchBrowser2.commandAction " + command.getLabel());
		try {
			JukeBox.flashLights();
			this.searchText = this.searchField.getString().trim();
			// Text that is empty after trimming shows an alert and navigates nowhere.
			if (this.searchText.length() == 0) {
				// show an error alert
				JukeBox.m_this.showAlert(
						Strings.DEFAULT.getInvalidSearchTitle(),
						Strings.DEFAULT.getInvalidSearchText(),
						Strings.getTimeoutDelay());
			} else {
				if (command == cmdFirstSearch) {
					// Each search passes the text-restoring url from buildPushUrl and a target
					// made of a search-type prefix, the fixed values 50 and 0, and the escaped
					// text, as "0:Tsxs-50-0-" followed by the escaped text for the combined
					// search.
					JukeBox.m_this.gotoUrl(buildPushUrl(),
							"0:Tsxs-" + 50 + "-" + 0 + "-" + UrlParams.escapeUrl(this.searchText));
				} else if (command == cmdSecondSearch) {
					JukeBox.m_this.gotoUrl(buildPushUrl(),
							"0:Tsas-" + 50 + "-" + 0 + "-" + UrlParams.escapeUrl(this.searchText));
				} else if (command == cmdThirdSearch) {
					JukeBox.m_this.gotoUrl(buildPushUrl(),
							"0:Tsts-" + 50 + "-" + 0 + "-" + UrlParams.escapeUrl(this.searchText));
				}
			}
		} catch (final Exception e) {
			JukeBox.m_this.handleException(e, "SearchBrowser2.commandAction " + command.getLabel());
		}
	}
}
