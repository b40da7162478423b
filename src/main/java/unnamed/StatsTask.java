/*
 * Sends the profile values array, in the layout that AccountInfoTask fills, back as one tagged
 * request, with the four loadout codes taken from AccountInfoTask.slotIds. A reply with section
 * 3135 and result 10 counts as success, and any other result counts as failure. The task is done
 * on the first success and fails on any failure or 5 seconds after init. Command 1 from onAction
 * flushes ProtocolManager and marks the network ready.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Date;

public final class StatsTask extends Task {
	private String[] values;
	private Date startTime;
	private int successCount;
	private int failCount;

	public StatsTask(String[] data) {
		super(false, true);
		this.values = data;
	}

	protected final synchronized void init() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ByteUtils.writeInt(buf, 3130, false);
		ByteUtils.writeString(0x154, buf, values[1], false);
		ByteUtils.writeString(0x140, buf, values[38], false); // first name
		ByteUtils.writeString(0x14A, buf, values[39], false); // last name
		ByteUtils.writeString(0x213, buf, values[12], false);
		ByteUtils.writeString(0x258, buf, values[22], false);
		ByteUtils.writeString(0x190, buf, values[4], false);
		// Pairs each shared slot code with the text in slots 44 to 47, so the codes must come from
		// an earlier AccountInfoTask loadout section.
		ByteUtils.writeNamed(buf, AccountInfoTask.slotIds[0], values[44]);
		ByteUtils.writeNamed(buf, AccountInfoTask.slotIds[1], values[45]);
		ByteUtils.writeNamed(buf, AccountInfoTask.slotIds[2], values[46]);
		ByteUtils.writeNamed(buf, AccountInfoTask.slotIds[3], values[47]);
		// Slot 3 is only sent when it is non-empty.
		String email = values[3];
		if (email != null && email.length() != 0) {
			ByteUtils.writeString(0x15E, buf, values[3], false);
		}
		String version = values[13];
		if (version != null) {
			// The three parts are written in reverse, so "2.5.13" goes out as 13, 5, 2. A version
			// without exactly three parts, such as the empty string, is skipped.
			String[] versionParts = ByteUtils.split(version, '.');
			if (versionParts.length == 3) {
				ByteUtils.writeInt(buf, 0x23A, false);
				ByteUtils.writeInt(buf, 6, false); // field width
				ByteUtils.writeInt(buf, Integer.parseInt(versionParts[2]), false);
				ByteUtils.writeInt(buf, Integer.parseInt(versionParts[1]), false);
				ByteUtils.writeInt(buf, Integer.parseInt(versionParts[0]), false);
			}
		}
		ByteUtils.writeInt(buf, 0x17C, false);
		ByteUtils.writeInt(buf, 1, false); // field width
		ByteUtils.writeByte(buf, ByteUtils.stringToByte(values[11]));
		ContactPacket req = new ContactPacket(
			Config.getString(254), 
			2000, new byte[] { }, buf.toByteArray()
		);
		Network.link.send(req);
		this.startTime = new Date();
	}

	protected final synchronized boolean handleMessage(NetworkMessage msg) {
		boolean handled = false;

		if (msg instanceof ContactPacket) {
			ContactPacket rsp = (ContactPacket) msg;
			if (rsp.code != 2010) {
				return false;
			}
			DataInputStream data = ByteUtils.openStream(rsp.getData());
			try {
				switch(ByteUtils.readInt(data)) {
					case 3135:
						byte result = data.readByte();
						if (result != 10) {
							this.failCount++;
						} else {
							handled = true;
							this.successCount++;
						}
				}
			} catch (Exception e) {
			}
		}
		return handled;
	}

	public final synchronized boolean isDone() {
		return this.successCount > 0;
	}

	public final synchronized boolean isFailed() {
		// Uses startTime from init, so init must run before this is called.
		return this.startTime.getTime() + 5000 < System.currentTimeMillis() || this.failCount > 0;
	}

	public final int getProgress() {
		if (this.successCount > 0) {
			return 100;
		}
		return 0;
	}

	public final void onAction(int cmd) {
		switch (cmd) {
		case 1:
			ProtocolManager.flush();
			Network.ready = true;
			break;
		}
	}
}
