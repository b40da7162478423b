package unnamed;

import java.util.TimerTask;

/**
 * Runs the canvas's key repeat on the display thread.
 */
final class RepeatTask extends TimerTask {
	private final MainCanvas canvas;

	RepeatTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		MainCanvas.getDisplay(canvas).callSerially(canvas);
	}
}
