package unnamed;

/**
 * The model of a TreeView: the text of each node and their order. compareNodes must give a
 * consistent order for TreeNode.sort.
 */
public interface ViewHost extends ViewListener {
    void fillNodeInfo(TreeNode node, Command2 info);
    
    int compareNodes(TreeNode a, TreeNode b);
}
