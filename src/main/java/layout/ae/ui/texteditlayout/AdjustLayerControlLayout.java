/*
 * Builds a panel for picking a whole number from 0 to maxValue, or a select-all state, for an
 * adjustment layer, and keeps a seek bar, a text field and a range label in step. The seek bar
 * works in fractions from 0 to 1 that are scaled by maxValue. The text field commits its number
 * only when it loses focus, after which clampAndRefresh clamps it and moves the bar. Each user
 * change is reported through ValueChangeListener, with onChangeStart first and -1 standing for
 * select-all, while setValue and setCurrentValue load outside state without calling the listener.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import layout.common.BackEditText;
import layout.maker.myseekbar.MySeekBar2;

import app.util2.AppUtils;

import app.async.HideListener;

/**
 * 调节图层显示范围
 */
public class AdjustLayerControlLayout extends FrameLayout implements ViewStack.Screen {
    /**
     * Layer whose range is shown by refreshRangeText; the AttributeSet constructors never set it,
     * so refreshRangeText then shows "[0-0]".
     */
    public AdjustmentLayer layer;
    public HideListener hideListener;
    public TextView rangeText;
    public BackEditText editText;
    public MySeekBar2 seekBar;

    /**
     * Sets layer before initViews so the refreshRangeText call at the end of setup already sees
     * it.
     */
    public AdjustLayerControlLayout(Context context, AdjustmentLayer layer) {
        super(context);
        this.layer = layer;
        initViews();
    }

    private void initViews() {
        // Inflation must come first; the findViewById calls below return null until the layout is
        // attached to this view.
        inflate(getContext(), R.layout.video_editor_adjust_layer_control_layout,this);
        rangeText = findViewById(R.id.layerrange);
        initControls();
        // getButtons returns a new empty list here, so this loop attaches buttonClickListener only
        // where getButtons is overridden.
        List<View> buttons = this.getButtons();
        for (View button : buttons) {
            button.setOnClickListener(buttonClickListener);
        }
        refreshRangeText();
    }

