/*
 * Draws a horizontal ruler of ticks and labels for a value range, and sizes itself to fit it. The
 * range and step feed totalWidth. init computes it during construction and refreshLayout
 * recomputes it, each after adjustIndicateWidth tunes the tick width to the screen, then pushes it
 * into the parent's LinearLayout params. onDraw walks the range in indicateRange steps. For each
 * tick, drawTick and drawLabel get a rectangle from layoutIndicatorRect through the shared, reused
 * tickRect. valueToX and xToValue convert between values and x over the same totalWidth, so a
 * spacing change must be followed by refreshLayout for mapping and drawing to agree.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

import app.util2.AppUtils;

/**
 * 带刻度尺的视图
 */
public class RulerView extends View {
    /**
     * Read only by the three-argument constructor for leftOffset, so changing it affects only
     * rulers built afterwards.
     */
    public static int DEFAULT_PADDING_DP = 17;
    public double beginRange;
    public double endRange;
    /**
     * Value step between neighbouring ticks; init and refreshLayout raise values of zero or below
     * to 1, and a step of exactly 1 switches labels to the frame form ending in "f".
     */
    public int indicateRange = 1;
    //标识宽度
    public int indicateWidth;
    /**
     * Gap in pixels after each tick, multiplied by paddingScale in getIndicateWidth to give the
     * full per-tick spacing.
     */
    public double indicatePadding;
    //左边偏移
    public int leftOffset;
    //右边偏移 右边空白留白
    public int rightOffset;
    public Paint linePaint, textPaint;
    //文本字体大小
    public float textSize;
    //刻度尺总宽度
    public int totalWidth;
    public int paddingScale = 1;
    /**
     * Only the TOP bits matter: with top gravity ticks hang from the top and labels sit below
     * them, otherwise ticks stand on the bottom with labels above.
     */
    public int gravity;
    //标识pos处矩形位置
    public RectF tickRect;
    //是否显示文字
    public boolean withText = true;

    public DecimalFormat twoDigitFormat = new DecimalFormat("00");
    public DecimalFormat threeDigitFormat = new DecimalFormat("000");
    //线条颜色
    public int lineColor = Color.GRAY;
    //文本颜色
    public int textColor = Color.GRAY;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = AppUtils.dpToPxWithContext(8, context);
        beginRange = 0;
        endRange = 100;

        indicateWidth = AppUtils.scaledOne;
        indicatePadding = AppUtils.dpToPxWithContext(30, context);

        //刻度尺左边的留白
        leftOffset = AppUtils.dpToPxWithContext(DEFAULT_PADDING_DP, context);
        rightOffset = AppUtils.dpToPxWithContext(30, context);
        gravity = Gravity.BOTTOM;

