/*
 * Sends one request built from up to ten criteria fields and collects the records returned, one
 * per reply, into the model's entries. Each non-empty field becomes a tagged entry in the request.
 * Replies move the state from WAIT_RESULTS through MORE_RESULTS to LAST_RESULT and then COMPLETE.
 * A result byte other than 10 sets FAILED. onAction lets the view close the task. isFailed also
 * times out after 60 seconds without messages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ScoreSubmitTask extends Task {
	private int state;
	private long lastActivity;
	private EntryList model;
	private String[] fields;

	public ScoreSubmitTask(EntryList model, String[] fields) {
		super(false, true);
		this.lastActivity = System.currentTimeMillis();
		this.fields = fields;
		this.model = model;
	}

	protected final void init() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Null fields become Config.defaultValue so the length and equals calls below can run on
		// every field.
		for (int i = this.fields.length - 1; i >= 0; --i) {
			if (this.fields[i] == null) {
				this.fields[i] = Config.defaultValue;
			}
		}
		ByteUtils.writeInt(buf, 24325, true);

		// Field 0 is sent as a 4-byte int, so a non-numeric value makes Integer.parseInt throw.
		if (this.fields[0].length() != 0) {
			ByteUtils.writeInt(buf, 13825, true);
			ByteUtils.writeInt(buf, 4, false); // field width
			ByteUtils.writeInt(buf, Integer.parseInt(this.fields[0]));
		}
		if (this.fields[1].length() != 0) {
			ByteUtils.writeString(21505, buf, this.fields[1]);
		}
		if (this.fields[2].length() != 0) {
			ByteUtils.writeString(16385, buf, this.fields[2]);
		}
		if (this.fields[3].length() != 0) {
			ByteUtils.writeString(18945, buf, this.fields[3]);
		}
		if (this.fields[4].length() != 0) {
			ByteUtils.writeString(24065, buf, this.fields[4]);
		}
		if (this.fields[5].length() != 0) {
			ByteUtils.writeString(36865, buf, this.fields[5]);
		}
		if (this.fields[6].length() != 0) {
			ByteUtils.writeString(9730, buf, this.fields[6]);
		}
		int codeResult;
		if ((codeResult = ByteUtils.parseCode(this.fields[9])) != 0) {
			ByteUtils.writeInt(buf, 26625, true);
			ByteUtils.writeInt(buf, 4, false); // field width
			// A parseCode result n picks the pair ageRanges[2n] and ageRanges[2n + 1], e.g. 2
			// gives 18..22. Only n from 1 to 7 fits the 16-entry table.
			ByteUtils.writeInt(buf, this.ageRanges[2 * codeResult], false); // range start
			ByteUtils.writeInt(buf, this.ageRanges[2 * codeResult + 1], false); // range end
		}
		if ((codeResult = ByteUtils.parseCode(this.fields[7])) != 0) {
			ByteUtils.writeInt(buf, 31745, true);
			ByteUtils.writeInt(buf, 1, false); // field width
			ByteUtils.writeByte(buf, codeResult);
		}
		ByteUtils.writeInt(buf, 12290, true);
		ByteUtils.writeInt(buf, 1, false); // field width
		// Always written: "1" gives byte 1, anything else 0.
		ByteUtils.writeByte(buf, this.fields[8].equals("1") ? 1 : 0);
		ContactPacket msg = new ContactPacket(
			Config.getString(254),
			2000,
			new byte[] { }, buf.toByteArray()
		);
		Network.link.send(msg);
		this.state = WAIT_RESULTS;
	}

	protected final synchronized boolean handleMessage(NetworkMessage msg) {
		if ((this.state == WAIT_RESULTS || this.state == MORE_RESULTS) && msg instanceof ContactPacket) {
			ContactPacket rsp = (ContactPacket) msg;
			int index = 0;
			byte[] data = rsp.getData();
			// Code 41985 means more records follow and 44545 marks the last one; any other code
			// leaves the state as it was, but the record is still parsed.
			if (ByteUtils.readInt(data, 0) == 41985) {
				this.state = MORE_RESULTS;
			}
			if (ByteUtils.readInt(data, 0) == 44545) {
				this.state = LAST_RESULT;
			}
			index += 2;
			int result = ByteUtils.readByte(data, index);
			// After the 2-byte code come a result byte and 2 skipped bytes, a 4-byte id, and four
			// texts each with a 2-byte length. Then follow a flag byte, a 2-byte level, a gender
			// byte and 2-byte experience.
			if (result == 10) {
				index += 3;
				long id = ByteUtils.readLong(data, index, false);
				index += 4;
				String[] values = new String[4];
				for (int i = 0; i < 4; i++) {
					values[i] = ByteUtils.readText(data, index + 2, ByteUtils.readShort(data, index, false));
					index += 2 + ByteUtils.readShort(data, index, false);
				}
				// The flag is inverted: byte 0 gives "1", any other value "0".
				String fangame = ByteUtils.readByte(data, index) == 0 ? "1" : "0";
				index++;
				int level = ByteUtils.readShort(data, index, false);
				index += 2;
				String gender = ByteUtils.codeName(ByteUtils.readByte(data, index));
				index++;
				int experience = ByteUtils.readShort(data, index, false);
				// Indices 1, 2, 10 and 11 hold the same kinds of value as in AccountInfoTask's
				// array: display name, real name, a number and a coded name.
				String[] entry = new String[48];
				entry[37] = String.valueOf(id);
				entry[1] = values[0];
				entry[2] = values[1] + " " + values[2];
				entry[3] = values[3];
				entry[24] = fangame;
				entry[25] = Integer.toString(level);
				entry[11] = gender;
				entry[10] = Integer.toString(experience);
				model.entries.addElement(entry);
				// The last record carries a trailing value after the experience field, which is
				// read and discarded.
				if (this.state == LAST_RESULT) {
					index += 2;
					ByteUtils.readLong(data, index, false);
					this.state = COMPLETE;
				}
			} else {
				this.state = FAILED;
			}
		}
		// Any message refreshes this, including ones ignored above, so the 60-second timeout
		// counts only idle time.
		this.lastActivity = System.currentTimeMillis();
		return false;
	}

	/**
	 * Command 2 sets CLOSED, which makes isDone true. Command 3 raises an alert instead of
	 * changing the view while more records are expected.
	 */
	public final void onAction(int cmd) {
		switch (cmd) {
		case 1:
			model.getView().showState(1);
			return;
		case 2:
			model.getView().showState(2);
			this.state = CLOSED;
			break;
		case 3:
			if (state == MORE_RESULTS) {
				AppException.toAlert(new AppException(159, 0, true));
				return;
			}
			model.getView().showState(3);
			return;
		}
	}

	public final boolean isDone() {
		// A FAILED task is never done; isFailed reports it instead.
		return this.state == COMPLETE || this.state == CLOSED;
	}

	public final synchronized boolean isFailed() {
		return this.state == FAILED || this.lastActivity + 60000 < System.currentTimeMillis();
	}

	private static final int FAILED = -1;
	private static final int WAIT_RESULTS = 1;
	private static final int MORE_RESULTS = 4;
	private static final int LAST_RESULT = 5;
	private static final int COMPLETE = 6;
	private static final int CLOSED = 7;

	private final int[] ageRanges = new int[] {
		0, 99,  13, 17, 18, 22, 23, 29,
		30, 39, 40, 49, 50, 59, 60, 99
	};
}
