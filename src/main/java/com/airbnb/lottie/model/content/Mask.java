/*
 * Mask ties a persisted MaskState to live animatables for shape, opacity, feather, extension and a
 * transform of anchor, position, scale and rotation. The state-based constructor builds each
 * animatable from its stored sub-state. When a sub-state is missing, it creates a default and
 * writes that default's state back, so the state and the animatables refer to the same objects.
 * The set...Animated methods flip bits in state.animateState and mark the state modified. The
 * is...Animated checks report true when either the bit is set or the animatable has keyframes.
 * Vertex edits are applied to every shape keyframe under a lock on the shape, and copy rebuilds
 * the whole mask with a fresh id against another layer.
 */
package com.airbnb.lottie.model.content;

import app.animation.animatable.AnchorPointAnimatable;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.animatable.ShapeValue;
import app.animation.animatable.TransformAnimatable;

import android.graphics.PointF;
import android.text.TextUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.MaskState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ShapeKeyframe;

import layout.ae.persist.IdGenerator;

public class Mask {
    public enum MaskMode {
        None,
        MaskModeAdd,
        MaskModeSubtract,
        MaskModeIntersect;

        /**
         * Returns a newly built array on each call, in declaration order, so a caller can reorder
         * or overwrite it without affecting other callers.
         */
        public static MaskMode[] getAllModes(){
            return new MaskMode[]{None,MaskModeAdd,MaskModeSubtract,MaskModeIntersect};
        }
    }
    // animateState bits: 1 feather, 2 scale, 4 opacity, 8 shape, 0x10 extension
    public MaskState state;
    public ShapeValue shape;
    public FloatAnimatable opacity;
    public PointFAnimatable feather;
    public TransformAnimatable transform;
    public FloatAnimatable extension;
    /**
     * True if bit 8 is set or the shape holds keyframes; clearing the bit alone does not make this
     * false while the shape is still keyframed.
     */
    public boolean isShapeAnimated() {
        return ((state.animateState & 8)!=0) || (getShape()!=null && !getShape().isStatic());
    }

    public boolean isOpacityAnimated(){
        return ((state.animateState & 4)!=0) || (opacity!=null && !opacity.isStatic());
    }

    public boolean isFeatherAnimated(){
        return ((state.animateState & 1)!=0) || (feather!=null && !feather.isStatic());
    }
    public boolean isScaleAnimated(){
        // Same rule for scale, read through the transform rather than through a field of its own.
        return ((state.animateState & 2)!=0) || (transform.getScale()!=null && !transform.getScale().isStatic());
    }
    public boolean isExtensionAnimated(){
        return ((state.animateState & 0x10)!=0) || (extension!=null && !extension.isStatic());
    }

    public void setModified(boolean modiifed){
        state.setModified(modiifed);
    }
    /**
     * Sets or clears bit 1 and marks the state modified on every call, even when the bit already
     * had the requested value.
     */
    public void setFeatherAnimated(boolean animated){
        if(animated){
            state.animateState |= 1;
        }else{
            state.animateState &= ~1;
        }
        state.setModified(true);
    }

    public void setMaskMode(MaskMode mode){
        state.maskMode = mode;
        state.setModified(true);
    }
    public void setOpacityAnimated(boolean animated){
        if(animated){
            state.animateState |= 4;
        }else{
            state.animateState &= ~4;
        }
        state.setModified(true);
    }
    /**
     * Returns early on an equal value so an unchanged category does not mark the state modified;
     * TextUtils.equals treats two nulls as equal.
     */
    public void setMaskCatagory(String newContent){
        if(TextUtils.equals(newContent,state.maskCatagory))return;
        state.maskCatagory = newContent;
        setModified(true);
    }
    public void setShapeAnimated(boolean animated){
        if(animated){
            state.animateState |= 8;
        }else{
            state.animateState &= ~8;
        }
        state.setModified(true);
    }
    public void setExtensionAnimated(boolean animated){
        if(animated){
            state.animateState |= 0x10;
        }else{
            state.animateState &= ~0x10;
        }
        state.setModified(true);
    }
    /**
     * Only the start value of keyframe 0 is checked; later keyframes are not inspected.
     */
    public boolean isImageMaskShape(){
        if(shape!=null){
            Keyframe frame = shape.getKeyframe(0);
            if(frame!=null){
                return (frame.getStartValue() instanceof ImageMaskShapeData);
            }
        }
        return false;
    }

