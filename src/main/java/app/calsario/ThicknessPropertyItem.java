/*
 * Panel item that edits a layer's two-axis thickness, backed by a `Model3DLayer`. `createControl`
 * builds an `EditTwoPropertiesWithLockLayout` once and reuses it afterwards. Its drag callbacks
 * write thickness into the model at the point held in `thickness`, and on drag end they push a
 * `UserAction` carrying the start and end values onto the host's undo manager. For image layers
 * the same layout can show an image-edge checkbox, wired to `ImageEdgeCheckListener`.
 * `ImageEdgeAction` is the undoable toggle for that checkbox and is shared with
 * `VipCheckCallback`.
 */
package app.calsario;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.data.Model3DLayer;
import interpolation.Interpolators;
import callbacks.EditorView;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import ui.viewstack.ViewStack;

/**
 * Panel item that edits the 3D thickness of a layer.
 */
public class ThicknessPropertyItem extends BaseLayerPanel {
    /**
     * Holds the value passed to `createControl`. The drag handlers use it as the point at which
     * thickness is looked up and set, and the undo actions turn it into a timeline position
     * through `toTimelineTime`.
     */
    public double thickness;
    /**
     * Optional hook, called after the host settings have been hidden.
     */
    public HideListener hideListener6;
    /**
     * Forwarded to the login launcher and to the video tip dialog opened from the image-edge
     * checkbox.
     */
    public int requestCode;

    public Model3DLayer model;
    /**
     * Null until the first call to `createThicknessEditor`, then reused for every later call.
     * `ImageEdgeAction` keeps only a weak reference to it.
     */
    public EditTwoPropertiesWithLockLayout layout;

    public ThicknessPropertyItem(FragmentActivity context, int requestCode, Layer layer, Model3DLayer model, EditorView host) {
        super(context, layer, host);
        this.requestCode = requestCode;
        this.model = model;

        String title = context.getResources().getString(R.string.thickness2);
        addKeyValue(title, model.createThickness());
    }

    // Give the listener classes access to the protected fields of the base panel.
    static Context contextOf(ThicknessPropertyItem item) {
        return item.context;
    }

    static EditorView editorViewOf(ThicknessPropertyItem item) {
        return item.host;
    }

    @Override
    public void release() {

    }

    @Override
    public void setValue3(String title, boolean selected, double value) {
        // The title is ignored; only the selected flag and the value reach the model.
        model.setThicknessAnimated(selected, value);
    }

