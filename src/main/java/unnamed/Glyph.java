/*
 * Draws a fixed width by height region of one image, taken at x, y and placed untransformed with
 * its top-left at the given point. draw reads the image through getImage, so a subclass can change
 * the source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A picture: a width by height region of an image.
 */
public class Glyph {
	private final Image image;
	private final int x;
	private final int y;
	public final int width;
	public final int height;

	public Glyph(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	protected Image getImage() {
		return image;
	}

	public void draw(Graphics g, int left, int top) {
		g.drawRegion(getImage(), x, y, width, height, Sprite.TRANS_NONE, left, top,
				Graphics.TOP | Graphics.LEFT);
	}
}
