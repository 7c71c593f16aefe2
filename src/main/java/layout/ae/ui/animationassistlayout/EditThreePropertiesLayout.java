/*
 * Edits three float values at once, each through a text field, a seek bar and a pair of minus/plus
 * buttons, and reports them to a Point3ChangeListener. A ThreePropertyConfig supplies the title,
 * names, units, ranges, defaults and center mode; a value maps to seek bar progress as value /
 * range + centerOffset and back as (progress - centerOffset) * range. Minus/plus presses arrive
 * from a RepeatTouchListener as handler messages 0 to 5, with the shared pressState field marking
 * press, repeat or release, and each becomes a step plus drag start, point change or drag end
 * callbacks. Typed text is committed when a field loses focus or its keyboard-hide callback fires,
 * and every report divides each value by its scale. The constructors inflate the views, so
 * setProperty, setFValue and the other setters may only run after construction.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirel.R;
import com.elrirel.utils.undos.ViewBaseImpl;

import java.util.ArrayList;
import java.util.List;

import app.ui.FloatFormatUtil;
import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;
import app.async.HideListener;

/**
 * Extends ViewBaseImpl; its onDestroy is overridden at the end of the class to clear edit focus
 * before the base teardown.
 */
public class EditThreePropertiesLayout extends ViewBaseImpl {

    /**
     * Called only from clickListener when the hide button is tapped; while it is null, taps on
     * that button do nothing.
     */
    public HideListener hideListener;

    /**
     * Current values in displayed units, before division by scale. Every path that changes one
     * also rewrites its edit text and, except typed text, its seek bar, so all three stay in step.
     */
    public float value1, value2, value3;
    /**
     * 0.5 when the config has a center, so a value of zero sits in the middle of the seek bar; 0
     * otherwise, so zero sits at the left end.
     */
    public float centerOffset = 0;
    /**
     * Value span covered by a full seek bar. With a center, ranges[0] = 100 gives range1 = 200, so
     * progress 0 to 1 maps to -100 to 100; without one, range1 = 100 and progress 0 to 1 maps to 0
     * to 100.
     */
    public int range1, range2, range3;
    /**
     * Divisor applied before reporting to the listener. It is 100 for "%" units with
     * scalePercent, so a displayed 50 is reported as 0.5.
     */
    public float scale1 = 1, scale2 = 1, scale3 = 1;
    /**
     * Amount added or removed per minus/plus step; setOffset overwrites all three together.
     */
    public float step1 = 0.1f, step2 = 0.1f, step3 = 0.1f;

    public BackEditText edit1, edit2, edit3;
    public MySeekBar2 seekBar1, seekBar2, seekBar3;
    public ImageView reduceButton1, reduceButton2, reduceButton3, addButton1, addButton2, addButton3;
    public TextView resetButton;
    public ImageView hideButton;
    /**
     * Only the hide button is given this listener, through getButtons, so only that id is checked.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.hide_bt) {
                if (EditThreePropertiesLayout.this.hideListener != null) {
                    EditThreePropertiesLayout.this.hideListener.onHide();
                }
            }
        }
    };

    /**
     * Written by RepeatTouchListener just before each message is sent: 0 for the first press, 1
     * for a repeat tick, -1 for release. It is read when the handler runs, not when the message
     * was queued.
     */
    public int pressState;
    /**
     * Set true by RepeatTouchListener on each press.
     */
    public boolean touching;

    /**
     * Builds the views with no config, so titles, units, center mode and scales keep their layout
     * or field defaults until setProperty is called.
     */
    public EditThreePropertiesLayout(Context context) {
        super(context, null, 0);
        initViews();
    }

    public ThreePropertyConfig property;
    public Point3ChangeListener changeListener;

    /**
     * The config is stored before initViews because initViews reads it to fill the texts, scales,
     * visibility and enabled state.
     */
    public EditThreePropertiesLayout(Context context, ThreePropertyConfig property) {
        super(context, null, 0);
        this.property = property;
        if (property != null) {
            if (property.hasCenter) {
                centerOffset = 0.5f;
                range1 = property.ranges[0] * 2;
                range2 = property.ranges[1] * 2;
                range3 = property.ranges[2] * 2;
            } else {
                centerOffset = 0;
                range1 = property.ranges[0];
                range2 = property.ranges[1];
                range3 = property.ranges[2];
            }
        }
        initViews();
    }

