/*
 * Draws a scrolling list view onto the shared MainCanvas and handles keys and taps for it. init
 * must run first: it creates that canvas, and views built before then get bounds only on showOn or
 * paint. showOn makes a view the canvas target and the active view, and only the target repaints.
 * paint asks the subclass hooks (getSize, getItemHeight, getItemInfo, isSameLineAt) for each row.
 * Key and pointer events move the cursor, keep the first drawn row in range through updateScroll,
 * and fire commands to the CommandListener. beginUpdate and endUpdate hold back repaints while
 * many changes are made.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list view drawn on the one MainCanvas: a title, rows drawn through the subclass hooks, a
 * cursor, a scroll bar and a soft-key command menu. Keys and taps arrive from MainCanvas.
 */
public abstract class GameCanvas {
	/**
	 * addCommand puts PRIMARY on the left soft key when there are no menu commands, SECONDARY on
	 * the right, and any other kind in the menu.
	 */
	public static final int PRIMARY_COMMAND = 0;
	public static final int MENU_COMMAND = 1;
	public static final int SECONDARY_COMMAND = 2;

	/**
	 * Key codes compared in keyPressed and menuKey. A tap on the bottom bar is turned into one of
	 * them.
	 */
	private static final int LEFT_SOFT_KEY = -6;
	private static final int RIGHT_SOFT_KEY = -7;
	private static final int SCROLL_BAR_WIDTH = 3;

	/**
	 * All views share this canvas, and its target field decides which view paints and gets events.
	 */
	static MainCanvas screen;
	static GameCanvas activeView;

	// 3: rows are laid out by the subclass's own item heights
	protected int layoutMode = 3;
	protected int fontSize = Font.SIZE_MEDIUM;
	protected int margin = 2;
	protected int textColor = 0x000000;
	protected int cursor;
	protected boolean updating;

	/**
	 * Index of the first row drawn, kept by updateScroll so the cursor row fits in the view.
	 */
	private int top;
	/**
	 * Cursor before a move, so endMove repaints only when the cursor changed.
	 */
	private int movedFrom;
	/**
	 * keyRepeated acts only for the key last pressed, and releaseKeys clears it.
	 */
	private int heldKey;
	/**
	 * Last y reached by a drag, moved in whole rows so any leftover pixels carry into the next
	 * drag step.
	 */
	private int dragY;
	private int viewX, viewY, viewWidth, viewHeight;
	String caption;
	private ViewListener listener;
	private CommandListener commandListener;
	private Command primaryCommand;
	private Command secondaryCommand;
	private final Vector menuCommands = new Vector();
	private boolean menuOpen;
	private int menuIndex;
	private final Command2 info = new Command2();

	public GameCanvas(String title) {
		caption = title;
		// Before init there is no screen to measure, so layout waits until showOn or paint.
		if (screen != null) {
			initLayout();
		}
	}

	/**
	 * Creates the one canvas all views are drawn on.
	 */
	public static void init(Display display) {
		screen = new MainCanvas();
		screen.setDisplay(display);
	}

