/*
 * Plain holder for one item's texts, icon path, level and enabled flag.
 */
package unnamed;

final class ItemInfo {
    String path;
    String label;
    String description;
    String iconPath;
    byte level;
    boolean enabled;
}