    /**
     * GONE removes the reset button and the space it took; VISIBLE shows it again.
     */
    public void setResetToDefaultVisible(boolean isVisible) {
        if (isVisible) {
            resetButton.setVisibility(VISIBLE);
        } else {
            resetButton.setVisibility(GONE);
        }
    }

    /**
     * 设置单位和偏移量步长等相关属性
     */
    public void setProperty(ThreePropertyConfig property) {
        // Unlike the constructor path, this resets the scales to 1 before recomputing them, so
        // moving from a percent config to another unit drops the divisor of 100. It does not apply
        // showSeekBar, showHideButton or enabled; those are set only in initViews.
        this.property = property;
        if (property != null) {
            if (property.hasCenter) {
                centerOffset = 0.5f;
                range1 = property.ranges[0] * 2;
                range2 = property.ranges[1] * 2;
                range3 = property.ranges[2] * 2;
            } else {
                centerOffset = 0;
                range1 = property.ranges[0];
                range2 = property.ranges[1];
                range3 = property.ranges[2];
            }
            // The bars get the new center mode, but values already shown are not re-placed with
            // the new range here; they keep their old progress until the next setFValue, step or
            // commit.
            seekBar1.setHasCenter(this.property.hasCenter);
            seekBar2.setHasCenter(this.property.hasCenter);
            seekBar3.setHasCenter(this.property.hasCenter);

            TextView t1 = findViewById(R.id.title_text);
            TextView t2 = findViewById(R.id.properties_1_name);
            TextView t3 = findViewById(R.id.properties_1_unit);
            TextView t4 = findViewById(R.id.properties_2_name);
            TextView t5 = findViewById(R.id.properties_2_unit);
            TextView t6 = findViewById(R.id.properties_3_name);
            TextView t7 = findViewById(R.id.properties_3_unit);
            t1.setText(this.property.title);
            t2.setText(this.property.name1);
            t3.setText(this.property.unit1);
            t4.setText(this.property.name2);
            t5.setText(this.property.unit2);
            t6.setText(this.property.name3);
            t7.setText(this.property.unit3);

            // The step is chosen by unit1 alone: a "%" first unit gives 0.1 for all three rows,
            // any other gives 1.0, whatever unit2 and unit3 are. unit1, unit2 and unit3 must be
            // non-null because equals is called on them.
            if (this.property.unit1.equals("%")) {
                setOffset(0.1f);
            } else {
                setOffset(1.0f);
            }

            // Each scale becomes 100 only when its own unit is "%" and scalePercent is set; for
            // example, unit2 "%" with scalePercent reports a shown 50 as 0.5 while rows 1 and 3
            // report unchanged.
            scale1 = scale2 = scale3 = 1;
            if (this.property.unit1.equals("%") && this.property.scalePercent) {
                scale1 = 100.0f;
            }
            if (this.property.unit2.equals("%") && this.property.scalePercent) {
                scale2 = 100.0f;
            }
            if (this.property.unit3.equals("%") && this.property.scalePercent) {
                scale3 = 100.0f;
            }

        }

    }

