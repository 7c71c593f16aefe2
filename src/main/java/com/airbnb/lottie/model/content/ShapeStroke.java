package com.airbnb.lottie.model.content;

import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.Nullable;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.ShapeStrokeState;

import java.util.List;

import animation.content3d.StrokeContent;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.util2.AppLogger;
import interpolation.Interpolators;

/**
 * Stroke of one animated colour along the paths of its group. The colour is kept in the stroke
 * state under "color"; width, opacity, dashes and the line ends come from BaseStrokeContent.
 */
public class ShapeStroke extends BaseStrokeContent {
    /** Bit of the state's animateState that keeps the colour animating. */
    public static final long ANIMATE_COLOR = 0x1;

    public IntegerAnimatable color;

    /** How the ends of an open path are drawn. */
    public enum LineCapType {
        Butt,
        Round,
        Unknown;

        public Paint.Cap toPaintCap() {
            switch (this) {
                case Round:
                    return Paint.Cap.ROUND;
                case Unknown:
                    return Paint.Cap.SQUARE;
                case Butt:
                default:
                    return Paint.Cap.BUTT;
            }
        }
    }

    /** How the path's segments meet at its corners. */
    public enum LineJoinType {
        Miter,
        Round,
        Bevel;

        public Paint.Join toPaintJoin() {
            switch (this) {
                case Bevel:
                    return Paint.Join.BEVEL;
                case Round:
                    return Paint.Join.ROUND;
                case Miter:
                default:
                    return Paint.Join.MITER;
            }
        }
    }

    /** An empty stroke; copy() fills it through copyInto. */
    public ShapeStroke(ShapeLayer layer, ShapeGroup group) {
        super(layer, group);
    }

    public ShapeStroke(Layer layer, ShapeGroup group, IntegerAnimatable color, OpacityAnimatable opacity,
                       FloatAnimatable width, LineCapType capType, LineJoinType joinType,
                       @Nullable FloatAnimatable dashOffset, @Nullable List<FloatAnimatable> dashPattern) {
        super((ShapeLayer) layer, group, capType, joinType, dashOffset, dashPattern, opacity, width);
        this.color = color;
        getStrokeState().addAnimatableState("color", color.getState());
    }

    /** Restores a saved stroke; a missing colour falls back to a static white. */
    public ShapeStroke(Layer layer, ShapeGroup group, ShapeStrokeState state) {
        super((ShapeLayer) layer, group, state);
        AnimatableState colorState = state.findAnimatableState("color");
        if (colorState != null) {
            this.color = new IntegerAnimatable(layer.a, colorState);
        } else {
            AppLogger.error("ShapeStroke", "failed to find color saved state");
            this.color = new IntegerAnimatable(layer.a, Color.WHITE);
            getStrokeState().addAnimatableState("color", color.getState());
        }
    }

    @Override
    public ContentState createState() {
        return new ShapeStrokeState();
    }

    public ShapeStrokeState getShapeStrokeState() {
        return (ShapeStrokeState) state;
    }

    @Override
    public animation.content3d.Content createContent(BaseLayer layer) {
        return new StrokeContent(layer, this);
    }

    @Override
    public Content copy(ShapeLayer layer, ShapeGroup group) {
        ShapeStroke stroke = new ShapeStroke(layer, group);
        copyInto(stroke);
        return stroke;
    }

    @Override
    public void copyInto(Content content) {
        super.copyInto(content);
        ShapeStroke stroke = (ShapeStroke) content;
        stroke.color = (IntegerAnimatable) color.copy(stroke.getLayer().a);
        stroke.getStrokeState().addAnimatableState("color", stroke.color.getState());
        stroke.getStrokeState().animateState = getStrokeState().animateState;
    }

    @Override
    public boolean hasAnimation() {
        return super.hasAnimation() || (color != null && !color.isStatic());
    }

    public IntegerAnimatable getColorAnimatable() {
        return color;
    }

    public FloatAnimatable getWidthAnimatable() {
        return width;
    }

    /** The colour at the layer's current time. */
    public int getColorValue() {
        Integer value = getLayer().currentValue(color);
        return value != null ? value : Color.WHITE;
    }

    public boolean isColorAnimated() {
        return (getStrokeState().animateState & ANIMATE_COLOR) != 0 || (color != null && !color.isStatic());
    }

    public void setColorAt(int newColor, double frame) {
        setColorAnimated(newColor, frame, Interpolators.LINEAR);
    }

    /** Sets the colour: a keyframe at the frame while animating, else the one static colour. */
    public void setColorAnimated(int newColor, double frame, InterpolatorItem interpolatorItem) {
        ShapeLayer layer = getLayer();
        if (layer == null) {
            return;
        }
        if (isColorAnimated()) {
            layer.putKeyframe(color, newColor, frame, interpolatorItem, Layer.g0, 1);
        } else {
            layer.setValueAt(color, newColor, Layer.g0, frame, 1);
        }
        ShapeGroup group = getShapeGroup();
        if (group != null) {
            layer.shapeListeners.dispatch(Layer.dispatchKey(group, "onShapeChanged"),
                    l -> l.onShapeChanged(layer, group, Layer.LayerChangedFrom.Other));
            layer.notifyShapeGroupVisible(group);
        }
    }

    /** Starts or stops animating the colour; stopping keeps the colour shown now. */
    public void setColorAnimating(boolean animate, double frame) {
        ShapeLayer layer = getLayer();
        if (layer == null) {
            return;
        }
        if (animate) {
            getStrokeState().animateState |= ANIMATE_COLOR;
            layer.startAnimating(color, frame, 1);
        } else {
            getStrokeState().animateState &= ~ANIMATE_COLOR;
            Layer.stopAnimating(layer, color, 1);
        }
        ShapeGroup group = getShapeGroup();
        if (group != null) {
            layer.notifyShapeGroupVisible(group);
        }
    }

    @Override
    public String toString() {
        return "ShapeStroke{id=" + getId() + ", cap=" + getCapType() + ", join=" + getJoinType() + '}';
    }
}
