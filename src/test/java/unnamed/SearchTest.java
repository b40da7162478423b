/*
 * Exercises the search screen of an EntryEditor obtained from an EntryList. A nick is typed into
 * the form, result pages are stepped with RIGHT and LEFT through onScroll, and a hit is added to
 * the roster through cmdOpen. A search with no hits must end in an Alert, and the bytes two
 * ScoreSubmitTask requests send are compared. Private Command fields are read by reflection so the
 * tests can call commandAction as the UI would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jimm.Jimm;

public class SearchTest {
	/**
	 * Reads a private Command field of EntryEditor by name; a wrong name throws
	 * NoSuchFieldException instead of returning null.
	 */
	private static Command command(EntryEditor editor, String name) throws Exception {
		final java.lang.reflect.Field field = EntryEditor.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(editor);
	}

	// Fills the nick field of the search form and presses its Save
	private static void search(EntryEditor editor, String nick) throws Exception {
		// Must be called while the search form is current, since item 2 of it is taken as the nick
		// field and the casts fail otherwise.
		final Form form = (Form) Jimm.display.getCurrent();
		final Command save = command(editor, "cmdSave");
		Emulator.onUi(() -> {
			((TextField) form.get(2)).setString(nick);
			editor.commandAction(save, form);
		});
	}

	@Test
	public void searchPagesItsResultsAndAddsOne() throws Exception {
		Emulator.start();
		final EntryList list = new EntryList(false);
		final EntryEditor[] editor = new EntryEditor[1];
		Emulator.onUi(() -> {
			editor[0] = list.getView();
			editor[0].showState(2);
		});
		search(editor[0], "ali");
		Emulator.waitFor(() -> GameCanvas.activeView instanceof TextFlow && "b5 1/2".equals(GameCanvas.activeView.caption));
		final GameCanvas menu = GameCanvas.activeView;
		// With two result pages, RIGHT on the last page wraps to the first and LEFT on the first
		// wraps to the last, as the captions 2/2, 1/2, 2/2 show.
		Emulator.onUi(() -> editor[0].onScroll(menu, Emulator.key(Canvas.RIGHT), 1));
		assertEquals("b5 2/2", menu.caption);
		Emulator.onUi(() -> editor[0].onScroll(menu, Emulator.key(Canvas.RIGHT), 1));
		assertEquals("b5 1/2", menu.caption);
		Emulator.onUi(() -> editor[0].onScroll(menu, Emulator.key(Canvas.LEFT), 1));
		assertEquals("b5 2/2", menu.caption);
		// Page 2 holds alison, the hit that cmdOpen adds below.
		assertEquals("slot_1: alison\n", ((TextFlow) menu).collectText(0, false, 1));

		final Command add = command(editor[0], "cmdOpen");
		// cmdOpen is sent twice: first from the canvas, which brings up a List, then from that
		// List, which must leave the roster showing with alison selected.
		Emulator.onUi(() -> editor[0].commandAction(add, GameCanvas.screen));
		final List chooser = (List) Jimm.display.getCurrent();
		Emulator.onUi(() -> editor[0].commandAction(add, chooser));
		assertTrue(GameCanvas.activeView instanceof TreeView);
		assertEquals("alison", ((ContactItem) ((TreeView) GameCanvas.activeView).getSelectedNode().userObject).getName());
		// alison was added under 10003, so removing that number leaves the roster as the other
		// tests expect.
		Emulator.onUi(() -> ProtocolManager.removeContact("10003"));

		Emulator.onUi(() -> {
			editor[0] = new EntryList(false).getView();
			editor[0].showState(2);
		});
		// No user matches nobody, so the expected outcome is an Alert with the text 94, the same
		// text ProfileTest expects for an unknown number.
		search(editor[0], "nobody");
		Emulator.waitFor(() -> Jimm.display.getCurrent() instanceof Alert);
		assertEquals("94", ((Alert) Jimm.display.getCurrent()).getString());
		Emulator.onUi(Dialogs::closeAll);
	}

	@Test
	public void anEmptyResultPageStaysPut() throws Exception {
		Emulator.start();
		final EntryEditor[] editor = new EntryEditor[1];
		Emulator.onUi(() -> {
			editor[0] = new EntryList(false).getView();
			// State 1 is shown without any search, so the result view starts empty; RIGHT and
			// cmdPrev must both leave the caption at 0/0.
			editor[0].showState(1);
		});
		final GameCanvas menu = GameCanvas.activeView;
		Emulator.onUi(() -> editor[0].onScroll(menu, Emulator.key(Canvas.RIGHT), 1));
		final Command previous = command(editor[0], "cmdPrev");
		Emulator.onUi(() -> editor[0].commandAction(previous, GameCanvas.screen));
		assertEquals("b5 0/0", menu.caption);
		Emulator.onUi(Dialogs::closeAll);
	}

	@Test
	public void theRequestHoldsOnlyTheGivenFields() throws Exception {
		Emulator.start();
		// Entries 1 and 7 to 9 are set and the rest are empty strings, which the request is
		// expected to leave out.
		final String[] fields = { "", "bo", "", "", "", "", "", "2", "1", "2" };
		final byte[] frame = Emulator.sentBy(new ScoreSubmitTask(new EntryList(true), fields));
		// The three-argument readShort checks offset 26, which lies before the part compared
		// below.
		assertEquals(2000, ByteUtils.readShort(frame, 26, false));
		final byte[] expected = { 0x5F, 0x05, 0x54, 0x01, 2, 0, 'b', 'o', 0x68, 0x01, 4, 0, 18, 0, 22, 0,
				0x7C, 0x01, 1, 0, 2, 0x30, 0x02, 1, 0, 1 };
		assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOfRange(frame, 30, frame.length)));

		// Here the unused entries are null instead of empty, and the request must still hold only
		// the number and entry 8.
		final String[] byNumber = { "10002", null, null, null, null, null, null, null, "0", null };
		final byte[] second = Emulator.sentBy(new ScoreSubmitTask(new EntryList(true), byNumber));
		final byte[] expectedSecond = { 0x5F, 0x05, 0x36, 0x01, 4, 0, 0x12, 0x27, 0, 0, 0x30, 0x02, 1, 0, 0 };
		assertEquals(Arrays.toString(expectedSecond), Arrays.toString(Arrays.copyOfRange(second, 30, second.length)));
	}
}
