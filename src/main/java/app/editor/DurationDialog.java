/*
 * Edits one duration, held in time as a frame count, through two views of it: fields for minutes,
 * seconds and milliseconds, and a single frame field. show adds the fragment to the back stack.
 * onCreateView inflates the layout and calls bindViews, which fills every field from time and
 * attaches the text watchers; setupListeners then wires the buttons and fields. An edit on either
 * side updates time and rewrites the other side with that side's watcher detached, so the rewrite
 * does not echo back. OK passes time multiplied by frameRate to the callback and pops the back
 * stack, and a global layout listener repositions the dialog when the soft keypad height changes.
 */
package app.editor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import app.callback.ActionCallback;

import layout.common.BackEditText;
import layout.common.SquareLayout;

import fragments.FragmentCallbacks;

public class DurationDialog extends Fragment implements FragmentCallbacks {
    public TextView cancelView;
    public TextView okView;
    public BackEditText minField;
    public BackEditText secField;
    public BackEditText msField;
    public BackEditText frameField;
    public String title;
    public TextView titleView;
    public float frameRate;// milliseconds per frame
    public long time;// frame count
    /**
     * Last positive keypad height seen at or below keyboardThreshold; it is subtracted from larger
     * keypad heights to get the bottom margin.
     */
    public int keyboardHeight;

    public boolean showFrameNumbers = true;
    public ActionCallback<Double> callback;
    public FragmentActivity activity;
    /**
     * Starts as a dp value and is converted to pixels in onCreateView before the layout listener
     * compares measured heights against it.
     */
    public int keyboardThreshold = 100;
    public final String TAG = "Edit_Time_Fragment";
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * -1 never equals a measured height, so the first layout pass always applies the layout rules.
     */
    private int lastKeypadHeight = -1;

    /**
     * Only stores the values on fields; frameRate keeps its default of 0 until show sets it.
     */
    public static DurationDialog newInstance(FragmentActivity activity, long time, boolean showFrameNumbers, ActionCallback callback) {
        DurationDialog fragment = new DurationDialog();
        fragment.activity = activity;
        fragment.time = time;
        fragment.callback = callback;
        fragment.showFrameNumbers = showFrameNumbers;
        return fragment;
    }

    /**
     * Builds a new list on every call in the order minutes, seconds, milliseconds, frame;
     * updateTimeFields skips the last one by identity.
     */
    public List<BackEditText> getEditTexts() {
        List<BackEditText> editTexts = new ArrayList<>();
        editTexts.add(minField);
        editTexts.add(secField);
        editTexts.add(msField);
        editTexts.add(frameField);
        return editTexts;
    }



    /**
     * Multiplies the frame count by frameRate without rounding, e.g. 30 frames at 33.33 gives
     * 999.9.
     */
    public double getScaledTime() {
        double scaled = (double) time * frameRate;
        return scaled;
    }

    public void setupListeners() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When activity is null nothing happens, so the dialog stays open.
                if (activity != null) {
                    // Any failure while hiding the keyboard, such as a null context or view, is
                    // ignored.
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    } catch (Exception ex) {

                    }
                    // Clearing focus fires the focused field's focus listener, which reads the
                    // time fields once more before the fragment is popped.
                    for (BackEditText editView : getEditTexts()) {
                        editView.clearFocus();
                    }
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot send the value twice; nothing in this
                // class enables it again.
                okView.setClickable(false);
                if (callback != null) {
                    // Reads the time fields, then rewrites the frame field and redraws the time
                    // fields from the resulting frame count, so the value sent matches what the
                    // fields now show.
                    readTimeFromFields();
                    syncFrameField(DurationDialog.this);
                    syncTimeFields(DurationDialog.this);
                    double scaledTime = getScaledTime();
                    AppLogger.debug(TAG, "set time to %f", scaledTime);
                    callback.doAction(scaledTime);
                }

