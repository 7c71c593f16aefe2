/*
 * Builds a full-height video export settings screen with three tabs: output size, frame rate, and
 * a quality section with dither and similarity controls that starts hidden. Size comes from two
 * edit boxes and eight aspect-ratio buttons. A typed value is committed when its box loses focus,
 * which happens on the Done key, on Back, or when a layout pass finds the soft keyboard closed.
 * Each commit or ratio change reports through SizeChangeListener. Frame rate comes from four
 * presets, a current-layer button and a free-entry dialog, and all of them go through
 * setFrameRate, which clamps the value and notifies only on a real change. The setters for dither
 * and similarity detach their view listeners while they update, so programmatic changes are not
 * reported back, and onDestroy removes the keyboard layout listener.
 */
package layout.ae.ui.setting;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.elrirel.R;
import com.elrirel.data.MySize;

import app.picker.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import layout.common.BackEditText;

import app.util2.AppUtils;
import app.util2.BitmapUtils;

import app.async.HideListener;

import callbacks.EditorView;

import app.callback.ActionCallback;

/**
 * Implements ViewStack.Screen so a view stack can host it; of the lifecycle hooks, only onDestroy
 * does any work.
 */
public class VideoEditSettingLayout extends FrameLayout implements ViewStack.Screen {
    /**
     * Upper bound for setFrameRate; the lower bound there is fixed at 1.
     */
    public final float maxFrameRate = 60f;

    /**
     * Called with the new size by applySizeInput, setProportion and the Original button;
     * setSizeAndRate does not call it.
     */
    public interface SizeChangeListener {
        void onSizeChanged(int width, int height);
    }

    // UI Components
    public TextView resolutionText;            //分辨率textview
    public TextView frameRateText;             //帧率textview
    public TextView outputQualityText;         //输出质量textview
    public LinearLayout resolutionLayout;      //分辨率布局
    public LinearLayout frameRateLayout;       //帧率布局
    public LinearLayout qualitySettingLayout;  //质量设置布局
    public TextView titleTextView;
    public ImageView hideButton;               //隐藏按钮
    public HideListener hideListener;          //隐藏监听器

    // 分辨率相关组件
    public BackEditText widthEditText;                             //宽度输入框
    public BackEditText heightEditText;                            //高度输入框
    public TextView proportionOriginal, proportion1x1, proportion2x3, proportion3x2;
    public TextView proportion3x4, proportion4x3, proportion9x16, proportion16x9;

    // 帧率相关组件
    public FrameLayout rate10, rate20, rate25, rate30;             //帧率按钮
    public TextView currentFrameRateText;                          //当前帧率文本
    public FrameLayout currentLayerRateButton;                     //当前图层帧率按钮
    /**
     * Boxed so a missing layer rate can be null; null, or any value not greater than zero, hides
     * the current-layer button in initRateViews.
     */
    public Float currentLayerFrameRate;                                //当前图层帧率
    public FrameLayout rateOtherButton;                            //自定义帧率按钮
    public FrameRateChangeListener frameRateChangeListener; //帧率变化监听器

    // 质量设置组件
    public CheckBox ditherCheckBox;                               //抖动复选框
    public SeekBar similaritySeekBar;                              //相似度选择栏
    public TextView similarityValueText;                           //相似度值文本
    // 监听器
    public ActionCallback<Boolean> ditherListener;            //抖动监听器
    public ActionCallback<Integer> similarityListener;        //相似度监听器

    /**
     * Only used to get the Activity that hosts the custom frame-rate input dialog.
     */
    public EditorView project;

    // 配置参数
    public int width;
    /**
     * Written alongside width whenever a size is committed, reset or fitted in applySizeInput.
     */
    public int widthBackup;

    public int height;
    public int heightBackup;

    /**
     * Size passed to the main constructor; the Original button restores it, and
     * updateProportionSelection picks Original only when the working size equals it exactly.
     */
    public int originalWidth;
    public int originalHeight;

