/*
 * Models a circle shape whose only animatable value is a size point, registered under "size" in a
 * CircleShapeState together with the isReversed flag. Shape data comes from the size at the
 * layer's current progress, converted to pixels by the layer's screen context.
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.PointFAnimatable;
import animation.content3d.CircleDrawable;

import android.graphics.PointF;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.CircleShapeState;

import java.lang.ref.WeakReference;

public class CircleContent extends ShapeContent implements ShapeProvider {
    public PointFAnimatable size;
    public WeakReference<ShapeGroup> groupRef;

    /**
     * Leaves size unset; copy() fills it through copyInto.
     */
    public CircleContent(Layer layer, ShapeGroup group) {
        super((ShapeLayer) layer);
        groupRef = new WeakReference<>(group);
    }

    @Override
    public void copyInto(Content content) {
        super.copyInto(content);
        CircleContent targetArc = (CircleContent) content;
        // The size is deep-copied onto the target layer and registered under "size" so that the
        // copy is saved independently.
        targetArc.size = (PointFAnimatable) size.copy(targetArc.layerRef.get().a);
        targetArc.getCircleState().addAnimatableState("size", targetArc.size.getState());
        targetArc.getCircleState().isReversed = getCircleState().isReversed;
    }

    public CircleContent(Layer layer, ShapeGroup group, PointFAnimatable size, boolean isReversed) {
        super((ShapeLayer) layer);
        groupRef = new WeakReference<>(group);
        this.size = size;
        getCircleState().addAnimatableState("size", size.getState());
        getCircleState().isReversed = isReversed;
    }

    /**
     * Rebuilds size from the saved "size" state; isReversed stays in the state itself.
     */
    public CircleContent(ShapeLayer layer, ShapeGroup group, CircleShapeState state) {
        super(layer, state);
        AnimatableState positionState = state.findAnimatableState("size");
        size = new PointFAnimatable(layer.a, positionState);
    }

    @Override
    public com.airbnb.lottie.persist.ContentState createState() {
        return new CircleShapeState();
    }

    @Override
    public IShapeData getShapeData() {
        // The pixel x and y of the current size become the CircleShapeData.
        PointF point = getCirclePosition();
        return new CircleShapeData(point.x, point.y);
    }

    public CircleShapeState getCircleState() {
        return (CircleShapeState) getState();
    }

    @Override
    public boolean hasAnimation() {
        return !size.isStatic();
    }

    @Override
    public animation.content3d.Content createContent(BaseLayer layer) {
        return new CircleDrawable(layer, this);
    }

    @Override
    public com.airbnb.lottie.model.content.Content copy(ShapeLayer layer, ShapeGroup group) {
        CircleContent newContent = new CircleContent(layer, group);
        copyInto(newContent);
        return newContent;
    }

    public PointF getCirclePosition() {
        //we need to calculate worldspace of it
        return layerRef.get().getScreenContext().toPixelPoint(size.getValueAtProgress(layerRef.get().getCurrentProgress()));
    }

    public boolean isReversed() {
        return getCircleState().isReversed;
    }

    public PointFAnimatable getSize() {
        return size;
    }

    /**
     * Bit 0x2 of animateState, or a size track that is not static, marks the size as animated.
     */
    public boolean isSizeAnimated() {
        return (getCircleState().animateState & 0x2) != 0 || (getSize() != null && !getSize().isStatic());
    }
}