    /**
     * Creates an empty mask with a fresh id; shape, opacity, feather, transform and extension stay
     * null until a caller such as copy assigns them.
     */
    public Mask(Layer layer){
        state = new MaskState(IdGenerator.nextId());
    }
    public Mask(Layer layer, MaskState _state) {
        this.state = _state;
        // An empty or null category is replaced by the default and the state is marked modified so
        // the default gets written with it.
        if(TextUtils.isEmpty(state.maskCatagory)){
            state.maskCatagory = "layermask";
            state.setModified(true);
        }
        this.shape = ShapeValue.createFromState(layer, state.getPathState());
        // When migrateKeyframes reports true, the state is flagged modified so the next save
        // writes the migrated shape state.
        if(shape.migrateKeyframes()){
            setModified(true);
        }
        // Each missing sub-state gets a default animatable whose state is stored back on the
        // MaskState, so a later load of that state takes the first branch: opacity 100, feather
        // (0,0), extension 0.
        if(state.getOpacity()!=null){
            opacity = new FloatAnimatable(layer.a,state.getOpacity());
        }else{
            opacity = new FloatAnimatable(layer.a,100f);
            state.setOpacity(opacity.getState());
        }
        if(state.getFeather()!=null){
            feather=new PointFAnimatable(layer.a,state.getFeather());
        }else{
            feather=new PointFAnimatable(layer.a,new PointF());
            state.setFeather(feather.getState());
        }
        if(state.getExtension()!=null){
            extension = new FloatAnimatable(layer.a, state.getExtension());
        }else{
            extension = new FloatAnimatable(layer.a, 0.0f);
            state.setExtension(extension.getState());
        }
        AnchorPointAnimatable anchorPointAnimatable = null;
        if(state.getAnchor()!=null){
            anchorPointAnimatable = new AnchorPointAnimatable(layer.a,state.getAnchor());
        }else{
            // The default anchor starts from initAnchorPoint, which the full constructor and copy
            // record.
            anchorPointAnimatable = new AnchorPointAnimatable(layer.a,new Point3D(state.initAnchorPoint));
            state.setAnchor(anchorPointAnimatable.getState());
        }
        Point3DAnimatable position=null;
        Point3DAnimatable scale=null;
        Point3DAnimatable rotation;

        // Missing position and rotation default to new Point3D() and a missing scale to (1,1,1);
        // each default's state is written back like the ones above.
        if(state.getPosition()!=null){
            position = new Point3DAnimatable(layer.a,state.getPosition());
        }else{
            position = new Point3DAnimatable(layer.a,new Point3D());
            state.setPosition(position.getState());
        }

        if(state.getScale()!=null){
            scale = new Point3DAnimatable(layer.a,state.getScale());
        }else{
            scale = new Point3DAnimatable(layer.a,new Point3D(1,1,1));
            state.setScale(scale.getState());
        }
        if(state.getRotation()!=null){
            rotation = new Point3DAnimatable(layer.a,state.getRotation());
        }else{
            rotation = new Point3DAnimatable(layer.a,new Point3D());
            state.setRotation(rotation.getState());
        }
        transform = new TransformAnimatable(anchorPointAnimatable,position,scale,rotation,null);
    }
    /**
     * Builds a mask from ready animatables; shape, opacity, feather, extension and anchorPoint are
     * dereferenced here, so none may be null. Unlike the state-based constructor it does not fill
     * in a default category.
     */
    public Mask(Layer layer, String maskContent,int id, MaskMode maskMode, ShapeValue shape, PointF anchorPoint,
                FloatAnimatable opacity, Point3DAnimatable position, Point3DAnimatable scale, PointFAnimatable feather, Point3DAnimatable rotation, FloatAnimatable extension){
        state = new MaskState(id);
        state.maskCatagory = maskContent;
        state.maskMode = maskMode;
        this.shape = shape;
        this.opacity = opacity;
        this.feather = feather;
        this.transform = new TransformAnimatable(new AnchorPointAnimatable(layer.a,new Point3D(anchorPoint)),position,scale,rotation,null);
        this.extension = extension;
        // initAnchorPoint keeps this starting anchor so the state-based constructor can rebuild a
        // default anchor if the anchor sub-state is absent.
        state.initAnchorPoint.set(anchorPoint);
        state.setAnchor(transform.getAnchor().getState());
        state.setExtension(extension.getState());
        state.setFeather(feather.getState());
        state.setPathState(shape.getState());
        state.setOpacity(opacity.getState());
        state.setPosition(transform.getTranslate().getState());
        state.setAnchor(transform.getAnchor().getState());
        state.setRotation(transform.getRotation().getState());
        state.setScale(transform.getScale().getState());

    }
    /**
     * The new mask gets a fresh id from the Mask(Layer) constructor; category, animate bits,
     * maskOp and mode are copied, and each animatable is copied against the new layer's a with its
     * state attached to the new MaskState. shape is copied without a null check, so this mask must
     * have one.
     */
    public Mask copy(Layer layerNew){
        Mask copied = new Mask(layerNew);
        // getMaskCatagory is used rather than the raw field so an empty category arrives in the
        // copy as the default.
        copied.state.maskCatagory = this.getMaskCatagory();
        copied.state.animateState = this.state.animateState;
        copied.state.maskOp = this.state.maskOp;
        copied.state.maskMode = this.state.maskMode;
        copied.shape = (ShapeValue) shape.copy(layerNew.a);
        copied.state.setPathState(copied.shape.getState());
        if(opacity!=null){
            copied.opacity = (FloatAnimatable) opacity.copy(layerNew.a);
            copied.state.setOpacity(copied.opacity.getState());
        }
        if(transform!=null){
            copied.transform = transform.copyFor(layerNew);

            copied.state.setPosition(copied.transform.getTranslate().getState());
            copied.state.setAnchor(copied.transform.getAnchor().getState());
            copied.state.setRotation(copied.transform.getRotation().getState());
            copied.state.setScale(copied.transform.getScale().getState());

        }
        if(feather!=null){
            copied.feather = (PointFAnimatable) feather.copy(layerNew.a);
            copied.state.setFeather(copied.feather.getState());
        }
        if(extension!=null){
            copied.extension = (FloatAnimatable) extension.copy(layerNew.a);
            copied.state.setExtension(copied.extension.getState());
        }
        copied.state.initAnchorPoint.set(state.initAnchorPoint);
        // The copy's state is marked modified as a whole once all sub-states are attached.
        copied.setModified(true);
        return copied;
    }

