/*
 * A color-editing panel with a title, a hide button, a one-row strip of preset colors (optionally
 * with eyedropper and color-picker entries), an optional alpha slider, an optional clear button
 * and a swatch of the current color. Most discrete picks go through setCurrentColor, which keeps
 * currentColor, the slider, the percent text and the swatch in step, and then tell the
 * ColorChangeListener selection end, preview and applied, in that order. When the eyedropper is
 * enabled, the panel observes NotificationCenter for sampled colors and a back-key hide, and posts
 * a mode notification whenever the eyedropper is switched on or off. Every constructor sets its
 * flags before initView, because the layout reads them only once while building.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.async.HideListener;
import app.config.MakerHub;
import app.picker.DialogHelper;
import analytics.AnalyticsTracker;
import analytics.AppSetting;
import analytics.NotificationCenter;
import analytics.NotificationCenter.NamedObserver;
import app.util2.AppUtils;
import colorpicker.ColorAdapter;

import com.elrirel.R;

import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.common.recycleview.ExpandStaggeredManager;
import layout.maker.myseekbar.MySeekBar2;

import ui.viewstack.ViewStack;

public class EditColorLayout extends FrameLayout implements ViewStack.Screen {

    public HideListener hideListener;
    public TextView titleView;
    public String title;
    public ImageView hideButton;

    public MySeekBar2 alphaSeekBar;
    public TextView alphaText;
    public ImageView currentColorView;
    public LinearLayout alphaLayout;
    public ImageView clearImage;

    /**
     * Discrete picks (preset, picker, clear, eyedropper sample, swatch tap) fire all three
     * callbacks in the order declared. The alpha slider fires selection end when a drag starts,
     * applied on every move and preview only on release.
     */
    public interface ColorChangeListener {
        // 颜色选择结束时回调
        public void onColorSelectionEnd();
        // 颜色预览
        public void onColorPreview(int color);
        // 颜色应用改变
        public void onColorApplied(int color);
    }
    public ColorChangeListener colorChangeListener;
    /**
     * ARGB color being edited. initControls replaces this opaque-black default with the last color
     * stored in AppSetting, so the default is not what the panel shows.
     */
    public int currentColor = 0xff000000;

    /**
     * Needs titleView, so it only works once a constructor has run initView.
     */
    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * colorPickerEnabled is read on every strip click. hasClearButton and hasAlphaSeekbar only set
     * visibility in initControls, so after construction change them through setHasClearButton and
     * setHasAlphaSeekbar, not by writing the fields.
     */
    public boolean colorPickerEnabled = true;
    public boolean hasClearButton = false;
    public boolean hasAlphaSeekbar = true;

    /**
     * The notification extra must hold a Boolean under "end" and an Integer under "suckerColor";
     * if either is missing, the unboxing cast throws NullPointerException. A sampled color is
     * applied and reported, but the eyedropper is not switched off here, so further samples keep
     * arriving.
     */
    public NamedObserver suckerColorListener = new NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> extra) {
            boolean end = (boolean)extra.get("end");
            int  color = (int)extra.get("suckerColor");
            setCurrentColor(color);
            if (colorChangeListener != null) {
                colorChangeListener.onColorSelectionEnd();
                colorChangeListener.onColorPreview(currentColor);
                colorChangeListener.onColorApplied(currentColor);
            }
        }
    };

    /**
     * Called only from initView when suckerEnabled is true. Calling it again after a hide
     * re-subscribes both observers.
     */
    public void registerSuckerListeners() {
        NotificationCenter.observe("AnimationSuckerColorChange", suckerColorListener);
        NotificationCenter.observe("KEYCODEBACK_HideEditColorLayout", suckerHideListener);
    }

    /**
     * On a back-key hide, it drops both observers and posts eyedropper-off. It does not call
     * hideListener. No samples reach this panel until registerSuckerListeners is called again.
     */
    public NamedObserver suckerHideListener = new NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> extra) {
            NotificationCenter.removeObserver(suckerHideListener);
            NotificationCenter.removeObserver(suckerColorListener);
            setSucker(false);
        }
    };

    /**
     * suckerEnabled controls observer registration, the mode notifications and which strip-click
     * handler runs. suckerActive only records the mode last requested through setSucker.
     */
    public boolean suckerEnabled = true;
    public boolean suckerActive = false;

    public EditColorLayout(Context context) {
        super(context);
        initView();
    }

    public EditColorLayout(Context context, String title, boolean showAlphaSeekBar) {
        super(context);
        hasAlphaSeekbar = showAlphaSeekBar;
        this.title = title;
        initView();
    }

    /**
     * The flags are assigned before initView so that initControls and the color adapter see them.
     */
    public EditColorLayout(Context context, String title, boolean showAlphaSeekBar, boolean hasSuckerButton, boolean showClearButton, boolean showColorPicker) {
        super(context);
        hasAlphaSeekbar = showAlphaSeekBar;
        hasClearButton = showClearButton;
        suckerEnabled = hasSuckerButton;
        colorPickerEnabled = showColorPicker;
        this.title = title;
        initView();
    }

    public EditColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Views must be inflated before any findViewById. initControls reads the flags and sets
     * currentColor. Observers are registered last, once the controls they update exist.
     */
    private void initView() {
        inflate(getContext(), R.layout.video_editor_color_edit_layout, this);
        titleView = findViewById(R.id.title);
        hideButton = findViewById(R.id.hide_bt);
        titleView.setText(title);

        initControls();

        List<View> controls = getButtons();
        for(View v :  controls) {
            v.setOnClickListener(buttonClickListener);
        }

        if (suckerEnabled) {
            registerSuckerListeners();
        }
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
    public void setActive(boolean active) {
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Removes the same two observers as the hide paths, so a destroyed panel stops reacting to
     * eyedropper notifications.
     */
    @Override
    public void onDestroy() {
        NotificationCenter.removeObserver(suckerHideListener);
        NotificationCenter.removeObserver(suckerColorListener);
    }

    @Override
    public Object getIdentifier() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Only the hide button is wired to this listener. When hideListener is null, a tap does
     * nothing at all, including no eyedropper cleanup.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.hide_bt) {
                if (hideListener != null) {
                    hideListener.onHide();

                    // 启用取色时，关闭后通知停止取色，同时停止监听通知
                    if (suckerEnabled) {
                        NotificationCenter.removeObserver(suckerHideListener);
                        NotificationCenter.removeObserver(suckerColorListener);
                        setSucker(false);
                    }
                }
            }
        }
    };

    /**
     * Binds the controls, sets their visibility from the flags, seeds the current color and builds
     * the preset strip. It must run after inflation and before any setCurrentColor call.
     */
    public void initControls() {
        alphaLayout = (LinearLayout)findViewById(R.id.alpha_ly);
        alphaSeekBar = (MySeekBar2)findViewById(R.id.color_alpha_seekbar);
        alphaText = (TextView)findViewById(R.id.alpha_text);
        currentColorView = (ImageView)findViewById(R.id.current_color);
        clearImage = (ImageView)findViewById(R.id.clear_image);
        // Alpha starts at 0 here; setCurrentColor below syncs it to the loaded last color.
        alphaSeekBar.setProgress(0, false);
        alphaSeekBar.setHasCenter(false);

        //透明滑杆Listener
        alphaSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onProgressChanged(float progressPercentage) {
                // Rebuilds the color with the slider's alpha and the old RGB. For example,
                // progress 0.5 gives alpha (int)127.5 = 127 and the text "50". This path always
                // paints the raw color and never the checkerboard.
                int r = Color.red(currentColor);
                int b = Color.blue(currentColor);
                int g = Color.green(currentColor);
                currentColor = Color.argb((int)(progressPercentage * 255), r, g, b);
                currentColorView.setBackgroundColor(currentColor);
                alphaText.setText(((int) (progressPercentage * 100)) + "");
                if (colorChangeListener != null) {
                    colorChangeListener.onColorApplied(currentColor);
                }
            }

            @Override
            public void onStartTracking() {
                // Starting a drag turns the eyedropper off and closes any selection before the
                // move callbacks begin.
                setSucker(false);

                if (colorChangeListener != null) {
                    colorChangeListener.onColorSelectionEnd();
                }
            }

            @Override
            public void onStopTracking(float progressPercentage) {
                // Recomputes the color exactly as onProgressChanged does, but on release it
                // reports a preview instead of an applied color.
                int r = Color.red(currentColor);
                int b = Color.blue(currentColor);
                int g = Color.green(currentColor);
                currentColor = Color.argb((int)(progressPercentage * 255), r, g, b);
                currentColorView.setBackgroundColor(currentColor);
                alphaText.setText(((int) (progressPercentage * 100)) + "");
                if (colorChangeListener != null) {
                    colorChangeListener.onColorPreview(currentColor);
                }
            }
        });

        // Visibility is fixed once here from the flags; later changes go through the setHas...
        // methods.
        if (hasClearButton) {
            clearImage.setVisibility(VISIBLE);
        }else {                         //隐藏此按钮
            clearImage.setVisibility(GONE);
        }

        if (hasAlphaSeekbar) {
            alphaLayout.setVisibility(VISIBLE);
        }else {                         //隐藏本控件（透明度滑竿）
            alphaLayout.setVisibility(GONE);
        }

        //清除图像颜色按钮
        clearImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fully transparent black is the one value setCurrentColor shows as the
                // checkerboard, and it also moves the alpha slider to 0.
                setCurrentColor(0x00000000);
                if (colorChangeListener != null) {
                    colorChangeListener.onColorSelectionEnd();
                    colorChangeListener.onColorPreview(currentColor);
                    colorChangeListener.onColorApplied(currentColor);
                }
                setSucker(false);
            }
        });

        //当前颜色色块
        setCurrentColor(AppSetting.getInstance().getLastColor());
        // A swatch tap re-sends the unchanged current color to the listener.
        currentColorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (colorChangeListener != null) {
                    colorChangeListener.onColorSelectionEnd();
                    colorChangeListener.onColorPreview(currentColor);
                    colorChangeListener.onColorApplied(currentColor);
                }
            }
        });


        //初次初始化颜色视图
        //////////////////////////////////////////////////////////////////////
        RecyclerView rv = (RecyclerView)findViewById(R.id.color_recycle);
        rv.setItemAnimator(null);
        rv.setHasFixedSize(true);

        // Span count 1 with horizontal orientation gives a single scrolling row of color items.
        ExpandStaggeredManager layoutManager =
                new ExpandStaggeredManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);
        // Items are 40dp wide with 3dp spacing, converted to pixels for this device.
        int itemWidth = AppUtils.dpToPxWithContext(40, getContext());
        int spaceSize = AppUtils.dpToPxWithContext(3, getContext());


        // Both flags go to the adapter. The type it reports per click is read differently by the
        // two handlers below, so routing depends on suckerEnabled.
        ColorAdapter colorAdapter = new ColorAdapter(getContext(),
                AppUtils.getPresetColors(), itemWidth, spaceSize, suckerEnabled, colorPickerEnabled);
        rv.setAdapter(colorAdapter);
        colorAdapter.setListener(new ColorAdapter.OnColorClickListener() {
            @Override
            public void onColorClick(int color, int type) {
                if (suckerEnabled) {
                    onColorItemClicked(color, type);
                }else {
                    onColorItemClickedNoSucker(color, type);
                }
            }
        });
        //////////////////////////////////////////////////////////////////////
    }


    //取色按钮点击
    public void onColorItemClicked(int color, int type) {
        //吸色器
        if (type == 0) {
            AnalyticsTracker.INSTANCE.sendUiAction("取色器", "动画颜色");
            setSucker(true);
        }else if (type == 1 && colorPickerEnabled) {
            AnalyticsTracker.INSTANCE.sendUiAction("颜色选择器", "动画颜色");
            // The dialog opens on currentColor. Its result is cast to int, so the callback must
            // deliver an Integer.
            DialogHelper.showColorPicker(MakerHub.getActivity(), currentColor, new ActionCallback() {
                @Override
                public void doAction(Object color) {
                    setCurrentColor((int)color);
                    if (colorChangeListener != null) {
                        colorChangeListener.onColorSelectionEnd();
                        colorChangeListener.onColorPreview(currentColor);
                        colorChangeListener.onColorApplied(currentColor);
                    }
                    setSucker(false);
                }
            });
        }else {
            AnalyticsTracker.INSTANCE.sendUiAction("颜色：" + color, "动画颜色");
            AppSetting.getInstance().addRecentColor(color);
            setCurrentColor(color);
            if (colorChangeListener != null) {
                colorChangeListener.onColorSelectionEnd();
                colorChangeListener.onColorPreview(currentColor);
                colorChangeListener.onColorApplied(currentColor);
            }
            setSucker(false);
        }
    }

    //取色按钮点击
    public void onColorItemClickedNoSucker(int color, int type) {
        //吸色器
        if (type == 0 && colorPickerEnabled) {
            AnalyticsTracker.INSTANCE.sendUiAction("颜色选择器", "动画颜色");
            DialogHelper.showColorPicker(MakerHub.getCurrentActivity(), currentColor, new ActionCallback() {
                @Override
                public void doAction(Object color) {
                    setCurrentColor((int)color);
                    if (colorChangeListener != null) {
                        colorChangeListener.onColorSelectionEnd();
                        colorChangeListener.onColorPreview(currentColor);
                        colorChangeListener.onColorApplied(currentColor);
                    }
                }
            });
        }else {
            AnalyticsTracker.INSTANCE.sendUiAction("颜色：" + color, "动画颜色");
            AppSetting.getInstance().addRecentColor(color);
            setCurrentColor(color);
            if (colorChangeListener != null) {
                colorChangeListener.onColorSelectionEnd();
                colorChangeListener.onColorPreview(currentColor);
                colorChangeListener.onColorApplied(currentColor);
            }
        }
    }


    //取色按钮状态改变
    public void setSucker(boolean active) {
        suckerActive = active;

        if (suckerEnabled) {
            Map<String, Object> param = new HashMap<>();
            param.put("isSucker", active);
            NotificationCenter.postNotification("AnimationSuckerModeChange", param);
        }
    }

    //对外接口
    public List<View> getButtons() {
        List<View> buttons = new ArrayList<>();
        buttons.add(hideButton);
        return buttons;
    }

    //对外接口
    public void setiChangeColorListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }


    /**
     * Example: 0x80FF0000 has alpha 128, so progress is about 0.502 and the text reads "50". It
     * neither notifies the listener nor records a recent color; callers do both. Only exactly 0
     * gets the checkerboard; 0x00FF0000 is painted directly.
     */
    public void setCurrentColor(int color) {
        float alpha = Color.alpha(color);
        alphaSeekBar.setProgress(alpha / 255, false);
        alphaText.setText(((int)(alpha / 255 * 100)) + "");
        currentColor = color;

        if (currentColor != 0) {
            currentColorView.setBackgroundColor(color);
        }
        else {
            currentColorView.setBackgroundResource(R.drawable.repeat_transparentbg);
        }

    }

    /**
     * Updates the flag and the view so toggling after construction takes effect. Every constructor
     * runs initView, so clearImage is bound by then.
     */
    public void setHasClearButton(boolean has) {
        hasClearButton = has;
        if (hasClearButton && clearImage != null) {
            clearImage.setVisibility(VISIBLE);
        }
        else {
            clearImage.setVisibility(GONE);
        }
    }

    /**
     * Same pattern as setHasClearButton, applied to the whole alpha row.
     */
    public void setHasAlphaSeekbar(boolean has) {
        hasAlphaSeekbar = has;
        if (hasAlphaSeekbar && alphaLayout != null) {
            alphaLayout.setVisibility(VISIBLE);
        }
        else {
            alphaLayout.setVisibility(GONE);
        }
    }
}
