/*
 * A view that shows an image and lets the user edit a selection mask on it by touch. onTouchEvent
 * picks its behaviour from mode. In mode 1111 the scale, rotate and move detectors change
 * scaleFactor, rotation and translateX/Y, and updateMatrix turns them into the overlay's matrix.
 * In mode 2222 a touch on an opaque pixel of baseBitmap first waits 500 ms for a long press; other
 * touches go to dispatchTouch, which routes by currentToolMode to the erase, recover, region,
 * free, rectangle, circle or flood-fill handler. Those handlers track selectionRect and path, pass
 * the touched area to redrawRegion and fill the magnifier in cacheBitmap. The mask colour bkColor
 * is static, so all instances share it.
 */
package layout.maker.gifedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.UiThread;

import app.async.HideListener;

import selecttools.AttributeBinding;
import selecttools.AttributeIntent;
import selecttools.ImageSource;
import selecttools.ResourceHolder;
import selecttools.SelectTool;
import selecttools.SlotInfo;

import com.elrirel.data.compositor_entity.BitmapRectfItem;
import com.elrirel.data.compositor_entity.ForegroundGPUData;
import com.elrirel.data.compositor_entity.ForegroundLocationInfo;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.MyUndoManager;

import app.picker.LoadingDialog;

import app.util2.AppUtils;
import app.util2.BitmapUtils;

import gesture.RotateGestureDetector;

import app.state.GpuDataHolder;
import app.state.LocationInfoHolder;

import ui.viewstack.RotateGesture;

import java.util.Timer;
import java.util.TimerTask;

public class MySelectRegionView extends View {


    /**
     * Shape sub-modes of the select tool; dispatchTouch reads currentSelectToolSubMode only when
     * currentToolMode is 1.
     */
    public enum eSelectSharpType {
        Free,
        Circle,
        Rectangle
    }


    public interface ZoomCallback {
    }

    public void setZoomCallback(ZoomCallback mZoomCallback) {
    }


    public void setMyTouchUpListener(TouchUpListener mTouchUpListener) {
    }

    public interface TouchUpListener {
    }

    /**
     * Static, so every instance shares it; initBitmap overwrites it with 120 dp in pixels, and it
     * is the side length of the square magnifier bitmap cacheBitmap.
     */
    public static int bitmapSize = 120;
    public static final int WHITE_MASK_COLOR = Color.argb(120, 255, 255, 255);

    public static native double[] fitCurve(float[] points, double errorlimit);

    /**
     * onDraw and onTouchEvent switch on this value: 1111 transforms the overlay with gestures,
     * 2222 runs the touch tools, and 3333 draws like 2222 but onTouchEvent ignores its touches.
     */
    public int mode = 2222;//模式选择

    public static final int DEFAULT_MASK_COLOR = Color.argb(110, 226, 97, 102);
    /**
     * Static and shared by all instances; setBkColor writes it, and getCurrentMaskBkColor and
     * redrawRegion read it.
     */
    public static int bkColor = DEFAULT_MASK_COLOR;

    public Paint bitmapPaint = new Paint();//图片的Paint
    public Matrix matrix = new Matrix();//图片的Matrix

    /**
     * ScaleListener keeps this within 0.1 to 10, but setLocationInfo copies a stored value without
     * clamping it.
     */
    public float scaleFactor = 1.0f;//放大倍数
    public float rotation = 0.0f;//选择角度
    /**
     * Fixed anchor of the overlay; updateMatrix adds translateX/Y, which MoveListener accumulates
     * from drag deltas, to place the image centre.
     */
    public float baseX = 0.0f;//位置
    public float baseY = 0.0f;//位置
    public float translateX = 0.0f;//Move 位置
    public float translateY = 0.0f;//Move 位置

    // image size, half of it (scaled) is the rotation pivot
    public int imageWidth;
    public int imageHeight;

    public Bitmap baseBitmap;//基础图片
    public Bitmap displayBitmap;//展示图片
    public Bitmap overlayBitmap;//覆盖图片


