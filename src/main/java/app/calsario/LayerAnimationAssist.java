/*
 * Edits six animatable values of one text-animator property set on a text layer: anchor point,
 * location, scale, rotation, opacity and skew, each identified by its localized resource string.
 * createControl picks the builder for a name. Each builder stores the requested frame in
 * currentTime and reads the current value from the layer, then either refreshes the panel it
 * already built or builds one with a hide listener and a drag listener. Drag listeners write live
 * values to the layer at currentTime. On drag end they push an undo entry holding the start value,
 * the drag's time and whether a keyframe already existed there. bindLayer copies each animated
 * property's keyframes into the timeline adapter, setValue2 and setListener forward keyframe edits
 * to the layer, and registerProviders binds each name to a value that is looked up again on every
 * read.
 */
package app.calsario;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;

import android.content.Context;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.List;

import callbacks.EditorView;
import layout.ae.ui.animationassistlayout.Edit3DRotationLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditThreePropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.Point3ChangeListener;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.ThreePropertyConfig;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import ui.viewstack.ViewStack;

/**
 * Every layer call below casts the inherited layer field to TextLayer, so any other layer type
 * fails with a ClassCastException on the first such call rather than at construction.
 */
public class LayerAnimationAssist extends PropertyBase {
    /**
     * The animator property set that all six controls read and write. Undo entries compare the
     * property they captured against this field to decide whether the visible panel should be
     * refreshed as well as the layer.
     */
    public AnimatableTextProperties layerProperty;
    /**
     * Panel fields stay null until their builder first runs and are then reused on later requests,
     * so each control keeps one panel and one set of listeners for the life of this object.
     */
    public EditThreePropertiesLayout anchorPointLayout;
    public EditThreePropertiesLayout locationLayout;
    public EditThreePropertiesWithLockLayout scaleLayout;
    public Edit3DRotationLayout rotationLayout;
    public EditOnePropertiesLayout opacityLayout;
    public EditTwoPropertiesLayout skewLayout;
    /**
     * Frame given to the most recent builder call. Listeners read it when a drag starts and on
     * every live change, so reopening any panel at another frame redirects later edits on every
     * cached panel to that frame.
     */
    public double currentTime;
    /**
     * Supplies the settings cleared on hide, the undo manager that receives drag results, and
     * setZoom, which each undo entry calls before changing the layer.
     */
    public EditorView editor;
    /**
     * Optional callback; every hide listener checks it for null at hide time, so it may be
     * assigned after panels are built.
     */
    public HideListener hideListener;

    /**
     * The providers are registered after layerProperty is assigned. Their suppliers read the field
     * on every get rather than capturing its value, so a later change to layerProperty is seen by
     * them.
     */
    public LayerAnimationAssist(Context context, Layer layer, AnimatableTextProperties textStyle, EditorView editorView) {
        super(context, layer);
        this.layerProperty = textStyle;
        this.editor = editorView;
        registerProviders();
    }

    /**
     * Compares the name against each resource string in turn, so callers must pass the same
     * localized text; an unmatched name returns null. The frame is passed twice, boxed as
     * indexInfo and as the working time, and the builders read only the second.
     */
    @Override
    public ViewStack.Screen createControl(String control, double frame) {
        if (control.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorPointLayout(control, frame, frame);
        } else if (control.equals(context.getResources().getString(R.string.location))) {
            return createLocationLayout(control, frame, frame);
        } else if (control.equals(context.getResources().getString(R.string.animation_scale))) {
            return createScaleLayout(control, frame, frame);
        } else if (control.equals(context.getResources().getString(R.string.rotate))) {
            return createRotationLayout(control, frame, frame);
        } else if (control.equals(context.getResources().getString(R.string.opaque))) {
            return createOpacityLayout(control, frame, frame);
        } else if (control.equals(context.getResources().getString(R.string.skew))) {
            return createSkewLayout(control, frame, frame);
        }
        return null;
    }

