package layout.ae.ui.animationassistlayout;

/**
 * Follows one drag of a three-value editor: onDragStart when the drag begins, onPointChanged for
 * each triple of values while it moves, onDragEnd with the final triple.
 */
public interface Point3ChangeListener {
    void onDragStart();

    void onPointChanged(float x, float y, float z);

    void onDragEnd(float x, float y, float z);
}