    /*gpu data*/
    public ForegroundGPUData gpuData = new ForegroundGPUData();
    /**
     * Set by setGPUData: true when either the current gpuData or the stored data for the name has
     * left its initial state.
     */
    public boolean needGpu;

    /**
     * Read on ACTION_DOWN to skip scheduling the long-press timer; onTouchEvent clears it at the
     * end of every call in every mode.
     */
    public boolean suppressLongPress = false;

    public Bitmap cacheBitmap;//fordraw canvas whoes background is transparent
    /**
     * True only during a mode 1111 gesture, between the first event and ACTION_UP, so onDraw shows
     * the overlay half-transparent only while the user is transforming it.
     */
    public boolean touching = false;


    /**
     * Anchor point for updateSelection; the handlers move it to the latest touch after each event,
     * so selectionRect spans only the newest segment.
     */
    public float startX;
    public float startY;
    // update this rect when draw on the canvas.
    public RectF selectionRect = new RectF();
    public boolean dragging = false;

    /**
     * Previous touch position in mode 2222, used to get the per-event movement.
     */
    public float lastX;
    public float lastY;
    /**
     * Sum of movement since the long-press timer fired (the timer task resets it to zero);
     * recorded in a TouchUndoAction on ACTION_UP.
     */
    public float totalDx;
    public float totalDy;

    /**
     * 显示背景色
     */
    public boolean showBackground;

    /**
     * 当前的操作模式。
     */
    public int currentToolMode;

    /**
     * 当前的选择工具的选择模式。
     */
    public eSelectSharpType currentSelectToolSubMode;

    /**
     * Each tool is replaced with a fresh instance by its handler on ACTION_DOWN, so these hold the
     * tool of the current or last stroke.
     */
    public SelectTool selectTool;
    public ResourceHolder circleTool;
    public AttributeBinding rectTool;
    public ImageSource eraseTool;
    public SlotInfo recoverTool;
    public AttributeIntent freeTool;
    public MyUndoManager undoManager;

    public boolean touchEnabled = true;
    /**
     * When true, mode 2222 forwards events to dispatchTouch. It is set on a down over a
     * transparent pixel or once a move cancels the long-press timer, and cleared on ACTION_UP.
     */
    public boolean pendingTouch = false;
    /**
     * Set by the timer task after 500 ms without a large move; the task runs on the Timer's own
     * thread, not the UI thread.
     */
    public boolean longPressed = false;
    /**
     * Null while no long press is scheduled; a move that cancels it sets it back to null.
     */
    public Timer longPressTimer = null;

    /**
     * Copy of the last ACTION_DOWN, kept so it can be dispatched later when the gesture turns out
     * not to be a long press.
     */
    public MotionEvent downEvent = MotionEvent.obtain(0, 0, 0, 0, 0, 0);

    /**
     * Brush diameters given to a newly created erase or recover tool on each ACTION_DOWN.
     */
    public int eraseSize = 20;
    public int recoverSize = 20;


    public boolean pendingRedraw = false;
    public Object lock = new Object();

    /**
     * Multiplies in the detector's factor for this step and then clamps: 8 × 1.5 = 12 is cut back
     * to 10, and 0.2 × 0.4 = 0.08 is raised to 0.1.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            scaleFactor *= scaleGestureDetector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));
            return true;
        }


    }

    public RotateGesture rotateDetector;
    public RotateGestureDetector moveDetector;

    /**
     * Adds the detector's rotation for this step to rotation with the opposite sign.
     */
    public class RotateListener extends RotateGesture.RotateListenerAdapter {

        @Override
        public boolean onRotation(RotateGesture detector) {
            rotation -= detector.getRotation();
            return true;
        }
    }

    /**
     * Uses the detector's onScale callback only to read how far the focus point moved, and adds
     * that to the translation.
     */
    public class MoveListener extends RotateGestureDetector.RotateListener {
        @Override
        public boolean onScale(RotateGestureDetector detector) {
            PointF d = detector.getFocusDelta();
            translateX += d.x;
            translateY += d.y;
            return true;
        }
    }


