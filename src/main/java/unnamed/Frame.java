package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One decoded picture of an animation and how long it stays, in milliseconds.
 */
final class Frame {
	final Image image;
	final int delay;

	Frame(Image image, int delay) {
		this.image = image;
		this.delay = delay;
	}
}
