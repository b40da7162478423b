/*
 * Moves work onto the UI event thread. post wraps a task id and argument array in a TaskRunner
 * queued with Display.callSerially, and run dispatches the id to AppContext or Notifier. midlet
 * must be set before any post. Ints and booleans travel boxed, and getInt and getBooleanArg read a
 * null slot as 0 or false.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import jimm.Jimm;

/**
 *  Runs queued tasks serially on the display thread.
 */
public final class TaskRunner implements Runnable {
	private int taskId;
	private Object[] args;
	public static MIDlet midlet;
	
	private TaskRunner(int taskId, Object[] args) {
		this.taskId = taskId;
		this.args = args;
	}
	
	public final void run() {
		switch (taskId) {
			case 1:
				AppContext.handleMessage((Message) args[0], getBooleanArg(args));
				break;
			case 4:
				AppContext.showError((String) args[0]);
				break;
			case 5:
				// Slots 1, 2 and 5 to 12 hold ints and slots 3 and 4 byte arrays; callers can fill
				// the int slots with putInt.
				AppContext.connect((String) args[0], getInt(args, 1), getInt(args, 2), (byte[]) args[3], (byte[]) args[4], getInt(args, 5), getInt(args, 6), getInt(args, 7), getInt(args, 8), getInt(args, 9), getInt(args, 10), getInt(args, 11), getInt(args, 12));
				break;
			case 6:
				Notifier.showAll((String[]) args[0]);
				break;
			case 7:
				AppContext.setProfile(Profile.current());
				break;
			case 8:
				AppContext.setSession((Session) args[0]);
				break;
			case 9:
				AppContext.showText((String) args[0], getBooleanArg(args));
				break;
			case 10:
				AppContext.shutdown();
				break;
		}
	}
	
	public static synchronized void post(int taskId, Object[] args) {
		final Display display = Display.getDisplay(midlet);
		display.callSerially(new TaskRunner(taskId, args));
	}
	
	public static void post(int taskId, Object arg) {
		post(taskId, new Object[]{arg});
	}
	
	public static void dispatchNotice(Message notice) {
		if (!NoticeFilter.isFiltered(notice)) {
			boolean isBusy = Jimm.isBusy();
			// isBusy is read before flag 151 may clear busy. The message is posted with true only
			// when the app was not busy, and state 1 is set afterwards when it was.
			if (Settings.getFlag(151)) {
				Jimm.setBusy(false);
			}
			final Boolean b = new Boolean(!isBusy);
			post(1, new Object[]{notice, b});
			if (isBusy) {
				AppContext.setState(1);
			}
		}
	}
	
	/**
	 * Packs the text and flag as task 9 for AppContext.showText.
	 */
	public static void postFlag(String text, boolean flag) {
		final Object[] taskArgs = new Object[2];
		int index = 0;
		final String value = text;
		taskArgs[index] = value;
		taskArgs[++index] = new Boolean(flag);
		post(9, taskArgs);
	}
	
	private static boolean getBooleanArg(Object[] args) {
		if (args[1] == null) {
			return false;
		}
		// Relies on unboxing; a non-Boolean in slot 1 throws ClassCastException.
		return (Boolean) args[1];
	}
	
	public static void putInt(Object[] args, int i, int n) {
		args[i] = new Integer(n);
	}
	
	private static int getInt(Object[] args, int i) {
		if (args[i] == null) {
			return 0;
		}
		return (Integer) args[i];
	}
}
