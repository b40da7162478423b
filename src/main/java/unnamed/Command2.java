package unnamed;

/**
 * Describes how one row is drawn: its text, colour, font style and indent.
 */
final class Command2 {
	String text;
	int color;
	int fontId;
	int indent;

	final void clear() {
		text = null;
		color = 0;
		fontId = 0;
		indent = 0;
	}
}
