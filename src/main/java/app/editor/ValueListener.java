/*
 * Callbacks for changes to an editable shape's position, rotation, scale, alpha, width, height, x
 * and y offset, shadow and opacity. Each callback receives the shape and a double progress value
 * for that property.
 */
package app.editor;

import app.shape.EditableShape;

public interface ValueListener {

    void onPositionChanged(EditableShape editableShape, double progress);

    void onRotationChanged(EditableShape editableShape, double progress);

    void onScaleChanged(EditableShape editableShape, double progress);


    void onAlphaChanged(EditableShape editableShape, double progress);

    void onWidthChanged(EditableShape editableShape, double progress);

    void onHeightChanged(EditableShape editableShape, double progress);

    void onOffsetXChanged(EditableShape editableShape, double progress);

    void onOffsetYChanged(EditableShape editableShape, double progress);


    void onShadowChanged(EditableShape editableShape, double progress);

    void onOpacityChanged(EditableShape editableShape, double progress);
}
