/*
 * Models a stroke painted with a gradient, adding three animatables (gradient colors, start point
 * and end point) to the width, opacity, cap, join and dash data kept by BaseStrokeContent. Each
 * animatable's saved state is registered in the GradientStrokeState under the keys "color",
 * "start" and "end", and bits 1, 4 and 8 of that state's animateState mark which of them is
 * keyframed. The value setters read that flag to choose between putting a keyframe and setting the
 * value at a time. They then invalidate the owning ShapeGroup's paths, register the stroke with
 * the layer and notify shape listeners. Instances come from explicit animatables, from saved
 * state, or from copy().
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.util2.AppLogger;

import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.GradientStrokeState;
import com.airbnb.lottie.persist.GradientType;
import com.airbnb.lottie.persist.InterpolatorItem;

import java.util.List;

import interpolation.Interpolators;

public class GradientStroke extends BaseStrokeContent {
    /**
     * Enabled flag read by z0() and changed by D0(); only a real change touches the group and the
     * layer.
     */
    public boolean m;
    /**
     * Gradient colors, saved under "color" and treated as animated when bit 1 of animateState is
     * set.
     */
    public GradientColorAnimatable j;
    /**
     * Start point, saved under "start", animate bit 4.
     */
    public PointFAnimatable k;
    /**
     * End point, saved under "end", animate bit 8.
     */
    public PointFAnimatable l;

    /**
     * Bare constructor used by copy(); j, k and l stay null until copyInto fills them.
     */
    public GradientStroke(com.airbnb.lottie.model.layer.ShapeLayer layer, ShapeGroup group) {
        super(layer, group);
    }

    @Override
    public ContentState createState() {
        // t0() casts the state to GradientStrokeState, so the state created here must keep that
        // type or every t0() call throws ClassCastException.
        return new GradientStrokeState();
    }

    @Override
    public boolean hasAnimation() {
        // True when an inherited stroke property animates or any of the three gradient animatables
        // is non-static; a null animatable counts as static.
        if (super.hasAnimation())
            return true;
        if (j != null && !j.isStatic() || k != null && !k.isStatic() || l != null && !l.isStatic())
            return true;
        return false;
    }

    public GradientStrokeState t0() {
        return (GradientStrokeState) state;
    }

    public GradientColorAnimatable r0() {
        return j;
    }

    /**
     * Resolves j through the layer's currentValue, so the result depends on the layer's current
     * time rather than on a stored value.
     */
    public GradientColor s0() {
        return getLayer().currentValue(j);
    }

    public PointFAnimatable v0() {
        return k;
    }

    public PointF w0() {
        return getLayer().currentValue(k);
    }

    public PointFAnimatable p0() {
        return l;
    }

    public PointF q0() {
        return getLayer().currentValue(l);
    }

    public GradientType u0() {
        return t0().gradientType;
    }

    /**
     * Colors count as animated when bit 1 is set, or when j already holds non-static data even
     * with the bit clear; m0 uses this to choose between putKeyframe and setValueAt.
     */
    public boolean y0() {

        return ((t0().animateState & 1L) != 0 || (r0() != null && !r0().isStatic()));
    }

    /**
     * Same test for the start point with bit 4; o0 relies on it.
     */
    public boolean A0() {

        return ((t0().animateState & 4L) != 0 || (v0() != null && !v0().isStatic()));
    }

    /**
     * Same test for the end point with bit 8; k0 relies on it.
     */
    public boolean x0() {

        return ((t0().animateState & 8L) != 0 || (p0() != null && !p0().isStatic()));
    }

    public boolean z0() {
        return m;
    }

    /**
     * Setting the same value only reassigns m; a change from false to true or back invalidates the
     * group's paths and notifies the layer, which is called even when the group is null.
     */
    public void D0(boolean newEnabled) {
        boolean oldEnabled = m;
        m = newEnabled;
        if (newEnabled != oldEnabled) //改变了
        {
            ShapeGroup shapeGroup = getShapeGroup();
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().notifyShapeGroupChanged(shapeGroup);
        }
    }

    /**
     * Switches start-point animation: sets or clears bit 4 and starts or stops animating k at
     * time. For example, animateState 5 (bits 1 and 4) with animated false becomes 5 & ~4 = 1,
     * leaving color animation on. The visibility notification runs even without a group.
     */
    public void E0(boolean animated, double time) {
        if (animated) {
            t0().animateState |= 4L;
            getLayer().startAnimating(v0(), time, 1);
        } else {
            t0().animateState &= (~4L);
            Layer.stopAnimating(getLayer(), k, 1);
        }
        ShapeGroup shapeGroup = getShapeGroup();
        // S(true) runs only when there is a group, as in C0.
        if (shapeGroup != null) {
            shapeGroup.invalidatePaths();
            shapeGroup.setModified2(true);
        }

        getLayer().notifyShapeGroupVisible(shapeGroup);
    }

    /**
     * End-point counterpart with bit 8; the group is found through the layer's findShapeGroup
     * instead of getShapeGroup, and setModified2 is not called.
     */
    public void B0(boolean animated, double time) {
        if (animated) {
            t0().animateState |= 8L;
            getLayer().startAnimating(p0(), time, 1);
        } else {
            t0().animateState &= (~8L);
            Layer.stopAnimating(getLayer(), l, 1);
        }
        ShapeGroup shapeGroup = getLayer().findShapeGroup(this);
        if (shapeGroup != null)
            shapeGroup.invalidatePaths();
        getLayer().notifyShapeGroupVisible(shapeGroup);
    }

    /**
     * Color counterpart with bit 1; here the visibility notification is sent only when a group
     * exists.
     */
    public void C0(boolean animated, double time) {
        if (animated) {
            t0().animateState |= 1L;
            getLayer().startAnimating(r0(), time, 1);
        } else {
            t0().animateState &= (~1L);
            Layer.stopAnimating(getLayer(), j, 1);
        }
        ShapeGroup shapeGroup = getShapeGroup();
        if (shapeGroup != null) {
            shapeGroup.invalidatePaths();
            shapeGroup.setModified2(true);
            getLayer().notifyShapeGroupVisible(shapeGroup);
        }
    }

    /**
     * The three two-argument setters pass Interpolators.DEFAULT to the full forms below.
     */
    public void n0(PointF start, double time) {
        o0(start, time, Interpolators.DEFAULT);
    }

    public void j0(PointF end, double time) {
        k0(end, time, Interpolators.DEFAULT);
    }

    public void l0(GradientColor color, double time) {
        m0(color, time, Interpolators.DEFAULT);
    }

    /**
     * A null color removes this stroke from the layer and ends the call. Otherwise y0() picks
     * putKeyframe with item, or setValueAt, where item is not used. Both branches invalidate
     * paths, register the stroke and dispatch onShapeChanged, and afterwards the group's gradient
     * is recomputed from this stroke.
     */
    public void m0(GradientColor color, double time, InterpolatorItem item) {
        ShapeGroup shapeGroup = getShapeGroup();
        if (color == null) {
            getLayer().removeShapeContent(this);
            return;
        }
        if (y0()) {
            getLayer().putKeyframe(j, color, time, item, Layer.g0, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            // The listeners are keyed by the group's A() value, so they are notified only when
            // there is a group.
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        } else {
            getLayer().setValueAt(j, color, Layer.g0, time, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        }
        if (shapeGroup != null)
            shapeGroup.updateGradient(this);
        getLayer().notifyShapeGroupVisible(shapeGroup);
    }

    /**
     * Start-point setter with the same flow as m0, chosen by A0(); it has no null check, so a null
     * point is passed on to the layer.
     */
    public void o0(PointF point, double time, InterpolatorItem item) {
        ShapeGroup shapeGroup = getShapeGroup();
        if (A0()) {
            getLayer().putKeyframe(k, point, time, item, Layer.g0, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        } else {
            getLayer().setValueAt(k, point, Layer.g0, time, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        }
        if (shapeGroup != null)
            shapeGroup.updateGradient(this);
        getLayer().notifyShapeGroupVisible(shapeGroup);
    }

    /**
     * End-point setter with the same flow, chosen by x0().
     */
    public void k0(PointF point, double time, InterpolatorItem item) {
        ShapeGroup shapeGroup = getShapeGroup();
        if (x0()) {
            getLayer().putKeyframe(l, point, time, item, Layer.g0, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        } else {
            getLayer().setValueAt(l, point, Layer.g0, time, 1);
            if (shapeGroup != null)
                shapeGroup.invalidatePaths();
            getLayer().registerGradientStroke(this);
            if (shapeGroup != null)
            getLayer().shapeListeners.dispatch(Layer.dispatchKey(shapeGroup.getFirstPath(), "onShapeChanged"),
                    listener -> listener.onShapeChanged(getLayer(), shapeGroup.getFirstPath(), Layer.LayerChangedFrom.Other));
        }
        if (shapeGroup != null)
            shapeGroup.updateGradient(this);
        getLayer().notifyShapeGroupVisible(shapeGroup);
    }

    @Override
    public Content copy(com.airbnb.lottie.model.layer.ShapeLayer layer, ShapeGroup parent) {
        // The new stroke belongs to the given layer and parent, so copyInto copies animatables
        // against that layer.
        GradientStroke content = new GradientStroke(layer, parent);
        copyInto(content);
        return content;
    }

    @Override
    public animation.content3d.Content createContent(BaseLayer layer) {
        return new animation.content3d.GradientStrokeContent(layer, this);
    }

    @Override
    public void copyInto(Content content) {
        super.copyInto(content);
        // Throws ClassCastException if content is not a GradientStroke.
        GradientStroke gradientStrokeContent = (GradientStroke) content;
        gradientStrokeContent.t0().gradientType = this.t0().gradientType;

        // Each animatable is copied against the target's own getLayer().a, not the source's. All
        // three must be non-null or this throws.
        gradientStrokeContent.j = (GradientColorAnimatable) j.copy(gradientStrokeContent.getLayer().a);
        gradientStrokeContent.k = (PointFAnimatable) k.copy(gradientStrokeContent.getLayer().a);
        gradientStrokeContent.l = (PointFAnimatable) l.copy(gradientStrokeContent.getLayer().a);

        // Animate bits are copied so the copy keyframes the same properties as the source.
        gradientStrokeContent.t0().animateState = this.t0().animateState;

        // Re-registers the states of the target's newly copied animatables under the same three
        // keys.
        gradientStrokeContent.t0().addAnimatableState("color", gradientStrokeContent.j.getState());
        gradientStrokeContent.t0().addAnimatableState("start", gradientStrokeContent.k.getState());
        gradientStrokeContent.t0().addAnimatableState("end", gradientStrokeContent.l.getState());
    }

    /**
     * color, start and end must be non-null because their getState() is read at once; dashOffset
     * may be null and is passed to the superclass.
     */
    public GradientStroke(Layer layer, ShapeGroup parent, GradientType gradientType, GradientColorAnimatable color, OpacityAnimatable opacity, PointFAnimatable start, PointFAnimatable end, FloatAnimatable width, ShapeStroke.LineCapType capType, ShapeStroke.LineJoinType joinType, List<FloatAnimatable> lineDashPattern, @Nullable FloatAnimatable dashOffset) {
        super((com.airbnb.lottie.model.layer.ShapeLayer) layer, parent, capType, joinType, dashOffset, lineDashPattern, opacity, width);
        t0().gradientType = gradientType;
        this.j = color;
        this.k = start;
        this.l = end;

        t0().addAnimatableState("color", color.getState());
        t0().addAnimatableState("start", start.getState());
        t0().addAnimatableState("end", end.getState());
    }

    /**
     * Restores from saved state. Each missing entry is logged and replaced by a default (an empty
     * GradientColor, start at (0,0), end at (1,1)), whose state is then added back into
     * strokeState under the same key.
     */
    public GradientStroke(Layer layer, ShapeGroup parent, GradientStrokeState strokeState) {
        super((com.airbnb.lottie.model.layer.ShapeLayer) layer, parent, strokeState);
        AnimatableState colorState = strokeState.findAnimatableState("color");
        if (colorState != null)
            this.j = new GradientColorAnimatable(layer.a, colorState);
        else {
            AppLogger.e("ShapeStroke", "null saved color");
            this.j = new GradientColorAnimatable(layer.a, new GradientColor());
            strokeState.addAnimatableState("color", this.j.getState());
        }
        AnimatableState startState = strokeState.findAnimatableState("start");
        if (startState != null)
            this.k = new PointFAnimatable(layer.a, startState);
        else {
            AppLogger.e("ShapeStroke", "null saved start");
            this.k = new PointFAnimatable(layer.a, new PointF());
            strokeState.addAnimatableState("start", this.k.getState());
        }
        AnimatableState endState = strokeState.findAnimatableState("end");
        if (endState != null)
            this.l = new PointFAnimatable(layer.a, endState);
        else {
            AppLogger.e("ShapeStroke", "null saved endpoint");
            this.l = new PointFAnimatable(layer.a, new PointF(1, 1));
            strokeState.addAnimatableState("end", this.l.getState());
        }
    }
}
