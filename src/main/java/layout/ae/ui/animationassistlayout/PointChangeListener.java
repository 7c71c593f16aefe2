package layout.ae.ui.animationassistlayout;

/**
 * Follows one drag of a two-value editor: onDragStart when the drag begins, onPointChanged for each
 * pair of values while it moves, onDragEnd with the final pair.
 */
public interface PointChangeListener {
    void onDragStart();

    void onPointChanged(float x, float y);

    void onDragEnd(float x, float y);
}