    /**
     * Equal only to a TextStyleProperty whose property field is the very same instance as
     * layerProperty, compared by reference; any other object is unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TextStyleProperty)) {
            return false;
        }

        return ((TextStyleProperty) other).property == layerProperty;
    }

    /**
     * Sends the keyframe flag and frame for the named control to the matching TextLayer call. The
     * keyFrameAdapter argument is not read, which is why updateProperty can pass null.
     */
    @Override
    public void setValue2(String control, double frame, boolean keyframe, KeyFrameAdapter keyFrameAdapter) {
        if (control.equals(context.getResources().getString(R.string.anchorpoint))) {
            ((TextLayer) layer).ge(layerProperty, keyframe, frame);
        } else if (control.equals(context.getResources().getString(R.string.location))) {
            ((TextLayer) layer).Se(layerProperty, keyframe, frame);
        } else if (control.equals(context.getResources().getString(R.string.animation_scale))) {
            ((TextLayer) layer).Fe(layerProperty, keyframe, frame);
        } else if (control.equals(context.getResources().getString(R.string.rotate))) {
            ((TextLayer) layer).Be(layerProperty, keyframe, frame);
        } else if (control.equals(context.getResources().getString(R.string.opaque))) {
            ((TextLayer) layer).te(layerProperty, keyframe, frame);
        } else if (control.equals(context.getResources().getString(R.string.skew))) {
            ((TextLayer) layer).Je(layerProperty, keyframe, frame);
        }
        // Runs after the chain whether or not a name matched, so even an unknown name triggers a
        // refresh.
        refreshProperties();
    }

    /**
     * The title comes from one fixed resource and does not depend on which control is open.
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.vary);
    }

    /**
     * Only refreshes; the cached panels and their listeners are kept.
     */
    @Override
    public void release() {
        refreshProperties();
    }

    /**
     * Turns the chosen timeline entry into its keyframe's start time and hands it to the layer
     * call for that property. The same calls appear in the undo entries, where they run at the
     * drag's time.
     */
    @Override
    public void setListener(String property, KeyFrameAdapter.KeyFrameData content) {
        Keyframe kf = content.keyframe;

        // With no keyframe attached to the entry, -1 is what gets passed on as the time.
        double percent = -1;
        if (kf != null) {
            percent = kf.getStartTime();
        }

        if (property.equals(context.getString(R.string.anchorpoint))) {
            ((TextLayer) layer).Fd(layerProperty, percent);
        } else if (property.equals(context.getString(R.string.location))) {
            ((TextLayer) layer).Ud(layerProperty, percent);
        } else if (property.equals(context.getString(R.string.animation_scale))) {
            ((TextLayer) layer).Od(layerProperty, percent);
        } else if (property.equals(context.getString(R.string.rotate))) {
            ((TextLayer) layer).Nd(layerProperty, percent);
        } else if (property.equals(context.getString(R.string.opaque))) {
            ((TextLayer) layer).Id(layerProperty, percent);
        } else if (property.equals(context.getString(R.string.skew))) {
            ((TextLayer) layer).Qd(layerProperty, percent);
        }
    }

