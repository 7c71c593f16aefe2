/*
 * Shows a panel for editing two linked numbers, each with a text field, a seek bar and
 * hold-to-repeat minus and plus buttons, as a screen of a view stack. Every input path writes
 * value1 or value2, copies the result into the other controls, and reports the pair divided by
 * scale1 and scale2 to a PointChangeListener as drag start, point changed and drag end calls. A
 * TwoPropertyConfig supplies the labels, default values and edit size, and says whether the range
 * is centred, which sets maxSize and centerOffset. These map a value to seek-bar progress and
 * back. The step buttons run a Timer that posts messages to repeatHandler, so the value changes
 * run on the handler's thread and not on the timer's.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;

import app.util2.AppLogger;
import app.util2.AppUtils;

import app.async.HideListener;

import app.ui.FloatFormatUtil;

public class EditTwoPropertiesLayout extends FrameLayout implements ViewStack.Screen {

    /**
     * Added to value/maxSize to get seek-bar progress. It is 0.5 when the property has a centre,
     * so value 0 sits mid-bar, and 0 otherwise, so value 0 sits at the start of the bar.
     */
    public float centerOffset = 0.0f;
    /**
     * Value span covered by the first seek bar: editSize.width, doubled when centred so the bar
     * covers minus width to plus width. It stays 0 until a non-null property is applied, so a
     * property should be set before values are pushed to the bars.
     */
    public int maxSize1;

    public int maxSize2;

    /**
     * Divisors applied before values reach the listener. They become 100 for percent units with
     * scalePercent, so a shown 50 is reported as 0.5.
     */
    public float scale1 = 1.0f;
    public float scale2 = 1.0f;

    @Override
    public Object getIdentifier() {
        return null;
    }


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }


    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActive(boolean active) {

    }


    @Override
    public void onDestroy() {
        // Releases edit-text focus held inside this view as the screen is destroyed.
        BackEditText.clearEditTextFocus(this);
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.MATCH_PARENT;
    }



    /**
     * Returns the first and the second input field in that order; initViews attaches the same done
     * and back handling to each one in this list.
     */
    public List<BackEditText> getBackEditTexts() {

        List<BackEditText> two = new ArrayList<>();

        two.add(property1EditText);
        two.add(property2EditText);

        return two;
    }

    /**
     * Current values in display units, for example 50 for 50%. The decimal flags choose
     * FloatFormat rounding and formatting over the FloatFormatUtil defaults.
     */
    public float value1, value2;
    public boolean decimal1,decimal2;
    /**
     * Delegates to the given instance's toDecimal1; the seek-bar listeners pass
     * EditTwoPropertiesLayout.this.
     */
    public static float normalizeValue1(EditTwoPropertiesLayout thiz, float value) {
        return thiz.toDecimal1(value);
    }

    public static String formatValue1(EditTwoPropertiesLayout thiz, float value) {
        return thiz.format1(value);
    }

    public static float normalizeValue2(EditTwoPropertiesLayout thiz, float value) {
        return thiz.toDecimal2(value);
    }

    public static String formatValue2(EditTwoPropertiesLayout thiz, float value) {
        return thiz.format2(value);
    }

    /**
     * Press messages carry obj 0. An obj that is not an Integer counts as neither start nor end,
     * so the step methods treat it like a repeat tick.
     */
    public boolean isStartMessage(Message message) {
        if (message.obj instanceof Integer) {
            int act = (Integer) message.obj;
            return act == 0;
        }
        return false;
    }

    /**
     * Release messages carry obj 2; for these the step methods leave the value alone and only
     * report the drag end.
     */
    public boolean isEndMessage(Message message) {
        if (message.obj instanceof Integer) {
            int act = (Integer) message.obj;
            return act == 2;
        }
        return false;
    }


    public Layer layer;
    public TwoPropertyConfig property;
    public HideListener hideListener;
    public ImageView hideButton;
    // msg.what: which button; msg.obj: 0 = press, 1 = repeat, 2 = release
    public OnTouchListener repeatTouchListener = new OnTouchListener() {
        // Only one timer runs at a time, because a new press cancels the old one before
        // scheduling. pressedButton is kept so the repeat ticks and the release report the button
        // first pressed, even if the finger slides off it.
        private Timer repeatTimer;
        private int pressedButton;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press sends one immediate step (obj 0), then after 500 ms sends a repeat step (obj
            // 1) every 100 ms until release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed=true;
                int which = 0;
                if (v.equals(reduceButton1)) {
                    which = 0;
                } else if (v.equals(addButton1)) {
                    which = 1;
                } else if (v.equals(reduceButton2)) {
                    which = 2;
                } else if (v.equals(addButton2)) {
                    which = 3;
                } else {
                    // Any other view gets -1, which matches no case in repeatHandler and so
                    // changes nothing.
                    which = -1;
                }
                pressedButton=which;

                Message msg=Message.obtain();
                msg.what=which;
                msg.obj=0;
                repeatHandler.sendMessage(msg);

                if (repeatTimer != null) {
                    repeatTimer.cancel();
                }
                repeatTimer = new Timer();
                // The task runs on the Timer's own thread, so it only posts messages; the values
                // are changed when repeatHandler handles them.
                TimerTask repeatTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg=Message.obtain();
                        msg.what=pressedButton;
                        msg.obj=1;
                        repeatHandler.sendMessage(msg);
                    }
                };
                repeatTimer.schedule(repeatTask,  500, 100);
            } else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
                Message msg=Message.obtain();
                msg.what=pressedButton;
                msg.obj=2;
                repeatHandler.sendMessage(msg);
                if (repeatTimer != null) {
                    repeatTimer.cancel();
                    repeatTimer=null;
                }
            }
            // Consuming every event keeps the later up and cancel events of the gesture coming to
            // this listener.
            return true;
        }
    };

    /**
     * With decimal1 off the input passes through unchanged; with it on, FloatFormat.round2 is
     * applied after each step and each seek-bar move.
     */
    public final float toDecimal1(float input){
      return  decimal1?FloatFormat.round2(input):input;
    }

    public final float toDecimal2(float input){
        return  decimal2?FloatFormat.round2(input):input;
    }

    /**
     * Decimal mode goes with a 0.01 step. A later setProperty call resets the steps through
     * setOffset, so this must come after setProperty.
     */
    public void enableDecimal1(){
        decimal1=true;
        step1=0.01f;
        property1EditText.setAllowDecimalOnVivo(true);
    }

    public void enableDecimal2(){
        enableDecimal1();
        decimal2=true;
        step2=0.01f;
        property2EditText.setAllowDecimalOnVivo(true);
    }
    /**
     * The handler is created while the view is built, so it handles messages on that thread's
     * looper. msg.what picks the button: 0 and 1 lower and raise the first value, 2 and 3 the
     * second.
     */
    public android.os.Handler repeatHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    decreaseValue1(msg);
                    break;
                case 1:
                    increaseValue1(msg);
                    break;
                case 2:

                    decreaseValue2(msg);
                    break;
                case 3:
                    increaseValue2(msg);
                    break;
                default:

                    break;
            }
            // After each message, drops queued repeat ticks (obj 1) for the same button, so ticks
            // cannot pile up in the queue. The boxed 1 is the cached Integer, so the identity
            // match in removeMessages finds the ticks posted by the timer task.
            removeMessages(msg.what,1);
        }
    };

    /**
     * These constructors leave property null, so the labels, range and step are filled in later by
     * setProperty.
     */
    public EditTwoPropertiesLayout(Context context) {
        super(context);
        initViews();
    }

    public EditTwoPropertiesLayout(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EditTwoPropertiesLayout(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    /**
     * The range fields are set from the property before initViews, so the inflated controls get
     * their labels, centre mode and step straight away. Example: hasCenter with editSize 300 x 200
     * gives maxSize1 600, maxSize2 400 and centerOffset 0.5.
     */
    public EditTwoPropertiesLayout(Context context, Layer layer, TwoPropertyConfig property) {
        super(context);
        this.layer = layer;
        this.property = property;
        if (property!=null){
            if (property.hasCenter) {
                centerOffset = 0.5f;

                maxSize1=property.editSize.width*2;
                maxSize2=property.editSize.height*2;
            }else {
                centerOffset=0.0f;
                maxSize1=property.editSize.width;
                maxSize2=property.editSize.height;
            }
        }

        initViews();
    }




    public MySeekBar2 property1SeekBar;
    public MySeekBar2 property2SeekBar;
    public ImageView reduceButton1, addButton1;
    public ImageView reduceButton2, addButton2;
    public BackEditText property1EditText, property2EditText;
    public TextView resetButton;


    /**
     * The order matches the which codes in repeatTouchListener: reduce1 is 0, add1 is 1, reduce2
     * is 2 and add2 is 3.
     */
    public List<View> getReduceADDButtons() {

        List<View> x = new ArrayList<>();

        x.add(reduceButton1);
        x.add(addButton1);
        x.add(reduceButton2);
        x.add(addButton2);

        return x;
    }

    /**
     * Only the hide button is wired to hideClickListener.
     */
    public List<View> getButtons() {
        List<View> result = new ArrayList<>();
        result.add(hideButton);
        return result;
    }

    public float step1 = 0.1f;
    public float step2 = 0.1f;

    public boolean pressed;
    /**
     * Press (obj 0) and repeat (obj 1) add step1, round, and copy the value into the text field
     * and the seek bar; release (obj 2) keeps the value. Example: value1 5, step1 0.1, maxSize1
     * 200 and centerOffset 0.5 give 5.1 and progress 5.1/200 + 0.5 = 0.5255.
     */
    public void increaseValue1(Message msg) {
        if (!isEndMessage(msg)) {
            value1 = value1 + step1;
            value1=toDecimal1(value1);
            property1EditText.setText(formatValue1(this,value1));
            property1SeekBar.setProgress(value1 / maxSize1 + centerOffset, false);
        }
        // The listener gets drag start plus a first point on press, a point on every repeat and
        // only the drag end on release, always in scaled units.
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
     * Same press, repeat and release handling as increaseValue1, applied to the second value with
     * step2 and maxSize2.
     */
    public void increaseValue2(Message msg) {
        if (!isEndMessage(msg)) {
            value2 = value2+step2;
            value2= toDecimal2(value2);
            property2EditText.setText(formatValue2(this,value2));
            property2SeekBar.setProgress( value2 / maxSize2+centerOffset,false);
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
     * Subtracts step1 with the same message handling as increaseValue1; no lower limit is applied,
     * so the value can go below zero.
     */
    public void decreaseValue1(Message msg) {
        if (!isEndMessage(msg)) {
            value1 = value1-step1;
            value1= toDecimal1(value1);
            property1EditText.setText(formatValue1(this,value1));
            property1SeekBar.setProgress(value1 / maxSize1+centerOffset, false);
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
     * Subtracts step2 from the second value, otherwise the same as decreaseValue1.
     */
    public void decreaseValue2(Message msg) {
        if (!isEndMessage(msg)) {
            value2 = value2 - step2;
            value2= toDecimal2(value2);
            property2EditText.setText(formatValue2(this,value2));
            property2SeekBar.setProgress(value2 / maxSize2+centerOffset,false);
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
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setChangeListener(PointChangeListener changeListener) {
        this.changeListener = changeListener;
    }



    public PointChangeListener changeListener;


    /**
     * Applies a config to a view that is already built: centre mode on both bars, range, labels,
     * step and percent scaling. It pushes hasCenter to the bars itself because findViews ran
     * before this property was known.
     */
    public void setProperty(Layer layer, TwoPropertyConfig property) {
        this.layer = layer;
        this.property = property;
        if (property!=null){
            property1SeekBar.setHasCenter(property.hasCenter);
            property2SeekBar.setHasCenter(property.hasCenter);
            if (property.hasCenter) {
                centerOffset = 0.5f;
                maxSize1=property.editSize.width*2;
                maxSize2=property.editSize.height*2;
            }else {
                centerOffset=0.0f;
                maxSize1=property.editSize.width;
                maxSize2=property.editSize.height;
            }
            TextView titleText = (TextView) findViewById(R.id.title_text);
            TextView properties1Name = (TextView) findViewById(R.id.properties_1_name);
            TextView properties1Unit = (TextView) findViewById(R.id.properties_1_unit);
            TextView properties2Name = (TextView) findViewById(R.id.properties_2_name);
            TextView properties2Unit = (TextView) findViewById(R.id.properties_2_unit);
            titleText.setText(property.title);
            properties1Name.setText(property.name1);
            properties1Unit.setText(property.unit1);
            properties2Name.setText(property.name2);
            properties2Unit.setText(property.unit2);
            // The step comes from the first unit only: 0.1 when it is %, otherwise 1.0, and
            // setOffset gives both values that same step.
            if (property.unit1.equals("%")){
                setOffset(0.1f);
            }else {
                setOffset(1.0f);
            }
            if (property.unit1.equals("%")&&property.scalePercent){
                scale1=100.0f;
            }
            if (property.unit2.equals("%")&&property.scalePercent){
                scale2=100.0f;
            }
            // Only unit labels whose text equals the degree string are restyled.
            styleDegreeLabels(new ArrayList<TextView>() {{add(properties1Unit);add(properties2Unit);}}, getContext());

        }
    }

    /**
     * 这里的改变只是影响范围，不改变值
     */
    public void setMaxValue(int width,int height){

        // Calls set on the config's current editSize instead of replacing it. The seek bars keep
        // their old progress until a value is set again.
        property.editSize.set(width,height);
        // hasCenter doubles the span as in the constructor: 100 x 50 gives maxSize1 200 and
        // maxSize2 100.
        if (property.hasCenter) {
            maxSize1=property.editSize.width*2;
            maxSize2=property.editSize.height*2;
        }else {

            maxSize1=property.editSize.width;
            maxSize2=property.editSize.height;
        }
    }

    public void seteditViewSize(MySize size) {

        // Stores a new MySize built from the given width and height instead of keeping the
        // caller's object.
        property.editSize=new MySize(size.width, size.height);

        if (property.hasCenter) {
            maxSize1=property.editSize.width*2;
            maxSize2=property.editSize.height*2;
        }else {

            maxSize1=property.editSize.width;
            maxSize2=property.editSize.height;
        }

    }

    /**
     * 可不可以reset，决定resetbar要不要show
     */
    public void setResetToDefaultVisible(boolean uR) {

        if (uR) {
            resetButton.setVisibility(VISIBLE);
        } else {
            resetButton.setVisibility(GONE);
        }

    }

    /**
     * Used for the views from getButtons. It reacts only to the hide_bt id and does nothing when
     * no hide listener is set.
     */
    public View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.hide_bt) {

                if (hideListener != null) {
                    hideListener.onHide();
                }
            }

        }
    };

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * inflate must come first, because findViews and every findViewById below look up children of
     * the inflated layout.
     */
    private void initViews() {

        inflate(getContext(), R.layout.video_editor_two_properties_layout, this);

        findViews();

        resetButton = (TextView) findViewById(R.id.resettodefault);
        // Reset writes the config defaults with commit true, so the listener gets a full start,
        // point and end sequence; with no property the button does nothing.
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (property != null) {
                    setFValue(property.defaultValue1, property.defaultValue2,true);
                }

            }
        });

        // Same label, scale and step setup as setProperty; only the property-taking constructor
        // gets here with a non-null property.
        if (property!=null){
            TextView titleText = (TextView) findViewById(R.id.title_text);
            TextView properties1Name = (TextView) findViewById(R.id.properties_1_name);
            TextView properties1Unit = (TextView) findViewById(R.id.properties_1_unit);
            TextView properties2Name = (TextView) findViewById(R.id.properties_2_name);
            TextView properties2Unit = (TextView) findViewById(R.id.properties_2_unit);
            titleText.setText(property.title);
            properties1Name.setText(property.name1);
            properties1Unit.setText(property.unit1);
            properties2Name.setText(property.name2);
            properties2Unit.setText(property.unit2);
            if (property.unit1.equals("%")&&property.scalePercent){
                scale1=100.0f;
            }
            if (property.unit2.equals("%")&&property.scalePercent){
                scale2=100.0f;
            }
            if (property.unit1.equals("%")){
                setOffset(0.1f);
            }else {
                setOffset(1.0f);
            }
            styleDegreeLabels(new ArrayList<TextView>() {{add(properties1Unit);add(properties2Unit);}}, getContext());
        }

        hideButton = (ImageView) findViewById(R.id.hide_bt);
        // The hide button stays visible when there is no property.
        if (property != null && !property.showHideButton) {
            hideButton.setVisibility(GONE);
        }


        for (View button : getButtons()) {
            button.setOnClickListener(hideClickListener);
        }

        for (View x : getReduceADDButtons()) {

            x.setOnTouchListener(repeatTouchListener);
        }

        // The keyboard's done action and the back key both clear focus from the focused child; the
        // focus listeners set up in findViews then commit the typed value.
        for (BackEditText x : getBackEditTexts()) {
            x.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    try {

                        if (getFocusedChild() != null) {
                            getFocusedChild().clearFocus();
                        }

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Any exception is logged and false is returned, which leaves the editor
                        // action unconsumed.
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);

                        return true;

                    } catch (Exception e) {
                        AppLogger.error("test", e);
                    }

                    return false;
                }
            });

            x.setImeOptions(EditorInfo.IME_ACTION_DONE);

            x.setBackListener(new BackEditText.OnBackListener() {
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
     * hide is true on focus loss, to close the soft keyboard, and false when the keyboard is
     * already hidden. The listener is told only when the parsed value differs from value1, so
     * committing unchanged text sends nothing.
     */
    public void commitValue1(boolean hide) {
        if (hide) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        float newValue = parseValue(property1EditText, value1, decimal1);
        if (newValue != value1) {
            value1 = newValue;
            property1SeekBar.setProgress(value1 / maxSize1 + centerOffset, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1/scale1, value2/scale2);
                changeListener.onDragEnd(value1/scale1, value2/scale2);
            }
        }
    }

    /**
     * Same as commitValue1 for the second field, the second seek bar and maxSize2.
     */
    public void commitValue2(boolean hide) {
        if (hide) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        float newValue = parseValue(property2EditText, value2, decimal2);
        if (newValue != value2) {
            value2 = newValue;
            property2SeekBar.setProgress(value2 / maxSize2+centerOffset, false);
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(value1/scale1, value2/scale2);
                changeListener.onDragEnd(value1/scale1, value2/scale2);
            }
        }
    }

    /**
     * Plain text is parsed by FloatFormatUtil with originValue passed along. Decimal text is
     * parsed by FloatFormat and reformatted, and the field is rewritten only when its text differs
     * from the formatted form.
     */
    public final float parseValue(BackEditText editText, float originValue, boolean decimal) {
        String text = editText.getText().toString();
        if (!decimal) {
            return FloatFormatUtil.parse(text, originValue);
        } else {
            float value = FloatFormat.parseValue(text, originValue);
            String str = FloatFormat.formatValue(value);
            if (!text.equals(str)) {
                editText.setText(str);
            }
            return value;
        }
    }

    /**
     * Sets both values without notifying the listener.
     */
    public void setFValue(float value1, float value2) {
       setFValue(value1,value2,false);
    }

    /**
     * Stores both values without rounding them, refreshes both fields and bars, and with commit
     * true reports a full drag sequence in scaled units.
     */
    public void setFValue(float value1, float value2,boolean commit) {
        this.value1 = value1;
        this.value2 = value2;
        property1EditText.setText(formatValue1(this,value1));
        property1SeekBar.setProgress(this.value1 / maxSize1+centerOffset,false);
        property2EditText.setText(formatValue2(this,value2));
        property2SeekBar.setProgress(this.value2 / maxSize2+centerOffset,false);

        if (commit){
            if (changeListener != null) {
                changeListener.onDragStart();
                changeListener.onPointChanged(this.value1/scale1, this.value2/scale2);
                changeListener.onDragEnd(this.value1/scale1, this.value2/scale2);
            }
        }

    }

    /**
     * Splits an angle into whole turns (second value) and the remainder in degrees (first value),
     * without notifying. Example: 725 gives turns 2 and degree 5; -370 gives turns -1 and degree
     * -10, because Java's % keeps the sign of the dividend.
     */
    public void setRotationAngle(float angle) {

        int turns = (int) (angle / 360);
        float degree = angle % 360;

        setFValue(degree, turns);
    }

    /**
     * Decimal mode formats with FloatFormat; otherwise formatDefault is used, which is public and
     * not final, so subclasses can replace it.
     */
    public final String format1(float value){
        if (decimal1){
            return FloatFormat.formatValue(value);
        }else {
            return formatDefault(value);
        }
    }
   public final String format2(float value){
       if (decimal2){
           return FloatFormat.formatValue(value);
       }else {
           return formatDefault(value);
       }
    }


    public String formatDefault(float value){
        return FloatFormatUtil.format(value);
    }

    /**
     * Swaps the step icons to left and right for the first value and to up and down for the
     * second.
     */
    public void setButtonToTranslate() {

        reduceButton1.setImageResource(R.drawable.round_left_bt);
        addButton1.setImageResource(R.drawable.round_right_bt);
        reduceButton2.setImageResource(R.drawable.round_up_bt);
        addButton2.setImageResource(R.drawable.round_down_bt);
    }
    /**
     * Binds the child views and wires the fields and seek bars. When property is null the bars'
     * centre mode is not touched here.
     */
    public void findViews() {
        property1EditText= (BackEditText) findViewById(R.id.properties_1_edittext);
        property1EditText.setAllowDecimalOnVivo(true);
        property1SeekBar= (MySeekBar2) findViewById(R.id.properties_1_seekbar);
        reduceButton1= (ImageView) findViewById(R.id.properties_1_reduce);
        addButton1= (ImageView) findViewById(R.id.properties_1_add);
        property2EditText= (BackEditText) findViewById(R.id.properties_2_edittext);
        property2EditText.setAllowDecimalOnVivo(true);
        property2SeekBar= (MySeekBar2) findViewById(R.id.seekbar);
        reduceButton2= (ImageView) findViewById(R.id.reduce);
        addButton2= (ImageView) findViewById(R.id.add);
        if (property!=null){
            property1SeekBar.setHasCenter(property.hasCenter);
            property2SeekBar.setHasCenter(property.hasCenter);
        }

        // Selecting all on focus lets a typed number replace the old one instead of being appended
        // to it.
        property1EditText.setSelectAllOnFocus(true);


        // When the keyboard is closed the value is committed with hide false, since there is no
        // keyboard left to hide.
        property1EditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {

            @Override
            public void onKeyboardHide() {
                commitValue1(false);
            }
        });

        // Gaining focus turns on the numeric keyboard; losing it turns the keyboard off and
        // commits with hide true.
        property1EditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                property1EditText.setNumKeyboard(hasFocus);

                if (hasFocus) return;
                commitValue1(true);
            }
        });
        // The inverse of the progress formula: value = (progress - centerOffset) * maxSize1,
        // rounded when decimal1 is on. Example: progress 0.75, centerOffset 0.5 and maxSize1 200
        // give 50.
        property1SeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {

                // The local value1 hides the field here, so the report carries the new first value
                // and the stored second value.
                float value1 = normalizeValue1(EditTwoPropertiesLayout.this,(progress-centerOffset)*maxSize1);

                property1EditText.setText(formatValue1(EditTwoPropertiesLayout.this,value1));

                EditTwoPropertiesLayout.this.value1 = value1;

                if (changeListener != null) {
                    changeListener.onDragEnd(value1/scale1, value2/scale2);
                }

            }

            @Override
            public void onStartTracking() {
                // Only the bar itself reports drag start; each move then reports a point and the
                // release reports the end.
                if (changeListener != null) {
                    changeListener.onDragStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {

                float value1 = normalizeValue1(EditTwoPropertiesLayout.this,(progress-centerOffset)*maxSize1);

                property1EditText.setText(formatValue1(EditTwoPropertiesLayout.this,value1));

                EditTwoPropertiesLayout.this.value1 = value1;

                if (changeListener != null) {
                    changeListener.onPointChanged(value1/scale1, value2/scale2);
                }

            }
        });


        property2EditText.setSelectAllOnFocus(true);

        property2EditText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
            @Override
            public void onKeyboardHide() {
                commitValue2(false);
            }
        });
        property2EditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                property2EditText.setNumKeyboard(hasFocus);

                if (hasFocus) return;
                commitValue2(true);
            }
        });
        // Mirror of the first bar for the second value. Here value1 in the reports is the field,
        // and the field value2 is stored before the text is updated.
        property2SeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {

                float value2 = normalizeValue2(EditTwoPropertiesLayout.this,(progress-centerOffset)*maxSize2);

                EditTwoPropertiesLayout.this.value2 = value2;

                property2EditText.setText(formatValue2(EditTwoPropertiesLayout.this,value2));

                if (changeListener != null) {
                    changeListener.onDragEnd(value1/scale1,EditTwoPropertiesLayout.this.value2/scale2);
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

                float value2 = normalizeValue2(EditTwoPropertiesLayout.this,(progress-centerOffset)*maxSize2);

                EditTwoPropertiesLayout.this.value2 = value2;

                property2EditText.setText(formatValue2(EditTwoPropertiesLayout.this,value2));

                if (changeListener != null) {
                    changeListener.onPointChanged(value1/scale1,EditTwoPropertiesLayout.this.value2/scale2);
                }
            }
        });
    }

    /**
     * Sets one step for both values, used by the step buttons; enableDecimal1 and enableDecimal2
     * change it to 0.01 afterwards.
     */
    public void setOffset(float step) {

        this.step1 = step;
        this.step2 = step;

    }

    /**
     * Does nothing when the inflated layout has no extra_action_bt; otherwise shows that button
     * with the given text and click handler.
     */
    public void setExtraAction(String string, OnClickListener onClickListener) {

        TextView extraButton = (TextView) findViewById(R.id.extra_action_bt);

        if (extraButton == null) {
            return;
        }

        extraButton.setText(string);
        extraButton.setVisibility(VISIBLE);
        extraButton.setOnClickListener(onClickListener);

    }

    /**
     * Compares each label's text with the degree string resource. Matching labels get text size 20
     * and fixed 10 x 30 dp LinearLayout params, which fit a label whose parent is a LinearLayout.
     */
    public static void styleDegreeLabels(List<TextView> textViews, Context mContext) {
        for (TextView textView : textViews) {
            if (textView.getText().equals(mContext.getResources().getString(R.string.degree))) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPxWithContext(10, mContext),
                        AppUtils.dpToPxWithContext(30, mContext));
                textView.setTextSize(20);
                textView.setLayoutParams(lp);
            }
        }
    }
}
