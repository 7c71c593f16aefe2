/*
 * Bundles a Path with the Paint used to draw it and a MyEraserView.DrawStatus; the no-argument
 * constructor leaves all three fields null.
 */
package com.elrirel.data.maker_entity;

import android.graphics.Paint;
import android.graphics.Path;

import layout.maker.MyEraserView;

 public class DrawPath {
     public Path mPath;
     public MyEraserView.DrawStatus mDrawStatus;
     public Paint mPaint;

    public DrawPath() {
    }

    public DrawPath(Path mPath,MyEraserView.DrawStatus drawStatus, Paint mPaint) {
        this.mPath = mPath;
        this.mDrawStatus = drawStatus;
        this.mPaint = mPaint;
    }
}
