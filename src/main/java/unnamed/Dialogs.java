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

	static void showAlert(Alert alert) {
		closeAll();
		Jimm.display.setCurrent(alert, GameCanvas.screen);
	}
}
