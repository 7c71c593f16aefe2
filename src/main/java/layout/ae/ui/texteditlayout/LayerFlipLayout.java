/*
 * A ViewStack screen with four image buttons for rotating left and right and flipping horizontally
 * and vertically. It holds no logic: clicks reach only the listener given to setBtnClickListener,
 * and all lifecycle hooks do nothing.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

/**
 * layer 翻转控件
 */

public class LayerFlipLayout extends FrameLayout implements ViewStack.Screen {

    public Layer layer;
    public ImageView rotateLeftButton;
    public ImageView rotateRightButton;
    public ImageView flipHorizontalButton;
    public ImageView flipVerticalButton;

    /**
     * Stays null until setBtnClickListener is called, and until then the buttons do nothing.
     */
    public View.OnClickListener buttonClickListener;

    public LayerFlipLayout(Context context, Layer layer) {
        super(context);
        this.layer = layer;
        initViews();
    }

    public LayerFlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LayerFlipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Fills the four button fields that getButtons returns; it runs in every constructor, so the
     * fields are set before any other call.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.video_editor_layer_flip_layout, this);

        rotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
        rotateRightButton = (ImageView) findViewById(R.id.rotate_right);
        flipHorizontalButton = (ImageView) findViewById(R.id.flip_horizontally);
        flipVerticalButton = (ImageView) findViewById(R.id.flip_vertically);
    }

    public List<View> getButtons() {
        List<View> result = new ArrayList<>();
        result.add(rotateLeftButton);
        result.add(rotateRightButton);
        result.add(flipHorizontalButton);
        result.add(flipVerticalButton);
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
        // A fixed 80 dp height in pixels; for example, a density of 2.0 gives 160, and the cast
        // drops any fraction.
        return (int) (80.0f * AppUtils.getDensity());
    }

    @Override
    public void onResume() {

    }

    /**
     * Installs one shared listener on all four buttons; calling it again replaces the listener on
     * each.
     */
    public void setBtnClickListener(OnClickListener listener) {
        this.buttonClickListener = listener;

        for (View button : getButtons()) {
            button.setOnClickListener(this.buttonClickListener);
        }
    }
}
