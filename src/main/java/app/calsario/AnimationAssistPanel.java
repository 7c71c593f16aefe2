/*
 * Edits six properties of one AnimatableTextProperties target on a TextLayer: location, anchor
 * point, scale, rotation, opacity and skew. Each one becomes an editor screen, a keyframe row and
 * an undoable drag. Every dispatch compares a title against localized string resources, so each
 * property's resource id must be used in the same way throughout. Each create method builds its
 * screen once, caches it in a field and later only refreshes the shown values. Drag listeners
 * write values live at currentTime, and on drag end they record a UserAction whose undo restores
 * the start value and drops a keyframe that the drag added.
 */
package app.calsario;

import android.content.Context;
import android.graphics.RectF;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import callbacks.EditorView;
import ui.viewstack.ViewStack;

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

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.FloatFormat;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

/**
 * context and layer come from PropertyBase. layer must be a TextLayer, because nearly every method
 * here casts it without a check and would throw ClassCastException otherwise.
 */
public class AnimationAssistPanel extends PropertyBase {
    /**
     * Each screen field is null until its create method first runs, then reused. Its listeners
     * read this panel's fields live rather than copies.
     */
    public EditOnePropertiesLayout opacityLayout;
    public EditTwoPropertiesLayout anchorPointLayout;
    public EditTwoPropertiesLayout rotationLayout;
    public EditTwoPropertiesWithLockLayout scaleLayout;
    public EditTwoPropertiesLayout locationLayout;
    public EditTwoPropertiesLayout skewLayout;
    /**
     * The suppliers, dispatchers and live drag writes read this field at call time, so reassigning
     * it redirects later edits. Undo actions keep their own copy, taken at drag end.
     */
    public AnimatableTextProperties target;
    /**
     * Optional. Every screen's hide handler calls it after saving the document and skips it when
     * null.
     */
    public HideListener hideCallback;
    public EditorView editor;
    /**
     * Each create method sets this from its time argument. Drag starts copy it as the undo time,
     * while live changes keep reading the field itself.
     */
    public double currentTime;

    /**
     * target and editor are stored before registerProperties. The registered suppliers read target
     * lazily and return null while it is null.
     */
    public AnimationAssistPanel(Context context, Layer layer,AnimatableTextProperties target,EditorView editor) {
        super(context, layer);
        this.target = target;
        this.editor = editor;
        registerProperties();
    }

    @Override
    public ViewStack.Screen createControl(String title, double time) {
        if (title.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorPointLayout(title, Double.valueOf(time), time);
        }
        if (title.equals(context.getResources().getString(R.string.location))) {
            return createLocationLayout(title, Double.valueOf(time), time);
        }
        if (title.equals(context.getResources().getString(R.string.animation_scale))) {
            return createScaleLayout(title, Double.valueOf(time), time);
        }
        if (title.equals(context.getResources().getString(R.string.rotate))) {
            return createRotateLayout(title, Double.valueOf(time), time);
        }
        if (title.equals(context.getResources().getString(R.string.opaque))) {
            return createOpacityLayout(title, Double.valueOf(time), time);
        }
        if (title.equals(context.getResources().getString(R.string.skew))) {
            return createSkewLayout(title, Double.valueOf(time), time);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TextStyleProperty) && ((TextStyleProperty)obj).property == target;
    }

    @Override
    public void setValue2(String name, double value, boolean state, KeyFrameAdapter keyFrameAdapter) {
        if (name.equals(context.getResources().getString(R.string.anchorpoint))) {
            ((TextLayer)layer).ge(target, state, value);
        } else if (name.equals(context.getResources().getString(R.string.location))) {
            ((TextLayer)layer).Se(target, state, value);
        } else if (name.equals(context.getResources().getString(R.string.animation_scale))) {
            ((TextLayer)layer).Fe(target, state, value);
        } else if (name.equals(context.getResources().getString(R.string.rotate))) {
            ((TextLayer)layer).Be(target, state, value);
        } else if (name.equals(context.getResources().getString(R.string.opaque))) {
            ((TextLayer)layer).te(target, state, value);
        } else if (name.equals(context.getResources().getString(R.string.skew))) {
            ((TextLayer)layer).Je(target, state, value);
        }

        // Runs after every dispatch, matched or not, so the property rows are redrawn from the
        // layer even when no name matched.
        refreshProperties();
    }

