/*
 * A ViewStack screen with four buttons for moving a layer up, down, to the top or to the bottom.
 * It has no logic of its own: clicks reach only the listener set by setBtnClickListener, and the
 * lifecycle hooks do nothing.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

/**
 * layer 上移 下移 置顶 置末控件
 */

public class LayerOrderLayout extends FrameLayout implements ViewStack.Screen {
    public Layer layer;
    public RelativeLayout upLayerButton;
    public RelativeLayout downLayerButton;
    public RelativeLayout topLayerButton;
    public RelativeLayout bottomLayerButton;

    /**
     * Null until setBtnClickListener is called, so the buttons are inert until then.
     */
    public View.OnClickListener buttonClickListener;

    public LayerOrderLayout(Context context, Layer layer) {
        super(context);
        this.layer = layer;
        initViews();
    }

    public LayerOrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LayerOrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Looks up the four row layouts that serve as buttons; each constructor calls it before
     * anything else can use them.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.video_editor_layer_order_layout, this);

        upLayerButton = (RelativeLayout) findViewById(R.id.uplayer_ly);
        downLayerButton = (RelativeLayout) findViewById(R.id.downlayer_ly);
        topLayerButton = (RelativeLayout) findViewById(R.id.toplayer_ly);
        bottomLayerButton = (RelativeLayout) findViewById(R.id.bottomlayer_ly);

    }

    public List<View> getButtons() {
        List<View> result = new ArrayList<>();
        result.add(upLayerButton);
        result.add(downLayerButton);
        result.add(topLayerButton);
        result.add(bottomLayerButton);
        return result;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setActive(boolean isActive) {

    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        // A fixed 80 dp height in pixels; for example, a density of 3.0 gives 240.
        return (int) (80.0f * AppUtils.getDensity());
    }

    @Override
    public void onResume() {

    }

    /**
     * Sets the same listener on all four buttons; a later call replaces it on each.
     */
    public void setBtnClickListener(OnClickListener listener) {
        this.buttonClickListener = listener;

        for (View button : getButtons()) {
            button.setOnClickListener(this.buttonClickListener);
        }
    }
}