    public float frameRate;          //帧率
    public float originalRatio;     //原始比例
    public boolean ditherEnabled = false;           //抖动开关
    public int similarityValue = 0;                 //相似度值
    /**
     * The ratio the lock preserves when one side is typed; a preset button replaces it, and it is
     * recomputed from the size when the lock is off or Original is selected.
     */
    public float currentRatio;      //当前比例

    /**
     * When true, typing one side derives the other from currentRatio; the lock button toggles it.
     */
    public boolean proportionLocked = true;            //比例锁定

    /**
     * Pixel gap between root-view height and visible window height; at or below this the keyboard
     * counts as closed.
     */
    public int keyboardThreshold = 100;                //键盘显示阈值

    /**
     * While false, committing a box whose value equals the current size only rewrites that box and
     * skips the listener; applySizeInput sets it true on any real commit.
     */
    public boolean sizeEdited = true;

    public boolean extraFlag;

    // 监听器
    public SizeChangeListener sizeChangeListener;

    /**
     * Kept so onDestroy can unregister the same instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    // Constructors
    public VideoEditSettingLayout(Context context, EditorView project, Float currentLayerFrameRate, int width, int height,
            float frameRate, boolean ditherEnabled, int similarityValue, boolean extraFlag) {
        // Field initializers, including buttonClickListener and the defaults above, have already
        // run after super, so the assignments below override those defaults and initViews can
        // attach the listener.
        super(context);
        this.width = width;
        this.widthBackup = width;
        this.originalWidth = width;
        this.currentLayerFrameRate = currentLayerFrameRate;
        this.project = project;
        this.height = height;
        this.heightBackup = height;
        this.originalHeight = height;
        // Example: 1920 by 1080 gives about 1.7778 for both originalRatio and currentRatio.
        this.originalRatio = this.currentRatio = (float) width / height;
        this.frameRate = frameRate;
        this.ditherEnabled = ditherEnabled;
        this.similarityValue = similarityValue;
        this.extraFlag = extraFlag;
        // Must come after the assignments because the init methods read originalWidth,
        // originalHeight, frameRate, currentLayerFrameRate, ditherEnabled and similarityValue.
        initViews();
    }

    public VideoEditSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // On the inflation path, sizes and rates keep Java defaults, so the boxes show 0, the rate
        // label shows 0.00 and the current-layer button is hidden.
        initViews();
    }

    public VideoEditSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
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
    public boolean isReadyToPop() {
        // The screen never blocks being popped from the stack.
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        // Asks the stack to give this screen the full parent height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onDestroy() {
        // Without removal, the global layout listener would keep running on this view tree.
        // Setting it to null makes a second onDestroy call do nothing.
        if (keyboardLayoutListener != null) {
            resolutionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        //加载布局xml
        inflate(getContext(), R.layout.video_editor_setting_layout, this);

        // 顶部导航组件
        hideButton = findViewById(R.id.hide_bt);
        // Every findViewById here depends on the layout that was just inflated into this frame.
        titleTextView =  findViewById(R.id.title_textview);

        // 内容区域组件
        resolutionLayout = findViewById(R.id.resolution_ly);
        frameRateLayout = findViewById(R.id.frame_rate);
        resolutionText = findViewById(R.id.resolution_text);
        frameRateText = findViewById(R.id.frame_rate_text);

        // 默认状态：选中分辨率布局
        resolutionText.setSelected(true);
        // The resolution tab starts active; buttonClickListener keeps the three tab labels and
        // panels in step afterwards.
        frameRateText.setSelected(false);
        resolutionLayout.setVisibility(VISIBLE);
        frameRateLayout.setVisibility(GONE);

        // 质量设置组件
        qualitySettingLayout = findViewById(R.id.qualitysetting);
        //隐藏
        qualitySettingLayout.setVisibility(GONE);
        // The quality label and panel both start hidden, so the dither and similarity controls
        // cannot be reached until the label is made visible.
        outputQualityText = findViewById(R.id.outputquality);
        //隐藏
        outputQualityText.setVisibility(GONE);

        // 2. 初始化子组件
        initProportionViews();     // 分辨率字段类
        // Order matters: the edit boxes must be found before initResolutionListeners attaches to
        // them, and rate10 to rate30 must be found before getButtons collects them.
        initRateViews();           // 帧率字段类
        initResolutionListeners(); // 分辨率监听
        initDitherAndSimilarity(); //阈值监听

        // 4. 初始化按钮监听
        for (View button : this.getButtons()) {
            // Every collected button shares one listener that dispatches on view id;
            // rateOtherButton and currentLayerRateButton are not in the list and keep the
            // listeners set in initRateViews.
            button.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * 应用尺寸输入
     * @param widthBox 更新的文本框
     */
    private void applySizeInput(TextView widthBox) {
        // Empty text is treated as 0, which the lower clamp then raises to 10.
        String text = widthBox.getText().toString();
        if(TextUtils.isEmpty(text)) {
            text = "0";
        }

        int size = AppUtils.parseIntOrZero(text);

        // The typed side is clamped to 10..4096 before the other side is derived; for example,
        // 5000 becomes 4096 and 3 becomes 10.
        if(size < 10) {
            size = 10;
        }

        int maxSize = 4096;
        if(size > maxSize) {
            size = maxSize;
        }

        // The box passed in decides which side is authoritative; the other side is derived only
        // while the ratio is locked.
        if(widthBox.equals(widthEditText)) {
            //如果未编辑且输入与当前宽度相同，则重新设置宽度编辑框的内容为当前宽度
            if(!sizeEdited && width == size) {
                widthEditText.setText(width + "");
                return;
            }
            sizeEdited = true;
            width = size;
            // Rounds to nearest: at currentRatio 2.0, typing 301 gives 150.5 + 0.5 = 151 for the
            // height.
            if(proportionLocked)
                height = (int) (width / currentRatio + .5);
        } else if(widthBox.equals(heightEditText)) {
            //如果未编辑且输入与当前高度相同，则重新设置高度编辑框的内容为当前高度
            if(!sizeEdited && height == size) {
                heightEditText.setText(height + "");
                return;
            }
            sizeEdited = true;
            height = size;
            if(proportionLocked) {
                // Same rounding the other way: a height of 151 at ratio 2.0 gives 302.5, truncated
                // to 302 for the width.
                width = (int) (height * currentRatio + .5);
            }
        }

        // The derived side can fall outside 10..4096 (width 4096 at ratio 0.5 derives 8192). So
        // the pair goes through fitInside with 4096 bounds, then fitOutside with 10, and the
        // fitted result is what gets stored and shown.
        MySize fitted = new MySize(width, height);
        fitted = BitmapUtils.fitInside(fitted, 4096, 4096);
        fitted = BitmapUtils.fitOutside(fitted, 10, 10);
        width = widthBackup = fitted.width;
        height = heightBackup = fitted.height;
        // Both boxes are rewritten so a clamped or derived value replaces what was typed.
        widthEditText.setText(width + "");
        heightEditText.setText(height + "");
        // With the lock off, or Original selected, the new size defines the ratio. For example,
        // unlocked 1000 by 500 with the height typed as 1000 gives ratio 1, and
        // updateProportionSelection then selects 1:1 unless that is the original size.
        if(!proportionLocked || proportionOriginal.isSelected()) {
            currentRatio = (float)width / height;
            updateProportionSelection();
        }

        // Fires on every commit that reaches this point, even when the size did not change.
        if(sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(width, height);
        }
    }

