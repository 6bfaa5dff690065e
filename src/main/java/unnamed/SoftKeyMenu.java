package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Holds a pending set, filled by addEntry, and the active set shown on the displayable; commands
 * and targets pair up by index.
 */
public final class SoftKeyMenu
{
	private final Displayable	displayable;

	/* Each possible command and target */
	private final Vector			commands		= new Vector();
	private final Vector			targets			= new Vector();

	private final Vector			activeCommands	= new Vector();
	private final Vector			activeTargets	= new Vector();

	public SoftKeyMenu(Displayable displayable)
	{
		this.displayable = displayable;
	}

	/**
	 * Remove the active commands from the displayable and forget all commands
	 * and targets.
	 */
	public final void clear()
	{
		for (int i = 0; i < activeCommands.size(); i++)
		{
			displayable.removeCommand((Command) this.activeCommands.elementAt(i));
		}

		this.commands.removeAllElements();
		this.targets.removeAllElements();

		this.activeCommands.removeAllElements();
		this.activeTargets.removeAllElements();
	}

	/**
	 * Add this command to a temporary set of commands
	 * 
	 * @param command
	 * @param target
	 */
	public final void addEntry(Command command, String target)
	{
		this.commands.addElement(command);
		this.targets.addElement(target);
	}

	public final void addSoftKey(String label, String value)
	{
		// Soft keys added this way are BACK commands with priority 0, so getBackTarget finds them.
		addEntry(new Command(label, Command.BACK, 0), value);
	}

	/**
	 * Add the soft keys defined in the attributes array to the temporary set of
	 * commands.
	 * 
	 * @param attributes
	 */
	public final void loadFromAttributes(Attribute[] attributes)
	{
		// Only SOFTKEY0 to SOFTKEY9 are read; the digit becomes the priority, and entries with
		// fewer than two values are skipped.
		for (int i = 0; i < 10; i++)
		{
			String[] softKey;
			if ((softKey = Attribute.findValues(attributes, "SOFTKEY" + i)) != null)
			{
				if (softKey.length >= 2)
				{
					addEntry(new Command(softKey[0], Command.SCREEN, i), softKey[1]);
				}
			}
		}
	}

	public final void loadFromStrings(String[] strings, int start, int end)
	{
		// Reads name, label, target triples; the bound keeps index + 2 inside the range, and a
		// name in the last two slots is ignored.
		for (int index = start; index < end - 2; index++)
		{
			if (strings[index].startsWith("SOFTKEY"))
			{
				// "SOFTKEY4" gives priority 4; a non-numeric suffix throws NumberFormatException.
				final int priority = Integer.parseInt(strings[index].substring("SOFTKEY".length()));

				addEntry(new Command(strings[index + 1], Command.SCREEN, priority), strings[index + 2]);

				index += 2;
			}
		}

	}

	/**
	 * Return the current target for this command when it is a back command.
	 * 
	 * @param command
	 * @return
	 */
	public final String getBackTarget(Command command)
	{
		if (command.getCommandType() == Command.BACK)
		{
			return getTargetFor(command);
		}

		return null;
	}

	/**
	 * Return the current target for this command, or null when it is not
	 * active.
	 * 
	 * @param command
	 * @return
	 */
	public final String getTargetFor(Command command)
	{
		for (int i = 0; i < this.activeCommands.size(); i++)
		{
			// Compared by identity, so only the Command instance that is active matches.
			if (command == this.activeCommands.elementAt(i))
			{
				return (String) activeTargets.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * Apply the currently defined commands. Only applies the new commands if
	 * they differ from the old ones.
	 */
	public final void apply()
	{
		// When nothing changed, the earlier Command instances stay active and the new ones are
		// dropped, while targets are always taken from the new set.
		if (hasChanges())
		{
			Command spacer1 = null, spacer2 = null;

			// The spacers go in before the old commands are removed and come out after the new
			// ones are added, so the displayable never has no commands during the swap.
			if (Device.needsSpacerKeys())
			{
				spacer1 = new Command("    ", Command.SCREEN, 98);
				spacer2 = new Command("     ", Command.SCREEN, 99);
				this.displayable.addCommand(spacer1);
				this.displayable.addCommand(spacer2);
			}

			// Remove the old commands
			for (int i = this.activeCommands.size() - 1; i >= 0; i--)
			{
				this.displayable.removeCommand((Command) this.activeCommands.elementAt(i));
			}
			this.activeCommands.removeAllElements();

			// Add the current commands
			for (int i = 0; i < this.commands.size(); i++)
			{
				this.activeCommands.addElement(this.commands.elementAt(i));
			}
			for (int i = 0; i < this.activeCommands.size(); i++)
			{
				this.displayable.addCommand((Command) activeCommands.elementAt(i));
			}

			if (spacer1 != null)	// MIDP ignores removeCommand(null); MicroEmulator throws
			{
			this.displayable.removeCommand(spacer2);
			this.displayable.removeCommand(spacer1);
			}
		}

		// The current set is now the active set
		this.commands.removeAllElements();
		this.activeTargets.removeAllElements();
		for (int i = 0; i < this.targets.size(); i++)
		{
			this.activeTargets.addElement(this.targets.elementAt(i));
		}
		this.targets.removeAllElements();
	}

	/**
	 * Return whether the current, potential menu differs from the already
	 * active menu.
	 * 
	 * @return
	 */
	private boolean hasChanges()
	{
		if (this.commands.size() != this.activeCommands.size())
		{
			return true;
		}

		for (int i = 0; i < this.commands.size(); i++)
		{
			Command active = (Command) this.activeCommands.elementAt(i);
			Command pending = (Command) this.commands.elementAt(i);

			// Order matters: the same commands in another order count as a change.
			if (active.getCommandType() != pending.getCommandType() || active.getPriority() != pending.getPriority() || active.getLabel().equals(pending.getLabel()) == false)
			{
				return true;
			}
		}

		return false;
	}

}
