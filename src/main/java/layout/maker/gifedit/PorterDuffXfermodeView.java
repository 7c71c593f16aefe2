/*
 * Shows a movable, scalable and rotatable destination image over a fixed source image, masks it to
 * the source's shape, and can export the masked overlap. setSrcBmpAndSrcRect must run before
 * setDstBmpAndDstRect, because the latter reads srcBitmap and srcRect to size and centre the
 * destination. Touch events drive three gesture detectors whose listeners update the shared scale,
 * rotation and drag fields, and onTouchEvent then rebuilds matrix from those fields and redraws.
 * getIntersectBimap uses the same matrix to find where the destination overlaps srcRect, cuts out
 * that area, and stores the result in ImageEngine under a random key.
 */
package layout.maker.gifedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.elrirel.data.MyRectangle;
import com.elrirel.data.compositor_entity.BitmapRectfItem;

import app.util2.BitmapAlphaUtils;
import app.util2.BitmapUtils;
import app.util2.Md5Utils;
import imagecore.ImageEngine;
import ui.viewstack.RotateGesture;
import gesture.RotateGestureDetector;

public class PorterDuffXfermodeView extends View {

    public Bitmap srcBitmap;
    /**
     * View-space rectangle that the source bitmap is stretched into on draw; it also bounds the
     * masked layer and is the area that getIntersectBimap intersects with.
     */
    public RectF srcRect;

    /**
     * maskBitmap is an ARGB_8888 copy of the source made in makeMaskBitmap and then passed through
     * BitmapAlphaUtils.removePixelAlphaAbove; onDraw uses it with DST_IN, so only its alpha
     * decides which destination pixels remain.
     */
    public Bitmap dstBitmap,maskBitmap;
    public RectF dstRect;

    public PorterDuff.Mode blendMode = PorterDuff.Mode.DST_IN;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public Xfermode xfermode = new PorterDuffXfermode(blendMode);

    /**
     * Size of the destination after scaleCover; the matrix pivots on half of these values times
     * mScaleFactor, so they stay 0 until setDstBmpAndDstRect runs.
     */
    public int bitmapWidth, bitmapHeight;

    public Matrix matrix = new Matrix();
    // Scale, rotation, origin and drag offset used to transform the
    // destination image.
    public float mScaleFactor = 1.0f;
    public float mRotationDegrees = 0.f;
    /**
     * View-space point that the destination's centre is placed on, set to the centre of srcRect in
     * setDstBmpAndDstRect.
     */
    public float mOriginX = 0f, mOriginY = 0.f;
    /**
     * Finger movement accumulated by MoveListener and added to the origin whenever the matrix is
     * built.
     */
    public float mDragX = 0f, mDragY = 0.f;
    public ScaleGestureDetector mScaleDetector;
    public RotateGesture rotationDetector;
    public RotateGestureDetector moveDetector;

    public PorterDuffXfermodeView(Context context) {
        super(context);

        // Detects pinch-to-zoom gestures.
        mScaleDetector = new ScaleGestureDetector(context.getApplicationContext(), new ScaleListener());
        // Detects rotation gestures.
        rotationDetector = new RotateGesture(context.getApplicationContext(), new RotationListener());
        moveDetector = new RotateGestureDetector(context.getApplicationContext(),new MoveListener());
    }

    public void setSrcBmpAndSrcRect(Bitmap srcBmp,RectF srcRect){
        this.srcBitmap = srcBmp;
        // The mask is built from srcBmp, so every new source also replaces the mask.
        makeMaskBitmap(srcBmp);
        BitmapAlphaUtils.removePixelAlphaAbove(maskBitmap,0);
        this.srcRect = srcRect;
    }

    public void setDstBmpAndDstRect(Bitmap dstBmp){
        this.dstBitmap = dstBmp;
        // Scales to the source bitmap's pixel size, so this needs setSrcBmpAndSrcRect to have run
        // first; a null srcBitmap or srcRect fails here.
        dstBitmap = BitmapUtils.scaleCover(dstBitmap,srcBitmap.getWidth(),srcBitmap.getHeight());
        this.dstRect = new RectF();
        // Centres dstRect on srcRect; later only its width and height are read, in
        // getIntersectBimap.
        dstRect.top = (srcRect.top + srcRect.bottom)/2 - dstBitmap.getHeight()/2;
        dstRect.bottom = dstRect.top + dstBitmap.getHeight();
        dstRect.left = (srcRect.left + srcRect.right)/2 - dstBitmap.getWidth()/2;
        dstRect.right = dstRect.left + dstBitmap.getWidth();
        mOriginX = (srcRect.left + srcRect.right)/2;
        mOriginY = (srcRect.top + srcRect.bottom)/2;

        bitmapHeight = dstBitmap.getHeight();
        bitmapWidth = dstBitmap.getWidth();

        // Same build as in onTouchEvent: scale, rotate about the scaled centre (px, py), then move
        // that centre to origin plus drag. Scale, rotation and drag are not reset, so a new
        // destination keeps the current transform. Example: a 200x100 bitmap at scale 2 gives px
        // 200 and py 100; with origin (300, 400) and drag (10, 0) the translation is (110, 300),
        // so the centre lands at (310, 400).
        float px = bitmapWidth * mScaleFactor / 2;
        float py = bitmapHeight * mScaleFactor / 2;
        matrix.reset();
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postRotate(mRotationDegrees, px, py);
        matrix.postTranslate(mOriginX + mDragX - px, mOriginY + mDragY - py);
    }

