package jimm;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.PostQueue;

/**
 * The MIDlet: opens the display and the one canvas, loads the settings and shows the contact
 * list.
 */
public class Jimm extends MIDlet {
	public static Display display;
	private static Jimm instance;
	private static boolean requestFlag;

	protected void startApp() {
		// A resumed MIDlet keeps its screens
		if (display != null) {
			return;
		}
		instance = this;
		PostQueue.setMidlet(this);
		display = Display.getDisplay(this);
		GameCanvas.init(display);
		Config.load(this);
		PostQueue.postReload();
	}

	protected void pauseApp() {
		Config.save();
	}

	protected void destroyApp(boolean unconditional) {
		Config.save();
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	// The MIDlet attribute Cancel-Back: true makes Back a CANCEL command
	public static boolean isCancelBack() {
		return "true".equals(instance.getAppProperty("Cancel-Back"));
	}

	public static boolean isRequestFlag() {
		return requestFlag;
	}

	public static void setRequestFlag(boolean flag) {
		requestFlag = flag;
	}
}
