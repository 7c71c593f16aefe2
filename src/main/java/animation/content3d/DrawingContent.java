/*
 * Contract for drawable contents: bounds under a matrix or at a frame, drawing with or without
 * inherited matrix and alpha, and invalidation.
 */
package animation.content3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public interface DrawingContent extends Content {

    void getBounds(RectF outBounds, Matrix parentMatrix);

    void draw(Canvas canvas, Bitmap parentMatrix);

    void drawWithOpacity(Canvas canvas, Bitmap parentAnchor, Matrix parentMatrix, int parentAlpha);

    void getBoundsAtFrame(RectF outBounds, double frame);

    void invalidate();
}
