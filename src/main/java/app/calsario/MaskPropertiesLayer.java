/*
 * Builds the property panel for one mask of a layer: it lists the mask's editable properties,
 * creates or reuses a screen for each one, and writes path and slider edits back to the layer. The
 * constructor resolves the mask by maskId and then calls loadProperties, which registers those
 * properties under localized titles. createControl routes a title to one of four builders; each
 * builder creates its layout on the first call and only refreshes it on later calls. Each value
 * drag records the start value, the time and whether a keyframe existed at drag start, applies
 * live changes, and then pushes one undoable action when the drag ends.
 */
package app.calsario;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

import app.async.HideListener;
import interpolation.Interpolators;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.shape.DIYShapeLayout;
import layout.ae.ui.view.shape.PathEditView;
import app.shape.NodeState;
import app.util2.AppLogger;
import app.animation.valueeditor.BaseLayerPanel;
import ui.viewstack.ViewStack;

public class MaskPropertiesLayer extends app.animation.valueeditor.BaseLayerPanel {

    public PathEditView pathEditView;
    public MyVideoEditView videoEditView;
    public Mask mask;
    /**
     * The feather, opacity, shape and extend layouts are built the first time they are requested,
     * then kept and reused by later calls to the same builder.
     */
    public EditTwoPropertiesWithLockLayout featherLayout;
    public EditOnePropertiesLayout opacityLayout;
    public DIYShapeLayout shapeLayout;
    /**
     * Index used for every per-mask call on the layer; undo actions compare their captured copy
     * against it before touching a layout.
     */
    public int maskId;
    /**
     * Copied anew from layer.getMasks(maskName) on every createShapeLayout call and not read
     * anywhere else in this class.
     */
    public List<Mask> masks;
    public String maskName;
    public EditOnePropertiesLayout extendLayout;
    /**
     * Time last passed to createOpacityLayout, createFeatherLayout or createExtendLayout; drag
     * starts read it as the keyframe time, so a drag uses the progress of whichever of these
     * screens was opened last.
     */
    public double progress;
    /**
     * mask and maskId must be assigned before loadProperties runs, because it reads both;
     * pathEditView is looked up for the layer field the panel inherits.
     */
    public MaskPropertiesLayer(Context context, String title, MyVideoEditView videoEditView, Layer layer, int maskId) {

        super(context, layer, videoEditView.getWorkspace());
        this.maskName = title;
        this.pathEditView = videoEditView.getPathView(this.layer);
        this.maskId = maskId;
        this.videoEditView = videoEditView;
        this.mask = this.layer.getMask(maskId);
        loadProperties();

    }

    @Override
    public void release() {
    }

    @Override
    public void close() {

    }

    /**
     * Reports whether the named property is animated for this mask. The title must equal one of
     * the four localized strings exactly; any other title throws IllegalStateException, while
     * createControl returns null for an unknown title.
     */
    @Override
    public boolean isEnabled(String title) {
        if (title.equals(context.getResources().getString(R.string.path))) {
            return layer.isMaskShapeAnimated(maskId);
        }
        if (title.equals(context.getResources().getString(R.string.feather))) {
            return layer.isMaskFeatherAnimated(maskId);
        }
        if (title.equals(context.getResources().getString(R.string.opaque))) {
            return layer.isMaskOpacityAnimated(maskId);
        }
        if (title.equals(context.getResources().getString(R.string.extend))) {
            return layer.isMaskExtensionAnimated(maskId);
        }
        throw new IllegalStateException("no support:" + title);
    }


    /**
     * Turns animation on or off for the named property at progressValue through the layer's
     * matching setter. Titles are matched as in isEnabled, and an unknown name throws the same
     * exception.
     */
    @Override
    public void setValue3(String name, boolean enabled, double progressValue) {
        if (name.equals(context.getResources().getString(R.string.path))) {
            layer.setMaskShapeAnimated(maskId, enabled, progressValue);
            return;
        }
        if (name.equals(context.getResources().getString(R.string.feather))) {
            layer.setMaskFeatherAnimated(maskId, enabled, progressValue);
            return;
        }
        if (name.equals(context.getResources().getString(R.string.opaque))) {
            layer.setMaskOpacityAnimated(maskId, enabled, progressValue);
            return;
        }
        if (name.equals(context.getResources().getString(R.string.extend))) {
            layer.setMaskExtensionAnimated(maskId, enabled, progressValue);
            return;
        }
        throw new IllegalStateException("no support:" + name);
    }