    public void initControls() {
        editText = findViewById(R.id.edit_text);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setHasCenter(false);
        // Field initializers have already run, so this shows 0 until setValue or setCurrentValue
        // updates it.
        editText.setText(currentValue + "");
        selectAllButton = findViewById(R.id.select_all);
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all disables both inputs while on; currentValue is kept, so turning it
                // off restores and reports the previous number.
                selectAll=!selectAll;
                selectAllButton.setSelected(selectAll);
                if (selectAll) {
                   editText.setEnabled(false);
                    seekBar.setEnabled(false);
                }else {
                    editText.setEnabled(true);
                    seekBar.setEnabled(true);
                }
                if (changeListener!=null) {
                    changeListener.onChangeStart();
                    if (selectAll) {
                        // -1 reports select-all; setCurrentValue turns -1 back into maxValue with
                        // selectAll set, so a listener can pass it straight back.
                        changeListener.onValueChanged(-1);
                    }else {
                        changeListener.onValueChanged(currentValue);
                    }

                }
                refreshRangeText();
            }
        });
        seekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float value) {
                // The bar reports a fraction that is scaled and truncated, e.g. 0.37 with maxValue
                // 20 gives 7.4, stored as 7.
                currentValue = (int) (value * maxValue);
                editText.setText(currentValue + "");
                if (changeListener!=null) {

                    // On release the value goes to onValueChanged, while during the drag each step
                    // goes to onValueCommitted instead.
                    changeListener.onValueChanged(currentValue);
                }
                refreshRangeText();
            }

            @Override
            public void onStartTracking() {
                if (changeListener!=null) {
                    changeListener.onChangeStart();
                }
            }



            @Override
            public void onProgressChanged(float value) {
                currentValue = (int) (value * maxValue);
                editText.setText(currentValue + "");
                if (changeListener!=null) {
                    changeListener.onValueCommitted(currentValue);
                }
                refreshRangeText();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing focus makes the focus listener below commit the typed value, so
                // pressing Done and losing focus share one path.
                if (getFocusedChild() != null) {
                    getFocusedChild().clearFocus();
                }
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                return true;
            }
        });

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setBackListener(new BackEditText.OnBackListener() {
            @Override
            public void onBack(TextView v) {
                // Back also clears focus, which commits the typed text just as Done does.
                if (getFocusedChild() != null) {
                    getFocusedChild().clearFocus();
                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Selecting the text on focus lets typing replace the old number.
                    editText.selectAll();
                } else {
                    // Losing focus commits the typed text; an empty field counts as 0, clamped
                    // before the listener receives it.
                    String numText = editText.getText().toString();
                    if (TextUtils.isEmpty(numText)) {
                        numText = "0";
                    }

                   // The parsed number is not range-checked yet; refreshLayout clamps it, e.g. 35
                   // with maxValue 20 becomes 20 and the bar goes to 1.0, before the listener sees
                   // it.
                   currentValue = AppUtils.parseIntOrZero(numText);
                    refreshLayout(AdjustLayerControlLayout.this);
                    if (changeListener!=null) {
                        // Unlike the seek bar, which splits these calls across drag and release, a
                        // typed value fires start, commit and change together.
                        changeListener.onChangeStart();
                        changeListener.onValueCommitted(currentValue);
                        changeListener.onValueChanged(currentValue);
                    }

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                }
            }
        });
    }


    public static void refreshLayout(AdjustLayerControlLayout layout) {
        layout.clampAndRefresh();
    }

    public ValueChangeListener changeListener;
    /**
     * maxValue scales the bar's 0 to 1 fraction; setValue replaces a zero or negative maximum with
     * 20.
     */
    public int maxValue = 20;
    public int currentValue = 0;

    public ImageView selectAllButton;
    public boolean selectAll = false;

    public final void clampAndRefresh() {//当前值不得大于最大值
        // Clamps into 0 to maxValue, then updates text, bar and label without calling the
        // listener; the bar gets the value divided by maxValue, e.g. 5 of 20 gives 0.25.
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }
        if (currentValue < 0) {
            currentValue = 0;
        }
        editText.setText(currentValue + "");
        seekBar.setProgress(currentValue * 1f / maxValue, false);
        refreshRangeText();
    }

    public void setiChangeListener(ValueChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * isFolder sets select-all and greys out the inputs; the value itself is not clamped and the
     * range label is not refreshed.
     */
    public void setValue(int cv, int maxValue, boolean isFolder) {
        this.currentValue = cv;
        this.maxValue = maxValue;
        // A zero or negative maximum falls back to 20, so the progress division below never runs
        // with a zero maxValue.
        if (maxValue <= 0) {
            this.maxValue = 20;
        }

        this.selectAll = isFolder;
        selectAllButton.setSelected(isFolder);
        if (isFolder) {
            editText.setEnabled(false);
            editText.setTextColor(Color.GRAY);
            seekBar.setEnabled(false);
        } else {
            editText.setEnabled(true);
            editText.setTextColor(getResources().getColor(R.color.trans_white_200));
            seekBar.setEnabled(true);
        }
        editText.setText(currentValue + "");
        float progress = this.maxValue == 0 ? 0 : currentValue * 1f / this.maxValue;
        seekBar.setProgress(progress, false);
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            }
        }
    };

    public List<View> getButtons() {
        return new ArrayList<>();
    }

    public interface ValueChangeListener {
        void onChangeStart();

        void onValueChanged(int value);
        void onValueCommitted(int value);
    }

    public void setCurrentValue(int currentValue) {
        // -1, the marker sent by the select-all button, is shown as the full maxValue with both
        // inputs disabled.
        if (currentValue==-1) {
            this.currentValue = maxValue;

            selectAll = true;

        }else {
            this.currentValue = currentValue;
            selectAll = false;

        }
        selectAllButton.setSelected(selectAll);
        if (selectAll) {
            editText.setEnabled(false);
            editText.setTextColor(Color.GRAY);

            seekBar.setEnabled(false);
        } else {
            editText.setEnabled(true);
            editText.setTextColor(getResources().getColor(R.color.trans_white_200));

            seekBar.setEnabled(true);
        }
        // this.currentValue is needed because the parameter shadows the field and would still be
        // -1 in the select-all case.
        editText.setText(this.currentValue + "");
        float progress = maxValue == 0 ? 0 : this.currentValue * 1f / maxValue;
        seekBar.setProgress(progress, false);
    }

    public AdjustLayerControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AdjustLayerControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setActive(boolean b) {
        // The range label is rebuilt on each activation change, whichever way the flag goes.
        refreshRangeText();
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
    public Object getIdentifier() {
        return null;
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.MATCH_PARENT;
    }

    public void refreshRangeText() {
        // A missing layer or a ga() of 0 shows "[0-0]" without touching the composition.
        if (layer == null || layer.ga() == 0) {
            rangeText.setText("[0-0]");
            return;
        }

        Layer first = layer.getComposition().getRootModel().jc(layer);
        Layer last = layer.getComposition().getRootModel().pc(layer);

        // When only one of jc and pc gives a layer, it is used for both ends, so the label shows
        // one position twice.
        if (last == null) {
            last = first;
        }
        if (first == null) {
            first = last;
        }

        if (first != null && last != null) {
            int total = layer.getComposition().getRootModel().getLayerCount();
            // Positions are reversed against the total, e.g. total 10 and getIndexInParent() 3 give 7.
            int counter1 = total - first.getIndexInParent();
            int counter2 = total - last.getIndexInParent();
            // The label puts last before first, e.g. total 12, first at index 4 and last at index
            // 9 gives "[3-8]".
            rangeText.setText(String.format("[%d-%d]", counter2, counter1));
        }

    }
}
