package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Settings. A numbered text setting comes from the MIDlet attribute "Config-<number>" (JAD or
 * manifest): 254 is the own number, 253 the server address (host:port). The highlight colour
 * and the flags are kept in the record store "config".
 */
public class Config {
	static final int SERVER = 253;
	static final String defaultValue = "";
	static int highlightColor = 0x3399FF;

	private static final String STORE = "config";
	private static MIDlet midlet;
	private static boolean[] flags = new boolean[256];

	public static void load(MIDlet owner) {
		midlet = owner;
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = ByteUtils.openStream(rs.getRecord(1));
				highlightColor = in.readInt();
				for (int i = 0; i < flags.length; i++) {
					flags[i] = in.readBoolean();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);
			out.writeInt(highlightColor);
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			byte[] data = buf.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getString(int key) {
		String value = (midlet == null) ? null : midlet.getAppProperty("Config-" + key);
		return (value == null) ? defaultValue : value.trim();
	}

	// A colour setting in hex; white when it is not set
	public static int getColor(int key) {
		try {
			return Integer.parseInt(getString(key), 16);
		} catch (NumberFormatException e) {
			return 0xFFFFFF;
		}
	}

	// The own number is the id of the one account
	public static int getCurrentId() {
		return ByteUtils.parseCode(getString(254));
	}

	public static boolean isSet(int flag) {
		return flags[flag];
	}

	public static void setFlag(int flag, boolean value) {
		flags[flag] = value;
	}
}
