/*
 * Checks the roster TreeView and one outgoing frame. Contacts added as zed, amy, Bob must be
 * listed amy, Bob, zed. Removing another contact must keep the selected node, and FIRE on the
 * account node first leaves a single row, then shows the account and its children. A soft-key menu
 * path opens a Form, and the last test checks the frame a KeyTask produces for a number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import jimm.Jimm;

public class RosterTest {
	/**
	 * Linear search of an account's children by exact contact name, giving -1 when none matches.
	 * Case matters here, so "bob" would not find "Bob".
	 */
	private static int indexOf(TreeNode account, String name) {
		for (int i = 0; i < account.size(); i++) {
			if (((ContactItem) account.getChild(i).userObject).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void rosterSortsExpandsAndKeepsTheSelection() throws Exception {
		Emulator.start();
		final String[][] users = { { "20003", "zed" }, { "20001", "amy" }, { "20002", "Bob" } };
		Emulator.onUi(() -> {
			for (String[] user : users) {
				ProtocolManager.addContact(new ContactItem(-1, Config.getCurrentId(), user[0], user[1], false, false));
			}
			ProtocolManager.showRoster(Config.getCurrentId());
		});
		final TreeView roster = (TreeView) GameCanvas.activeView;
		final TreeNode account = roster.getRoot().getChild(0);
		// Bob must sort between amy and zed, so the order ignores case; a plain code-point order
		// would put Bob first, since 'B' (66) comes before 'a' (97).
		assertTrue(indexOf(account, "amy") < indexOf(account, "Bob"));
		assertTrue(indexOf(account, "Bob") < indexOf(account, "zed"));

		final TreeNode bob = account.getChild(indexOf(account, "Bob"));
		Emulator.onUi(() -> {
			roster.setSelectedNode(bob);
			ProtocolManager.removeContact("20001");
		});
		assertEquals(-1, indexOf(account, "amy"));
		// The same node object must still be selected after a node sorted above it is removed.
		assertSame(bob, roster.getSelectedNode());

		final int fire = Emulator.key(Canvas.FIRE);
		Emulator.onUi(() -> {
			roster.setSelectedNode(account);
			roster.keyPressed(fire);
		});
		// With the account node selected, the first FIRE leaves one visible row, and the second
		// shows the account plus one row per remaining child.
		assertEquals(1, roster.getSize());
		Emulator.onUi(() -> roster.keyPressed(fire));
		assertEquals(1 + account.size(), roster.getSize());

		// Left soft key, three times down to Search, FIRE
		Emulator.onUi(() -> {
			roster.keyPressed(-6);
			for (int i = 0; i < 3; i++) {
				roster.keyPressed(Emulator.key(Canvas.DOWN));
			}
			roster.keyPressed(fire);
		});
		assertTrue(Jimm.display.getCurrent() instanceof Form);
		Emulator.onUi(() -> {
			// Removes the two contacts still present and closes the Form so later tests see an
			// empty roster.
			ProtocolManager.removeContact("20002");
			ProtocolManager.removeContact("20003");
			Dialogs.closeAll();
		});
	}

	@Test
	public void removeMeSendsTheUserNumber() throws Exception {
		Emulator.start();
		final byte[] frame = Emulator.sentBy(new KeyTask("10002"));
		assertEquals(19, ByteUtils.readShort(frame, 6));
		assertEquals(22, ByteUtils.readShort(frame, 8));
		assertEquals(3, ByteUtils.readTime(frame, 12));
		// The tail from offset 16 is the number given to KeyTask, prefixed by its length in one
		// byte: 5 for 10002.
		assertArrayEquals(new byte[] { 5, '1', '0', '0', '0', '2' }, java.util.Arrays.copyOfRange(frame, 16, frame.length));
	}
}
