/*
 * Draws a thin vertical bar at a fractional progress position across the view, with two icon
 * buttons on either side of it and an optional dashed marker line at a second fractional position.
 * Progress is kept as a fraction and turned into the pixel column progressX both in setProgress
 * and in onSizeChanged, so a value set before layout still lands correctly. onDraw paints the bar,
 * rebuilds the button rectangles around progressX and draws the icons, then draws the marker. The
 * touch handler hit-tests those same rectangles, so taps follow the last drawn frame.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elrirel.R;

import app.util2.AppUtils;
import app.util2.BitmapUtils;

/** 带左右两个button和定位线的伸缩条 */
public class MyLineSeekBar extends View {
    /**
     * Fill paint for the bar; its color is copied from lineColor once in the constructor, so later
     * changes to lineColor do not reach it.
     */
    public Paint paint = new Paint();
    /**
     * One-shot guard for initGesture: it starts true and is cleared on the first call, so the
     * detector and touch listener are installed only once.
     */
    public boolean isInitialized = true;
    /**
     * Fraction of the view width; 0.5 on a 400 px view puts progressX at 200.
     */
    public float progress;   // 当前进度
    /**
     * Pixel column of the bar's left edge, truncated from viewWidth * progress; it stays 0 until
     * the view has a width.
     */
    public int progressX;
    public int barWidth;
    public int viewWidth, viewHeight;

    // 左右两个button icon
    public Rect rightButtonRect, leftButtonRect;
    public int buttonY;
    /**
     * Decoded and scaled lazily on the first draw; a null decode result just skips drawing that
     * icon.
     */
    public Bitmap swipeRightIcon, swipeLeftIcon;

    public interface LineSeekBarListener {
        void onRightButtonClick();
        void onLeftButtonClick();
    }
    public LineSeekBarListener listener;

    /**
     * Fraction of the width for the marker; any negative value, including the default -1, hides
     * it.
     */
    public float linePosition = -1;  // 指定一个position的线
    public int lineColor = Color.RED;
    public Paint linePaint;

    public MyLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightButtonRect = new Rect();
        leftButtonRect = new Rect();

        barWidth = AppUtils.dpToPxWithContext(1, context);   // 伸缩条粗细
        paint.setColor(lineColor);
        initGesture();
        initLinePaint();

        invalidate();
    }

    /** 绘制伸缩条的两个button */
    public final void drawButtons(Canvas canvas) {
        // Both buttons use a 24 dp square.
        int buttonDimen = AppUtils.dpToPxInt(getContext(),24);
        // Only the right icon is checked, so both are decoded on the first draw, and decoded again
        // on later draws only while the right decode keeps returning null.
        if(swipeRightIcon == null) {
            swipeRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.swiperight_white);
            swipeLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.swipeleft_white);
            if(swipeRightIcon != null) {
                swipeRightIcon =  BitmapUtils.scaleFitInside(swipeRightIcon, buttonDimen, buttonDimen);
            }
            if(swipeLeftIcon != null) {
                swipeLeftIcon = BitmapUtils.scaleFitInside(swipeLeftIcon, buttonDimen, buttonDimen);
            }
        }

        // button 固定大小是dp24
        int offsetLeft = (int)(AppUtils.getDensity() * 4);
        // Left button ends 4 dp left of progressX: with progressX 200 at density 3 (24 dp = 72 px,
        // 4 dp = 12 px) it spans x 116 to 188.
        leftButtonRect = new Rect(progressX -buttonDimen-offsetLeft, buttonY,
                progressX -buttonDimen-offsetLeft+ buttonDimen, buttonY +buttonDimen);
        int offsetRight = (int)(AppUtils.getDensity() * 4);
        // Right button starts 4 dp right of progressX: the same numbers give x 212 to 284.
        rightButtonRect = new Rect(progressX +offsetRight, buttonY,
                progressX +offsetRight+ buttonDimen, buttonY +buttonDimen);

        if(swipeRightIcon != null) {
            canvas.drawBitmap(swipeRightIcon, null, rightButtonRect, BitmapUtils.antiAliasPaint);
        }
        if(swipeLeftIcon != null) {
            canvas.drawBitmap(swipeLeftIcon, null, leftButtonRect, BitmapUtils.antiAliasPaint);
        }
    }

    /** 在指定遮罩位置绘制一个定位线 */
    public void drawLinePosition(Canvas canvas) {
        if(linePosition < 0) return;
        if(viewWidth <=0) return;

        // For example 0.25 on a 400 px view draws the marker at x 100, over the full canvas
        // height.
        float linePx = viewWidth * linePosition;
        canvas.drawLine(linePx, 0, linePx, canvas.getHeight(), linePaint);
    }

    public final void drawBar(Canvas canvas) {
        // The rectangle starts at progressX, extends barWidth to the right and covers the full
        // view height.
        canvas.drawRect(new RectF(progressX,0, progressX +barWidth, viewHeight),paint);
    }

    public void initLinePaint() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        // The marker is green regardless of lineColor, which only feeds the bar paint.
        linePaint.setColor(Color.GREEN);
        float onPx = AppUtils.getDensity() * 5;
        float offPx = AppUtils.getDensity() * 5;
        linePaint.setStyle(Paint.Style.STROKE);
        // Dashes and gaps are 5 dp each.
        linePaint.setPathEffect(new DashPathEffect(new float[] {
                onPx, offPx
        }, 0f));
    }

    public void initGesture() {
        if(!isInitialized)  return;
        isInitialized = false;

        buttonY = (int)(5 * AppUtils.getDensity());

        /** 分别捕捉左边和右边按钮的触摸事件，其他事件不捕捉 */
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                int x = (int)e.getX();
                int y = (int)e.getY();
                // Before the first draw both rectangles are the empty Rects from the constructor,
                // which contain no point, so no button can fire.
                if(leftButtonRect.contains(x,y)) {
                    if(listener != null) listener.onLeftButtonClick();
                    // Returning true from onDown claims the gesture.
                    return true;
                } else if(rightButtonRect.contains(x,y)) {
                    if(listener != null) listener.onRightButtonClick();
                    return true;
                }
                // Outside both buttons the default result is returned, so the down event is not
                // claimed here.
                return super.onDown(e);
            }
        });
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector reports false, the view's own onTouchEvent still runs.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    // API
    public void setLinePosition(float position) {
        // Equal values skip the redraw.
        if(linePosition != position) {
            this.linePosition = position;
            invalidate();
        }
    }

    // Override
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw order sets layering: the marker goes on top of the buttons, and the buttons on top
        // of the bar.
        drawBar(canvas);
        drawButtons(canvas);
        drawLinePosition(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w; viewHeight = h;
        // Recomputed from the stored fraction so a progress set before layout takes effect once
        // the width is known.
        progressX = (int) (viewWidth *progress);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /** Set a listener for the click events on the left and right buttons */
    public void setOnLeftAndRightButtonListener(LineSeekBarListener l) {
        this.listener = l;
    }

    public void setProgress(float progress){
        // After the constructor's call this returns immediately, because the guard is already
        // cleared.
        initGesture();

        this.progress = progress;
        // While viewWidth is still 0 this yields 0; onSizeChanged corrects it later.
        progressX = (int)(viewWidth *progress);
        invalidate();
    }
}
