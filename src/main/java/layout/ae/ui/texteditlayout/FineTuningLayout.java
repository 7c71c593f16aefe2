/*
 * Provides a panel with three tabs (translate, rotate, scale), each holding seekbar-plus-text
 * controls that edit an object's position, rotation and scale, and forwards every edit to a
 * ValueChangeListener. Construction inflates the layout and wires the seekbars, and the 3D flag
 * decides whether the Z translation, Z scale and X/Y rotation bars are set up or hidden. The
 * current translation, rotation and scale live in public fields. The seekbar callbacks, the set*
 * methods and the getters all share these fields: drags update them and report start, changed and
 * end events, while set* methods write both the fields and the bars. Scale is stored multiplied by
 * 100 and divided back when reported, and a proportion lock makes a drag on one scale axis rescale
 * the other axes by the same factor.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.List;

import app.async.HideListener;
import app.ui.FloatFormatUtil;
import app.util2.AppLogger;
import layout.ae.ui.animationassistlayout.FloatFormat;
import layout.common.BackEditText;
import layout.common.SeekbarWithTitleAndEditText;
import layout.maker.myseekbar.MySeekBar;

/**
 * Also acts as a ViewStack screen that returns itself as its view, always allows popping, and
 * clears edit text focus when destroyed.
 */
public class FineTuningLayout extends FrameLayout implements ViewStack.Screen {

    public TextView translateText;
    public TextView rotateText;
    public TextView scaleText;

    /**
     * Constraint groups holding each tab's controls; exactly one is made visible by the show*
     * methods.
     */
    public Group translateLayout, rotateContainer, scaleLayout;

    /**
     * The Z translation, Z scale and X/Y rotation bars are only looked up when is3D is true, so in
     * 2D mode those fields stay null and every use of them is guarded by is3D.
     */
    public SeekbarWithTitleAndEditText posXSeekBar, posYSeekBar, posZSeekBar, rotateZSeekBar, rotateXSeekBar, rotateYSeekBar, widthScaleSeekBar, heightScaleSeekBar, scaleZSeekBar;
    public TextView titleView;

    public ImageView proportionLockButton;

    /**
     * Receives start, changed and end events for each kind of edit; it may be null, and every call
     * site checks for that.
     */
    public ValueChangeListener valueChangeListener;

    /**
     * Must be decided before initViews runs, because the 3D seekbars are only looked up and wired
     * there; only the first constructor sets it, so the layout-inflation constructors always build
     * a 2D panel.
     */
    public boolean is3D = false;