                // The keyboard is hidden and the dialog popped even when there is no callback.
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } catch (Exception ex) {
                    AppLogger.error(TAG, ex);
                }
                for (BackEditText editView : getEditTexts()) {
                    editView.clearFocus();
                }
                if (activity != null) {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });


        for (BackEditText editText : getEditTexts()) {
            // Done on the keypad only drops focus, which runs the focus listener below; returning
            // true marks the action as handled.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                    view.clearFocus();
                    return true;
                }
            });
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The back key in a field also just drops focus instead of closing the dialog.
            editText.setBackListener(new BackEditText.OnBackListener() {
                @Override
                public void onBack(TextView view) {
                    view.clearFocus();
                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    try {
                        // Selecting everything on focus lets new typing replace the whole value.
                        if(hasFocus){
                            editText.selectAll();
                        }else{
                            // Losing focus commits the time fields into time; the frame field is
                            // rewritten by minWatcher when the text actually changed.
                            readTimeFromFields();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        AppLogger.error("edittime", ex);
                    }
                }
            });
        }

    }

    /**
     * Both static helpers only delegate to the instance methods.
     */
    public static void syncTimeFields(DurationDialog dialog) {
        dialog.updateTimeFields();
    }

    public static void syncFrameField(DurationDialog dialog) {
        dialog.updateFrameField();
    }

    /**
     * Must run after inflation and before setupListeners, which uses the views found here.
     */
    public void bindViews(View view) {
        cancelView = view.findViewById(R.id.text_cancel);
        okView = view.findViewById(R.id.text_ok);
        minField = view.findViewById(R.id.text_min);
        secField = view.findViewById(R.id.text_sec);
        msField = view.findViewById(R.id.text_ms);
        frameField = view.findViewById(R.id.editTextNumber);
        titleView = view.findViewById(R.id.title);
        if (title != null) {
            titleView.setText(title);
        }
        // The label reads as a frame number or a frame count depending on showFrameNumbers.
        TextView textView = view.findViewById(R.id.textView156);
        if (showFrameNumbers) {
            textView.setText(R.string.frameno);
        } else {
            textView.setText(R.string.framecount);
        }

        // Fills the fields from time and attaches minWatcher and frameWatcher for the first time;
        // frameRate must already be set, or every time field shows zero.
        updateTimeFields();
        updateFrameField();


        RelativeLayout fragmentLayout = view.findViewById(R.id.fragment_ly);
        SquareLayout dialogLayout = view.findViewById(R.id.dialog);

        // Reset so a newly created view also gets a first pass.
        lastKeypadHeight = -1;
        fragmentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass until the view is destroyed, but only acts when the
                // keypad height has changed since the last pass.

                Rect r = new Rect();
                fragmentLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = fragmentLayout.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight == lastKeypadHeight) return;
                lastKeypadHeight = keypadHeight;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
                // Example: a root height of 2000 and a visible frame 1200 tall give keypadHeight
                // 800; with keyboardHeight 100, the dialog is pinned to the bottom with a 700
                // pixel margin.
                if (keypadHeight > keyboardThreshold) {
                    int diff = keypadHeight - keyboardHeight;
                    lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.bottomMargin = diff;
                    dialogLayout.setLayoutParams(lp);
                } else {
                    // Heights at or below the threshold recentre the dialog, and a positive one
                    // becomes the baseline that later margins subtract.
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    dialogLayout.setLayoutParams(lp);
                    if(keypadHeight>0){
                        keyboardHeight = keypadHeight;
                    }
                }
            }
        });
    }

    public void readTimeFromFields() {
        String min, sec, milli;
        min = minField.getText().toString();
        sec = secField.getText().toString();
        milli = msField.getText().toString();
        // Blank text is replaced before parsing, so each empty field counts as 0.
        if (TextUtils.isEmpty(min)) min = "0";
        if (TextUtils.isEmpty(sec)) sec = "0";
        if (TextUtils.isEmpty(milli)) milli = "0";
        int m = AppUtils.parseIntOrZero(min);
        int s = AppUtils.parseIntOrZero(sec);
        int ms = AppUtils.parseIntOrZero(milli);
        // Sum in milliseconds, e.g. 1 min 2 s 500 ms gives 62500. The next line replaces it with
        // Layer.nearestFrameIndex of that sum and frameRate.
        time = m * 1000 * 60 + s * 1000 + ms;
        time = (long) Layer.nearestFrameIndex(time, frameRate);
    }

    /**
     * Puts the frame field straight into time as a frame count and clamps negatives to 0;
     * frameRate is used only in the log line.
     */
    public void readFrameField() {
        String frame;
        frame = frameField.getText().toString();
        time = AppUtils.parseIntOrZero(frame);
        if (time < 0) time = 0;
        AppLogger.debug(TAG, "mTime:%f,frame:%d,onEditDone", time * frameRate, time);
    }

    /**
     * Shared by the minutes, seconds and milliseconds fields; any edit to them recomputes time and
     * rewrites the frame field.
     */
    public TextWatcher minWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            // The work goes through ThreadPools.postOnMain rather than running inline;
            // updateFrameField detaches frameWatcher, so the rewrite does not start frameWatcher.
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    readTimeFromFields();
                    syncFrameField(DurationDialog.this);
                }
            });

        }
    };
    /**
     * An edit to the frame field sets time directly and rewrites the three time fields with
     * minWatcher detached.
     */
    public TextWatcher frameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    readFrameField();
                    syncTimeFields(DurationDialog.this);
                }
            });

        }
    };

    /**
     * Detaching frameWatcher around setText stops the rewrite from running readFrameField and
     * syncTimeFields again.
     */
    public final void updateFrameField() {
        frameField.removeTextChangedListener(frameWatcher);
        frameField.setText(Long.toString(time));
        frameField.addTextChangedListener(frameWatcher);
    }

    public final void updateTimeFields() {


        // minWatcher is detached from the three time fields while they are rewritten; otherwise
        // each setText would post a read while the other fields still hold old text.
        for (BackEditText editText : getEditTexts()) {
            if (editText != frameField) {
                editText.removeTextChangedListener(minWatcher);
            }
        }
        double oldTime = getScaledTime();
        // Rounds to one decimal half up, e.g. 999.96 becomes 1000.0 and is then shown as 1 second
        // and 0 milliseconds.
        oldTime = new BigDecimal(oldTime).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        AppLogger.debug(TAG, "oldtime:%f,scaled:%f", getScaledTime(), oldTime);

        java.text.Format formatter = new DecimalFormat("00");
        // Example: 62500 gives seconds 62, so min 1 and sec 2 show as 01 and 02; minutes above 99
        // print with more digits.
        int seconds = (int) (oldTime / 1000);
        int sec = seconds % 60;
        int min = seconds / 60;
        minField.setText(formatter.format(min));
        secField.setText(formatter.format(sec));
        formatter = new DecimalFormat("000");

        // The remainder is truncated, e.g. 1234.5 shows as 234.
        int millis = (int) (oldTime % 1000);
        msField.setText(formatter.format(millis));
        for (BackEditText editText : getEditTexts()) {
            if (editText != frameField) {
                editText.addTextChangedListener(minWatcher);
            }
        }

    }

    /**
     * Returns null and adds nothing when activity is null. The time argument goes through
     * Layer.nearestFrameIndex with frameRate as passed; a non-positive frameRate is replaced by 10
     * on the fragment only after that.
     */
    public static DurationDialog show(FragmentActivity activity, int parentId, float frameRate, boolean showFrameNumber, double time, ActionCallback<Double> callback) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            DurationDialog fragment = DurationDialog.newInstance(activity, (long) Layer.nearestFrameIndex(time, frameRate), showFrameNumber, callback);
            // The timestamp suffix gives each dialog its own tag, used for both the fragment and
            // its back stack entry.
            String tag = "InputTextFragment" + System.currentTimeMillis();
            fragment.frameRate = frameRate <= 0 ? 10 : frameRate;
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                    ).add(parentId,
                            fragment, tag).addToBackStack(tag).commit();
            return fragment;
        }
        return null;
    }

    /**
     * Before the view exists the title is only stored, and bindViews applies it.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }


    @Override
    public void onDestroyView() {
        // The view is already detached here, so the listener is removed from the window's
        // observer, which it joined when the view was attached.
        if (layoutListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_time_dialog, container, false);
        // Converted before bindViews registers the layout listener, so the listener compares
        // pixels with pixels.
        keyboardThreshold = AppUtils.dpToPxWithContext(keyboardThreshold, getContext());

        bindViews(view);
        setupListeners();

        return view;
    }
}