    /**
     * Titles are compared with context.getString values, the same text that loadProperties
     * registers, so only registered property names open a screen.
     */
    @Override
    public ViewStack.Screen createControl(String title, double progress) {
        if (title.equals(context.getString(R.string.path))) {
            return createShapeLayout(title, progress);
        }
        if (title.equals(context.getString(R.string.feather))) {
            return createFeatherLayout(title, progress);
        }
        if (title.equals(context.getString(R.string.opaque))) {
            return createOpacityLayout(title, progress);
        }
        if (title.equals(context.getString(R.string.extend))) {
            return createExtendLayout(title, progress);
        }
        return null;
    }

    /**
     * Optional; every hide and cancel handler checks it for null before calling onHide.
     */
    public HideListener hideCallback;

    /**
     * Two panels are equal only when maskId matches and both layer and mask are the same
     * instances, compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MaskPropertiesLayer) {
            MaskPropertiesLayer maskPropertiesLayer = (MaskPropertiesLayer) o;
            return maskPropertiesLayer.maskId == this.maskId && maskPropertiesLayer.layer == this.layer && maskPropertiesLayer.mask == this.mask;
        }
        return false;
    }

    public ViewStack.Screen createShapeLayout(String title, double progress) {
        this.masks = new ArrayList<>(layer.getMasks(maskName));
        // When the layout is reused, it is rebound to the current layer and path view. The mask is
        // reselected only if the path view's current click result is not already on a shape with
        // this maskId, so an existing selection is kept. The layout is then left inactive, with
        // edit mode 2.
        if (shapeLayout != null) {
            shapeLayout.setLayer(layer, pathEditView);
            NodeState curClickResult = pathEditView.getCurClickResult();
            if (curClickResult == null || curClickResult.shape == null || curClickResult.shape.getId() != maskId) {
                pathEditView.selectShape(maskId);
            }
            shapeLayout.setActive(false);
            pathEditView.setEditMode(2);
            return shapeLayout;
        }
        // First call: the mask's shape is selected before the layout is built, and the layout is
        // marked active only at the end.
        pathEditView.selectShape(maskId);
        shapeLayout = new DIYShapeLayout(context, false, pathEditView, layer, videoEditView.getWorkspace());
        shapeLayout.setOnClickBtListener(new DIYShapeLayout.OnClickBtListener() {
            @Override
            public void onCancelClick() {
                // Cancel calls the hide callback first and then pops back to this layout. Hide
                // pops one screen first and then calls the callback.
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
                host.getSettings().popUntil(shapeLayout);
            }

            @Override
            public void onHideClick() {
                host.getSettings().pop();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        shapeLayout.setiAddShapeListener(new DIYShapeLayout.AddShapeListener() {
            @Override
            public void onAddShapeResult(int type) {
                // The type reported by the layout is passed straight through as the path view's
                // edit mode.
                pathEditView.setEditMode(type);
            }
        });
        shapeLayout.setActive(true);
        return shapeLayout;
    }


    /**
     * Unlike feather and extend, the opening value is read at progress, so a reused screen also
     * shows the value at the new time.
     */
    public ViewStack.Screen createOpacityLayout(String title, double progress) {
        this.progress = progress;
        float maskOpacityAt = layer.getMaskOpacity(maskId, progress);
        // The mask keeps its opacity in percent (0–100, as the mask renderer reads it), as the
        // slider shows it.
        float value = maskOpacityAt;
        if (opacityLayout != null) {
            opacityLayout.setValue(value);
            return opacityLayout;
        }
        opacityLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getString(R.string.animation_opacity), context.getString(R.string.animation_opacity), "%", false, 100, 100));

        opacityLayout.setValue(value);
        opacityLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        // The drag state lives in this listener. onDragStart fills the three fields, and onDragEnd
        // copies them into locals, so the undo action keeps them even after a later drag
        // overwrites the fields.
        opacityLayout.setiChangeListener(new ValueChangeListener() {
            float originalValue;
            double time;
            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                originalValue = layer.getMaskOpacity(maskId);
                time = MaskPropertiesLayer.this.progress;
                hasKeyframe = layer.getMaskOpacityKeyframe(maskId, time) != null;
            }

            @Override
            public void onValueChanged(float value) {
                // The slider reports a fraction, and the mask keeps opacity in percent: 0.5
                // becomes 50.
                value = 100 * value;
                // Live writes use the progress field as it reads at this moment, not the time
                // captured in onDragStart.
                layer.setMaskOpacity(maskId, value, MaskPropertiesLayer.this.progress);
                double progress = MaskPropertiesLayer.this.progress;
                boolean maskFeathered = layer.isMaskOpacityAnimated(maskId);

            }

            @Override
            public void onDragEnd(float value) {
                // Scaled the same way as during the drag: a final slider fraction of 0.75 is
                // stored as 75.
                float newValue = 100 * value;
                float oldValue = originalValue;
                double currentTime = this.time;
                boolean hasKeyframe = this.hasKeyframe;
                Layer targetLayer = layer;
                int targetMaskId = maskId;
                // perform reapplies the final value and undo restores the drag-start value, both
                // at the time captured at drag start. Each updates the slider only when this panel
                // still holds the mask id the action was made for.
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        targetLayer.setMaskOpacity(targetMaskId, newValue, currentTime);
                        if (targetMaskId == maskId) {
                            opacityLayout.setValue(newValue);
                        }
                    }

                    @Override
                    public void undo() {
                        targetLayer.setMaskOpacity(targetMaskId, oldValue, currentTime);
                        boolean maskFeathered = targetLayer.isMaskOpacityAnimated(targetMaskId);
                        // If no keyframe existed at this time before the drag, undo calls removeMaskOpacityKeyframe to
                        // drop the one the drag wrote, so undo restores the earlier value and also
                        // the earlier keyframe set. This happens only when isMaskOpacityAnimated reports the property
                        // as enabled.
                        if (!hasKeyframe && maskFeathered) {
                            targetLayer.removeMaskOpacityKeyframe(targetMaskId, currentTime);
                        }
                        if (targetMaskId == maskId) {
                            opacityLayout.setValue(oldValue);
                        }
                    }
                });

            }
        });
        return opacityLayout;
    }

    /**
     * Feather is read without a time argument, so a reused screen shows what
     * getMaskFeather(maskId) returns, whatever progress is passed in.
     */
    public ViewStack.Screen createFeatherLayout(String title, double progress) {
        this.progress = progress;
        PointF xy = layer.getMaskFeather(maskId);
        float x = xy.x;
        float y = xy.y;
        if (featherLayout != null) {
            featherLayout.setFValue(x, y);
            return featherLayout;
        }

        // The composition bounds set the size given to the two-field layout; bounds of 1080 by
        // 1920 give a MySize of 1080 by 1920.
        RectF bounds = layer.getComposition().getBounds();
        MySize projectSize = new MySize(bounds.width(), bounds.height());

        TwoPropertyConfig twoPropertyConfig = new TwoPropertyConfig(context.getString(R.string.feather), context.getString(R.string.x_axis), context.getString(R.string.y_axis),
                "px", "px", false, 0, 0, projectSize, false);

        featherLayout = new EditTwoPropertiesWithLockLayout(context, layer, twoPropertyConfig);

        featherLayout.setFValue(x, y);
        featherLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().popUntil(
                        featherLayout);
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        // As with opacity, drag start records the original point, the time and whether a keyframe
        // existed, for use by the undo action.
        featherLayout.setChangeListener(new PointChangeListener() {
            PointF originalPoint;
            double time;
            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                originalPoint = layer.getMaskFeather(maskId);
                time = MaskPropertiesLayer.this.progress;
                hasKeyframe = layer.getMaskFeatherKeyframe(maskId, time) != null;
            }

            @Override
            public void onPointChanged(float x, float y) {
                // Live feather writes use the time captured at drag start, so the keyframe lands
                // there even if progress changes during the drag.
                layer.setMaskFeather(maskId, x, y, time);
            }

            @Override
            public void onDragEnd(float x, float y) {
                PointF old = originalPoint;
                double currentTime = this.time;
                boolean hasKeyframe = this.hasKeyframe;
                Layer targetLayer = layer;
                int targetMaskId = maskId;
                // x and y are the final values passed to onDragEnd and captured by the action;
                // undo restores the PointF taken at drag start.
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        targetLayer.setMaskFeather(targetMaskId, x, y, currentTime);
                        if (targetMaskId == maskId) {
                            featherLayout.setFValue(x, y);
                        }
                    }

                    @Override
                    public void undo() {
                        targetLayer.setMaskFeather(targetMaskId, old.x, old.y, currentTime);
                        boolean maskInverted = targetLayer.isMaskFeatherAnimated(targetMaskId);
                        // Same rule as for opacity: undo removes the keyframe the drag created at
                        // this time, but only when isMaskFeatherAnimated reports the feather property as enabled.
                        if (!hasKeyframe && maskInverted) {
                            targetLayer.removeMaskFeatherKeyframe(targetMaskId, currentTime);
                        }

                        if (targetMaskId == maskId) {
                            featherLayout.setFValue(old.x, old.y);
                        }
                    }
                });

            }
        });

        return featherLayout;
    }

    /**
     * The panel heading is the same mask string for every mask, whatever maskName holds.
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.mask);
    }

    /**
     * Extension is read without a time argument, and every write below passes
     * Interpolators.DEFAULT.
     */
    public ViewStack.Screen createExtendLayout(String title, double progress) {
        this.progress = progress;
        float maskExtend = layer.getMaskExtension(maskId);
        float value = maskExtend;
        if (extendLayout != null) {
            extendLayout.setValue(value);
            return extendLayout;
        }

        extendLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getResources().getString(R.string.extend), context.getResources().getString(R.string.extend), "px", true, 0, 200));

        extendLayout.setValue(value);
        extendLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        extendLayout.setiChangeListener(new ValueChangeListener() {
            float originalValue;
            double time;
            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                originalValue = layer.getMaskExtension(maskId);
                time = MaskPropertiesLayer.this.progress;
                hasKeyframe = layer.getMaskExtensionKeyframe(maskId, time) != null;
            }

            @Override
            public void onValueChanged(float value) {
                // Slider values are written unscaled, unlike opacity, and at the time captured at
                // drag start.
                layer.setMaskExtension(maskId, value, time, Interpolators.DEFAULT);

            }

            @Override
            public void onDragEnd(float value) {
                float old = originalValue;
                double currentTime = this.time;
                boolean hasKeyframe = this.hasKeyframe;
                Layer targetLayer = layer;
                int targetMaskId = maskId;
                // Follows the same pairing as opacity and feather: perform writes the final value
                // and undo writes the start value, both at the drag-start time.
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        targetLayer.setMaskExtension(targetMaskId, value, currentTime, Interpolators.DEFAULT);
                        if (targetMaskId == maskId) {
                            extendLayout.setValue(value);
                        }
                    }

                    @Override
                    public void undo() {
                        targetLayer.setMaskExtension(targetMaskId, old, currentTime, Interpolators.DEFAULT);
                        boolean maskLocked = targetLayer.isMaskExtensionAnimated(targetMaskId);
                        // Undo removes the extend keyframe the drag created at this time, but only
                        // when no keyframe was there before and isMaskExtensionAnimated reports the property as
                        // enabled.
                        if (!hasKeyframe && maskLocked) {
                            targetLayer.removeMaskExtensionKeyframe(targetMaskId, currentTime);
                        }
                        if (targetMaskId == maskId) {
                            extendLayout.setValue(old);
                        }
                    }
                });
            }
        });
        return extendLayout;
    }

    /**
     * Does nothing when the constructor found no mask. If the layer no longer returns a mask for
     * maskId, it logs the id and registers nothing.
     */
    public void loadProperties() {
        if (this.mask != null) {
            // The mask is looked up again here instead of reusing this.mask, so the registered
            // property objects come from the mask the layer returns now.
            Mask findMask = layer.getMask(maskId);
            if (findMask == null) {
                AppLogger.error("test", "mask is null for maskid on getlist:%d", maskId);
                return;
            }
            Context context = this.context;
            // Image masks get only opacity and feather, in that order. Other masks get all four
            // properties, starting with path.
            if (!this.mask.isImageMaskShape()) {
                this.addKeyValue(context.getResources().getString(R.string.path), findMask.getShape());
                this.addKeyValue(context.getResources().getString(R.string.feather), findMask.getFeather());
                this.addKeyValue(context.getResources().getString(R.string.opaque), findMask.getOpacity());
                this.addKeyValue(context.getResources().getString(R.string.extend), findMask.getExtension());
                return;
            }
            this.addKeyValue(context.getResources().getString(R.string.opaque), findMask.getOpacity());
            this.addKeyValue(context.getResources().getString(R.string.feather), findMask.getFeather());
        }
    }
}
