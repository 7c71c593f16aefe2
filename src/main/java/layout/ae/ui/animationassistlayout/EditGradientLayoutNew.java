/*
 * A gradient editor: a GradientRangeSeekBar shows the stops, and a one-row grid of stop colors can
 * be extended or edited through the color picker dialog. Whenever the grid's colors change, they
 * are copied into the seek bar as its color array. The positions stay with the seek bar. OK hands
 * the seek bar's current stop colors and positions to GradientEditListener. Cancel only notifies,
 * and reset reloads gradientColor into both controls. When loading, initialGradientColor is
 * preferred to gradientColor if present.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.config.MakerHub;
import app.picker.DialogHelper;
import analytics.AnalyticsTracker;
import app.keyframe.ColorGridAdapter;
import app.util2.AppUtils;
import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.view.GradientRangeSeekBar;
import layout.common.recycleview.ExpandStaggeredManager;

public class EditGradientLayoutNew extends FrameLayout implements ViewStack.Screen {

    public GradientEditListener gradientCallback;
    public ImageView cancelButton, okButton, resetButton;

    public interface GradientEditListener {

        public void onCancel();

        public void onConfirm(int[] newSelectColors, float[] positions);
    }

    public GradientRangeSeekBar.ChangeListener colorChangeListener;
    /**
     * initialGradientColor is the gradient the editor opens with when present. gradientColor is
     * the base that reset restores.
     */
    public GradientColor initialGradientColor;
    public GradientColor gradientColor;

    public GradientRangeSeekBar colorRangeSeekBar;
    public RecyclerView colorRecyclerView;
    public ColorGridAdapter colorAdapter;

    /**
     * These constructors leave gradientColor null, so setupColorControls skips the initial
     * color binding; call setmFirstGradientColor afterwards to bind colors.
     */
    public EditGradientLayoutNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditGradientLayoutNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The base becomes a gradient made from the single color firstColorSet. Fields are set before
     * initView so setupColorControls can bind them.
     */
    public EditGradientLayoutNew(Context context, Layer layer, GradientColor colorSet, int firstColorSet) {
        super(context);

        initialGradientColor = colorSet;
        gradientColor = GradientColor.createPureColor(firstColorSet);

        initView();
    }



    /**
     * Both gradients are stored before initView, so setupColorControls loads them.
     */
    public EditGradientLayoutNew(Context context, GradientColor initColor, GradientColor firstColorSet) {
        super(context);

        initialGradientColor = initColor;
        gradientColor = firstColorSet;

        initView();
    }

    /**
     * setupColorControls must run before the listener loop, because buttons and adapter must exist
     * before anything can be clicked.
     */
    private void initView() {
        inflate(getContext(), R.layout.video_editor_gradient_edit_layout_new, this);
        cancelButton = (ImageView) findViewById(R.id.cancel);
        okButton = (ImageView) findViewById(R.id.ok);
        resetButton = (ImageView) findViewById(R.id.reset_bt);
        setupColorControls();

        List<View> controls = getButtons();
        for(View v :  controls) {
            v.setOnClickListener(buttonClickListener);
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

    @Override
    public void onDestroy() {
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
     * Dispatches the three buttons by view id.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel) {
                if (gradientCallback != null) {
                    gradientCallback.onCancel();
                }
            }
            else if (v.getId() == R.id.ok) {
                if (gradientCallback != null) {
                    // The arrays come straight from the seek bar, so the listener receives its
                    // current stops rather than the grid's list.
                    gradientCallback.onConfirm(colorRangeSeekBar.getStopColors(), colorRangeSeekBar.stopPositions);
                }
            }
            else if (v.getId() == R.id.reset_bt) {
                // Reset restores gradientColor and ignores initialGradientColor, so it returns to
                // the base gradient rather than the one the editor opened with.
                GradientColor initGradientColor = gradientColor;
                int[] data = initGradientColor.colors;
                float[] positions = initGradientColor.positions;
                colorRangeSeekBar.setColorData(data, positions);

                // The adapter list is cleared directly and refilled with addColor(..., false),
                // matching the seek bar that was just set.
                colorAdapter.colorList.clear();
                for (int pureColor : data) {
                    colorAdapter.addColor(pureColor, false);
                }
            }
        }
    };

    //颜色滑杆 SeekBar 点击对外接口
    public void setColorChangeListener(GradientRangeSeekBar.ChangeListener listener) {
        colorChangeListener = listener;
        colorRangeSeekBar.setChangeListener(listener);
    }

    //对外接口
    public List<View> getButtons() {
        List<View> buttons = new ArrayList<>();
        buttons.add(cancelButton);
        buttons.add(okButton);
        buttons.add(resetButton);
        return buttons;
    }

    //点击确认
    public void setOnClickBtListener(GradientEditListener listener) {
        this.gradientCallback = listener;
    }


    //初始化颜色控件
    public void setupColorControls() {
        colorRangeSeekBar = (GradientRangeSeekBar)findViewById(R.id.color_range_seekbar);
        colorRecyclerView = (RecyclerView)findViewById(R.id.color_recyclerView);

        // One row, scrolling horizontally. LinearLayoutManager.HORIZONTAL is 0, the same value as
        // the staggered horizontal orientation.
        ExpandStaggeredManager layoutManager = new ExpandStaggeredManager(1, LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(layoutManager);

        //初始化color adapter
        colorAdapter = new ColorGridAdapter(getContext(), AppUtils.dpToPxWithContext(80, getContext()));
        colorAdapter.setGridListener(new ColorGridAdapter.GridListener() {
            @Override
            public void onAddClick() {
                AnalyticsTracker.INSTANCE.sendUiAction("颜色选择器", "渐变自定义");
                // New colors start from black in the picker. The chosen color is appended with
                // true, and the list scrolls to show it as the last item.
                DialogHelper.showColorPicker(MakerHub.getCurrentActivity(), Color.BLACK, new ActionCallback() {
                    @Override
                    public void doAction(Object color) {
                        colorAdapter.addColor((int)color, true);
                        colorRecyclerView.scrollToPosition(colorAdapter.getItemCount() - 1);
                    }
                });
            }

            @Override
            public void onEditClick(int position, int color) {
                AnalyticsTracker.INSTANCE.sendUiAction("颜色选择器", "渐变自定义");
                DialogHelper.showColorPicker(MakerHub.getCurrentActivity(), color, new ActionCallback() {
                    @Override
                    public void doAction(Object color) {
                        // The position captured at click time is replaced in place once the picker
                        // returns.
                        colorAdapter.replaceColor(position, (int)color);
                    }
                });
            }
        });

        colorAdapter.setColorsChangedListener(new ColorGridAdapter.ColorsChangedListener() {
            @Override
            public void onColorsChanged(List<Integer> colors) {
                // Unboxes the adapter's list into an int array. Only colors are sent; positions
                // are not recalculated here.
                int[] colorsArray = new int[colors.size()];
                for (int i=0; i<colors.size(); ++i) {
                    colorsArray[i] = colors.get(i).intValue();
                }
                colorRangeSeekBar.setColorArray(colorsArray);
            }
        });

        colorRecyclerView.setAdapter(colorAdapter);

        // The AttributeSet constructors leave gradientColor null, so nothing is bound until
        // setmFirstGradientColor is called.
        if (gradientColor != null) {
            int[] colorsArray = gradientColor.colors;
            float[] positions = gradientColor.positions;

            // 更换为用户设置的颜色数据
            if (initialGradientColor != null) {
                colorsArray = initialGradientColor.getColors();
                positions = initialGradientColor.getPositions();
            }

            colorRangeSeekBar.setColorData(colorsArray, positions);
            colorAdapter.colorList.clear();
            for (int pureColor : colorsArray) {
                colorAdapter.addColor(pureColor, false);
            }
        }
    }

    /**
     * Default is two stops of firstColorSet at 0 and 1. colorSet is used only if it has more than
     * one color; for example, a colorSet with one color is ignored and the seek bar gets {c, c} at
     * {0, 1}.
     */
    public void setmFirstGradientColor(GradientColor colorSet, int firstColorSet) {
        initialGradientColor = colorSet;
        gradientColor = GradientColor.createPureColor(firstColorSet);

        int[] colorsArray = {firstColorSet, firstColorSet};
        float[] positions = new float[]{0, 1};

        if (colorSet != null && colorSet.getColors() != null && colorSet.getColors().length > 1) {
            colorsArray = colorSet.getColors();
            positions = colorSet.getPositions();
        }

        colorRangeSeekBar.setColorData(colorsArray, positions);
        colorAdapter.colorList.clear();
        for (int pureColor : colorsArray) {
            colorAdapter.addColor(pureColor, false);
        }
    }

    /**
     * Unlike the int overload, firstColorSet must be non-null, since its colors and positions are
     * read directly. The initial gradient still wins only if it has more than one color.
     */
    public void setmFirstGradientColor(GradientColor colorSet, GradientColor firstColorSet) {
        initialGradientColor = colorSet;
        gradientColor = firstColorSet;

        int[] colorsArray = gradientColor.colors;
        float[] positions = gradientColor.positions;

        if (initialGradientColor != null && initialGradientColor.getColors() != null && initialGradientColor.getColors().length > 1) {
            colorsArray = initialGradientColor.getColors();
            positions = initialGradientColor.getPositions();
        }

        colorRangeSeekBar.setColorData(colorsArray, positions);
        colorAdapter.colorList.clear();
        for (int pureColor : colorsArray) {
            colorAdapter.addColor(pureColor, false);
        }
    }


}
