/*
 * Base for items with an id, position, selection flag and detail text. Its name comes from its own
 * field, or from nameSource when that field is null.
 */
package unnamed;

public abstract class NamedItem
{
    public long itemId;
    public int position;
    public boolean selected;

    private String name;
    public String detail;

    public ContactItem nameSource;

    public NamedItem(long itemId, String name, String detail, int position)
    {
        this.itemId = itemId;
        this.name = name;
        this.detail = detail;
        this.position = position;
    }

    public final String getName()
    {
        if (name != null)
            return name;

        return nameSource.getName();
    }
}
