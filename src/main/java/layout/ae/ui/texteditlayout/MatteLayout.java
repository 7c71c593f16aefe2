/*
 * Shows five matte-type buttons and keeps one of them selected at a time, whether the user taps a
 * button or setmLayer loads a Layer. Every tap goes to the shared clickListener, which first
 * forwards it to the optional btnClickListener and then moves the selection by view id. Nothing
 * here changes the Layer itself; the outside listener must act on the choice. As a
 * ViewStack.Screen it reports the loaded layer as its identifier and has a fixed height that
 * depends on screen density.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.util2.AppUtils;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

public class MatteLayout extends FrameLayout implements ViewStack.Screen {

    public RelativeLayout noneButton;
    public RelativeLayout alphaButton;
    public RelativeLayout alphaChangeButton;
    public RelativeLayout lightButton;
    public RelativeLayout lightChangeButton;



    /**
     * The outside listener runs before the selection changes, so it still sees the previous
     * selected states. A view id outside the five leaves the selection as it is.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (btnClickListener != null) {
                btnClickListener.onClick(v);
            }

            int id = v.getId();
            if (id == R.id.none_ly) {
                noneButton.setSelected(true);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            } else if (id == R.id.alpha_ly) {
                noneButton.setSelected(false);
                alphaButton.setSelected(true);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            } else if (id == R.id.alpha_change_ly) {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(true);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            } else if (id == R.id.light_ly) {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(true);
                lightChangeButton.setSelected(false);
            } else if (id == R.id.light_change_ly) {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(true);
            }
        }
    };

    public Layer layer;

    /**
     * A new list is built on each call, in the same order as the switch in setmLayer. initView
     * uses it to attach clickListener, so the five fields must be assigned before it is called.
     */
    public List<View> getButtons(){
        List<View> buttons = new ArrayList<>();
        buttons.add(noneButton);
        buttons.add(alphaButton);
        buttons.add(alphaChangeButton);
        buttons.add(lightButton);
        buttons.add(lightChangeButton);
        return buttons;
    }

    /**
     * This must run before setmLayer or any click, since both use the button fields. noneButton
     * starts selected, so one button is selected from the start. The casts require each id in the
     * layout to be a RelativeLayout.
     */
    private void initView(){
        inflate(getContext(), R.layout.video_editor_matte_layout, this);
        noneButton  = (RelativeLayout) findViewById(R.id.none_ly);
        noneButton.setSelected(true);
        alphaButton = (RelativeLayout) findViewById(R.id.alpha_ly);
        alphaChangeButton = (RelativeLayout) findViewById(R.id.alpha_change_ly);
        lightButton = (RelativeLayout) findViewById(R.id.light_ly);
        lightChangeButton = (RelativeLayout) findViewById(R.id.light_change_ly);


        for (View view :getButtons()) {
            view.setOnClickListener(clickListener);
        }
    }


    /**
     * initView has to come before setmLayer, because setmLayer changes the selection of the
     * buttons that initView looks up.
     */
    public MatteLayout(Context context, Layer mLayer) {
        super(context);
        initView();
        setmLayer(mLayer);
    }

    /**
     * This constructor leaves layer null, so getIdentifier returns null until setmLayer is called.
     */
    public MatteLayout(Context context,
                       AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public MatteLayout(Context context,
                       AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * mLayer must not be null, since getMatteType() is called on it right away; a null matte type would also
     * throw in the switch.
     */
    public void setmLayer(Layer mLayer) {
        this.layer = mLayer;
        Layer.MatteType matteType = mLayer.getMatteType();
        // Each matte type maps to one button: None to none, AlphaAdd to alpha, AplhaInvert to
        // alpha change, LuminanceAdd to light and LuminanceInvert to light change. Any other
        // constant falls to default and selects none, like the initial state.
        switch (matteType){
            case None: {
                noneButton.setSelected(true);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            }
            break;
            case AlphaAdd: {
                noneButton.setSelected(false);
                alphaButton.setSelected(true);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            }
            break;
            case AplhaInvert: {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(true);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            }
            break;
            case LuminanceAdd: {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(true);
                lightChangeButton.setSelected(false);
            }
            break;
            case LuminanceInvert: {
                noneButton.setSelected(false);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(true);
            }
            break;
            default:{
                noneButton.setSelected(true);
                alphaButton.setSelected(false);
                alphaChangeButton.setSelected(false);
                lightButton.setSelected(false);
                lightChangeButton.setSelected(false);
            }
            break;
        }
    }

    @Override
    public Object getIdentifier() {
        // Returns the layer last given to setmLayer, which lets the view stack tell matte screens
        // for different layers apart.
        return this.layer;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        // 80 density-independent units are converted to pixels. For example, density 2.0 gives
        // 160, and 1.33 gives 106.4, which the int cast truncates to 106.
        return (int) (80 * AppUtils.getDensity());
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * When this is null, clicks only update the selection. It can be replaced at any time, and the
     * next click uses the current value.
     */
    public View.OnClickListener btnClickListener;
    public void setBtnClickListener(View.OnClickListener listener){
        this.btnClickListener = listener;
    }
}
