/*
 * Lets a shape read its parent matrix, move, and report animation.
 */
package app.shape;

import android.graphics.Matrix;
import android.graphics.PointF;

public interface Transformable {
    Matrix getParentMatrix();

    void setTranslation(PointF point);

    boolean isAnimating();
}
