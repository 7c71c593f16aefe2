package app.editor;

import layout.ae.ui.view.shape.PathEditView;

/**
 * A layer handler whose shapes are edited on the canvas: the shape panel selects a shape, picks
 * the edit mode and the kind of shape a tap adds, and shows or hides the transform border.
 */
public interface EditableLayer {
    void selectShape(int shapeId);

    void setEditMode(int editMode);

    void setVertexType(int vertexType);

    PathEditView getPathEditView();

    void setTransformBorderVisible(boolean visible);
}
