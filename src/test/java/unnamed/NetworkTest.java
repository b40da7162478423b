/*
 * Runs against the local server and the MIDlet: a profile request made through
 * ProtocolManager.start must end with the profile on screen and the request in the server log.
 * ContactPacket must encode and parse with and without an extra block, and reject frames whose
 * lengths disagree.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NetworkTest {
	@Test
	public void aTaskReachesTheServerAndItsRepliesComeBack() throws Exception {
		Emulator.start();
		Emulator.onUi(() -> ProtocolManager.start(new AccountInfoTask("10002", null)));
		// The profile view's caption is the user's nick, bob for 10002.
		Emulator.waitFor(() -> GameCanvas.activeView instanceof TextFlow && "bob".equals(GameCanvas.activeView.caption));
		assertTrue(Emulator.serverLog.contains("info 10001 -> 10002 (6 replies)"));
		Emulator.onUi(Dialogs::closeAll);
	}

	@Test
	public void metaPacketRoundTripAndLengthErrors() throws Exception {
		final byte[] data = { (byte) 0xDA, 0x07, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		final ContactPacket plain = ContactPacket.fromBytes(new ContactPacket("10001", 2010, new byte[0], data).toBytes(), 0, 0);
		assertEquals(2010, plain.code);
		assertArrayEquals(data, plain.getData());
		final byte[] shortData = { (byte) 0xDA, 0x07 };
		final byte[] framed = new ContactPacket("10001", 2010, new byte[] { 9, 9 }, shortData).toBytes();
		final ContactPacket extra = ContactPacket.fromBytes(framed, 0, 0);
		assertArrayEquals(new byte[] { 9, 9 }, extra.extra);
		assertArrayEquals(shortData, extra.getData());

		// Each copy breaks one length: the frame length at offset 4 set to 20 or 25, or the extra
		// length at offset 16 set to 40; every one must fail with code 137.
		final byte[] tooShort = framed.clone();
		ByteUtils.writeShort(tooShort, 4, 20);
		final byte[] noExtraRoom = framed.clone();
		ByteUtils.writeShort(noExtraRoom, 4, 25);
		final byte[] extraTooLong = framed.clone();
		ByteUtils.writeShort(extraTooLong, 16, 40);
		for (byte[] frame : new byte[][] { tooShort, noExtraRoom, extraTooLong }) {
			try {
				ContactPacket.fromBytes(frame, 0, 0);
				fail();
			} catch (Exception e) {
				// Any other exception fails the test through this cast.
				assertEquals(137, ((AppException) e).code);
			}
		}
	}
}
