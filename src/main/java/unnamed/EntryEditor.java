/*
 * Drives a two-mode screen over the owner's list of entries: a TextFlow menu that shows one entry
 * at a time, and a Form whose fields are sent off as a task when saved. showState switches between
 * the menu, the form, and an alert followed by the form. commandAction routes each command, using
 * the shared index to pick the current entry. The form field is set to null on several exit paths,
 * and the back handling checks it before reopening the form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

/**
 * Shows entry changing form.
 */
public final class EntryEditor implements CommandListener, ViewListener {
	private Command cmdBack;
	private Command cmdSave;
	private Command cmdOpen;
	private Command cmdPrev;
	private Command cmdNext;
	private Command cmdEdit;
	private Command cmdRemove;
	private Command cmdDelete;
	private Form form;
	private TextFlow menu;
	private List contactList;
	private TextField uinField;
	private TextField nickField;
	private TextField firstNameField;
	private TextField lastNameField;
	private TextField emailField;
	private TextField infoField;
	private TextField noteField;
	private ChoiceGroup ageGroup;
	private ChoiceGroup genderGroup;
	private ChoiceGroup flagGroup;
	/**
	 * Position of the shown entry in owner.entries; move wraps it around the list size and saving
	 * resets it to 0.
	 */
	private int index;
	private final EntryList owner;

	public EntryEditor(EntryList owner) {
		this.owner = owner;
		cmdSave = new Command(Strings.getString("s6"),
				Command.OK, 1);
		// The priority orders commands of the same type.
		cmdBack = new Command(Strings.getString("4"),
				Jimm.isCancelBack() ? Command.CANCEL : Command.BACK, 2);
		cmdOpen = new Command(Strings.getString("E0"),
				Command.ITEM, 1);
		cmdDelete = new Command(Strings.getString("q1"),
				Command.ITEM, 2);
		cmdNext = new Command(Strings.getString("a"),
				Command.ITEM, 3);
		cmdPrev = new Command(Strings.getString("H4"),
				Command.ITEM, 4);
		cmdEdit = new Command(Strings.getString("f5"),
				Command.ITEM, 6);
		cmdRemove = new Command(Strings.getString("k3"),
				Command.ITEM, 7);
		form = new Form(Strings.getString("8"));
		// Create the form
		uinField = new TextField(Strings.getString("o6"), "", 32, TextField.NUMERIC);
		nickField = new TextField(Strings.getString("54"), "", 32, TextField.ANY);
		firstNameField = new TextField(Strings.getString("I2"), "", 32, TextField.ANY);
		lastNameField = new TextField(Strings.getString("A3"), "", 32, TextField.ANY);
		emailField = new TextField(Strings.getString("i2"), "", 32, TextField.EMAILADDR);
		infoField = new TextField(Strings.getString("r1"), "", 32, TextField.ANY);
		noteField = new TextField(Strings.getString("y3"), "", 32, TextField.ANY);
		// Splitting on '|' gives eight choices, with "---" at index 0; the selected index is saved
		// as text in fields[9].
		ageGroup = new ChoiceGroup(Strings.getString("J0"), Choice.POPUP, ByteUtils
				.split("---|13-17|18-22|23-29|30-39|40-49|50-59|> 60", '|'), null);
		genderGroup = new ChoiceGroup(Strings.getString("33"), Choice.POPUP);
		genderGroup.append(Strings.getString("D2"), null);
		genderGroup.append(Strings.getString("C2"), null);
		genderGroup.append(Strings.getString("M3"),
				null);
		// A MULTIPLE group with a single element works as one checkbox, saved as "1" or "0" in
		// fields[8].
		flagGroup = new ChoiceGroup("", Choice.MULTIPLE);
		flagGroup.append(Strings.getString("m4"), null);
		// Append items to form
		form.append(flagGroup);
		form.append(uinField);
		form.append(nickField);
		form.append(firstNameField);
		form.append(lastNameField);
		form.append(infoField);
		form.append(genderGroup);
		form.append(emailField);
		form.append(noteField);
		form.append(ageGroup);
		form.setCommandListener(this);
		menu = new TextFlow(null);
		menu.setListener(this);
		// A read-only list gets only the open command as primary; an editable one gets back as
		// primary and six entry commands in the menu.
		if (owner.readOnly) {
			menu.addCommand(cmdOpen, GameCanvas.PRIMARY_COMMAND);
		} else {
			menu.addCommand(Screens.backCommand, GameCanvas.PRIMARY_COMMAND);
			menu.addCommand(cmdPrev, GameCanvas.MENU_COMMAND);
			menu.addCommand(cmdNext, GameCanvas.MENU_COMMAND);
			menu.addCommand(cmdOpen, GameCanvas.MENU_COMMAND);
			menu.addCommand(cmdDelete, GameCanvas.MENU_COMMAND);
			menu.addCommand(cmdEdit, GameCanvas.MENU_COMMAND);
			menu.addCommand(cmdRemove, GameCanvas.MENU_COMMAND);
		}
		menu.build();
		// The menu is shown at once but stays empty until showState(1) fills it.
		Screens.show(menu, false);
	}

