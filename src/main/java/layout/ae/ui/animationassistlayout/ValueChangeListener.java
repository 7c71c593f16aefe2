package layout.ae.ui.animationassistlayout;

/**
 * Follows one drag of a value slider: onDragStart when the drag begins, onValueChanged for each
 * value while it moves, onDragEnd with the final value.
 */
public interface ValueChangeListener {
    void onDragStart();

    void onValueChanged(float value);

    void onDragEnd(float value);
}
