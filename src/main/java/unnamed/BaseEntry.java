/*
 * Holds an entry's offset, path, position and load flag; when no name is given, the name falls
 * back to the parent item's name.
 */
package unnamed;

public abstract class BaseEntry {
	public long   offset;
	private String name;
	public String path;

	public int     position;
	public boolean loaded;
	public ContactItem parent;

	public BaseEntry(long offset, String name, String path, int position) {
		this.offset = offset;
		this.name = name;
		this.path = path;
		this.position = position;
	}

	public final String getName() {
		if (name != null)
			return name;

		// With a null name and no parent set, this throws a NullPointerException.
		return parent.getName();
	}
}
