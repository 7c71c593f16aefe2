package ixbetix;

/**
 * Receives the drag, fling and pinch steps that {@link EditorModel} recognises.
 */
public interface MaterialOverride {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
