/*
 * Fetches a user's profile by sending one request with the user id, then fills the 48-slot values
 * array from the reply sections (code 2010) as they arrive, each tagged with a section code. Each
 * recognised section bumps responseCount; after five, or after an error section, the array is
 * posted once as event 6, the contact may be renamed, and stats are recorded unless an error came.
 * The static tables map list indices 0 to 50 to a display name and a server code. The static
 * slotIds array is shared with StatsTask, which reads the loadout codes stored here.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

public final class AccountInfoTask extends Task {
	private boolean finished;
	private boolean firstRun;
	private String savedName;
	private Date startTime;
	/**
	 * Counts recognised reply sections, the error section included; isDone compares it against 5.
	 */
	private int responseCount;
	/**
	 * Holds 48 slots filled by the reply sections and posted as a whole; the constants below name
	 * some indices, and literal numbers are used for the rest.
	 */
	private String[] values;
	private String currentName;
	private int majorVersion;
	private int minorVersion;
	private boolean failed;

	public static boolean pendingSave;
	/**
	 * Server codes for up to four loadout slots, shared by all instances and read by StatsTask;
	 * each loadout section resets them, but they are only refilled when the user id equals
	 * Config.getString(254).
	 */
	public static int[] slotIds;
	private static int[] codeIds;
	private static String[] codeNames;

	static {
		pendingSave = false;
		slotIds = new int[] { 0, 0, 0, 0 };
		// Both tables have 51 entries, one per register call below for indices 0 through 50; index
		// 0 maps to code 0.
		codeIds = new int[51];
		codeNames = new String[51];

		// table of list index -> display name and server code
		register("---", 0, 0);
		register("i", 1, 137);
		register("j", 2, 134);
		register("k", 3, 135);
		register("l", 4, 136);
		register("m", 5, 109);
		register("n", 6, 144);
		register("o", 7, 101);
		register("p", 8, 128);
		register("q", 9, 147);
		register("r", 10, 125);
		register("s", 11, 146);
		register("t", 12, 121);
		register("u", 13, 131);
		register("v", 14, 120);
		register("w", 15, 115);
		register("x", 16, 124);
		register("y", 17, 116);
		register("z", 18, 132);
		register("A", 19, 114);
		register("B", 20, 107);
		register("C", 21, 149);
		register("D", 22, 110);
		register("E", 23, 100);
		register("F", 24, 145);
		register("G", 25, 112);
		register("H", 26, 103);
		register("I", 27, 104);
		register("J", 28, 129);
		register("K", 29, 142);
		register("L", 30, 105);
		register("M", 31, 108);
		register("N", 32, 141);
		register("O", 33, 143);
		register("P", 34, 126);
		register("Q", 35, 113);
		register("R", 36, 118);
		register("S", 37, 123);
		register("T", 38, 133);
		register("U", 39, 130);
		register("V", 40, 119);
		register("W", 41, 127);
		register("X", 42, 139);
		register("Y", 43, 117);
		register("Z", 44, 111);
		register("_0", 45, 150);
		register("00", 46, 102);
		register("10", 47, 148);
		register("20", 48, 138);
		register("30", 49, 106);
		register("40", 50, 122);
	}

	public AccountInfoTask(String name, String user) {
		super(false, true);
		this.firstRun = true;
		this.failed = false;

		this.values = new String[VALUE_COUNT];
		this.savedName = user;
		this.finished = false;
		this.responseCount = 0;
		this.values[VALUE_USER_ID] = name;
	}

	protected final void init() {
		byte[] req = new byte[6];
		ByteUtils.putShort(req, 0, 1202, false);
		// Request holds the 2-byte value 1202 at offset 0 and the parsed user id from offset 2; a
		// non-numeric id makes Long.parseLong throw here.
		ByteUtils.putLong(req, 2, Long.parseLong(values[VALUE_USER_ID]), false);

		ContactPacket msg = new ContactPacket(
			Config.getString(254), 
			2000, new byte[] { }, req
		);

		Network.link.send(msg);
		// isFailed measures its timeout from this time, so it needs init to have run first.
		this.startTime = new Date();
	}

	protected final synchronized boolean handleMessage(NetworkMessage msg) {
		boolean handled = false;

		if (msg instanceof ContactPacket) {
			ContactPacket rsp = (ContactPacket) msg;
			if (rsp.code != 2010) {
				return false;
			}
			// Each reply starts with a 4-byte section code and a result byte, both read before the
			// switch; an unknown section code matches no case and is not counted.
			DataInputStream data = ByteUtils.openStream(rsp.getData());
			try {
				int code = ByteUtils.readInt(data);
				byte result = data.readByte();
				switch (code) {
					case ACKNOWLEDGE_CODE:
						this.values[VALUE_DISPLAY_NAME] = ByteUtils.readString(data);
						String firstName = ByteUtils.readString(data);
						String lastName = ByteUtils.readString(data);
						this.values[VALUE_FIRST_NAME] = firstName;
						this.values[VALUE_LAST_NAME] = lastName;
						// Real name is only set when at least one part is non-empty; for example,
						// "Ann" and "" give "Ann " with a trailing space.
						if (firstName.length() != 0 || lastName.length() != 0) {
							this.values[VALUE_REAL_NAME] = firstName + " " + lastName;
						}
						this.values[3] = ByteUtils.readString(data);
						this.values[4] = ByteUtils.readString(data);
						this.values[5] = ByteUtils.readString(data);
						this.values[6] = ByteUtils.readString(data);
						this.values[7] = ByteUtils.readString(data);
						this.values[8] = ByteUtils.readString(data);
						this.values[9] = ByteUtils.readString(data);
						this.currentName = this.values[VALUE_USER_ID];
						
						// Three more fields follow only for the user matching
						// Config.getString(254) while a save is pending. Setting finished here
						// means the posting block at the end is skipped for this task.
						if (AccountInfoTask.pendingSave) {
							if (this.currentName.equals(Config.getString(254))) {
								ByteUtils.readString(data);
								ByteUtils.readInt(data);
								byte[] flags = new byte[3];
								data.readFully(flags);
								Config.setFlag(160, ByteUtils.readByte(flags, 2) != 0);
								Config.setFlag(183, ByteUtils.readByte(flags, 1) == 0);
								Network.ready = true;
								this.finished = true;

								if (this.values[VALUE_DISPLAY_NAME].length() > 0) {
									Network.displayName = this.values[VALUE_DISPLAY_NAME];
								}
								AccountInfoTask.pendingSave = false;
							}
						}

						this.responseCount++;
						handled = true;
						break;
					case TROPHY_CODE:
						for (int i = 14; i <= 18; ++i) {
							this.values[i] = ByteUtils.readString(data);
						}

						ByteUtils.readString(data);
						ByteUtils.readInt(data);

						this.values[19] = ByteUtils.readString(data);
						this.values[20] = ByteUtils.readString(data);
						this.values[21] = ByteUtils.readString(data);

						this.responseCount++;
						handled = true;
						break;
					case STATS_CODE:
						int level = ByteUtils.readInt(data);
						// A zero value is stored as an empty string rather than "0".
						this.values[VALUE_EXPERIENCE] = (level != 0) ? Integer.toString(level) : new String();
						this.values[11] = ByteUtils.codeName(data.readByte());
						this.values[VALUE_REQUIRED_VARIANT] = ByteUtils.readString(data);
						level = ByteUtils.readInt(data);
						
						byte minor = data.readByte();
						byte major = data.readByte();

						this.minorVersion = minor;
						this.majorVersion = major;

						// The second int read becomes the last part, e.g. major 2, minor 5 and
						// value 13 give "2.5.13"; a zero value gives an empty string.
						this.values[VALUE_CLIENT_VERSION] = (level != 0) ? major + "." + minor + "." + level : new String();

						this.responseCount++;
						handled = true;
						break;
					case MOTD_CODE:
						this.values[VALUE_MOTD] = ByteUtils.readString(data);
						this.responseCount++;
						handled = true;
						break;
					case LOADOUT_CODE:
						for (int i = 0; i < 4; i++) {
							AccountInfoTask.slotIds[i] = 0;
						}

						// Entry i goes to name slot 40+i and text slot 44+i, with the text
						// prefixed by a newline; nameForCode yields null for a code not in the
						// table.
						byte count = data.readByte();
						for (int i = 0; i < count; i++) {
							int nameOffset = i + VALUE_NAME_START;
							int scoreOffset = i + VALUE_SCORE_START;
							int slotCode = ByteUtils.readInt(data);

							if (this.currentName.equals(Config.getString(254))) {
								AccountInfoTask.slotIds[i] = slotCode;
							}

							this.values[nameOffset] = AccountInfoTask.nameForCode(slotCode);
							this.values[scoreOffset] = "\n" + ByteUtils.readString(data);
						}

						this.responseCount++;
						handled = true;
						break;
					case ERROR_CODE:
						// Any result other than 10 marks the task failed, which makes isDone true
						// at once.
						if (result != 10) {
							failed = true;
						}

						this.responseCount++;
						handled = true;
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs once all sections arrived or an error came. It renames the contact only when
			// the id matches the name given at construction, and finished stops a second post.
			if (this.isDone() && !this.finished && this.firstRun) {
				PostQueue.post(6, (Object) this.values);

				if (this.values[VALUE_USER_ID].equals(this.savedName)) {
					ProtocolManager.getContact(this.values[VALUE_USER_ID])
						.rename(this.values[VALUE_DISPLAY_NAME]);
				}
				this.finished = true;

				if (!failed) {
					Stats.record(this.currentName, this.majorVersion, this.minorVersion);
				}
			}
		}

		return handled;
	}

	private static void register(String str, int index, int code) {
		AccountInfoTask.codeNames[index] = str;
		AccountInfoTask.codeIds[index] = code;
	}

	/**
	 * Linear search of the table; unknown codes return null, unlike indexOfCode.
	 */
	private static String nameForCode(int code) {
		for (int i = 0; i < 51; i++) {
			if (AccountInfoTask.codeIds[i] == code) {
				return AccountInfoTask.codeNames[i];
			}
		}
		return null;
	}

	/**
	 * Unknown codes map to index 0, the "---" entry.
	 */
	public static int indexOfCode(int code) {
		for (int i = 0; i < 51; i++) {
			if (AccountInfoTask.codeIds[i] == code) {
				return i;
			}
		}
		return 0;
	}

	public static int codeOf(int index) {
		return AccountInfoTask.codeIds[index];
	}

	public static String nameOf(int index) {
		return AccountInfoTask.codeNames[index];
	}

	public final synchronized boolean isDone() {
		// True after five counted sections or after any error section.
		return !(this.responseCount < 5 && !this.failed);
	}

	public final synchronized boolean isFailed() {
		// Times out 10 seconds after init sent the request, whatever responses have arrived.
		return this.startTime.getTime() + 10000 < System.currentTimeMillis();
	}

	private static final int VALUE_USER_ID = 0;
	private static final int VALUE_DISPLAY_NAME = 1;
	private static final int VALUE_REAL_NAME = 2;
	private static final int VALUE_FIRST_NAME = 38;
	private static final int VALUE_LAST_NAME = 39;
	private static final int VALUE_EXPERIENCE = 10;
	private static final int VALUE_REQUIRED_VARIANT = 12;
	private static final int VALUE_CLIENT_VERSION = 13;
	private static final int VALUE_MOTD = 22;
	private static final int VALUE_NAME_START = 40;
	private static final int VALUE_SCORE_START = 44;
	private static final int VALUE_COUNT = 48;

	private static final int ACKNOWLEDGE_CODE = 200;
	private static final int TROPHY_CODE = 210;
	private static final int STATS_CODE = 220;
	private static final int MOTD_CODE = 230;
	private static final int LOADOUT_CODE = 240;
	private static final int ERROR_CODE = 250;
}
