/*
 * Builds a panel that edits a three-axis rotation. Each axis shows a whole-turn count, an in-turn
 * angle and a centred seek bar, and the buttons and seek bar keep the in-turn angle within -359.99
 * to 359.99. Edits come from four sources per axis: dragging the seek bar, pressing or holding the
 * reduce and add buttons, typing a turn count, and typing an angle. Each path rebuilds the axis
 * total as turns × 360 plus the in-turn angle, stores it in xAngle, yAngle or zAngle, and reports
 * all three totals to the Point3ChangeListener as onDragStart, onPointChanged, onDragEnd. Held
 * buttons run through a Timer whose messages go to a Handler, so the steps run on the thread that
 * built the view; setValue pushes totals in from outside and makes no listener call of its own.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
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

/**
 * The constructor inflates and binds the child views, so every public view field assigned in
 * bindViews is set once construction returns.
 */
public class Edit3DRotationLayout extends ViewBaseImpl {
    public ImageView xReduceButton;
    public ImageView xAddButton;
    public ImageView yReduceButton;
    public ImageView yAddButton;
    public ImageView zReduceButton;
    public ImageView zAddButton;
    public ImageView hideButton;

    public BackEditText xLoops;
    public BackEditText xAngleField;
    public MySeekBar2 xSeekBar;

    public BackEditText yLoops;
    public BackEditText yAngleField;
    public MySeekBar2 ySeekBar;

    public BackEditText zLoops;
    public BackEditText zAngleField;
    public MySeekBar2 zSeekBar;

    /**
     * Progress of the seek bar centre; the code uses progress = angle / 719.98 + 0.5, so 0° sits
     * at 0.5, -359.99° at 0 and 359.99° at 1.
     */
    public float seekBarOffset = 0.5f;
    public int angleStep = 40;

    /**
     * Total rotation per axis in degrees, full turns included; loops 2 with angle field 15.5 is
     * held as 735.5, and these totals are what every listener call reports.
     */
    public float xAngle;
    public float yAngle;
    public float zAngle;
    public boolean touching;

    /**
     * Receives the start, change and end events; every call site checks it for null, so leaving it
     * unset only silences reporting.
     */
    public Point3ChangeListener changeListener;
    public HideListener hideListener;
    public Layer layer;

