/*
 * Edits three linked float properties, each through a text field, a seek bar and a pair of step
 * buttons that repeat while held. Every input path ends in applyValue, most of them through
 * commitEditText. applyValue stores firstValue, secondValue and thirdValue, spreads a change to
 * the other two when the proportion lock is on, and redraws the text fields and seek bars from the
 * stored values. Held buttons run a Timer that posts phase-tagged Messages to messageHandler, so
 * the stepping itself runs on the handler's thread. The listener gets values divided by scale1,
 * scale2 and scale3, inside onDragStart and onDragEnd calls.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.undos.ViewBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;

import app.util2.AppUtils;

import app.async.HideListener;

import app.ui.FloatFormatUtil;

/**
 * A panel built from a ThreePropertyConfig and filled through setFValue; it reports user edits to
 * a Point3ChangeListener.
 */
public class EditThreePropertiesWithLockLayout extends ViewBaseImpl {

    public Layer layer;

    public TextView resetToDefaultView;

    /**
     * The span of values that a bar covers between progress 0 and 1. It is ranges[0] without a
     * center and twice that with one; it divides as float because every dividend is a float.
     */
    public int valueScale;
    /**
     * The progress at which the value is zero. For a centered bar with ranges[0] = 100, progress
     * 0.75 maps to (0.75 - 0.5) * 200 = 50, and progress 0 maps to -100.
     */
    public float centerOffset = 0;

    public ImageView hideButton;

    public BackEditText firstEditText;
    public BackEditText secondEditText;
    public BackEditText thirdEditText;

    public MySeekBar2 firstSeekBar;
    public MySeekBar2 secondSeekBar;
    public MySeekBar2 thirdSeekBar;

    public ImageView firstAddButton;
    public ImageView firstReduceButton;

    public ImageView secondAddButton;
    public ImageView secondReduceButton;

    public ImageView thirdAddButton;
    public ImageView thirdReduceButton;

    /**
     * Receives every committed change, with each value divided by its scale field.
     */
    public Point3ChangeListener changeListener;
    public HideListener hideListener;

    public boolean touchActive;

    /**
     * The values as shown in the text fields. applyValue and the two setFValue methods are the
     * only code that writes them.
     */
    public float firstValue;
    public float secondValue;
    public float thirdValue;

    /**
     * Holds the labels, units, defaults, ranges and flags; setupViews and bindControls need it to
     * be non-null.
     */
    public ThreePropertyConfig propertyConfig;

    public ImageView proportionLockButton;
    /**
     * Starts locked with both ratios at 1. Until setFValue or a lock toggle sets real ratios, a
     * locked edit copies one value into all three: typing 5 into the first field sets all three to
     * 5.
     */
    public boolean proportionLocked = true;
    /**
     * These are first / second and second / third, taken when the lock is turned on or when
     * setFValue runs while locked. If exactly one value of a pair is zero the ratio is 0, and if
     * both are zero it is 1.
     */
    public float ratioFirstToSecond = 1.0f;
    public float ratioSecondToThird = 1.0f;

    /**
     * Divisors used only on values sent to the listener. A percent unit with scalePercent set
     * gives 100, so a field showing 50 is reported as 0.5.
     */
    public float scale1 = 1.0f;
    public float scale2 = 1.0f;
    public float scale3 = 1.0f;

    /**
     * The amount each button press or repeat adds or subtracts. setupViews replaces all three
     * through setOffset: 0.1 when the first unit is a percent, 1.0 otherwise.
     */
    public float step1 = 0.1f;
    public float step2 = 0.1f;
    public float step3 = 0.1f;

