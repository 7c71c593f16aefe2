/*
 * Keeps five parallel lists of per-mask animations (path, opacity, feather point, expansion and
 * transform), aligned by index with the masks list. It registers them with a layer and turns their
 * current values into MaskNode.MaskItem records. The constructor builds the animations from each
 * mask. addMask appends one entry to every list, removeMask takes one index out of every list, and
 * setMaskOrder applies one index map to all lists together. Every index-based accessor assumes
 * that position i in each list belongs to mask i. The layer is held only weakly, and removeMask
 * logs and returns once it has been cleared.
 */
package com.airbnb.lottie.animation.keyframe;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.facebook.common.internal.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.graph.MaskNode;
import app.util2.AppLogger;

public class MaskKeyframeAnimation {
    /**
     * Contains the masks to animate.
     */
    public final List<Mask> masks;

    /**
     * Indexed like masks; the constructor adds one entry per mask, as it does for
     * opacityAnimations and maskAnimations.
     */
    public final List<BaseKeyframeAnimation<IShapeData, Path>> maskPathAnimations;
    public final List<BaseKeyframeAnimation<Float, Float>> opacityAnimations;
    /**
     * Gets an entry only for masks with a feather, and expansionAnimations only for masks with an
     * extension, so index i lines up with mask i only while every mask up to i has one.
     */
    public final List<BaseKeyframeAnimation<PointF, PointF>> pointAnimations;
    public final List<BaseKeyframeAnimation<Float, Float>> expansionAnimations;
    public final List<PureTransformKeyframeAnimation> maskAnimations;
    /**
     * Weak, so this object does not keep the layer reachable; removeMask reads it and stops when
     * it has been cleared.
     */
    public WeakReference<BaseLayer> baseLayer;

    public MaskKeyframeAnimation(List<Mask> masks, BaseLayer baseLayer) {
        // Stored as given, not copied, so removeMask and setMaskOrder change the caller's list
        // object.
        this.masks = masks;
        this.baseLayer = new WeakReference<>(baseLayer);
        this.maskPathAnimations = new ArrayList<>(masks.size());
        this.opacityAnimations = new ArrayList<>(masks.size());
        this.pointAnimations = new ArrayList<>(masks.size());
        this.expansionAnimations = new ArrayList<>(masks.size());
        this.maskAnimations = new ArrayList<>(masks.size());

        for (int i = 0; i < this.masks.size(); i++) {
            this.maskPathAnimations.add(this.masks.get(i).getShape().createAnimation());
            this.opacityAnimations.add(this.masks.get(i).getOpacity().createAnimation());
            this.maskAnimations.add(this.masks.get(i).getTransform().getTransformAnimation());
            if (this.masks.get(i).getFeather() != null) {
                this.pointAnimations.add(this.masks.get(i).getFeather().createAnimation());
            }
            if (this.masks.get(i).getExtension() != null) {
                this.expansionAnimations.add(this.masks.get(i).getExtension().createAnimation());
            }
        }
    }

    /**
     * Calls addLayerKeyframes once per mask, so each mask's animations are registered.
     */
    public void addAllKeyframes(BaseLayer baseLayer) {
        for (int index = 0, size = getMasks().size(); index < size; index++) {
            addLayerKeyframes(index, baseLayer);
        }
    }

    public BaseKeyframeAnimation<Float, Float> getExpansionAnimation(int index) {
        return expansionAnimations.get(index);
    }

    public List<BaseKeyframeAnimation<Float, Float>> getExpansionAnimations() {
        return expansionAnimations;
    }

    public BaseKeyframeAnimation<PointF, PointF> getPointAnimation(int index) {
        return pointAnimations.get(index);
    }

    public List<BaseKeyframeAnimation<PointF, PointF>> getPointAnimations() {
        return pointAnimations;
    }

    /**
     * Element visualIndex takes the old element at indices[visualIndex]: for [A, B, C] with
     * indices [2, 0, 1] the list becomes [C, A, B].
     */
    public static <T> void reorderByIndices(List<T> list, List<Integer> indices) {
        if (list.size() != indices.size()) {
            throw new IllegalStateException("mask animation size mismatch");
        }
        // Reads come from a snapshot, because reading from list while writing into it would pick
        // up elements that were already moved.
        List<T> copy = new ArrayList<>(list);
        for (int visualIndex = 0; visualIndex < indices.size(); visualIndex++) {
            list.set(visualIndex, copy.get(indices.get(visualIndex)));
        }
    }

    public Mask getMask(int index) {
        return masks.get(index);
    }

    public List<BaseKeyframeAnimation<IShapeData, Path>> getPathAnimations(){
        return maskPathAnimations;
    }

