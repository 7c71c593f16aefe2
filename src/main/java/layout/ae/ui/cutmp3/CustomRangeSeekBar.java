package layout.ae.ui.cutmp3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The music cutter's range bar: two thumbs select a range of 0..absolute max (ms), and a marker
 * shows the playback position inside it.
 */
public class CustomRangeSeekBar extends View {

    /** Told when a thumb is pressed, moved and let go; values are the selected min and max. */
    public interface ThumbListener {
        void onClickMaxThumb();

        void onClickMinThumb(Number left, Number right);

        void onMaxMove(Number left, Number right);

        void onMinMove(Number left, Number right);

        void onUpMaxThumb();

        void onUpMinThumb(Number left, Number right);
    }

    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;

    private final float density = getResources().getDisplayMetrics().density;
    private final float thumbWidth = 12 * density;
    private final float touchRadius = 24 * density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float absoluteMax = 100;
    private float normalizedMin = 0;
    private float normalizedMax = 1;
    private float progress = Float.NaN;
    private int pressedThumb = NONE;
    private ThumbListener thumbListener;

    public CustomRangeSeekBar(Context context) {
        this(context, null);
    }

    public CustomRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFF555555);
        rangePaint.setColor(0xFFFF4081);
        thumbPaint.setColor(0xFFFFFFFF);
        progressPaint.setColor(0xFF00C8FF);
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setThumbListener(ThumbListener listener) {
        this.thumbListener = listener;
    }

    public float getAbsoluteMaxValue() {
        return absoluteMax;
    }

    /** The length (ms) the bar spans; the selection keeps its share of it. */
    public void setAbsoluteMaxValue(int max) {
        absoluteMax = Math.max(0, max);
        invalidate();
    }

    public float getSelectedAbsoluteMinValue() {
        return normalizedMin * absoluteMax;
    }

    public float getSelectedAbsoluteMaxValue() {
        return normalizedMax * absoluteMax;
    }

    /** The playback position shown on the bar, or the selection start while none is shown. */
    public float getCurrentAbsoluteMinValue() {
        return Float.isNaN(progress) ? getSelectedAbsoluteMinValue() : progress;
    }

    /**
     * Shows the playback position (ms) on the bar. Returns false, and shows nothing, when it lies
     * outside the selected range.
     */
    public boolean setSelectedAbsoluteMinValue(int position) {
        if (position < getSelectedAbsoluteMinValue() || position > getSelectedAbsoluteMaxValue()) {
            progress = Float.NaN;
            invalidate();
            return false;
        }
        progress = position;
        invalidate();
        return true;
    }

    /** The selection starts at the beginning again. */
    public void restorePercentSelectedMinValue() {
        normalizedMin = 0;
        progress = Float.NaN;
        invalidate();
    }

    /** The selection ends at the end again. */
    public void restorePercentSelectedMaxValue() {
        normalizedMax = 1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (40 * density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private float left() {
        return getPaddingLeft() + thumbWidth / 2;
    }

    private float usableWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth);
    }

    private float toX(float normalized) {
        return left() + normalized * usableWidth();
    }

    private float toNormalized(float x) {
        return Math.max(0, Math.min(1, (x - left()) / usableWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float trackHalf = 2 * density;
        canvas.drawRect(left(), centerY - trackHalf, left() + usableWidth(), centerY + trackHalf, trackPaint);
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        canvas.drawRect(minX, centerY - trackHalf, maxX, centerY + trackHalf, rangePaint);
        if (!Float.isNaN(progress) && absoluteMax > 0) {
            float x = toX(progress / absoluteMax);
            canvas.drawLine(x, 0, x, getHeight(), progressPaint);
        }
        float thumbHalfHeight = getHeight() / 3f;
        for (float x : new float[]{minX, maxX}) {
            canvas.drawRect(x - thumbWidth / 2, centerY - thumbHalfHeight, x + thumbWidth / 2, centerY + thumbHalfHeight, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float toMin = Math.abs(x - toX(normalizedMin));
                float toMax = Math.abs(x - toX(normalizedMax));
                if (Math.min(toMin, toMax) > touchRadius) {
                    pressedThumb = NONE;
                    return false;
                }
                // Thumbs on top of each other: the one that can still move in the direction of
                // the remaining track is taken.
                pressedThumb = toMin < toMax || (toMin == toMax && normalizedMax >= 1) ? MIN : MAX;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (thumbListener != null) {
                    if (pressedThumb == MIN) {
                        thumbListener.onClickMinThumb(getSelectedAbsoluteMinValue(), getSelectedAbsoluteMaxValue());
                    } else {
                        thumbListener.onClickMaxThumb();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pressedThumb == NONE) {
                    return false;
                }
                float value = toNormalized(x);
                if (pressedThumb == MIN) {
                    normalizedMin = Math.min(value, normalizedMax);
                } else {
                    normalizedMax = Math.max(value, normalizedMin);
                }
                invalidate();
                if (thumbListener != null) {
                    if (pressedThumb == MIN) {
                        thumbListener.onMinMove(getSelectedAbsoluteMinValue(), getSelectedAbsoluteMaxValue());
                    } else {
                        thumbListener.onMaxMove(getSelectedAbsoluteMinValue(), getSelectedAbsoluteMaxValue());
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int thumb = pressedThumb;
                pressedThumb = NONE;
                if (thumb == NONE) {
                    return false;
                }
                if (thumbListener != null) {
                    if (thumb == MIN) {
                        thumbListener.onUpMinThumb(getSelectedAbsoluteMinValue(), getSelectedAbsoluteMaxValue());
                    } else {
                        thumbListener.onUpMaxThumb();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }
}
