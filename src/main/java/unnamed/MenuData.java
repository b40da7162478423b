package unnamed;

/**
 * The smiley set: one picture, label key and id per entry.
 */
final class MenuData {
	static final IconSet glyphs = new IconSet("/smileys.png");
	static final String[] entries = { ":-)", ";-)", ":-(", ":-D", ":-P", ":-O", ":-*", "8-)" };
	static final String[] labels = { "sm0", "sm1", "sm2", "sm3", "sm4", "sm5", "sm6", "sm7" };
	static final int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8 };
	static int selectedId;
}
