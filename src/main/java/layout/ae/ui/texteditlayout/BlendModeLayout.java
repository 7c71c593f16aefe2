/*
 * Shows a blend mode picker for one layer and applies the chosen mode to it. The picker is an
 * IImageComposite service looked up by name from MakerHub's component factory, drawn into the
 * compositor container and preselected with the layer's composite mode; if the factory returns
 * null the panel shows only its hide button. Each mode change carries the ids of a BlendModule
 * service, which is loaded and passed with that state to the layer's setBlendMode.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ui.viewstack.ViewStack;

import app.blend.BlendModule;

import app.blend.ModeChangeListener;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.config.MakerHub;

import layout.maker.gifedit.services.IImageComposite;
import layout.maker.gifedit.services.ImageEditState;

import app.async.HideListener;

/**
 * 混合模式
 */
public class BlendModeLayout extends FrameLayout implements ViewStack.Screen {
    public ImageView hideButton;
    public HideListener hideListener;
    public Layer layer;

    /**
     * layer must be set before initViews, because the preselection below reads it once during
     * setup.
     */
    public BlendModeLayout(Context context, Layer layer) {
        super(context);
        this.layer = layer;
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.video_editor_blend_mode_layout, this);
        hideButton = findViewById(R.id.hide_bt);
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });

        RelativeLayout compositorLayout = (RelativeLayout) findViewById(R.id.compositor_rv);

        IImageComposite composite = (IImageComposite) MakerHub.getComponentFactory().LoadService("ImageEditComponent", "IImageComposite");

        if (composite != null) {
            composite.Init(getContext());
            composite.Show(compositorLayout);
            // The AttributeSet constructors leave layer null, so no mode is preselected for them.
            if (layer != null) {
                composite.SelectMode(layer.getCompositeMode());
            }
            composite.setModeChangeListener(new ModeChangeListener() {
                @Override
                public void onModeChanged(ImageEditState st) {

                    BlendModule service = (BlendModule) MakerHub.getComponentFactory().LoadService(st.ComponentId, st.ServiceId);

                    // The field is read when the callback fires, so setmLayer after construction
                    // redirects later changes, though the preselected mode stays that of the layer
                    // present during setup.
                    Layer l=layer;
                    if (l != null) {
                        l.setBlendMode(service, st);
                    }
                }
            });
        }
    }

    public void setmLayer(Layer mLayer) {
        this.layer = mLayer;
    }


    public BlendModeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BlendModeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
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
    public void setActive(boolean active) {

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
        // Returns the edited layer, or null when built from attributes and never given one through
        // setmLayer.
        return layer;
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.MATCH_PARENT;
    }
}
