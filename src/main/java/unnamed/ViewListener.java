package unnamed;

/**
 * Receives a view's key events and its coming on and off the screen.
 */
public interface ViewListener {
    void onScroll(GameCanvas source, int scrollY, int itemH);
    
    void onAttach(GameCanvas canvas);
    
    void onDetach(GameCanvas canvas);
}