    /**
     * 获取按钮列表
     */

    public List<View> getButtons() {

        // Builds a new list on each call; it includes outputQualityText even though that label
        // starts hidden.
        List<View> buttons = new ArrayList<>();

        buttons.add(hideButton);
        buttons.add(resolutionText);
        buttons.add(frameRateText);
        buttons.add(outputQualityText);
        buttons.add(rate10);
        buttons.add(rate20);
        buttons.add(rate25);
        buttons.add(rate30);

        return buttons;

    }

    /**
     * 更新比例选择状态
     */
    public void updateProportionSelection() {
        // Clears every ratio button first, so at most one ends up selected; a ratio that matches
        // none of the checks leaves all of them cleared.
        proportionOriginal.setSelected(false);
        proportion1x1.setSelected(false);
        proportion2x3.setSelected(false);
        proportion3x2.setSelected(false);
        proportion3x4.setSelected(false);
        proportion4x3.setSelected(false);
        proportion9x16.setSelected(false);
        proportion16x9.setSelected(false);

        // Uses a 1E-4 tolerance for float division error. Original needs both the original ratio
        // and the exact original size and is tested first. So a 1920 by 1080 original at its own
        // size shows Original, while 1280 by 720 falls through to 16:9.
        if(Math.abs(originalRatio - currentRatio) < 1E-4 && width == originalWidth && height == originalHeight) {
            proportionOriginal.setSelected(true);
        }
        else if(Math.abs(1 - currentRatio) < 1E-4) {
            proportion1x1.setSelected(true);
        }
        else if(Math.abs(2f/3 - currentRatio) < 1E-4) {
            proportion2x3.setSelected(true);
        }
        else if(Math.abs(3f/2 - currentRatio) < 1E-4) {
            proportion3x2.setSelected(true);
        }
        else if(Math.abs(3f/4 - currentRatio) < 1E-4) {
            proportion3x4.setSelected(true);
        }
        else if(Math.abs(4f/3 - currentRatio) < 1E-4) {
            proportion4x3.setSelected(true);
        }
        else if(Math.abs(9f/16 - currentRatio) < 1E-4) {
            proportion9x16.setSelected(true);
        }
        else if(Math.abs(16f/9 - currentRatio) < 1E-4) {
            proportion16x9.setSelected(true);
        }
    }