	public static int getGameAction(int keyCode) {
		try {
			return screen.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	// Hooks

	protected abstract int getSize();

	protected int getItemHeight(int index) {
		return getCellSize(viewWidth);
	}

	public int getCellSize(int width) {
		return getRowHeight();
	}

	protected void getItemInfo(int index, Command2 info) {
		info.clear();
	}

	protected boolean isSameLineAt(int index) {
		return false;
	}

	protected boolean activate() {
		return true;
	}

	protected boolean selectColumn(int x) {
		return hitIconArea(x);
	}

	protected boolean hitIconArea(int x) {
		return false;
	}

	protected void restoreSelectionOnLoss() {
		clampSelection();
	}

	protected void moveSelection(int dy, boolean wrap) {
		beginMove();
		final int size = getSize();
		cursor += dy;
		// Wrap keeps the cursor in 0..size-1: with 5 rows, 4+1 gives 0 and 0-1 gives (-1%5+5)%5 =
		// 4. Without wrap, clampSelection stops at the ends.
		if (wrap && size > 0) {
			cursor = (cursor % size + size) % size;
		}
		clampSelection();
		updateScroll(dy);
		endMove();
	}

	/**
	 * Draws one row between y1 and y3; y2 is its middle. The cursor row and the rows of its group
	 * get the highlight.
	 */
	protected void paintRow(Graphics g, int index, int x, int y1, int y2, int y3, int right) {
		if (index == cursor || isSameLineAt(index)) {
			// Config flag 129 turns off the filled highlight, but the outline is still drawn.
			if (!Config.isSet(129)) {
				fillBox(g, x, y1, right - x, y3 - y1, Config.highlightColor);
			}
			g.setColor(shade(Config.highlightColor, -0x30));
			g.drawRect(x, y1, right - x - 1, y3 - y1 - 1);
		}
		// drawItem gets the row's bottom y3 as h and its height y3-y1 as ih.
		drawItem(g, index, x, y1, right - x, y3, y3 - y1);
	}

	/**
	 * Draws the row's text at x, y; h is the row's bottom and ih its height.
	 */
	protected void drawItem(Graphics g, int index, int x, int y, int w, int h, int ih) {
		getItemInfo(index, info);
		if (info.text != null) {
			final Font font = getFont(info.fontId);
			g.setColor(info.color);
			g.setFont(font);
			// The text is centred in the row: a 20-pixel row with a 14-pixel font draws at y+3.
			g.drawString(info.text, x + margin + info.indent, y + (ih - font.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// Setup

	public final void setListener(ViewListener listener) {
		this.listener = listener;
	}

	public final void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public final void addCommand(Command c, int kind) {
		switch (kind) {
		case PRIMARY_COMMAND:
			primaryCommand = c;
			break;
		case SECONDARY_COMMAND:
			secondaryCommand = c;
			break;
		default:
			// The same command is never listed twice. Primary and secondary each hold one command
			// and are replaced.
			if (!menuCommands.contains(c)) {
				menuCommands.addElement(c);
			}
		}
	}

	public final void hideCommand(Command c) {
		// A command is removed from whichever slot holds it, so it also leaves the soft keys.
		menuCommands.removeElement(c);
		if (primaryCommand == c) {
			primaryCommand = null;
		}
		if (secondaryCommand == c) {
			secondaryCommand = null;
		}
	}

	/**
	 * Orders the menu commands by priority.
	 */
	public final void build() {
		// Insertion sort by getPriority, lowest first. Equal priorities keep their order because
		// only strictly greater entries are passed. Priorities 3,1,2 become 1,3,2 and then 1,2,3.
		for (int i = 1; i < menuCommands.size(); i++) {
			final Command c = (Command) menuCommands.elementAt(i);
			int j = i;
			while (j > 0 && ((Command) menuCommands.elementAt(j - 1)).getPriority() > c.getPriority()) {
				j--;
			}
			// j is never past i, so removing at i before inserting at j does not shift the target
			// slot.
			menuCommands.removeElementAt(i);
			menuCommands.insertElementAt(c, j);
		}
	}

	public final void setCaption(String text) {
		caption = text;
		invalidate();
	}

	public final void setTitle(String text) {
		setCaption(text);
	}

	public final void setBorder(int border) {
		margin = border;
		invalidate();
	}

	public void setBounds(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Fits the view between the title and the soft-key bar of the screen.
	 */
	protected final void initLayout() {
		final int bar = getBarHeight();
		// The view fills the gap between the title bar and the soft-key bar. With a bar of 18 on a
		// 320-pixel screen, it starts at 18 and is 284 high.
		setBounds(0, bar, screen.getWidth(), screen.getHeight() - 2 * bar);
	}

	public final void showOn(Display display) {
		// The previous view hears onDetach before this one takes over, and onAttach comes last.
		// Showing a view also closes its menu.
		if (activeView != null && activeView != this && activeView.listener != null) {
			activeView.listener.onDetach(activeView);
		}
		activeView = this;
		screen.target = this;
		menuOpen = false;
		initLayout();
		// If the canvas is already on show only a repaint is needed, otherwise it is made current.
		if (display.getCurrent() == screen) {
			screen.repaint();
		} else {
			display.setCurrent(screen);
		}
		if (listener != null) {
			listener.onAttach(this);
		}
	}

	public final void beginUpdate() {
		updating = true;
	}

	public final void endUpdate() {
		updating = false;
		// The size may have changed during the update, so the cursor is clamped and the scroll
		// fixed before one repaint.
		restoreSelectionOnLoss();
		updateScroll(0);
		invalidate();
	}

	public final void invalidate() {
		// Repaints are held back during updates and for views that are not the canvas target.
		if (!updating && screen != null && screen.target == this) {
			screen.repaint();
		}
	}

	// Geometry

	public final Font getFont(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style, fontSize);
	}

	private int getBarHeight() {
		return getFont(Font.STYLE_BOLD).getHeight() + 2;
	}

	public final int getRowHeight() {
		return getFont(Font.STYLE_PLAIN).getHeight() + 2;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getPageSize() {
		// Always at least 1. Example: 284 pixels of 16-pixel rows give 17.
		return Math.max(1, viewHeight / getRowHeight());
	}

	protected final boolean isItemVisible(int index) {
		if (index < top) {
			return false;
		}
		int height = 0;
		// Heights from the first drawn row down to index are summed, so the row counts as visible
		// only if its whole height fits.
		for (int i = top; i <= index; i++) {
			height += getItemHeight(i);
		}
		return height <= viewHeight;
	}

	// Selection

	public final int getSelectedIndex() {
		return cursor;
	}

	public final void setSelectedIndex(int index) {
		cursor = index;
		clampSelection();
		updateScroll(0);
		invalidate();
	}

	public final int getTopRow() {
		return getSelectedIndex();
	}

	public final void setTopRow(int row) {
		setSelectedIndex(row);
	}

	protected final void beginMove() {
		movedFrom = cursor;
	}

	protected final void endMove() {
		if (cursor != movedFrom) {
			invalidate();
		}
	}

	protected final void clampSelection() {
		// With no rows the cursor becomes 0, since max wins over min(cursor, -1).
		cursor = Math.max(0, Math.min(cursor, getSize() - 1));
	}

	/**
	 * Scrolls so that the cursor row is in view, and keeps the first row in range.
	 */
	protected final void updateScroll(int direction) {
		final int last = getSize() - 1;
		final int row = Math.max(0, Math.min(cursor, last));
		// A cursor above the view pulls top up to it. A cursor below pushes top down one row at a
		// time until the cursor row fits. Example: 20-pixel rows, height 100, cursor 6 give top 2.
		if (row < top) {
			top = row;
		}
		while (top < row && !isItemVisible(row)) {
			top++;
		}
		// Keeps top within the rows, and at 0 when the list is empty.
		top = Math.max(0, Math.min(top, last));
	}

	// Events from MainCanvas

	final void showNotify() {
		// Re-fits cursor and scroll when the canvas comes back, since rows may have changed
		// meanwhile.
		restoreSelectionOnLoss();
		updateScroll(0);
	}

	final void keyPressed(int keyCode) {
		heldKey = keyCode;
		// An open menu takes every key, so the list does not move under it.
		if (menuOpen) {
			menuKey(keyCode);
			return;
		}
		if (keyCode == LEFT_SOFT_KEY) {
			// With menu commands the left key opens the menu at its first entry. Without them it
			// fires the primary command.
			if (menuCommands.isEmpty()) {
				fire(primaryCommand);
			} else {
				menuOpen = true;
				menuIndex = 0;
				screen.repaint();
			}
			return;
		}
		if (keyCode == RIGHT_SOFT_KEY) {
			fire(secondaryCommand);
			return;
		}
		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
			// activate lets a subclass handle FIRE itself and veto the primary command by
			// returning false.
			if (activate()) {
				fire(primaryCommand);
			}
			break;
		default:
			moveByKey(keyCode);
		}
		// onScroll gets 1 for a press and 2 for a repeat. Soft keys return before reaching it.
		if (listener != null) {
			listener.onScroll(this, keyCode, 1);
		}
	}

	final void keyRepeated(int keyCode) {
		// Repeats of soft keys, of another key, or while the menu is open are ignored.
		if (keyCode != heldKey || menuOpen || keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
			return;
		}
		moveByKey(keyCode);
		if (listener != null) {
			listener.onScroll(this, keyCode, 2);
		}
	}

	final void releaseKeys() {
		heldKey = 0;
	}

	// UP and DOWN move one row, 3 and 9 one page
	private void moveByKey(int keyCode) {
		// 3 and 9 are checked before game actions, so paging works even if the device maps them to
		// actions. Paging clamps rather than wraps.
		if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM9) {
			moveSelection(keyCode == Canvas.KEY_NUM3 ? -getPageSize() : getPageSize(), false);
			return;
		}
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			moveSelection(-1, true);
			break;
		case Canvas.DOWN:
			moveSelection(1, true);
			break;
		}
	}

	private void menuKey(int keyCode) {
		final int action = getGameAction(keyCode);
		if (keyCode == RIGHT_SOFT_KEY) {
			menuOpen = false;
		} else if (keyCode == LEFT_SOFT_KEY || action == Canvas.FIRE) {
			menuOpen = false;
			fire((Command) menuCommands.elementAt(menuIndex));
		} else if (action == Canvas.UP || action == Canvas.DOWN) {
			final int count = menuCommands.size();
			// Adding count-1 steps back one with wrap: with 4 entries, UP from 0 gives 3.
			menuIndex = (menuIndex + (action == Canvas.UP ? count - 1 : 1)) % count;
		}
		screen.repaint();
	}

	private void fire(Command c) {
		if (c != null && commandListener != null) {
			commandListener.commandAction(c, screen);
		}
	}

	final void pointerPressed(int x, int y) {
		dragY = y;
		final int bar = getBarHeight();
		if (menuOpen) {
			// Menu rows sit stacked just above the bottom bar. Example: height 320, bar 18, 3
			// commands put the menu top at 248, so a tap at y=270 picks (270-248)/18 = 1.
			final int index = (y - (screen.getHeight() - bar - menuCommands.size() * bar)) / bar;
			// Any tap while the menu is open closes it.
			menuOpen = false;
			if (index >= 0 && index < menuCommands.size()) {
				fire((Command) menuCommands.elementAt(index));
			}
			screen.repaint();
			return;
		}
		if (y >= screen.getHeight() - bar) {
			// The bottom bar acts as the soft keys, split at half the width.
			keyPressed(x < screen.getWidth() / 2 ? LEFT_SOFT_KEY : RIGHT_SOFT_KEY);
			return;
		}
		int rowTop = viewY;
		// Rows are walked from the first drawn one, adding heights until one contains y.
		for (int i = top; i < getSize() && rowTop <= y; i++) {
			final int h = getItemHeight(i);
			if (y >= rowTop && y < rowTop + h) {
				final boolean again = i == cursor;
				setSelectedIndex(i);
				// x is made relative to the row's text start (viewX+2, as in paint). A second tap
				// on the selected row fires the primary command unless selectColumn claims the tap
				// or activate vetoes it.
				if (!selectColumn(x - viewX - 2) && again && activate()) {
					fire(primaryCommand);
				}
				return;
			}
			rowTop += h;
		}
	}

	final void dragTo(int y) {
		// Dragging up moves the selection down. Example: 16-pixel rows, dragY 200, y 165 give 2
		// rows, and dragY becomes 168 so the 3 spare pixels carry over.
		final int rows = (dragY - y) / getRowHeight();
		if (rows != 0) {
			dragY -= rows * getRowHeight();
			moveSelection(rows, false);
		}
	}

	final void pointerReleased(int x, int y) {
		dragTo(y);
	}

	// Painting

	protected static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	// Adds delta to each colour channel, kept within 0..255
	protected static int shade(int color, int delta) {
		// Only the three low bytes are used, so any alpha is dropped. Example: 0x3399FF with -0x30
		// gives 0x0369CF.
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			final int c = Math.max(0, Math.min(255, ((color >> shift) & 0xFF) + delta));
			result |= c << shift;
		}
		return result;
	}

	final void paint(Graphics g) {
		// Bounds are refit on every paint, so the view follows the screen size.
		initLayout();
		final int width = screen.getWidth();
		final int height = screen.getHeight();
		final int bar = getBarHeight();
		g.setClip(0, 0, width, height);
		fillBox(g, 0, 0, width, height, 0xFFFFFF);

		final int size = getSize();
		// The rightmost pixels of the view are kept for the scroll bar.
		final int right = viewX + viewWidth - SCROLL_BAR_WIDTH - 1;
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		int y = viewY;
		int i = top;
		// The last row drawn may cross the bottom, and the clip cuts it off.
		for (; i < size && y < viewY + viewHeight; i++) {
			final int h = getItemHeight(i);
			paintRow(g, i, viewX + 2, y, y + h / 2, y + h, right);
			y += h;
		}
		// The bar is shown only when rows are hidden above, cut below or not drawn. The thumb
		// starts at viewHeight*top/size with length viewHeight*page/size, at least 2. Example:
		// 284, top 10, page 17, size 40 give 71 and 120.
		if (top > 0 || y > viewY + viewHeight || i < size) {
			g.setColor(0xC0C0C0);
			g.fillRect(right + 1, viewY, SCROLL_BAR_WIDTH, viewHeight);
			g.setColor(shade(Config.highlightColor, -0x30));
			g.fillRect(right + 1, viewY + viewHeight * top / size, SCROLL_BAR_WIDTH,
					Math.max(2, viewHeight * getPageSize() / size));
		}
		g.setClip(0, 0, width, height);

		g.setFont(getFont(Font.STYLE_BOLD));
		fillBox(g, 0, 0, width, bar, 0xD0D0D0);
		fillBox(g, 0, height - bar, width, bar, 0xD0D0D0);
		g.setColor(textColor);
		if (caption != null) {
			g.drawString(caption, 2, 1, Graphics.TOP | Graphics.LEFT);
		}
		// The left label is the primary command's label when there is no menu, "menu" when there
		// is one, and empty when neither is set.
		final Command left = menuCommands.isEmpty() ? primaryCommand : null;
		g.drawString(left != null ? left.getLabel() : (menuCommands.isEmpty() ? "" : Strings.getString("menu")),
				2, height - bar + 1, Graphics.TOP | Graphics.LEFT);
		if (secondaryCommand != null) {
			g.drawString(secondaryCommand.getLabel(), width - 2, height - bar + 1, Graphics.TOP | Graphics.RIGHT);
		}

		if (menuOpen) {
			final int count = menuCommands.size();
			// Same geometry as the tap test in pointerPressed: the menu is two thirds of the
			// width, just above the bottom bar.
			final int menuTop = height - bar - count * bar;
			fillBox(g, 0, menuTop, width * 2 / 3, count * bar, 0xF0F0F0);
			for (int m = 0; m < count; m++) {
				if (m == menuIndex) {
					fillBox(g, 0, menuTop + m * bar, width * 2 / 3, bar, Config.highlightColor);
				}
				g.setColor(textColor);
				g.drawString(((Command) menuCommands.elementAt(m)).getLabel(), 2, menuTop + m * bar + 1,
						Graphics.TOP | Graphics.LEFT);
			}
			g.drawRect(0, menuTop, width * 2 / 3 - 1, count * bar - 1);
		}
	}
}
