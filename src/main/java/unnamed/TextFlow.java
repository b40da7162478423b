/*
 * Builds a scrollable list of text lines, each made of text and icon segments, and supplies their
 * heights and drawing to the GameCanvas base class. Text is word-wrapped into the open last line.
 * A newline or an overflow closes a line and opens an empty one, and getSize hides that trailing
 * empty line. Selection moves in steps bounded by groups of lines that share a key, and
 * collectText joins a group's text back together with its line breaks. Two static helpers wrap
 * text in a throwaway instance to count lines or to draw it centred.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A GameCanvas whose items are text lines. Each line's key ties the lines of one entry
 * together, and -1 means the line belongs to no group. The anchors
 * table maps a long id to the index of the line holding an icon.
 */
public final class TextFlow
extends GameCanvas
{
    private Vector lines = new Vector();
    private Hashtable anchors;
    
    
    public TextFlow(String title)
    {
        super(title);
        this.anchors = new Hashtable();
    }
    
    
    /**
     * Counts lines but leaves out a last line with no segments, which is the empty line left open
     * after a line is closed. Example: after addText("a") there are two lines, the text and an
     * empty one, and this returns 1.
     */
    public final int getSize() {
        if (this.lines.isEmpty()) {
            return 0;
        }
        final int count = this.lines.size();
        final TextLine tl = (TextLine)this.lines.lastElement();
        if (tl.segments.size() == 0) {
            return count - 1;
        }
        return count;
    }
    
    /**
     * Lines and anchors are dropped together, so no anchor is left pointing at a line index that
     * no longer exists.
     */
    public final void clear() {
        this.lines.removeAllElements();
        this.anchors.clear();
        setSelectedIndex(0);
        invalidate();
    }
    
    private TextLine lineAt(final int index) {
        return (TextLine)this.lines.elementAt(index);
    }
    
    // Segment style: low 24 bits hold the colour, the high byte the font
    private void appendSegment(final String text, final int style, final int depth, final int key, final boolean divide, final char breaker) {
        final TextSegment ts = new TextSegment();
        ts.text = text;
        // The new segment's low 24 bits are replaced from style, then its high byte by the low
        // byte of depth. Example: style 0xFF0000 with depth 1 gives 0x01FF0000.
        ts.style &= 0xFF000000;
        ts.style |= (style & 0xFFFFFF);
        ts.style &= 0xFFFFFF;
        ts.style |= (depth & 0xFF) << 24;
        if (this.lines.isEmpty()) {
            this.lines.addElement(new TextLine());
        }
        final TextLine tl = (TextLine)this.lines.lastElement();
        tl.addSegment(ts);
        // Each segment resets the key of the line it lands on, so a line takes the key of its last
        // segment.
        tl.key = key;
        // Closing a line records its breaker and opens an empty line with the same key, which
        // receives the next segment.
        if (divide) {
            tl.breaker = breaker;
            final TextLine newLine = new TextLine();
            newLine.key = key;
            this.lines.addElement(newLine);
        }
    }
    
    public final void addText(final String text) {
        // Each call puts the text on the open line and closes that line with breaker '\0', under
        // key -1.
        appendSegment(text, this.textColor, 0, -1, true, '\0');
        invalidate();
    }
    
    public final int getItemHeight(final int index) {
        // Only layout mode 3 takes heights from the lines; any other mode uses the base class. An
        // index past the last line gets height 1.
        if (layoutMode != 3) {
            return super.getItemHeight(index);
        }
        if (index >= this.lines.size()) {
            return 1;
        }
        final TextLine line = lineAt(index);
        return line.getLineHeight(this.fontSize);
    }
    
    protected final void drawItem(final Graphics g, final int index, final int x, final int y, final int w, final int h, final int ih) {
        if (layoutMode != 3) {
            super.drawItem(g, index, x, y, w, h, ih);
            return;
        }
        final TextLine line = lineAt(index);
        // Lines are drawn from the margin; the x passed in is not used.
        line.paintLine(margin, y, g, this.fontSize, this);
    }
    
    /**
     * True when the line at index carries the selected line's key. A selection past the end, or a
     * selected line with key -1, matches nothing.
     */
    protected final boolean isSameLineAt(final int index) {
        final int i = getSelectedIndex();
        final int selKey = (i >= this.lines.size()) ? -1 : lineAt(i).key;
        if (selKey == -1) {
            return false;
        }
        final int itemKey = lineAt(index).key;
        return itemKey == selKey;
    }
    
    /**
     * Only the first segment is reported, and an empty line leaves info cleared. The shift by 24
     * brings back the value that appendSegment stored in the high byte.
     */
    protected final void getItemInfo(final int index, final Command2 info) {
        final TextLine line = lineAt(index);
        info.clear();
        if (line.segments.size() == 0) {
            return;
        }
        final TextSegment ts = line.segmentAt(0);
        info.text = ts.text;
        info.color = (ts.style & 0xFFFFFF);
        info.fontId = (ts.style >> 24);
    }
    
    protected final void moveSelection(final int dy, final boolean wrap) {
        // Steps of -1 and 1 are handled here; every other dy goes to the base class.
        switch (dy) {
            case -1:
            case 1: {
                // Moves by up to half a page; for example, page size 10 allows 5 counted steps.
                // The counter i advances only for lines off screen, or once a key change has been
                // crossed, so visible lines of the starting group are passed over for free. The
                // walk stops before a second key change, before entering a new group that is off
                // screen after the first step, or at either end.
                final int lineCount = getPageSize() / 2;
                final int originKey = this.getSelectedLineKey();
                final int size = this.getSize();
                beginMove();
                int nextKey = originKey;
                int crossed = 0;
                int i = 0;
                while (i < lineCount) {
                    this.cursor += dy;
                    // If a group was crossed, the cursor steps back onto the last line inside the
                    // list. Otherwise it stays out of range when clampSelection runs below.
                    if (this.cursor < 0 || this.cursor >= size) {
                        if (crossed != 0) {
                            this.cursor -= dy;
                        }
                        break;
                    }
                    final TextLine ln = this.lineAt(this.cursor);
                    final int key = ln.key;
                    if (nextKey != key) {
                        ++crossed;
                        nextKey = key;
                        if (crossed == 2 || (!isItemVisible(this.cursor) && i > 0)) {
                            this.cursor -= dy;
                            break;
                        }
                    }
                    if (!this.isItemVisible(this.cursor) || crossed != 0) {
                        ++i;
                    }
                }
                updateScroll(dy);
                clampSelection();
                endMove();
                break;
            }
            default: {
                super.moveSelection(dy, wrap);
                break;
            }
        }
    }
    
    public final String getTextFrom(final int start, final boolean all) {
        // Uses the selected line's key, so only that group's text is gathered unless all is true.
        final int key = getSelectedLineKey();
        return this.collectText(start, all, key);
    }
    
    public final String collectText(final int start, final boolean all, final int key) {
        final StringBuffer sb = new StringBuffer();
        // Joins lines in order. With all true or key -1 every line counts, otherwise only lines
        // carrying the key. Each line's breaker follows its text, and '\0' adds nothing.
        for (int count = this.lines.size(), i = 0; i < count; ++i) {
            final TextLine ln = this.lineAt(i);
            if (all || key == -1 || ln.key == key) {
                ln.appendText(sb);
                if (ln.breaker != '\0') {
                    if (ln.breaker == '\n') {
                        sb.append("\n");
                    }
                    else {
                        sb.append(ln.breaker);
                    }
                }
            }
        }
        // Returns null when nothing was collected or start lies past the end; start equal to the
        // length gives an empty string. Example: lines "ab" with breaker ' ' and "cd" with '\0'
        // give "ab cd", and start 3 returns "cd".
        if (sb.length() == 0) {
            return null;
        }
        final String res = sb.toString();
        final int len = res.length();
        if (start > len) {
            return null;
        }
        return res.substring(start, len);
    }
    
    public final void selectLine(final int key) {
        // Key -1 is never looked up. The first line with the key is selected, and an unknown key
        // leaves the selection as it was.
        if (key == -1) {
            return;
        }
        for (int count = this.lines.size(), i = 0; i < count; ++i) {
            final TextLine ln = this.lineAt(i);
            if (ln.key == key) {
                this.setSelectedIndex(i);
                return;
            }
        }
    }
    
    public final int getSelectedLineKey() {
        // Returns -1 for a selection outside the lines, the same value ungrouped lines carry.
        final int i = getSelectedIndex();
        if (i >= 0 && i < this.lines.size()) {
            return this.lineAt(i).key;
        }
        return -1;
    }
    
    public final void setBounds(final int x, final int y, final int width, final int height) {
        super.setBounds(x, y, width, height);
    }
    
    public final TextFlow newLine(final int key) {
        // Ends the current last line with a newline breaker and opens an empty line under the
        // given key; returns this so appends can be chained.
        if (this.lines.size() != 0) {
            final TextLine ln = (TextLine)this.lines.lastElement();
            ln.breaker = '\n';
        }
        final TextLine nline = new TextLine();
        nline.key = key;
        this.lines.addElement(nline);
        return this;
    }
    
    public final void updateAnchor(final long anchorId, final Glyph icon, final boolean update) {
        // The icon is replaced only when the anchored index is still in range and that line still
        // starts with an image segment. With update true the anchor is removed after the lookup,
        // so later calls for the same id do nothing.
        final Long anchorObj = new Long(anchorId);
        if (this.anchors.containsKey(anchorObj)) {
            final int lix = ((Integer)this.anchors.get(anchorObj)).intValue();
            if (lix < this.lines.size()) {
                final TextLine line = (TextLine)this.lines.elementAt(lix);
                if (line.segments.size() > 0) {
                    final TextSegment seg = (TextSegment)line.segments.elementAt(0);
                    if (seg.image != null) {
                        seg.image = icon;
                        invalidate();
                    }
                }
            }
            if (update) {
                this.anchors.remove(anchorObj);
            }
        }
    }
    
    public final void appendIconAt(final Glyph icon, final int key, final long anchor) {
        // An icon always starts a line: a last line that already has content is closed first. The
        // key is written to the old last line before that check.
        if (this.lines.isEmpty()) {
            this.lines.addElement(new TextLine());
        }
        TextLine tl = (TextLine)this.lines.lastElement();
        tl.key = key;
        if (tl.segments.size() > 0) {
            this.newLine(key);
            tl = (TextLine)this.lines.lastElement();
        }
        final TextSegment seg = new TextSegment();
        seg.image = icon;
        seg.text = "";
        tl.addSegment(seg);
        // Anchor 0 records nothing. Otherwise the id maps to the icon's line index, for example 2
        // when the list holds three lines. The line stays open, so later segments join it.
        if (anchor != 0L) {
            final int lix = this.lines.size() - 1;
            this.anchors.put(new Long(anchor), new Integer(lix));
        }
    }
    
    public final TextFlow appendIcon(final Glyph icon, final String text, final int key) {
        if (this.lines.isEmpty()) {
            this.lines.addElement(new TextLine());
        }
        TextLine tl = (TextLine)this.lines.lastElement();
        tl.key = key;
        // A new line is opened when the icon would push the current line past the wrap width, for
        // example a 160-pixel line plus a 12-pixel icon against a width of 168.
        if (tl.getLineWidth(this.fontSize) + icon.width > this.getWrapWidth()) {
            this.newLine(key);
            tl = (TextLine)this.lines.lastElement();
        }
        final TextSegment seg = new TextSegment();
        seg.image = icon;
        seg.text = text;
        tl.addSegment(seg);
        return this;
    }
    
    private int getWrapWidth() {
        // Subtracts 4 and the margin on both sides from the view width: 176 wide with margin 2
        // gives 168.
        return getViewWidth() - 4 - (margin << 1);
    }
    
    private static String replaceAll(final String source, final String pattern, final String replacement) {
        String res = source;
        final int pl = pattern.length();
        int pos = 0;
        // Each pass rebuilds the string with the first match replaced, then searches again from
        // the start.
        while (true) {
            pos = res.indexOf(pattern);
            if (pos == -1) {
                break;
            }
            res = new StringBuffer().append(res.substring(0, pos)).append(replacement).append(res.substring(pos + pl, res.length())).toString();
        }
        return res;
    }
    
    // Word-wraps the text into lines no wider than maxWidth
    private void appendWrapped(final String txt, final int style, final int depth, final int key, final int maxWidth) {
        int chunkWidth = 0;
        String chunk = null;
        if (txt == null) {
            return;
        }
        String s = txt;
        // Line endings are reduced to '\n' before scanning.
        s = replaceAll(s, "\r\n", "\n");
        s = replaceAll(s, "\r", "\n");
        final Font font = getFont(depth);
        // baseWidth is the room left on the open line; maxWidth is the room on a fresh line.
        int baseWidth = this.lines.isEmpty() ? maxWidth : (maxWidth - ((TextLine)this.lines.lastElement()).getLineWidth(this.fontSize));
        // pos marks where the current chunk begins and lastSpace the last space inside it, with -1
        // meaning none.
        int pos = 0;
        int lastSpace = -1;
        final int len = s.length();
        int i = 0;
        while (i < len) {
            final char c = s.charAt(i);
            final boolean isWs = c == ' ';
            final boolean isNewLine = c == '\n';
            final boolean isEnd = i == len - 1;
            boolean forceBreak = false;
            // On the last character, i moves past it so the substring includes it; a final newline
            // is left out.
            if (isEnd && !isNewLine) {
                ++i;
            }
            if (isNewLine || isEnd || isWs) {
                chunk = s.substring(pos, i);
                chunkWidth = font.stringWidth(chunk);
            }
            // Spaces and ordinary characters in mid-text, and any chunk wider than the room left,
            // enter this branch. A newline or the end with a chunk that fits falls through to the
            // append below.
            if ((!isNewLine && !isEnd) || chunkWidth > baseWidth) {
                if ((isNewLine || isEnd || isWs) && chunkWidth > baseWidth) {
                    // A chunk that fits a fresh line and holds an earlier space breaks at that
                    // space. A single word that overflows a partly used line moves to a new line
                    // and is scanned again from pos.
                    if (chunkWidth < maxWidth && lastSpace != -1) {
                        forceBreak = true;
                    }
                    else if (maxWidth != baseWidth && lastSpace == -1) {
                        this.newLine(key);
                        i = pos;
                        baseWidth = maxWidth;
                        lastSpace = -1;
                        continue;
                    }
                }
                // A word wider than a whole line, with no space before it, is cut: i shrinks until
                // the piece fits baseWidth, the piece closes a line, and scanning resumes at the
                // cut.
                if ((isNewLine || isEnd || isWs) && chunkWidth > maxWidth && !forceBreak) {
                    if (lastSpace == -1) {
                        while (i > 0) {
                            chunk = s.substring(pos, i);
                            if (font.stringWidth(chunk) <= baseWidth) {
                                break;
                            }
                            --i;
                        }
                        this.appendSegment(chunk, style, depth, key, true, '\0');
                        baseWidth = maxWidth;
                        pos = i;
                        lastSpace = -1;
                        continue;
                    }
                    forceBreak = true;
                }
                if (forceBreak) {
                    // With config option 132 set, the text is first cut at the widest point that
                    // fits. If that leaves more than one character after the last space, the cut
                    // goes mid-word with breaker '\0'; otherwise it falls back to the last space.
                    // Without the option, the break is always at the last space, and that space
                    // becomes the line's breaker.
                    if (Config.isSet(132)) {
                        while (i > 0) {
                            chunk = s.substring(pos, i);
                            chunkWidth = font.stringWidth(chunk);
                            if (chunkWidth <= baseWidth) {
                                break;
                            }
                            --i;
                        }
                        if (i - (lastSpace + 1) > 1) {
                            this.appendSegment(s.substring(pos, i), style, depth, key, true, '\0');
                        }
                        else {
                            this.appendSegment(s.substring(pos, lastSpace), style, depth, key, true, ' ');
                            i = lastSpace + 1;
                        }
                    }
                    else {
                        this.appendSegment(s.substring(pos, lastSpace), style, depth, key, true, ' ');
                        i = lastSpace + 1;
                    }
                    pos = i;
                    baseWidth = maxWidth;
                    lastSpace = -1;
                    continue;
                }
                if (isWs) {
                    lastSpace = i;
                }
                ++i;
                continue;
            }
            // Reached at a newline, or at the end when the chunk fits. A newline closes the line
            // with breaker '\n', while the end leaves it open for later appends. Example: maxWidth
            // 100, 34-pixel words and 5-pixel spaces make "aaa bbb ccc" measure 112, so "aaa bbb"
            // closes with breaker ' ' and "ccc" stays open on the next line.
            this.appendSegment(chunk, style, depth, key, isNewLine, isNewLine ? '\n' : ' ');
            baseWidth = maxWidth;
            ++i;
            pos = i;
            lastSpace = -1;
        }
    }
    
    public final TextFlow appendText(final String text, final int style, final int depth, final int key) {
        // Wraps against the view's wrap width and asks for a repaint; returns this for chaining.
        this.appendWrapped(text, style, depth, key, this.getWrapWidth());
        invalidate();
        return this;
    }
    
    public static int measureHeight(final String txt, final int maxWidth) {
        // Uses a throwaway instance with no border. The result is the number of wrapped lines as
        // counted by getSize, not pixels.
        final TextFlow tmp = new TextFlow(null);
        tmp.setBorder(0);
        tmp.appendWrapped(txt, 0, 0, -1, maxWidth);
        return tmp.getSize();
    }
    
    public static void drawCentered(final Graphics g, final String txt, final int x, final int y, final int w, final int h, final int style) {
        final TextFlow tmp = new TextFlow(null);
        tmp.setBorder(0);
        tmp.appendWrapped(txt, style, 0, -1, w);
        // Sums line heights for font size 0, then starts at the offset that centres them: h 40
        // with 24 pixels of text starts 8 below y. Text taller than h starts above y.
        int th = 0;
        final int count = tmp.getSize();
        for (int i = 0; i < count; ++i) {
            final TextLine line = tmp.lineAt(i);
            th += line.getLineHeight(0);
        }
        int cy = y + (h - th) / 2;
        for (int j = 0; j < count; ++j) {
            final TextLine line2 = tmp.lineAt(j);
            line2.paintLine(x, cy, g, 0, tmp);
            cy += tmp.lineAt(j).getLineHeight(0);
        }
    }
}