    public void makeMaskBitmap(Bitmap bitmap) {
        maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(maskBitmap);
        cv.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Returns null when no destination is set or when its transformed bounds miss srcRect;
     * otherwise it returns the key of the stored masked overlap and its rectangle.
     */
    public BitmapRectfItem getIntersectBimap(){
        if(dstBitmap == null)
            return null;

        // Bounding box of the transformed destination in view space; for a rotated image this box
        // is larger than the image itself.
        RectF tmpRect = new RectF();
        tmpRect.set(0,0,dstRect.width(),dstRect.height());
        matrix.mapRect(tmpRect);

        // Called with the view size and the display matrix, so the crop below addresses its result
        // in view coordinates.
        Bitmap textBitmap = BitmapUtils.transformBitmap(dstBitmap,getWidth(),getHeight(),matrix);

        RectF rect = new RectF();
        RectF srcShowRect = new RectF();
        RectF dstShowRect = new RectF();

        if(rect.setIntersect(tmpRect,srcRect)){
            dstShowRect.top = rect.top - tmpRect.top;
            dstShowRect.left = rect.left - tmpRect.left;
            dstShowRect.right = dstShowRect.left + rect.width();
            dstShowRect.bottom = dstShowRect.top + rect.height();

            // Overlap measured from srcRect's top-left corner, used as pixel offsets into
            // srcBitmap.
            srcShowRect.top = rect.top - srcRect.top;
            srcShowRect.left = rect.left - srcRect.left;
            srcShowRect.right = srcShowRect.left + rect.width();
            srcShowRect.bottom = srcShowRect.top + rect.height();

            // Float edges are truncated to ints for both crops.
            Bitmap textShowBitmap = Bitmap.createBitmap(textBitmap,(int)rect.left,(int)rect.top,(int)rect.width(),(int)rect.height());
            Bitmap maskShowBitmap = Bitmap.createBitmap(srcBitmap,(int)srcShowRect.left,(int)srcShowRect.top,(int)srcShowRect.width(),(int)srcShowRect.height());

            Bitmap mask = BitmapUtils.maskBitmap(textShowBitmap,maskShowBitmap, true);

            String path = Md5Utils.generateRandomUuidMd5();

            // Position and size are stored as fractions of the view scaled to 0–10000; for
            // example, a left edge at 270 in a 1080-wide view gives 2500.
            float left = rect.left / getWidth() * 10000;
            float top = rect.top / getHeight() * 10000;
            float w = rect.width() / getWidth() * 10000;
            float h = rect.height() / getHeight() * 10000;
            MyRectangle myRectangle = new MyRectangle(left,top,w,h);

            // The masked bitmap is registered under the random key; the returned item carries only
            // that key and the rectangle.
            ImageEngine.getInstance().putBitmap(path,mask,null);

            return new BitmapRectfItem(path,myRectangle);
        }

        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dstBitmap == null || srcBitmap == null) {
            return;
        }

        // The first pass draws the whole destination at alpha 120 of 255, so its parts outside the
        // mask stay faintly visible, then draws the source opaque on top.
        paint.setAlpha(120);
        canvas.drawBitmap(dstBitmap,matrix,  paint);
        paint.setAlpha(255);
        canvas.drawBitmap(srcBitmap,null,srcRect, paint);
        // Offscreen layer bounded by srcRect: the destination is drawn again at full alpha, then
        // DST_IN with the mask keeps it only where the mask has alpha, and restoreToCount
        // composites the layer back over the source.
        int sc = canvas.saveLayer(srcRect, paint, Canvas.ALL_SAVE_FLAG);

        canvas.drawBitmap(dstBitmap,matrix,  paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap,null, srcRect, paint);
        // paint is reused by the plain draws of the next frame, so the xfermode must not stay set.
        paint.setXfermode(null);

        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each event goes to all three detectors so pinch, twist and drag can act together; each
        // listener only updates fields.
        mScaleDetector.onTouchEvent(ev);
        rotationDetector.onTouchEvent(ev);
        moveDetector.onTouchEvent(ev);

        // Must match the matrix build in setDstBmpAndDstRect, or the image jumps on the first
        // touch.
        float px = bitmapWidth * mScaleFactor / 2;
        float py = bitmapHeight * mScaleFactor / 2;
        matrix.reset();
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postRotate(mRotationDegrees, px, py);
        matrix.postTranslate(mOriginX + mDragX - px, mOriginY + mDragY - py);

        invalidate();
        // Returning true keeps the whole gesture stream coming to this view.
        return true;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    public void setmRotationDegrees(float mRotationDegrees) {
        this.mRotationDegrees = mRotationDegrees;
    }

    public class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a factor of 8 times a pinch step of 1.5 gives 12, which is clamped to 10.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            return true;
        }
    }

    public class RotationListener extends RotateGesture.RotateListenerAdapter {
        @Override
        public boolean onRotation(RotateGesture detector) {
            // Subtracted, so the detector's rotation sign is inverted before it reaches the
            // matrix.
            mRotationDegrees -= detector.getRotation();
            return true;
        }
    }

    public class MoveListener extends RotateGestureDetector.RotateListener{
        @Override
        public boolean onScale(RotateGestureDetector detector) {
            // The focus movement since the last event is added, so drag builds up across gestures
            // and is not reset in this class.
            PointF f = detector.getFocusDelta();
            mDragX += f.x;
            mDragY += f.y;
            return true;
        }
    }

}
