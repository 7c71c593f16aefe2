/*
 * Wraps a MySeekBar2 between add and reduce buttons and keeps a float value mapped linearly from
 * minValue..maxValue onto the bar's 0–1 progress. Dragging the bar recomputes value from progress.
 * A button press steps value by step immediately and then repeatedly while the button is held,
 * clamped by minLimit and maxLimit rather than by the range. Every change is reported to
 * valueListener in value units. Call setMinAndMaxValue before setValue, since progress is computed
 * from the current range.
 */
package layout.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.elrirel.R;

import java.util.Timer;
import java.util.TimerTask;

import layout.maker.myseekbar.MySeekBar;
import layout.maker.myseekbar.MySeekBar2;

public class SeekBarWithAddAndMinus extends FrameLayout {

    public MySeekBar2 seekBar;
    /**
     * Progress 0 maps to minValue and progress 1 to maxValue; step is the amount one button tick
     * adds or removes.
     */
    public float minValue = 0f;
    public float value;
    public float maxValue = 100f;
    /**
     * Button steps clamp only to these limits, which default to the whole float range. Stepping
     * can therefore move value beyond maxValue while the bar stays pinned at its end.
     */
    public float minLimit = -Float.MAX_VALUE;
    public float maxLimit = Float.MAX_VALUE;
    public float step = 1f;

    public ImageView addButton;
    public ImageView reduceButton;
    /**
     * Receives start, progress and stop callbacks in value units; it may be null, and every call
     * site checks for that.
     */
    public MySeekBar.MySeekBarListener valueListener;

    public SeekBarWithAddAndMinus(Context context) {
        super(context);
        initView(context);
    }

    public SeekBarWithAddAndMinus(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SeekBarWithAddAndMinus(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        initView(context);
    }

    public void initView(Context context) {
        // The bar and buttons are found inside the layout this call inflates. Both buttons share
        // one touch listener, which tells them apart by view identity.
        inflate(context, R.layout.seekbar_with_add_minbuttons, this);
        seekBar = findViewById(R.id.seekbar);
        addButton = findViewById(R.id.add);
        reduceButton = findViewById(R.id.reduce);
        addButton.setOnTouchListener(touchListener);
        reduceButton.setOnTouchListener(touchListener);
        seekBar.setHasCenter(false);
        seekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                // Maps progress back to value: with min 0, max 200 and progress 0.25, value
                // becomes 50.
                SeekBarWithAddAndMinus.this.value = minValue + progress * (maxValue - minValue);
                if (SeekBarWithAddAndMinus.this.valueListener != null) {
                    valueListener.onStopTracking(value);
                }
            }

            @Override
            public void onStartTracking() {
                if (SeekBarWithAddAndMinus.this.valueListener != null) {
                    valueListener.onStartTracking();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                SeekBarWithAddAndMinus.this.value = minValue + progress * (maxValue - minValue);
                if (SeekBarWithAddAndMinus.this.valueListener != null) {
                    valueListener.onProgressChanged(value);
                }
            }
        });
    }

    public void setOnSeekBarChangeListener(MySeekBar.MySeekBarListener seekBarListener) {
        SeekBarWithAddAndMinus.this.valueListener = seekBarListener;
    }

    public void setHasCenter(boolean has) {
        seekBar.setHasCenter(has);
    }

    /**
     * Inverse of the listener mapping, clamped to [0, 1]. With min 0 and max 100, a value of 150
     * gives 1.5, which is clamped to 1.
     */
    public float toProgress(float value) {
        float result = (value - minValue) / (maxValue - minValue);
        if (result < 0) result = 0;
        if (result > 1) result = 1;
        return result;
    }

    public void setMinAndMaxValue(double minValue, double maxValue, float step) {
        setMinAndMaxValue((float) minValue, (float) maxValue, step);
    }

    public void setValue(double value) {
        setValue((float) value);
    }

    public void setMinAndMaxValue(float minValue, float maxValue, float step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    public float getValue() {
        return value;
    }

    /**
     * Raises value to minValue when it is below; values above maxValue are kept, and toProgress
     * shows them at the bar's end.
     */
    public void setValue(float value) {
        this.value = value;
        if (this.value < minValue) this.value = minValue;
        float progress = toProgress(value);
        seekBar.setProgress(progress, false);
    }

    public void setLimitMinAndMax(float min, float max) {
        this.minLimit = min;
        this.maxLimit = max;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * this view, and Timer ticks reach the view there. A what of 1 increases the value, 0
     * decreases it, and any other what is ignored.
     */
    public Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    increaseValue();
                    break;
                case 0:
                    decreaseValue();
                    break;
            }
        }
    };
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Cleared on press, so onStartTracking fires once per press even if another DOWN arrives
        // before release.
        public boolean active = true;

        public Timer timer;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (active && valueListener != null) {
                    valueListener.onStartTracking();
                }
                active = false;
                // Stays -1 when the view is neither button; the handler has no case for that
                // value, so nothing steps.
                int delta = -1;
                if (view.equals(reduceButton)) {
                    delta = 0;
                } else if (view.equals(addButton)) {
                    delta = 1;
                }
                // One step right away, then the timer repeats it every 50 ms after a 500 ms delay
                // until release; any earlier timer is cancelled first.
                repeatHandler.sendEmptyMessage(delta);
                if (timer != null) timer.cancel();
                final int delta2 = delta;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        repeatHandler.sendEmptyMessage(delta2);
                    }
                }, 500, 50);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                active = true;
                if (valueListener != null) {
                    valueListener.onStopTracking(value);
                }
            }
            return true;
        }
    };

    /**
     * Adds step and caps at maxLimit: with step 1, value 99.5 and the default limit, value becomes
     * 100.5 and the bar shows progress 1.
     */
    public void increaseValue() {
        value += step;
        if (value > maxLimit) {
            value = maxLimit;
        }

        seekBar.setProgress(toProgress(value), false);
        if (this.valueListener != null) {
            valueListener.onProgressChanged(value);
        }
    }

    public void decreaseValue() {
        value -= step;
        if (value < minLimit) {
            value = minLimit;
        }
        seekBar.setProgress(toProgress(value), false);
        if (this.valueListener != null) {
            valueListener.onProgressChanged(value);
        }
    }
}
