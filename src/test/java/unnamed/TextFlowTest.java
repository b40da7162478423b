/*
 * Builds a TextFlow of thirty words under key 1, a line break, and the word second under key 2. It
 * attaches a listener that records attach and scroll events, then shows the flow on the display.
 * The test checks that the long text wraps into several lines forming one group, that DOWN and UP
 * move by group key, and the exact event log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextFlowTest {
	@Test
	public void longTextWrapsAndDownMovesByGroup() throws Exception {
		Emulator.start();
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			text.append("word").append(i).append(' ');
		}
		final TextFlow[] flow = new TextFlow[1];
		// A Vector is used for the event log because the listener is called from the UI side, and
		// the log is read after.
		final Vector<String> events = new Vector<String>();
		Emulator.onUi(() -> {
			flow[0] = new TextFlow("t");
			flow[0].appendText(text.toString().trim(), 0, 0, 1);
			flow[0].newLine(1);
			flow[0].appendText("second", 0, 0, 2);
			flow[0].setListener(new ViewListener() {
				public void onScroll(GameCanvas source, int key, int type) {
					events.add(type + ":" + GameCanvas.getGameAction(key));
				}

				public void onAttach(GameCanvas canvas) {
					events.add("attach");
				}

				public void onDetach(GameCanvas canvas) {
				}
			});
			flow[0].showOn(jimm.Jimm.display);
		});
		final TextFlow view = flow[0];
		// Every line but the last is taken as a wrapped line of the first text; thirty words must
		// need at least three lines.
		final int groupLines = view.getSize() - 1;
		assertTrue("the long text takes several lines", groupLines >= 3);
		assertEquals(text.toString().trim(), view.collectText(0, false, 1).trim());
		// The group boundary sits between index groupLines - 1 and groupLines, where isSameLineAt
		// turns from true to false.
		assertTrue(view.isSameLineAt(groupLines - 1));
		assertFalse(view.isSameLineAt(groupLines));

		Emulator.onUi(() -> view.keyPressed(Emulator.key(Canvas.DOWN)));
		assertEquals(2, view.getSelectedLineKey());
		Emulator.onUi(() -> view.keyPressed(Emulator.key(Canvas.UP)));
		assertEquals(1, view.getSelectedLineKey());
		// A repeated UP on the first group keeps key 1, but it is still reported, with type 2
		// instead of the 1 a plain press gives.
		Emulator.onUi(() -> view.keyRepeated(Emulator.key(Canvas.UP)));
		assertEquals(1, view.getSelectedLineKey());
		// The expected log starts with attach from showOn, followed by one entry per key event as
		// type:game action.
		assertEquals("[attach, 1:" + Canvas.DOWN + ", 1:" + Canvas.UP + ", 2:" + Canvas.UP + "]", events.toString());
	}
}
