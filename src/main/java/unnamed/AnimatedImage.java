/*
 * Turns a decoded GIF into a Glyph sized to its first frame. It keeps the frame array, the current
 * frameIndex, frameTime and a painted flag, which draw sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage extends Glyph {
	private AnimatedImage(Image image) {
		super(image, 0, 0, image.getWidth(), image.getHeight());
	}
	
	public AnimatedImage(GifDecoder gifDecoder) {
		this(gifDecoder.getFrame(0));
		// Drop frames with a delay of 10 ms or less, except the first one
		for (int index = gifDecoder.frames.size() - 1; index > 0; index--) {
			if (((Frame) gifDecoder.frames.elementAt(index)).delay <= 10) {
				gifDecoder.frames.removeElementAt(index);
				gifDecoder.frameCount--;
			}
		}
		Frame[] frameArray = new Frame[gifDecoder.frames.size()];
		gifDecoder.frames.copyInto(frameArray);
		frames = frameArray;
		// frameTime starts as the first frame's delay in ms, or -1 when no frame is counted.
		frameTime = 0 < gifDecoder.frameCount ? ((Frame) gifDecoder.frames.elementAt(0)).delay : -1;
	}
	
	protected final Image getImage() {
		return frames[frameIndex].image;
	}
	
	public final void draw(Graphics graphics, int x, int y) {
		super.draw(graphics, x, y);
		painted = true;
	}

	Frame[] frames;
	int frameIndex = 0;
	boolean painted = false;
	long frameTime = 0L;
}
