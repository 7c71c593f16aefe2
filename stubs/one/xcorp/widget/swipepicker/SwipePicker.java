// Stand-in for SwipePicker (one.xcorp.widget.swipepicker): the library is not served by Maven
// Central. A text field showing a number that a horizontal swipe changes by one step per swiped
// slice, kept within min..max; value changes and the pressed/activated/selected states go to the
// listeners.
package one.xcorp.widget.swipepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipePicker extends TextView {
    public interface OnValueChangeListener {
        void onValueChanged(float oldValue, float newValue);
    }

    public interface OnStateChangeListener {
        void onPressed(SwipePicker view, boolean isPressed);

        void onActivated(SwipePicker view, boolean isActivated);

        void onSelected(SwipePicker view, boolean isSelected);
    }

    private float step = 1f;
    private float minValue = -Float.MAX_VALUE;
    private float maxValue = Float.MAX_VALUE;
    private float value;
    private OnValueChangeListener onValueChangeListener;
    private OnStateChangeListener onStateChangeListener;
    private float downX;
    private float downValue;
    private final float slicePx;

    public SwipePicker(Context context) {
        this(context, null);
    }

    public SwipePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        slicePx = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setStep(float step) {
        this.step = step;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        setValue(value, false);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        setValue(value, false);
    }

    /** Sets the value within min..max; with notify, the value listener hears of a change. */
    public void setValue(float newValue, boolean notify) {
        float old = value;
        value = Math.max(minValue, Math.min(maxValue, newValue));
        if (notify && old != value && onValueChangeListener != null) {
            onValueChangeListener.onValueChanged(old, value);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.onStateChangeListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onStateChangeListener != null) onStateChangeListener.onPressed(this, pressed);
    }

    @Override
    public void setActivated(boolean activated) {
        boolean changed = activated != isActivated();
        super.setActivated(activated);
        if (changed && onStateChangeListener != null) onStateChangeListener.onActivated(this, activated);
    }

    @Override
    public void setSelected(boolean selected) {
        boolean changed = selected != isSelected();
        super.setSelected(selected);
        if (changed && onStateChangeListener != null) onStateChangeListener.onSelected(this, selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downValue = value;
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int slices = (int) ((event.getX() - downX) / slicePx);
                if (slices != 0) setActivated(true);
                setValue(downValue + slices * step, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setActivated(false);
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
