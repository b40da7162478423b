/*
 * Full-screen canvas that forwards painting, visibility, key and pointer events to whichever
 * GameCanvas is set as target, and does nothing while none is set. It adds key repeat on top: each
 * press forwards the key, stores it and schedules a RepeatTask built around this canvas on one
 * shared Timer. run then forwards the stored key as keyRepeated. A release, another press, showing
 * or hiding the canvas cancels the pending repeat.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas
implements Runnable
{
    private Display display;
    GameCanvas target;
    
    private Timer repeatTimer;
    private TimerTask repeatTask;
    private int repeatKey;
    
    
    public final void setDisplay(Display display) {
        this.display = display;
    }

    public MainCanvas()
    {
        // One Timer serves every key repeat; each press only schedules a new task on it.
        this.repeatTimer = new Timer();
        setFullScreenMode(true);
    }
    
    
    protected final void paint(final Graphics g)
    {
        if (this.target != null) {
            this.target.paint(g);
        }
    }
    
    /**
     * A repeat left pending from before the canvas was hidden is dropped, and full-screen mode is
     * requested again on every show.
     */
    protected final void showNotify() {
        this.cancelRepeat();
        setFullScreenMode(true);
        if (this.target != null) {
            this.target.showNotify();
        }
    }
    
    protected final void hideNotify() {
        this.cancelRepeat();
    }
    
    public final void run() {
        // A null task means the repeat was cancelled, so a late timer call does nothing. Without
        // a target there is nothing to repeat to.
        if (this.repeatTask == null || this.target == null) {
            return;
        }
        this.target.keyRepeated(this.repeatKey);
    }
    
    protected final void keyPressed(final int keyCode) {
        this.cancelRepeat();
        if (this.target != null) {
            this.target.keyPressed(keyCode);
        }
        this.repeatKey = keyCode;
        this.repeatTask = new RepeatTask(this);
        // The first repeat comes after 500 ms and then every 75 ms until cancelRepeat. The key is
        // stored before scheduling, so run sees the key of this press.
        this.repeatTimer.schedule(this.repeatTask, 500L, 75L);
    }
    
    protected final void keyReleased(final int keyCode) {
        if (this.target != null) {
            this.target.releaseKeys();
        }
        this.cancelRepeat();
    }
    
    final void cancelRepeat() {
        if (this.repeatTask != null) {
            this.repeatTask.cancel();
        }
        // With no task pending, this only resets the key to 0.
        this.repeatKey = 0;
        this.repeatTask = null;
    }
    
    protected final void pointerDragged(final int x, final int y) {
        if (this.target != null) {
            // Only the y coordinate reaches the target; x is dropped.
            this.target.dragTo(y);
        }
    }
    
    protected final void pointerPressed(final int x, final int y) {
        if (this.target != null) {
            this.target.pointerPressed(x, y);
        }
    }
    
    protected final void pointerReleased(final int x, final int y) {
        if (this.target != null) {
            this.target.pointerReleased(x, y);
        }
    }

    /**
     * Static accessor for the display given to setDisplay; it is null until that is called.
     */
    static Display getDisplay(MainCanvas obj)
    {
        return obj.display;
    }
}
