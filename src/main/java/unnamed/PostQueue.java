/*
 * Queues work to run later on the UI thread: each post wraps a type code and an argument array in
 * a PostQueue and passes it to Display.callSerially for the midlet stored by setMidlet, so
 * setMidlet must run before any post. When run is called, it switches on the type and hands the
 * arguments to ProtocolManager, Screens or Dialogs. The helper methods store ints as Integer and
 * flags as Boolean objects, and getInt and getFlag read a null slot as 0 or false.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import jimm.Jimm;

/**
 * Queue for EDT (event dispatch thread) calls and functions that work under
 * this thread. This class stores the information about a request until it will
 * be service.
 */
public final class PostQueue implements Runnable {
	private int type;
	private Object[] args;

	private static MIDlet midlet;

	private PostQueue(int type, Object[] args) {
		this.type = type;
		this.args = args;
	}

	// Runnable
	public final void run() {
		// Types with no case here, such as 2, 3 or 12, are dropped silently.
		switch (type) {
		case 1:
			ProtocolManager.send((Task) args[0], getFlag(args));
			return;
		case 4:
			ProtocolManager.showNotice((String) args[0]);
			return;
		case 5:
			// Slots 3..8 are filled but not passed on
			ProtocolManager.showMessage((String) args[0], getInt(args, 1),
					getInt(args, 2), getInt(args, 9), getInt(args, 10),
					getInt(args, 11), getInt(args, 12));
			return;
		case 6:
			Screens.showEntry((String[]) args[0]);
			return;
		case 7:
			ProtocolManager.showRoster(Config.getCurrentId());
			return;
		case 8:
			ProtocolManager.showContact((ContactItem) args[0]);
			return;
		case 9:
			ProtocolManager.showStatus((String) args[0], getFlag(args));
			return;
		case 10:
			ProtocolManager.refresh();
			return;
		case 11:
			Screens.closeCurrent();
			return;
		case 13:
			Dialogs.showAlert((Alert) args[0]);
			return;
		}
	}

	// Support methods

	public static void setMidlet(MIDlet midlet) {
		PostQueue.midlet = midlet;
	}

	/**
	 * Being static synchronized, each post holds the class lock while it creates and queues its
	 * Runnable.
	 */
	public static synchronized void post(int type, Object[] args) {
		Display.getDisplay(midlet)
				.callSerially(new PostQueue(type, args));
	}

	public static void post(int type, Object arg) {
		post(type, new Object[] { arg });
	}

	public static void postReload() {
		// A null argument chooses the Object[] overload, so args is null; the type 7 and type 11
		// branches read no arguments.
		post(7, null);
	}

	public static void postEvent(Task request) {
		// Only requests that Filter does not accept are posted.
		if (!Filter.accept(request)) {
			// The flag is read before it may be cleared, so the posted value and the busy call
			// both use the old state; if it was true, false is posted and setBusy(1) follows.
			boolean requestFlag = Jimm.isRequestFlag();
			if (Config.isSet(151)) {
				Jimm.setRequestFlag(false);
			}
			Object[] args = new Object[] { request,
					new Boolean(!requestFlag) };
			PostQueue.post(1, args);
			if (requestFlag) {
				ProtocolManager.setBusy(1);
			}
		}
	}

	public static void postMessage(String message, int subtype,
			int nkfMode, int sidx, int group, int date, int cp) {
		// Thirteen slots hold the arguments by position; run reads slots 0–2 and 9–12, and slots
		// 3–8 hold nulls or zeros.
		Object[] args = new Object[13];
		args[0] = message;
		setInt(args, 1, subtype);
		setInt(args, 2, nkfMode);
		args[3] = null;
		args[4] = null;
		setInt(args, 5, 0);
		setInt(args, 6, 0);
		setInt(args, 7, 0);
		setInt(args, 8, 0);
		setInt(args, 9, sidx);
		setInt(args, 10, group);
		setInt(args, 11, date);
		setInt(args, 12, cp);
		post(5, args);
	}

	public static void postStringFlag(String message, boolean flag) {
		Object[] args = new Object[] { message, new Boolean(flag) };
		post(9, args);
	}

	public static void postFinish() {
		post(11, null);
	}

	public static void postAlert(Alert alert) {
		post(13, alert);
	}

	// Service Methods
	private static boolean getFlag(Object[] args) {
		return args[1] == null ? false : ((Boolean) args[1]).booleanValue();
	}

	private static void setInt(Object[] args, int index, int val) {
		args[index] = new Integer(val);
	}

	private static int getInt(Object[] args, int index) {
		return args[index] == null ? 0 : ((Integer) args[index]).intValue();
	}
}
