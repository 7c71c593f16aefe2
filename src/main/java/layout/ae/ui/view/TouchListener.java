package layout.ae.ui.view;

public interface TouchListener {
    boolean onDown(float x, float y);
    boolean onMove(float x, float y);
    boolean onUp(float x, float y);
    /**
     * The gesture was cancelled (or a tap ends it): the listener finishes what it started.
     */
    boolean onCancel();
}
