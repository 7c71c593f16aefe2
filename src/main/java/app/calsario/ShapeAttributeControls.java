/*
 * Edits a stroke's dash pattern through slider screens: each dash/space pair gets two numbered
 * keys, and the offset gets one. buildControls registers the keys from mode's dash patterns.
 * createControl dispatches by label to the width, size or offset builder. Each builder creates its
 * EditOnePropertiesLayout once and then reuses it, storing the current time and, for dashes, the
 * edited property in shared fields. Every slider follows the same order: onDragStart snapshots the
 * start value, time and whether a keyframe existed; onValueChanged writes live without history;
 * onDragEnd pushes a UserAction that reapplies or reverts at the captured time.
 */
package app.calsario;

import android.content.Context;

import app.animation.animatable.FloatAnimatable;
import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import callbacks.EditorView;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.List;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import ui.viewstack.ViewStack.Screen;

/**
 * Panel for one stroke's dashes. Two panels are equal only when they hold the identical stroke
 * content object.
 */
public class ShapeAttributeControls extends BaseLayerPanel {


    // which dash mode we're editing here
    public BaseStrokeContent mode;
    /**
     * Dash property most recently opened through createWidthControl. The single width slider's
     * listener reads this field on every drag, so opening another dash retargets the same slider.
     */
    public FloatAnimatable widthProperty;
    /**
     * Gap property most recently opened through createSizeControl. The single size slider reads it
     * the same way.
     */
    public FloatAnimatable sizeProperty;
    public EditOnePropertiesLayout widthControl;
    /**
     * Each layout is built on first use and then shared by every later key of its kind.
     */
    public EditOnePropertiesLayout sizeControl, offsetControl;
    /**
     * Optional callback run after any of the three sliders has hidden the host's settings panel.
     */
    public HideListener hideListener2;
    /**
     * Time from the latest create call. Drag snapshots and live writes read it.
     */
    public double currentTime;

    public ShapeAttributeControls(Context context, Layer layer,
                                  BaseStrokeContent currentMode, EditorView host) {
        super(context, layer, host);
        this.mode = currentMode;
        buildControls();
    }

    @Override
    public boolean isEnabled(String title) {
        // The offset has its own animation flag. Any other label is looked up as a registered dash
        // or space property.
        if (title.equals(context.getResources().getString(R.string.offset))) {
            return mode.isOffsetAnimated();
        } else {
            FloatAnimatable aa = (FloatAnimatable) getValue2(title);
            if (aa == null) {
                // A label with no registered value throws instead of reporting the property as not
                // animated.
                throw new IllegalStateException("failed to find obj for text " + title);
            }
            return mode.isDashAnimated(aa);
        }
    }

    @Override
    public void setValue3(String title, boolean animating, double currentTime) {
        if (title.equals(context.getResources().getString(R.string.offset))) {
            // Offset toggling goes through its own setter. Dash and space labels toggle the
            // looked-up property at the given time.
            mode.setOffsetAnimating(animating, currentTime);
        } else {
            FloatAnimatable aa = (FloatAnimatable)getValue2(title);
            if (aa == null) {
                throw new IllegalStateException("failed to find obj for text " + title);
            }
            mode.setDashAnimating(aa, animating, currentTime);

        }
    }

    @Override
    public Screen createControl(String name, double currentTime) {
        // Dash and space labels are prefix plus index, so they match by prefix, while the offset
        // label must match exactly. For example, the dashed_point prefix followed by " 2" opens
        // the width slider for the second pair's first value.
        if (name.startsWith(context.getResources().getString(R.string.dashed_point))) {
            return createWidthControl(name, (FloatAnimatable) getValue2(name), currentTime, currentTime);
        } else if (name.startsWith(context.getResources().getString(R.string.space))) {
            return createSizeControl(name, (FloatAnimatable) getValue2(name), currentTime, currentTime);
        } else if (name.equals(context.getResources().getString(R.string.offset))) {
            return createOffsetControl(name, currentTime, currentTime);
        } else {
            // Unknown labels produce no screen.
            return null;
        }

    }

    @Override
    public void release() {

    }

    @Override
    public void close() {
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null)
            return false;
        else if (!(otherObject instanceof ShapeAttributeControls))
            return false;