    /**
     * Linear search on the mask id; returns null when no mask matches.
     */
    public PureTransformKeyframeAnimation getMaskAnimationById(int id) {
        // When ids repeat, the first mask with that id wins.
        for (int i = 0; i < masks.size(); i++) {
            if (masks.get(i).getId() == id) {
                return maskAnimations.get(i);
            }
        }
        return null;
    }

    public List<Mask> getMasks() {
        return masks;
    }

    public List<BaseKeyframeAnimation<Float, Float>> getOpacityAnimations() {
        return opacityAnimations;
    }

    /**
     * Samples each mask's current values into one MaskItem, in mask order. A shape mask carries
     * its path value with resId null and imageTime 0; an image mask carries its resource id and
     * playback time, with null path data.
     */
    public List<MaskNode.MaskItem> getMaskPaths(Layer layer) {
        List<MaskNode.MaskItem> result = new ArrayList<>();

        for (int i = 0; i < masks.size(); i++) {
            Mask mask = getMask(i);
            // The same getMaskContext() value is passed for both arguments of getMatrix().
            Matrix maskMatrix = getMaskAnimation(i).getMatrix(layer.getMaskContext(), layer.getMaskContext());
            PointF point = pointAnimations.get(i).getCurrentValue();

            IShapeData pathData = null;
            Long resId = null;
            long imageTime = 0L;
            if (!mask.isImageMaskShape()) {
                pathData = maskPathAnimations.get(i).getValue();
            } else {
                // Runs before resId is read; a null resId after it makes checkArgument throw
                // IllegalArgumentException.
                mask.getImageMaskShape().migrateIfNeed(layer);
                resId = mask.getImageMaskShape().resId;
                Preconditions.checkArgument(resId != null, "image mask resid is null");
                // Time since the layer's in-point, wrapped by the image's total time so playback
                // loops. For example, time 2500, in-point 500 and total 800 give 2000 % 800 = 400.
                // A total of zero or less divides by 1 instead, which avoids division by zero.
                imageTime = (long)((layer.getContainerParent().timeAtProgress(layer.getRenderer().getProgress()) - layer.getInPoint()) %
                        (mask.getImageMaskShape().getTotalTime() > 0 ?  mask.getImageMaskShape().getTotalTime() : 1));
            }

            result.add(new MaskNode.MaskItem(
                    mask.getId(),
                    mask.getMaskMode(),
                    mask.getState().maskOp,
                    maskMatrix,
                    expansionAnimations.get(i).getCurrentValue(),
                    opacityAnimations.get(i).getCurrentValue(),
                    point,
                    pathData,
                    resId,
                    imageTime));

        }
        return result;
    }

    public PureTransformKeyframeAnimation getMaskAnimation(int index) {
        return maskAnimations.get(index);
    }

    public List<PureTransformKeyframeAnimation> getMaskAnimations() {
        return maskAnimations;
    }

    /**
     * The mask must already be in masks; only its animations are appended here. Unlike the
     * constructor, point and expansion are created unconditionally, so the feather and the
     * extension must be non-null.
     */
    public boolean addMask(Mask mask) {
        // Returns false and changes nothing when the mask is absent. The appended animations are
        // not registered with any layer here; addLayerKeyframes does that for their index.
        if (!masks.contains(mask)) {
            AppLogger.error("MaskKeyframeAnimation", "failed to find mask in mask lists");
            return false;
        }
        maskPathAnimations.add(mask.getShape().createAnimation());
        opacityAnimations.add(mask.getOpacity().createAnimation());
        pointAnimations.add(mask.getFeather().createAnimation());

        PureTransformKeyframeAnimation layerTransform = mask.getTransform().getTransformAnimation();
        maskAnimations.add(layerTransform);
        expansionAnimations.add(mask.getExtension().createAnimation());
        return true;
    }

