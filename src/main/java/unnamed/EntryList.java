package unnamed;

import java.util.Vector;

/**
 * Holds a list of entries and the view that browses them.
 */
public final class EntryList {
	private EntryEditor editor;

	boolean readOnly;
	public Vector entries;

	public EntryList(boolean readOnly) {
		entries = new Vector();
		this.readOnly = readOnly;
	}

	// Methods
	public final String[] getEntry(int index) {
		return (String[]) entries.elementAt(index);
	}

	/**
	 * Created on first call and reused afterwards; creating it also puts the menu on screen.
	 */
	public final EntryEditor getView() {
		if (editor == null) {
			editor = new EntryEditor(this);
		}
		return editor;
	}
}
