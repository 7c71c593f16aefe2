/*
 * Edits the gradient color, start point and end point of a text layer's properties, choosing the
 * property by comparing a title with localized strings. createControl opens one screen per
 * property; each screen is built on first use, cached in a field, and refreshed with the current
 * value when opened again. While the user drags or recolors, values are written straight to the
 * layer. On confirm or drag end, a UserAction is added to the host's undo list, holding the edit
 * time, the prior value and whether a keyframe already existed. The shared time field is set by
 * each create*Editor call and read later by the listeners, so a screen must be created before its
 * listeners can act.
 */
package app.calsario;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;

import android.content.Context;
import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.List;

import callbacks.EditorView;
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.view.GradientRangeSeekBar;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import ui.viewstack.ViewStack.Screen;

/**
 * 渐变点的编辑器
 */
public class GradientPointKeyframeEditor extends PropertyBase {
    /**
     * 渐变属性的管理类
     */
    public AnimatableTextProperties layerProperties;
    /**
     * 渐变编辑器
     */
    public EditGradientLayoutNew gradientLayout;
    /**
     * Snapshot of the layer's color, taken when the color screen is opened. onCancel writes it
     * back and the confirm undo restores it. It stays null when xc returns null.
     */
    public GradientColor gradientColor = null;
    /**
     * Time passed to the most recent create*Editor call. Point listeners copy it at drag start,
     * while color confirm reads it at the moment of confirming.
     */
    public double time;
    public EditorView editorHost;
    /**
     * True when Ab returned a non-null result as the color screen opened. The confirm undo uses it
     * to tell whether the keyframe existed before the edit.
     */
    public boolean hasKeyframeColor = false;
    /**
     * Cached point screens, null until first opened, then reused by later createStartPointEditor
     * and createEndPointEditor calls.
     */
    public EditTwoPropertiesLayout startPointLayout;
    public EditTwoPropertiesLayout endPointLayout;
    /**
     * Optional callback run after a point screen is popped from the view stack; it is never
     * assigned in this class.
     */
    public HideListener hideListener;

    /**
     * registerValueProviders runs last, and its suppliers read layerProperties at each get, so
     * they follow any later reassignment of the field.
     */
    public GradientPointKeyframeEditor(Context context, Layer layer, AnimatableTextProperties layerProperties, EditorView editorHost) {
        super(context, layer);
        this.editorHost = editorHost;
        this.layerProperties = layerProperties;
        registerValueProviders();
    }

    @Override
    public Screen createControl(String propertyTitle, double time) {
        // The same time goes in as both the boxed keyframeValue and the plain time. An unknown
        // title yields null rather than a screen.
        if (propertyTitle.equals(context.getString(R.string.color))) {
            return createColorEditor(propertyTitle, time, time);
        } else if (propertyTitle.equals(context.getString(R.string.start_point))) {
            return createStartPointEditor(propertyTitle, time, time);
        } else if (propertyTitle.equals(context.getString(R.string.end_point))) {
            return createEndPointEditor(propertyTitle, time, time);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Two editors are equal only when they wrap the very same AnimatableTextProperties instance
        // (reference comparison), whatever their layers or open layouts.
        return obj instanceof GradientPointKeyframeEditor && ((GradientPointKeyframeEditor) obj).layerProperties == this.layerProperties;
    }

    @Override
    public void setValue2(String s, double v, boolean isKeyframe, KeyFrameAdapter adapter) {
        // Titles not matched here still trigger refreshProperties.
        if (s.equals(context.getString(R.string.color))) {
            ((TextLayer) layer).ke(layerProperties, isKeyframe, v);
        } else if (s.equals(context.getString(R.string.start_point))) {
            ((TextLayer) layer).me(layerProperties, isKeyframe, v);
        } else if (s.equals(context.getString(R.string.end_point))) {
            ((TextLayer) layer).le(layerProperties, isKeyframe, v);
        }
        // Refreshes after any dispatch. The adapter argument is not used, so updateProperty can
        // pass null.
        refreshProperties();
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.gradual);
    }