    /**
     * One listener serves all six step buttons. A press posts a start message at once; a Timer
     * then posts a repeat after 500 ms and every 100 ms after that, until an up or cancel event
     * posts the end message. message.what carries the button index, and messageHandler maps it to
     * a step method.
     */
    public View.OnTouchListener reduceTouchListener = new View.OnTouchListener() {

        // Only one timer is kept; a new press cancels any that is still running before it starts
        // its own.
        Timer repeatTimer;
        // The index of the last pressed button. It is kept after release so the end message names
        // the same button. Even indexes reduce, odd ones add, and -1 matches no handler case.
        int pressedButton;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchActive = true;
                // This order must match the switch in messageHandler: 0 and 1 are the first reduce
                // and add buttons, 2 and 3 the second pair, 4 and 5 the third.
                if (v.equals(firstReduceButton)) {
                    pressedButton = 0;
                } else if (v.equals(firstAddButton)) {
                    pressedButton = 1;
                } else if (v.equals(secondReduceButton)) {
                    pressedButton = 2;
                } else if (v.equals(secondAddButton)) {
                    pressedButton = 3;
                } else if (v.equals(thirdReduceButton)) {
                    pressedButton = 4;
                } else if (v.equals(thirdAddButton)) {
                    pressedButton = 5;
                } else {
                    pressedButton = -1;
                }
                // Start phase: the step method applies one step, then calls onDragStart before
                // onPointChanged.
                Message message = Message.obtain();

                // obj: 0 = press start, 1 = repeat while held, 2 = press end
                message.what = pressedButton;
                message.obj = 0;
                messageHandler.sendMessage(message);

                // Cancels a timer left from an earlier press before a new one replaces it.
                if (repeatTimer != null) {
                    repeatTimer.cancel();
                }
                repeatTimer = new Timer();
                // Runs on the Timer's own thread. It only posts messages, so every view update
                // happens on the handler's thread.
                repeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        message.what = pressedButton;
                        message.obj = 1;
                        messageHandler.sendMessage(message);
                    }
                }, 500, 100);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // End phase: the step method applies no step and only calls onDragEnd with the
                // current values.
                Message message = Message.obtain();
                message.what = pressedButton;
                message.obj = 2;
                messageHandler.sendMessage(message);
                if (repeatTimer != null) {
                    repeatTimer.cancel();
                    repeatTimer = null;
                }
            }
            // Consuming every event, ACTION_DOWN included, keeps the up or cancel event that ends
            // the press coming to this button.
            return true;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that creates the panel, and the step methods run there. The literal 1 in removeMessages is
     * boxed to the same cached Integer that the timer task stores in obj. removeMessages matches
     * obj by identity, so this is what lets it find the repeat messages.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An index outside 0 to 5, such as -1 from an unknown view, falls through: no step is
            // taken and the listener is not called.
            switch (msg.what) {
                case 0:
                    reduceFirst(msg);
                    break;
                case 1:
                    addFirst(msg);
                    break;
                case 2:
                    reduceSecond(msg);
                    break;
                case 3:
                    addSecond(msg);
                    break;
                case 4:
                    reduceThird(msg);
                    break;
                case 5:
                    addThird(msg);
                    break;
            }
            // Drops any queued repeat messages with the same button index after each one is
            // handled, so repeats that pile up behind a slow step are discarded instead of
            // replayed in a burst.
            removeMessages(msg.what, 1);
        }
    };

    /**
     * Steps the first value up. Outside the end phase, the new number is written as formatted
     * text, and commitEditText parses it back. The stored value therefore keeps only the precision
     * that formatValue prints, and the lock spreads it to the other rows.
     */
    public void addFirst(Message msg) {
        if (!isPressEnd(msg)) {
            // With step1 = 1 and firstValue 10 this gives 11; when locked with ratios 2 and 2.5,
            // the second value becomes 5.5 and the third 2.2.
            float num = firstValue + step1;
            firstEditText.setText(formatValue(num));
            commitEditText(firstEditText);
        }
        if (changeListener != null) {
            // The listener calls follow the phase: a start sends onDragStart and then
            // onPointChanged, a repeat sends onPointChanged only, and an end sends onDragEnd.
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Same flow as addFirst, stepping the second value up by step2; when locked, the first and
     * third values follow it.
     */
    public void addSecond(Message msg) {
        if (!isPressEnd(msg)) {
            float num = secondValue + step2;
            secondEditText.setText(formatValue(num));
            commitEditText(secondEditText);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Same flow as addFirst, stepping the third value up by step3; when locked, the second value
     * and then the first are derived from it.
     */
    public void addThird(Message msg) {
        if (!isPressEnd(msg)) {
            float num = thirdValue + step3;
            thirdEditText.setText(formatValue(num));
            commitEditText(thirdEditText);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);

            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Mirrors addFirst but subtracts step1 from the first value.
     */
    public void reduceFirst(Message msg) {
        if (!isPressEnd(msg)) {
            float num = firstValue - step1;
            firstEditText.setText(formatValue(num));
            commitEditText(firstEditText);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Mirrors addSecond but subtracts step2 from the second value.
     */
    public void reduceSecond(Message msg) {
        if (!isPressEnd(msg)) {
            float num = secondValue - step2;
            secondEditText.setText(formatValue(num));
            commitEditText(secondEditText);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Mirrors addThird but subtracts step3 from the third value.
     */
    public void reduceThird(Message msg) {
        if (!isPressEnd(msg)) {
            float num = thirdValue - step3;
            thirdEditText.setText(formatValue(num));
            commitEditText(thirdEditText);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            } else {
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Derives the bar mapping from the config before setupViews. The seek bar callbacks and every
     * setProgress call read valueScale and centerOffset.
     */
    public EditThreePropertiesWithLockLayout(Context context, Layer layer, ThreePropertyConfig config) {
        super(context, null, 0);
        this.layer = layer;
        this.propertyConfig = config;
        if (config != null) {
            // A centered bar covers -ranges[0] to ranges[0]: with ranges[0] = 100 the scale is 200
            // and the offset 0.5.
            if (config.hasCenter) {
                centerOffset = 0.5f;
                valueScale = config.ranges[0] * 2;
            } else {
                centerOffset = 0;
                valueScale = config.ranges[0];
            }
        }
        setupViews();
    }

    /**
     * Inflates the layout, then wires the reset view, the lock, the labels, the unit scaling, the
     * buttons and the editor actions. bindControls must run before the loops below, because they
     * read the fields it assigns.
     */
    private void setupViews() {
        inflate(getContext(), R.layout.video_editor_three_properties_lock_layout, this);
        this.resetToDefaultView = findViewById(R.id.resettodefault);
        // Reset goes through setFValue with notification. The defaults therefore become the new
        // lock ratios, and the listener gets a full start, change and end sequence.
        resetToDefaultView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (propertyConfig != null) {
                    setFValue(propertyConfig.defaultValue1, propertyConfig.defaultValue2, propertyConfig.defaultValue3, true);
                }
            }
        });
        proportionLockButton = findViewById(R.id.proportion_lock_bt);
        // The selected state mirrors proportionLocked; both start true, and the click handler
        // flips them together.
        proportionLockButton.setSelected(true);
        // Hiding the button leaves the lock on, so edits stay proportional to whatever ratios
        // setFValue sets.
        if (propertyConfig != null && !propertyConfig.showLockButton) {
            proportionLockButton.setVisibility(GONE);
        }
        proportionLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                proportionLockButton.setSelected(!proportionLockButton.isSelected());
                proportionLocked = !proportionLocked;

                // Turning the lock on captures the current ratios. Turning it off keeps the old
                // ones, which are read only while locked and are replaced when the lock is turned
                // on again.
                if (proportionLocked) {
                    // With values 10, 5 and 2 the ratios become 10 / 5 = 2 and 5 / 2 = 2.5.
                    if (secondValue != 0) {
                        ratioFirstToSecond = firstValue / secondValue;
                    } else {
                        // When the second value is zero: both zero gives ratio 1, so later locked
                        // edits copy the value; a nonzero first value gives 0.
                        if (firstValue == 0 && secondValue == 0) {
                            ratioFirstToSecond = 1.0f;
                        } else {
                            ratioFirstToSecond = 0f;
                        }
                    }
                    if (thirdValue != 0) {
                        ratioSecondToThird = secondValue / thirdValue;
                    } else {
                        if (secondValue == 0 && thirdValue == 0) {
                            ratioSecondToThird = 1.0f;
                        } else {
                            ratioSecondToThird = 0f;
                        }
                    }
                }
            }
        });
        TextView title = (TextView) findViewById(R.id.title_text);
        TextView name1 = (TextView) findViewById(R.id.properties_1_name);
        TextView unit1 = (TextView) findViewById(R.id.properties_1_unit);
        TextView name2 = (TextView) findViewById(R.id.properties_2_name);
        TextView unit2 = (TextView) findViewById(R.id.properties_2_unit);
        TextView name3 = (TextView) findViewById(R.id.properties_3_name);
        TextView unit3 = (TextView) findViewById(R.id.properties_3_unit);

        title.setText(propertyConfig.title);
        name1.setText(propertyConfig.name1);
        unit1.setText(propertyConfig.unit1);
        name2.setText(propertyConfig.name2);
        unit2.setText(propertyConfig.unit2);
        name3.setText(propertyConfig.name3);
        unit3.setText(propertyConfig.unit3);
        // Only the first unit decides the step size, and that one size applies to all three rows.
        // The divisors, by contrast, are chosen per unit.
        if (propertyConfig.scalePercent && propertyConfig.unit1.equals("%")) {
            scale1 = 100f;
            setOffset(0.1f);
        } else {
            setOffset(1.0f);
        }
        if (propertyConfig.scalePercent && propertyConfig.unit2.equals("%")) {
            scale2 = 100f;
        }
        if (propertyConfig.scalePercent && propertyConfig.unit3.equals("%")) {
            scale3 = 100f;
        }
        this.hideButton = (ImageView) findViewById(R.id.hide_bt);
        bindControls();
        // getButtons holds only the hide button.
        for (View button : getButtons()) {
            button.setOnClickListener(buttonClickListener);
        }
        // Every step button shares the same touch listener, which tells them apart by identity on
        // ACTION_DOWN.
        for (View button : getReduceADDButtons()) {
            button.setOnTouchListener(reduceTouchListener);
        }
        // A config with enabled false disables the step buttons and the text fields.
        if (propertyConfig != null) {
            for (View button : getReduceADDButtons()) {
                button.setEnabled(propertyConfig.enabled);
            }
            for (BackEditText editText : getBackEditTexts()) {
                editText.setEnabled(propertyConfig.enabled);
            }
        }
        // Each field ends editing by losing focus. The done action and the back key both clear
        // focus, which runs that row's focus listener from bindControls and commits the typed text
        // through its finish method.
        for (BackEditText editText : getBackEditTexts()) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    View focus = getFocusedChild();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                    //隐藏键盘
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                    return true;
                }
            });
            // Makes the keyboard show a done key, which produces the editor action handled above.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBackListener(new BackEditText.OnBackListener() {
                @Override
                public void onBack(TextView textView) {
                    View focus = getFocusedChild();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                }
            });

        }
    }

    /**
     * Builds a new list on each call, in first, second, third order.
     */
    public List<BackEditText> getBackEditTexts() {
        List<BackEditText> list = new ArrayList<>();
        list.add(this.firstEditText);
        list.add(this.secondEditText);
        list.add(this.thirdEditText);
        return list;
    }

    public List<View> getButtons() {
        List<View> list = new ArrayList<>();
        list.add(this.hideButton);
        return list;
    }

    /**
     * Lists the step buttons that get the shared touch listener and the config's enabled state.
     */
    public List<View> getReduceADDButtons() {
        List<View> list = new ArrayList<>();
        list.add(this.firstReduceButton);
        list.add(this.firstAddButton);
        list.add(this.secondReduceButton);
        list.add(this.secondAddButton);
        list.add(this.secondReduceButton);
        list.add(this.secondAddButton);
        list.add(this.thirdReduceButton);
        list.add(this.thirdAddButton);
        return list;
    }

    /**
     * Acts only on a click from the view with id hide_bt, and only when a hide listener is set.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        public void onClick(View arg0) {
            if (arg0.getId() == R.id.hide_bt) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        }
    };

    /**
     * Finds each row's field, seek bar and step buttons, then attaches that row's listeners. All
     * three rows follow one pattern. Focus gain switches to the numeric keyboard and selects the
     * text. Focus loss or keyboard hide runs the row's finish method. Seek bar callbacks turn
     * progress into a value and commit it through the text field.
     */
    public void bindControls() {
        firstEditText = (BackEditText) findViewById(R.id.properties_1_edittext);
        firstEditText.setAllowDecimalOnVivo(true);

        firstSeekBar = (MySeekBar2) findViewById(R.id.properties_1_seekbar);
        firstReduceButton = (ImageView) findViewById(R.id.properties_1_reduce);
        firstAddButton = (ImageView) findViewById(R.id.properties_1_add);

        secondEditText = (BackEditText) findViewById(R.id.properties_2_edittext);
        secondEditText.setAllowDecimalOnVivo(true);
        secondSeekBar = (MySeekBar2) findViewById(R.id.seekbar);
        secondReduceButton = (ImageView) findViewById(R.id.reduce);
        secondAddButton = (ImageView) findViewById(R.id.add);

        thirdEditText = (BackEditText) findViewById(R.id.properties_3_edittext);
        thirdEditText.setAllowDecimalOnVivo(true);
        thirdSeekBar = (MySeekBar2) findViewById(R.id.properties_3_seekbar);
        thirdReduceButton = (ImageView) findViewById(R.id.properties_3_reduce);
        thirdAddButton = (ImageView) findViewById(R.id.properties_3_add);

        // All three bars share the panel's centered setting, to match the single centerOffset and
        // valueScale used for every row.
        firstSeekBar.setHasCenter(this.propertyConfig.hasCenter);
        secondSeekBar.setHasCenter(this.propertyConfig.hasCenter);
        thirdSeekBar.setHasCenter(this.propertyConfig.hasCenter);

        // Passing false skips the keyboard hide step; the typed text is still parsed and applied.
        firstEditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                finishFirstEdit(false);
            }
        });
        // On focus gain, selectAll lets typing replace the whole number. On focus loss, the text
        // is committed and the keyboard is hidden.
        firstEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                firstEditText.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    firstEditText.selectAll();
                } else {
                    finishFirstEdit(true);
                }

            }
        });
        this.firstSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {

            @Override
            public void onStopTracking(float progress) {
                // The inverse of the setProgress mapping in applyValue: progress 0.75 with offset
                // 0.5 and scale 200 gives 50, and 50 / 200 + 0.5 gives 0.75 back.
                float value = (progress - centerOffset) * valueScale;
                firstEditText.setText(formatValue(value));
                // Committing through the text field keeps the field, the stored value and, when
                // locked, the other two rows in step with the bar.
                commitEditText(firstEditText);
                if (changeListener != null) {
                    changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                }
            }

            @Override
            public void onStartTracking() {
                // Opens a drag; the matching onDragEnd comes from onStopTracking.
                if (changeListener != null) {
                    changeListener.onDragStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                // Called while the bar moves; each change is committed and reported with
                // onPointChanged only.
                float value = (progress - centerOffset) * valueScale;
                firstEditText.setText(formatValue(value));
                commitEditText(firstEditText);
                if (changeListener != null) {
                    changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                }
            }
        });
        // The second row gets the same wiring as the first, using its own field, bar and finish
        // method.
        secondEditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                finishSecondEdit(false);
            }
        });
        secondEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                secondEditText.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    secondEditText.selectAll();
                } else {
                    finishSecondEdit(true);
                }

            }
        });
        // The second bar converts progress exactly as the first one does and commits through
        // secondEditText.
        this.secondSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {

            @Override
            public void onStopTracking(float progress) {
                float value = (progress - centerOffset) * valueScale;
                secondEditText.setText(formatValue(value));
                commitEditText(secondEditText);
                if (changeListener != null) {
                    changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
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
                float value = (progress - centerOffset) * valueScale;
                secondEditText.setText(formatValue(value));
                commitEditText(secondEditText);
                if (changeListener != null) {
                    changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                }
            }
        });
        // The third row gets the same wiring as the first, using its own field, bar and finish
        // method.
        thirdEditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                finishThirdEdit(false);
            }
        });
        thirdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                thirdEditText.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    thirdEditText.selectAll();
                } else {
                    finishThirdEdit(true);
                }

            }
        });
        // The third bar converts progress exactly as the first one does and commits through
        // thirdEditText.
        this.thirdSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {

            @Override
            public void onStopTracking(float progress) {
                float value = (progress - centerOffset) * valueScale;
                thirdEditText.setText(formatValue(value));
                commitEditText(thirdEditText);
                if (changeListener != null) {
                    changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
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
                float value = (progress - centerOffset) * valueScale;
                thirdEditText.setText(formatValue(value));
                commitEditText(thirdEditText);
                if (changeListener != null) {
                    changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                }
            }
        });
    }

    /**
     * Phase tags are stored as Integer in obj. Any other obj, null included, counts as neither
     * start nor end, so the step methods treat it as a repeat: one step and an onPointChanged
     * call.
     */
    public boolean isPressStart(Message msg) {
        if (msg.obj instanceof Integer) {
            int type = (int) (msg.obj);
            return type == 0;
        }
        return false;
    }

    public boolean isPressEnd(Message msg) {
        if (msg.obj instanceof Integer) {
            int type = (int) (msg.obj);
            return type == 2;
        }
        return false;
    }

    /**
     * Sets all three values from outside without going through applyValue, so there is no lock
     * spread and no listener call. While locked, the new values become the ratio basis: 10, 0 and
     * 0 give ratios 0 and 1, so a later locked edit of the first value keeps the other two at 0.
     */
    public void setFValue(float firstValue, float secondValue, float thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        firstEditText.setText(formatValue(this.firstValue));
        firstSeekBar.setProgress(this.firstValue / valueScale + centerOffset, false);
        secondEditText.setText(formatValue(this.secondValue));
        secondSeekBar.setProgress(this.secondValue / valueScale + centerOffset, false);
        thirdEditText.setText(formatValue(this.thirdValue));
        thirdSeekBar.setProgress(this.thirdValue / valueScale + centerOffset, false);

        if (proportionLocked) {
            if (secondValue != 0) {
                ratioFirstToSecond = firstValue / secondValue;
            } else {
                if (firstValue == 0 && secondValue == 0) {
                    ratioFirstToSecond = 1.0f;
                } else {
                    ratioFirstToSecond = 0f;
                }
            }
            if (thirdValue != 0) {
                ratioSecondToThird = secondValue / thirdValue;
            } else {
                if (secondValue == 0 && thirdValue == 0) {
                    ratioSecondToThird = 1.0f;
                } else {
                    ratioSecondToThird = 0f;
                }
            }
        }
    }

    public void setChangeListener(Point3ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnClickHideListener(HideListener listener) {
        this.hideListener = listener;
    }

    /**
     * Commits the typed text of the first row. When stopDrag is true, the soft keyboard is hidden
     * first if the input method is active. The parsed value is applied with forceUiSync false: the
     * field keeps the user's text while the other fields and all bars update. A change is reported
     * as one start, change and end sequence.
     */
    public void finishFirstEdit(boolean stopDrag) {
        if (stopDrag) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(EditThreePropertiesWithLockLayout.this.getWindowToken(), 0);
            }
        }

        float value = FloatFormatUtil.parse(firstEditText.getText().toString(), firstValue);
        // The comparison is exact, so a value equal to the stored float is neither applied nor
        // reported.
        if (value != firstValue) {
            applyValue(firstEditText, value, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Same as finishFirstEdit, for the second field and secondValue.
     */
    public void finishSecondEdit(boolean stopDrag) {
        if (stopDrag) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(EditThreePropertiesWithLockLayout.this.getWindowToken(), 0);
            }
        }
        float value = FloatFormatUtil.parse(secondEditText.getText().toString(), secondValue);
        if (value != secondValue) {
            applyValue(secondEditText, value, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Same as finishFirstEdit, for the third field and thirdValue.
     */
    public void finishThirdEdit(boolean stopDrag) {
        if (stopDrag) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(EditThreePropertiesWithLockLayout.this.getWindowToken(), 0);
            }
        }
        float value = FloatFormatUtil.parse(thirdEditText.getText().toString(), thirdValue);
        if (value != thirdValue) {
            applyValue(thirdEditText, value, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }

    /**
     * Gives all three rows the same step size.
     */
    public void setOffset(float offset) {
        step3 = offset;
        step2 = offset;
        step1 = offset;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden reset view takes no space in the layout.
     */
    public void setResetToDefaultVisible(boolean showResetToDefaultIcon) {
        if (showResetToDefaultIcon) {
            this.resetToDefaultView.setVisibility(VISIBLE);
        } else {
            this.resetToDefaultView.setVisibility(GONE);
        }
    }

    /**
     * The one place text-field values are formatted. commitEditText parses this text back, so the
     * formatter's precision bounds the stored value on those paths.
     */
    public String formatValue(float value) {
        return FloatFormatUtil.format(value);
    }

    /**
     * Reads the field's text back as the value and applies it with forceUiSync true, so the source
     * field is also rewritten in formatted form.
     */
    public final void commitEditText(TextView editText) {
        float value = AppUtils.parseFloat(editText.getText().toString());
        applyValue(editText, value, true);
    }

    /**
     * The central update. It stores the value for the row that editText belongs to and, when
     * locked, derives the other two from the saved ratios; then it redraws the fields and bars. A
     * value equal to the stored one returns at once with nothing redrawn. A view that is none of
     * the three fields changes no value but still triggers a full redraw.
     */
    public final void applyValue(TextView editText, float value, boolean forceUiSync) {
        if (editText.equals(firstEditText)) {
            if (firstValue == value) {
                return;
            }
            firstValue = value;
            // A locked first-row edit with ratios 2 and 2.5: a first value of 20 gives second 20 /
            // 2 = 10 and third 10 / 2.5 = 4.
            if (proportionLocked) {
                // A zero ratio sets the dependent value to 0 rather than dividing by zero.
                if (ratioFirstToSecond == 0) {
                    secondValue = 0;
                } else {
                    secondValue = firstValue / ratioFirstToSecond;
                }
                if (ratioSecondToThird == 0) {
                    thirdValue = 0;
                } else {
                    thirdValue = secondValue / ratioSecondToThird;
                }
            }
        } else if (editText.equals(secondEditText)) {
            if (secondValue == value) {
                return;
            }
            secondValue = value;
            if (proportionLocked) {
                // A second-row edit multiplies upward and divides downward: with ratios 2 and 2.5,
                // a second value of 10 gives first 20 and third 4.
                firstValue = secondValue * ratioFirstToSecond;
                if (ratioSecondToThird == 0) {
                    thirdValue = 0;
                } else {
                    thirdValue = secondValue / ratioSecondToThird;
                }
            }
        } else if (editText.equals(thirdEditText)) {
            if (thirdValue == value) {
                return;
            }
            thirdValue = value;
            if (proportionLocked) {
                // A third-row edit walks up the chain: 4 gives second 4 * 2.5 = 10 and first 10 *
                // 2 = 20.
                secondValue = thirdValue * ratioSecondToThird;
                firstValue = secondValue * ratioFirstToSecond;
            }
        }

        // The edited field keeps its own text unless forceUiSync is set, so typed input is not
        // replaced. The bars always follow the stored values.
        if (forceUiSync || firstEditText != editText) {
            firstEditText.setText(formatValue(firstValue));
        }
        // Progress is value / valueScale + centerOffset: 50 with scale 200 and offset 0.5 gives
        // 0.75.
        firstSeekBar.setProgress(firstValue / valueScale + centerOffset, false);

        if (forceUiSync || secondEditText != editText) {
            secondEditText.setText(formatValue(secondValue));
        }
        secondSeekBar.setProgress(secondValue / valueScale + centerOffset, false);

        if (forceUiSync || thirdEditText != editText) {
            thirdEditText.setText(formatValue(thirdValue));
        }
        thirdSeekBar.setProgress(thirdValue / valueScale + centerOffset, false);
    }

    /**
     * Runs its own teardown before the base class: it clears edit focus, stops the press and hold
     * timer, and then empties the handler queue.
     */
    @Override
    public void onDestroy() {
        BackEditText.clearEditTextFocus(this);
        // Stops any press and hold timer and drops its pending messages.
        MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // The synthetic cancel also queues an end message for the last pressed button; the next
        // line clears that message from the queue along with any repeats.
        reduceTouchListener.onTouch(this, cancelEvent);
        cancelEvent.recycle();
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Works like the three-argument setFValue and can also report the change: with notifyListener
     * true the listener gets start, change and end calls for the new values, which is how the
     * reset view uses it.
     */
    public void setFValue(float firstValue, float secondValue, float thirdValue, boolean notifyListener) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        firstEditText.setText(formatValue(this.firstValue));
        firstSeekBar.setProgress(this.firstValue / valueScale + centerOffset, false);
        secondEditText.setText(formatValue(this.secondValue));
        secondSeekBar.setProgress(this.secondValue / valueScale + centerOffset, false);
        thirdEditText.setText(formatValue(this.thirdValue));
        thirdSeekBar.setProgress(this.thirdValue / valueScale + centerOffset, false);

        if (proportionLocked) {
            if (secondValue != 0) {
                ratioFirstToSecond = firstValue / secondValue;
            } else {
                if (firstValue == 0 && secondValue == 0) {
                    ratioFirstToSecond = 1.0f;
                } else {
                    ratioFirstToSecond = 0f;
                }
            }
            if (thirdValue != 0) {
                ratioSecondToThird = secondValue / thirdValue;
            } else {
                if (secondValue == 0 && thirdValue == 0) {
                    ratioSecondToThird = 1.0f;
                } else {
                    ratioSecondToThird = 0f;
                }
            }
        }
        if (notifyListener) {
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
                changeListener.onDragEnd(firstValue / scale1, secondValue / scale2, thirdValue / scale3);
            }
        }
    }
}
