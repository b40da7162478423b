package unnamed;

import java.util.Hashtable;

/**
 * Keeps the two numbers each user's profile reported last, by number.
 */
final class Stats {
	private static final Hashtable records = new Hashtable();

	static void record(String uin, int major, int minor) {
		records.put(uin, new int[] { major, minor });
	}
}