    private void initViews() {
        // Inflates the layout into this view; every findViewById below depends on it, which is why
        // initListeners runs right after.
        View.inflate(getContext(), R.layout.video_editor_three_properties_layout, this);
        initListeners();

        resetButton = (TextView) findViewById(R.id.resettodefault);
        // Reset writes the config defaults to all three rows and dispatches a start/point/end
        // sequence; with no config the tap does nothing.
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (property != null) {
                    setFValue(property.defaultValue1, property.defaultValue2, property.defaultValue3, true);
                }
            }
        });

        // The scales are not reset here because during construction they still hold their initial
        // value of 1.
        if (property != null) {
            TextView t1 = findViewById(R.id.title_text);
            TextView t2 = findViewById(R.id.properties_1_name);
            TextView t3 = findViewById(R.id.properties_1_unit);
            TextView t4 = findViewById(R.id.properties_2_name);
            TextView t5 = findViewById(R.id.properties_2_unit);
            TextView t6 = findViewById(R.id.properties_3_name);
            TextView t7 = findViewById(R.id.properties_3_unit);
            t1.setText(this.property.title);
            t2.setText(this.property.name1);
            t3.setText(this.property.unit1);
            t4.setText(this.property.name2);
            t5.setText(this.property.unit2);
            t6.setText(this.property.name3);
            t7.setText(this.property.unit3);

            seekBar1.setHasCenter(this.property.hasCenter);
            seekBar2.setHasCenter(this.property.hasCenter);
            seekBar3.setHasCenter(this.property.hasCenter);
            // INVISIBLE hides the bars but keeps their space, so the rows keep their layout.
            if (this.property.showSeekBar == false) {
                seekBar1.setVisibility(INVISIBLE);
                seekBar2.setVisibility(INVISIBLE);
                seekBar3.setVisibility(INVISIBLE);
            }

            if (this.property.unit1.equals("%") && this.property.scalePercent) {
                scale1 = 100.0f;
            }
            if (this.property.unit2.equals("%") && this.property.scalePercent) {
                scale2 = 100.0f;
            }
            if (this.property.unit3.equals("%") && this.property.scalePercent) {
                scale3 = 100.0f;
            }

            if (this.property.unit1.equals("%")) {
                setOffset(0.1f);
            } else {
                setOffset(1.0f);
            }
        }

        hideButton = (ImageView) findViewById(R.id.hide_bt);
        // Without a config the hide button and enabled state keep their layout defaults. The
        // enabled flag reaches the minus/plus buttons and edit texts only; the seek bars are not
        // changed by it.
        if (property != null) {
            hideButton.setVisibility(property.showHideButton ? VISIBLE : GONE);
            for (View b : getReduceADDButtons()) {
                b.setEnabled(property.enabled);
            }
            for (BackEditText editText : getBackEditTexts()) {
                editText.setEnabled(property.enabled);
            }
        }

        for (View b : getButtons()) {
            b.setOnClickListener(clickListener);
        }

        // All minus/plus buttons share the one touchListener, which tells them apart by comparing
        // the touched view with each button field.
        for (View b : getReduceADDButtons()) {
            b.setOnTouchListener(touchListener);
        }

        for (BackEditText editText : getBackEditTexts()) {
            // Clearing focus fires the edit's focus-change listener with hasFocus false, which
            // calls applyValueN(true) and commits the typed text; the keyboard is then hidden and
            // true consumes the action.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (getFocusedChild() != null) {
                        getFocusedChild().clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    return true;
                }
            });
            // Gives the keyboard a Done action so the listener above is reached.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The back key also clears focus, so typed text is committed through the same
            // focus-change path.
            editText.setBackListener(new BackEditText.OnBackListener() {
                @Override
                public void onBack(TextView editText) {
                    if (getFocusedChild() != null) {
                        getFocusedChild().clearFocus();
                    }
                }
            });
        }
    }

    /**
     * Built with this layout rather than a PressListener, so presses drive pressState and the
     * handler below.
     */
    public View.OnTouchListener touchListener = new RepeatTouchListener(this);
    /**
     * Codes 0 to 5 match those RepeatTouchListener assigns: even codes are minus and odd codes
     * plus, for rows 1, 2 and 3 in turn. The Handler is created without an explicit Looper, so it
     * uses the looper of the thread that constructs this layout.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 减号按下
                    decreaseValue1(msg);
                    break;
                case 1:
                    // add号按下
                    increaseValue1(msg);
                    break;
                case 2:
                    decreaseValue2(msg);
                    // 减号按下
                    break;
                case 3:
                    increaseValue2(msg);
                    break;
                case 4:
                    // 减号按下
                    decreaseValue3(msg);
                    break;
                case 5:
                    // add号按下
                    increaseValue3(msg);
                default:
                    break;
            }
            // After handling, any other queued messages with the same code are removed, so ticks
            // that piled up behind this one are not applied again.
            removeMessages(msg.what);
        }
    };

    /**
     * Press and repeat both subtract one step and rewrite the edit and seek bar; release changes
     * nothing and only sends onDragEnd, and a press also opens the drag with onDragStart. Example:
     * value1 2.0 and step1 0.1, a press gives 1.9, two repeats give 1.7, and the release reports
     * 1.7 / scale1. Because 0.1 has no exact float form, long runs can drift slightly from the
     * decimal sum.
     */
    public void decreaseValue1(Message msg) {
        // 减号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value1 - step1;
            value1 = value;
            edit1.setText(formatValue(value1));
            // With range1 200 and centerOffset 0.5, a value of 1.9 gives progress 1.9 / 200 + 0.5
            // = 0.5095.
            seekBar1.setProgress(value1 / range1 + centerOffset, false);
        }

        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                // All three values are reported even though only row 1 changed, each divided by
                // its own scale.
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Same flow as decreaseValue1 with the step added; a repeat from 2.0 with step 0.1 gives 2.1.
     */
    public void increaseValue1(Message msg) {
        // 加号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value1 + step1;
            value1 = value;
            edit1.setText(formatValue(value1));
            seekBar1.setProgress(value1 / range1 + centerOffset, false);
        }

        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 2 counterpart of decreaseValue1, using value2, step2, range2 and the row 2 views.
     */
    public void decreaseValue2(Message msg) {
        // 减号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value2 - step2;
            value2 = value;
            edit2.setText(formatValue(value2));
            seekBar2.setProgress(value2 / range2 + centerOffset, false);
        }
        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 2 counterpart of increaseValue1.
     */
    public void increaseValue2(Message msg) {
        // 加号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value2 + step2;
            value2 = value;
            edit2.setText(formatValue(value2));
            seekBar2.setProgress(value2 / range2 + centerOffset, false);
        }

        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 3 counterpart of decreaseValue1, using value3, step3, range3 and the row 3 views.
     */
    public void decreaseValue3(Message msg) {
        // 减号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value3 - step3;
            value3 = value;
            edit3.setText(formatValue(value3));
            seekBar3.setProgress(value3 / range3 + centerOffset, false);
        }

        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 3 counterpart of increaseValue1.
     */
    public void increaseValue3(Message msg) {
        // 加号按下
        if (isRepeat(msg) || isPress(msg)) {
            float value = value3 + step3;
            value3 = value;
            edit3.setText(formatValue(value3));
            seekBar3.setProgress(value3 / range3 + centerOffset, false);
        }
        if (changeListener != null) {
            if (isPress(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            } else if (isRelease(msg)) {
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            } else {
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * 用户没有达到重复条件时的状态
     */
    public boolean isPress(Message msg) {
        // The message is not consulted by this or the two checks below; each reads the shared
        // pressState as last written by the touch listener.
        return pressState == 0;
    }

    /**
     * 用户长按达到重复条件时的状态
     */
    public boolean isRepeat(Message msg) {
        return pressState == 1;
    }

    /**
     * 用户松开的状态
     */
    public boolean isRelease(Message msg) {
        return pressState == -1;
    }

    /**
     * Looks up the row views and wires their listeners; row 2 uses the ids seekbar, reduce and
     * add, while rows 1 and 3 use prefixed ids. It runs from initViews right after inflation, so
     * these fields are set before any other code touches them.
     */
    public void initListeners() {
        edit1 = (BackEditText) findViewById(R.id.properties_1_edittext);
        edit1.setAllowDecimalOnVivo(true);
        seekBar1 = (MySeekBar2) findViewById(R.id.properties_1_seekbar);
        reduceButton1 = (ImageView) findViewById(R.id.properties_1_reduce);
        addButton1 = (ImageView) findViewById(R.id.properties_1_add);
        edit2 = (BackEditText) findViewById(R.id.properties_2_edittext);
        edit2.setAllowDecimalOnVivo(true);
        seekBar2 = (MySeekBar2) findViewById(R.id.seekbar);
        reduceButton2 = (ImageView) findViewById(R.id.reduce);
        addButton2 = (ImageView) findViewById(R.id.add);

        edit3 = (BackEditText) findViewById(R.id.properties_3_edittext);
        edit3.setAllowDecimalOnVivo(true);
        seekBar3 = (MySeekBar2) findViewById(R.id.properties_3_seekbar);
        reduceButton3 = (ImageView) findViewById(R.id.properties_3_reduce);
        addButton3 = (ImageView) findViewById(R.id.properties_3_add);

        // During construction the config is already stored, so the bars learn the center mode here
        // too.
        if (property != null) {
            seekBar1.setHasCenter(property.hasCenter);
            seekBar2.setHasCenter(property.hasCenter);
            seekBar3.setHasCenter(property.hasCenter);
        }

        // Commits the typed text without requesting that the keyboard be hidden.
        edit1.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyValue1(false);
            }
        });
        // Gaining focus selects all text so typing replaces it; losing focus commits the text and
        // hides the keyboard.
        edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                edit1.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    edit1.selectAll();
                } else {
                    applyValue1(true);
                }
            }
        });
        // Drags convert progress back to a value: with centerOffset 0.5 and range1 200, progress
        // 0.25 gives (0.25 - 0.5) * 200 = -50. Start of tracking sends onDragStart, each move
        // onPointChanged and the stop onDragEnd, the same order the buttons produce.
        seekBar1.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                // The end report is computed from the final progress, so it carries the last
                // position of the drag.
                float value = (progress - centerOffset) * range1;
                edit1.setText(formatValue(value));
                value1 = value;
                if (changeListener != null) {
                    changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }

            @Override
            public void onStartTracking() {
                if (changeListener != null) {
                    changeListener.onDragStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                float value = (progress - centerOffset) * range1;
                edit1.setText(formatValue(value));
                value1 = value;
                if (changeListener != null) {
                    changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }
        });

        edit2.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyValue2(false);
            }
        });
        edit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                edit2.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    edit2.selectAll();
                } else {
                    applyValue2(true);
                }
            }
        });
        // Row 2 drags use the same mapping with range2.
        seekBar2.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                float value = (progress - centerOffset) * range2;
                value2 = value;
                edit2.setText(formatValue(value));
                if (changeListener != null) {
                    changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }

            @Override
            public void onStartTracking() {
                if (changeListener != null) {
                    changeListener.onDragStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                float value = (progress - centerOffset) * range2;
                value2 = value;
                edit2.setText(formatValue(value));
                if (changeListener != null) {
                    changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }
        });

        edit3.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyValue3(false);
            }
        });
        edit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                edit3.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    edit3.selectAll();
                } else {
                    applyValue3(true);
                }
            }
        });
        // Row 3 drags use the same mapping with range3.
        seekBar3.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                float value = (progress - centerOffset) * range3;
                value3 = value;
                edit3.setText(formatValue(value));
                if (changeListener != null) {
                    changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }

            @Override
            public void onStartTracking() {
                if (changeListener != null) {
                    changeListener.onDragStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                float value = (progress - centerOffset) * range3;
                value3 = value;
                edit3.setText(formatValue(value));
                if (changeListener != null) {
                    changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                }
            }
        });
    }

    /**
     * The edit text is parsed with the current value1 passed alongside it. Only when the result
     * differs does the seek bar move and the listener get a full start/point/end sequence, so
     * committing unchanged text reports nothing. Example: value1 10 and text 12.5 moves the bar to
     * 12.5 / range1 + centerOffset and reports 12.5 / scale1.
     */
    public void applyValue1(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method manager exists and is active.
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        float newValue = FloatFormatUtil.parse(edit1.getText().toString(), value1);
        if (value1 != newValue) {
            value1 = newValue;
            seekBar1.setProgress(value1 / range1 + centerOffset, false);

            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 2 counterpart of applyValue1.
     */
    public void applyValue2(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        float newValue = FloatFormatUtil.parse(edit2.getText().toString(), value2);
        if (newValue != value2) {
            value2 = newValue;
            seekBar2.setProgress(value2 / range2 + centerOffset, false);

            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    /**
     * Row 3 counterpart of applyValue1.
     */
    public void applyValue3(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        float newValue = FloatFormatUtil.parse(edit3.getText().toString(), value3);
        if (newValue != value3) {
            value3 = newValue;
            seekBar3.setProgress(value3 / range3 + centerOffset, false);

            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
                changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
            }
        }
    }

    public void setChangeListener(Point3ChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Sets all three values and their views without notifying the listener, so callers can push
     * values in without causing a report back.
     */
    public void setFValue(float value1, float value2, float value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;

        edit1.setText(formatValue(this.value1));
        seekBar1.setProgress(this.value1 / range1 + centerOffset, false);

        edit2.setText(formatValue(this.value2));
        seekBar2.setProgress(this.value2 / range2 + centerOffset, false);

        edit3.setText(formatValue(this.value3));
        seekBar3.setProgress(this.value3 / range3 + centerOffset, false);
    }

    /**
     * The parameters shadow the fields but hold the same numbers, so the dispatched values match
     * what is shown. The reset button uses this with dispatch set to true.
     */
    public void setFValue(float value1, float value2, float value3, boolean dispatchChangEvent) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;

        edit1.setText(formatValue(this.value1));
        seekBar1.setProgress(this.value1 / range1 + centerOffset, false);

        edit2.setText(formatValue(this.value2));
        seekBar2.setProgress(this.value2 / range2 + centerOffset, false);

        edit3.setText(formatValue(this.value3));
        seekBar3.setProgress(this.value3 / range3 + centerOffset, false);

        if (dispatchChangEvent && changeListener != null) {
            changeListener.onDragStart();
            changeListener.onPointChanged(value1 / scale1, value2 / scale2, value3 / scale3);
            changeListener.onDragEnd(value1 / scale1, value2 / scale2, value3 / scale3);
        }
    }

    public String formatValue(float value) {
        return FloatFormatUtil.format(value);
    }

    /**
     * 设置加减步长
     */
    public void setOffset(float offset) {
        // One step is applied to all three rows, so rows cannot have different steps through this
        // method.
        step3 = offset;
        step2 = offset;
        step1 = offset;
    }

    /**
     * 设置隐藏的回调
     */
    public void setOnClickHideListener(HideListener clickListener) {
        this.hideListener = clickListener;
    }

    /**
     * 功能按钮（隐藏按钮）
     */
    public List<View> getButtons() {
        // Holds only the hide button; initViews gives each entry clickListener.
        List<View> list = new ArrayList<>();
        list.add(hideButton);
        return list;
    }

    /**
     * 加减按钮，所有的按钮
     */
    public List<View> getReduceADDButtons() {
        // Used by initViews both to set enabled from the config and to attach the shared
        // touchListener.
        List<View> list = new ArrayList<>();
        list.add(reduceButton1);
        list.add(addButton1);
        list.add(reduceButton2);
        list.add(addButton2);
        list.add(reduceButton2);
        list.add(addButton2);
        list.add(reduceButton3);
        list.add(addButton3);
        return list;
    }

    /**
     * 设置额外的文字按钮
     */
    public void setExtraAction(String text, OnClickListener onClickListener) {
        // Makes the extra button visible with the given text and click handler; a later call
        // replaces both.
        TextView b = (TextView) findViewById(R.id.extra_action_bt);
        b.setText(text);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(onClickListener);
    }

    public List<BackEditText> getBackEditTexts() {
        // Listed in row order; initViews uses this list to set enabled state and to attach the
        // editor-action and back listeners.
        List<BackEditText> list = new ArrayList<>();
        list.add(edit1);
        list.add(edit2);
        list.add(edit3);
        return list;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, so edit focus is cleared before the base class teardown.
        BackEditText.clearEditTextFocus(EditThreePropertiesLayout.this);
        super.onDestroy();
    }
}
