/*
 * Turns an ordinary View into a surface that can be panned, pinch-zoomed, rotated and flung, for
 * content of a known pixel size, and reports where that content lands. baseMatrix fits the content
 * into the view's padded area according to scaleType. suppMatrix collects every user change, and
 * getDrawMatrix combines the two on each read. Single-pointer touches go to the MatteTouchListener
 * when one is set. Other touches feed the EditorModel detector, whose gestureListener callbacks
 * edit suppMatrix, and a GestureDetector that handles taps, double taps and long presses. Each
 * change goes to matrixChangeListener as mapped bounds, and nothing is mapped until setImageSize
 * gives a positive width and height.
 */
package layout.matte;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import ixbetix.EditorModel;
import ixbetix.MaterialOverride;
import ixbetix.MaterialProps;

import app.util2.AppLogger;

public class MatteViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    /**
     * 默认缩放倍数
     */

    public static float DEFAULT_MIN_SCALE = 0.1f;
    /**
     * These defaults are static but not final. They are copied into the instance fields only when
     * an attacher is created, so changing them later affects only new attachers.
     */
    public static float DEFAULT_MID_SCALE = 5.0f;
    public static float DEFAULT_MAX_SCALE = 10f;
    public static int DEFAULT_ZOOM_DURATION = 200;

    /**
     * Shapes the progress curve of each ZoomAnimator frame.
     */
    public Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * 缩放动画时长
     */
    public int zoomDuration = DEFAULT_ZOOM_DURATION;

    /**
     * These bounds limit zoomTo, which throws outside them. They are also the targets of the
     * snap-back on release and the point where onScale stops enlarging.
     */
    public float minScale = DEFAULT_MIN_SCALE;
    public float midScale = DEFAULT_MID_SCALE;
    public float maxScale = DEFAULT_MAX_SCALE;

    /**
     * 是否拦截事件
     */
    public boolean allowParentIntercept = true;

    /**
     * 上次触摸时没有进行缩放和旋转手势则为true
     */
    public boolean edgeReached = false;

    /**
     * 绑定的ImageView
     */
    public View imageView;

    /**
     * 监听双击、长按等事件
     */
    public GestureDetector gestureDetector;

    /**
     * Built with gestureListener, so drags, flings and pinch steps arrive as callbacks that change
     * suppMatrix. onTouch also polls its scale and rotate progress.
     */
    public EditorModel scaleDetector;

    public MatteTouchListener touchListener;

    /**
     * Receives the mapped content bounds after each change, and null from update().
     */
    public MaterialProps matrixChangeListener;

    public View.OnClickListener clickListener;

    public View.OnLongClickListener longClickListener;

    /**
     * The fling currently running. onFling replaces it and a new ACTION_DOWN cancels it.
     */
    public FlingRunner flingRunner;

    /**
     * Content size in the content's own pixels. Both values must be positive before any display
     * rect, fling or snap-back can happen.
     */
    public int imageHeight;
    public int imageWidth;

    /**
     * 基础矩阵，根据缩放类型计算
     */
    public final Matrix baseMatrix = new Matrix();
    /**
     * 绘制的矩阵，base矩阵加移动矩阵
     */
    public final Matrix drawMatrix = new Matrix();
    /**
     * 移动变化矩阵
     */
    public final Matrix suppMatrix = new Matrix();

    /**
     * bitmap显示的区域
     */
    public final RectF displayRect = new RectF();

    /**
     * A scratch buffer reused by every getMatrixValue call, so reading one value does not
     * allocate.
     */
    public final float[] matrixValues = new float[9];

    /**
     * 滚动边缘状态，为2时拖动允许父View拦截事件
     */
    public int horizontalScrollEdge = 2;
    /**
     * onDrag reads these values. With horizontalScrollEdge at 2, any drag lets the parent
     * intercept. A value of 0 releases the parent for moves of +1 px or more on that axis, and 1
     * releases it for moves of -1 px or less.
     */
    public int verticalScrollEdge = 2;

    /**
     * 是否允许Zoom操作，
     * 当设置为true时，调用update方法后会根据内容重新设置矩阵，
     * 当设置为false时，调用update方法后，会重置矩阵。
     */
    public boolean zoomEnabled = true;

    /**
     * Chooses the branch in updateBaseMatrix. Any type not handled there, such as MATRIX, leaves
     * baseMatrix as the identity.
     */
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * resetMatrix reapplies this after clearing suppMatrix. Truncated to an int, it also decides
     * whether the FIT_ types fit the content with width and height swapped.
     */
    public float rotationDegrees;

    /**
     * When true, zoom and fling steps are posted and advanced once per animation frame. When
     * false, each one is applied in a single synchronous jump.
     */
    public boolean smoothAnimation = true;

    /**
     * The attacher registers itself as the view's listener before the edit-mode check. In a
     * layout-editor preview it returns early, so both detectors stay null and onTouch skips them.
     */
    public MatteViewAttacher(View imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        if (imageView.isInEditMode()) {
            return;
        }

        rotationDegrees = 0;

        scaleDetector = new EditorModel(imageView.getContext(), gestureListener);

        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returning false here leaves fling handling to gestureListener.onFling, which the
                // scale detector calls.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(MatteViewAttacher.this.imageView);
                }
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(MatteViewAttacher.this.imageView);
                }
                // The click listener runs on every confirmed tap, but the tap counts as consumed
                // only when it lands inside the displayed content.
                final RectF displayRect = getDisplayRect();
                final float x = e.getX(), y = e.getY();
                if (displayRect != null) {
                    // 点击在图片上
                    if (displayRect.contains(x, y)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                try {
                    float scale = getScale();
                    float x = ev.getX();
                    float y = ev.getY();

                    // Double taps step through the scales around the tapped point. With the
                    // defaults, a scale of 1 goes to 5, a scale of 5 goes to 10, and a scale of 10
                    // drops to 0.1.
                    if (scale < getMidScale()) {
                        zoomTo(getMidScale(), x, y, true);
                    } else if (scale >= getMidScale() && scale < getMaxScale()) {
                        zoomTo(getMaxScale(), x, y, true);
                    } else {
                        zoomTo(getMinScale(), x, y, true);
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // 忽略触点索引越界
                }

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    /**
     * 从action中取出触点索引
     */
    public static int getPointerIndex(int action) {
        // Takes bits 8 to 15 of a MotionEvent action, where the pointer index is packed. For
        // example, action 0x0105 yields index 1.
        return (action & 0xff00) >> 8;
    }

    /**
     * 返回最大可用倍数
     */
    public float getMaxScale() {
        return maxScale;
    }

    public float getMidScale() {
        return midScale;
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * Measures the length of suppMatrix's first column, so rotation does not distort the result. A
     * 2x zoom turned 90° has MSCALE_X 0 and MSKEW_Y 2, giving 2. baseMatrix's scale is not
     * included.
     */
    public float getScale() {
        return (float) Math.sqrt((float) Math.pow(getMatrixValue(suppMatrix, Matrix.MSCALE_X), 2) + (float) Math.pow(getMatrixValue(suppMatrix, Matrix.MSKEW_Y), 2));
    }

    public final float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    public final boolean hasImageSize() {
        return imageHeight > 0 && imageWidth > 0;
    }

    public final void cancelFling() {
        if (flingRunner != null) {
            flingRunner.cancel();
            flingRunner = null;
        }
    }

    public final boolean hasDisplayRect() {
        // Rebuilds drawMatrix and overwrites displayRect as a side effect.
        return getDisplayRect(getDrawMatrix()) != null;
    }


    /**
     * 如果图片尺寸未设置，则返回Null
     *
     * @return 返回bitmap的显示边界
     */
    public RectF getDisplayRect() {
        // The RectF returned is the shared displayRect field, and the next call overwrites it.
        // Callers that keep it need their own copy.
        if (hasDisplayRect()) {
            return getDisplayRect(getDrawMatrix());
        }
        return null;
    }

    /**
     * Maps the content bounds through the given matrix, and returns null until both image
     * dimensions are positive.
     */
    public final RectF getDisplayRect(Matrix matrix) {
        if (hasImageSize()) {
            displayRect.set(0, 0, imageWidth, imageHeight);
            matrix.mapRect(displayRect);
            return displayRect;
        }
        return null;
    }

    /**
     * 返回base矩阵与移动变化矩阵组合后的矩阵
     */
    public Matrix getDrawMatrix() {
        // postConcat applies suppMatrix after baseMatrix. As a result, user translations are in
        // view pixels no matter how the content was fitted.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    public final int getContentHeight(View view) {
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    public final int getContentWidth(View view) {
        return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    public void setTouchListener(MatteTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * 上报图片显示区域的变化
     */
    public final void notifyMatrixChanged(Matrix matrix) {
        // The listener is called only when there is a rect, and it receives the shared displayRect
        // instance.
        if (matrixChangeListener != null) {
            RectF displayRect = getDisplayRect(matrix);

            if (null != displayRect) {
                matrixChangeListener.onMatrixChanged(displayRect);
            }
        }
    }

    public void setImageSize(int width, int height) {
        // Setting the same size does nothing. A new size calls update(), and either branch of
        // update() clears suppMatrix, so the user's zoom and pan are dropped.
        if (imageWidth != width || imageHeight != height) {
            this.imageHeight = height;
            this.imageWidth = width;
            update();
        }
    }

    /**
     * 供外部使用
     */
    public void setMatrixChangeListener(MaterialProps listener) {
        this.matrixChangeListener = listener;
    }

    public void rotate(float degrees) {
        // Rotates about the view's origin, not the content's centre. The % keeps the sign, so 450
        // becomes 90 and -450 becomes -90.
        suppMatrix.postRotate(degrees % 360);
        refreshDisplayMatrix();
    }

    public void zoomTo(float scale, float focalX, float focalY, boolean animate) {
        if (scale < minScale || scale > maxScale) {
            throw new IllegalArgumentException("Scale must be within the range of minScale and maxScale");
        }

        if (animate) {
            // The animated path starts from the current getScale(), and ZoomAnimator moves toward
            // the target by ratios. Translation and rotation are therefore kept.
            Runnable zoom = new ZoomAnimator(smoothAnimation, getScale(), scale, focalX, focalY);
            if (smoothAnimation) {
                imageView.post(zoom);
            } else {
                zoom.run();
            }
        } else {
            // setScale replaces all of suppMatrix, so without animation any pan or rotation is
            // discarded.
            suppMatrix.setScale(scale, scale, focalX, focalY);
            AppLogger.error("PVA", "update suppermatrix 5");
            refreshDisplayMatrix();
        }
    }

    public void setZoomable(boolean zoomable) {
        this.zoomEnabled = zoomable;
        // Takes effect at once: update() rebuilds the base or resets the transform.
        update();
    }

    public void reset() {
        resetMatrix();
    }

    /**
     * Clears user changes but keeps rotationDegrees, then reports the resulting bounds.
     */
    public final void resetMatrix() {
        suppMatrix.reset();
        rotate(rotationDegrees);
        notifyMatrixChanged(getDrawMatrix());
        this.hasDisplayRect();
    }

    public final void updateBaseMatrix() {
        // 根据视图内容宽高和图片宽高，按缩放类型计算基础矩阵
        if (this.imageWidth < 1 || this.imageHeight < 1) {
            // With no positive size there is nothing to fit, so the earlier baseMatrix stays.
            return;
        }

        final float viewWidth = getContentWidth(this.imageView);
        final float viewHeight = getContentHeight(this.imageView);

        final int drawableWidth = this.imageWidth;
        final int drawableHeight = this.imageHeight;

        baseMatrix.reset();

        // For example, a 1000x500 content area and a 2000x500 image give widthScale 0.5 and
        // heightScale 1.
        final float widthScale = viewWidth / drawableWidth;
        final float heightScale = viewHeight / drawableHeight;

        // 下面减法不用取绝对值，最终体现在图片不要求充满
        if (scaleType == ImageView.ScaleType.CENTER) {
            // CENTER only centres the image without scaling. With the example sizes, the translate
            // is -500 on x, so the image overflows on both sides.
            baseMatrix.postTranslate((viewWidth - drawableWidth) / 2F, (viewHeight - drawableHeight) / 2F);

        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // The larger ratio fills both dimensions. With the example sizes that is scale 1 and x
            // offset (1000 - 2000) / 2 = -500.
            float scale = Math.max(widthScale, heightScale);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - (drawableWidth * scale)) / 2F, (viewHeight - (drawableHeight * scale)) / 2F);

        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // The smaller ratio is capped at 1, so the image is never enlarged. With the example
            // sizes that is scale 0.5, giving a 1000x250 image with y offset 125.
            float scale = Math.min(1.0f, Math.min(widthScale, heightScale));
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - (drawableWidth * scale)) / 2F, (viewHeight - (drawableHeight * scale)) / 2F);

        } else {
            RectF mTempSrc = new RectF(0, 0, drawableWidth, drawableHeight);
            RectF mTempDst = new RectF(0, 0, viewWidth, viewHeight);

            // 旋转角度不是180的倍数时交换宽高
            if ((int) rotationDegrees % 180 != 0) {
                // At 90° or 270° the content is fitted as if turned, so a portrait image placed
                // sideways fills the view correctly.
                mTempSrc = new RectF(0, 0, drawableHeight, drawableWidth);
            }

            switch (scaleType) {
                case FIT_CENTER:
                    // The FIT_ types keep the aspect ratio, except FIT_XY, which stretches the
                    // image to the whole area.
                    baseMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.CENTER);
                    break;

                case FIT_START:
                    baseMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.START);
                    break;

                case FIT_END:
                    baseMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.END);
                    break;

                case FIT_XY:
                    baseMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.FILL);
                    break;

                default:
                    break;
            }
        }

        // Any rebuild of the base also clears suppMatrix and reapplies the stored rotation.
        resetMatrix();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes that keep the same bounds are ignored, so the user's zoom survives an
        // ordinary relayout.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
        }

        updateBaseMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //双指单指同时
        if (event.getPointerCount() == 1 && touchListener != null) {
            //双指后很快加上单指时，则忽略单指操作
            long dd = System.currentTimeMillis() - lastZoomTime;
            // A single-pointer event within 500 ms of the last multi-pointer event, for example
            // after lifting one of two fingers, goes to onZoomEvent and is consumed. This stops
            // the remaining finger from starting a drag. When no touchListener is set,
            // single-pointer events fall through to the zoom path.
            if (dd < 500) {
                AppLogger.error("PVA", "just zoom,so ignore");
                if (null != touchListener) {
                    touchListener.onZoomEvent(event);
                }
                return true;
            }

            return touchListener.onTouch(v, event);
        }

        AppLogger.error("PVA", "zoom");
        // Stamps the time of the multi-pointer event for the 500 ms window above.
        if (event.getPointerCount() > 1) {
            lastZoomTime = System.currentTimeMillis();
            if (null != touchListener) {
                touchListener.onZoomEvent(event);
            }
        }

        boolean handled = false;

        // The return value is false, so the view does not consume the event. touchListener has
        // already seen multi-pointer events by this point.
        if (!zoomEnabled || !hasImageSize()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final ViewParent parent = v.getParent();
                if (parent != null) {
                    // Asks the parent not to intercept at the start of a gesture. onDrag may hand
                    // interception back later.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // Stops a running fling so the finger takes hold of the content where it is.
                cancelFling();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // If the user has zoomed less than min scale, zoom back
                // to min scale
                if (getScale() < minScale) {
                    // On release, a scale outside the bounds animates back to the nearest bound,
                    // around the centre of the displayed content.
                    RectF rect = getDisplayRect();
                    if (null != rect) {
                        if (smoothAnimation) {
                            v.post(new ZoomAnimator(smoothAnimation, getScale(), minScale, rect.centerX(), rect.centerY()));
                        } else {
                            (new ZoomAnimator(smoothAnimation, getScale(), minScale, rect.centerX(), rect.centerY())).run();
                        }
                        handled = true;
                    }

                } else if (getScale() > maxScale) {
                    RectF rect = getDisplayRect();
                    if (null != rect) {
                        if (smoothAnimation) {
                            v.post(new ZoomAnimator(smoothAnimation, getScale(), maxScale, rect.centerX(), rect.centerY()));
                        } else {
                            (new ZoomAnimator(smoothAnimation, getScale(), maxScale, rect.centerX(), rect.centerY())).run();
                        }
                        handled = true;
                    }
                }
                break;
        }

        // Try the Scale/Drag detector
        if (scaleDetector != null) {
            // Progress is sampled before the event is fed in, so a gesture that starts or ends on
            // this event still counts as scaling or rotating.
            boolean wasScaling = scaleDetector.isScaleInProgress();
            boolean wasRotating = scaleDetector.isRotateInProgress();

            handled = scaleDetector.onTouchEvent(event);

            boolean didntScale = !wasScaling && !scaleDetector.isScaleInProgress();
            boolean didntRotate = !wasRotating && !scaleDetector.isRotateInProgress();

            // True only when this event neither began, continued nor ended a scale or rotation.
            // onDrag reads it when deciding about parent interception.
            edgeReached = didntScale && didntRotate;
        }

        // Check to see if the user double tapped
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            // A tap, double tap or long press recognised here makes the event consumed, whatever
            // the scale detector returned.
            AppLogger.error("PVA", "mGestureDetector handled:%s", Boolean.toString(handled));
            return true;
        }
        return handled;
    }

    public void update() {
        // With zoom enabled, the base is rebuilt, which also resets suppMatrix, and the listener
        // is then told with a null rect. With zoom disabled, only the user transform is reset.
        if (zoomEnabled) {
            updateBaseMatrix();
            if (null != matrixChangeListener) {
                matrixChangeListener.onMatrixChanged(null);
            }
        } else {
            resetMatrix();
        }
    }

    public final void refreshDisplayMatrix() {
        // Does nothing until the image size is known.
        if (hasDisplayRect()) {
            notifyMatrixChanged(getDrawMatrix());
        }
    }

    /**
     * Wall-clock milliseconds of the last multi-pointer event, checked by onTouch.
     */
    public long lastZoomTime;

    /**
     * Receives the detector's callbacks. ZoomAnimator also uses it to apply each animated scale
     * step.
     */
    public MaterialOverride gestureListener = new MaterialOverride() {
        @Override
        public void onDrag(float dx, float dy) {
            // Drags are ignored while a pinch is running, so moving the focal point does not also
            // pan the content.
            if (scaleDetector.isScaleInProgress()) {
                return;
            }

            float offsetDx = dx;
            float offsetDy = dy;

            suppMatrix.postTranslate(offsetDx, offsetDy);
            refreshDisplayMatrix();

            ViewParent parent = imageView.getParent();
            // Interception is handed back only outside a pinch, after an event with no scale or
            // rotate activity, and when the edge state permits this drag direction. Otherwise the
            // parent stays blocked.
            if (allowParentIntercept && !scaleDetector.isScaleInProgress() && !edgeReached) {
                // 到达边缘时允许父View拦截事件
                if ((horizontalScrollEdge == 2
                        || (horizontalScrollEdge == 0 && dx >= 1f)
                        || (horizontalScrollEdge == 1 && dx <= -1f)
                        || (verticalScrollEdge == 0 && dy >= 1f)
                        || (verticalScrollEdge == 1 && dy <= -1f)) && parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            } else if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            // A new runner is created for each fling and sized to the view's padded content area.
            flingRunner = new FlingRunner(imageView.getContext(), smoothAnimation);
            flingRunner.fling(getContentWidth(imageView), getContentHeight(imageView), (int) velocityX, (int) velocityY);
            if (smoothAnimation) {
                imageView.post(flingRunner);
            } else {
                flingRunner.run();
            }
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            // Growth stops once the scale reaches maxScale, while shrinking is always allowed. One
            // step can still overshoot: a scale of 9.8 times 1.1 gives 10.78, which the snap-back
            // on release returns to 10.
            if (getScale() < maxScale || scaleFactor < 1f) {
                suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                refreshDisplayMatrix();
            }
        }
    };


    /**
     * Turns OverScroller positions into translations of suppMatrix. The scroll position is the
     * negated left and top edge of the content.
     */
    public class FlingRunner implements Runnable {
        public final OverScroller scroller;
        public final boolean smoothScroll;
        public int lastX;
        public int lastY;

        public FlingRunner(Context context, boolean smoothScroll) {
            this.scroller = new OverScroller(context);
            this.smoothScroll = smoothScroll;
        }

        public void cancel() {
            scroller.forceFinished(true);
        }

        public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            final RectF rect = getDisplayRect();
            if (null == rect) {
                return;
            }

            // Content whose left edge sits at -300 gives a scroll position of startX 300.
            final int startX = Math.round(-rect.left);

            final int minX, maxX, minY, maxY;

            // Scrolling is allowed only on axes where the content is wider or taller than the
            // view, and the others are pinned at their start. For 1500 px of content in a 1000 px
            // view, minX is 0 and maxX is 500 * 4 = 2000.
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth) * 4;
            } else {
                minX = maxX = startX;
            }

            final int startY = Math.round(-rect.top);
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight) * 4;
            } else {
                minY = maxY = startY;
            }

            lastX = startX;
            lastY = startY;

            // No fling is started when both axes already sit at their maxima. run then finds the
            // scroller finished and moves nothing.
            if (startX != maxX || startY != maxY) {
                scroller.fling(startX, startY, velocityX, velocityY, minX,
                        maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            if (!smoothScroll) {
                AppLogger.error("PVA", "update suppermatrix 1");
                // Without smooth scrolling, the content jumps straight to the scroller's final
                // position in one translation.
                final int newX = scroller.isFinished() ? lastX : scroller.getFinalX();
                final int newY = scroller.isFinished() ? lastY : scroller.getFinalY();

                // The scroll position rises as the content moves left, so the change is negated.
                // Going from lastX 300 to newX 350 translates by -50.
                suppMatrix.postTranslate(lastX - newX, lastY - newY);
                refreshDisplayMatrix();
                lastX = newX;
                lastY = newY;
                return;
            }

            if (scroller.isFinished()) {
                return; // remaining post that should not be handled
            }

            // computeScrollOffset advances the scroller. The runner reposts itself every frame
            // until that returns false or cancel ends the scroller.
            if (scroller.computeScrollOffset()) {
                final int newX = scroller.getCurrX();
                final int newY = scroller.getCurrY();

                suppMatrix.postTranslate(lastX - newX, lastY - newY);
                refreshDisplayMatrix();

                lastX = newX;
                lastY = newY;

                // Post On animation
                imageView.postOnAnimation(this);
            }
        }
    }

    /**
     * Each run works out the scale for the elapsed time and applies it through onScale as a ratio
     * of the current scale, about the fixed focal point. Pan and rotation are left as they are.
     */
    public class ZoomAnimator implements Runnable {
        public final boolean animated;
        public final float focalX;
        public final float focalY;
        public final long startTime;
        public final float startScale;
        public final float targetScale;


        public ZoomAnimator(boolean animated, float startScale, float targetScale, float focalX, float focalY) {
            this.animated = animated;
            this.focalX = focalX;
            this.focalY = focalY;
            this.startTime = System.currentTimeMillis();
            this.startScale = startScale;
            this.targetScale = targetScale;
        }

        public final float getInterpolatedTime() {
            // With zoomDuration at 200 and 100 ms elapsed, t is 0.5, which the
            // accelerate-decelerate curve also maps to 0.5. Past the duration, t is clamped to 1.
            float t = 1f * (System.currentTimeMillis() - startTime) / zoomDuration;
            t = Math.min(1f, t); // 确保t进度最大为1
            t = interpolator.getInterpolation(t);
            return t;
        }

        @Override
        public void run() {
            float t = animated ? getInterpolatedTime() : 1f;
            float newScale = startScale + ((t) * (targetScale - startScale));
            // For example, start 1, target 5 and t 0.5 give newScale 3. If the current scale is 2,
            // the step factor is 1.5. Because the step goes through onScale, growth is dropped
            // once the scale reaches maxScale.
            float dt = newScale / getScale();

            gestureListener.onScale(dt, focalX, focalY);

            // Stops reposting once the interpolated time reaches 1. A non-animated run always
            // applies the whole change at once.
            if (animated && t < 1f) {
                imageView.postOnAnimation(this);
            }
        }
    }

    /**
     * onTouch receives single-pointer events outside the 500 ms window after a pinch. onZoomEvent
     * receives every multi-pointer event and any single-pointer event inside that window.
     */
    public interface MatteTouchListener {
        boolean onTouch(View view, MotionEvent event);

        void onZoomEvent(MotionEvent event);
    }

}