    public void removeMask(Mask mask) {
        int index = masks.indexOf(mask);
        // masks is the layer's own list: when the layer has taken the mask out first, its entry
        // is found by the mask's transform animation, which the mask keeps.
        boolean listed = index >= 0;
        if (!listed) {
            index = maskAnimations.indexOf(mask.getTransform().getTransformAnimation());
        }
        if (index < 0) {
            AppLogger.error("MaskKeyframeAnimation", "Failed to find mask from masks");
            return;
        }
        // Checked before any list changes, so a cleared layer leaves masks and every animation
        // list untouched.
        BaseLayer baseLayer1 = baseLayer.get();
        if (baseLayer1 == null) {
            AppLogger.error("MaskKeyframeAnimation", "baselayer is null");
            return;
        }
        // An unlisted mask was already taken out of masks, so only its animations are removed.
        if (listed) {
            masks.remove(index);
        }

        // Each entry is taken out of its list and then unregistered from the layer, so the same
        // index is removed from all five lists.
        BaseKeyframeAnimation<IShapeData, Path> pathAnimation = maskPathAnimations.get(index);
        maskPathAnimations.remove(index);
        baseLayer1.removeKeyframe(pathAnimation);


        BaseKeyframeAnimation<Float, Float> opacityAnimation = opacityAnimations.get(index);
        opacityAnimations.remove(index);
        baseLayer1.removeKeyframe(opacityAnimation);

        PureTransformKeyframeAnimation maskAnimation = maskAnimations.get(index);
        maskAnimations.remove(index);
        // The transform animation unregisters through its own removeAnimations, the counterpart of
        // addAnimations in addLayerKeyframes.
        maskAnimation.removeAnimations(baseLayer1);

        baseLayer1.removeKeyframe(pointAnimations.remove(index));

        BaseKeyframeAnimation<Float, Float> expansionAnimation = expansionAnimations.remove(index);
        baseLayer1.removeKeyframe(expansionAnimation);
    }

    // Registers the animations at index of each list with the layer.
    public void addLayerKeyframes(int index, BaseLayer baseLayer) {
        int pointIndex = index;
        BaseKeyframeAnimation<IShapeData, Path> pathAnimation = getPathAnimations().get(pointIndex);
        baseLayer.addKeyframe(pathAnimation);
        // Each animation is set to the layer's current progress right after registration, so its
        // value matches the layer without waiting for the next progress change.
        pathAnimation.setProgress(baseLayer.getProgress());

        int opacityIndex = index;
        BaseKeyframeAnimation<Float, Float> opacityAnimation = getOpacityAnimations().get(opacityIndex);
        baseLayer.addKeyframe(opacityAnimation);
        opacityAnimation.setProgress(baseLayer.getProgress());

        int pointIndex1 = index;
        // get throws IndexOutOfBoundsException when this index has no point animation, and the
        // same holds for expansion below.
        BaseKeyframeAnimation<PointF, PointF> pointFPointFBaseKeyframeAnimation = getPointAnimations().get(pointIndex1);
        baseLayer.addKeyframe(pointFPointFBaseKeyframeAnimation);
        pointFPointFBaseKeyframeAnimation.setProgress(baseLayer.getProgress());

        int maskIndex = index;
        PureTransformKeyframeAnimation maskAnimation = getMaskAnimation(maskIndex);
        // The transform registers through addAnimations rather than through a single addKeyframe.
        maskAnimation.addAnimations(baseLayer);
        maskAnimation.setProgress(baseLayer.getProgress());

        int expandIndex = index;
        BaseKeyframeAnimation<Float, Float> expansionAnimation = getExpansionAnimation(expandIndex);
        baseLayer.addKeyframe(expansionAnimation);
        expansionAnimation.setProgress(baseLayer.getProgress());
    }

    /**
     * newOrder must be a permutation of masks. For masks [A, B, C] and newOrder [C, A, B], the
     * indices become [2, 0, 1], and each animation list is permuted the same way.
     */
    public void setMaskOrder(List<Mask> newOrder) {
        if (newOrder.size() != masks.size()) {
            throw new IllegalArgumentException("mask order size mismatch");
        }

        List<Mask> oldMasks = new ArrayList<>(masks);
        List<Integer> indices = new ArrayList<>(newOrder.size());
        for (Mask mask : newOrder) {
            int index = oldMasks.indexOf(mask);
            // A mask not in masks, or one that appears twice in newOrder, is rejected before
            // anything changes.
            if (index < 0 || indices.contains(index)) {
                throw new IllegalArgumentException("mask order membership mismatch");
            }
            indices.add(index);
        }

        // Checked before any reorder, so a failure leaves all lists in their old order.
        if (maskPathAnimations.size() != newOrder.size() ||
                opacityAnimations.size() != newOrder.size() ||
                pointAnimations.size() != newOrder.size() ||
                expansionAnimations.size() != newOrder.size() ||
                maskAnimations.size() != newOrder.size()) {
            throw new IllegalStateException("mask animation size mismatch");
        }

        reorderByIndices(maskPathAnimations, indices);
        reorderByIndices(opacityAnimations, indices);
        reorderByIndices(pointAnimations, indices);
        reorderByIndices(expansionAnimations, indices);
        reorderByIndices(maskAnimations, indices);

        // Refilled in place, so holders of this list see the new order.
        masks.clear();
        masks.addAll(newOrder);
    }
}
