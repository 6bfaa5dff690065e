/*
 * Lets the user text a recommendation link for a song to a phone number and reports whether it was
 * sent. The constructor builds the form, shows it, then busy-waits on the constructing thread
 * until the volatile done flag is set by the OK command with a valid number. sendMessage then runs
 * on that same thread. Command callbacks only switch screens, fill the message field or set done,
 * while back and pause interrupt the waiting thread, which checkInterrupt is polled to notice.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RecommendationForm implements CommandListener, PauseApplication, ItemCommandListener {
	private final String recommendUrl;
	private final String displayText;
	private final String returnUrl;

	private Form form = new PausableForm(Strings.DEFAULT.getTellAFriendTitle());
	/**
	 * Holds up to 15 characters, though isPhoneNumber accepts only exactly 10.
	 */
	private TextField phoneField = new TextField(null, null, 15, TextField.PHONENUMBER);
	private TextField messageField = new TextField(null, null, 100, TextField.ANY);
	private Alert errorAlert = new Alert(Strings.DEFAULT.getErrorTitle(), null, null, AlertType.ERROR);
	private List recipientList = new List(Strings.DEFAULT.getAddMessageTitle(),
			List.IMPLICIT, Strings.DEFAULT.getMessageTexts(), null);

	private final static Command addMessageCommand = new Command("Add Message", Command.ITEM, 1);
	private final static Command selectCommand =
			new Command(Strings.DEFAULT.getSelectLabel(), Command.OK, 1);
	private final static Command backCommand =
			new Command(Strings.DEFAULT.getBackKeyLabel(), Command.BACK, 0);
	private final static Command okCommand =
			new Command(Strings.DEFAULT.getSendLabel(), Command.OK, 1);

	/**
	 * Volatile because the command callback writes it on the UI event thread while the
	 * constructor's loop reads it on the worker thread.
	 */
	private volatile boolean done = false;
	// the navigation thread that waits for Send; interrupted when the form is left
	private final Thread worker = Thread.currentThread();

	static {
		new Command(Strings.DEFAULT.getHomeCommand(), Command.SCREEN, 1);
		new Command(Strings.DEFAULT.getMmCommand(), Command.SCREEN, 2);
	}

	public RecommendationForm(final String url) throws Exception {
		this.returnUrl = url;
		// displayText is the SONGTITLE parameter of the url,
		// recommendUrl is the url without its parameters

		this.displayText = UrlParams.getParamString(url, ";SONGTITLE=", "");

		// drop the parameters
		this.recommendUrl = UrlParams.stripParams(url);

		Log.out.println("m_displayString= " + this.displayText + "   m_recommendUrl = " + this.recommendUrl);

		// Form items end up at index 0 for the title text, 1 for the "To" label, 2 for the phone
		// field and 3 for the Add Message button; commandAction relies on index 3.
		this.form.append(this.displayText);

		final StringItem toItem = new StringItem("To", null);
		this.form.append(toItem);

		this.phoneField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_SHRINK);
		this.form.append(this.phoneField);

		final StringItem addComment =
				new StringItem(null, "Add Message", Item.BUTTON);
		addComment.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE
				| Item.LAYOUT_NEWLINE_AFTER);
		addComment.setDefaultCommand(addMessageCommand);
		addComment.setItemCommandListener(this);
		this.form.append(addComment);

		{
			final SoftKeyMenu menu = new SoftKeyMenu(this.form);
			menu.addEntry(backCommand, null);
			menu.addEntry(okCommand, null);
			menu.apply();
		}

		this.form.addCommand(addMessageCommand);	// MicroEmulator shows no item commands: the form offers the button's too
		this.form.setCommandListener(this);
		this.recipientList.addCommand(backCommand);
		this.recipientList.addCommand(selectCommand);
		this.recipientList.setCommandListener(this);

		JukeBox.m_this.setCurrentDisplayable(this.form);

		// Spins without sleeping until done is set, so the constructor does not return before the
		// message attempt.
		while (!this.done) {
			InterruptibleThread.checkInterrupt();
		}
		this.sendMessage();
	}

	public final void commandAction(
			final Command command,
			final Item item) {
		Log.out.println("Recommendation.commandAction " + command.getLabel());
		if (command == addMessageCommand) {
			this.recipientList.setFitPolicy(List.TEXT_WRAP_ON);
			JukeBox.m_this.setCurrentDisplayable(this.recipientList);
		}
	}

	public final void commandAction(
			final Command command,
			final Displayable displayable) {

		// The form-level Add Message command is routed to the item handler, so both paths show the
		// list.
		if (command == addMessageCommand)
			commandAction(command, (Item) null);
		if (command == selectCommand || command == List.SELECT_COMMAND) {

			// index 9 is the custom message entry
			if (this.recipientList.getSelectedIndex() == 9) {
				final String msg = VariableCache.getVariable("CustomMessage");
				this.messageField.setString(msg != null ? msg : "");
			} else {
				this.messageField.setString(this.recipientList.getString(this.recipientList
						.getSelectedIndex()));
			}

			this.form.append(this.messageField);
			// After appending, the message field is at index 4. Deleting index 3 removes the Add
			// Message button so the field moves into its place, and the matching form command is
			// removed too.
			this.form.delete(3);
			this.form.removeCommand(addMessageCommand);

			JukeBox.m_this.setCurrentDisplayable(this.form);
		}
		if (command == okCommand) {
			// An invalid number shows an alert over the form without setting done, so the worker
			// keeps waiting.
			if (!isPhoneNumber(this.phoneField.getString())) {
				this.errorAlert.setString(Strings.DEFAULT.getInvalidPhoneText());
				Display.getDisplay(JukeBox.m_this).setCurrent(this.errorAlert, this.form);
			} else {

				// Only the custom entry's text is trimmed and remembered, and the next form
				// pre-fills it from the same variable.
				if (this.recipientList.getSelectedIndex() == 9) {
					final String enteredText = this.messageField.getString().trim();
					VariableCache.setVariable("CustomMessage", enteredText);
				}

				this.done = true;
			}
		}

		if (command == backCommand) {
			// Interrupts the waiting constructor, then navigates back, so no message is sent.
			this.worker.interrupt();
			JukeBox.m_this.backUrl();
		}
	}

	private void sendMessage() throws Exception {
		// send the message and show the result
		MessageConnection conn = null;
		String connectionString;
		boolean success = true;
		try {
			// a number given with '+' carries its own country code
			connectionString = (this.phoneField.getString().startsWith("+") ? "sms://" : "sms://1") + this.phoneField.getString();

			conn = (MessageConnection) Connector.open(connectionString);
			final TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);

			msg.setAddress(connectionString);

			// set message and send
			msg.setPayloadText(this.messageField.getString() + "\n" + this.recommendUrl);
			conn.send(msg);
		} catch (final Throwable t) {
			// Any failure, including opening the connection, replaces the form content with the
			// not-sent text, and the success text is then skipped.
			success = false;
			// alert about failure
			this.form.deleteAll();
			final StringItem resultItem = new StringItem(Strings.DEFAULT.getDeliveryCancelledTitle(), Strings.DEFAULT
					.formatNotSentText(this.displayText, this.phoneField.getString()));
			this.form.append(resultItem);
		}

		// Closing happens before the interrupt check, so the connection is released even when the
		// user has left; close errors are ignored.
		if (conn != null) {
			try {
				// completely close connection
				conn.close();
			} catch (final IOException ioe) {
			}
		}
		// left or paused meanwhile: no result is shown (an interrupt is no failed send)
		InterruptibleThread.checkInterrupt();

		if (success) {
			// alert about success
			this.form.deleteAll();
			final StringItem resultItem = new StringItem(Strings.DEFAULT.getDeliveryConfirmedTitle(), Strings.DEFAULT
					.formatSentText(this.displayText, this.phoneField.getString()));
			this.form.append(resultItem);
		}
		// Removing OK and Add Message means the result screen cannot send again.
		this.form.removeCommand(okCommand);
		this.form.removeCommand(addMessageCommand);

		JukeBox.m_this.setCurrentDisplayable(this.form);
	}

	private static boolean isPhoneNumber(final String s) {
		final char chars[] = s.toCharArray();
		// The string must be exactly 10 characters: "5551234567" passes, and a leading '+' counts
		// toward the 10, so "+123456789" passes with nine digits.
		if (chars.length != 10) {
			return false;
		}
		int i = 0;
		if (chars[0] == '+') {
			++i;
		}
		for (; i < chars.length; ++i) {
			if (!Character.isDigit(chars[i])) {
				return false;
			}
		}
		return true;
	}

	public final void pauseApplication() {
		Log.out.println("Recommendation.pauseApplication()");
		// Pushes the original url with an "8:" prefix, then interrupts the waiting constructor.
		JukeBox.m_this.pushUrl("8:" + this.returnUrl);
		this.worker.interrupt();
	}

	// JukeBox.pauseApp asks only the Displayable shown: the form passes the pause on
	private final class PausableForm extends Form implements PauseApplication {
		PausableForm(final String title) {
			super(title);
		}

		public final void pauseApplication() {
			RecommendationForm.this.pauseApplication();
		}
	}
}
