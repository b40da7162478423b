package unnamed;

import javax.microedition.lcdui.Alert;

import jimm.Jimm;

/**
 * Closes the open screens back to the roster, and shows alerts over it.
 */
final class Dialogs {
	static void closeAll() {
		Screens.closeAll();
	}

	// The alert is set after the roster, which is shown through the event queue
	static void showAlert(final Alert alert) {
		closeAll();
		Jimm.display.callSerially(new Runnable() {
			public void run() {
				Jimm.display.setCurrent(alert, GameCanvas.screen);
			}
		});
	}
}
