package unnamed;

/**
 * Supplies layout values, text and node callbacks. compareNodes must give a consistent order for
 * TreeNode.sort.
 */
public interface ViewHost {
    void onScroll(GameCanvas source, int scrollY, int itemH);
    
    void onAttach(GameCanvas canvas);
    
    void onDetach(GameCanvas canvas);
    
    IconSet getRenderer();
    
    int getStyleFor(int itemIndex);
    
    int getPaddingLeft();
    
    int getPaddingTop();
    
    int getPaddingRight();
    
    int getPaddingBottom();
    
    int getItemSpacing();
    
    int getFontSize();
    
    int getMaxWidth();
    
    int getMaxHeight();
    
    int getScrollOffset();
    
    String getTitle();
    
    void setLabel(String text);
    
    String getText();
    
    void fillNodeInfo(TreeNode node, Command2 info);
    
    int compareNodes(TreeNode a, TreeNode b);
}