    /**
     * The handler and the listener fields are set by their initializers before this body runs, so
     * setUpViews can already hand them to the views.
     */
    public Edit3DRotationLayout(Context context, Layer layer) {
        super(context, null, 0);
        this.layer=layer;
        setUpViews();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so messages
     * posted from the timer thread are handled there. msg.what is the button index set by
     * touchListener (0/1 reduce/add X, 2/3 Y, 4/5 Z) and msg.obj is the phase: 0 press, 1 repeat,
     * 2 release.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    decrementX(msg);
                    break;
                case 1:
                    incrementX(msg);
                    break;
                case 2:
                    decrementY(msg);
                    break;
                case 3:
                    incrementY(msg);
                    break;
                case 4:
                    decrementZ(msg);
                    break;
                case 5:
                    incrementZ(msg);
                    break;
            }
            // Drops repeat messages for this button that are still queued, so timer ticks cannot
            // pile up behind a slow step; the boxed 1 is the same cached Integer the timer puts in
            // obj, which the Handler matches by reference.
            removeMessages(msg.what, 1);
        }
    };
    /**
     * Turns press-and-hold on a reduce or add button into messages: one step at once, repeats
     * after a delay, and a closing message on release.
     */
    public OnTouchListener touchListener = new OnTouchListener() {
        // Button being held; the timer task reads it on each tick and the release message reuses
        // it, so the end event goes to the same axis.
        private int pressedButton;
        private Timer timer;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touching = true;
                // Maps the view to the handler's case number; any other view gets -1, which
                // matches no case in the handler.
                if (v.equals(xReduceButton))
                    pressedButton = 0;
                else if (v.equals(xAddButton))
                    pressedButton = 1;
                else if (v.equals(yReduceButton))
                    pressedButton = 2;
                else if (v.equals(yAddButton))
                    pressedButton = 3;
                else if (v.equals(zReduceButton))
                    pressedButton = 4;
                else if (v.equals(zAddButton))
                    pressedButton = 5;
                else
                    pressedButton = -1;
                // Phase 0 steps once right away and opens the edit, so a short tap moves the angle
                // by a single 0.01 step.
                Message msg = Message.obtain();
                msg.what = pressedButton;
                msg.obj = 0;
                handler.sendMessage(msg);
                // repeat the step while the button is held
                if (timer != null) {
                    // A timer left from an earlier press is cancelled before the new one is made,
                    // so only one timer ticks at a time.
                    timer.cancel();
                }
                timer = new Timer();
                // The task only builds and posts a message, leaving view work to the handler; 500
                // ms delay then a 100 ms period gives about ten 0.01° steps, or 0.1°, per second
                // of holding.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = pressedButton;
                        msg.obj = 1;
                        handler.sendMessage(msg);
                    }
                }, 500, 100);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Phase 2 makes the step method skip the step and only report onDragEnd.
                Message msg = Message.obtain();
                msg.what = pressedButton;
                msg.obj = 2;
                handler.sendMessage(msg);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
            // Consuming every event, including ACTION_DOWN, keeps the later up or cancel event
            // coming to this listener.
            return true;
        }
    };

    /**
     * Shared click handler for the views from getButtons; it acts only for the hide_bt id and only
     * when a hideListener is set.
     */
    public OnClickListener hideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId()==R.id.hide_bt){
                if (hideListener!=null){
                    hideListener.onHide();
                }
            }
        }
    };


    private void setUpViews() {
        // Inflates the layout with this view as parent; the findViewById calls below and in
        // bindViews need this to run first.
        inflate(getContext(), R.layout.video_editor_3d_rotation_layout, this);
        hideButton=findViewById(R.id.hide_bt);
        // bindViews fills the fields that the lists below are built from, so it must come before
        // the loops.
        bindViews();
        for (View view : getButtons()) {
            view.setOnClickListener(hideClickListener);
        }
        for (View view : getReduceADDButtons()) {
            view.setOnTouchListener(touchListener);
        }
        for (BackEditText editText : getBackEditTexts()) {
            // Done on the keyboard clears focus, which reaches the focused field and runs its
            // focus listener from bindViews to commit or apply the value; then the keyboard is
            // hidden, and returning true marks the action handled.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (getFocusedChild()!=null){
                        getFocusedChild().clearFocus();
                    }
                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(Edit3DRotationLayout.this.getWindowToken(), 0);
                    }
                    return true;
                }
            });
            // IME_ACTION_DONE gives the keyboard the Done action that the editor action listener
            // above answers.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Back while editing only drops focus; the focus listener then does the commit or
            // apply.
            editText.setBackListener(new BackEditText.OnBackListener() {
                @Override
                public void onBack(TextView v) {
                    if (getFocusedChild() != null) {
                        getFocusedChild().clearFocus();
                    }
                }
            });
        }
        // The X loops keyboard-hide hook is set here and the Y and Z ones in bindViews; all pass
        // false because the keyboard is already closing.
        xLoops.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                commitX(false);
            }
        });
    }


    /**
     * 处理整数+小数显示
     */
    public final void updateFields(BackEditText loops, BackEditText angle, MySeekBar2 seekBar, float value) {
        // (int) truncates toward zero and % keeps the dividend's sign, so 725.5 gives loops 2,
        // angle 5.5 and progress about 0.5076, while -400 gives loops -1, angle -40 and progress
        // about 0.4444.
        int i = (int) (value / 360);
        loops.setText(Integer.toString(i));
        value = value % 360;
        String s = FloatFormat.formatValue(value);
        angle.setText(s);
        float newProgress = (value / 719.98f) + seekBarOffset;
        seekBar.setProgress(newProgress, false);
    }

    /**
     * Hands the field's text to FloatFormat.parseValue together with the caller's fallback; every
     * caller passes an in-turn angle derived from the stored total.
     */
    public final float parseAngle(BackEditText et, float defaultValue) {
        String text = et.getText().toString();
        return FloatFormat.parseValue(text, defaultValue);
    }


    /**
     * Starts from the field's text rather than the stored total, so a typed but unapplied angle is
     * the base; delta counts hundredths, e.g. field 12.34 with delta -1 gives 12.33, and
     * FloatFormat.round2 runs both before and after the add.
     */
    public final float stepAngle(BackEditText et, float value, int delta) {
        float angle = parseAngle(et, value);
        angle = FloatFormat.round2(angle);
        angle += delta * 0.01f;
        angle = FloatFormat.round2(angle);
        return angle;
    }

    /**
     * LengthFilter(7) fits the widest value the buttons produce, "-359.99", which is exactly seven
     * characters; the parent width is set to 68 dp in pixels, so the field must already sit in an
     * inflated parent with layout params.
     */
    public final void setupAngleField(BackEditText editText) {
        editText.setAllowDecimalOnVivo(true);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        View parent = (View) editText.getParent();
        parent.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
    }

    /**
     * Editing focus is cleared through BackEditText.clearEditTextFocus before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        BackEditText.clearEditTextFocus(this);
        super.onDestroy();
    }
    /**
     * The six text fields, loops and angle for each axis, which setUpViews gives the same Done and
     * back handling.
     */
    public List<BackEditText> getBackEditTexts() {
        List<BackEditText> backEditTexts = new ArrayList<>();
        backEditTexts.add(xLoops);
        backEditTexts.add(yLoops);
        backEditTexts.add(zLoops);
        backEditTexts.add(xAngleField);
        backEditTexts.add(yAngleField);
        backEditTexts.add(zAngleField);
        return backEditTexts;
    }

    /**
     * Views that get hideClickListener in setUpViews; only the hide button is listed.
     */
    public List<View> getButtons() {
        List<View> views = new ArrayList<>();
        views.add(hideButton);
        return views;
    }

    /**
     * Views that get the press-and-hold touchListener in setUpViews.
     */
    public List<View> getReduceADDButtons() {
        List<View> views = new ArrayList<>();
        views.add(xReduceButton);
        views.add(xAddButton);
        views.add(yReduceButton);
        views.add(yAddButton);
        views.add(yReduceButton);
        views.add(yAddButton);
        views.add(zReduceButton);
        views.add(zAddButton);
        return views;
    }

    /**
     * Binds each axis's loops field, angle field, seek bar and buttons, sizes the angle fields,
     * and attaches the focus, keyboard-hide and seek bar listeners; loops fields end in
     * commitX/Y/Z and angle fields in applyX/Y/Z.
     */
    public void bindViews() {
        xLoops = findViewById(R.id.properties_1_loops);
        xAngleField = findViewById(R.id.properties_1_angle);
        xSeekBar = findViewById(R.id.properties_1_seekbar);
        yLoops = findViewById(R.id.properties_2_loops);
        yAngleField = findViewById(R.id.properties_2_angle);
        ySeekBar = findViewById(R.id.seekbar);
        zLoops = findViewById(R.id.properties_3_loops);
        zAngleField = findViewById(R.id.properties_3_angle);
        zSeekBar = findViewById(R.id.properties_3_seekbar);

        xReduceButton = findViewById(R.id.properties_1_reduce);
        xAddButton = findViewById(R.id.properties_1_add);
        yReduceButton = findViewById(R.id.reduce);
        yAddButton = findViewById(R.id.add);
        zReduceButton = findViewById(R.id.properties_3_reduce);
        zAddButton = findViewById(R.id.properties_3_add);

        setupAngleField(xAngleField);
        setupAngleField(yAngleField);
        setupAngleField(zAngleField);

        xSeekBar.setHasCenter(true);
        ySeekBar.setHasCenter(true);
        zSeekBar.setHasCenter(true);

        // Gaining focus brings up the number keyboard and selects the text so typing replaces it;
        // losing focus commits the loops value and hides the keyboard.
        xLoops.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                xLoops.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    xLoops.selectAll();
                } else {
                    commitX(true);
                }
            }
        });
        // Keyboard already closing, so the angle is applied without another hide call.
        xAngleField.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyX(false);
            }
        });
        xAngleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                xAngleField.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    xAngleField.selectAll();
                } else {
                    applyX(true);
                }
            }
        });
        // Drag maps progress to an in-turn angle, keeps the turn count from the loops field and
        // reports the total: onStartTracking opens with onDragStart, each move sends
        // onPointChanged, release sends onDragEnd; loops 1 and progress 0.75 give a field near 180
        // and a total near 540.
        xSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                float newAngle = convertProgress(progress);
                String s = FloatFormat.formatValue(newAngle);
                xAngleField.setText(s);

                // Turns come from the loops text as it stands, so a typed but uncommitted count is
                // used.
                int times = AppUtils.parseIntOrZero(xLoops.getText().toString());

                xAngle = newAngle + 360 * times;
                if (changeListener != null) {
                    changeListener.onDragEnd(xAngle, yAngle, zAngle);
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
                float newAngle = convertProgress(progress);
                String s = FloatFormat.formatValue(newAngle);
                xAngleField.setText(s);

                int times = AppUtils.parseIntOrZero(xLoops.getText().toString());

                xAngle = newAngle + 360 * times;
                if (changeListener != null) {
                    changeListener.onPointChanged(xAngle, yAngle, zAngle);
                }
            }
        });

        // The Y row repeats the X wiring: loops through commitY, angle through applyY, same
        // progress mapping on the seek bar.
        yLoops.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                commitY(false);
            }
        });
        yLoops.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                yLoops.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    yLoops.selectAll();
                } else {
                    commitY(true);
                }
            }
        });
        yAngleField.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyY(false);
            }
        });
        yAngleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                yAngleField.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    yAngleField.selectAll();
                } else {
                    applyY(true);
                }
            }
        });
        // Same flow as the X seek bar, except the total is stored before the field text is set.
        ySeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                float newAngle = convertProgress(progress);

                int times = AppUtils.parseIntOrZero(yLoops.getText().toString());

                yAngle = newAngle + 360 * times;
                String s = FloatFormat.formatValue(newAngle);
                yAngleField.setText(s);
                if (changeListener != null) {
                    changeListener.onDragEnd(xAngle, yAngle, zAngle);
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
                float newAngle = convertProgress(progress);

                int times = AppUtils.parseIntOrZero(yLoops.getText().toString());

                yAngle = newAngle + 360 * times;
                String s = FloatFormat.formatValue(newAngle);
                yAngleField.setText(s);
                if (changeListener != null) {
                    changeListener.onPointChanged(xAngle, yAngle, zAngle);
                }
            }
        });

        // The Z row repeats the X wiring through commitZ and applyZ.
        zLoops.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                commitZ(false);
            }
        });
        zLoops.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                zLoops.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    zLoops.selectAll();
                } else {
                    commitZ(true);
                }
            }
        });
        zAngleField.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                applyZ(false);
            }
        });
        zAngleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                zAngleField.setNumKeyboard(hasFocus);
                if (hasFocus) {
                    zAngleField.selectAll();
                } else {
                    applyZ(true);
                }
            }
        });
        // Same flow as the X seek bar for the Z total.
        zSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
                float newAngle = convertProgress(progress);

                int times = AppUtils.parseIntOrZero(zLoops.getText().toString());

                zAngle = newAngle + 360 * times;
                String s = FloatFormat.formatValue(newAngle);
                zAngleField.setText(s);
                if (changeListener != null) {
                    changeListener.onDragEnd(xAngle, yAngle, zAngle);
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
                float newValue = convertProgress(progress);

                int times = AppUtils.parseIntOrZero(zLoops.getText().toString());
                zAngle = newValue + 360 * times;
                String s = FloatFormat.formatValue(newValue);
                zAngleField.setText(s);
                if (changeListener != null) {
                    changeListener.onPointChanged(xAngle, yAngle, zAngle);
                }
            }
        });
    }

    /**
     * Inverse of the progress formula in updateFields: progress 0 gives -359.99, 0.5 gives 0 and 1
     * gives 359.99, then FloatFormat.round2 is applied.
     */
    public final float convertProgress(float progress) {
        float newValue = (progress - seekBarOffset) * 719.98f;
        newValue = FloatFormat.round2(newValue);
        return newValue;
    }

    /**
     * Phase 0 is the press message from touchListener; the instanceof check keeps a message
     * without an Integer obj from being unboxed.
     */
    public boolean isPressStart(Message msg) {
        return msg.obj instanceof Integer && (int) msg.obj == 0;
    }

    /**
     * Phase 2 is the release or cancel message; phase 1 repeats match neither check and fall to
     * the plain change branch in the step methods.
     */
    public boolean isPressEnd(Message msg) {
        return msg.obj instanceof Integer && (int) msg.obj == 2;
    }

    public void setChangeListener(Point3ChangeListener l) {
        changeListener = l;
    }

    public void setOnClickHideListener(HideListener l){
        hideListener=l;
    }

    /**
     * Widens to float and uses the float overload.
     */
    public void setValue(int x, int y, int z) {
        setValue((float) x, (float) y, (float) z);
    }

    /**
     * Stores the totals first, then rewrites every row through updateFields; setValue(90, -450,
     * 720) shows loops/angle 0/90, -1/-90 and 2/0.
     */
    public void setValue(float x, float y, float z) {
        xAngle = x;
        yAngle = y;
        zAngle = z;
        updateFields(xLoops, xAngleField, xSeekBar, x);
        updateFields(yLoops, yAngleField, ySeekBar, y);
        updateFields(zLoops, zAngleField, zSeekBar, z);
    }

    /**
     * One +0.01 step on X, skipped on release; phase 0 sends onDragStart then onPointChanged,
     * phase 1 sends onPointChanged, phase 2 sends only onDragEnd.
     */
    public void incrementX(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(xLoops.getText().toString());
            // In-turn angle implied by the total and the loops text, passed to stepAngle as the
            // parse fallback.
            float base = xAngle - 360.0f * times;
            float newAngle = stepAngle(xAngleField, base, 1);
            // Cap at 359.99 keeps progress at most 1 (359.99 / 719.98 + 0.5 = 1); turns never roll
            // over, so loops 1 with field 359.99 stays at a total of 719.99.
            newAngle = Math.min(newAngle, 359.99f);
            String s = FloatFormat.formatValue(newAngle);
            xAngleField.setText(s);
            xAngle = newAngle + times * 360;
            // Seek bar tracks only the in-turn angle, not the turn count.
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            xSeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same step as incrementX on the Y row.
     */
    public void incrementY(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(yLoops.getText().toString());
            float base = yAngle - 360.0f * times;
            float newAngle = stepAngle(yAngleField, base, 1);
            // Same 359.99 cap as for X.
            newAngle = Math.min(newAngle, 359.99f);
            String s = FloatFormat.formatValue(newAngle);
            yAngleField.setText(s);
            yAngle = newAngle + times * 360;
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            ySeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same step as incrementX on the Z row.
     */
    public void incrementZ(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(zLoops.getText().toString());
            float base = zAngle - 360.0f * times;
            float newAngle = stepAngle(zAngleField, base, 1);
            newAngle = Math.min(newAngle, 359.99f);

            String s = FloatFormat.formatValue(newAngle);
            zAngleField.setText(s);

            zAngle = newAngle + times * 360;
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            zSeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Mirror of incrementX: subtracts 0.01 and reports with the same phase rules.
     */
    public void decrementX(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(xLoops.getText().toString());
            float base = xAngle - 360.0f * times;
            float newAngle = stepAngle(xAngleField, base, -1);
            // Floor at -359.99 is progress 0; with loops -1 and field -359.99 the total stays at
            // -719.99.
            newAngle = Math.max(newAngle, -359.99f);
            String s = FloatFormat.formatValue(newAngle);
            xAngleField.setText(s);
            xAngle = newAngle + times * 360;
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            xSeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same step as decrementX on the Y row.
     */
    public void decrementY(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(yLoops.getText().toString());
            float base = yAngle - 360.0f * times;
            float newAngle = stepAngle(yAngleField, base, -1);
            newAngle = Math.max(newAngle, -359.99f);

            String s = FloatFormat.formatValue(newAngle);
            yAngleField.setText(s);

            yAngle = newAngle + times * 360;
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            ySeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same step as decrementX on the Z row.
     */
    public void decrementZ(Message msg) {
        if (!isPressEnd(msg)) {
            int times = AppUtils.parseIntOrZero(zLoops.getText().toString());
            float base = zAngle - 360.0f * times;
            float newAngle = stepAngle(zAngleField, base, -1);
            newAngle = Math.max(newAngle, -359.99f);
            String s = FloatFormat.formatValue(newAngle);
            zAngleField.setText(s);
            zAngle = newAngle + times * 360;
            float newProgress = (newAngle / 719.98f) + seekBarOffset;
            zSeekBar.setProgress(newProgress, false);
        }
        if (changeListener != null) {
            if (isPressStart(msg)) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            } else if (isPressEnd(msg)) {
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            } else {
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Applies a typed turn count to X: the angle field supplies the in-turn part and the total
     * becomes angle + 360 × loops, so loops 2 with field 30 gives 750; the seek bar is left alone
     * because it shows only the in-turn angle.
     */
    public void commitX(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when an input method manager exists and reports an active
            // view.
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        String string = xLoops.getText().toString();
        // An empty loops field counts as zero turns.
        if (TextUtils.isEmpty(string)) {
            string = "0";
        }
        int times = AppUtils.parseIntOrZero(string);
        // % keeps the sign, so a total of -400 gives a fallback of -40.
        float base = xAngle % 360;
        float newAngle = parseAngle(xAngleField, base);
        newAngle += 360 * times;
        // An unchanged total sends nothing, so losing focus without an edit stays silent; a change
        // sends a full start, change, end triple.
        if (newAngle != xAngle) {
            xAngle = newAngle;
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same as commitX for the Y total.
     */
    public void commitY(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        String string = yLoops.getText().toString();
        if (TextUtils.isEmpty(string)) {
            string = "0";
        }
        int times = AppUtils.parseIntOrZero(string);
        float base = yAngle % 360;
        float newAngle = parseAngle(yAngleField, base);
        newAngle += 360 * times;
        if (newAngle != yAngle) {
            yAngle = newAngle;
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same as commitX for the Z total.
     */
    public void commitZ(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        String string = zLoops.getText().toString();
        if (TextUtils.isEmpty(string)) {
            string = "0";
        }
        int times = AppUtils.parseIntOrZero(string);
        float base = zAngle % 360;
        float newAngle = parseAngle(zAngleField, base);
        newAngle += 360 * times;
        if (newAngle != zAngle) {
            zAngle = newAngle;
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }


    /**
     * Applies a typed in-turn angle to X, keeping the turn count from the loops field; loops 1
     * with field "45" gives a total of 405 and progress 45 / 719.98 + 0.5 ≈ 0.5625.
     */
    public void applyX(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }

        int times = AppUtils.parseIntOrZero(xLoops.getText().toString());
        // Fallback is the in-turn angle implied by the current total and loops text.
        float base = xAngle - 360.0f * times;
        float angle = parseAngle(xAngleField, base);
        // Writes the parsed value back in FloatFormat's display form before the total is compared.
        setTextIfChanged(xAngleField, angle);
        float newAngle = angle + 360 * times;
        // Only a changed total moves the seek bar and sends the start, change, end triple.
        if (newAngle != xAngle) {
            xAngle = newAngle;
            float newProgress = (angle / 719.98f) + seekBarOffset;
            xSeekBar.setProgress(newProgress, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same as applyX for the Y total.
     */
    public void applyY(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }

        int times = AppUtils.parseIntOrZero(yLoops.getText().toString());
        float base = yAngle - 360.0f * times;
        float angle = parseAngle(yAngleField, base);
        setTextIfChanged(yAngleField, angle);
        float newAngle = angle + 360 * times;
        if (yAngle != newAngle) {
            yAngle = newAngle;
            float newProgress = (angle / 719.98f) + seekBarOffset;
            ySeekBar.setProgress(newProgress, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Same as applyX for the Z total.
     */
    public void applyZ(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }

        int times = AppUtils.parseIntOrZero(zLoops.getText().toString());
        float base = zAngle - (times) * 360.0f;
        float angle = parseAngle(zAngleField, base);
        setTextIfChanged(zAngleField, angle);
        float newAngle = angle + times * 360;
        if (newAngle != zAngle) {
            zAngle = newAngle;
            float newProgress = (angle / 719.98f) + seekBarOffset;
            zSeekBar.setProgress(newProgress, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(xAngle, yAngle, zAngle);
                changeListener.onDragEnd(xAngle, yAngle, zAngle);
            }
        }
    }

    /**
     * Formats the angle and compares it with the field's content through TextUtils.equals, calling
     * setText only when they differ, so an already formatted field is not rewritten.
     */
    public final void setTextIfChanged(BackEditText editText, float newAngle) {
        String newText = FloatFormat.formatValue(newAngle);
        if (!TextUtils.equals(editText.getText(), newText)) {
            editText.setText(newText);
        }
    }


}
