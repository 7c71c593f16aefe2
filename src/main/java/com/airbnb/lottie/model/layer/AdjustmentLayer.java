/*
 * Adjustment layer that controls an ordered list of other layers held in i0, pushing timing
 * shifts, visibility, redraw marks and content replacement down to them. sa() rebuilds the list by
 * scanning the container's layers after this one for those whose adjust parent is this layer, up
 * to controlLayerCount in the AdjustModeState; ta() replaces the list directly and ba() empties
 * it. Most list changes end in ra(), which refreshes timing and marks the layer changed. In and
 * out points are derived from the controlled layers, and trim, split, blend modes and speed change
 * are switched off.
 */
package com.airbnb.lottie.model.layer;

import app.config.MakerHub;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.persist.AdjustModeState;
import com.airbnb.lottie.persist.LayerState;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdjustmentLayer extends ExtrudableLayer {
    /**
     * Controlled layers in order; as a CopyOnWriteArrayList, iteration in the loops below works on
     * a snapshot and does not fail if the list changes meanwhile.
     */
    public List<Layer> i0 = new CopyOnWriteArrayList<>();

    /**
     * New layer spanning the composition bounds, named from a string resource read through the
     * current activity.
     */
    public AdjustmentLayer(LottieComposition composition, CompositionModel ownerComp) {
        super(composition, ownerComp, LayerType.Adjust, composition.getBounds(), true);
        setLayerName(MakerHub.getCurrentActivity().getString(R.string.adjustment_layer));
    }

    public AdjustmentLayer(LottieComposition composition, CompositionModel ownerComp, AdjustModeState state) {
        super(composition, ownerComp, state);
    }

    @Override
    public LayerState createDefaultState() {
        return new AdjustModeState(true);
    }

    /**
     * Adds a layer only once; a duplicate is ignored and does not trigger ra().
     */
    public void Y9(Layer layer) {
        if (!i0.contains(layer)) {
            i0.add(layer);
            ra();
        }
    }

    @Override
    public boolean supports2DEffects() {
        // False as soon as any direct controlled layer is 3D; unlike Z9 it does not descend into
        // nested adjustment layers.
        for (Layer layer : fa()) {
            if (layer.is3D())
                return false;
        }
        return true;
    }

    public boolean Z9() {
        // A layer whose is3D() holds anywhere in the tree, including nested adjustment layers, makes the result
        // false.
        for (Layer layer : i0) {
            if (layer.is3D())
                return false;
            if (layer instanceof AdjustmentLayer) {
                if (!((AdjustmentLayer) layer).Z9())
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean canTrim() {
        return false;
    }

    /**
     * child is not used; the call only refreshes timing and change state.
     */
    public void aa(Layer child) {
        ra();
    }

    public void ba() {
        i0.clear();
    }

    /**
     * Marks each controlled layer changed with currentVisible; animation is not used.
     */
    public void ca(boolean currentVisible, int animation) {
        if (i0 != null) {
            for (Layer layer : i0)
                layer.markChanged(currentVisible);
        }
    }

    public AdjustModeState da() {
        // c is the layer's state, cast to AdjustModeState, which createDefaultState and the
        // saved-state constructor supply.
        return (AdjustModeState) c;
    }

    @Override
    public boolean shiftTime(double offset) {
        // Zero is a no-op and returns false. A negative offset is passed to roundToFrame as its absolute
        // value, with the sign restored afterwards, so roundToFrame only ever gets positive input.
        if (offset == 0)
            return false;
        double ret;
        if (offset < 0)
            ret = -roundToFrame(-offset);
        else
            ret = roundToFrame(offset);

        // Base time and every controlled layer move by the same rounded amount, so they stay
        // aligned; if roundToFrame(2.3) returns 2, an offset of -2.3 moves everything by -2.
        c.setfBaseTime(c.getBaseTime() + ret);
        for (Layer layer : i0) {
            layer.shiftTime(ret);
        }
        return true;
    }

    /**
     * Flattens the tree: this layer first, then each controlled layer in order, with a nested
     * adjustment layer replaced by its own flattened list, which starts with that nested layer.
     */
    public List<Layer> ea() {
        List<Layer> layers = new ArrayList<>(this.i0.size() + 1);
        layers.add(this);
        for (Layer layer : this.i0) {
            if (!(layer instanceof AdjustmentLayer))
                layers.add(layer);
            else
                layers.addAll(((AdjustmentLayer) layer).ea());
        }
        return layers;
    }

    public List<Layer> fa() {
        return i0;
    }

    @Override
    public double getInPoint() {
        // i0 is still unset while a saved layer is being built (ExtrudableLayer's constructor loads its state,
        // whose 3D model asks the layer's time).
        if (i0 == null || i0.size() < 1)
            return super.getInPoint();
        // The minimum getInPoint() over the controlled layers. The check below compares against
        // Long.MAX_VALUE, not Double.MAX_VALUE, so the fallback to 0 does not match the starting
        // value.
        double ret = Double.MAX_VALUE;
        for (Layer layer : i0) {
            double tmp = layer.getInPoint();
            if (tmp < ret)
                ret = tmp;
        }
        if (ret != Long.MAX_VALUE)
            return ret;
        return 0;
    }

    /**
     * Target number of controlled layers; na() reports whether it is negative.
     */
    public int ga() {
        return da().controlLayerCount;
    }

    /**
     * First controlled layer, or null when the list is empty.
     */
    public Layer ha() {
        return i0.size() > 0 ? i0.get(0) : null;
    }

    /**
     * Last controlled layer, or null when the list is empty.
     */
    public Layer ia() {
        return i0.size() > 0 ? i0.get(i0.size() - 1) : null;
    }

    /**
     * True if any controlled layer, searched recursively through nested adjustment layers, is a
     * CompositionModel.
     */
    public boolean ja() {
        for (Layer subLayer : i0) {
            if (subLayer instanceof CompositionModel)
                return true;
            if (subLayer instanceof AdjustmentLayer && ((AdjustmentLayer) subLayer).ja())
                return true;
        }
        return false;
    }

    /**
     * Requires the whole tree to be free of 3D layers, then either an enabled special effect or a
     * "layermask" mask.
     */
    public boolean la() {
        if (!Z9())
            return false;
        if (hasEnabledSpecialEffect())
            return true;
        else
            return hasMasks("layermask");
    }

    /**
     * True once the list size equals controlLayerCount, which sa() uses to stop collecting; with a
     * negative count it never holds.
     */
    public boolean ma() {
        return i0.size() == ga();
    }

    public boolean ka(Layer maskLayer) {
        return maskLayer.canBeAdjustedBy(this);
    }

    @Override
    public double getOutPoint() {
        if (i0.size() > 0) {
            double outTime = 0;
            // The out time is the largest getPlaybackEnd() among the controlled layers, starting from 0. With
            // no controlled layers it is getInPoint() plus 4000.
            for (Layer subLayer : i0) {
                double layerOut = subLayer.getPlaybackEnd();
                if (layerOut > outTime)
                    outTime = layerOut;
            }
            return outTime;
        } else
            return getInPoint() + 4000;
    }

    public boolean na() {
        return (ga() < 0);
    }

    @Override
    public boolean supportsTrackMatte() {
        return super.supportsTrackMatte();
    }

    @Override
    public boolean supportsMasks() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    public boolean oa(Layer layer) {
        return i0.size() > 0 && i0.get(0) == layer;
    }

    public boolean qa(Layer layer) {
        return i0.size() > 0 && i0.get(i0.size() - 1) == layer;
    }

    @Override
    public boolean canSplit() {
        return false;
    }

    /**
     * Called after list changes so derived timing is recomputed before the layer is marked
     * changed.
     */
    public void ra() {
        refreshTiming();
        markChanged(true);
    }

    public boolean pa() {
        return da().hideSubLayers;
    }

    @Override
    public void propagateRedraw(boolean currentVisible, @LottieComposition.RedrawType int animation, Object extra) {
        ca(currentVisible, animation);
        super.propagateRedraw(currentVisible, animation, extra);
    }

    public void sa() {
        i0.clear();
        int i = 0;
        int selfIndex = -1;
        // Only layers after this one in getLayerList() order whose getAdjustParent() is this layer are collected.
        // Scanning stops once the count is reached.
        for (Layer layer : getContainerParent().getLayerList()) {
            if (layer == this) //找到了自己
                selfIndex = i;
            else if (selfIndex >= 0) { //往后找
                if (layer.getAdjustParent() == this) {
                    // Checked before adding, so with a count of 2 the third matching layer ends
                    // the scan; each add also runs ra() through Y9.
                    if (ma())
                        break;
                    Y9(layer);
                }
            }
            i++;
        }
        ra();
    }

    /**
     * Replaces the list without sa()'s count limit or adjust-parent check; null leaves it empty.
     */
    public void ta(List<Layer> layers) {
        this.i0.clear();
        if (layers != null)
            this.i0.addAll(layers);
        ra();
    }

    //设置controlling的图层个数
    public void ua(int controlLayerCount) {
        va(controlLayerCount, false);
    }

    /**
     * Only a real change is stored. With batchChanging true, only the state changes and the
     * container refresh, ra() and notifications are skipped; layer-count listeners are told only
     * while sub layers are hidden.
     */
    public void va(int newValue, boolean batchChanging) {
        if (da().controlLayerCount != newValue) {
            da().setControlLayerCount(newValue);
            if (!batchChanging) {
                getContainerParent().refreshLayers();
                ra();
                if (pa())
                    composition.getCountListeners().dispatch("onLayerCountChange", listener -> listener.a());
                notifyLayerChanged();
                markChanged(true, 1);
            }
        }
    }

    @Override
    public Layer clone() {
        // The copy shares the container parent and gets " - Copy" appended to the name before
        // settings are copied.
        AdjustmentLayer layer = new AdjustmentLayer(composition, getContainerParent());
        layer.setLayerName(String.format("%s - Copy", getLayerName()));
        copySettingsTo(layer);
        return layer;
    }

    @Override
    public void copySettingsTo(Layer dst) {
        super.copySettingsTo(dst);
        AdjustmentLayer adjust = (AdjustmentLayer) dst;
        // The hide flag is applied before the count, and ua goes through va without batching, so
        // the destination refreshes its container and list.
        adjust.wa(this.pa());
        adjust.ua(this.ga());
        adjust.ra();
    }

    @Override
    public double getOutPointInOwner() {
        return getOutPoint();
    }

    /**
     * The out point is derived from the controlled layers, so the request is ignored and the
     * current value returned.
     */
    @Override
    public double setOutPoint(double outFrame) {
        return getOutPoint(); //保持不变
    }

    @Override
    public boolean isSpeedChanged() {
        return false;
    }

    @Override
    public double setInPoint(double inFrame) {
        // Moves the whole group: the rounded new in point minus the current one shifts base time
        // and every controlled layer; an in point of 10 with inFrame rounding to 15 shifts
        // everything by 5 and returns 15.
        double newFrame = roundToFrame(inFrame);
        double inTime = getInPoint();
        if (inTime == newFrame)
            return inTime;

        double offset = newFrame - inTime;
        c.setfBaseTime(c.getBaseTime() + offset);
        for (Layer layer : i0) {
            layer.shiftTime(offset);
        }
        return newFrame;
    }

    public void wa(boolean hide) {
        // Container refresh and listener dispatch happen only when setHideSubLayers returns true.
        if (da().setHideSubLayers(hide)) {
            getContainerParent().refreshLayers();
            composition.getCountListeners().dispatch("onLayerCountChange", listener -> listener.a());
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Empties the list after the superclass detach, without calling ra().
        ba();
    }

    @Override
    public String getDisplayName() {
        return getLayerName();
    }

    @Override
    public boolean supportsBlendModes() {
        return false;
    }

    @Override
    public com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext getScreenContext() {
        // For this layer type the screen context is its mask context.
        return getMaskContext();
    }

    @Override
    public void onContentReplaced() {
        super.onContentReplaced();
        // Controlled layers are told of the replacement before ca marks them changed.
        for (Layer layer : i0)
            layer.onContentReplaced();
        ca(true, 1);
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Each controlled layer is given the same visibility, overriding its own value.
        for (Layer layer : i0)
            layer.setVisible(value);
    }
}