    @Override
    public void release() {
        // Releasing does no teardown here; it only refreshes, and the cached layouts and listeners
        // stay in place.
        refreshProperties();
    }

    @Override
    public void setListener(String title, KeyFrameAdapter.KeyFrameData keyFrameData) {
        // A row without a keyframe passes time -1 to the layer call instead of a real keyframe
        // start time.
        Keyframe keyframe = keyFrameData.keyframe;
        double time = -1;
        if (keyframe != null) {
            time = keyframe.getStartTime();
        }
        if (title.equals(context.getString(R.string.color))) {
            ((TextLayer) layer).Cd(layerProperties, time);
        } else if (title.equals(context.getString(R.string.start_point))) {
            ((TextLayer) layer).Ed(layerProperties, time);
        } else if (title.equals(context.getString(R.string.end_point))) {
            ((TextLayer) layer).Dd(layerProperties, time);
        }
    }

    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {
        // The builder is reset before the loop so markAnimated only reflects properties found
        // animated in this pass.
        builder.reset();
        for (int index = 0; index < propertyNames.size(); index++) {
            String title = propertyNames.get(index);
            // Every title's row is cleared. Keyframes are added only for properties reported as
            // animated, and markAnimated uses the same index as the row.
            adapter.clearKeyframes(title);
            if (title.equals(context.getString(R.string.color))) {
                if (((TextLayer) layer).jd(layerProperties)) {
                    List<Keyframe<GradientColor>> keyframes = ((TextLayer) layer).yc(layerProperties);
                    builder.markAnimated(index);
                    AnimatableValue wrapperBaseValue = null;
                    // When the properties have no gradient, wrapperBaseValue stays null but the
                    // keyframes are still added with it.
                    if (layerProperties.getGradient() != null) {
                        wrapperBaseValue = layerProperties.getGradient().colorValue;
                    }
                    // A property can be marked animated while its keyframe list is null; its row
                    // is then left empty after being cleared.
                    if (keyframes != null) {
                        for (Keyframe<GradientColor> keyframe : keyframes) {
                            double time = keyframe.getStartTime();
                            addKeyframe(title, adapter, keyframe, wrapperBaseValue, time);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.start_point))) {
                if (((TextLayer) layer).ld(layerProperties)) {
                    List<Keyframe<PointF>> keyframes = ((TextLayer) layer).Ac(layerProperties);
                    builder.markAnimated(index);
                    AnimatableValue wrapperBaseValue = null;
                    if (layerProperties.getGradient() != null) {
                        wrapperBaseValue = layerProperties.getGradient().startValue;
                    }
                    if (keyframes != null) {
                        for (Keyframe<PointF> keyframe : keyframes) {
                            double time = keyframe.getStartTime();
                            addKeyframe(title, adapter, keyframe, wrapperBaseValue, time);
                        }
                    }
                }
            } else if (title.equals(context.getString(R.string.end_point))) {
                if (((TextLayer) layer).kd(layerProperties)) {
                    List<Keyframe<PointF>> keyframes = ((TextLayer) layer).zc(layerProperties);
                    builder.markAnimated(index);
                    AnimatableValue wrapperBaseValue = null;
                    if (layerProperties.getGradient() != null) {
                        wrapperBaseValue = layerProperties.getGradient().endValue;
                    }
                    if (keyframes != null) {
                        for (Keyframe<PointF> keyframe : keyframes) {
                            double time = keyframe.getStartTime();
                            addKeyframe(title, adapter, keyframe, wrapperBaseValue, time);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateProperty(String title, boolean hasKeyframe, double time) {
        // Delegates with a null adapter, reordering the arguments to setValue2's title, time,
        // keyframe-flag order.
        setValue2(title, time, hasKeyframe, null);
    }

    /**
     * Nothing to close; the screens are only popped through their own listeners.
     */
    @Override
    public void close() {
    }

    public Screen createColorEditor(String title, Double keyframeValue, double time) {
        this.time = time;
        // Read before the cache check, so a reused layout also gets a fresh snapshot, alpha and
        // keyframe flag.
        gradientColor = ((TextLayer) layer).xc(layerProperties);
        // 复制出来一个副本
        if (gradientColor != null) {
            gradientColor = gradientColor.clone();
        }
        hasKeyframeColor = false;
        if (((TextLayer) layer).Ab(layerProperties, keyframeValue) != null) {
            hasKeyframeColor = true;
        }
        int alpha = ((TextLayer) layer).Zb(layerProperties);
        // Listeners installed on first creation read gradientColor, hasKeyframeColor and time from
        // fields at call time, so reusing the layout keeps them pointed at the newest snapshot.
        if (gradientLayout != null) {
            gradientLayout.setmFirstGradientColor(gradientColor, alpha);
            return gradientLayout;
        }
        gradientLayout = new EditGradientLayoutNew(context, layer, gradientColor, alpha);
        gradientLayout.setColorChangeListener(new GradientRangeSeekBar.ChangeListener() {
            @Override
            public void onBegin() {
            }

            @Override
            public void onColorsChanged(int[] colors, float[] colorPositions) {
                // Live preview: every change is written through Ea, and no undo entry is made
                // until confirm.
                GradientColor valueFrom = new GradientColor(colorPositions, colors);
                ((TextLayer) layer).Ea(layerProperties, valueFrom);
            }

            @Override
            public void onEnd() {
            }
        });
        gradientLayout.setOnClickBtListener(new EditGradientLayoutNew.GradientEditListener() {

            @Override
            public void onConfirm(int[] colors, float[] colorPositions) {
                // The new color is applied at the field time, then everything the undo action
                // needs is copied into finals so later edits to the fields cannot alter it.
                final GradientColor newColor = new GradientColor(colorPositions, colors);
                final double time = GradientPointKeyframeEditor.this.time;
                ((TextLayer) layer).Fa(layerProperties, newColor, time);
                final TextLayer layer = (TextLayer) GradientPointKeyframeEditor.this.layer;
                // The prior color is the snapshot from when the screen opened, not the value after
                // the live previews.
                final GradientColor oldColor = gradientColor;
                final boolean hadKeyframe = hasKeyframeColor;
                final double oldTime = GradientPointKeyframeEditor.this.time;
                final AnimatableTextProperties properties = layerProperties;
                // perform seeks to the edit time and applies a newly built color from the same
                // arrays. undo seeks back and writes the old snapshot, then calls Cd at that time
                // only if no keyframe existed at open but jd now reports one.
                editorHost.getUndoActions().add(new UserAction() {
                    @Override
                    public void perform() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        GradientColor color = new GradientColor(colorPositions, colors);
                        layer.Fa(properties, color, time);
                        properties.equals(layerProperties);
                    }

                    @Override
                    public void undo() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        layer.Fa(properties, oldColor, time);
                        boolean hasKeyframeNow = layer.jd(properties);
                        if (!hadKeyframe && hasKeyframeNow) {
                            layer.Cd(properties, time);
                        }
                    }
                });
                // The action is recorded before the screen is popped, so the undo list already
                // holds it when the editor closes.
                editorHost.getViewStack().pop();

            }

            @Override
            public void onCancel() {
                ((TextLayer) layer).Ea(layerProperties, gradientColor);
                editorHost.getViewStack().pop();
            }
        });
        return gradientLayout;
    }

    public Screen createEndPointEditor(String title, Double keyframeValue, double time) {
        this.time = time;
        // Stored points are fractions and the layout shows percent, e.g. a stored (0.5, 1.0)
        // appears as 50%, 100%.
        PointF value = ((TextLayer) layer).ac(layerProperties);
        if (endPointLayout != null) {
            // On reuse with no stored value, the layout keeps whatever it showed last time.
            if (value != null) {
                endPointLayout.setFValue(value.x * 100, value.y * 100);
            }
            return endPointLayout;
        }
        MySize size = layer.getLayerSize();
        TwoPropertyConfig mode = new TwoPropertyConfig(context.getString(R.string.end_point),
                context.getString(R.string.x_axis), context.getString(R.string.y_axis),
                "%", "%", true,
                0, 100, size, false);
        this.endPointLayout = new EditTwoPropertiesLayout(context, layer, mode);
        // The display is allowed up to 200% on each axis, i.e. stored values up to 2.0.
        this.endPointLayout.setMaxValue(200, 200);
        if (value != null) {
            this.endPointLayout.setFValue(value.x * 100, value.y * 100);
        } else {
            // Default display with no stored value; onDragEnd assumes the same point (0, 1) as the
            // undo target.
            this.endPointLayout.setFValue(0, 100);
        }
        // Hiding pops this screen first, then notifies the optional hideListener.
        endPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getViewStack().pop();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        endPointLayout.setChangeListener(new PointChangeListener() {
            // Per-drag snapshot filled in by onDragStart. onDragEnd depends on it, so without a
            // preceding onDragStart it falls back to the default point and a time of 0.
            public boolean hadKeyframe;
            public PointF startPoint;
            public double time;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startPoint = ((TextLayer) layer).ac(layerProperties);
                time = GradientPointKeyframeEditor.this.time;
                // hadKeyframe is true only when Bb returns non-null for the snapshot time.
                if (((TextLayer) layer).Bb(layerProperties, time) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                // Live writes during a drag use the current field time, and the values are
                // fractions, as perform scales them by 100 for display.
                final double time = GradientPointKeyframeEditor.this.time;
                ((TextLayer) layer).Ha(layerProperties, new PointF(x, y), time);
            }

            @Override
            public void onDragEnd(final float x, final float y) {
                // With no stored value the editor showed its default of 0%, 100%.
                final PointF oldPoint = startPoint != null ? startPoint : new PointF(0, 1);
                final double time = this.time;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer layer = (TextLayer) GradientPointKeyframeEditor.this.layer;
                final AnimatableTextProperties properties = layerProperties;
                // perform seeks to the drag's time, writes the end point again, and refreshes the
                // layout only while properties.equals(layerProperties) holds, so a screen for
                // other properties is left alone.
                editorHost.getUndoActions().add(new UserAction() {
                    @Override
                    public void perform() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        layer.Ha(properties, new PointF(x, y), time);
                        boolean equal = properties.equals(layerProperties);
                        if (equal) {
                            endPointLayout.setFValue(x * 100, y * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        // Example: a keyframe existed at drag start and the point moved from (0.2,
                        // 0.3) to (0.6, 0.3); undo writes back (0.2, 0.3) and shows 20%, 30%. If
                        // no keyframe existed then but kd reports one now, Dd is called at the
                        // drag time instead of writing the old point.
                        boolean hasKeyframeNow = layer.kd(properties);
                        if (!hadKeyframe && hasKeyframeNow) {
                            layer.Dd(properties, time);
                        } else {
                            layer.Ha(properties, new PointF(oldPoint.x, oldPoint.y), time);
                        }
                        boolean equal = properties.equals(layerProperties);
                        if (equal) {
                            endPointLayout.setFValue(oldPoint.x * 100, oldPoint.y * 100);
                        }
                    }
                });
            }
        });
        return endPointLayout;
    }

    public Screen createStartPointEditor(String title, Double keyframeValue, double time) {
        this.time = time;
        // Mirrors the end point editor but reads bc and defaults to 0%, 0%; here setFValue runs
        // before setMaxValue.
        PointF value = ((TextLayer) layer).bc(layerProperties);
        if (startPointLayout != null) {
            if (value != null) {
                startPointLayout.setFValue(value.x * 100, value.y * 100);
            }
            return startPointLayout;
        }
        MySize size = layer.getLayerSize();
        TwoPropertyConfig mode = new TwoPropertyConfig(context.getString(R.string.start_point),
                context.getString(R.string.x_axis), context.getString(R.string.y_axis),
                "%", "%", true,
                0, 0, size, false);
        this.startPointLayout = new EditTwoPropertiesLayout(context, layer, mode);
        if (value != null) {
            this.startPointLayout.setFValue(value.x * 100, value.y * 100);
        } else {
            this.startPointLayout.setFValue(0, 0);
        }
        this.startPointLayout.setMaxValue(200, 200);
        // As for the end point, hiding pops the screen and then calls the optional hideListener.
        startPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getViewStack().pop();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        this.startPointLayout.setChangeListener(new PointChangeListener() {
            // Same per-drag snapshot as the end point listener, filled by onDragStart and read by
            // onDragEnd.
            public boolean hadKeyframe;
            public PointF startPoint;
            public double time;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startPoint = ((TextLayer) layer).bc(layerProperties);
                time = GradientPointKeyframeEditor.this.time;
                // The keyframe check uses Cb at the snapshot time; a non-null result marks the
                // keyframe as pre-existing.
                if (((TextLayer) layer).Cb(layerProperties, time) != null) {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                // Each drag step writes the start point through Ka at the current field time, with
                // no undo entry until the drag ends.
                final double time = GradientPointKeyframeEditor.this.time;
                ((TextLayer) layer).Ka(layerProperties, new PointF(x, y), time);
            }

            @Override
            public void onDragEnd(final float x, final float y) {
                // With no stored value the editor showed its default of 0%, 0%.
                final PointF oldPoint = startPoint != null ? startPoint : new PointF(0, 0);
                final double time = this.time;
                final boolean hadKeyframe = this.hadKeyframe;
                final TextLayer layer = (TextLayer) GradientPointKeyframeEditor.this.layer;
                final AnimatableTextProperties properties = layerProperties;
                // Start point counterpart of the end point action: writes go through Ka, the
                // keyframe check uses ld, and Ed is called when the keyframe was created by the
                // drag.
                editorHost.getUndoActions().add(new UserAction() {
                    @Override
                    public void perform() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        layer.Ka(properties, new PointF(x, y), time);
                        boolean equal = properties.equals(layerProperties);
                        if (equal) {
                            startPointLayout.setFValue(x * 100, y * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        editorHost.seekTo(layer.toTimelineTime(time));
                        // Undo calls Ed when the keyframe did not exist at drag start but ld
                        // reports one now; otherwise it writes oldPoint back through Ka.
                        boolean hasKeyframeNow = layer.ld(properties);
                        if (!hadKeyframe && hasKeyframeNow) {
                            layer.Ed(properties, time);
                        } else {
                            layer.Ka(properties, new PointF(oldPoint.x, oldPoint.y), time);
                        }
                        boolean equal = properties.equals(layerProperties);
                        if (equal) {
                            startPointLayout.setFValue(oldPoint.x * 100, oldPoint.y * 100);
                        }
                    }
                });
            }
        });
        return startPointLayout;
    }

    /**
     * Each resource wraps a supplier that returns null when the properties or their gradient are
     * missing, otherwise the matching animatable value. It is resolved on every get, so a gradient
     * added later is picked up.
     */
    public void registerValueProviders() {
        addPropertyResource(R.string.color, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperties == null) {
                    return null;
                }
                if (layerProperties.getGradient() == null) {
                    return null;
                }
                return layerProperties.getGradient().colorValue;
            }
        }));
        addPropertyResource(R.string.start_point, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperties == null) {
                    return null;
                }
                if (layerProperties.getGradient() == null) {
                    return null;
                }
                return layerProperties.getGradient().startValue;
            }
        }));
        addPropertyResource(R.string.end_point, new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
            @Override
            public AnimatableValue get() {
                if (layerProperties == null) {
                    return null;
                }
                if (layerProperties.getGradient() == null) {
                    return null;
                }
                return layerProperties.getGradient().endValue;
            }
        }));
    }
}
