package app.editor;

/**
 * Start and end of a transform gesture on a layer's handles (scale, rotate, move), sent by the
 * transform view to the listeners of its layer handler.
 */
public interface TransformContext {
    void onScaleStart();

    void onRotateStart();

    void onMoveStart();

    void onScaleEnd();

    void onRotateEnd();

    void onMoveEnd();
}