	// View host
	public final void showState(int stateCode) {
		// Code 1 shows the entry menu, 2 shows the form, and 3 shows an alert that leads to the
		// form; any other code does nothing.
		switch (stateCode) {
		case 1:
			// Show the current entry, or an empty page
			menu.clear();
			if (owner.entries.size() > 0) {
				// With exactly one entry, next and prev are hidden because moving would land on
				// the same entry.
				if (owner.entries.size() == 1) {
					menu.hideCommand(cmdNext);
					menu.hideCommand(cmdPrev);
				}
				menu.beginUpdate();
				Screens.fillEntry(owner.getEntry(index), menu);
				// With index 2 and five entries, the caption ends in " 3/5".
				menu.setCaption(Strings.getString("b5") + " "
						+ Integer.toString(index + 1) + "/"
						+ Integer.toString(owner.entries.size()));
				menu.endUpdate();
			} else {
				menu.beginUpdate();
				menu.setCaption(Strings.getString("b5") + " 0/0");
				menu.appendText(Strings.getString("94") + ": ", 0, 1, -1);
				menu.endUpdate();
			}
			// Back is attached on every entry to state 1, as the secondary command.
			menu.addCommand(cmdBack, GameCanvas.SECONDARY_COMMAND);
			menu.setCommandListener(this);
			menu.showOn(Jimm.display);
			return;
		case 2:
			form.addCommand(cmdSave);
			form.addCommand(cmdBack);
			Jimm.display.setCurrent(form);
			return;
		case 3: {
			form.addCommand(cmdSave);
			form.addCommand(cmdBack);
			Alert alert = new Alert(null, Strings.getString("94"),
					null, null);
			// The alert stays until dismissed, then the form is shown.
			alert.setTimeout(Alert.FOREVER);
			Jimm.display.setCurrent(alert, form);
			return;
		}
		}
	}

	// State helpers
	private void move(boolean isForward) {
		// An empty list has nowhere to move to.
		if (owner.entries.size() == 0) {
			return;
		}
		if (isForward) {
			// Going forward from the last entry wraps to the first; with 3 entries, index 2
			// becomes 0.
			index = (index + 1) % owner.entries.size();
		} else if (index == 0) {
			// Going back from the first entry wraps to the last; with 3 entries, index 0 becomes
			// 2.
			index = owner.entries.size() - 1;
		} else {
			// Here index is at least 1, so the modulo leaves index - 1.
			index = (index - 1) % owner.entries.size();
		}
		showState(1);
	}

	// View events
	public final void onScroll(GameCanvas view, int key, int type) {
		// Only event type 1 moves. LEFT steps back and RIGHT steps forward.
		if (type == 1) {
			// Keys are mapped to game actions, so any key mapped to LEFT or RIGHT steps through
			// entries.
			switch (GameCanvas.getGameAction(key)) {
			case Canvas.LEFT:
				move(false);
				break;
			case Canvas.RIGHT:
				move(true);
				break;
			}
		}
	}

	public final void onAttach(GameCanvas view) {
	}

	public final void onDetach(GameCanvas view) {
	}