    @Override
    public boolean isEnabled(String title) {
        // The result depends only on whether the model has a thickness animation, for any title.
        return model.hasThicknessAnimation();
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.thickness2);
    }

    @Override
    public ViewStack.Screen createControl(String title, double value) {
        // Only the thickness title builds a screen; any other title yields null.
        if (title.equals(context.getResources().getString(R.string.thickness2))) {
            return createThicknessEditor(title, value, value);
        }

        return null;
    }

    public ViewStack.Screen createThicknessEditor(String title, Double oldValue, double d) {
        this.thickness = d;
        final float originalX = model.getThicknessX();
        final float originalY = model.getThicknessY();

        // On reuse only the two numbers are refreshed. The listeners, and the checkbox state read
        // during the first build, are kept as they were.
        if (layout != null) {
            layout.setFValue(originalX, originalY);
            return layout;
        }

        String propertyNameOfTwoFloats = context.getResources().getString(R.string.thickness2);
        String titleOfTwoFloats = context.getResources().getString(R.string.thickness2_title);
        String subTitleOfTwoFloats = context.getResources().getString(R.string.pos_thickness);
        String suffixOfFloat1 = "px";
        String suffixOfFloat2 = "px";
        // Both axes share one limit, the larger of the two values read from getComposition(); for example 1920
        // and 1080 give a 1920 by 1920 bound.
        float maxSize = Math.max(layer.getComposition().getHeight(), layer.getComposition().getWidth());
        // The minimum on both axes is 0, and the maximum is the square bound computed above.
        TwoPropertyConfig config = new TwoPropertyConfig(propertyNameOfTwoFloats, titleOfTwoFloats, subTitleOfTwoFloats,
                suffixOfFloat1, suffixOfFloat2, false,
                0, 0, new MySize(maxSize, maxSize));
        layout = new EditTwoPropertiesWithLockLayout(context, layer, config);
        // Only ImageLayer layers can show the image-edge checkbox, and even then not when Ha() is true
        // and hasMasks("layermask") is false.
        if (layer instanceof ImageLayer) {
            ImageLayer imageLayer = (ImageLayer) layer;
            // For example, an image layer that has playable audio and also has a mask named
            // "layermask" still shows the checkbox.
            if(imageLayer.hasPlayableAudio() && !imageLayer.hasMasks("layermask")) {
                layout.getImageedgecb().setVisibility(View.GONE);
            } else {
                // The checkbox starts out from the layer's current edge-construct state.
                boolean checkIt = imageLayer.shouldUseEdgeConstruct3D();
                layout.showImageEdge(checkIt, new ImageEdgeCheckListener(this, imageLayer));
            }

        } else {
            layout.getImageedgecb().setVisibility(View.GONE);
        }

        layout.setFValue(originalX, originalY);
        layout.setOnClickHideListener(new HideListener() {

            @Override
            public void onHide() {
                // Host settings are hidden first, and only then is the optional `hideListener6`
                // told.
                ThicknessPropertyItem.this.host.getSettings().hide();
                if (hideListener6 != null) {
                    hideListener6.onHide();
                }
            }
        });

        layout.setChangeListener(new PointChangeListener() {
            // Per-drag snapshot, filled in by `onDragStart` and read by `onDragEnd` to build the
            // undo action.
            float startX = 0;
            float startY = 0;
            double startValue;
            boolean hasKeyframe;

            boolean changed;

            @Override
            public void onDragStart() {
                // Flags are reset on every drag so that a previous drag's result cannot leak into
                // this one.
                hasKeyframe = false;
                changed = false;
                startX = model.getThicknessX();
                startY = model.getThicknessY();
                startValue = thickness;
                // Records whether a keyframe already existed at the start point, so that undo can
                // decide whether to call `updateThickness`.
                if (model.getThicknessKeyframe(startValue) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                double oldvalue = thickness;
                // Negative inputs are clamped to zero; for example (-5, 12) becomes (0, 12).
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }

                try {
                    // The model takes y before x. `changed` is set only when this write succeeds.
                    model.setThicknessPointAnimated(y, x, oldvalue, Interpolators.DEFAULT);
                    changed = true;
                } catch (TextMotionCompatibilityException e) {
                    // On a compatibility failure, the layout is snapped back to the model's values
                    // and a toast explains the refusal.
                    layout.setFValue(model.getThicknessX(), model.getThicknessY());
                    Toast.makeText(layout.getContext(), R.string.tm_thickness, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onDragEnd(float x, float y) {
                // A drag in which no write succeeded leaves nothing to undo.
                if (!changed) {
                    return;
                }

                final float currentX = model.getThicknessX();
                final float currentY = model.getThicknessY();
                // The model can differ from where the drag ended, for example after clamping or a
                // refused write, so the layout is synced to the model.
                if (x != currentX || y != currentY) {
                    layout.setFValue(currentX, currentY);
                }

                // The values are copied into locals because the per-drag fields are overwritten by
                // the next drag, while the action must keep this drag's values.
                final float initialX = startX;
                final float initialY = startY;
                final Double initialValue = startValue;
                final boolean initialKeyframe = hasKeyframe;
                
                final Layer layer = ThicknessPropertyItem.this.layer;
                // A weak reference lets undo history outlive the panel; the action then skips the
                // layout update when the panel is gone.
                final WeakReference<ThicknessPropertyItem> ref = new WeakReference<>(ThicknessPropertyItem.this);
                final Model3DLayer model = ThicknessPropertyItem.this.model;
                ThicknessPropertyItem.this.host.getUndoManager().add(createThicknessAction(ThicknessPropertyItem.this.host,
                        layer, ref, model, currentX, currentY, initialX, initialY, initialValue, initialKeyframe));
            }
        });
        return layout;
    }

    private static UserAction createThicknessAction(final EditorView host, final Layer layer,
            final WeakReference<ThicknessPropertyItem> ref, final Model3DLayer model,
            final float currentX, final float currentY, final float initialX, final float initialY,
            final Double initialValue, final boolean initialKeyframe) {
        return new UserAction() {

            @Override
            public void perform() {
                // Redo first moves the host to the timeline position of the edited point, then
                // re-applies the end values.
                host.setZoom(layer.toTimelineTime(initialValue));
                model.hasThicknessAnimation();
                model.setThicknessPointAnimated(currentY, currentX, initialValue, Interpolators.DEFAULT);

                ThicknessPropertyItem item = ref.get();
                if (item != null) {
                    // The layout is refreshed only if the panel still edits the same layer.
                    if (layer.equals(item.layer)) {
                        item.layout.setFValue(currentX, currentY);
                    }
                }
            }

            @Override
            public void undo() {
                ThicknessPropertyItem item = ref.get();
                host.setZoom(layer.toTimelineTime(initialValue));
                // Undo restores the start values at the same point with `setThicknessPoint`.
                model.setThicknessPoint(initialY, initialX, initialValue, Interpolators.DEFAULT);
                boolean hasAnimation = model.hasThicknessAnimation();
                // `updateThickness` runs only when the drag started without a keyframe at that
                // point and an animation now exists.
                if (!initialKeyframe && hasAnimation) {
                    model.updateThickness(initialValue);
                }

                if (item != null) {
                    if (layer.equals(item.layer)) {
                        item.layout.setFValue(initialX, initialY);
                    }
                }
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when they edit the very same layer instance.
        return (o instanceof ThicknessPropertyItem) && ((ThicknessPropertyItem) o).layer == this.layer;
    }

    @Override
    public void close() {
    }

    /**
     * Undoable image-edge toggle. `perform` applies `redoState` and `undo` applies `undoState`,
     * and both then resync the checkbox if the layout still exists.
     */
    public static class ImageEdgeAction extends UserAction {
        public WeakReference<EditTwoPropertiesWithLockLayout> layoutRef;
        public boolean undoState;
        public boolean redoState;

        public ImageLayer layer;

        public ImageEdgeAction(ImageLayer imageLayer, boolean undoState, boolean redoState, EditTwoPropertiesWithLockLayout layout) {
            this.layer = imageLayer;
            this.undoState = undoState;
            this.redoState = redoState;

            this.layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void perform() {
            layer.setEdgeConstructEnabled(redoState);
            EditTwoPropertiesWithLockLayout layout = layoutRef.get();
            if (layout != null) {
                CompoundButton imageedgeCB = layout.getImageedgecb();
                CompoundButton.OnCheckedChangeListener callback = layout.get3DImageEdgeCallback();
                // The checked-change listener is detached while the box is set, so that
                // `ImageEdgeCheckListener` does not fire and push another action or start the
                // membership flow. The callback is then restored from `get3DImageEdgeCallback()`.
                imageedgeCB.setOnCheckedChangeListener(null);
                imageedgeCB.setChecked(redoState);
                imageedgeCB.setOnCheckedChangeListener(callback);
            }
        }

        @Override
        public void undo() {
            layer.setEdgeConstructEnabled(undoState);

            EditTwoPropertiesWithLockLayout layout = layoutRef.get();
            if (layout != null) {
                CompoundButton imageedgeCB = layout.getImageedgecb();
                CompoundButton.OnCheckedChangeListener callback = layout.get3DImageEdgeCallback();
                // The listener is removed here for the same reason as in `perform`.
                imageedgeCB.setOnCheckedChangeListener(null);
                imageedgeCB.setChecked(undoState);
                imageedgeCB.setOnCheckedChangeListener(callback);
            }
        }
    }
}
