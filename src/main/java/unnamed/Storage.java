package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import jimm.Jimm;

/**
 * The wait screen shown while a task runs. Cancel gives the task onAction(2).
 */
final class Storage implements CommandListener {
	private static final Command cancelCommand = new Command(Strings.getString("cancel"), Command.CANCEL, 1);
	private static Form form;
	private static Displayable previous;
	static Task task;

	static void save(String key, Task running, boolean cancellable) {
		task = running;
		previous = Jimm.display.getCurrent();
		form = new Form(Strings.getString(key));
		form.append(new Gauge(null, false, 100, running.getProgress()));
		if (cancellable) {
			form.addCommand(cancelCommand);
			form.setCommandListener(new Storage());
		}
		Jimm.display.setCurrent(form);
	}

	static boolean isVisible() {
		return form != null;
	}

	/**
	 * Takes the wait screen down and shows the screen it covered.
	 */
	static void hide() {
		if (form != null) {
			form = null;
			task = null;
			if (previous != null) {
				Jimm.display.setCurrent(previous);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		final Task cancelled = task;
		hide();
		Network.cancel(cancelled);
		cancelled.onAction(2);
	}
}
