package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A strip of square pictures cut from one image resource. The icon set's last picture (index 36)
 * is the "none" icon.
 */
final class IconSet {
	private static IconSet current;

	final int height;
	private final Glyph[] glyphs;

	IconSet(String resource) {
		Image strip;
		try {
			strip = Image.createImage(resource);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(resource);
		}
		height = strip.getHeight();
		glyphs = new Glyph[strip.getWidth() / height];
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = new Glyph(strip, i * height, 0, height, height);
		}
	}

	final int size() {
		return glyphs.length;
	}

	final Glyph glyphAt(int index) {
		return glyphs[index];
	}

	static IconSet current() {
		if (current == null) {
			current = new IconSet("/icons.png");
		}
		return current;
	}

	static Glyph icon(int index) {
		return current().glyphAt(index);
	}

	// The icons to choose from, without the "none" icon
	static int count() {
		return current().size() - 1;
	}

	static String label(int index) {
		return Strings.getString("icon_" + index);
	}
}
