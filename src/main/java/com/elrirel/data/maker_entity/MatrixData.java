/*
 * Holds a scale, a rotation and a translation and turns them into an Android Matrix. Scale is
 * applied first, then rotation in degrees about the origin, then translation. Translation is read
 * as a fraction of a given size when one is supplied, and as raw units otherwise.
 */
package com.elrirel.data.maker_entity;

import android.graphics.Matrix;

import com.elrirel.data.MySize;

public class MatrixData {

    public float scalex    = 1.0f;
    public float scaley    = 1.0f;
    public float translatex;
    public float translatey;
    public float degrees;

    public MatrixData() {
    }

    public MatrixData(MatrixData m) {
        this.scalex = m.scalex;
        this.scaley = m.scaley;
        this.translatex = m.translatex;
        this.translatey = m.translatey;
        this.degrees = m.degrees;
    }

    public Matrix getMatrix(MySize inSize) {
        Matrix matrix = new Matrix();
        matrix.postScale(scalex, scaley);
        matrix.postRotate(degrees);
        if (inSize != null) {
            // Example: a translatex of 0.5 with a width of 200 moves by 100.
            matrix.postTranslate(translatex * inSize.width, translatey * inSize.height);
        } else {
            matrix.postTranslate(translatex, translatey);
        }
        return matrix;
    }

    public Matrix getMatrix(int inWidth, int inHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(scalex, scaley);
        matrix.postRotate(degrees);
        // Both dimensions must be positive for the translation to be scaled; otherwise it is used
        // as is.
        if (inWidth > 0 && inHeight > 0) {
            matrix.postTranslate(translatex * inWidth, translatey * inHeight);
        } else {
            matrix.postTranslate(translatex, translatey);
        }
        return matrix;
    }

    public boolean isNotScaleAndRotate() {
        // Translation is ignored here, and values within 0.001 of identity count as unchanged.
        return Math.abs(scalex - 1) < 0.001 && Math.abs(scaley - 1) < 0.001 && Math.abs(degrees) < 0.001;
    }
}
