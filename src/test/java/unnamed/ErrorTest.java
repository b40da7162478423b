/*
 * Checks how AppException.toAlert treats two errors while a task runs with a wait screen up: both
 * must take the wait screen down and show an alert with their code's text, the one built with a
 * third argument of true must leave Network.link in place, and the other must clear it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import jimm.Jimm;

public class ErrorTest {
	private static void raise(AppException error) throws Exception {
		Emulator.onUi(() -> {
			// A task is submitted and a cancellable wait screen opened first, so the test can see
			// toAlert take it down.
			ProtocolManager.start(new KeyTask("10004"));
			Storage.save("a7", new KeyTask("10004"), true);
		});
		Emulator.onUi(() -> AppException.toAlert(error));
		Emulator.waitFor(() -> Jimm.display.getCurrent() instanceof Alert);
	}

	@Test
	public void aWarningKeepsTheConnectionAndAFatalErrorStopsIt() throws Exception {
		Emulator.start();
		raise(new AppException(159, 0, true));
		assertNotNull(Network.link);
		assertFalse(Storage.isVisible());
		assertEquals("error_159", ((Alert) Jimm.display.getCurrent()).getString());

		raise(new AppException(137, 3));
		assertNull(Network.link);
		assertFalse(Storage.isVisible());
		assertEquals("error_137", ((Alert) Jimm.display.getCurrent()).getString());
		Emulator.onUi(Dialogs::closeAll);
	}
}
