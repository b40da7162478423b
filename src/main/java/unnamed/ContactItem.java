/*
 * Holds one contact: ids, number, nick, a bitmask of options and a table of numbered int values.
 * Renaming with a real change posts a roster redraw through PostQueue. write and read store and
 * restore the same fields in the same order, so the two must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A user on an account's contact list (an account is a ContactItem too: its own number). Options
 * are bits, values are numbered.
 */
public final class ContactItem {
	static final int OPTION_ONLINE = 1;
	static final int OPTION_TEMPORARY = 4;
	static final int OPTION_ARCHIVED = 16;

	int id;
	int accountId;
	final String uin;
	private String name;
	private int options;
	private final Hashtable values = new Hashtable();
	StreamedEntry streamedEntry;

	public ContactItem(int id, int accountId, String uin, String name, boolean online, boolean temporary) {
		this.id = id;
		this.accountId = accountId;
		this.uin = uin;
		this.name = name;
		setOption(OPTION_ONLINE, online);
		setOption(OPTION_TEMPORARY, temporary);
	}

	public final String getName() {
		return name;
	}

	public final void setOption(int option, boolean on) {
		// Example: options 5 (online and temporary) with setOption(OPTION_ONLINE, false) becomes 5
		// & ~1 = 4.
		options = on ? (options | option) : (options & ~option);
	}

	final boolean hasOption(int option) {
		return (options & option) != 0;
	}

	public final void setValue(int key, int value) {
		values.put(new Integer(key), new Integer(value));
	}

	// Field 1 is the nick
	public final void setField(int field, String value) {
		if (field == 1) {
			rename(value);
		}
	}

	// An empty nick keeps the old one; a change redraws the roster
	public final void rename(String nick) {
		if (nick != null && nick.length() > 0 && !nick.equals(name)) {
			name = nick;
			PostQueue.post(10, null);
		}
	}

	/**
	 * Field order is id, accountId, uin, name, options, count, then key/value pairs. streamedEntry
	 * is not stored. writeUTF fails on a null uin or name.
	 */
	final void write(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeInt(accountId);
		out.writeUTF(uin);
		out.writeUTF(name);
		out.writeInt(options);
		out.writeInt(values.size());
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			final Integer key = (Integer) e.nextElement();
			out.writeInt(key.intValue());
			out.writeInt(((Integer) values.get(key)).intValue());
		}
	}

	static ContactItem read(DataInputStream in) throws IOException {
		final ContactItem item = new ContactItem(in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), false, false);
		// The constructor's online and temporary flags are placeholders, since the stored bitmask
		// overwrites them all.
		item.options = in.readInt();
		// Each pair is re-added through setValue, so the table is rebuilt whatever order the keys
		// were written in.
		for (int n = in.readInt(); n > 0; n--) {
			item.setValue(in.readInt(), in.readInt());
		}
		return item;
	}
}