        ShapeAttributeControls other = (ShapeAttributeControls) otherObject;
        return other.mode == this.mode;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.broken_line);
    }

    public void buildControls() {

        String dashPrefix = context.getString(R.string.dashed_point);
        String spacePrefix = context.getString(R.string.space);

        // For pairs [(4,2),(8,3)], this registers dash 1, space 1, dash 2 and space 2 in that
        // order, with numbering from 1 via i + 1, and then the offset key last.
        List<BaseStrokeContent.DashPair> pairs = mode.getDashPatterns();
        for (int i = 0; i < pairs.size(); i++) {
            BaseStrokeContent.DashPair p = pairs.get(i);

            final String dashPixels = String.format("%s %d", dashPrefix, (i + 1));
            addKeyValue(dashPixels, p.first);

            final String spacePixels = String.format("%s %d", spacePrefix, (i + 1));
            addKeyValue(spacePixels, p.second);
        }

        addKeyValue(context.getResources().getString(R.string.offset),
                mode.getOffsetState());
    }

    /**
     * Unlike the dash sliders, the offset reads and writes mode directly instead of going through
     * a property stored on the panel.
     */
    public Screen createOffsetControl(String name, Double e, double currentTime) {
        this.currentTime = currentTime;
        float value = mode.getDashOffset();
        if (offsetControl != null) {
            offsetControl.setValue(value);
            return offsetControl;
        }
        // The spec gives the layout the px unit and the bounds 0 and 500f.
        EditPropertySpec spec = new EditPropertySpec(
                context.getString(R.string.offset),
                context.getString(R.string.offset),
                "px", false, 0, 500f);
        offsetControl = new EditOnePropertiesLayout(context, spec);
        offsetControl.setValue(value);

            // Hiding the slider hides the host's settings panel, then notifies hideListener2 if
            // one is set.
            offsetControl.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener2 != null) {
                        hideListener2.onHide();
                    }
                }
            });

        offsetControl.setiChangeListener(new ValueChangeListener() {

            float startValue;
            double startTime;
            boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startTime = ShapeAttributeControls.this.currentTime;
                ShapeLayer sl;
                BaseStrokeContent bs;
                sl = (ShapeLayer)layer;
                bs = mode;
                if (bs != null) {
                    startValue = mode.getDashOffset();
                }
                // The offset's keyframe is looked up through getShapeFillKeyframe with this stroke
                // and the start time.
                Object k = sl.getShapeFillKeyframe(mode, startTime);
                if (k != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                ShapeLayer sl = (ShapeLayer)layer;
                // A live write with no history. Only onDragEnd adds an undo entry.
                mode.setDashOffsetAt(value, ShapeAttributeControls.this.currentTime);
            }

            @Override
            public void onDragEnd(float value) {
                // Captures the snapshot in finals, so a later drag on the same listener cannot
                // change this entry.
                final float oldValue =startValue,
                        newValue = value;
                final double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final BaseStrokeContent sc = mode;
                final ShapeLayer sl = (ShapeLayer) layer;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(sl.toTimelineTime(time));
                        sc.setDashOffsetAt(newValue, time);
                        // The slider is updated only while this entry's stroke is still the
                        // panel's stroke.
                        if (sc.equals(mode)) {
                            offsetControl.setValue(newValue);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(sl.toTimelineTime(time));
                        boolean animating = sc.isOffsetAnimated();
                        // If the drag created the keyframe on an animated offset, undo resets the
                        // offset at that time instead of writing the old value, so no key is left
                        // behind. Otherwise the old value is written back.
                        if (!hadKeyframe && animating) {
                            BaseStrokeContent v = sc;
                            if (v != null) {
                                v.resetDashOffset(time);
                            }
                        } else {
                            sc.setDashOffsetAt(oldValue, time);
                        }
                        if (sc.equals(mode)) {
                            offsetControl.setValue(oldValue);
                        }
                    }
                });
            }
        });
        return offsetControl;

    }

    /**
     * A missing current value shows as 0 on the slider.
     */
    public Screen createWidthControl(String name, FloatAnimatable prop, Double e, double currentTime) {
        float value = 0;
        this.currentTime = currentTime;
        Float ff = layer.currentValue(prop);
        if (ff != null)
            value = ff;
        // Set before the reuse check, so a reused slider edits the newly chosen dash instead of
        // the previous one.
        this.widthProperty = prop;

        if (widthControl != null) {
            widthControl.setValue(value);
            return widthControl;
        }
        EditPropertySpec spec = new EditPropertySpec(
                context.getString(R.string.broken_line),
                context.getString(R.string.width),
                "px", false, 0, 500f);
        // The listener below is attached only here, on first creation. Reuse relies on it reading
        // widthProperty and currentTime from the panel.
        widthControl = new EditOnePropertiesLayout(context, spec);
        widthControl.setValue(value);

            widthControl.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener2!= null)
                    hideListener2.onHide();
                }
            });

        widthControl.setiChangeListener(new ValueChangeListener() {

            float startValue;
            double startTime;
            boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startTime = ShapeAttributeControls.this.currentTime;
                Float ff = layer.currentValue(widthProperty);
                // A null value snapshots as 0, matching what the slider displayed.
                startValue = (ff == null) ? 0 : ff;
                ShapeLayer sl = (ShapeLayer)layer;
                // Keyframe presence is checked on the property itself at the start time.
                Keyframe k = (Keyframe) Layer.keyframeAt(widthProperty, startTime);
                if (k != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // Live preview that writes the dash value at the panel's current time, without
                // history.
                mode.addDashValue(widthProperty, value, ShapeAttributeControls.this.currentTime);
            }

            @Override
            public void onDragEnd(float value) {
                final float oldValue =startValue,
                        newValue = value;
                final double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final BaseStrokeContent sc = mode;
                final ShapeLayer sl = (ShapeLayer) layer;
                // Pins the property now, because widthProperty may point at another dash by the
                // time undo runs.
                final FloatAnimatable aa = widthProperty;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(sl.toTimelineTime(time));
                        sc.addDashValue(aa, newValue, time);
                        if (sc.equals(mode)) {
                            widthControl.setValue(newValue);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(sl.toTimelineTime(time));
                        // Writes the old value first, then resets the key if the drag created it.
                        // For example, a drag from 4 to 10 at time 1 with no prior key writes 4
                        // back and then resets the value at time 1.
                        sc.addDashValue(aa, oldValue, time);
                        boolean animating = sc.isDashAnimated(aa);
                        if (!hadKeyframe && animating) {
                            sc.resetDashValue(aa, time);
                        }
                        if (sc.equals(mode)) {
                            widthControl.setValue(oldValue);
                        }
                    }
                });
            }
        });
        return widthControl;

    }

    /**
     * The same flow as the width slider, applied to the gap property, with negative values
     * clamped.
     */
    public Screen createSizeControl(String name, FloatAnimatable prop, Double e, double currentTime) {
        float value = 0;
        this.currentTime = currentTime;
        // Assigned before the reuse check, so a reused size slider targets the gap just opened.
        this.sizeProperty = prop;
        Float ff = layer.currentValue(prop);
        if (ff != null) {
            value = ff;
        }
        if (sizeControl != null) {
            sizeControl.setValue(value);
            return sizeControl;
        }
        EditPropertySpec spec = new EditPropertySpec(
                context.getString(R.string.space),
                context.getString(R.string.size),
                "px", false, 0, 500f);
        sizeControl = new EditOnePropertiesLayout(context, spec);
        sizeControl.setValue(value);

            sizeControl.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener2 != null) {
                        hideListener2.onHide();
                    }
                }
            });

        sizeControl.setiChangeListener(new ValueChangeListener() {

            float startValue;
            double startTime;
            boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startTime = ShapeAttributeControls.this.currentTime;
                Float ff = layer.currentValue(sizeProperty);
                startValue = (ff == null) ? 0 : ff;
                ShapeLayer sl = (ShapeLayer)layer;
                Keyframe k = (Keyframe) Layer.keyframeAt(sizeProperty, startTime);
                if (k != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                float width = value;
                // A negative gap is previewed as 0. For example, -3 is written as 0.
                if (value < 0) {
                    width = 0;
                }
                mode.addDashValue(sizeProperty, width, ShapeAttributeControls.this.currentTime);
            }

            @Override
            public void onDragEnd(float value) {
                // The committed value is clamped the same way, so perform reapplies what the
                // preview showed.
                if (value < 0) {
                    value = 0;
                }
                final float oldValue =startValue,
                        newValue = value;
                final double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final BaseStrokeContent sc = mode;
                final ShapeLayer sl = (ShapeLayer) layer;
                // Pins the gap property for this entry, independent of later reopenings.
                final FloatAnimatable aa = sizeProperty;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(sl.toTimelineTime(time));
                        sc.addDashValue(aa, newValue, time);
                        if (sc.equals(mode)) {
                            sizeControl.setValue(newValue);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(sl.toTimelineTime(time));
                        sc.addDashValue(aa, oldValue, time);
                        boolean animating = sc.isDashAnimated(aa);
                        // Removes the key the drag created, but only when none existed at the
                        // start and the gap is animated.
                        if (!hadKeyframe && animating) {
                            sc.resetDashValue(aa, time);
                        }
                        if (sc.equals(mode)) {
                            sizeControl.setValue(oldValue);
                        }
                    }
                });
            }
        });
        return sizeControl;

    }

}
