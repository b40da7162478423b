/*
 * Drives GridSelector by key presses in the headless emulator: cursor wrapping and clamping on the
 * icon grid, and picking a colour through the roster's menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GridTest {
	@Test
	public void cursorWrapsAtBothEndsAndKeepsToTheShortLastRow() throws Exception {
		Emulator.start();
		final GridSelector[] grid = new GridSelector[1];
		Emulator.onUi(() -> {
			grid[0] = new GridSelector(GridSelector.MODE_ICON, 0);
			grid[0].setListener(grid[0]);
			grid[0].showOn(jimm.Jimm.display);
		});
		// The icon grid has one cell more than IconSet.count().
		final int cells = IconSet.count() + 1;
		assertEquals("icon_36", grid[0].caption);
		// LEFT on cell 0 wraps to the last cell, and RIGHT there wraps back to 0.
		Emulator.onUi(() -> grid[0].keyPressed(Emulator.key(Canvas.LEFT)));
		assertEquals(cells - 1, GridSelector.getSelectedCell());
		Emulator.onUi(() -> grid[0].keyPressed(Emulator.key(Canvas.RIGHT)));
		assertEquals(0, GridSelector.getSelectedCell());

		final int columns = grid[0].getViewWidth() / grid[0].getCellSize(0);
		// Without a short last row, the DOWN step below would land on a real cell and prove
		// nothing.
		assertTrue("the last row is short", cells % columns != 0);
		// With 37 cells and 5 columns, LEFT goes to 36, UP to 31, RIGHT to 32, and DOWN would
		// reach 37, which does not exist, so the cursor must stop on the last cell.
		Emulator.onUi(() -> {
			grid[0].keyPressed(Emulator.key(Canvas.LEFT));
			grid[0].keyPressed(Emulator.key(Canvas.UP));
			grid[0].keyPressed(Emulator.key(Canvas.RIGHT));
			grid[0].keyPressed(Emulator.key(Canvas.DOWN));
		});
		assertEquals(cells - 1, GridSelector.getSelectedCell());
		Emulator.onUi(Dialogs::closeAll);
	}

	@Test
	public void paletteShowsTheColourAndSelectSetsTheCursorColour() throws Exception {
		Emulator.start();
		// Unknown colours map to cell 0.
		assertEquals(59, GridSelector.indexOfColor(0x3399FF));
		assertEquals(0, GridSelector.indexOfColor(0x123456));
		final int saved = Config.highlightColor;
		Config.highlightColor = 0x3399FF;
		Emulator.onUi(() -> {
			// After key code -6, four DOWN presses and FIRE reach the Colours command, whose
			// palette must open on the current colour.
			ProtocolManager.showRoster(Config.getCurrentId());
			GameCanvas.activeView.keyPressed(-6);
			for (int i = 0; i < 4; i++) {
				GameCanvas.activeView.keyPressed(Emulator.key(Canvas.DOWN));
			}
			GameCanvas.activeView.keyPressed(Emulator.key(Canvas.FIRE));
		});
		assertTrue(GameCanvas.activeView instanceof GridSelector);
		// The palette's caption is the selected colour in hex.
		assertEquals("3399FF", GameCanvas.activeView.caption);
		Emulator.onUi(() -> GameCanvas.activeView.keyPressed(Emulator.key(Canvas.RIGHT)));
		assertEquals("33CC00", GameCanvas.activeView.caption);
		// FIRE sends Select, which stores the colour and returns to the roster.
		Emulator.onUi(() -> GameCanvas.activeView.keyPressed(Emulator.key(Canvas.FIRE)));
		assertEquals(0x33CC00, Config.highlightColor);
		assertTrue(GameCanvas.activeView instanceof TreeView);
		Config.highlightColor = saved;
	}
}
