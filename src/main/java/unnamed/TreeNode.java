/*
 * Tree node holding a user object, a lazily created child list, an expanded flag and a depth that
 * TreeView writes while flattening the tree. The child list is null until the first add or insert.
 * size and indexOfChild treat null as empty, while getChild and removeChild need an existing child
 * at the index. sort rebuilds the list by inserting each child at the position findInsertIndex
 * computes with the ViewHost comparison.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode {
    public Object userObject;
    protected Vector children;
    protected boolean expanded;
    protected int depth;  // Cached depth for display
    
    protected TreeNode(Object data) {
        this.userObject = data;
    }
    
    // Clear all children
    protected final void clear() {
        // Empties the list but keeps it; expanded is left as it was.
        if (children != null) {
            children.removeAllElements();
        }
    }
    
    public final boolean isExpanded() {
        return this.expanded;
    }
    
    public final int size() {
        if (children == null) return 0;
        return children.size();
    }
    
    public final TreeNode getChild(int index) {
        return (TreeNode)children.elementAt(index);
    }
    
    protected final TreeNode addChild(TreeNode child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
        return child;
    }
    
    // Insert a child at a specific index
    protected final void insertChild(TreeNode child, int index) {
        if (children == null) {
            children = new Vector();
        }
        children.insertElementAt(child, index);
    }
    
    // Remove a child by index
    protected final void removeChild(int index) {
        children.removeElementAt(index);
    }
    
    // Find the index of a child node
    protected final int indexOfChild(TreeNode child) {
        if (children == null) return -1;
        for (int i = 0; i < size(); i++) {
            // Matches by identity, not equals.
            if (getChild(i) == child) return i;
        }
        return -1;
    }
    
    // Binary search to find insertion index using compareNodes
    private static int findInsertIndex(Vector nodes, TreeNode newChild, ViewHost view) {
        int l = 0;
        int h = nodes.size();
        int comp1 = 0;
        int comp2 = 0;
        if (h == 0) {
            return 0;  // Empty list, insert at 0
        }
        // l and h now index the first and last node. comp1 and comp2 hold the new child's
        // comparison with those nodes, which settles the before-first and after-last cases at
        // once.
        h--;
        comp1 = view.compareNodes(newChild, (TreeNode)nodes.elementAt(l));
        comp2 = view.compareNodes(newChild, (TreeNode)nodes.elementAt(h));
        if (comp1 < 0) {
            return 0;  // New child should go at beginning
        } else if (comp2 > 0) {
            return h + 1;  // New child should go at end
        }

        // Narrows l and h until they are adjacent. Example: for [1,3,5] and a new 4, comp1 is 1
        // and comp2 is -1; mid 1 compares 1, so l becomes 1, and h 2 is returned, giving
        // [1,3,4,5].
        do {
            int mid = (l + h) / 2;
            int cmp = view.compareNodes(
                newChild, 
                (TreeNode)nodes.elementAt(mid)
            );

            if ((cmp <= 0 && comp2 >= 0) || (cmp >= 0 && comp2 <= 0)) {
                l = mid;
                comp1 = cmp;
            } else {
                h = mid;
                comp2 = cmp;
            }
        } while (h - l > 1);

        if (comp1 < 0) {
            return l;
        } else {
            return h;
        }
    }
    
    // Sort children using compareNodes
    protected final void sort(ViewHost view) {
        // Children are placed one by one into a new vector that then replaces children; a node
        // with no list is left unchanged.
        Vector sorted = new Vector();
        if (children == null) {
            return;
        }
        for (int i = 0, size = this.children.size(); i < size; i++) {
            TreeNode child = (TreeNode)this.children.elementAt(i);
            sorted.insertElementAt(
                child, 
                 findInsertIndex(
                     sorted, 
                     child, 
                     view
                 )
            );
        }
        this.children = sorted;
    }
}