    /**
     * A single handler is shared by the hide button and the three tab labels and dispatches on the
     * clicked view's id; ids it does not match are ignored.
     */
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.hide_bt) {
                // The hide listener is optional, so a hide click with none set does nothing.
                if (hideListener != null) {
                    hideListener.onHide();
                }
            } else if (i == R.id.translate_text) {
                showTranslateControls();
            } else if (i == R.id.rotate_text) {
                showRotateControls();
            } else if (i == R.id.scale_text) {
                showScaleControls();
            }
        }
    };

    public ImageView hideButton;
    public HideListener hideListener;
    public MySize size;

    /**
     * Field initialisers have already set maxTransX/maxTransY to 1000, so the size-based limits
     * must be assigned before initViews, where setupPosSeekBars reads them as the seekbar ranges;
     * a 720x1280 size gives X within ±1440 and Y within ±2560, while maxTransZ keeps 1000.
     */
    public FineTuningLayout(Context context, MySize size, boolean is3D) {
        super(context);
        this.is3D = is3D;
        this.size = size;
        if (size != null) {
            maxTransX = size.width * 2;
            maxTransY = size.height * 2;
        }
        initViews();
    }

    /**
     * Used when the view is created from a layout file: no size and no 3D flag are given, so
     * translation ranges are ±1000 and only the 2D controls are wired.
     */
    public FineTuningLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public FineTuningLayout(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        initViews();
    }

    /**
     * The order matters: the seekbars must be found and configured before showTranslateControls,
     * which toggles their visibility, and the tab labels must be found before getButtons collects
     * them for the shared click handler.
     */
    private void initViews() {
        long start = System.currentTimeMillis();
        inflate(getContext(), R.layout.video_editor_fine_tuning_layout, this);
        // Logs how long inflation took, in milliseconds, through the error-level logger.
        AppLogger.error("FineTuningLayout", "inflate timeconsume:%d", (System.currentTimeMillis() - start));
        hideButton = findViewById(R.id.hide_bt);
        // This view resets whichever tab is currently selected (see resetValues).
        findViewById(R.id.textView189).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetValues();
            }
        });
        translateText = findViewById(R.id.translate_text);
        // The translate tab starts selected; showTranslateControls at the end of setup applies the
        // matching visibility as well.
        translateText.setSelected(true);
        rotateText = findViewById(R.id.rotate_text);
        scaleText = findViewById(R.id.scale_text);
        titleView = findViewById(R.id.title);

        translateLayout = findViewById(R.id.translate_layout);
        rotateContainer = findViewById(R.id.rotate_container);
        scaleLayout = findViewById(R.id.scale_layout);

        setupPosSeekBars();

        setupRotateSeekBars();


        setupScaleSeekBars();

        List<View> buttonList = getButtons();
        for (View v : buttonList) {
            v.setOnClickListener(clickListener);
        }
        showTranslateControls();
    }

    /**
     * Configures the text field inside a seekbar: decimal input is allowed, and the single
     * LengthFilter replaces any filters already set, so a rotation entry is cut at 7 characters
     * and a scale or translation entry at 10.
     */
    public final void limitInputLength(SeekbarWithTitleAndEditText seekbar, int maxLength) {
        BackEditText editText = seekbar.getFf().propertiesEdittext2;
        editText.setAllowDecimalOnVivo(true);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        View valueContainer = (View) editText.getParent();
        // Fixes the container of the text field at 58dp, converted to pixels for the current
        // display density.
        valueContainer.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58,
                getResources().getDisplayMetrics());
    }

    /**
     * The four views returned here are exactly those that receive clickListener in initViews.
     */
    public List<View> getButtons() {
        List<View> list = new ArrayList<View>();
        list.add(hideButton);
        list.add(translateText);
        list.add(rotateText);
        list.add(scaleText);
        return list;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Removes focus from any edit text inside this panel when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        BackEditText.clearEditTextFocus(this);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The screen asks to fill its parent's height.
     */
    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public Object getIdentifier() {
        return null;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void setActive(boolean b) {

    }

    public boolean isTranslateSelected() {
        return translateText.isSelected();
    }

    public boolean isRotateSelected() {
        return rotateText.isSelected();
    }

    public boolean isScaleSelected() {
        return scaleText.isSelected();
    }

    /**
     * Resets only the tab that is selected, checking scale first, then translate, then rotate;
     * since the show* methods select exactly one tab, only one branch runs. The listener gets a
     * full start, changed, end sequence, as if a drag had happened. For scale, the displayed 100,
     * 100, 100 is reported as 1, 1, 1.
     */
    public void resetValues() {
        if (isScaleSelected()) {
            setScaleValue(100, 100, 100);
            if (valueChangeListener != null) {
                valueChangeListener.onScaleStart();
                valueChangeListener.onScaleChanged(1, 1, 1);
                valueChangeListener.onScaleEnd(1, 1, 1);
            }
        } else if (isTranslateSelected()) {
            setTranslateValue(0, 0, 0);
            if (valueChangeListener != null) {
                valueChangeListener.onTranslateStart();
                valueChangeListener.onTranslateChanged(0, 0, 0);
                valueChangeListener.onTranslateEnd(0, 0, 0);
            }
        } else if (isRotateSelected()) {
            setRotateValue(0, 0, 0);
            if (valueChangeListener != null) {
                valueChangeListener.onRotateStart();
                valueChangeListener.onRotateChanged(0, 0, 0);
                valueChangeListener.onRotateEnd(0, 0, 0);

            }
        }
    }

    /**
     * The groups switch the tab content. The four per-axis bars are then set one by one: in 2D all
     * four stay hidden on every tab, while in 3D only the bar that belongs to this tab (Z scale)
     * is shown.
     */
    public void showScaleControls() {
        translateText.setSelected(false);
        rotateText.setSelected(false);
        scaleText.setSelected(true);
        translateLayout.setVisibility(GONE);
        rotateContainer.setVisibility(GONE);
        scaleLayout.setVisibility(VISIBLE);
        if (is3D) {
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
            findViewById(R.id.scale_z_seekbar).setVisibility(VISIBLE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);
        } else {
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);

        }
    }

    /**
     * In 3D, the X and Y rotation bars are shown alongside the Z rotation bar of the rotate group;
     * in 2D only the Z rotation remains.
     */
    public void showRotateControls() {
        translateText.setSelected(false);
        rotateText.setSelected(true);
        scaleText.setSelected(false);
        translateLayout.setVisibility(GONE);
        rotateContainer.setVisibility(VISIBLE);
        scaleLayout.setVisibility(GONE);
        if (is3D) {
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(VISIBLE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);
        }
    }

    /**
     * In 3D, the Z translation bar is shown with the X and Y bars; in 2D it stays hidden.
     */
    public void showTranslateControls() {
        translateText.setSelected(true);
        rotateText.setSelected(false);
        scaleText.setSelected(false);
        translateLayout.setVisibility(VISIBLE);
        rotateContainer.setVisibility(GONE);
        scaleLayout.setVisibility(GONE);
        if (is3D) {
            findViewById(R.id.pos_z_seekbar).setVisibility(VISIBLE);
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);
        } else {
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);
        }
    }

    public void setOnValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Last translation on each axis, reported to the listener as is, without scaling.
     */
    public float transX, transY, transZ;
    /**
     * Translation limits, used as a symmetric range of -max..max when the position seekbars are
     * configured.
     */
    public float maxTransX = 1000;
    public float maxTransY = 1000;
    public float maxTransZ = 1000;

    /**
     * Two-axis form; delegates with a Z translation of 0.
     */
    public void setTranslateValue(int transX, int transY) {
        this.setTranslateValue(transX, transY, 0);
    }

    public void setTranslate(Point3D point3D) {
        setTranslateValue(point3D.x, point3D.y, point3D.z);
    }

    /**
     * Stores the values and moves the bars. The Z bar is touched only in 3D, where posZSeekBar
     * exists, but transZ is stored in both modes and is included in every translate event.
     */
    public void setTranslateValue(float transX, float transY, float transZ) {
        this.transX = transX;
        this.transY = transY;
        this.transZ = transZ;
        posXSeekBar.setValue(transX);
        posYSeekBar.setValue(transY);
        if (is3D) {
            posZSeekBar.setValue(transZ);
        }
    }

    /**
     * Rotation about Z, kept in the -360..360 range of the rotate seekbars; X and Y rotation below
     * are only editable in 3D.
     */
    public float zRotation = 0;

    public float outXRotate = 0, outYRotate = 0;

    /**
     * Maps the point's x, y and z onto the X, Y and Z rotation.
     */
    public void setRotate(Point3D point3D) {
        setRotateValue(point3D.x, point3D.y, point3D.z);
    }

    /**
     * Sets only the Z rotation; the X and Y values are left as they are.
     */
    public void setRotateValue(float zRotation) {
        this.zRotation = zRotation;
        this.rotateZSeekBar.setValue(zRotation);
    }

    public void setRotateValue(int i) {
        this.zRotation = (float) i;
        this.rotateZSeekBar.setValue((float) i);
    }

    /**
     * All three rotations are stored, but the X and Y bars are only updated in 3D mode, where they
     * exist.
     */
    public void setRotateValue(float x, float y, float z) {
        this.zRotation = z;
        this.outXRotate = x;
        this.outYRotate = y;
        this.rotateZSeekBar.setValue(z);
        if (is3D) {
            this.rotateXSeekBar.setValue(x);
            this.rotateYSeekBar.setValue(y);
        }
    }

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * Starts true to match the lock button, which is selected in setupScaleSeekBars; the click
     * handler flips both together, so they stay in sync.
     */
    public boolean proportionLocked = true;

    /**
     * Width-to-height ratio of the stored scale, e.g. 150/100 gives 1.5; it is refreshed by the
     * setScaleValue methods and when the lock is switched on.
     */
    public float scaleRatio = 1;

    /**
     * Scale in percent on each axis, so 100 means a factor of 1; listeners and getters receive
     * these values divided by 100.
     */
    public float scaleX = 100, scaleY = 100, scaleZ = 100;

    /**
     * Scale seekbars span -800..800, i.e. factors from -8 to 8.
     */
    public float maxScale = 800;

    /**
     * Leaves scaleRatio unchanged when the height is 0, which avoids a division by zero.
     */
    public void setScaleValue(int x, int y) {
        scaleX = x;
        scaleY = y;
        if (scaleY != 0) {
            scaleRatio = scaleX / scaleY;
        }
        widthScaleSeekBar.setValue(x);
        heightScaleSeekBar.setValue(y);
    }

    public void setScaleValue(float x, float y) {
        scaleX = x;
        scaleY = y;
        if (y != 0) {
            scaleRatio = x / y;
        }
        widthScaleSeekBar.setValue(x);
        heightScaleSeekBar.setValue(y);
    }

    /**
     * Converts scale factors to the percent values the bars show, e.g. 1.5 becomes 150.
     */
    public void setRealScale(Point3D point3D) {
        setScaleValue(point3D.x * 100, point3D.y * 100, point3D.z * 100);
    }

    /**
     * 数值范围都是*100的
     */
    public void setScaleValue(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
        // A zero height keeps the previous ratio instead of dividing by zero.
        if (scaleY != 0) {
            scaleRatio = scaleX / scaleY;
        }
        widthScaleSeekBar.setValue(x);
        heightScaleSeekBar.setValue(y);
        if (is3D) {
            scaleZSeekBar.setValue(z);
        }
    }

    /**
     * Also used for the translation seekbars. When the entered text cannot be parsed, the current
     * seekbar value is passed to the parser for it to use.
     */
    public final void setupScaleSeekBar(SeekbarWithTitleAndEditText seekBar) {
        seekBar.setValueToText(FloatFormatUtil::format);
        seekBar.setTextToValue(v -> FloatFormatUtil.parse(v.getText().toString(), seekBar.getCurrentValue()));
        limitInputLength(seekBar, 10);
    }

    public void setupScaleSeekBars() {

        proportionLockButton = findViewById(R.id.proportion_lock_bt);
        proportionLockButton.setSelected(true);
        proportionLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the button's selection and the flag in the same step keeps the two from
                // drifting apart.
                proportionLockButton.setSelected(!proportionLockButton.isSelected());
                proportionLocked = !proportionLocked;
                // the ratio is only refreshed when the lock is switched on
                if (proportionLocked) {
                    if (scaleY != 0) {
                        scaleRatio = scaleX / scaleY;
                    } else {
                        // With a zero height there is no ratio to compute, so 0 is stored.
                        scaleRatio = 0;
                    }
                }
            }
        });
        widthScaleSeekBar = findViewById(R.id.width_scale_seekbar);
        widthScaleSeekBar.setHasCenter(true);
        // Step 0.1 on a -800..800 percent range, with a centre mark at zero.
        widthScaleSeekBar.setMinAndMaxValue(-maxScale, maxScale, 0.1f);

        heightScaleSeekBar = findViewById(R.id.height_scale_seekbar);
        heightScaleSeekBar.setHasCenter(true);
        heightScaleSeekBar.setMinAndMaxValue(-maxScale, maxScale, 0.1f);

        setupScaleSeekBar(widthScaleSeekBar);
        widthScaleSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float progress) {
                if (valueChangeListener != null) {
                    valueChangeListener.onScaleEnd(scaleX / 100, scaleY / 100, scaleZ / 100);
                }
            }

            @Override
            public void onStartTracking() {
                if (valueChangeListener != null) {
                    valueChangeListener.onScaleStart();
                }
            }

            // With the lock on, the other axes are multiplied by the same relative change; for
            // example, dragging width from 100 to 150 gives delta 1.5, so a height of 80 becomes
            // 120.
            @Override
            public void onProgressChanged(float progress) {
                // A value of exactly 0 becomes 0.0001 so that scaleX never becomes zero, which
                // keeps the proportions recoverable. For example, with width and height at 100,
                // dragging width to 0.0001 gives delta 0.000001 and height 0.0001; dragging back
                // to 100 gives delta 1000000 and height 100 again. A stored 0 would instead force
                // delta to 1 and leave height stuck at 0.
                if (progress == 0) {
                    progress = 0.0001f;
                }
                float delta;
                if (scaleX != 0) {
                    delta = progress / scaleX;
                } else {
                    // Only reached for a stored zero scale, for example one set through
                    // setScaleValue; a delta of 1 leaves the locked axes as they are.
                    delta = 1;
                }
                scaleX = progress;

                if (proportionLocked) {
                    // The other bars are moved to match. The Z bar exists and is updated only in
                    // 3D.
                    scaleY = scaleY * delta;
                    heightScaleSeekBar.setValue(scaleY);
                    if (is3D) {
                        scaleZ = scaleZ * delta;
                        scaleZSeekBar.setValue(scaleZ);
                    }
                }

                if (valueChangeListener != null) {
                    // Reports factors, not percent: 150, 120, 100 becomes 1.5, 1.2, 1.
                    valueChangeListener.onScaleChanged(scaleX / 100, scaleY / 100, scaleZ / 100);
                }
            }
        });

        setupScaleSeekBar(heightScaleSeekBar);
        heightScaleSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float progress) {
                if (valueChangeListener != null) {
                    valueChangeListener.onScaleEnd(scaleX / 100, scaleY / 100, scaleZ / 100);
                }
            }

            @Override
            public void onStartTracking() {
                if (valueChangeListener != null) {
                    valueChangeListener.onScaleStart();
                }
            }

            // Mirror of the width handler: height is the driving axis, and width (plus depth in
            // 3D) follows when the lock is on.
            @Override
            public void onProgressChanged(float progress) {
                // Replaced by a tiny nonzero value for the same reason as on the width bar, so a
                // locked ratio survives dragging through zero.
                if (progress == 0) {
                    progress = 0.0001f;
                }
                float delta;
                if (scaleY != 0) {
                    delta = progress / scaleY;
                } else {
                    delta = 1;
                }
                scaleY = progress;

                if (proportionLocked) {
                    scaleX = scaleX * delta;
                    widthScaleSeekBar.setValue(scaleX);
                    if (is3D) {
                        scaleZ = scaleZ * delta;
                        scaleZSeekBar.setValue(scaleZ);
                    }
                }
                if (valueChangeListener != null) {
                    valueChangeListener.onScaleChanged(scaleX / 100, scaleY / 100, scaleZ / 100);
                }
            }
        });

        if (is3D) {
            scaleZSeekBar = findViewById(R.id.scale_z_seekbar);
            scaleZSeekBar.setMinAndMaxValue(-maxScale, maxScale, 0.1f);
            scaleZSeekBar.setHasCenter(true);
            setupScaleSeekBar(scaleZSeekBar);
            scaleZSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
                @Override
                public void onStopTracking(float progress) {
                    if (valueChangeListener != null) {
                        valueChangeListener.onScaleEnd(scaleX / 100, scaleY / 100, scaleZ / 100);
                    }
                }

                @Override
                public void onStartTracking() {
                    if (valueChangeListener != null) {
                        valueChangeListener.onScaleStart();
                    }
                }

                // Depth drives the scale here, and with the lock on both width and height follow
                // by the same delta; for example, depth 100 to 200 doubles width and height.
                @Override
                public void onProgressChanged(float progress) {
                    if (progress == 0) {
                        progress = 0.0001f;
                    }
                    float delta;
                    if (scaleZ != 0) {
                        delta = progress / scaleZ;
                    } else {
                        delta = 1;
                    }
                    scaleZ = progress;
                    if (proportionLocked) {
                        scaleX = scaleX * delta;
                        scaleY = scaleY * delta;
                        widthScaleSeekBar.setValue(scaleX);
                        heightScaleSeekBar.setValue(scaleY);
                    }
                    if (valueChangeListener != null) {
                        valueChangeListener.onScaleChanged(scaleX / 100, scaleY / 100, scaleZ / 100);
                    }
                }
            });
        } else {
            // In 2D the depth scale bar is hidden and scaleZSeekBar stays null; scaleZ stays at
            // its stored value and is still reported in scale events.
            findViewById(R.id.scale_z_seekbar).setVisibility(GONE);
        }

    }

    /**
     * Shared rotation configuration: range -360..360 with step 0.01 and a centre mark, FloatFormat
     * for the text conversion, and at most 7 characters of input.
     */
    public final void setupRotateSeekBar(SeekbarWithTitleAndEditText rotateSeekBar) {
        rotateSeekBar.setHasCenter(true);
        rotateSeekBar.setMinAndMaxValue(-360, 360, 0.01f);
        rotateSeekBar.setValueToText(FloatFormat::formatValue);
        rotateSeekBar.setTextToValue(v -> FloatFormat.parseValue(v.getText().toString(), rotateSeekBar.getCurrentValue()));
        limitInputLength(rotateSeekBar, 7);
    }

    public void setupRotateSeekBars() {
        if (is3D) {
            rotateXSeekBar = findViewById(R.id.rotate_x_seekbar);
            setupRotateSeekBar(rotateXSeekBar);

            rotateYSeekBar = findViewById(R.id.rotate_y_seekbar);
            setupRotateSeekBar(rotateYSeekBar);

            // The X and Y rotation handlers follow the same pattern: the rounded value is stored
            // and written back to its own bar, and all three rotations are reported together.
            rotateXSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
                @Override
                public void onStopTracking(float progress) {
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateEnd(outXRotate, outYRotate, zRotation);
                    }
                }

                @Override
                public void onStartTracking() {
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateStart();
                    }
                }

                @Override
                public void onProgressChanged(float progress) {
                    // Rounding through FloatFormat.round2 means the stored and reported value
                    // equals what the bar is set to, not the raw drag position.
                    outXRotate = FloatFormat.round2(progress);
                    rotateXSeekBar.setValue(outXRotate);
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateChanged(outXRotate, outYRotate, zRotation);
                    }
                }
            });

            rotateYSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
                @Override
                public void onStopTracking(float progress) {
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateEnd(outXRotate, outYRotate, zRotation);
                    }
                }

                @Override
                public void onStartTracking() {
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateStart();
                    }
                }

                @Override
                public void onProgressChanged(float progress) {
                    outYRotate = FloatFormat.round2(progress);
                    rotateYSeekBar.setValue(outYRotate);
                    if (valueChangeListener != null) {
                        valueChangeListener.onRotateChanged(outXRotate, outYRotate, zRotation);
                    }
                }
            });
        } else {
            // The X and Y rotation bars are hidden and left unassigned in 2D, so outXRotate and
            // outYRotate keep their stored values in every rotate event.
            findViewById(R.id.rotate_x_seekbar).setVisibility(GONE);
            findViewById(R.id.rotate_y_seekbar).setVisibility(GONE);
        }

        // The Z rotation bar is wired in both modes, after the 3D-only bars.
        rotateZSeekBar = findViewById(R.id.rotat_z_seekbar);

        setupRotateSeekBar(rotateZSeekBar);

        rotateZSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float progress) {
                if (valueChangeListener != null) {
                    valueChangeListener.onRotateEnd(outXRotate, outYRotate, zRotation);
                }
            }

            @Override
            public void onStartTracking() {
                if (valueChangeListener != null) {
                    valueChangeListener.onRotateStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                // Rounded the same way as the X and Y rotations; the bar is set to the rounded
                // value so text and field agree.
                zRotation = FloatFormat.round2(progress);
                rotateZSeekBar.setValue(zRotation);

                if (valueChangeListener != null) {
                    valueChangeListener.onRotateChanged(outXRotate, outYRotate, zRotation);
                }
            }
        });

    }

    /**
     * Must run after the constructor sets maxTransX/maxTransY, because the ranges are read only
     * here; the translate text uses the scale text formatting with a step of 1.
     */
    public void setupPosSeekBars() {
        posXSeekBar = findViewById(R.id.pos_x_seekbar);
        posXSeekBar.setHasCenter(true);
        posXSeekBar.setMinAndMaxValue(-maxTransX, maxTransX, 1);
        setupScaleSeekBar(posXSeekBar);
        posXSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float progress) {
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateEnd(transX, transY, transZ);
                }
            }

            @Override
            public void onStartTracking() {
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateStart();
                }
            }

            // Only transX changes here; the listener still receives all three stored axes, so it
            // always sees a complete position.
            @Override
            public void onProgressChanged(float progress) {
                transX = progress;
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateChanged(transX, transY, transZ);
                }
            }
        });
        // Same wiring as X, with the range taken from maxTransY.
        posYSeekBar = findViewById(R.id.pos_y_seekbar);
        posYSeekBar.setHasCenter(true);
        posYSeekBar.setMinAndMaxValue(-maxTransY, maxTransY, 1);
        setupScaleSeekBar(posYSeekBar);
        posYSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
            @Override
            public void onStopTracking(float progress) {
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateEnd(transX, transY, transZ);
                }
            }

            @Override
            public void onStartTracking() {
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateStart();
                }
            }

            @Override
            public void onProgressChanged(float progress) {
                transY = progress;
                if (valueChangeListener != null) {
                    valueChangeListener.onTranslateChanged(transX, transY, transZ);
                }
            }
        });

        // The depth range comes from maxTransZ, which stays 1000 unless seteditViewSize ran before
        // this setup.
        if (is3D) {
            posZSeekBar = findViewById(R.id.pos_z_seekbar);
            posZSeekBar.setHasCenter(true);
            posZSeekBar.setMinAndMaxValue(-maxTransZ, maxTransZ, 1);
            setupScaleSeekBar(posZSeekBar);
            posZSeekBar.setValueChangeListener(new MySeekBar.MySeekBarListener() {
                @Override
                public void onStopTracking(float progress) {
                    if (valueChangeListener != null) {
                        valueChangeListener.onTranslateEnd(transX, transY, transZ);
                    }
                }

                @Override
                public void onStartTracking() {
                    if (valueChangeListener != null) {
                        valueChangeListener.onTranslateStart();
                    }
                }

                @Override
                public void onProgressChanged(float progress) {
                    transZ = progress;
                    if (valueChangeListener != null) {
                        valueChangeListener.onTranslateChanged(transX, transY, transZ);
                    }
                }
            });
        } else {
            // In 2D the depth bar is hidden; transZ keeps whatever was last set and is still
            // passed in translate events.
            findViewById(R.id.pos_z_seekbar).setVisibility(GONE);
        }

    }

    public float getTransX() {
        return transX;
    }

    public float getTransY() {
        return transY;
    }

    public float getZRotation() {
        return zRotation;
    }

    public float getOutXRotate() {
        return outXRotate;
    }

    public float getOutYRotate() {
        return outYRotate;
    }

    /**
     * Converts the stored percent to a factor, e.g. 150 returns 1.5; the Y and Z getters below do
     * the same.
     */
    public float getCurentScaleX() {
        return scaleX / 100;
    }

    public float getCurrentScaleY() {
        return scaleY / 100;
    }

    public float getCurrentScaleZ() {
        return scaleZ / 100;
    }

    /**
     * Stores the new limits only; the ranges already applied in setupPosSeekBars are not changed
     * by this method.
     */
    public void setMaxTranslateValue(int width, int height) {
        maxTransX = width;
        maxTransY = height;
    }

    /**
     * Sets limits of twice the size on each axis, with depth tied to the width, e.g. a width of
     * 500 gives ±1000 for both X and Z; a null size leaves the limits as they are.
     */
    public void seteditViewSize(MySize size) {
        this.size = size;
        if (size != null) {
            maxTransX = size.width * 2;
            maxTransY = size.height * 2;
            maxTransZ = size.width * 2;
        }
    }

    /**
     * Each kind of edit arrives as a start, any number of changed calls, and an end; translation
     * is reported in seekbar units, rotation as rounded values, and scale as factors where 1 means
     * 100 percent.
     */
    public interface ValueChangeListener {
        void onTranslateChanged(float progress, float progress1, float progress2);

        void onTranslateStart();

        void onScaleEnd(float scaleX, float scaleY, float scaleZ);

        void onRotateEnd(float rotationX, float rotationY, float rotationZ);

        void onTranslateEnd(float progress, float progress1, float progress2);

        void onScaleStart();

        void onRotateChanged(float rotationX, float rotationY, float rotationZ);

        void onScaleChanged(float scaleX, float scaleY, float scaleZ);

        void onRotateStart();
    }


}
