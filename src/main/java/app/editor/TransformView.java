package app.editor;

import android.graphics.Matrix;

/**
 * A view over the preview that follows its layer: the edit overlay hands it the layer's matrix
 * each time it draws it.
 */
public interface TransformView {
    void setTransformMatrix(Matrix matrix);
}