    /**
     * Checks opacity, extension, feather, transform and then the path shape in that order,
     * returning at the first hit. A shape whose first keyframe holds ImageMaskShapeData skips the
     * keyframe test and counts as animated only when its frameCount exceeds 1; e.g. frameCount 1
     * with no earlier check returning true yields false.
     */
    public boolean isAnimated() {
        if(opacity!=null && !opacity.isStatic())return true;
        if(extension!=null && !extension.isStatic())return true;
        if(feather!=null && !feather.isStatic())return true;
        if(transform!=null && transform.isStatic2())return true;
        if(!isImageMaskShape() && shape!=null && !shape.isStatic())return true;
        ImageMaskShapeData shapeData = getImageMaskShape();
        if(shapeData!=null){
            return shapeData.frameCount>1;
        }
        return false;
    }
    public AnchorPointAnimatable getAnchor(){
        return transform.getAnchor();
    }

    public FloatAnimatable getExtension() {
        return extension;
    }

    public FloatAnimatable getOpacity() {
        return opacity;
    }

    public PointFAnimatable getFeather() {
        return feather;
    }

    public Point3DAnimatable getPosition(){
       return transform.getTranslate();
    }
    public Point3DAnimatable getRotation(){
        return transform.getRotation();
    }
    public Point3DAnimatable getScale(){
        return transform.getScale();
    }
    public TransformAnimatable getTransform() {
        return transform;
    }

    public MaskState getState(){
        return state;
    }

    public int getId(){
        return (int) state.getId();
    }
    public ShapeValue getShape(){
        return shape;
    }
    /**
     * Applies the insertion to every keyframe so the edit is present in each of them; the lock on
     * shape keeps other code synchronized on the same object from seeing a half-edited set. The
     * state is marked modified even if no keyframe accepted the vertex, since the per-keyframe
     * results are ignored.
     */
    public void addVertexAfterId(int vertexId, CubicCurveData newVertex){
        if(shape==null)return;
        synchronized (shape) {
            for (Object keyframe : shape.getKeyframes()) {
                ((ShapeKeyframe) keyframe).addVertexAfterVertexId(vertexId, newVertex);
            }
        }
        state.setModified(true);
    }
    /**
     * Same pattern; segmentPointRatio and time are handed unchanged to each keyframe's split.
     */
    public void addVertexAfterIdWithSplit(int vertexId, float segmentPointRatio, int time){
        if(shape==null)return;
        synchronized (shape) {
            for (Object keyframe : shape.getKeyframes()) {
                ((ShapeKeyframe) keyframe).addVertexAfterVertexIdWithSplit(vertexId, segmentPointRatio, time);
            }
        }
        state.setModified(true);
    }
    /**
     * Removes the vertex id from every keyframe under the same lock; a null shape makes this a
     * no-op without marking the state modified.
     */
    public void removeVertex(int vertexId){
        if(shape==null)return;
        synchronized (shape) {
            for (Object keyframe : shape.getKeyframes()) {
                ((ShapeKeyframe) keyframe).removeVertex(vertexId);
            }
        }
        state.setModified(true);
    }
    /**
     * Lazily writes the default category into state when it is null or empty, so later reads of
     * the field see it too.
     */
    public String getMaskCatagory(){
        if(TextUtils.isEmpty(state.maskCatagory)){
            state.maskCatagory = "layermask";
            return state.maskCatagory;
        }
        return state.maskCatagory;
    }

    /**
     * Returns the image data from keyframe 0 only, or null when there is no shape, no first
     * keyframe, or a start value of another type.
     */
    public ImageMaskShapeData getImageMaskShape(){
        if(shape!=null){
            Keyframe frame = shape.getKeyframe(0);
            if(frame!=null && (frame.getStartValue() instanceof ImageMaskShapeData)){
                return (ImageMaskShapeData)  frame.getStartValue();
            }else{
                return null;
            }
        }
        return null;
    }

    public MaskMode getMaskMode() {
        return state.maskMode;
    }




}