	// Command Listener
	public final void commandAction(Command c, Displayable d) {
		if (c == cmdBack) {
			// In the editable view, back from the entry menu opens the edit form instead of
			// leaving, while the form is kept.
			if (Screens.isCurrent(menu)
					&& !owner.readOnly && form != null) {
				showState(2);
				return;
			}
			// Back from the form drops the form and closes every dialog instead of only the
			// current screen.
			if (d == form) {
				form = null;
				Dialogs.closeAll();
				return;
			}
			// Back from the account list keeps the form; every other source drops it before the
			// current screen closes.
			if (d != contactList) {
				form = null;
			}
			Screens.closeCurrent();
			return;
		}
		if (c == cmdSave) {
			// The array order is fixed (number, nick, first, last, email, info, note, gender,
			// flag, age) and is what the task receives.
			index = 0;
			String[] fields = new String[10];
			fields[0] = uinField.getString();
			fields[1] = nickField.getString();
			fields[2] = firstNameField.getString();
			fields[3] = lastNameField.getString();
			fields[4] = emailField.getString();
			fields[5] = infoField.getString();
			fields[6] = noteField.getString();
			fields[7] = Integer.toString(genderGroup.getSelectedIndex());
			fields[8] = flagGroup.isSelected(0) ? "1" : "0";
			fields[9] = Integer.toString(ageGroup.getSelectedIndex());
			ScoreSubmitTask task = new ScoreSubmitTask(owner, fields);
			try {
				Network.submit(task);
			} catch (AppException ex) {
				AppException.toAlert(ex);
				if (ex.fatal) {
					return;
				}
			}
			owner.entries.removeAllElements();
			Storage.save("a7", task, true);
			return;
		}
		if (c == cmdNext) {
			move(true);
			return;
		}
		if (c == cmdPrev) {
			move(false);
			return;
		}
		// Open has two roles: from the entry menu it lists accounts, and from that list it adds
		// the current entry as a contact.
		if (c == cmdOpen && Screens.isCurrent(menu)) {
			// With no accounts, a warning that stays until dismissed is shown and the form is
			// dropped.
			if (ProtocolManager.getAccounts().length == 0) {
				form = null;
				Alert alert = new Alert(Strings.getString("c7"),
						AppException.buildMessage(161, 0),
						null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				ProtocolManager.showAlert(alert);
				return;
			}
			contactList = new List(Strings.getString("f7"), Choice.EXCLUSIVE);
			// Accounts are appended in getAccounts order, so the selected list index maps straight
			// back to an account.
			for (int i = 0; i < ProtocolManager.getAccounts().length; i++) {
				contactList.append(ProtocolManager.getAccounts()[i]
						.getName(), null);
			}
			contactList.addCommand(cmdBack);
			contactList.addCommand(cmdOpen);
			contactList.setCommandListener(this);
			Screens.hide(menu);
			Jimm.display.setCurrent(contactList);
			return;
		}
		if (c == cmdOpen && d == contactList) {
			form = null;
			// Entries are read at slots 1, 24 and 37, so each entry array needs at least 38
			// elements.
			String[] entry = owner.getEntry(index);
			ContactItem item = new ContactItem(-1,
					ProtocolManager.getAccounts()[contactList.getSelectedIndex()]
							.accountId,
					entry[37],
					entry[1], false, false);
			// Option 2 is set only when slot 24 holds exactly "1".
			item.setOption(2, entry[24].equals("1"));
			item.setOption(8, true);
			item.setValue(192, -1);
			Network.addContact(item);
			return;
		}
		if (c == cmdEdit) {
			String[] entry = owner.getEntry(index);
			// The contact is looked up by the value in slot 37 and gets the text from slot 1
			// before the editor opens.
			ContactItem item = ProtocolManager.getContact(entry[37]);
			item.setField(1, entry[1]);
			Screens.hide(menu);
			Screens.editContact(item, null);
			return;
		}
		if (c == cmdRemove) {
			String[] entry = owner.getEntry(index);
			// The menu is hidden after the delete request is made with the entry's slot 37 and
			// slot 1 values.
			Screens.deleteContact(entry[37], entry[1]);
			Screens.hide(menu);
			return;
		}
		if (c == cmdDelete) {
			String[] entry = owner.getEntry(index);
			Screens.archiveContact(entry[37], false);
		}
	}
}
