package unnamed;

/**
 * Texts are kept behind keys. No text table ships with this build, so a key is its own text.
 */
public final class Strings {
	public static String getString(String key) {
		return key;
	}
}