    @Override
    public void close() {}

    @Override
    public String getTitle2() {
        return context.getString(R.string.vary);
    }

    @Override
    public void release() {
        // Release only refreshes the rows. The cached screens and their listeners stay in place
        // for the next createControl.
        refreshProperties();
    }

    @Override
    public void setListener(String title, KeyFrameAdapter.KeyFrameData data) {
        // -1 is passed to the layer call when data has no keyframe. Otherwise the keyframe's start
        // time is used. data itself must be non-null, or reading data.keyframe throws.
        double timeData = -1;

        if (data.keyframe != null) {
            timeData = data.keyframe.getStartTime();
        }

        // context.getString resolves the same string resources as the getResources().getString
        // calls elsewhere, so the titles compare alike.
        if (title.equals(context.getString(R.string.anchorpoint))) {
            ((TextLayer)layer).Fd(target, timeData);
        } else if (title.equals(context.getString(R.string.location))) {
            ((TextLayer)layer).Ud(target, timeData);
        } else if (title.equals(context.getString(R.string.animation_scale))) {
            ((TextLayer)layer).Od(target, timeData);
        } else if (title.equals(context.getString(R.string.rotate))) {
            ((TextLayer)layer).Nd(target, timeData);
        } else if (title.equals(context.getString(R.string.opaque))) {
            ((TextLayer)layer).Id(target, timeData);
        } else if (title.equals(context.getString(R.string.skew))) {
            ((TextLayer)layer).Qd(target, timeData);
        }
    }

    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter keyFrameAdapter) {
        // Resets the builder before the loop so that only properties marked in this pass stay
        // marked as animated.
        builder.reset();

        // Rows in the builder are addressed by this index i, so the order of propertyNames decides
        // which row each property marks.
        for (int i = 0; i < propertyNames.size(); i++) {
            String title = propertyNames.get(i);
            // Clears the title's keyframes before refilling them, so repeated binds do not
            // duplicate entries. A row whose check below returns false is left empty.
            keyFrameAdapter.clearKeyframes(title);

            if (title.equals(context.getString(R.string.anchorpoint))) {
                // A true result marks the row animated even when the keyframe list comes back
                // null. In that case the row is marked but gets no keyframes.
                if (((TextLayer)layer).hd(target)) {
                    List<Keyframe<AnchorPoint>> list = ((TextLayer)layer).tc(target);
                    builder.markAnimated(i);
                    if (list != null) {
                        for (Keyframe<AnchorPoint> keyframe: list) {
                            double time = keyframe.getStartTime();
                            // Each anchor keyframe is added under this title with its own start
                            // time, paired with the target transform's anchor value.
                            addKeyframe(title, keyFrameAdapter, keyframe, target.getTransform().getAnchor(), time);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.location))) {
                if (((TextLayer)layer).vd(target)) {
                    List<Keyframe<Point3D>> list = ((TextLayer)layer).Rc(target);
                    builder.markAnimated(i);
                    if (list != null) {
                        for (Keyframe<Point3D> keyframe : list) {
                            double time = keyframe.getStartTime();
                            // The location row pairs keyframes with the transform's translate
                            // value, not with a separate location property.
                            addKeyframe(title, keyFrameAdapter, keyframe, target.getTransform().getTranslate(), time);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.animation_scale))) {
                if (((TextLayer)layer).td(target)) {
                    List<Keyframe<Point3D>> scaleKeyframes = ((TextLayer)layer).Oc(target);
                    builder.markAnimated(i);
                    if (scaleKeyframes != null) {
                        for (Keyframe<Point3D> key : scaleKeyframes) {
                            double startTime = key.getStartTime();
                            // Scale keyframes are paired with the transform's scale value, with
                            // each added at its own start time.
                            addKeyframe(title, keyFrameAdapter, key, target.getTransform().getScale(), startTime);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.rotate))) {
                if (((TextLayer)layer).sd(target)) {
                    List<Keyframe<Point3D>> rotationKeyframes = ((TextLayer)layer).Nc(target);
                    builder.markAnimated(i);
                    if (rotationKeyframes != null) {
                        for (Keyframe<Point3D> key : rotationKeyframes) {
                            double startTime = key.getStartTime();
                            // Rotation keyframes use the Point3D rotation value of the transform,
                            // the same value whose z the rotation screen edits.
                            addKeyframe(title, keyFrameAdapter, key, target.getTransform().getRotation(), startTime);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.opaque))) {
                if (((TextLayer)layer).od(target)) {
                    List<Keyframe<Integer>> list = ((TextLayer)layer).Hc(target);
                    builder.markAnimated(i);
                    if (list != null) {
                        for (Keyframe<Integer> key : list) {
                            double startTime = key.getStartTime();
                            // Opacity reads its value from the target directly instead of from the
                            // transform, unlike the other five rows.
                            addKeyframe(title, keyFrameAdapter, key, target.getOpacity(), startTime);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.skew))) {
                if (((TextLayer)layer).ud(target)) {
                    List<Keyframe<SkewXY>> list = ((TextLayer)layer).Pc(target);
                    builder.markAnimated(i);
                    if (list != null) {
                        for (Keyframe<SkewXY> key : list) {
                            double startTime = key.getStartTime();
                            // Skew keyframes carry SkewXY values and are paired with the
                            // transform's skew.
                            addKeyframe(title, keyFrameAdapter, key, target.getTransform().getSkew(), startTime);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateProperty(String name, boolean state, double value) {
        // Reorders the arguments into setValue2's order and passes no adapter. setValue2
        // dispatches only on name, state and value.
        setValue2(name, value, state, null);
    }

    public ViewStack.Screen createOpacityLayout(String title, Double value, double time) {
        // The time is stored first so that the listener, new or cached, uses it on the next drag.
        currentTime = time;
        int opacityValue = ((TextLayer)layer).Vb(target);

        // opacity is stored as 0..255 and shown as a percentage
        if (opacityLayout != null) {
            // Example: a stored 128 gives 128 / 255 * 100 = 50.196, rounded to 50 on the screen.
            opacityLayout.setValue(Math.round(opacityValue / 255.0F * 100.0F));
            return opacityLayout;
        }

        String string = context.getResources().getString(R.string.animation_opacity);
        String str = context.getResources().getString(R.string.animation_opacity);
        // The title and the field label both use the opacity string, with % as the unit.
        EditPropertySpec propertySpec = new EditPropertySpec(string, str, "%", false, 100.0F, 100.0F);
        opacityLayout = new EditOnePropertiesLayout(context, propertySpec);
        opacityLayout.setValue(Math.round(opacityValue / 255.0F * 100.0F));
        // Saves the document on hide, then forwards to hideCallback if one is set. This save runs
        // before any caller hears of the hide.
        opacityLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        opacityLayout.setiChangeListener(new ValueChangeListener() {
            // Per-drag state. The listener lives as long as the cached screen, so onDragStart must
            // refill it before each drag.
            private int startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                // Reset first because the same listener serves every drag on this screen, and a
                // stale true would keep undo from dropping a new keyframe.
                hadKeyframe = false;
                startValue = ((TextLayer)layer).Vb(target);
                // Captured so that undo acts at the time the drag began, even if currentTime
                // changes before the drag ends.
                startTime = currentTime;
                // hadKeyframe records whether this call at currentTime returned non-null. Undo
                // compares it with the state after its own write.
                if (((TextLayer)layer).Db(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Writes each change at currentTime without an undo entry; only onDragEnd records one.
            // Example: v = 0.5 gives round(127.5) = 128.
            @Override
            public void onValueChanged(float v) {
                int value2 = Math.round(v * 255.0F);
                ((TextLayer)layer).Na(target, value2, currentTime);
            }

            @Override
            public void onDragEnd(float v) {
                int value2 = Math.round(v * 255.0F);
                final int oldValue = startValue;
                final int newValue = value2;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Passes the edit time, converted by toTimelineTime, to the editor before
                        // writing, so the view shows the edited moment.
                        editor.setZoom(textLayer.toTimelineTime(time));
                        textLayer.Na(target, newValue, time);
                        // Refreshes the screen only if the panel still edits the captured target.
                        // This way, acting on an earlier target leaves the fields of the current
                        // one alone.
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            opacityLayout.setValue(Math.round(newValue / 255.0F * 100.0F));
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Restores the start value first. The keyframe check that follows then
                        // sees the state after that write.
                        textLayer.Na(target, oldValue, time);
                        boolean hasKeyframe = textLayer.od(target);
                        // drop the keyframe the drag created if there was none before
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Id(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            // Shows the old value as a percentage, with the same rounding as when
                            // the screen was filled.
                            opacityLayout.setValue(Math.round(oldValue / 255.0F * 100.0F));
                        }
                    }
                });
            }
        });
        return opacityLayout;
    }

    public ViewStack.Screen createAnchorPointLayout(String title, Double value, double time) {
        // Both values are scaled by 100 for display and default to 0 when the layer returns no
        // anchor. f1 is assigned in both branches.
        float f1;
        currentTime = time;
        Point3D anchorValue = ((TextLayer)layer).vc(target);
        float f2 = 0.0F;
        if (anchorValue != null) {
            // Example: an anchor x of 0.5 shows as 50.
            f1 = anchorValue.x * 100.0F;
            f2 = anchorValue.y * 100.0F;
        } else {
            f1 = 0.0F;
        }
        if (anchorPointLayout != null) {
            // A cached screen is refilled with the current values and returned before any new
            // config or listener is built.
            anchorPointLayout.setFValue(f1, f2);
            return anchorPointLayout;
        }

        String title2 = context.getResources().getString(R.string.anchorpoint);
        String strX = context.getResources().getString(R.string.x_axis);
        String strY = context.getResources().getString(R.string.y_axis);
        TwoPropertyConfig config = new TwoPropertyConfig(title2, strX, strY, "%", "%",
            true, 50, 50, new MySize(200, 200));
        anchorPointLayout = new EditTwoPropertiesLayout(context, layer, config);
        anchorPointLayout.setFValue(f1, f2);
        anchorPointLayout.setButtonToTranslate();
        // Same hide handling as the other screens: the document is saved, then hideCallback runs
        // if set.
        anchorPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        anchorPointLayout.setChangeListener(new PointChangeListener() {
            private Point3D startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                // Cleared before each drag, since this listener instance is shared by all drags on
                // the anchor screen.
                hadKeyframe = false;
                // The whole start point is kept, so undo can restore z along with x and y.
                startValue = ((TextLayer)layer).vc(target);
                startTime = currentTime;
                // A non-null result at currentTime sets hadKeyframe. Undo later uses it to decide
                // whether to drop the keyframe at the start time.
                if (((TextLayer)layer).yb(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Requires onDragStart to have stored a non-null startValue, since its z is kept while
            // x and y come from the screen.
            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer)layer).Aa(target, new Point3D(x, y, startValue.z), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                final Point3D oldValue = startValue;
                final float newx = x;
                final float newy = y;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        textLayer.Aa(target, new Point3D(newx, newy, oldValue.z), time);
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            anchorPointLayout.setFValue(newx * 100.0F, newy * 100.0F);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Writes the whole start point back, z included, before the keyframe
                        // check.
                        textLayer.Aa(target, oldValue, time);
                        boolean hasKeyframe = textLayer.hd(target);
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Fd(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            // Displays the restored anchor scaled by 100, as in
                            // createAnchorPointLayout.
                            anchorPointLayout.setFValue(oldValue.x * 100.0F, oldValue.y * 100.0F);
                        }
                    }
                });
            }
        });
        return anchorPointLayout;
    }

    public ViewStack.Screen createRotateLayout(String title, Double value, double time) {
        currentTime = time;
        // rotationValue is read without a null check, so the layer must return a point here. Only
        // its z is shown.
        Point3D rotationValue = ((TextLayer)layer).cc(target);
        if (rotationLayout != null) {
            rotationLayout.setRotationAngle(rotationValue.z);
            return rotationLayout;
        }

        String angle = context.getResources().getString(R.string.animation_rotate);
        String loops = context.getResources().getString(R.string.loops);
        String degree = context.getResources().getString(R.string.angle);
        String strDegree = context.getResources().getString(R.string.degree);
        // The first field uses the angle string as its label with the degree unit. The second uses
        // the loops string with no unit.
        TwoPropertyConfig config = new TwoPropertyConfig(angle, degree, loops, strDegree, "",
            true, 0, 0, new MySize(359, 20));
        rotationLayout = new EditTwoPropertiesLayout(context, layer, config);
        rotationLayout.enableDecimal1();
        rotationLayout.setRotationAngle(rotationValue.z);
        rotationLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        rotationLayout.setChangeListener(new PointChangeListener() {
            private Point3D startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The start point keeps x and y, which live changes and perform copy unchanged.
                startValue = ((TextLayer)layer).cc(target);
                startTime = currentTime;
                // Marks whether the call at currentTime returned non-null, for the keyframe check
                // in undo.
                if (((TextLayer)layer).Jb(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Replaces only z with the combined angle. x and y stay as they were when the drag
            // started.
            @Override
            public void onPointChanged(float x, float y) {
                // the two fields hold degrees and loops; combine them into one angle
                float angle = FloatFormat.toAngle(y, x);
                ((TextLayer)layer).Xa(target, new Point3D(startValue.x, startValue.y, angle), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                // The angle is computed once here, so each perform call writes the same value.
                final float angle = FloatFormat.toAngle(y, x);
                final Point3D oldValue = startValue;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        textLayer.Xa(target, new Point3D(oldValue.x, oldValue.y, angle), time);
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            rotationLayout.setRotationAngle(angle);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Restores the whole start point, so undo also resets x and y to their
                        // values at drag start.
                        textLayer.Xa(target, oldValue, time);
                        boolean hasKeyframe = textLayer.sd(target);
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Nd(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            // Shows the start z again, matching what setRotationAngle was given
                            // when the screen was filled.
                            rotationLayout.setRotationAngle(oldValue.z);
                        }
                    }
                });
            }
        });
        return rotationLayout;
    }

    public ViewStack.Screen createScaleLayout(String title, Double value, double time) {
        currentTime = time;
        // Defaults to 100 on both axes when the layer returns no scale. Otherwise the stored
        // factors are shown times 100, so 1.5 shows as 150.
        Point3D scaleValue = ((TextLayer)layer).dc(target);
        float scaleX = 100.0F;
        float scaleY = 100.0F;

        if (scaleValue != null) {
            scaleX = scaleValue.x * 100.0F;
            scaleY = scaleValue.y * 100.0F;
        }

        if (scaleLayout != null) {
            scaleLayout.setFValue(scaleX, scaleY);
            return scaleLayout;
        }

        String title2 = context.getResources().getString(R.string.animation_scale);
        String width = context.getResources().getString(R.string.width);
        String height = context.getResources().getString(R.string.height);
        TwoPropertyConfig config = new TwoPropertyConfig(title2, width, height, "%", "%",
            true, 100, 100, new MySize(400, 400), true);
        // Unlike the other point screens, scale uses the lock variant of the two-field layout.
        scaleLayout = new EditTwoPropertiesWithLockLayout(context, layer, config);
        scaleLayout.setFValue(scaleX, scaleY);
        scaleLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        scaleLayout.setChangeListener(new PointChangeListener() {
            private Point3D startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The start point supplies the z kept by live changes and restored by undo.
                startValue = ((TextLayer)layer).dc(target);
                startTime = currentTime;
                // hadKeyframe is true only when this call at currentTime returns non-null.
                if (((TextLayer)layer).Kb(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Writes x and y at currentTime with the start z, so z never changes while dragging.
            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer)layer).Za(target, new Point3D(x, y, startValue.z), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                final Point3D oldValue = startValue;
                final float newx = x;
                final float newy = y;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // perform keeps the start z too, so redoing the edit changes only x and y.
                        textLayer.Za(target, new Point3D(newx, newy, oldValue.z), time);
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            scaleLayout.setFValue(newx * 100.0F, newy * 100.0F);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        textLayer.Za(target, oldValue, time);
                        boolean hasKeyframe = textLayer.td(target);
                        // The keyframe at the drag's start time is dropped only if none was
                        // reported at drag start and the check now reports one.
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Od(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            scaleLayout.setFValue(oldValue.x * 100.0F, oldValue.y * 100.0F);
                        }
                    }
                });
            }
        });
        return scaleLayout;
    }

    public ViewStack.Screen createSkewLayout(String title, Double value, double time) {
        currentTime = time;
        // Skew values are shown as returned, without the times-100 scaling used for anchor and
        // scale, and default to 0 when none is returned.
        SkewXY skewValue = ((TextLayer)layer).ec(target);
        float f1 = 0.0F;
        float f2 = 0.0F;

        if (skewValue != null) {
            f1 = skewValue.getXRotation();
            f2 = skewValue.getYRotation();
        }

        if (skewLayout != null) {
            skewLayout.setFValue(f1, f2);
            return skewLayout;
        }

        String title2 = context.getResources().getString(R.string.skew);
        String strX = context.getResources().getString(R.string.x_axis);
        String strY = context.getResources().getString(R.string.y_axis);
        TwoPropertyConfig config = new TwoPropertyConfig(title2, strX, strY, "px", "px",
            true, 0, 0, new MySize(80, 80));
        skewLayout = new EditTwoPropertiesLayout(context, layer, config);
        // Both fields are in px and start from the rotations read above.
        skewLayout.setFValue(f1, f2);
        skewLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        skewLayout.setChangeListener(new PointChangeListener() {
            private SkewXY startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The start SkewXY is kept whole, and undo reads both of its rotations.
                startValue = ((TextLayer)layer).ec(target);
                startTime = currentTime;
                if (((TextLayer)layer).Lb(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            // Passes x and y as separate values at currentTime, so no start value is read during
            // the drag.
            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer)layer).db(target, x, y, currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                final SkewXY oldValue = startValue;
                final float newx = x;
                final float newy = y;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        textLayer.db(target, newx, newy, time);
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            skewLayout.setFValue(newx, newy);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Restores both rotations from the start SkewXY, which must therefore be
                        // non-null when undo runs.
                        textLayer.db(target, oldValue.getXRotation(), oldValue.getYRotation(), time);
                        boolean hasKeyframe = textLayer.ud(target);
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Qd(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            // Shows the restored rotations without scaling, as createSkewLayout
                            // does.
                            skewLayout.setFValue(oldValue.getXRotation(), oldValue.getYRotation());
                        }
                    }
                });
            }
        });
        return skewLayout;
    }

    public ViewStack.Screen createLocationLayout(String title, Double value, double time) {
        currentTime = time;
        // Position is shown in raw units with no scaling, and defaults to 0, 0 when the layer
        // returns none.
        Point3D locationValue = ((TextLayer)layer).ic(target);
        float f1 = 0.0F;
        float f2 = 0.0F;

        if (locationValue != null) {
            f1 = locationValue.x;
            f2 = locationValue.y;
        }

        // editing range: the layer size plus one and a half times it, on each axis
        RectF rectF = layer.getLayerRect();
        // Example: a 200 by 100 rect gives size 200 by 100, and size2 becomes 1.5 * 200 + 200 =
        // 500 by 1.5 * 100 + 100 = 250.
        MySize size = new MySize(rectF.width(), rectF.height());
        MySize size2 = new MySize(1.5 * rectF.width() + size.width, 1.5 * rectF.height() + size.height);

        if (locationLayout != null) {
            // A cached screen keeps the editing range it was built with, since size2 only goes
            // into a new config.
            locationLayout.setFValue(f1, f2);
            return locationLayout;
        }

        String title2 = context.getResources().getString(R.string.location);
        String strX = context.getResources().getString(R.string.x_axis);
        String strY = context.getResources().getString(R.string.y_axis);
        TwoPropertyConfig config = new TwoPropertyConfig(title2, strX, strY, "px", "px",
            true, 0, 0, size2);
        locationLayout = new EditTwoPropertiesLayout(context, layer, config);
        locationLayout.setFValue(f1, f2);
        locationLayout.setButtonToTranslate();
        locationLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getDocument().save();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        locationLayout.setChangeListener(new PointChangeListener() {
            private Point3D startValue;
            private boolean hadKeyframe;
            private double startTime;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The start point's z is kept by every live write and restored by undo.
                startValue = ((TextLayer)layer).ic(target);
                startTime = currentTime;
                // A non-null result at currentTime means undo will keep any keyframe at the start
                // time.
                if (((TextLayer)layer).Nb(target, currentTime) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                ((TextLayer)layer).mb(target, new Point3D(x, y, startValue.z), currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                final Point3D oldValue = startValue;
                final float newx = x;
                final float newy = y;
                final Double time = startTime;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer textLayer = (TextLayer)layer;
                final AnimatableTextProperties target = AnimationAssistPanel.this.target;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Writes the new x and y with the start z at the drag's start time.
                        textLayer.mb(target, new Point3D(newx, newy, oldValue.z), time);
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            locationLayout.setFValue(newx, newy);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(time));
                        // Restores the full start point before testing whether a keyframe now
                        // exists.
                        textLayer.mb(target, oldValue, time);
                        boolean hasKeyframe = textLayer.vd(target);
                        if (!hadKeyframe && hasKeyframe) {
                            textLayer.Ud(target, time);
                        }
                        if (target.equals(AnimationAssistPanel.this.target)) {
                            locationLayout.setFValue(oldValue.x, oldValue.y);
                        }
                    }
                });
            }
        });
        return locationLayout;
    }

    public void registerProperties() {
        // Each supplier reads target when called, not when registered, so the wrapped values
        // follow later reassignments. A null target or transform yields null.
        addPropertyResource(R.string.location, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getTransform() == null) {
                    return null;
                }

                return target.getTransform().getTranslate();
            }
        }));
        // Anchor comes from the transform with the same null guards as location.
        addPropertyResource(R.string.anchorpoint, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getTransform() == null) {
                    return null;
                }

                return target.getTransform().getAnchor();
            }
        }));
        // Scale returns the transform's scale, or null under the same guards.
        addPropertyResource(R.string.animation_scale, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getTransform() == null) {
                    return null;
                }

                return target.getTransform().getScale();
            }
        }));
        // Rotation returns the transform's Point3D rotation, the value whose z the rotation screen
        // edits.
        addPropertyResource(R.string.rotate, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getTransform() == null) {
                    return null;
                }

                return target.getTransform().getRotation();
            }
        }));
        // Opacity is read from the target, not from its transform, matching the opacity row in
        // bindLayer.
        addPropertyResource(R.string.opaque, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getOpacity() == null) {
                    return null;
                }

                return target.getOpacity();
            }
        }));
        // Skew returns the transform's SkewXY, or null when the target or its transform is
        // missing.
        addPropertyResource(R.string.skew, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (target == null) {
                    return null;
                }

                if (target.getTransform() == null) {
                    return null;
                }

                return target.getTransform().getSkew();
            }
        }));
    }
}
