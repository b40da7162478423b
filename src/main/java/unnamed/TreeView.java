/*
 * Shows a tree of TreeNode objects as a flat GameCanvas list. The hidden root's children are
 * flattened depth-first into visibleNodes, descending only into expanded nodes and recording each
 * node's depth. Changes set dirty, and ensureList rebuilds the list on the next read. Text and
 * order come from the ViewHost model, while this class adds indentation and [+]/[-] boxes.
 * Structural edits save the selected node first and re-select it afterwards, expanding its
 * ancestors if needed; the base class's updating flag defers that re-selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreeView extends GameCanvas
{
    private TreeNode rootNode = new TreeNode(null);
    private Vector visibleNodes;
    private boolean dirty = false;
    private int indentWidth = 6;
    private boolean showExpandIcons = true;
    private int lastHeight;
    private boolean clickToggles = true;
    private ViewHost model;
    private TreeNode savedSelection;
    
    public TreeView() {
        super(null);
        this.savedSelection = null;
        this.rootNode.expanded = true;
        // With clickToggles off, activate re-selects the node instead of toggling it open.
        this.clickToggles = false;
    }
    
    public final void setModel(ViewHost model)
    {
        this.model = model;
    }
    
    private TreeNode nodeAt(int index) {
        return (TreeNode)visibleNodes.elementAt(index);
    }
    
    private void ensureList() {
        if (dirty || visibleNodes == null) {
            rebuildList();
        }
    }
    
    public final void setIndent(int pixels) {
        indentWidth = pixels;
        invalidate();
    }
    
    public final void setShowIcons(boolean state) {
        if (state != showExpandIcons) {
            showExpandIcons = state;
            invalidate();
        }
    }
    
    public final TreeNode getSelectedNode() {
        // Reads the list as last built, without rebuilding it.
        if (getSelectedIndex() < 0 || getSelectedIndex() >= visibleNodes.size()) {
            return null;
        }
        return nodeAt(getSelectedIndex());
    }
    
    public final void setSelectedNode(TreeNode node) {
        // While the base class is updating, the node is only stored for a later restore.
        if (updating) {
            savedSelection = node;
            return;
        }

        ensureList();
        if (getSelectedNode() == node) {
            return;
        }
        for (int size = visibleNodes.size(), i = 0; i < size; i++) {
            if (nodeAt(i) == node) {
                setSelectedIndex(i);
                return;
            }
        }

        // Expand every ancestor of the node, then select it
        final Vector path = new Vector();
        // collectPath fills path with the node's ancestors, nearest first. An empty path means the
        // node was not found below the root.
        collectPath(path, rootNode, node);
        if (path.size() == 0) {
            return;
        }
        for (int i = 0; i < path.size(); i++) {
            ((TreeNode)path.elementAt(i)).expanded = true;
        }
        rebuildList();
        // The second call finds the node in the rebuilt list. Afterwards the list is marked dirty,
        // so it is rebuilt again on the next read.
        setSelectedNode(node);
        dirty = true;
        invalidate();
    }
    
    private boolean collectPath(Vector path, TreeNode current, TreeNode target) {
        TreeNode ch;
        // Depth-first search by identity. Ancestors are added while the recursion unwinds, so for
        // root, A, B, C with target C the path is [B, A]; neither the target nor the root is
        // included.
        for (int size = current.size(), i = 0; i < size; ++i) {
            ch = current.getChild(i);
            if (ch == target) {
                return true;
            }
            if (collectPath(path, ch, target)) {
                path.addElement(ch);
                return true;
            }
        }
        return false;
    }
    
    public final TreeNode getRoot() {
        return rootNode;
    }
    
    protected final boolean activate() {
        final TreeNode node = getSelectedNode();
        if (node == null) {
            return false;
        }
        // Toggling affects only nodes with children and rebuilds at once; it reports false either
        // way.
        if (clickToggles) {
            if (node.size() != 0) {
                node.expanded = !node.expanded;
                rebuildList();
                invalidate();
            }
            return false;
        }
        setSelectedNode(getSelectedNode());
        return true;
    }
    
    protected final boolean hitIconArea(final int mx) {
        final TreeNode node = getSelectedNode();
        if (node == null) {
            return false;
        }
        // Taps left of one and a half rows plus the node's indent count as hitting the box of a
        // node with children: row height 16, depth 2 and indent 6 give 36.
        final int threshold = 3 * getRowHeight() / 2 + node.depth * indentWidth;
        if (node.size() > 0 && mx < threshold) {
            activate();
            return true;
        }
        return false;
    }
    
    protected final int getSize() {
        ensureList();
        return visibleNodes.size();
    }
    
    private void rebuildList() {
        // dirty is cleared first. The vector is reused and refilled from the root's children at
        // depth 0.
        dirty = false;
        if (visibleNodes == null) {
            visibleNodes = new Vector();
        }
        visibleNodes.removeAllElements();
        for (int size = rootNode.size(), i = 0; i < size; ++i) {
            addVisible(rootNode.getChild(i), 0);
        }
        updateScroll(3);
    }
    
    private void addVisible(TreeNode node, int depth) {
        visibleNodes.addElement(node);
        node.depth = depth;
        if (node.isExpanded()) {
            for (int size = node.size(), i = 0; i < size; ++i) {
                addVisible(node.getChild(i), depth + 1);
            }
        }
    }
    
    protected final void getItemInfo(int index, Command2 info) {
        ensureList();
        TreeNode node = nodeAt(index);
        model.fillNodeInfo(node, info);
        // Indent grows by indentWidth per level, plus three quarters of the last drawn row height
        // for nodes with a box. lastHeight is 0 until drawItem runs. Example: depth 1, indent 6
        // and row 16 give 18.
        info.indent = node.depth * indentWidth;
        if (showExpandIcons && node.size() != 0) {
            info.indent += 3 * lastHeight / 4;
        }
    }
    
    protected final void drawItem(Graphics g, int index, int x, int y, int w, int h, int ih) {
        this.lastHeight = ih;
        this.ensureList();
        super.drawItem(g, index, x, y, w, h, ih);
        if (this.showExpandIcons) {
            final TreeNode node = this.nodeAt(index);
            int ix = x + node.depth * this.indentWidth;
            // The box side is two thirds of the row, at least 7, and made odd so the bars meet on
            // a centre pixel: row 16 gives 10, then 9.
            int bs = 2 * ih / 3;
            if (bs < 7) {
                bs = 7;
            }
            if (bs % 2 == 0) {
                --bs;
            }
            // Draws a [+] / [-] box in front of nodes that have children
            if (node.size() != 0) {
                final int offY = (y + h - bs) / 2;
                final int prevColor = g.getColor();
                g.setColor(0x808080);
                g.drawRect(ix, offY, bs - 1, bs - 1);
                final int midX = ix + bs / 2;
                final int midY = offY + bs / 2;
                // The horizontal bar is always drawn, and the vertical bar is added only while
                // collapsed, so closed nodes show a plus and open ones a minus.
                g.drawLine(ix + 2, midY, ix + bs - 3, midY);
                if (!node.isExpanded()) {
                    g.drawLine(midX, offY + 2, midX, offY + bs - 3);
                }
                g.setColor(prevColor);
            }
        }
    }
    
    public final TreeNode addNode(TreeNode parent, Object item) {
        // A null parent means the hidden root. The new node is appended unsorted, and the list is
        // marked dirty even under a collapsed parent.
        if (parent == null) {
            parent = rootNode;
        }
        final TreeNode node = new TreeNode(item);
        parent.addChild(node);
        dirty = true;
        invalidate();
        return node;
    }
    
    private TreeNode findParent(TreeNode node, TreeNode target) {
        // Depth-first search, by identity, for the node whose children include target. It returns
        // null when target is not in the tree or is the root.
        if (node.indexOfChild(target) != -1) {
            return node;
        }
        TreeNode result = null;
        for (int size = node.size(), i = 0; i < size; ++i) {
            if ((result = findParent(node.getChild(i), target)) != null) {
                return result;
            }
        }
        return null;
    }
    
    public final boolean removeNode(TreeNode node) {
        // The selection is saved before the edit and restored after, so it follows the selected
        // node when its row index shifts.
        saveSelection();
        final TreeNode parent = findParent(rootNode, node);
        if (parent == null) {
            return false;
        }
        final int index = parent.indexOfChild(node);
        if (index == -1) {
            return false;
        }
        parent.removeChild(index);
        updateScroll(3);
        dirty = true;
        invalidate();
        restoreSelection();
        return true;
    }
    
    public final void loadChildren(TreeNode parent) {
        saveSelection();
        if (parent == null) {
            parent = rootNode;
        }
        // Sorts only the parent's direct children with the model's compareNodes. A rebuild is
        // requested only when the parent is expanded, since otherwise its children are not listed.
        parent.sort(model);
        if (parent.isExpanded()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }
    
    public final void insertNode(TreeNode parent, TreeNode child, final int index) {
        if (parent == null) {
            parent = rootNode;
        }
        saveSelection();
        parent.insertChild(child, index);
        if (parent.isExpanded()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }
    
    public final void removeChildAt(TreeNode parent, final int index) {
        if (parent == null) {
            parent = rootNode;
        }
        saveSelection();
        // Goes straight to children, so the parent must already have a child at index.
        parent.children.removeElementAt(index);
        if (parent.isExpanded()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }
    
    public static int indexOfNode(final TreeNode parent, final TreeNode child) {
        // Vector.indexOf uses equals, which TreeNode does not override, so this matches by
        // identity.
        if (parent.children == null) {
            return -1;
        }
        return parent.children.indexOf(child);
    }
    
    public final void setExpanded(final TreeNode node, final boolean state) {
        // Returns early when the state is unchanged, so no rebuild is requested.
        if (node.expanded == state) {
            return;
        }
        node.expanded = state;
        dirty = true;
        invalidate();
    }
    
    public final void clear() {
        rootNode.clear();
        // The list is rebuilt at once rather than marked dirty, so clampSelection runs against the
        // now empty list.
        rebuildList();
        updateScroll(3);
        clampSelection();
        invalidate();
    }
    
    private void saveSelection() {
        savedSelection = getSelectedNode();
    }
    
    protected final void restoreSelectionOnLoss() {
        restoreSelection();
    }
    
    private void restoreSelection() {
        // While updating, savedSelection is kept so a later call can restore it; otherwise it is
        // re-selected and then cleared.
        if (updating) {
            return;
        }
        setSelectedNode(savedSelection);
        savedSelection = null;
    }
}
