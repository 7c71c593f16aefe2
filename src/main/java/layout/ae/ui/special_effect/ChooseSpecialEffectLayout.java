/*
 * Builds a full-height view-stack screen that lists special effects for one layer and passes the
 * user's choice outward. Construction inflates the layout, attaches an EffectListController to the
 * effect container, and fills it at once from EffectRegistry, whose list callback runs
 * synchronously. Selections go from the controller through a forwarding listener to whatever was
 * set with setiEffectChangeListener. The hide button reports to the HideListener set through
 * setOnClickHideListener.
 */
package layout.ae.ui.special_effect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.async.HideListener;

/**
 * 特效选择界面
 */
public class ChooseSpecialEffectLayout
        extends FrameLayout
        implements ViewStack.Screen {
    public ImageView hideButton;

    public TextView titleTextView;
    public RelativeLayout effectContainer;
    public Layer layer;

    public HideListener hideListener;
    /**
     * Read only when an item is chosen, so it may be assigned after construction; while it is
     * null, selections are dropped.
     */
    public EffectListController.OnEffectSelectedListener effectSelectedListener;

    public List<Object> buttons = new ArrayList<>();

    public EffectListController effectListController;

    public View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the hide button triggers onHide, even if this listener is attached to other
            // views.
            if (v.getId() == R.id.hide_bt) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        }
    };

    public ChooseSpecialEffectLayout(Context context, Layer layer) {
        super(context);
        this.layer = layer;
        initViews();
    }

    /**
     * The XML constructors leave layer null, so the controller is attached with no layer and
     * getIdentifier returns null.
     */
    public ChooseSpecialEffectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ChooseSpecialEffectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.choose_special_effect_layout, this);
        hideButton = (ImageView) findViewById(R.id.hide_bt);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        effectContainer = (RelativeLayout) findViewById(R.id.ly);
        effectListController = new EffectListController();
        // Must run before refreshEffects, because attachTo creates the adapter that reset and
        // appendItems notify.
        effectListController.attachTo(effectContainer, layer, getContext());
        effectListController.setOnEffectSelectedListener(new EffectListController.OnEffectSelectedListener() {
            @Override
            public void onEffectSelected(SpecialEffectItem item) {
                if (effectSelectedListener != null) {
                    effectSelectedListener.onEffectSelected(item);
                }
            }
        });
        // getButtons builds a fresh list holding only hideButton, so exactly one listener is
        // attached here.
        for (View button : getButtons()) {
            button.setOnClickListener(hideClickListener);
        }

        refreshEffects();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setActive(boolean b) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public Object getIdentifier() {
        // The layer is the screen's identity in the stack, so two screens opened for the same
        // layer object share an identifier.
        return layer;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public View getView() {
        return this;
    }

    public void refreshEffects() {
        // Clearing first keeps a second refresh from doubling the list. The registry then appends
        // its whole list in one insert.
        effectListController.reset();
        EffectRegistry.getInstance().loadEffectList(new EffectRegistry.EffectListCallback() {
            @Override
            public void onEffectsLoaded(String name, List<SpecialEffectItem> items, boolean fromCache) {
                effectListController.appendItems(items);
            }
        });
    }

    public void setOnClickHideListener(HideListener l) {
        hideListener = l;
    }

    public List<View> getButtons() {
        List<View> buttons = new ArrayList<>();
        buttons.add(hideButton);
        return buttons;
    }

    public void setiEffectChangeListener(EffectListController.OnEffectSelectedListener effectChangeListener) {
        this.effectSelectedListener = effectChangeListener;
    }
}
