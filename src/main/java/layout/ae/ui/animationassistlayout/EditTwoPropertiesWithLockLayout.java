/*
 * Implements an Android panel for editing two linked float values. Each value has its own text
 * field, seek bar and a pair of hold-to-repeat minus/plus buttons, and a proportion lock keeps the
 * two values at a fixed ratio or difference. Typing, dragging and button presses all end in
 * applyValue, which sets value1 or value2, derives the other value while locked, and writes both
 * back into the text fields and seek bars. setFValue sets both values directly and recomputes the
 * ratio. Changes reach the PointChangeListener as onDragStart/onPointChanged/onDragEnd calls with
 * each value divided by its scale, and button repeats go from a Timer thread through the Handler.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.undos.ViewBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.async.HideListener;
import app.ui.FloatFormatUtil;
import app.util2.AppUtils;

import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;

/**
 * The panel holds the two values in display units, with value1 on the width axis and value2 on the
 * height axis. The config passed to the first constructor supplies the names, units, defaults and
 * range.
 */
public class EditTwoPropertiesWithLockLayout extends ViewBaseImpl {
  public TextView resetToDefaultButton;
  public ImageView hideButton;
  public BackEditText property1EditText;
  public MySeekBar2 property1SeekBar;
  public ImageView proportionLockButton;
  public ImageView property1ReduceButton;
  public ImageView property1AddButton;
  public BackEditText property2EditText;
  public MySeekBar2 property2SeekBar;
  public ImageView reduceButton;
  public ImageView addButton;
  /**
   * Starts true to match proportionLockButton.setSelected(true) in initListeners, and the lock
   * click handler flips the flag and the selection together.
   */
  public boolean proportionLocked = true;
  /**
   * With config.scalePercent this holds value1/value2, otherwise value1 - value2. It is recomputed
   * only by setFValue and when the lock is switched on.
   */
  public float ratio = 1.0f;
  /**
   * Both values are in display units, so with a "%" unit the field shows 50 while the listener
   * receives 50/scale1 = 0.5.
   */
  public float value1;
  public float value2;
  /**
   * When config.hasCenter is set this is 0.5, so a value of 0 sits at the seek bar's midpoint;
   * progress = value/base + centerOffset.
   */
  public float centerOffset = 0.0f;
  public TwoPropertyConfig config;
  /**
   * Set to 100 in initViews when the matching unit is "%". Every listener call divides by it.
   */
  public float scale1 = 1.0f;
  public float scale2 = 1.0f;
  /**
   * Converts between value and seek bar progress. With hasCenter and editSize.width 100, baseWidth
   * is 200, so value 100 gives progress 100/200 + 0.5 = 1.0 and value -100 gives 0.
   */
  public int baseWidth;
  public int baseHeight;
  public RelativeLayout imageContainer;
  public CheckBox imageEdgeCheckBox;
  public CompoundButton.OnCheckedChangeListener imageEdgeCallback;

  public PointChangeListener changeListener;
  public HideListener hideListener;
  public Layer layer;
  /**
   * Set true on each ACTION_DOWN of a minus/plus button.
   */
  public boolean touchActive;

  public EditTwoPropertiesWithLockLayout(Context context,
                                         Layer l,
                                         final TwoPropertyConfig config) {
    super(context, null, 0);
    layer = l;
    // initViews reads config for titles, units and hasCenter, so config is stored before initViews
    // is called.
    this.config = config;
    if (config != null) {
      // Doubling the base lets the seek bar cover from -editSize to +editSize around its centre
      // instead of 0 to editSize.
      if (config.hasCenter) {
        centerOffset = .5f;
        baseWidth = config.editSize.width*2;
        baseHeight = config.editSize.height*2;
      } else {
        centerOffset = 0;
        baseWidth = config.editSize.width;
        baseHeight = config.editSize.height;
      }
    }
    initViews();
  }

  public EditTwoPropertiesWithLockLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    initViews();
  }

  public EditTwoPropertiesWithLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.video_editor_two_properties_lock_layout, this);
    resetToDefaultButton = findViewById(R.id.resettodefault);
    resetToDefaultButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (config != null) {
          // forceApply true makes setFValue recompute the ratio from the defaults and also send
          // the listener a full start, change and end sequence.
          setFValue(config.defaultValue1, config.defaultValue2, true);
        }
      }
    });
    imageEdgeCheckBox = findViewById(R.id.imageedgecb);
    imageContainer = findViewById(R.id.imagecontainer);
    imageContainer.setVisibility(View.GONE);
    hideButton = findViewById(R.id.hide_bt);
    TextView title = findViewById(R.id.title_text);
    TextView p1name = findViewById(R.id.properties_1_name);
    TextView p1Unit = findViewById(R.id.properties_1_unit);
    TextView p2name = findViewById(R.id.properties_2_name);
    TextView p2Unit = findViewById(R.id.properties_2_unit);

    title.setText(config.title);
    p1name.setText(config.name1);
    p1Unit.setText(config.unit1);
    p2name.setText(config.name2);
    p2Unit.setText(config.unit2);
    // A "%" unit on property 1 gives a 0.1 step, and any other unit gives 1. setOffset sets both
    // steps, so the step for property 2 follows unit1, while scale2 follows unit2.
    if (config.unit1.equals("%")) {
      scale1 = 100.0f;
      setOffset(.1f);
    } else {
      setOffset(1.0f);
    }
    if (config.unit2.equals("%")) {
      scale2 = 100.0f;
    }
    List<TextView> units = new ArrayList<TextView>() {
      {
        add(p1Unit);
        add(p2Unit);
      }
    };
    EditTwoPropertiesLayout.styleDegreeLabels(units, getContext());
    // initListeners assigns the edit texts and minus/plus buttons, so it must run before the loops
    // below read them through getReduceADDButtons and getBackEditTexts.
    initListeners();

    for (View view : getButtons()) {
      view.setOnClickListener(buttonClickListener);
    }

    for (View view : getReduceADDButtons()) {
      view.setOnTouchListener(reduceAddTouchListener);
    }

    for (final BackEditText editText : getBackEditTexts()) {
      editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

          // Clearing focus fires the field's focus listener with hasFocus false, which commits the
          // typed value through commitProperty1 or commitProperty2 before the keyboard is hidden
          // here.
          if (getFocusedChild() != null) {
            getFocusedChild().clearFocus();
          }

          InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getWindowToken(), 0);
          return true;
        }
      });
      editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // The back key only clears focus, and the commit still happens through the focus change
      // listener.
      editText.setBackListener(new BackEditText.OnBackListener() {
        @Override
        public void onBack(TextView view) {
          if (getFocusedChild() != null) {
            getFocusedChild().clearFocus();
          }
        }
      });
    }
  }

  /**
   * Reveals the container hidden in initViews and keeps the callback so get3DImageEdgeCallback can
   * return it later.
   */
  public void showImageEdge(boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
    imageContainer.setVisibility(View.VISIBLE);
    imageEdgeCheckBox.setChecked(checked);
    imageEdgeCallback = onCheckedChangeListener;
    imageEdgeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
  }

  public List<View> getButtons() {
    List<View> buttons = new ArrayList<>();
    buttons.add(hideButton);
    return buttons;
  }
  public CheckBox getImageedgecb() {
    return imageEdgeCheckBox;
  }

  public CompoundButton.OnCheckedChangeListener get3DImageEdgeCallback() {
    return imageEdgeCallback;
  }

  public List<BackEditText> getBackEditTexts() {
    List<BackEditText> buttons = new ArrayList<>();
    buttons.add(property1EditText);
    buttons.add(property2EditText);
    return buttons;
  }

  public void setOnClickHideListener(HideListener listener) {
    hideListener = listener;
  }

  public void setResetToDefaultVisible(boolean visible) {
    if (visible) {
      resetToDefaultButton.setVisibility(View.VISIBLE);
      return;
    }
    resetToDefaultButton.setVisibility(View.GONE);
  }

  public List<View> getReduceADDButtons() {
    List<View> buttons = new ArrayList<>();
    buttons.add(property1ReduceButton);
    buttons.add(property1AddButton);
    buttons.add(reduceButton);
    buttons.add(addButton);
    return buttons;
  }

  /**
   * Only the hide button is registered through getButtons, so R.id.hide_bt is the only id this
   * listener acts on.
   */
  public View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.hide_bt) {
        if (hideListener != null) {
          hideListener.onHide();
        }
      }
    }
  };

  // Message obj: 0 = press started, 1 = repeat while held, 2 = released
  public View.OnTouchListener reduceAddTouchListener = new View.OnTouchListener() {
    // A single listener instance serves all four buttons. The timer and activeWhat therefore
    // belong to whichever button was pressed last, and the repeats and the release message go to
    // that button.
    public Timer timer;
    public int activeWhat;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      boolean handled = true;
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        touchActive = true;
        // Codes 2 to 5 match the handler's cases. A view that is none of the four leaves 0, which
        // the handler ignores.
        int what = 0;
        if (view.equals(property1ReduceButton)) {
          what = 2;
        } else if (view.equals(property1AddButton)) {
          what = 3;
        } else if (view.equals(reduceButton)) {
          what = 4;
        } else if (view.equals(addButton)) {
          what = 5;
        }
        activeWhat = what;
        Message message = Message.obtain();
        message.what = what;
        message.obj = 0;
        // The first step is sent at once, so a short tap still changes the value a single time.
        handler.sendMessage(message);

        // A new timer per press. A second ACTION_DOWN without an up cancels the old timer before
        // replacing the reference.
        if (timer != null) {
          timer.cancel();
        }
        timer = new Timer();
        // After 500 ms, the task posts a repeat every 100 ms from the timer thread. The edits
        // themselves run when the handler processes the messages.
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            Message message = Message.obtain();
            message.what = activeWhat;
            message.obj = 1;
            handler.sendMessage(message);
          }
        }, 500, 100);
      } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        // The release message sends no step, and its handler only reports onDragEnd for the button
        // in activeWhat.
        Message message = Message.obtain();
        message.what = activeWhat;
        message.obj = 2;
        handler.sendMessage(message);

        if (timer != null) {
          timer.cancel();
          timer = null;
        }
      }
      // The listener returns true for every event, so it consumes all touches on the four buttons.
      return handled;
    }
  };

  /**
   * Built with the no-argument constructor, so it runs messages on the looper of the thread that
   * constructs this view.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what)
      {
        case 2:
          decreaseProperty1(msg);
          break;
        case 3:
          increaseProperty1(msg);
          break;
        case 4:
          decreaseProperty2(msg);
          break;
        case 5:
          increaseProperty2(msg);
          break;
        default:
      }

      // Drops queued repeat messages for the same button so a backlog cannot pile up if steps run
      // slower than 100 ms. The autoboxed 1 is the cached Integer, the same instance the timer
      // task stores in obj.
      removeMessages(msg.what, 1);
    }
  };

  /**
   * obj holds the autoboxed phase set by the touch listener. Any other obj counts as a repeat.
   */
  public boolean isStartMessage(Message msg) {
    return msg.obj instanceof Integer && ((Integer)msg.obj) == 0;
  }

  public boolean isEndMessage(Message msg) {
    return msg.obj instanceof Integer && ((Integer)msg.obj) == 2;
  }

  /**
   * These steps are in display units, so one tap on a "%" property changes it by 0.1 percent.
   */
  public float step2 = .1f;
  public float step1 = .1f;
  public void setOffset(float offset) {
    step2 = offset;
    step1 = offset;
  }

  /**
   * The new value is written as text and parsed back, so value1 ends up as whatever the formatted
   * text parses to, just like typed input. On the end message no step is taken.
   */
  public void increaseProperty1(Message msg) {
    if (!isEndMessage(msg)) {
      property1EditText.setText(formatValue(value1 + step1));
      applyTextInput(property1EditText);
    }
    // A press start sends onDragStart and then onPointChanged, a repeat sends onPointChanged, and
    // a release sends only onDragEnd, so one hold forms one drag.
    if (changeListener != null) {
      if (isStartMessage(msg)) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      } else if (isEndMessage(msg)) {
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      } else {
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      }
    }
  }

  /**
   * Mirrors increaseProperty1 but subtracts step1, with the same message phases and listener
   * sequence.
   */
  public void decreaseProperty1(Message msg) {
    if (!isEndMessage(msg)) {
      property1EditText.setText(formatValue(value1 - step1));
      applyTextInput(property1EditText);
    }

    if (changeListener != null) {
      if (isStartMessage(msg)) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      } else if (isEndMessage(msg)) {
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      } else {
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      }
    }
  }

  /**
   * Steps property 2 by step2. When locked, applyValue also derives value1 from the new value2.
   */
  public void increaseProperty2(Message msg) {
    if (!isEndMessage(msg)) {
      property2EditText.setText(formatValue(value2 + step2));
      applyTextInput(property2EditText);
    }

    if (changeListener != null) {
      if (isStartMessage(msg)) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      } else if (isEndMessage(msg)) {
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      } else {
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      }
    }
  }

  /**
   * Mirrors increaseProperty2 but subtracts step2.
   */
  public void decreaseProperty2(Message msg) {
    if (!isEndMessage(msg)) {
      property2EditText.setText(formatValue(value2 - step2));
      applyTextInput(property2EditText);
    }

    if (changeListener != null) {
      if (isStartMessage(msg)) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      } else if (isEndMessage(msg)) {
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      } else {
        changeListener.onPointChanged(value1/scale1, value2/scale2);
      }
    }
  }

  /**
   * alterOpposite true also rewrites the edited field with the formatted value, which normalises
   * the text the steppers just set.
   */
  public final boolean applyTextInput(TextView textView) {
    float f = AppUtils.parseFloat(textView.getText().toString());
    return applyValue(textView, f, true);
  }

  public String formatValue(float v) {
    return FloatFormatUtil.format(v);
  }

  /**
   * Finds the controls and wires the lock button, both edit texts and both seek bars. initViews
   * calls it before the shared button loops.
   */
  public void initListeners() {
    proportionLockButton = (ImageView)findViewById(R.id.proportion_lock_bt);
    proportionLockButton.setSelected(true);

    property1EditText = findViewById(R.id.properties_1_edittext);
    property1EditText.setAllowDecimalOnVivo(true);

    property1SeekBar = findViewById(R.id.properties_1_seekbar);
    property1ReduceButton = (ImageView)findViewById(R.id.properties_1_reduce);
    property1AddButton = (ImageView)findViewById(R.id.properties_1_add);

    property2EditText = (BackEditText)findViewById(R.id.properties_2_edittext);
    property2EditText.setAllowDecimalOnVivo(true);

    property2SeekBar = (MySeekBar2)findViewById(R.id.seekbar);
    reduceButton = (ImageView)findViewById(R.id.reduce);
    addButton = (ImageView)findViewById(R.id.add);

    property1SeekBar.setHasCenter(config.hasCenter);
    property2SeekBar.setHasCenter(config.hasCenter);

    proportionLockButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        proportionLockButton.setSelected(!proportionLockButton.isSelected());
        proportionLocked = !proportionLocked;
        if (proportionLocked) {
          // The link is captured from the current values when the lock turns on. For example, 200
          // and 100 give a ratio of 2, and both values at 0 give 1. A zero value2 with a nonzero
          // value1 gives 0, after which applyValue forces the other value to 0 on every locked
          // edit.
          if (config.scalePercent) {
            if (value2 != 0) {
              ratio = value1 / value2;
            } else {
              if (value1 == 0 && value2 == 0) {
                ratio = 1;
              } else {
                ratio = 0;
              }
            }
          } else {
            // In difference mode, 120 and 100 give 20, so setting property 1 to 150 later makes
            // value2 130.
            ratio = value1 - value2;
          }
        }
      }
    });

    property1EditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
      @Override
      public void onKeyboardHide() {
        // The keyboard is already going away here, so the commit does not ask to hide it again.
        commitProperty1(false);
      }
    });

    property1EditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Toggles the numeric keyboard and selects the whole text on entry, so typing replaces the
        // old value. Losing focus commits and hides the keyboard.
        property1EditText.setNumKeyboard(hasFocus);
        if (hasFocus) {
          property1EditText.selectAll();
        } else {
          commitProperty1(true);
        }
      }
    });
    property1SeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {

      @Override
      public void onStopTracking(float value) {
        // Progress is converted back into a value. With hasCenter and baseWidth 200, progress 0.75
        // gives (0.75 - 0.5) * 200 = 50.
        value = value - centerOffset;
        value = value * baseWidth;
        property1EditText.setText(formatValue(value));
        // Goes through the text field so that dragging, typing and the steppers all apply the same
        // formatted value.
        applyFromView(EditTwoPropertiesWithLockLayout.this, property1EditText);
        if (changeListener != null) {
          changeListener.onDragEnd(value1/scale1, value2/scale2);
        }
      }

      @Override
      public void onStartTracking() {
        if (changeListener != null) {
          changeListener.onDragStart();
        }
      }

      @Override
      public void onProgressChanged(float value) {
        value = value - centerOffset;
        value = value * baseWidth;
        property1EditText.setText(formatValue(value));
        applyFromView(EditTwoPropertiesWithLockLayout.this, property1EditText);
        if (changeListener != null) {
          changeListener.onPointChanged(value1/scale1, value2/scale2);
        }
      }
    });

    property2EditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
      @Override
      public void onKeyboardHide() {
        commitProperty2(false);
      }
    });


    property2EditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        property2EditText.setNumKeyboard(hasFocus);
        if (hasFocus) {
          property2EditText.selectAll();
        } else {
          commitProperty2(true);
        }
      }
    });

    property2SeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {

      @Override
      public void onStopTracking(float value) {
        value = value - centerOffset;
        // Property 2 uses baseHeight where property 1 uses baseWidth.
        value = value * baseHeight;
        property2EditText.setText(formatValue(value));
        applyFromView(EditTwoPropertiesWithLockLayout.this, property2EditText);
        if (changeListener != null) {
          changeListener.onDragEnd(value1/scale1, value2/scale2);
        }
      }

      @Override
      public void onStartTracking() {
        if (changeListener != null) {
          changeListener.onDragStart();
        }
      }

      @Override
      public void onProgressChanged(float value) {
        value = value - centerOffset;
        value = value * baseHeight;
        property2EditText.setText(formatValue(value));
        applyFromView(EditTwoPropertiesWithLockLayout.this, property2EditText);
        if (changeListener != null) {
          changeListener.onPointChanged(value1/scale1, value2/scale2);
        }
      }
    });
  }

  public void commitProperty1(boolean hideKeyboard) {
    if (hideKeyboard) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null && imm.isActive()) {
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
      }
    }
    // value1 is passed as the default to the parse call. If the result equals value1, applyValue
    // returns false and no listener calls are made.
    float value = FloatFormatUtil.parseOrDefault(property1EditText.getText().toString(), value1);
    // alterOpposite false leaves the edited field's text exactly as the user typed it.
    boolean changed = applyValue(property1EditText, value, false);
    if (changed) {
      if (changeListener != null) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
        // A typed change is reported as a complete drag, so the listener sees one start, change
        // and end per commit.
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      }
    }
  }

  public void commitProperty2(boolean hideKeyboard) {
    if (hideKeyboard) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null && imm.isActive()) {
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
      }
    }
    float value = FloatFormatUtil.parseOrDefault(property2EditText.getText().toString(), value2);
    boolean changed = applyValue(property2EditText, value, false);
    if (changed) {
      if (changeListener != null) {
        changeListener.onDragStart();
        changeListener.onPointChanged(value1/scale1, value2/scale2);
        changeListener.onDragEnd(value1/scale1, value2/scale2);
      }
    }
  }

  public void setChangeListener(PointChangeListener changeListener) {
    this.changeListener = changeListener;
  }

  @Override
  public void onDestroy() {
    // Focus is cleared from any focused field in this layout before the base teardown runs.
    BackEditText.clearEditTextFocus(this);
    super.onDestroy();
  }

  /**
   * Static entry point used by the seek bar listeners. It behaves the same as calling
   * applyTextInput on the given layout.
   */
  public static boolean applyFromView(EditTwoPropertiesWithLockLayout result, TextView textView) {
    return result.applyTextInput(textView);
  }

  // Applies the value to one property and, when locked, derives the other one from the ratio
  public final boolean applyValue(TextView textView, float v, boolean alterOpposite) {
    // An unchanged value returns false before any views are touched, and callers use that result
    // to skip listener calls. If textView is neither field, both values stay the same but the
    // views are still rewritten and true is returned.
    if (textView.equals(property1EditText)) {
      if (value1 == v) {
        return false;
      }
      value1 = v;
      if (proportionLocked) {
        if (config.scalePercent) {
          // The zero check avoids dividing by a ratio of 0, which is what the lock stores when
          // value2 was 0 and value1 was not.
          if (ratio == 0) {
            value2 = 0;
          } else {
            value2 = value1/ratio;
          }
        } else {
          value2 = value1 - ratio;
        }
      }
    } else if (textView.equals(property2EditText)) {
      if (value2 == v) {
        return false;
      }
      value2 = v;
      if (proportionLocked) {
        if (config.scalePercent) {
          // For example, with ratio 2, setting value2 to 60 makes value1 120. No zero guard is
          // needed because this path multiplies.
          value1 = value2 * ratio;
        } else {
          value1 = value2 + ratio;
        }
      }
    }

    // The other field is always refreshed, while the edited field is refreshed only when
    // alterOpposite is true. Both seek bars are updated in every case.
    if (alterOpposite || property1EditText != textView) {
      property1EditText.setText(formatValue(value1));
    }
    property1SeekBar.setProgress(value1 / baseWidth +centerOffset, false);

    if (alterOpposite || property2EditText != textView) {
      property2EditText.setText(formatValue(value2));
    }
    property2SeekBar.setProgress(value2 / baseHeight +centerOffset, false);

    return true;
  }

  /**
   * Sets both values without notifying the listener and recomputes ratio whether or not the lock
   * is on. The next locked edit then keeps the new values' ratio, for example 200 and 50 give 4.
   */
  public void setFValue(float value1, float value2) {
    this.value1 = value1;
    this.value2 = value2;

    if (config.scalePercent) {
      if (value2 != 0) {
        ratio = value1 / value2;
      } else {
        if (value1 == 0 && value2 == 0) {
          ratio = 1;
        } else {
          ratio = 0;
        }
      }
    } else {
      ratio = value1 - value2;
    }

    property1EditText.setText(formatValue(value1));
    property1SeekBar.setProgress(this.value1 /baseWidth+centerOffset, false);
    property2EditText.setText(formatValue(this.value2));
    property2SeekBar.setProgress(this.value2 / baseHeight+centerOffset, false);
  }

  /**
   * Same as the two-argument form, but when forceApply is true the listener also gets a start,
   * change and end with the new values divided by their scales.
   */
  public void setFValue(float value1, float value2, boolean forceApply) {
    this.value1 = value1;
    this.value2 = value2;

    if (config.scalePercent) {
      if (value2 != 0) {
        ratio = value1 / value2;
      } else {
        if (value1 == 0 && value2 == 0) {
          ratio = 1;
        } else {
          ratio = 0;
        }
      }
    } else {
      ratio = value1 - value2;
    }
    property1EditText.setText(formatValue(value1));
    property1SeekBar.setProgress(this.value1 / baseWidth+centerOffset, false);
    property2EditText.setText(formatValue(this.value2));
    property2SeekBar.setProgress(this.value2 / baseHeight+centerOffset, false);

    if (forceApply) {
      if (changeListener != null) {
        changeListener.onDragStart();
        changeListener.onPointChanged(this.value1/scale1, this.value2/scale2);
        changeListener.onDragEnd(this.value1/scale1, this.value2/scale2);
      }
    }
  }
}
