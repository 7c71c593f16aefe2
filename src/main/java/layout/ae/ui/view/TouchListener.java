package layout.ae.ui.view;

public interface TouchListener {
    boolean onTouchDown(float x, float y);
    boolean onTouchMove(float x,float y);
    boolean onTouchUp(float x,float y);
    /**
     * Whether the touch callbacks above should be delivered at all.
     */
    boolean isInteractive();
}
