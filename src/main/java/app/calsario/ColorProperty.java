/*
 * Edits one animatable integer color of a layer through a single color picker screen that is built
 * once and reused. createControl forwards to createColorLayout, which stores the requested frame
 * in the shared frame field and refreshes the picker with the color sampled at the layer's current
 * progress. While the user picks, previews are written straight into the layer: as a keyframe when
 * the target is animating, otherwise as a plain value. Applying a color records an undoable
 * UserAction built from a snapshot that onColorSelectionEnd must have taken beforehand.
 */
package app.calsario;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.IntegerAnimatable;
import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;

import android.app.Activity;

import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import interpolation.Interpolators;

import layout.ae.ui.animationassistlayout.EditColorLayout;

import ui.viewstack.ViewStack;

public class ColorProperty extends BaseLayerPanel {
    /**
     * Frame most recently passed to createColorLayout; previews and the undo snapshot both read
     * it, so edits land on whichever frame the screen was last opened for.
     */
    public double frame;
    /**
     * Created on the first createColorLayout call and reused on later calls, so the hide and color
     * listeners are attached only once.
     */
    public EditColorLayout ev;
    public IntegerAnimatable target;
    public ColorProperty(Activity activity, Layer drawLayer, EditorView editor, IntegerAnimatable target){
        super(activity,drawLayer,editor);
        this.target = target;
        keys.add(context.getResources().getString(R.string.color));
    }

    @Override
    public AnimatableValue getValue2(String key) {
        // Returns the same target for any key, since the constructor registers only the color key.
        return target;
    }

    public ViewStack.Screen createColorLayout(String title, Double value,double frame){
        this.frame = frame;
        final int currentColor = getCurrentColor();
        // Reuse path: refreshes color and title and calls registerSuckerListeners, but does not
        // attach listeners again.
        if(ev != null){
            ev.setCurrentColor(currentColor);
            ev.setTitle(context.getString(R.string.color));
            ev.registerSuckerListeners();
            return ev;
        }
        ev = new EditColorLayout(context,context.getString(R.string.color),true);
        ev.setHasClearButton(true);
        ev.setCurrentColor(currentColor);
        ev.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().hide();
                if(hideListener != null)
                    hideListener.onHide();
            }
        });
        ev.setiChangeColorListener(new EditColorLayout.ColorChangeListener() {
            // State captured when editing starts, used to build the undo step
            public double frame;
            public int previousColor = 0;
            public boolean hadKeyframe = false;
            // Fills the snapshot that onColorApplied copies into its undo step. If this never runs
            // before an apply, undo restores color 0 and never removes a keyframe.
            @Override
            public void onColorSelectionEnd() {
                hadKeyframe = false;
                previousColor = getCurrentColor();
                frame = ColorProperty.this.frame;
                // hadKeyframe can only become true for an animating target, so for a static target
                // undo never removes a keyframe.
                if(target.isAnimating()){
                    if(target.findKeyframeAt(frame) != null)
                        hadKeyframe = true;
                }
            }

            // Writes to the layer at once and records no undo step; only onColorApplied adds one.
            @Override
            public void onColorPreview(int color) {
                double frame = ColorProperty.this.frame;
                if(target.isAnimating())
                    layer.putKeyframe(target, color,frame, Interpolators.LINEAR, Layer.g0,1);
                else
                    layer.setValueAt(target,color, Layer.g0,frame,1);
            }

            @Override
            public void onColorApplied(int color) {
                // Copies the snapshot and the current layer and target into locals, so the undo
                // step keeps these values even after the listener's fields change on a later edit.
                int previousColor = this.previousColor;
                Double frame = this.frame;
                boolean hadKeyframe = this.hadKeyframe;
                Layer layer = ColorProperty.this.layer;
                IntegerAnimatable target =  ColorProperty.this.target;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer.toTimelineTime(frame));
                        target.isAnimating();
                        if(target.isAnimating())
                            layer.putKeyframe(target,color,frame, Interpolators.LINEAR, Layer.g0, 1);
                        else
                            layer.setValueAt(target,color, Layer.g0,frame,1);
                        // Updates the picker only if the panel still holds the same target and
                        // layer, so a late redo or undo does not show another layer's color.
                        if(target == ColorProperty.this.target) {
                            if (layer.equals(ColorProperty.this.layer))
                            ev.setCurrentColor(color);
                        }
                    }

                    @Override
                    public void undo() {
                        // Moves the view to the edited frame before restoring the old value.
                        host.setZoom(layer.toTimelineTime(frame));
                        boolean animated = target.isAnimating();
                        if(target.isAnimating())
                            layer.putKeyframe(target, previousColor,frame, Interpolators.LINEAR, Layer.g0, 1);
                        else
                            layer.setValueAt(target, previousColor, Layer.g0,frame,1);
                        // Removes the keyframe that the edit created. Example: target animating,
                        // no keyframe at frame 12 before the edit; perform puts one at 12, and
                        // undo writes the old color there and then removes it.
                        if(!hadKeyframe && animated){
                            layer.removeKeyframeAt(target,frame,1);
                        }
                        if(target == ColorProperty.this.target) {
                            if (layer.equals(ColorProperty.this.layer))
                            ev.setCurrentColor(previousColor);
                        }
                    }
                });
            }
        });
        return ev;
    }

    /**
     * Samples the target at the layer's current progress; a null sample becomes 0.
     */
    public int getCurrentColor() {
        Integer color  = target.getValueAtProgress(layer.getCurrentProgress());
        if(color == null)
            color = 0;
        return color;
    }

    @Override
    public ViewStack.Screen createControl(String key, double frame) {
        return createColorLayout(key,frame,frame);
    }

    @Override
    public boolean equals(Object other) {
        // Two panels are equal when they refer to the same layer object, even if their targets
        // differ.
        if(other instanceof ColorProperty){
            ColorProperty op = (ColorProperty) other;
            if(op.layer == layer){
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.color);
    }
}
