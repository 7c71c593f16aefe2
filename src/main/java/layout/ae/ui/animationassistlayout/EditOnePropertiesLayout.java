/*
 * A panel for editing one property as a single float, value, held in display units. It keeps a
 * seekbar, a numeric text field and hold-to-repeat minus/plus buttons in step with that value. An
 * EditPropertySpec supplies the labels, the step size, the seekbar mapping (centered for
 * integerValue specs, 0..maxValue otherwise) and a ×100 display scale for an enabled "%" unit.
 * Each user input path (dragging, typing, holding a button, reset) writes value, refreshes the
 * other widgets and the optional description, and reports value / scale to the ValueChangeListener
 * between onDragStart and onDragEnd. The panel also serves as a ViewStack screen, and its hide
 * button closes it through a listener or the owning editor's settings.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.elrirel.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;

import app.util2.AppUtils;

import app.async.HideListener;
import app.async.Predicate;
import app.async.TriFunction;

import callbacks.EditorView;

import callback.ResultCallback;

public class EditOnePropertiesLayout extends FrameLayout implements ViewStack.Screen{
    /**
     * Checked before owner when the hide button is clicked, so setting it overrides hiding through
     * the owner's settings.
     */
    public HideListener clickHideListener;
    public ImageView hideButton;
    public BackEditText editText;
    public MySeekBar2 seekBar;
    public ImageView reduceButton;
    public ImageView addButton;
    /**
     * Current value in display units; listeners receive value / scale, so with scale 100 a shown
     * 50 is reported as 0.5.
     */
    public float value = 0f;
    /**
     * Becomes 100 only when the spec's unit is "%" and the spec is enabled.
     */
    public float scale=1f;
    /**
     * Amount one press or repeat of minus/plus moves value; copied from property.scale.
     */
    public float step=1f;

    // a centered property maps the seekbar's middle (0.5) to zero
    public float offset=0;
    /**
     * Span of values across the whole seekbar: 2 * maxValue for integer specs, maxValue otherwise,
     * and 0 until a spec is given. The seekbar position is value / range + offset.
     */
    public float range;
    public TextView resetToDefaultButton;
    public int maxProgress = 100;

    public ValueChangeListener iChangeListener;
    public boolean touching;
    public HideListener onCloseListener;

    public LinearLayout fragmentLayout;

    /**
     * Stepping rule used by increase and decrease; the default adds or subtracts step, and
     * replacing it changes both buttons.
     */
    public TriFunction<Float,Float,Boolean> stepFunction = new TriFunction<Float, Float, Boolean>(){
        @Override
        public Float apply(Float oldValue, Boolean isIncrease) {
            if(isIncrease){
                return oldValue+step;
            }else{
                return oldValue-step;
            }
        }
    };

    /**
     * Maps the current value to the text shown in descText; it is re-run after each value change.
     */
    public Predicate<String, Float> descListener;
    public TextView descText;
    public EditorView owner;
    public TextView titleText;
    public EditPropertySpec property;
    public CheckBox imageEdgeCheckBox;
    public CompoundButton.OnCheckedChangeListener imageEdgeCallback;
    public RelativeLayout imageContainer;
    /**
     * Commits the text field: parses it, moves the seekbar and reports the edit. It is called with
     * true when the field loses focus, and with false when the keyboard has already closed.
     */
    public void applyEditText(boolean tryHideInputMethod) {
        if(tryHideInputMethod) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        // textParser returns value itself when the text still shows it, so untouched text counts
        // as no change.
        float newValue = textParser.Func1(editText);
        if(newValue != value){
            value = newValue;
            // No clamping and no text rewrite here, so a typed 250 on a 0..100 spec is kept as 250
            // and the user's text is left as typed.
            updateValue(false, false);
            if (iChangeListener != null) {
                // A typed edit is reported as a whole drag (start, change, end), so listeners that
                // act on onDragEnd also see it.
                iChangeListener.onDragStart();
                iChangeListener.onValueChanged(value / scale);
                iChangeListener.onDragEnd(value / scale);
            }
            if (descListener != null) {
                String desc = descListener.Func1(value);
                descText.setText(desc);
            }
        }
    }


    /**
     * Context-only constructors leave property null and offset and range at 0, so init sets no
     * labels; setProperty supplies the spec later.
     */
    public EditOnePropertiesLayout(Context context) {
        super(context);
        init();
    }

    /**
     * The mapping is set before init, which reads property for the labels, step, scale and seekbar
     * centering. Example: an integer spec with maxValue 10 gives offset 0.5 and range 20.
     */
    public EditOnePropertiesLayout(final Context context, EditPropertySpec property){
        super(context);
        this.property = property;
        if (property!=null){
            if (property.integerValue){
                offset=0.5f;
                range=2*property.maxValue;
            }else {
                offset=0;
                range=property.maxValue;
            }
        }
        init();
    }

    public EditOnePropertiesLayout(Context context, EditorView owner, EditPropertySpec property){
        super(context);
        this.owner = owner;
        this.property = property;
        if (property!=null){
            if (property.integerValue){
                offset=0.5f;
                range=2*property.maxValue;
            }else {
                offset=0;
                range=property.maxValue;
            }
        }
        init();
    }

    public EditOnePropertiesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditOnePropertiesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // Inflate the content
        View.inflate(getContext(), R.layout.video_editor_one_properties_layout, this);

        // Reset writes property.minValue and, through the true flag, reports it as a full edit.
        resetToDefaultButton=(TextView) findViewById(R.id.resettodefault);
        resetToDefaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (property!=null){
                    setValue(property.minValue, true);
                }
            }
        });

        hideButton = (ImageView)findViewById(R.id.hide_bt);
        imageEdgeCheckBox = (CheckBox)findViewById(R.id.imageedgecb);
        imageContainer = (RelativeLayout)findViewById(R.id.imagecontainer);
        titleText = (TextView)findViewById(R.id.title_text);
        TextView unitText = (TextView)findViewById(R.id.properties_unit);
        final TextView nameText = (TextView)findViewById(R.id.properties_name);
        descText = (TextView)findViewById(R.id.desc);

        // Must run before the listener loops below, because it looks up editText, reduceButton and
        // addButton, which are null until then.
        initSeekBar();



        imageContainer.setVisibility(GONE);


        if (property!=null){
            titleText.setText(property.title);
            nameText.setText(property.subtitle);
            unitText.setText(property.unit);
            // Calls equals on property.unit, so a spec must carry a non-null unit.
            if (property.unit.equals("%")&&property.enabled) {
                scale =100f;
            }
            step=property.scale;
        }
        fragmentLayout = (LinearLayout)findViewById(R.id.fragment_ly);
        final TextView finalUnitText1 = unitText;
        EditTwoPropertiesLayout.styleDegreeLabels(new ArrayList<TextView>() {
            {
                add(finalUnitText1);
            }
        },getContext());

        // Only the hide button gets a click listener; minus and plus use the touch listener
        // instead so that holding them repeats.
        for(View button:getButtons()){
            button.setOnClickListener(buttonClickListener);
        }
        for(View button:getReduceADDButtons()){
            button.setOnTouchListener(reduceAddTouchListener);
        }


        for(final BackEditText editText:getBackEditTexts()){
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Clearing focus fires the focus listener set in initSeekBar, which applies
                    // the text and hides the keyboard.
                    if(getFocusedChild()!=null) {
                        getFocusedChild().clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Returning true consumes the Done action, so the default IME handling does
                    // not run.
                    imm.hideSoftInputFromWindow(getWindowToken(),0);
                    return true;
                }
            });
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBackListener(new BackEditText.OnBackListener() {
                @Override
                public void onBack(TextView tv) {
                    // Back clears focus, which also applies the text through the focus listener.
                    if(getFocusedChild()!=null){
                        getFocusedChild().clearFocus();
                    }
                }
            });
            editText.setOnKeyboardHideListener(new BackEditText.OnKeyboardHideListener() {
                @Override
                public void onKeyboardHide() {
                    // The keyboard has already gone, so the text is applied without asking the IME
                    // to hide.
                    applyEditText(false);
                }
            });
        }

    }



    public List<BackEditText> getBackEditTexts() {
        List<BackEditText> list = new ArrayList<BackEditText>();
        list.add(editText);
        return list;
    }
    public List<View> getButtons(){
        List<View> list = new ArrayList<View>();
        list.add(hideButton);
        return list;
    }

    public List<View> getReduceADDButtons(){
        List<View> list = new ArrayList<View>();
        list.add(reduceButton);
        list.add(addButton);
        return list;
    }




    public void setTitleVisible(boolean visible){
        if (visible){
            titleText.setVisibility(VISIBLE);
        }else {
            titleText.setVisibility(GONE);
        }
    }


    public CheckBox getImageedgecb() {
        return imageEdgeCheckBox;
    }



    public void initSeekBar() {
        editText = (BackEditText) findViewById(R.id.properties_edittext);
        editText.setAllowDecimalOnVivo(true);
        seekBar = (MySeekBar2) findViewById(R.id.properties_seekbar);
        reduceButton = (ImageView) findViewById(R.id.properties_reduce);
        addButton = (ImageView) findViewById(R.id.properties_add);
        if (property!=null) {
            // Integer specs get a seekbar with a center, matching offset 0.5.
            seekBar.setHasCenter(property.integerValue);
        }
        seekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onProgressChanged(float howFar) {
                float updatedValue;
                // Inverse of the progress formula. Example: howFar 0.75, offset 0.5, range 20
                // gives 5; a plain spec with maxValue 10 and howFar 0.3 gives 3.
                updatedValue=value = (howFar-offset)*range;
                textUpdater.onResult(editText, updatedValue);
                if (iChangeListener != null) {
                    // Every seekbar move reports the current value; onDragEnd is sent only when
                    // tracking stops.
                    iChangeListener.onValueChanged(value / scale);
                }
                    if(descListener!=null){
                        String desc = descListener.Func1(value);
                        descText.setText(desc);
                    }
            }

            @Override
            public void onStartTracking() {
                    if (iChangeListener != null) {
                        iChangeListener.onDragStart();
                    }

            }

            @Override
            public void onStopTracking(float howFar) {
                float updatedValue;
                // Recomputed from the final thumb position, so onDragEnd receives where the drag
                // stopped.
                updatedValue=value = (howFar-offset)*range;

                textUpdater.onResult(editText, updatedValue);
                   if (iChangeListener != null) {
                        iChangeListener.onDragEnd(value / scale);
                    }
                    if(descListener!=null){
                        String desc = descListener.Func1(value);
                        descText.setText(desc);
                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                editText.setNumKeyboard(b);
                if (b) {
                    // Selecting all lets the first keystroke replace the old number.
                    editText.selectAll();
                } else {
                    // Losing focus commits the text and hides the keyboard.
                    applyEditText(true);
                }
            }
        });


    }


    public Predicate<Float, TextView> textParser = new Predicate<Float, TextView>() {
        @Override
        public Float Func1(TextView textView) {
            String ss = textView.getText().toString();
            // NumberFormat's default instance shows at most three fraction digits, so a value of
            // 1.23456 displays as "1.235". Returning value itself keeps 1.23456 instead of 1.235,
            // and applyEditText then sees no change.
            if (ss.equals(formatValue(value))) {
                return value;
            } else {
                // An empty field is read as 0.
                if (TextUtils.isEmpty(ss)) ss = "0";
                // property.minValue is passed as the fallback for text that does not parse, so a
                // spec must be set before editing.
                return AppUtils.parseFloatOrDefault(ss, property.minValue);
            }

        }
    };
    public ResultCallback<TextView, Float> textUpdater = new ResultCallback<TextView, Float>() {
        @Override
        public void onResult(TextView textView, Float value) {
            textView.setText(formatValue(value));
        }
    };

    /**
     * Uses the default locale with grouping off, so 1234.5 is written as "1234.5" without
     * thousands separators. The same string is compared in textParser.
     */
    public final String formatValue(float value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        return format.format(value);
    }
    public OnTouchListener reduceAddTouchListener = new OnTouchListener() {
        Timer timer;
        // True between presses; it limits onDragStart to the first press after a release.
        boolean ready = true;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touching = true;
                // Message code 0 means decrease and 1 means increase; handler dispatches on these
                // codes.
                int message = 0;
                if (view.equals(reduceButton)) {
                    Log.d("","");
                    message = 0;
                    if (ready && iChangeListener != null) {
                        iChangeListener.onDragStart();
                    }

                } else if (view.equals(addButton)) {
                    message = 1;
                    if (ready && iChangeListener != null) {
                        iChangeListener.onDragStart();
                    }
                }
                ready = false;

                final int msg = message;
                // The first step runs at once. The timer then repeats the same message after 500
                // ms and every 50 ms from its own thread, and handler runs each step on its looper
                // thread.
                handler.sendEmptyMessage(message);
                // Cancels any earlier timer, so two repeat streams never run at once.
                if (timer != null) {
                    timer.cancel();
                }
                // keep stepping while the button is held
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(msg);
                    }
                }, 500, 50);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Re-arms ready so the next press sends onDragStart again.
                ready = true;

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (iChangeListener != null) {
                    // Closes the press with the final, possibly clamped, value.
                    iChangeListener.onDragEnd(value / scale);
                }
            }
            // Every event is consumed, so the buttons never receive ordinary click handling.
            return true;
        }
    };

    /**
     * One plus step. Example: an integer spec with maxValue 10 at value 10 and step 1 becomes 11,
     * then 10 after clamping.
     */
    public void increase(){
        value = stepFunction.apply(value, true);
        // Clamped, so holding a button stops the value at the seekbar's ends.
        updateValue(true, true);
        if (iChangeListener != null) {
            iChangeListener.onValueChanged(value / scale);
        }
        if (descListener!=null){
            String desc = descListener.Func1(value);
            descText.setText(desc);
        }
    }

    /**
     * Mirror of increase. Example: an integer spec with maxValue 10 at -10 steps to -11 and is
     * clamped back to -10; a plain spec stops at 0.
     */
    public void decrease(){
        value = stepFunction.apply(value, false);
        updateValue(true, true);
        if (iChangeListener != null) {
            iChangeListener.onValueChanged(value / scale);
        }

        if (descListener!=null){
            String desc = descListener.Func1(value);
            descText.setText(desc);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    decrease();
                    // Drops further queued messages with the same code, so repeats that piled up
                    // on a busy thread don't run as a burst of steps, including after release.
                    removeMessages(msg.what);
                    break;
                case 1:
                    increase();
                    removeMessages(msg.what);
                    break;
            }
        }
    };
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.hide_bt){
                // A click hide listener takes priority; otherwise the panel asks the owner's
                // settings to hide it. With neither set, the click does nothing.
                if(clickHideListener!=null){
                    clickHideListener.onHide();
                }else if(owner!=null){
                    owner.getSettings().hideView(EditOnePropertiesLayout.this);
                }
            }
        }
    };

    /**
     * update value to seekBar and value text
     */
    public final void updateValue(boolean limit, boolean updateText){
        // Reads property.integerValue, so a spec must be set first. Bounds are ±range/2, which is
        // ±maxValue, for integer specs and 0..range for others; limit clamps value itself, not
        // only the seekbar.
        float maxValue;
        float minValue;
        if(property.integerValue){
            maxValue=range/2;
            minValue = -range/2;
        }else {
            maxValue=range;
            minValue=0;
        }
        if(limit){
            if(value>maxValue){
                value = maxValue;
            }
            if(value<minValue){
                value = minValue;
            }
        }
        // Example: an integer spec with maxValue 10 (range 20) and value -5 gives -5 / 20 + 0.5 =
        // 0.25.
        float progress = value/range+offset;

        if(updateText){
            // Skipped after typed input so the field keeps exactly what the user entered.
            textUpdater.onResult(editText, value);
        }
        seekBar.setProgress(progress, false);
    }

    /**
     * Moves text, seekbar and description without clamping and without notifying iChangeListener.
     */
    public void setValue(float v){
        value = v;
        textUpdater.onResult(editText, value);
        seekBar.setProgress((value/range)+offset, false);
        if (descListener!=null){
            String desc = descListener.Func1(value);
            descText.setText(desc);
        }
    }

    public void setValue(float v, boolean callListener){
        value = v;
        textUpdater.onResult(editText, value);
        seekBar.setProgress((value/range)+offset, false);
        if (descListener!=null){
            String desc = descListener.Func1(value);
            descText.setText(desc);
        }
        // With callListener, the new value is reported as a whole drag (start, change, end), like
        // a typed edit.
        if (callListener){
            if (iChangeListener != null) {
                iChangeListener.onDragStart();
                iChangeListener.onValueChanged(value / scale);
                iChangeListener.onDragEnd(value / scale);
            }
        }
    }


    public void setValue(int v){
        // Widens the int and uses the silent float overload.
        setValue((float)v);
    }

    public void setiChangeListener(ValueChangeListener iChangeListener) {
        this.iChangeListener = iChangeListener;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean active){

    }

    @Override
    public void onDestroy() {
        // Clears edit-text focus before the close listener is told the panel is gone.
        BackEditText.clearEditTextFocus(this);
        if(onCloseListener!=null){
            onCloseListener.onHide();
        }
    }



    @Override
    public void onResume() {

    }



    @Override
    public boolean isReadyToPop() {
        // Always allows the stack to pop this screen.
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Object getIdentifier() {
        // No identifier, so the screen is not keyed.
        return null;
    }

    public void setResetToDefaultVisible(boolean showResetButton){
        if(showResetButton){
            resetToDefaultButton.setVisibility(VISIBLE);
        }else {
            resetToDefaultButton.setVisibility(GONE);
        }
    }

    public void setHideButtonVisible(boolean visible) {
        if (visible){
            hideButton.setVisibility(VISIBLE);
        }else {
            hideButton.setVisibility(GONE);
        }
    }

    public CompoundButton.OnCheckedChangeListener get3DImageEdgeCallback (){
        return imageEdgeCallback;
    }


    public void setDescListener(Predicate<String, Float> descListener) {
        this.descListener = descListener;
    }

    public void setOnClickHideListener(HideListener onClickHideListener){
        clickHideListener = onClickHideListener;
    }

    /**
     * Sets the same mapping as the constructors and also updates seekbar centering and the labels.
     * Unlike init, it resets scale to 1 for a non-percent unit. The seekbar and text are not
     * moved, so follow it with setValue.
     */
    public void setProperty(EditPropertySpec property) {
        this.property = property;
        if (property!=null) {
            seekBar.setHasCenter(property.integerValue);
            if (property.integerValue) {
                offset = 0.5f;
                range = 2 * property.maxValue;
            } else {
                offset = 0;
                range = property.maxValue;
            }


            // The name and unit labels were locals in init, so they are looked up again here.
            TextView textView = (TextView) findViewById(R.id.title_text);
            final TextView nameText = (TextView) findViewById(R.id.properties_name);
            final TextView unitText = (TextView) findViewById(R.id.properties_unit);
            textView.setText(property.title);
            nameText.setText(property.subtitle);
            unitText.setText(property.unit);

            if (property.unit.equals("%")&&property.enabled) {
                scale = 100f;
            } else {
                scale = 1f;
            }
            step=property.scale;
            EditTwoPropertiesLayout.styleDegreeLabels(new ArrayList<TextView>() {
                {
                    add(unitText);
                }
            },getContext());
        }
    }
}
