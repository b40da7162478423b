package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

/**
 * The stack of views with the roster at its bottom, the profile screen and the contact edits.
 */
final class Screens implements CommandListener {
	static final Command backCommand = new Command(Strings.getString("4"), Command.BACK, 1);
	private static final Command saveCommand = new Command(Strings.getString("s6"), Command.SCREEN, 2);
	private static final Screens listener = new Screens();
	private static final Vector stack = new Vector();

	private static String[] ownValues;
	private static ContactItem edited;
	private static TextField nickField;
	private static Displayable afterEdit;

	/**
	 * Puts the view on top of the stack, and on the screen when now is set.
	 */
	static void show(GameCanvas view, boolean now) {
		stack.removeElement(view);
		stack.addElement(view);
		if (now) {
			view.showOn(Jimm.display);
		}
	}

	/**
	 * Takes the view off the stack; if it was on the screen the view below it comes back.
	 */
	static void hide(GameCanvas view) {
		final boolean shown = isCurrent(view);
		stack.removeElement(view);
		if (shown) {
			showTop();
		}
	}

	static boolean isCurrent(GameCanvas view) {
		return Jimm.display.getCurrent() == GameCanvas.screen && GameCanvas.activeView == view;
	}

	/**
	 * Goes back a screen: closes the top view if it is the one shown, then shows the top.
	 */
	static void closeCurrent() {
		if (stack.size() > 1 && isCurrent((GameCanvas) stack.lastElement())) {
			stack.removeElementAt(stack.size() - 1);
		}
		showTop();
	}

	static void closeAll() {
		stack.setSize(Math.min(stack.size(), 1));
		showTop();
	}

	private static void showTop() {
		if (!stack.isEmpty()) {
			((GameCanvas) stack.lastElement()).showOn(Jimm.display);
		}
	}

	/**
	 * Shows a user's profile. No nick means the profile did not come (the user is unknown).
	 */
	static void showEntry(String[] values) {
		if (values[1] == null) {
			ProtocolManager.showNotice(Strings.getString("94"));
			return;
		}
		final TextFlow view = new TextFlow(values[1]);
		fillEntry(values, view);
		view.addCommand(backCommand, GameCanvas.SECONDARY_COMMAND);
		if (values[0].equals(Config.getString(254))) {
			ownValues = values;
			view.addCommand(saveCommand, GameCanvas.MENU_COMMAND);
		}
		view.setCommandListener(listener);
		show(view, true);
	}

	/**
	 * Writes each filled slot of an entry as its label and value.
	 */
	static void fillEntry(String[] entry, TextFlow view) {
		for (int i = 0; i < entry.length; i++) {
			if (entry[i] != null && entry[i].trim().length() > 0) {
				view.appendText(Strings.getString("slot_" + i) + ": ", 0, 1, i);
				view.appendText(entry[i].trim(), 0, 0, i);
				view.newLine(i);
			}
		}
	}

	static void editContact(ContactItem item, Displayable next) {
		edited = item;
		afterEdit = next;
		final Form form = new Form(item.uin);
		nickField = new TextField(Strings.getString("o6"), item.getName(), 32, TextField.ANY);
		form.append(nickField);
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(listener);
		Jimm.display.setCurrent(form);
	}

	static void deleteContact(String uin, String nick) {
		ProtocolManager.removeContact(uin);
		ProtocolManager.flush();
		ProtocolManager.showNotice(Strings.getString("k3") + " " + nick);
	}

	static void archiveContact(String uin, boolean archived) {
		ProtocolManager.getContact(uin).setOption(ContactItem.OPTION_ARCHIVED, archived);
		ProtocolManager.flush();
		ProtocolManager.refresh();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand && d instanceof Form) {
			edited.rename(nickField.getString());
			ProtocolManager.flush();
		} else if (c == saveCommand) {
			final StatsTask task = new StatsTask(ownValues);
			try {
				Network.submit(task);
				Storage.save("a7", task, false);
			} catch (AppException e) {
				AppException.toAlert(e);
			}
			return;
		}
		if (d instanceof Form && afterEdit != null) {
			Jimm.display.setCurrent(afterEdit);
		} else {
			closeCurrent();
		}
	}
}
