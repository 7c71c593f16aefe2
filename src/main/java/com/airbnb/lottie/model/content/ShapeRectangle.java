/*
 * ShapeRectangle is a rectangle shape content whose size and corner radius are animatables
 * registered in its state under the keys "rcsize" and "cornerr". getShapeData samples both at the
 * layer's current progress, maps them to pixels through the screen context and returns a new
 * RectShapeData. The animate setters flip bits in the common state and start or stop animation on
 * the layer. They then mark the containing group modified and notify the layer of the group
 * change.
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.PointFAnimatable;

import android.graphics.PointF;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.CommonContentModelState;
import com.airbnb.lottie.persist.ContentState;
import com.airbnb.lottie.persist.RectShapeState;

import java.lang.ref.WeakReference;

import animation.content3d.RectangleContent;

public class ShapeRectangle extends ShapeContent implements ShapeProvider{
    public WeakReference<ShapeGroup> containerRef;
    public FloatAnimatable cornerRadius;
    public PointFAnimatable size;
    public CommonContentModelState getCommonState(){
        return (CommonContentModelState) state;
    }
    /**
     * Leaves size and cornerRadius null; copy fills them through copyInto.
     */
    public ShapeRectangle(ShapeLayer layer, ShapeGroup container){
        super(layer);
        this.containerRef = new WeakReference<>(container);
    }
    public ShapeRectangle(ShapeLayer layer, ShapeGroup container, RectShapeState rectShapeState){
        super(layer,rectShapeState);
        this.containerRef = new WeakReference<>(container);
        // The size state is passed on as looked up; a missing corner radius becomes a 0 animatable
        // registered under "cornerr" so a later load of this state finds it.
        AnimatableState pos = rectShapeState.findAnimatableState("rcsize");
        size = new PointFAnimatable(layer.a, pos);
        AnimatableState radius = rectShapeState.findAnimatableState("cornerr");
        if (radius != null) {
            cornerRadius = new FloatAnimatable(layer.a, radius);
        } else {
            cornerRadius = new FloatAnimatable(layer.a,0f);
            getState().addAnimatableState("cornerr", cornerRadius.getState());
        }
    }

    /**
     * position becomes size and angle becomes cornerRadius; position must be non-null, while a
     * null angle is replaced with a 0 radius before registration.
     */
    public ShapeRectangle(ShapeLayer layer, ShapeGroup container, PointFAnimatable position, FloatAnimatable angle) {
        super(layer);
        this.containerRef = new WeakReference<>(container);
        this.size = position;
        this.cornerRadius = angle;
        getState().addAnimatableState("rcsize", position.getState());
        if (angle == null) {
            cornerRadius = new FloatAnimatable(layer.a,0f);
        }
        getState().addAnimatableState("cornerr", cornerRadius.getState());
        container.setModified2(true);
    }


    /**
     * Copies are made against the target's layer, so the target's layerRef must still hold a
     * layer; the animate bits are copied as well.
     */
    @Override
    public void copyInto(Content content) {
        super.copyInto(content);
        ShapeRectangle rectangleShape = (ShapeRectangle) content;
        rectangleShape.size = (PointFAnimatable) size.copy(rectangleShape.layerRef.get().a);
        rectangleShape.getState().addAnimatableState("rcsize", rectangleShape.size.getState());
        if (cornerRadius != null) {
            rectangleShape.cornerRadius = (FloatAnimatable) cornerRadius.copy(rectangleShape.layerRef.get().a);
            rectangleShape.getState().addAnimatableState( "cornerr", rectangleShape.cornerRadius.getState());
        }
        rectangleShape.getCommonState().animateState = getCommonState().animateState;
    }


    /**
     * Values stay in the animatable's own units until the screen context maps them to pixels; both
     * this and getCornerRadiusValue read the layer, so it must still be alive.
     */
    public PointF getSizeValue() {
        return getLayer().getScreenContext().toPixelPoint(size.getValueAtProgress(getLayer().getCurrentProgress()));
    }
    public float getCornerRadiusValue(){
        if(cornerRadius!=null)
            return getLayer().getScreenContext().mapLength(cornerRadius.getValueAtProgress(getLayer().getCurrentProgress()));
        return 0;
    }
    public FloatAnimatable getCornerRadius() {
        return cornerRadius;
    }

    public PointFAnimatable getSize() {
        return size;
    }


    /**
     * Looks at keyframes only; unlike isSizeAnimated and isCornerRadiusAnimated it ignores the
     * animateState bits.
     */
    @Override
    public boolean hasAnimation() {
        return (size!=null && !size.isStatic())||(cornerRadius!=null && !cornerRadius.isStatic());
    }

    @Override
    public animation.content3d.Content createContent(BaseLayer layer) {
        return new RectangleContent(layer, this);
    }

    @Override
    public Content copy(ShapeLayer layer, ShapeGroup container) {
        ShapeRectangle rectangleShape = new ShapeRectangle(layer, container);
        copyInto(rectangleShape);
        return rectangleShape;
    }

    @Override
    public ContentState createState() {
        return new RectShapeState();
    }

    public ShapeGroup getContainer() {
        return containerRef.get();
    }
    // animateState bits: 2 size, 4 corner radius
    public void setSizeAnimated(boolean animated,double progress){
        if(animated){
            getCommonState().animateState |= 2L;
            getLayer().startAnimating(size,progress, 1);
        }else{
            getCommonState().animateState &= ~2L;
            getLayer().stopAnimating(getLayer(),size, 1);
        }
        getContainer().setModified2(true);
        layerRef.get().notifyShapeGroupChanged(getContainer());
    }
    public void setCornerRadiusAnimated(boolean animated,double progress){
        if(animated) {
            getCommonState().animateState |= 4L;
            getLayer().startAnimating(cornerRadius,progress, 1);
        }else{
            getCommonState().animateState &= ~4L;
            getLayer().stopAnimating(getLayer(),cornerRadius, 1);
        }
        getContainer().setModified2(true);
        layerRef.get().notifyShapeGroupChanged(getContainer());
    }

    /**
     * True when the bit is set or the size already has keyframes, so clearing the bit does not
     * report false for a keyframed size.
     */
    public boolean isSizeAnimated(){
        return (getCommonState().animateState & 2L)!=0|| (getSize()!=null && !getSize().isStatic());
    }
    public boolean isCornerRadiusAnimated(){
        return (getCommonState().animateState & 4L)!=0|| (getCornerRadius()!=null && !getCornerRadius().isStatic());
    }
    /**
     * Builds a new RectShapeData per call, with size x as width and size y as height in pixels,
     * and the normalized flag false.
     */
    @Override
    public IShapeData getShapeData() {
        PointF position = getSizeValue();
        float radius = getCornerRadiusValue();
        return new RectShapeData(position.x, position.y, radius);
    }

    @Override
    public String toString() {
        return "ShapeRectangle{size=" + size + "}";
    }
}
