package app.editor;

import app.shape.EditableShape;

/**
 * Keyframes that an edit on the canvas added to or removed from a shape or mask, at a time of
 * the layer; the keyframe panels listen to the layer handler for them.
 */
public interface ShapeKeyframeListener {
    void onPositionKeyframeAdded(EditableShape shape, double time);

    void onPositionKeyframeRemoved(EditableShape shape, double time);

    void onScaleKeyframeAdded(EditableShape shape, double time);

    void onScaleKeyframeRemoved(EditableShape shape, double time);

    void onTranslationKeyframeAdded(EditableShape shape, double time);

    void onTranslationKeyframeRemoved(EditableShape shape, double time);

    void onRotationKeyframeAdded(EditableShape shape, double time);

    void onRotationKeyframeRemoved(EditableShape shape, double time);

    void onPathKeyframeAdded(EditableShape shape, double time);

    void onPathKeyframeRemoved(EditableShape shape, double time);
}
