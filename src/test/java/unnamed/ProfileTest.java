/*
 * Drives the client through Emulator to check a contact's info view and the user's own record. The
 * first test opens a contact from the roster, reads the numbered slots of the TextFlow that
 * appears, then checks that an info request for an unknown number ends in an Alert. The second
 * test starts a KeyTask and checks the flags and display name it leaves behind. It then compares
 * the bytes a StatsTask sends and what a save writes to the data file. UI work is queued with
 * Emulator.onUi, and assertions that depend on asynchronous replies follow a waitFor on the
 * condition they need.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import jimm.Jimm;

public class ProfileTest {
	/**
	 * Reads one numbered line of the current view, which must be a TextFlow at call time or the
	 * cast throws. The assertions expect each slot as its label, a colon, the value and a newline.
	 */
	private static String slot(int i) {
		return ((TextFlow) GameCanvas.activeView).collectText(0, false, i);
	}

	@Test
	public void infoFillsTheSlotsAndRenamesTheContact() throws Exception {
		Emulator.start();
		final ContactItem bob = new ContactItem(-1, Config.getCurrentId(), "10002", "someone", false, false);
		Emulator.onUi(() -> {
			ProtocolManager.addContact(bob);
			ProtocolManager.showRoster(Config.getCurrentId());
			ProtocolManager.showContact(bob);
			// Pressing FIRE on the view that showContact opened is expected to lead to a TextFlow
			// captioned bob, which the next line waits for.
			GameCanvas.activeView.keyPressed(Emulator.key(Canvas.FIRE));
		});
		Emulator.waitFor(() -> GameCanvas.activeView instanceof TextFlow && "bob".equals(GameCanvas.activeView.caption));
		assertEquals("slot_1: bob\n", slot(1));
		assertEquals("slot_2: Bob Baker\n", slot(2));
		assertEquals("slot_38: Bob\n", slot(38));
		assertEquals("slot_39: Baker\n", slot(39));
		assertEquals("slot_10: 41\n", slot(10));
		assertEquals("slot_19: Bakery Ltd\n", slot(19));
		// bob was created with the name someone, so this shows the reply replaced it with the nick
		// from slot 1, not the full name from slot 2.
		assertEquals("bob", bob.getName());

		// An info request for 99999 is expected to end in an Alert whose text is 94 instead of a
		// TextFlow.
		Emulator.onUi(() -> ProtocolManager.start(new AccountInfoTask("99999", null)));
		Emulator.waitFor(() -> Jimm.display.getCurrent() instanceof Alert);
		assertEquals("94", ((Alert) Jimm.display.getCurrent()).getString());
		// Removes 10002 and closes dialogs so later tests start from the plain roster.
		Emulator.onUi(() -> {
			ProtocolManager.removeContact("10002");
			Dialogs.closeAll();
		});
	}

	@Test
	public void theOwnRecordSetsTheFlagsAndASaveIsStored() throws Exception {
		Emulator.start();
		Emulator.onUi(() -> {
			Network.stopConnection();
			// 160 is cleared and 183 set beforehand, so the assertions after the wait show that
			// the KeyTask reply flipped both.
			Config.setFlag(160, false);
			Config.setFlag(183, true);
			ProtocolManager.start(new KeyTask("10004"));
		});
		Emulator.waitFor(() -> Network.ready);
		assertTrue(Config.isSet(160));
		assertFalse(Config.isSet(183));
		assertEquals("alice", Network.displayName);
		// The own record updates flags and the display name without opening a TextFlow view.
		assertFalse(GameCanvas.activeView instanceof TextFlow);

		final String[] values = new String[48];
		values[1] = "alicia";
		values[38] = "Alice";
		values[44] = "\nchess";
		values[13] = "8.2.1991";
		values[11] = ByteUtils.codeName(1);
		final byte[] frame = Emulator.sentBy(new StatsTask(values));
		// Only bytes from offset 30 on are compared, and through Arrays.toString, so a mismatch
		// prints both arrays in full.
		final byte[] expected = { 0x3A, 0x0C, 0x54, 0x01, 6, 0, 'a', 'l', 'i', 'c', 'i', 'a', 0x40, 0x01, 5, 0,
				'A', 'l', 'i', 'c', 'e', 0x4A, 0x01, 0, 0, 0x13, 0x02, 0, 0, 0x58, 0x02, 0, 0, (byte) 0x90, 0x01, 0, 0,
				(byte) 137, 0, 5, 0, 'c', 'h', 'e', 's', 's', (byte) 134, 0, 0, 0,
				0x3A, 0x02, 6, 0, (byte) 0xC7, 0x07, 2, 0, 8, 0, 0x7C, 0x01, 1, 0, 1 };
		assertEquals(java.util.Arrays.toString(expected),
				java.util.Arrays.toString(java.util.Arrays.copyOfRange(frame, 30, frame.length)));

		// ready is reset by hand so that the wait below passes only after this new StatsTask has
		// completed, not on the state left by the earlier one.
		Network.ready = false;
		Emulator.onUi(() -> {
			final StatsTask task = new StatsTask(values);
			ProtocolManager.start(task);
			Storage.save("a7", task, false);
		});
		Emulator.waitFor(() -> Network.ready && !Storage.isVisible());
		// The assertions expect the saved record as key=value text, with the interest stored as
		// code:text.
		final String data = new String(Files.readAllBytes(Emulator.data.toPath()), "UTF-8");
		assertTrue(data.contains("nick=alicia"));
		assertTrue(data.contains("birthday=8.2.1991"));
		assertTrue(data.contains("interests=137:chess"));
		// Sends the record again with the nick alice, the display name read earlier, without
		// waiting for the reply.
		values[1] = "alice";
		Emulator.onUi(() -> ProtocolManager.start(new StatsTask(values)));
	}
}