    public MySelectRegionView(Context context) {
        super(context);

        // context is assigned before the init calls because initGestureDetectors reads this field.
        this.context = context;
        initBitmap();
        init();
        initPaint();
        initGestureDetectors();
    }


    /**
     * Used when the view is inflated from XML; unlike the one-argument constructor it does not
     * call initGestureDetectors.
     */
    public MySelectRegionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initBitmap();
        init();
        initPaint();
    }


    /**
     * Only creates the magnifier cache bitmap.
     */
    public MySelectRegionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBitmap();
    }

    public Context context;

    /**
     * Scales, then rotates about the centre of the scaled image, then moves that centre to base
     * plus translation. Example: imageWidth 200, imageHeight 100, scale 2 gives dx 200 and dy 100.
     * The scaled image spans 0..400 by 0..200 and turns about (200, 100), and the final translate
     * puts that point at (baseX+translateX, baseY+translateY). reset is needed because post calls
     * add to the existing matrix.
     */
    public final void updateMatrix() {
        float dx;
        float dy;

        dx = imageWidth * scaleFactor / 2;
        dy = imageHeight * scaleFactor / 2;
        matrix.reset();
        matrix.postScale(scaleFactor, scaleFactor);
        matrix.postRotate(rotation, dx, dy);
        matrix.postTranslate(baseX + translateX - dx, baseY + translateY - dy);
    }

    /**
     * Restores the transform stored under displayName and keeps the current values when none is
     * stored. baseX/baseY are untouched, and the matrix does not change until updateMatrix runs.
     */
    public void setLocationInfo(String displayName) {
        ForegroundLocationInfo info = (ForegroundLocationInfo) LocationInfoHolder.getLocationInfoMap().get(displayName);
        if (info != null) {
            scaleFactor = info.getmScaleFactor();
            rotation = info.getmRotationDegrees();
            translateX = info.getMdx();
            translateY = info.getMdy();
        }
    }


    /**
     * needGpu is computed before the copy, so it reflects the current data or a non-initial stored
     * entry. The counts are then copied into the existing gpuData object rather than replacing it,
     * so whatever instance setGpuData installed is changed.
     */
    public void setGPUData(String displayName) {
        ForegroundGPUData data = (ForegroundGPUData) GpuDataHolder.getGpuDataMap().get(displayName);
        if (gpuData.isInitialstate()) {
            if (data != null && !data.isInitialstate()) {
                this.needGpu = true;
            } else {
                this.needGpu = false;
            }
        } else {
            this.needGpu = true;
        }

        if (data != null) {
            gpuData.setLightCount(data.getLightCount());
            gpuData.setContrastCount(data.getContrastCount());
            gpuData.setSaturationCount(data.getSaturationCount());
            gpuData.setWhiteBalanceCount(data.getWhiteBalanceCount());
            gpuData.setAlphaCount(data.getAlphaCount());
        }

    }


    /**
     * Returns 0 in every case.
     */
    public int getDrawManagerActionSize() {
        int size = 0;

        return size;
    }

    /**
     * 获取当前背景色。
     */
    public int getCurrentMaskBkColor() {
        // With showBackground on, tools created by the handlers get TRANSPARENT, while the shared
        // bkColor is painted as the view background by setBkColor and into the region by
        // redrawRegion.
        if (showBackground) {
            return Color.TRANSPARENT;
        }
        return MySelectRegionView.getBkColor();
    }


    /**
     * 获取当前的MyUndoManager对象。
     *
     * @return 返回当前的MyUndoManager。
     */
    public MyUndoManager getCurrentUndoManager() {
        return undoManager;
    }


    /**
     * 初始Paint
     */
    public void initPaint() {
        // path is the brush outline that onDraw strokes in modes 2222 and 3333; the handlers reset
        // and refill it on each event.
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeWidth(4.0f);
    }

    /**
     * 初始化一些东西
     */
    public void initBitmap() {
        // Converts 120 dp to pixels for this density and writes the static bitmapSize, so each new
        // instance overwrites the shared value.
        int size = AppUtils.dpToPx(120, getContext());
        bitmapSize = size;
        cacheBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        cacheBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * 初始化手势
     */
    public void initGestureDetectors() {
        // Uses the application context; context must already be set, because this reads the field.
        scaleDetector = new ScaleGestureDetector(context.getApplicationContext(), new ScaleListener());
        rotateDetector = new RotateGesture(context.getApplicationContext(), new RotateListener());
        moveDetector = new RotateGestureDetector(context.getApplicationContext(), new MoveListener());
    }

    /**
     * 初始化方法
     */
    public void init() {
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until displayBitmap is set, even though the branches draw baseBitmap
        // and overlayBitmap.
        if (displayBitmap != null) {
            switch (mode) {
                case 1111:
                    if (touching) {
                        // The overlay is drawn through the gesture matrix at alpha 120; alpha goes
                        // back to 255 because the same paint then draws baseBitmap.
                        bitmapPaint.setAlpha(120);
                        canvas.drawBitmap(overlayBitmap, matrix, bitmapPaint);
                        bitmapPaint.setAlpha(255);
                    }
                    canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
                    throw null;

                case 2222:
                // 3333 shares the drawing of 2222.
                case 3333:

                    if (baseBitmap != null) {
                        canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
                        throw null;
                    } else if (path != null && !path.isEmpty()) {
                        canvas.drawPath(path, paint);
                    }
            }

        }
    }

    public ScaleGestureDetector scaleDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mode) {
            case 1111:
                // All three detectors see every event so that pinch, twist and drag can act
                // together, and the matrix is rebuilt before invalidate.
                touching = true;
                scaleDetector.onTouchEvent(event);
                rotateDetector.onTouchEvent(event);
                moveDetector.onTouchEvent(event);
                updateMatrix();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touching = false;
                }
                invalidate();
                break;
            case 2222:
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A copy is kept because the event object passed in is not to be held
                        // after this call returns.
                        downEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                                event.getX(), event.getY(), event.getMetaState());
                        Log.d("downEventXX", "" + event.toString());
                        Log.d("downEvent00", "" + downEvent.toString());
                        // Touch coordinates are used directly as bitmap coordinates, so baseBitmap
                        // must be non-null and contain the point; getPixel throws for points
                        // outside it. A transparent pixel starts tool input at once, and an opaque
                        // one waits for a possible long press.
                        if (baseBitmap.getPixel((int) x, (int) y) == Color.TRANSPARENT) {
                            longPressed = false;
                            pendingTouch = true;
                        } else {
                            if (!suppressLongPress) {
                                longPressTimer = new Timer();
                                // After 500 ms without a cancelling move, the gesture becomes a
                                // long press: tool forwarding stops, the drag total restarts at
                                // zero and the device vibrates for 50 ms.
                                longPressTimer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                longPressed = true;
                                                pendingTouch = false;
                                                totalDx = totalDy = 0;
                                                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                                vibrator.vibrate(50);
                                            }
                                        }, 500L);
                            }

                        }
                        lastX = x;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = x - lastX;
                        float dy = y - lastY;
                        totalDx += dx;
                        totalDy += dy;
                        // The 10 px threshold applies to each event's own movement, not to the
                        // total, so several 4 px steps never cancel the timer.
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            if (null != longPressTimer) {
                                longPressTimer.cancel();
                                longPressTimer = null;
                                // When the timer is cancelled before it fired, the saved down
                                // event is replayed first so the tool sees the start of the stroke
                                // before this move.
                                if (!pendingTouch && !longPressed) {
                                    dispatchTouch(downEvent);
                                }
                                if (!longPressed) {
                                    pendingTouch = true;
                                }
                            }
                        }
                        lastX = x;
                        lastY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A lift before the timer fires cancels it, so a short tap never becomes a
                        // long press.
                        if (null != longPressTimer) {
                            suppressLongPress = true;
                            longPressTimer.cancel();
                        }
                        if (longPressed) {
                            // The whole drag made after the long press is stored as one undoable
                            // action.
                            undoManager.add(new TouchUndoAction(totalDx, totalDy));
                        }
                        break;
                }
                if (longPressed) {
                    throw null;
                }
                // Forwards the current event once the gesture counts as tool input, including the
                // move that just cancelled the timer.
                if (pendingTouch) {
                    dispatchTouch(event);
                }
                // Both flags reset at the end of each gesture, so the next ACTION_DOWN decides
                // afresh.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pendingTouch = longPressed = false;
                }
                break;
        }
        // Runs after every event in every mode, including 1111 and 3333.
        suppressLongPress = false;

        return true;
    }


    /**
     * The mode values are distinct, so at most one branch runs. Mode 1 with a null sub-mode, or
     * any value not listed, does nothing.
     */
    public void dispatchTouch(MotionEvent event) {
        // Check which mode we're in
        if (currentToolMode == 2) {
            onEraseTouch(event);
        }
        if (currentToolMode == 3) {
            onRecoverTouch(event);
        }
        if (currentToolMode == 4) {
            onRegionTouch(event);
        }
        if (currentToolMode == 1) {
            if (currentSelectToolSubMode == eSelectSharpType.Free) {
                onFreeTouch(event);
            } else if (currentSelectToolSubMode == eSelectSharpType.Rectangle) {
                onRectangleTouch(event);
            } else if (currentSelectToolSubMode == eSelectSharpType.Circle) {
                onCircleTouch(event);
            }
        }
        if (currentToolMode == 7) {
            onFloodFillTouch(event);
        }
        if (currentToolMode == 0) {
            throw null;
        }

    }


    public void copyRegion(Bitmap bitmap, Rect rect) {
        BitmapUtils.eraseTransparent(bitmap, rect);
    }


    /**
     * 对区域进行重新绘制
     */
    public void redrawRegion(Rect rect) {
        // The Canvas draws into baseBitmap itself, so that bitmap must be mutable. A null rect
        // skips clipping, copying and the background fill.
        Canvas canvas = new Canvas(baseBitmap);
        if (rect != null) {
            canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
            copyRegion(baseBitmap, rect);
            // With showBackground on, the clipped region is filled with the shared mask colour.
            if (showBackground) {
                Paint paint = new Paint();
                paint.setColor(MySelectRegionView.getBkColor());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
            }
        }
        throw null;
    }

    public Paint paint;
    public Path path;
    public int sampleSize;// 放大倍数

    // this will fill the magnifier image
    public void updateMagnifier(float currentX, float currentY, boolean resetImage) {
        if (resetImage) {
            cacheBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            int w = bitmapSize / sampleSize;
            int h = bitmapSize / sampleSize;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Black shows in the magnifier where the source area falls outside baseBitmap.
            bitmap.eraseColor(Color.BLACK);
            RectF rf = new RectF(
                    currentX - w / 2, currentY - h / 2,
                    currentX + w / 2, currentY + h / 2);
            Rect srcRect = new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
            BitmapUtils.drawBitmapScaled(baseBitmap, srcRect, bitmap, new Rect(0, 0, w, h));

            Canvas canvas = new Canvas(bitmap);
            if (paint != null) {
                throw null;
            }
            BitmapUtils.drawBitmapScaled(bitmap, new Rect(0, 0, w, h),
                    cacheBitmap, new Rect(0, 0, bitmapSize, bitmapSize));
        }
        throw null;
    }


    /**
     * The colour is static, so it changes the mask colour for every instance; only a view with
     * showBackground set updates its own background at once.
     */
    public void setBkColor(int bkColor) {
        MySelectRegionView.bkColor = bkColor;
        if (showBackground) {
            this.setBackgroundColor(MySelectRegionView.getBkColor());
        }
    }


    public static int getBkColor() {
        return bkColor;
    }


    /**
     * Updates the live tool, if there is one, and stores the size for the tool created on the next
     * ACTION_DOWN.
     */
    public void setCurrentEraseSize(int currentEraseSize) {
        if (eraseTool != null) {
            eraseTool.setSize(currentEraseSize);
        }
        this.eraseSize = currentEraseSize;
    }


    public void setCurrentRecoverSize(int currentRecoverSize) {
        if (recoverTool != null) {
            recoverTool.setSize(currentRecoverSize);
        }
        this.recoverSize = currentRecoverSize;
    }


    /**
     * Builds a normalised rectangle between the anchor and the current point: start (50, 80) and
     * current (20, 100) give left 20, right 50, top 80, bottom 100.
     */
    public final void updateSelection(float currentX, float currentY) {
        selectionRect.left = Math.min(startX, currentX);
        selectionRect.right = Math.max(startX, currentX);
        selectionRect.top = Math.min(startY, currentY);
        selectionRect.bottom = Math.max(startY, currentY);
    }


    /**
     * invalidate must be called on the UI thread, so callers must be on it too.
     */
    @UiThread
    public void refreshRect(Rect updateRect) {
        redrawRegion(updateRect);
        invalidate(updateRect);
    }


    /**
     * The else-if is enough because selectionRect is already normalised, and a point cannot lie
     * both left of left and right of right.
     */
    public final void expandSelection(float currentX, float currentY) {
        if (currentX < selectionRect.left) {
            selectionRect.left = currentX;
        } else if (currentX > selectionRect.right) {
            selectionRect.right = currentX;
        }

        if (currentY < selectionRect.top) {
            selectionRect.top = currentY;
        } else if (currentY > selectionRect.bottom) {
            selectionRect.bottom = currentY;
        }
    }

    /**
     * 橡皮擦的处理事件
     */
    public boolean onEraseTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // A new eraser is built on each stroke and receives the previous one.
                eraseTool = new ImageSource(getContext(), eraseTool);
                eraseTool.setSize(eraseSize);
                throw null;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                updateSelection(currentX, currentY);

                // Historical samples are the points batched since the last event; adding them in
                // order keeps fast strokes from skipping.
                if (event.getHistorySize() > 0) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        expandSelection(historicalX, historicalY);
                        eraseTool.addPoint(new PointF(historicalX, historicalY));

                    }
                }
                eraseTool.addPoint(new PointF(currentX, currentY));
                expandSelection(currentX, currentY);
                startX = currentX;
                startY = currentY;

                /**
                 * 生成一个选框
                 */
                path.reset();
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    int pointsize = eraseTool.getSize() / 2;
                    path.addCircle(currentX, currentY, pointsize, Path.Direction.CW);
                }


                // Widening by the full brush size gives half a brush on each side, which covers
                // the painted edge around the path.
                refreshRect(getInflatedRect(eraseTool.getSize()));

                // A lift clears the magnifier; a move refills it at the touch point.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, true);
                    throw null;
                } else {
                    updateMagnifier(currentX, currentY, false);
                }
                break;
            default:
                return false;
        }

        return true;
    }


    /**
     * 恢复功能的处理事件
     */
    public boolean onRecoverTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Unlike the eraser, the recover tool takes only the current point, so
                // selectionRect grows only through updateSelection.
                recoverTool = new SlotInfo(getContext(), getCurrentMaskBkColor(), getCurrentUndoManager());
                recoverTool.setSize(recoverSize);
                throw null;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                updateSelection(currentX, currentY);

                recoverTool.addPoint(new PointF(currentX, currentY));
                startX = currentX;
                startY = currentY;

                /**
                 * 生成一个选框
                 */
                path.reset();
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    int pointsize = recoverTool.getSize() / 2;
                    path.addCircle(currentX, currentY, pointsize, Path.Direction.CW);
                }

                Rect updateRect = getInflatedRect(recoverTool.getSize());
                redrawRegion(updateRect);
                invalidate(updateRect);

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, false);
                } else {
                    updateMagnifier(currentX, currentY, true);
                }
                break;
            default:
                return false;
        }

        return true;
    }


    /**
     * 圆形选择
     */
    public boolean onCircleTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startX = currentX;
                startY = currentY;
                // The tool receives the mask colour and undo manager in effect when the stroke
                // starts.
                circleTool = new ResourceHolder(this, getCurrentMaskBkColor(), getCurrentUndoManager());
                circleTool.begin(new PointF(currentX, currentY));
                throw null;
            case MotionEvent.ACTION_MOVE:
                // The tool works out its own changed area from the new point, and that area is
                // what gets redrawn.
                circleTool.moveTo(new PointF(currentX, currentY));
                refreshRect(circleTool.getUpdateRect());
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, true);
                } else {
                    updateMagnifier(currentX, currentY, false);
                }
                break;
            // The lift position is applied as the final size of the circle.
            case MotionEvent.ACTION_UP:
                circleTool.moveTo(new PointF(currentX, currentY));
                refreshRect(circleTool.getUpdateRect());
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, true);
                } else {
                    updateMagnifier(currentX, currentY, false);
                }
                break;
            default:
                return false;
        }

        return true;
    }


    /**
     * 矩形选择
     */
    public boolean onRectangleTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startX = currentX;
                startY = currentY;
                rectTool = new AttributeBinding(this, getCurrentMaskBkColor(), getCurrentUndoManager());
                rectTool.begin(new PointF(currentX, currentY));
                throw null;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // ACTION_UP shares this branch, so the lift position sets the final rectangle.
                rectTool.moveTo(new PointF(currentX, currentY));

                refreshRect(rectTool.getUpdateRect());
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, true);
                } else {
                    updateMagnifier(currentX, currentY, false);
                }
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * 自由Path
     */
    public boolean onFreeTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startX = currentX;
                startY = currentY;

                // Like the other tools, it is bound to the current mask colour and undo manager.
                freeTool = new AttributeIntent(this, getCurrentMaskBkColor(), getCurrentUndoManager());
                throw null;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // get the whole selection region.
                updateSelection(currentX, currentY);
                if (event.getHistorySize() > 0) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        expandSelection(historicalX, historicalY);
                        // Points outside the view are not added to the path, but they still widen
                        // selectionRect, so the redraw area covers them.
                        if (historicalX >= 0.0f && historicalX <= getWidth() &&
                                historicalY >= 0.0f && historicalY <= getHeight()) {
                            freeTool.addPoint(new PointF(historicalX, historicalY));
                        }
                    }
                }
                if (currentX >= 0.0f && currentX <= getWidth() &&
                        currentY >= 0.0f && currentY <= getHeight()) {
                    freeTool.addPoint(new PointF(currentX, currentY));
                }
                startX = currentX;
                startY = currentY;
                Rect updateRect = null;

                // On lift the stroke is finished and its whole changed area is redrawn; during a
                // move only the latest segment, widened by the stroke width, is redrawn.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    freeTool.finish();
                    updateRect = freeTool.getUpdateRect();
                } else {
                    updateRect = getInflatedRect(freeTool.strokeWidth);
                }
                refreshRect(updateRect);


                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    updateMagnifier(currentX, currentY, true);
                } else {
                    updateMagnifier(currentX, currentY, false);
                }
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * offset uses integer division. Example: selection (10.7, 20.5, 30.2, 40.9) and size 9 give
     * offset 4 and the rectangle (6, 16, 34, 44); left is truncated after the subtraction, the
     * other sides before adding or subtracting.
     */
    public Rect getInflatedRect(int size) {
        int offset = size / 2;
        Rect inflatedRect = new Rect();
        inflatedRect.left = (int) (selectionRect.left - offset);
        inflatedRect.top = (int) selectionRect.top - offset;
        inflatedRect.right = (int) selectionRect.right + offset;
        inflatedRect.bottom = (int) selectionRect.bottom + offset;
        return inflatedRect;
    }


    public boolean onRegionTouch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startX = currentX;
                startY = currentY;

                // The region tool is built with the current undo manager.
                selectTool = new SelectTool(this, getCurrentUndoManager());
                selectTool.begin(new PointF(currentX, currentY));
                throw null;
            case MotionEvent.ACTION_MOVE:
                selectTool.moveTo(new PointF(currentX, currentY));
                break;
            case MotionEvent.ACTION_UP:
                // The redraw of the final selection is passed as a callback that runs when onHide
                // is called.
                applySelection(new HideListener() {

                    @Override
                    public void onHide() {
                        if (selectTool.selectionPath == null) {
                            throw null;
                        }
                        // Redraw the area.
                        Rect updateRect = selectTool.getUpdateRect();
                        redrawRegion(updateRect);
                        invalidate(updateRect);
                    }
                });
                break;
            default:
                return false;
        }

        if (path != null) {
            path.reset();
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            path.addCircle(currentX, currentY, selectTool.radius, Path.Direction.CW);
        }
        // The changed area reported by the tool is redrawn after each event.
        Rect updateRect = selectTool.getUpdateRect();
        redrawRegion(updateRect);
        invalidate(updateRect);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateMagnifier(currentX, currentY, false);
        } else {
            updateMagnifier(currentX, currentY, true);
        }
        return true;
    }

    public void applySelection(HideListener callback) {
        selectTool.finish();
        throw null;
    }


    public void showFloodFillDialog(int currentX, int currentY, int low, int high) {
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        throw null;
    }

    /**
     * Colour tolerances below and above the seed pixel, passed to the flood fill when the finger
     * lifts.
     */
    public int lowDiff = 20;
    public int highDiff = 20;

    /**
     * onFloodFillTouch handler!
     */
    public boolean onFloodFillTouch(MotionEvent event) {

        float currentX = event.getX();
        float currentY = event.getY();

        // Only a lift starts the fill, at the lift point cut to whole pixels; down and move are
        // used up without action.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                showFloodFillDialog((int) currentX, (int) currentY, lowDiff, highDiff);
                break;
        }
        return true;
    }


    /**
     * A negative value keeps the old one, so (-1, 30) leaves lowDiff as it is and sets highDiff to
     * 30.
     */
    public void setLowAndHighDiffForFloodFill(int low, int high) {
        if (low >= 0) {
            this.lowDiff = low;
        }
        if (high >= 0) {
            this.highDiff = high;
        }
    }

    public int getmLowdiffForFloodfill() {
        return this.lowDiff;
    }


    public int getCurrentEraseSize() {
        return eraseSize;
    }


    public int getCurrentRecoverSize() {
        return recoverSize;
    }


    /**
     * Holds the total drag made after a long press.
     */
    public class TouchUndoAction extends UserAction {
        public float deltaX, deltaY;

        public TouchUndoAction(float deltaX, float deltaY) {
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }

        @Override
        public void undo() {
            throw null;
        }

        @Override
        public void perform() {
            throw null;
        }
    }


    /**
     * Returns null when no displayBitmap is set; otherwise it makes a view-sized bitmap whose
     * canvas forces anti-aliasing and bitmap filtering on every draw.
     */
    public BitmapRectfItem getIntersectBimap() {
        if (null != displayBitmap) {
            Bitmap targetBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            throw null;
        }
        return null;
    }

    /**
     * Replaces the instance; setGPUData afterwards writes its counts into whichever object is
     * installed here.
     */
    public void setGpuData(ForegroundGPUData gpuData) {
        this.gpuData = gpuData;
    }

    public ForegroundGPUData getGpuData() {
        return gpuData;
    }

    public boolean getNeedGpu() {
        return needGpu;
    }

}