    /**
     * Rebuilds the timeline from scratch. It resets the builder and walks propertyNames by index,
     * so row i in the builder matches the i-th name. For each name it clears that row's keyframes,
     * and when the layer's check for that property returns true it marks the row animated and adds
     * every keyframe at its start time, together with the animatable value it belongs to.
     */
    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {
        builder.reset();
        for (int i = 0; i < propertyNames.size(); i++) {
            String property = propertyNames.get(i);

            // Cleared before the check so a property that is no longer animated ends up with an
            // empty row instead of stale entries.
            adapter.clearKeyframes(property);

            if (property.equals(context.getString(R.string.anchorpoint))) {
                if (((TextLayer) layer).hd(layerProperty)) {
                    List<Keyframe<AnchorPoint>> keyframes = ((TextLayer) layer).tc(layerProperty);

                    // Marked before the null check, so a row can show as animated even when the
                    // keyframe list is null and nothing is added.
                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<AnchorPoint> kf : keyframes) {
                            double percent = kf.getStartTime();
                            // The keyframe's start time is used unchanged as its position; the
                            // anchor keyframes are tied to the transform's anchor value.
                            addKeyframe(property, adapter, kf, layerProperty.getTransform().getAnchor(), percent);
                        }
                    }
                }
            } else if (property.equals(context.getString(R.string.location))) {
                if (((TextLayer) layer).vd(layerProperty)) {
                    List<Keyframe<Point3D>> keyframes = ((TextLayer) layer).Rc(layerProperty);

                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Point3D> kf : keyframes) {
                            double percent = kf.getStartTime();
                            addKeyframe(property, adapter, kf, layerProperty.getTransform().getTranslate(), percent);
                        }
                    }
                }
            } else if (property.equals(context.getString(R.string.animation_scale))) {
                if (((TextLayer) layer).td(layerProperty)) {
                    List<Keyframe<Point3D>> keyframes = ((TextLayer) layer).Oc(layerProperty);

                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Point3D> kf : keyframes) {
                            double percent = kf.getStartTime();
                            addKeyframe(property, adapter, kf, layerProperty.getTransform().getScale(), percent);
                        }
                    }
                }
            } else if (property.equals(context.getString(R.string.rotate))) {
                if (((TextLayer) layer).sd(layerProperty)) {
                    List<Keyframe<Point3D>> keyframes = ((TextLayer) layer).Nc(layerProperty);

                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Point3D> kf : keyframes) {
                            double percent = kf.getStartTime();
                            addKeyframe(property, adapter, kf, layerProperty.getTransform().getRotation(), percent);
                        }
                    }
                }
            } else if (property.equals(context.getString(R.string.opaque))) {
                if (((TextLayer) layer).od(layerProperty)) {
                    List<Keyframe<Integer>> keyframes = ((TextLayer) layer).Hc(layerProperty);

                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<Integer> kf : keyframes) {
                            double percent = kf.getStartTime();
                            // Opacity is the one value taken directly from layerProperty rather
                            // than from its transform, matching the opacity provider in
                            // registerProviders.
                            addKeyframe(property, adapter, kf, layerProperty.getOpacity(), percent);
                        }
                    }
                }
            } else if (property.equals(context.getString(R.string.skew))) {
                if (((TextLayer) layer).ud(layerProperty)) {
                    List<Keyframe<SkewXY>> keyframes = ((TextLayer) layer).Pc(layerProperty);

                    builder.markAnimated(i);
                    if (keyframes != null) {
                        for (Keyframe<SkewXY> kf : keyframes) {
                            double percent = kf.getStartTime();
                            addKeyframe(property, adapter, kf, layerProperty.getTransform().getSkew(), percent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same work as setValue2 with the arguments reordered: frame moves to the second slot and the
     * unused adapter is null.
     */
    @Override
    public void updateProperty(String property, boolean keyframe, double frame) {
        setValue2(property, frame, keyframe, null);
    }

    /**
     * Does nothing, so panels, listeners and the hideListener stay attached after close.
     */
    @Override
    public void close() {
    }

    /**
     * The layer's opacity is an integer that is shown on a 0 to 100 percent scale by dividing by
     * 255 and multiplying by 100. For example, 128 gives 128 / 255 * 100 = 50.2, which rounds to
     * 50, and 255 gives 100.
     */
    public ViewStack.Screen createOpacityLayout(final String name, Double indexInfo, double frame) {
        // Stored before the reuse check so that a reused panel also edits the newly requested
        // frame; every builder does the same.
        this.currentTime = frame;

        final int value = ((TextLayer) layer).Vb(layerProperty);
        // Reuse path: only the displayed value changes, and the listeners attached at first build
        // keep working because they read currentTime and layerProperty through this object.
        if (opacityLayout != null) {
            opacityLayout.setValue(Math.round(((float) value) / 255f * 100f));
            return opacityLayout;
        }

        String valueName = context.getResources().getString(R.string.animation_opacity);
        String valueUnit = context.getResources().getString(R.string.animation_opacity);
        EditPropertySpec spec = new EditPropertySpec(valueName, valueUnit, "%",
                false, 100, 100);
        opacityLayout = new EditOnePropertiesLayout(context, spec);
        opacityLayout.setValue(Math.round(((float) value) / 255f * 100f));
        // On hide, the editor settings are cleared first and the optional hideListener is notified
        // afterwards; every builder installs the same sequence.
        opacityLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        // Per-drag state lives in the listener's own fields. onDragStart takes a snapshot,
        // onValueChanged writes each live value without recording it, and onDragEnd turns the
        // snapshot and final value into a single undo entry.
        opacityLayout.setiChangeListener(new ValueChangeListener() {
            private double startTime;
            private boolean hadKeyframe;
            private int startValue;

            @Override
            public void onDragStart() {
                // Reset at every drag start so a keyframe found by an earlier drag cannot leak
                // into this one.
                hadKeyframe = false;
                startValue = ((TextLayer) layer).Vb(layerProperty);
                // The time is pinned here because currentTime can change before the drag ends if a
                // panel is opened at another frame, and the undo entry must act at the time the
                // drag began.
                startTime = currentTime;

                // A non-null result from Db at this time counts as an existing keyframe; undo
                // later uses the flag to decide whether to call Id.
                if (((TextLayer) layer).Db(layerProperty, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // The incoming value is multiplied by 255 with no division by 100. For example,
                // 0.5 becomes round(127.5) = 128, and 1.0 becomes 255.
                int newValue = Math.round(value * 255f);
                ((TextLayer) layer).Na(layerProperty, newValue, currentTime);
            }

            @Override
            public void onDragEnd(float value) {
                int newValue = Math.round(value * 255f);
                // These are copied into locals, with the boxed currentTime shadowing the field, so
                // the undo entry keeps this drag's values after the next onDragStart overwrites
                // the listener fields.
                int oldValue = startValue;
                Double currentTime = startTime;
                boolean keyframe = hadKeyframe;

                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties property = layerProperty;
                // Perform writes the final value and undo writes the start value back, both at the
                // pinned time rather than the current one.
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Each perform and undo first passes the drag's time, converted by
                        // toTimelineTime, to editor.setZoom, and only then touches the layer.
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Na(property, newValue, currentTime);

                        // The panel is updated only when this assist still works on an equal
                        // property; otherwise only the layer changes and the panel keeps showing
                        // its own property.
                        if (property.equals(layerProperty)) {
                            opacityLayout.setValue(Math.round(((float) newValue) / 255f * 100f));
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Na(property, oldValue, currentTime);

                        // Id is the same call setListener makes for opacity. It runs only when the
                        // drag began with no keyframe at that time and od now returns true. A drag
                        // over an existing keyframe just gets its old value back.
                        boolean hasNow = textLayer.od(property);
                        if (!keyframe && hasNow) {
                            textLayer.Id(property, currentTime);
                        }

                        if (property.equals(layerProperty)) {
                            opacityLayout.setValue(Math.round(((float) oldValue) / 255f * 100f));
                        }
                    }
                });
            }
        });
        return opacityLayout;
    }

    /**
     * The anchor's x and y are shown times 100 as percent, and z is shown as stored. For example,
     * a stored (0.5, 0.25, 10) appears as 50, 25, 10, and a null anchor shows 0, 0, 0.
     */
    public ViewStack.Screen createAnchorPointLayout(final String name, Double indexInfo, double index) {
        this.currentTime = index;

        Point3D v = ((TextLayer) layer).vc(layerProperty);
        float vx = 0, vy = 0, vz = 0;
        if (v != null) {
            vx = v.x * 100f;
            vy = v.y * 100f;
            vz = v.z;
        }

        if (anchorPointLayout != null) {
            anchorPointLayout.setFValue(vx, vy, vz);
            return anchorPointLayout;
        }

        String title = context.getResources().getString(R.string.anchorpoint);
        String xUnit = context.getResources().getString(R.string.x_axis);
        String yUnit = context.getResources().getString(R.string.y_axis);
        String zUnit = context.getResources().getString(R.string.z_axis);
        // Limits are 200 for x and y, and twice the composition width for z; for example, a width
        // of 1080 gives 2160.
        ThreePropertyConfig r = new ThreePropertyConfig(title, xUnit, yUnit, zUnit, "%", "%", "px",
                true, 50, 50, 0, new int[]{200, 200, layer.getComposition().getWidth() * 2});
        anchorPointLayout = new EditThreePropertiesLayout(context, r);
        anchorPointLayout.setFValue(vx, vy, vz);
        anchorPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        anchorPointLayout.setChangeListener(new Point3ChangeListener() {
            private Point3D startPoint;
            private double startTime;
            private boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startPoint = ((TextLayer) layer).vc(layerProperty);
                startTime = currentTime;

                if (((TextLayer) layer).yb(layerProperty, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                ((TextLayer) layer).Aa(layerProperty, new Point3D(x, y, z), currentTime);
                ((TextLayer) layer).hd(layerProperty);
            }

            // Values from the listener go to the layer unscaled, while perform shows x and y times
            // 100, so they arrive on the layer's fractional scale.
            @Override
            public void onDragEnd(float x, float y, float z) {
                Point3D initialPoint = startPoint;
                Double currentTime = startTime;
                boolean keyframe = hadKeyframe;

                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties property = layerProperty;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Aa(property, new Point3D(x, y, z), currentTime);
                        if (property.equals(layerProperty)) {
                            anchorPointLayout.setFValue(x * 100f, y * 100f, z);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Aa(property, initialPoint, currentTime);

                        boolean hasNow = textLayer.hd(property);
                        // Fd is the call setListener makes for the anchor point. It runs only when
                        // no keyframe existed at drag start and hd now returns true.
                        if (!keyframe && hasNow) {
                            textLayer.Fd(property, currentTime);
                        }

                        if (property.equals(layerProperty)) {
                            anchorPointLayout.setFValue(initialPoint.x * 100f, initialPoint.y * 100f, initialPoint.z);
                        }
                    }
                });
            }
        });
        return anchorPointLayout;
    }

    /**
     * Rotation is read through cc and shown on all three axes exactly as stored, with no percent
     * scaling.
     */
    public ViewStack.Screen createRotationLayout(final String name, Double indexInfo, double frame) {
        this.currentTime = frame;

        // Unlike the other builders, there is no fallback value here; v is used directly both on
        // reuse and on first build.
        Point3D v = ((TextLayer) layer).cc(layerProperty);
        if (rotationLayout != null) {
            rotationLayout.setValue(v.x, v.y, v.z);
            return rotationLayout;
        }

        String title = context.getResources().getString(R.string.animation_rotate);
        String xUnit = context.getResources().getString(R.string.y_axis);
        String yUnit = context.getResources().getString(R.string.x_axis);
        String zUnit = context.getResources().getString(R.string.z_axis);
        ThreePropertyConfig r = new ThreePropertyConfig(title, yUnit, xUnit, zUnit,
                context.getResources().getString(R.string.degree), context.getResources().getString(R.string.degree), context.getResources().getString(R.string.degree),
                true, 0, 0, 0, new int[]{360, 360, 360});
        rotationLayout = new Edit3DRotationLayout(context, layer);
        rotationLayout.setValue(v.x, v.y, v.z);
        rotationLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        rotationLayout.setChangeListener(new Point3ChangeListener() {
            private Point3D startRotation;
            private double startTime;
            private boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startRotation = ((TextLayer) layer).cc(layerProperty);
                startTime = currentTime;

                if (((TextLayer) layer).Jb(layerProperty, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                ((TextLayer) layer).Xa(layerProperty, new Point3D(x, y, z), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                Point3D initialRotation = startRotation;
                Double currentTime = startTime;
                boolean keyframe = hadKeyframe;

                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties property = layerProperty;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Xa(property, new Point3D(x, y, z), currentTime);
                        if (property.equals(layerProperty)) {
                            rotationLayout.setValue(x, y, z);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.Xa(property, initialRotation, currentTime);

                        boolean hasNow = textLayer.sd(property);
                        if (!keyframe && hasNow) {
                            textLayer.Nd(property, currentTime);
                        }

                        if (property.equals(layerProperty)) {
                            rotationLayout.setValue(initialRotation.x, initialRotation.y, initialRotation.z);
                        }
                    }
                });
            }
        });
        return rotationLayout;
    }

    /**
     * All three scale axes are shown times 100 as percent. For example, a stored 1.5 appears as
     * 150, and a null scale shows 100, 100, 100. Drags are handled by LockedScaleListener instead
     * of an inline listener.
     */
    public ViewStack.Screen createScaleLayout(final String name, Double indexInfo, double index) {
        this.currentTime = index;

        Point3D v = ((TextLayer) layer).dc(layerProperty);
        float vx = 100, vy = 100, vz = 100;
        if (v != null) {
            vx = v.x * 100f;
            vy = v.y * 100f;
            vz = v.z * 100f;
        }

        if (scaleLayout != null) {
            scaleLayout.setFValue(vx, vy, vz);
            return scaleLayout;
        }

        String title = context.getResources().getString(R.string.animation_scale);
        String xUnit = context.getResources().getString(R.string.width);
        String yUnit = context.getResources().getString(R.string.height);
        String zUnit = context.getResources().getString(R.string.z_axis);
        ThreePropertyConfig r = new ThreePropertyConfig(title, xUnit, yUnit, zUnit,
                "%", "%", "%",
                true, 100, 100, 100, new int[]{200, 200, 200});
        scaleLayout = new EditThreePropertiesWithLockLayout(context, layer, r);
        scaleLayout.setFValue(vx, vy, vz);
        scaleLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        // The listener keeps this object to reach currentTime, layerProperty, editor and
        // scaleLayout later. v is the scale read on first build and is not refreshed when the
        // panel is reused.
        scaleLayout.setChangeListener(new LockedScaleListener(this, v));
        return scaleLayout;
    }

    /**
     * Skew is read through ec and shown as its x and y rotations unchanged; a null skew shows 0,
     * 0.
     */
    public ViewStack.Screen createSkewLayout(final String name, Double indexInfo, double index) {
        this.currentTime = index;

        SkewXY v = ((TextLayer) layer).ec(layerProperty);
        float vx = 0, vy = 0;
        if (v != null) {
            vx = v.getXRotation();
            vy = v.getYRotation();
        }

        if (skewLayout != null) {
            skewLayout.setFValue(vx, vy);
            return skewLayout;
        }

        String title = context.getResources().getString(R.string.skew);
        String xUnit = context.getResources().getString(R.string.x_axis);
        String yUnit = context.getResources().getString(R.string.y_axis);
        String unit = context.getString(R.string.degree);
        TwoPropertyConfig r = new TwoPropertyConfig(title, xUnit, yUnit, unit, unit,
                true, 0, 0, new MySize(80, 80));
        skewLayout = new EditTwoPropertiesLayout(context, layer, r);
        skewLayout.enableDecimal2();
        skewLayout.setFValue(vx, vy);
        skewLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        skewLayout.setChangeListener(new PointChangeListener() {
            private SkewXY startSkew;
            private double startTime;
            private boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startSkew = ((TextLayer) layer).ec(layerProperty);
                startTime = currentTime;

                if (((TextLayer) layer).Lb(layerProperty, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Skew is written as two separate floats through db, in live edits and in both perform
            // and undo, rather than as a value object.
            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer) layer).db(layerProperty, x, y, currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                SkewXY initialSkew = startSkew;
                Double currentTime = startTime;
                boolean keyframe = hadKeyframe;

                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties property = layerProperty;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.db(property, x, y, currentTime);
                        if (property.equals(layerProperty)) {
                            skewLayout.setFValue(x, y);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.db(property, initialSkew.getXRotation(), initialSkew.getYRotation(), currentTime);

                        boolean hasNow = textLayer.ud(property);
                        // Qd is the call setListener makes for skew. It runs only when no keyframe
                        // existed at drag start and ud now returns true.
                        if (!keyframe && hasNow) {
                            textLayer.Qd(property, currentTime);
                        }
                        if (property.equals(layerProperty)) {
                            skewLayout.setFValue(initialSkew.getXRotation(), initialSkew.getYRotation());
                        }
                    }
                });
            }
        });
        return skewLayout;
    }

    /**
     * The location is shown in pixels exactly as stored; a null location shows 0, 0, 0. The panel
     * limits come from the layer rectangle's size at build time.
     */
    public ViewStack.Screen createLocationLayout(final String name, Double indexInfo, double index) {
        this.currentTime = index;

        Point3D v = ((TextLayer) layer).ic(layerProperty);
        float vx = 0, vy = 0, vz = 0;
        if (v != null) {
            vx = v.x;
            vy = v.y;
            vz = v.z;
        }
        RectF r = layer.getLayerRect();
        MySize thumbsize = new MySize(r.width(), r.height());
        // The limit is the layer's width plus 1.5 times its width, and the height limit is built
        // the same way from its height. For example, a 100-wide rect gives 250 on the x and z axes.
        // It is computed even when the panel is reused, where it goes unused.
        MySize limitsize = new MySize(thumbsize.width + r.width() * 1.5 , thumbsize.height + r.height() * 1.5);


        // A reused panel keeps the limits from its first build, even if the layer rectangle has
        // changed since.
        if (locationLayout != null) {
            locationLayout.setFValue(vx, vy, vz);
            return locationLayout;
        }

        String title = context.getResources().getString(R.string.location);
        String xUnit = context.getResources().getString(R.string.x_axis);
        String yUnit = context.getResources().getString(R.string.y_axis);
        String zUnit = context.getResources().getString(R.string.z_axis);
        // The z axis reuses the width limit, so the three limits are width, height and width
        // again.
        ThreePropertyConfig r2 = new ThreePropertyConfig(title, xUnit, yUnit, zUnit,
                "px", "px", "px",
                true, 0, 0, 0, new int[]{limitsize.width, limitsize.height, limitsize.width});
        locationLayout = new EditThreePropertiesLayout(context, r2);
        locationLayout.setFValue(vx, vy, vz);
        locationLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().clear();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        locationLayout.setChangeListener(new Point3ChangeListener() {
            private Point3D startLocation;
            private double startTime;
            private boolean hadKeyframe;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startLocation = ((TextLayer) layer).ic(layerProperty);
                startTime = currentTime;

                if (((TextLayer) layer).Nb(layerProperty, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                ((TextLayer) layer).mb(layerProperty, new Point3D(x, y, z), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                Point3D initialLocation = startLocation;
                Double currentTime = startTime;
                boolean keyframe = hadKeyframe;

                final TextLayer textLayer = (TextLayer) layer;
                final AnimatableTextProperties property = layerProperty;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.mb(property, new Point3D(x, y, z), currentTime);
                        if (property.equals(layerProperty)) {
                            locationLayout.setFValue(x, y, z);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(currentTime));

                        textLayer.mb(property, initialLocation, currentTime);

                        boolean hasNow = textLayer.vd(property);
                        if (!keyframe && hasNow) {
                            textLayer.Ud(property, currentTime);
                        }

                        if (property.equals(layerProperty)) {
                            locationLayout.setFValue(initialLocation.x, initialLocation.y, initialLocation.z);
                        }
                    }
                });
            }
        });
        return locationLayout;
    }

    /**
     * Binds each resource id to a WrapperAnimatable whose supplier looks the value up on every
     * get. The supplier returns null while layerProperty, or the object holding the value, is
     * null, so a missing transform gives null rather than an exception.
     */
    public void registerProviders() {
        addPropertyResource(R.string.location, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getTransform() == null) {
                    return null;
                }

                return layerProperty.getTransform().getTranslate();
            }
        }));
        addPropertyResource(R.string.anchorpoint, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getTransform() == null) {
                    return null;
                }

                return layerProperty.getTransform().getAnchor();
            }
        }));
        addPropertyResource(R.string.animation_scale, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getTransform() == null) {
                    return null;
                }

                return layerProperty.getTransform().getScale();
            }
        }));
        addPropertyResource(R.string.rotate, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getTransform() == null) {
                    return null;
                }

                return layerProperty.getTransform().getRotation();
            }
        }));
        // Opacity hangs directly off layerProperty, so its guard checks getOpacity instead of
        // getTransform.
        addPropertyResource(R.string.opaque, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getOpacity() == null) {
                    return null;
                }

                return layerProperty.getOpacity();
            }
        }));
        addPropertyResource(R.string.skew, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperty == null) {
                    return null;
                }

                if (layerProperty.getTransform() == null) {
                    return null;
                }

                return layerProperty.getTransform().getSkew();
            }
        }));
    }
}