    /**
     * Every commit path ends in clearFocus on a box; that box's focus listener then calls
     * applySizeInput, so committing happens in one place.
     */
    public void initResolutionListeners() {
        // 键盘显示/隐藏监听
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The visible frame excludes the area the keyboard covers, so root height minus
                // visible height approximates the keyboard height in pixels.
                Rect rect = new Rect();

                resolutionLayout.getWindowVisibleDisplayFrame(rect); // 获取窗口可见高度

                View rootView = resolutionLayout.getRootView();
                int screenHeight = rootView.getHeight(); // 获取根视图总高度

                // Example: root 2000 and visible 1200 give 800, above the default threshold of
                // 100, so the keyboard counts as open and the listener returns.
                int keyboardHeight = screenHeight - (rect.bottom - rect.top); // 键盘高度

                // Once the keyboard is closed, clearing focus commits any pending entry, so
                // closing the keyboard by other means still applies the typed size.
                if (keyboardHeight > keyboardThreshold) return;

                // 清除输入框焦点
                widthEditText.clearFocus();
                heightEditText.clearFocus();
            }
        };
        resolutionLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        // Stored so onDestroy can remove this exact listener.
        keyboardLayoutListener = listener;


        widthEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 清除输入框焦点
                widthEditText.clearFocus();
                // Done drops focus, which commits through the focus listener, then hides the
                // keyboard; returning true consumes the action.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive())
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);

                return true;
            }
        });
        // Makes the keyboard show a Done action, which the editor action listener above handles.
        widthEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // On the back callback, dropping focus commits the typed width.
        widthEditText.setBackListener(new BackEditText.OnBackListener() {
            @Override
            public void onBack(TextView tv) {
                widthEditText.clearFocus();
            }
        });
        heightEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 清除输入框焦点
                heightEditText.clearFocus();

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive())
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);

                return true;
            }
        });
        heightEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        heightEditText.setBackListener(new BackEditText.OnBackListener() {
            @Override
            public void onBack(TextView tv) {
                heightEditText.clearFocus();
            }
        });

        widthEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // Losing focus is the only place the width box commits; the keyboard is hidden
                    // afterwards.
                    applySizeInput(widthEditText);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive())
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);

                }
            }
        });

        heightEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    // Same commit-on-blur rule for the height box.
                    applySizeInput(heightEditText);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive())
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * 初始化帧率视图
     */
    public void initRateViews() {

        currentFrameRateText = findViewById(R.id.curframerate);
        // Shows the rate with two decimals after the label, so 25 reads as 25.00; setFrameRate
        // rewrites the label the same way.
        currentFrameRateText.setText(String.format("%s %.2f",
                getContext().getString(R.string.setting_currentframerate),
                frameRate));

        rate10 = findViewById(R.id.rate_10);
        rate20 = findViewById(R.id.rate_20);
        rate25 = findViewById(R.id.rate_25);
        rate30 = findViewById(R.id.rate_30);

        currentLayerRateButton = findViewById(R.id.rate_currentlayer);
        rateOtherButton = findViewById(R.id.rate_other);

        // Custom entry bypasses the shared button listener and opens the input dialog.
        rateOtherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrameRateDialog();
            }
        });

        // The null check runs before unboxing. The negated comparison also hides the button for
        // NaN, because NaN > 0 is false.
        if (currentLayerFrameRate == null || !(currentLayerFrameRate > 0)) {
            currentLayerRateButton.setVisibility(GONE);
        } else {
            currentLayerRateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCurrentLayerRateClick();
                }
            });
            currentLayerRateButton.setVisibility(VISIBLE);
        }

        // 初始化选择状态
        if (frameRate == 10.0f) {
            // Exact float comparison: a rate such as 24 leaves every preset unselected.
            rate10.setSelected(true);
        } else if (frameRate == 20.0f) {
            rate20.setSelected(true);
        } else if (frameRate == 25.0f) {
            rate25.setSelected(true);
        } else if (frameRate == 30.0f) {
            rate30.setSelected(true);
        }
    }

    public void initDitherAndSimilarity() {
        ditherCheckBox = findViewById(R.id.dither);
        // The initial state is set before the listener is attached, so no callback fires during
        // setup.
        ditherCheckBox.setChecked(ditherEnabled);
        ditherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ditherListener != null)
                    ditherListener.doAction(isChecked);
            }
        });

        similarityValueText = findViewById(R.id.similaryvalue);
        similaritySeekBar = findViewById(R.id.seekBar2);
        // Progress is set before the listener is attached, for the same reason.
        similaritySeekBar.setProgress(similarityValue);
        // The text follows every progress change while dragging, but similarityListener receives
        // only the final value when the touch ends.
        similaritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                similarityValueText.setText(String.format("%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (similarityListener != null) {
                    similarityListener.doAction(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * 初始化比例视图
     */
    public void initProportionViews() {
        // 尺寸显示
        widthEditText = findViewById(R.id.width_editview);
        heightEditText = findViewById(R.id.height_editview);
        // The boxes start at the original size, which equals the working size at construction.
        widthEditText.setText("" + originalWidth);
        heightEditText.setText("" + originalHeight);

        // 比例锁定按钮
        ImageView lockButton = findViewById(R.id.proportion_lock_bt);
        // Starts selected to match proportionLocked's default of true.
        lockButton.setSelected(true);

        // 比例选项
        proportionOriginal = findViewById(R.id.proportion_original);
        proportion1x1 = findViewById(R.id.proportion_1_1);
        proportion2x3 = findViewById(R.id.proportion_2_3);
        proportion3x2 = findViewById(R.id.proportion_3_2);
        proportion3x4 = findViewById(R.id.proportion_3_4);
        proportion4x3 = findViewById(R.id.proportion_4_3);
        proportion9x16 = findViewById(R.id.proportion_9_16);
        proportion16x9 = findViewById(R.id.proportion_16_9);

        // 设置监听器
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag; the current size stays as it is until the next commit.
                proportionLocked = !proportionLocked;
                lockButton.setSelected(proportionLocked);
            }
        });

        // 原始比例
        proportionOriginal.setSelected(true);
        // Original starts selected because the boxes show the original size.
        proportionOriginal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the constructor size directly, without fitting, then updates both boxes
                // and notifies; clicking it again while selected does nothing.
                if (!proportionOriginal.isSelected()) {
                    proportionOriginal.setSelected(true);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    currentRatio = originalRatio;
                    width = originalWidth;
                    widthBackup = width;
                    height = originalHeight;
                    heightBackup = height;
                    widthEditText.setText("" + width);
                    heightEditText.setText("" + height);
                    if(sizeChangeListener != null) {
                        sizeChangeListener.onSizeChanged(width, height);
                    }
                }
            }
        });

        proportion1x1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each preset follows the same pattern: ignore the click if already selected,
                // clear the others, then let setProportion keep the width and derive the height.
                if (!proportion1x1.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(true);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    setProportion(1.0f);
                }
            }
        });

        proportion2x3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!proportion2x3.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(true);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    setProportion(2f / 3);
                }
            }
        });

        proportion3x2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!proportion3x2.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(true);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    setProportion(3f / 2);
                }
            }
        });

        proportion3x4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!proportion3x4.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(true);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    setProportion(3f / 4);
                }
            }
        });

        proportion4x3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!proportion4x3.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(true);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(false);
                    setProportion(4f / 3);
                }
            }
        });

        proportion9x16.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!proportion9x16.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(true);
                    proportion16x9.setSelected(false);
                    setProportion(9f / 16);
                }
            }
        });

        proportion16x9.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!proportion16x9.isSelected()) {
                    proportionOriginal.setSelected(false);
                    proportion1x1.setSelected(false);
                    proportion2x3.setSelected(false);
                    proportion3x2.setSelected(false);
                    proportion3x4.setSelected(false);
                    proportion4x3.setSelected(false);
                    proportion9x16.setSelected(false);
                    proportion16x9.setSelected(true);
                    setProportion(16f / 9);
                }
            }
        });
    }

    /**
     * The button is only visible for a non-null positive layer rate. setFrameRate clamps it, and
     * refreshRateButtons syncs the presets, so a layer at 24 clears all four.
     */
    public void onCurrentLayerRateClick() {
        setFrameRate(currentLayerFrameRate);
        refreshRateButtons();
    }

    public final void showFrameRateDialog() {
        // Only values above zero are applied. The 0.0 default passed to the parser fails that
        // test, so such input is ignored, and values above 60 are clamped by setFrameRate.
        DialogHelper.showInputDialog(project.getActivity(), getContext().getString(R.string.frameratetitle), getContext().getString(R.string.framerate_value), new ActionCallback<String>() {
            @Override
            public void doAction(String param) {
                float frameRateF = AppUtils.parseFloatOrDefault(param, 0.0f);
                if (frameRateF > 0) {
                    setFrameRate(frameRateF);
                    refreshRateButtons();
                }
            }
        });
    }

    public void setProportion(float value) {
        // Returns early if the ratio already matches within 1E-4, leaving the size untouched and
        // the listener uncalled.
        if (Math.abs(value - currentRatio) < 1E-4) return;

        currentRatio = value;
        // Keeps the width and derives the height by truncation: width 1080 at 16:9 gives about
        // 607.5, stored as 607.
        height = (int) (width / currentRatio);

        MySize my = new MySize(width, height);
        // Same fitting as applySizeInput, so an out-of-range derived height is brought back; width
        // 4096 at 9:16 derives 7281 before fitting.
        my = BitmapUtils.fitInside(my, 4096, 4096);
        my = BitmapUtils.fitOutside(my, 10, 10);
        width = my.width;
        height = my.height;

        widthEditText.setText("" + width);
        heightEditText.setText("" + height);
        if(sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(width, height);
        }
    }

    public void setDither(boolean value) {
        // The field is updated even when the checkbox already matches.
        ditherEnabled = value;
        if(ditherCheckBox.isChecked() != value)
        {
            // Detaching the listener while checking keeps this programmatic change from reaching
            // ditherListener; an equivalent listener is then attached again.
            ditherCheckBox.setOnCheckedChangeListener(null);
            ditherCheckBox.setChecked(value);
            ditherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (ditherListener != null)
                        ditherListener.doAction(isChecked);
                }
            });
        }
    }

    /**
     * 帧率变化监听器
     */
    public interface FrameRateChangeListener {
        /**
         * Called only from setFrameRate, with the clamped value, and only when the stored rate
         * actually changed.
         */
        void onFrameRateChanged(float newFrameRate);
    }

    /**
     * 设置隐藏监听器
     */
    public void setOnClickHideListener(HideListener listener) {
        // Replaces any earlier listener; null turns the callback off, since every call site checks
        // for null.
        this.hideListener = listener;
    }

    /**
     * 设置抖动变化监听器
     */
    public void setOnDitherChange(ActionCallback<Boolean> listener) {
        this.ditherListener = listener;
    }

    /**
     * 设置帧率变化监听器
     */
    public void setOnFrameRateChangeListener(FrameRateChangeListener listener) {
        this.frameRateChangeListener = listener;
    }

    /**
     * 设置相似度变化监听器
     */
    public void setOnSimilaryChange(ActionCallback<Integer> listener) {
        this.similarityListener = listener;
    }

    /**
     * 设置尺寸变化监听器
     */
    public void setOnSizeChangeListener(SizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * 设置相似度减少值
     */
    public void setSimilaryReduce(int similarity) {
        // The text is set here because the seekbar listener is detached during setProgress and
        // would not update it. Detaching also keeps the programmatic value from reaching
        // similarityListener.
        similarityValueText.setText(String.format("%d%%", similarity));
        similaritySeekBar.setOnSeekBarChangeListener(null);
        similaritySeekBar.setProgress(similarity);
        similaritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                similarityValueText.setText(String.format("%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (similarityListener != null) {
                    similarityListener.doAction(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * 刷新帧率按钮状态
     */
    public final void refreshRateButtons() {
        // 按当前帧率设置各按钮的选中状态
        if (frameRate == 10) {
            // Exact equality against the four presets; any other rate clears all four in the final
            // branch.
            rate10.setSelected(true);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(false);
        } else if (frameRate == 20) {
            rate10.setSelected(false);
            rate20.setSelected(true);
            rate25.setSelected(false);
            rate30.setSelected(false);
        } else if (frameRate == 25) {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(true);
            rate30.setSelected(false);
        } else if (frameRate == 30) {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(true);
        } else {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(false);
        }
    }

    /**
     * 设置尺寸和帧率
     */
    public void setSizeAndRate(int width, int height, float frameRate) {
        // Resets the working size and ratio from outside without touching originalWidth or
        // originalHeight. It does not call sizeChangeListener or refresh the ratio buttons.
        this.width = width;
        this.widthBackup = width;
        this.height = height;
        this.heightBackup = height;
        this.currentRatio = (float) width / height;
        // setFrameRate clamps the value and may notify frameRateChangeListener; the preset buttons
        // below are chosen from the argument as passed.
        this.setFrameRate(frameRate);

        widthEditText.setText("" + width);
        heightEditText.setText("" + height);

        if (frameRate == 10f) {
            rate10.setSelected(true);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(false);
        } else if (frameRate == 20f) {
            rate10.setSelected(false);
            rate20.setSelected(true);
            rate25.setSelected(false);
            rate30.setSelected(false);
        } else if (frameRate == 25f) {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(true);
            rate30.setSelected(false);
        } else if (frameRate == 30f) {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(true);
        } else {
            rate10.setSelected(false);
            rate20.setSelected(false);
            rate25.setSelected(false);
            rate30.setSelected(false);
        }
    }


    /**
     * Assigned as a field so it exists before the constructor body calls initViews, which attaches
     * it to every button from getButtons.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.hide_bt) {
                // Hiding is left to the listener; the screen itself changes nothing here.
                if (hideListener != null)
                    hideListener.onHide();
            } else if(id == R.id.resolution_text) {

                // The tabs are exclusive: selecting one label shows its panel and hides the other
                // two.
                resolutionText.setSelected(true);
                frameRateText.setSelected(false);
                outputQualityText.setSelected(false);

                resolutionLayout.setVisibility(VISIBLE);
                frameRateLayout.setVisibility(GONE);
                qualitySettingLayout.setVisibility(GONE);
            } else if(id == R.id.frame_rate_text) {

                resolutionText.setSelected(false);
                frameRateText.setSelected(true);
                outputQualityText.setSelected(false);

                resolutionLayout.setVisibility(GONE);
                qualitySettingLayout.setVisibility(GONE);
                frameRateLayout.setVisibility(VISIBLE);
            } else if(id == outputQualityText.getId()) {

                // The quality tab is matched through outputQualityText.getId() rather than a
                // resource constant, with the same exclusive switching.
                resolutionText.setSelected(false);
                frameRateText.setSelected(false);
                outputQualityText.setSelected(true);

                resolutionLayout.setVisibility(GONE);
                qualitySettingLayout.setVisibility(VISIBLE);
                frameRateLayout.setVisibility(GONE);
            } else if (id == R.id.rate_10) {
                // Preset highlighting is set directly here, then setFrameRate stores the value; if
                // it equals the current rate, no listener fires.
                rate10.setSelected(true);
                rate20.setSelected(false);
                rate25.setSelected(false);
                rate30.setSelected(false);
                setFrameRate(10f);
            } else if (id == R.id.rate_20) {
                rate10.setSelected(false);
                rate20.setSelected(true);
                rate25.setSelected(false);
                rate30.setSelected(false);
                setFrameRate(20f);
            } else if (id == R.id.rate_25) {
                rate10.setSelected(false);
                rate20.setSelected(false);
                rate25.setSelected(true);
                rate30.setSelected(false);
                setFrameRate(25f);
            } else if (id == R.id.rate_30) {
                rate10.setSelected(false);
                rate20.setSelected(false);
                rate25.setSelected(false);
                rate30.setSelected(true);
                setFrameRate(30f);
            }
        }
    };

    /**
     * 设置当前帧率
     */
    public final void setFrameRate(float frameRate) {
        // 限制帧率范围
        float clampedFrameRate = frameRate > maxFrameRate ? maxFrameRate : (frameRate < 1.f ? 1.f : frameRate);

        // Clamps to 1..maxFrameRate: 120 becomes 60, 0.5 becomes 1, and 24 stays 24. An unchanged
        // clamped value returns without touching the label or the listener.
        if (this.frameRate == clampedFrameRate) {
            return;
        }

        this.frameRate = clampedFrameRate;
        //更新当前帧率，改变显示
        currentFrameRateText.setText(String.format("%s %.2f",
                getContext().getString(R.string.setting_currentframerate),
                this.frameRate));

        // 触发帧率变化监听器
        if (frameRateChangeListener != null) {
            // The listener receives the clamped value, for example 60 for a request of 120.
            frameRateChangeListener.onFrameRateChanged(this.frameRate);
        }
    }
}
