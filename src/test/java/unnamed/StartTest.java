/*
 * After start and an empty onUi call, the game canvas must be current and show a TreeView.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jimm.Jimm;

public class StartTest {
	@Test
	public void startShowsTheContactList() throws Exception {
		Emulator.start();
		Emulator.onUi(() -> { });
		assertSame(GameCanvas.screen, Jimm.display.getCurrent());
		assertTrue(GameCanvas.activeView instanceof TreeView);
	}
}