        // Runs last because it reads textSize, the offsets and indicateWidth set above to build
        // the paints and compute totalWidth.
        init();
    }

    /**
     * Only stores the value; totalWidth and the layout stay stale until refreshLayout runs, for
     * example through setmEndRange.
     */
    public void setmBeginRange(double beginRange) {
        this.beginRange = beginRange;
    }

    public void setmEndRange(double endRange) {
        this.endRange = endRange;
        refreshLayout();
    }

    public void setmIndicateRange(int indicateRange) {
        setmIndicateRange(indicateRange, false);
    }

    /**
     * With syncScrollOffset false the step changes without relayout, so totalWidth keeps
     * reflecting the old step until a later refreshLayout.
     */
    public void setmIndicateRange(int indicateRange, boolean syncScrollOffset) {
        this.indicateRange = indicateRange;

        if (syncScrollOffset) {
            refreshLayout();
        }
    }

    public int getmInnerWidth() {
        return totalWidth;
    }

    public void setmPaddingScale(int paddingScale) {
        this.paddingScale = paddingScale;
        refreshLayout();
    }

    public int getmPaddingScale() {
        return paddingScale;
    }

    public static int readTotalWidth(RulerView rv) {
        return rv.totalWidth;
    }

    /**
     * 计算字体的绘制高度
     *
     * @param paint 画笔
     * @return 字体的最小高度
     */
    public static int fontHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height, truncated to whole
        // pixels.
        return ((int) (fontMetrics.descent - fontMetrics.ascent));
    }

    //Scroller
    public int getMinimumScroll() {
        return 0;
    }

    public int getMaximumScroll() {
        int total = totalWidth;
        // Extended by getStartOffsets, half the drawn width of beginRange as text, when labels are
        // shown.
        return total + getStartOffsets();
    }

    @Override
    public int computeHorizontalScrollRange() {
        int max = getMaximumScroll();
        return max;
    }

    public double xToValue(float x) {
        //终点
        if (Math.abs(x - (totalWidth - leftOffset)) < 0.001) {
            return endRange;
        }
        // Inverse of valueToX: with totalWidth 1000 and both offsets 50, x 275 gives (275 − 50) /
        // 900 = 0.25, which over 0..100 is 25; fractionToValue clamps positions outside the ruler
        // to the range ends.
        double value = fractionToValue((x - leftOffset) / ((totalWidth - leftOffset) - rightOffset));
        return value;
    }

    private int getStartOffsets() {
        // String.valueOf on a double always has a decimal part, e.g. "0.0" for the default
        // beginRange.
        return withText ? (int) textPaint.measureText(String.valueOf(beginRange), 0, String.valueOf(beginRange).length()) / 2
                : 0;
    }

    public float valueToX(double value) {
        //将刻度值线性映射为x坐标
        float exp = (float) (value - beginRange) / (float) (endRange - beginRange);
        // Linear map: 0..100 over totalWidth 1000 with offsets 50 puts value 25 at 0.25 × 900 + 50
        // = 275; beginRange lands at leftOffset and endRange at totalWidth − rightOffset.
        return exp * (totalWidth - (leftOffset + rightOffset)) + leftOffset;
    }

    public double fractionToValue(float fraction) {
        // Clamped to at most endRange and at least beginRange, so the result stays within the
        // ruler's range.
        double value = beginRange + fraction * (endRange - beginRange);
        if (value > endRange) {
            value = endRange;
        }
        return (value < beginRange ? beginRange : value);
    }

    public final boolean isTopGravity() {
        // Needs every TOP bit, so BOTTOM (0x50) and CENTER_VERTICAL count as not top, while
        // FILL_VERTICAL, which contains the TOP bits, counts as top.
        return (gravity & Gravity.TOP) == Gravity.TOP;
    }

    //计算pos处矩形的绘制区域
    public final void layoutIndicatorRect(RectF rect, int pos, float offset) {
        if (rect == null) {
            return;
        }
        final int h = getHeight();
        // Tick pos starts pos spacings to the right of leftOffset, plus the shift onDraw derives
        // when beginRange is not a multiple of the step.
        final float cx = pos * getIndicateWidth() + leftOffset + offset;

        final float left = cx;
        final float right = cx + indicateWidth;
        float top = getPaddingTop();
        float bottom = h - getPaddingBottom();

        //标识矩形的上下间隔计算
        if (withText) {
            final int textHeight = fontHeight(textPaint);
            if (isTopGravity()) {
                bottom -= textHeight;
            } else {
                top += textHeight;
            }
        }
        rect.set(left, top, right, bottom);
    }

    private float getIndicateWidth() {
        return (float) (indicateWidth + indicatePadding * paddingScale);
    }

    public final void drawLabel(Canvas canvas, int pos, String str, float
            offset, double value) {
        // Labels only every tenth step: with indicateRange 1000, value 20000 gives 20 and is
        // labelled, 21000 gives 21 and is skipped.
        if ((int) (value / indicateRange) % 10 != 0) {
            return;
        }
        layoutIndicatorRect(tickRect, pos, offset);
        final int fontHeight = fontHeight(textPaint);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        final float tx = (tickRect.left + tickRect.right) / 2;
        // Top gravity: baseline one font height below the tick, in the strip layoutIndicatorRect
        // left free at the bottom.
        float ty = tickRect.bottom + fontHeight;
        Rect tickRect2 = new Rect();
        tickRect2.left = (int) tickRect.left;
        tickRect2.top = (int) tickRect.top;
        tickRect2.right = (int) tickRect.right;
        tickRect2.bottom = (int) tickRect.bottom;
        if (!isTopGravity()) {
            ty = tickRect2.top;
            // getTextBounds overwrites tickRect2 with the text's bounds relative to its baseline,
            // whose top is negative, so the baseline ends up half the text's height above the tick
            // top.
            textPaint.getTextBounds(str, 0, str.length(), tickRect2);
            ty = ty + tickRect2.top / 2;
        }
        canvas.drawText(str, tx, ty, textPaint);
    }

    /**
     * Step 1 prints whole frames ("25f"); otherwise milliseconds become zero-padded mm:ss.mmm,
     * e.g. 83456 gives 01:23.456.
     */
    public String formatTimecode(final double timestamp) {
        long stamp = (long) timestamp;
        String str;
        if (indicateRange == 1) {
            str = stamp + "f";
        } else {
            // 按时间分
            int min = (int) (stamp / 1000 / 60);
            int second = (int) (stamp % 60000 / 1000);
            int millis = (int) (stamp % 1000);
            StringBuilder sb = new StringBuilder();
            sb.append(twoDigitFormat.format(min)).append(":");
            sb.append(twoDigitFormat.format(second)).append(".");
            sb.append(threeDigitFormat.format(millis));
            str = sb.toString();
        }
        return str;
    }

    /**
     * 对应的刻度尺标识：如00：00
     *
     * @param value 当前宽度的刻度值
     * @return 当前宽度值对应的刻度尺标识
     */
    public String formatLabel(final double value) {
        String str;
        if (indicateRange == 1) {
            // The double's own text is used, so 10 becomes "10.0f".
            str = "" + value + "f";
        } else {
            // 按时间分
            int min = (int) (value / 1000 / 60);
            int second = (int) ((value % 60000) / 1000);
            int millis = (int) ((value % 60000 % 1000));
            // Keeps only tenths of a second: 500 ms becomes 5.
            millis = millis / 100;
            StringBuilder sb = new StringBuilder();
            // Under 100 prints "00:00"; under a minute prints seconds with "s" (2500 gives "2.5s",
            // 30000 gives "30s"); from a minute on prints mm:ss, e.g. 61500 gives "01:01.5".
            if (value >= 100) {
                DecimalFormat df = new DecimalFormat("00");
                if (value >= 1000 * 60) {
                    sb.append(df.format(min));
                    sb.append(":" + df.format(second));
                    if (millis > 0) {
                        sb.append("." + millis);
                    }
                } else {
                    sb.append(second);
                    if (millis > 0) {
                        sb.append("." + millis);
                    }
                    sb.append("s");
                }
            } else {
                sb.append("00:00");
            }
            str = sb.toString();
        }
        return str;
    }

    public final void drawTick(Canvas canvas, int pos, float offset, double value) {
        layoutIndicatorRect(tickRect, pos, offset);
        final float l = tickRect.left;
        final float r = tickRect.right;
        float t = tickRect.top;
        float b = tickRect.bottom;
        // Multiples of ten steps keep full height, other even steps shrink to 30% and odd steps to
        // 15%, measured from the top edge with top gravity and from the bottom otherwise; with
        // step 1, values 20, 24 and 25 give full, 30% and 15%.
        int onTen = (int) (value / indicateRange);
        if (onTen % 10 != 0) {
            float height = b - t;
            if (onTen % 2 == 0) {
                if (isTopGravity()) {
                    b = (float) (t + height * 0.3);
                } else {
                    t = (float) (b - height * 0.3);
                }
            } else {
                if (isTopGravity()) {
                    b = (float) (t + height * 0.3 * 0.5);
                } else {
                    t = (float) (b - height * 0.3 * 0.5);
                }
            }
        }

        linePaint.setColor(lineColor);
        float width = r-l;
        int lineWidth = 3*AppUtils.scaledOne;
        // Rectangles wider than three scaledOne units are narrowed to that width around their
        // centre; narrower ones are drawn whole.
        if(width>lineWidth){
            //超过width ,收缩为width
            float center = l+width/2;
            float left = center - lineWidth / 2;
            canvas.drawRect(left,t,left+lineWidth,b,linePaint);
        }
        else {
            canvas.drawRect(l, t, r, b, linePaint);
        }
    }

    public final void init() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        // Clamped before the division below, which would otherwise divide by zero or flip sign.
        if (indicateRange <= 0) {
            indicateRange = 1;
        }

        adjustIndicateWidth();

        totalWidth = (int) (leftOffset + rightOffset + ((endRange - beginRange) / indicateRange) * getIndicateWidth());

        // Deferred so the width is applied once the view has layout params; the cast requires
        // LinearLayout.LayoutParams, and null params are skipped.
        post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
                if (lp != null) {
                    lp.width = readTotalWidth(RulerView.this);
                    setLayoutParams(lp);
                }
            }
        });
        // drawTick and drawLabel read this shared rect after layoutIndicatorRect fills it, so it
        // must exist before the first draw.
        tickRect = new RectF();
    }

    public void setWithText(boolean display) {
        this.withText = display;
        refreshLayout();
    }

    public void setIndicateWidth(int width) {
        this.indicateWidth = width;
        refreshLayout();
    }

    public void setIndicatePadding(double padding) {
        if (padding < 0) {
            padding = 0;
        }
        this.indicatePadding = padding;
        refreshLayout();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        // Gravity affects only drawing, not totalWidth, so a redraw is enough.
        postRedraw();
    }

    public int getmIndicateRange() {
        return indicateRange;
    }

    public void postRedraw() {
        postInvalidateOnAnimation();
    }

    public void refreshLayout() {
        if (indicateRange <= 0) {
            indicateRange = 1;
        }

        adjustIndicateWidth();

        // Default 0..100 with step 1 gives 100 spacings: leftOffset + rightOffset + 100 ×
        // (indicateWidth + indicatePadding × paddingScale), truncated to int.
        totalWidth = (int) (leftOffset + rightOffset + ((endRange - beginRange) / indicateRange) * getIndicateWidth());

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        if (lp != null) {
            lp.width = totalWidth;
            setLayoutParams(lp);
        }
        postRedraw();
    }

    //调整刻度尺宽度
    public final void adjustIndicateWidth() {
        // Moves indicateWidth one scaledOne at a time. Below minWidth (always so on the first call
        // from init, where totalWidth is still 0), it grows until totalWidth reaches maxWidth or
        // the width reaches ten scaledOne. Otherwise it drops one step, then keeps shrinking while
        // totalWidth exceeds minWidth, never below one scaledOne.
        final Point screenSize = AppUtils.getScreenSize(getContext());
        final int baseIndicateWidth = AppUtils.scaledOne * 10;
        // On a 1080 px wide screen minWidth is 810 and maxWidth 540, so growing stops at half the
        // screen while shrinking aims at three quarters.
        final int minWidth = screenSize.x * 3 / 4, maxWidth = screenSize.x / 2;
        if (totalWidth < minWidth) {
            while ((totalWidth = (int) (leftOffset + rightOffset + ((endRange - beginRange) / indicateRange) * getIndicateWidth())) < maxWidth) {
                if (indicateWidth >= baseIndicateWidth) {
                    indicateWidth = baseIndicateWidth;
                    break;
                }
                indicateWidth = indicateWidth + AppUtils.scaledOne;
            }
        } else {
            if (indicateWidth > AppUtils.scaledOne) {
                indicateWidth -= AppUtils.scaledOne;
                while ((totalWidth = (int) (leftOffset + rightOffset + ((endRange - beginRange) / indicateRange) * getIndicateWidth())) > minWidth) {
                    if (indicateWidth <= AppUtils.scaledOne) {
                        break;
                    }
                    indicateWidth -= AppUtils.scaledOne;
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int sc = canvas.save();
        double offset = beginRange;
        int refreshPos = 0;
        final int offsett = (int) (offset % indicateRange);
        float soffset = 0;
        if (offsett != 0) {
            offset = offset + indicateRange - offsett;
            // Rounds the first tick up to the next multiple of the step and shifts x by the
            // skipped fraction: beginRange 2500 with step 1000 starts at 3000, half a spacing in.
            soffset = (float) (indicateRange - offsett) / indicateRange * getIndicateWidth();
        }
        // endRange itself is drawn when it falls on a step; refreshPos is the tick index passed to
        // layoutIndicatorRect.
        for (; offset <= endRange; offset = offset + indicateRange, refreshPos++) {
            drawTick(canvas, refreshPos, soffset, offset);
            if (withText) {
                drawLabel(canvas, refreshPos, formatLabel(offset), soffset, offset);
            }
        }
        canvas.restoreToCount(sc);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnScaleListener(OnScaleListener l) {
    }

    public interface OnScaleListener {
    }
}
