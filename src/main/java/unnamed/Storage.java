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
		return task != null;
	}

	/**
	 * Takes the wait screen down. Once the screens set meanwhile are shown, the screen it covered
	 * comes back if the wait screen is still up.
	 */
	static void hide() {
		if (task != null) {
			task = null;
			Jimm.display.callSerially(new Runnable() {
				public void run() {
					if (Jimm.display.getCurrent() == form) {
						Jimm.display.setCurrent(previous);
					}
				}
			});
		}
	}

	// The screen an alert goes back to: the covered one instead of a wait screen
	static Displayable under(Displayable current) {
		return (current == form) ? previous : current;
	}

	public final void commandAction(Command c, Displayable d) {
		final Task cancelled = task;
		hide();
		Network.cancel(cancelled);
		cancelled.onAction(2);
	}
}
