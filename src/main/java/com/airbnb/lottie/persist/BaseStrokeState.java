/*
 * Extends the common content state with stroke cap and join types, two optional border texture
 * states and dash pattern bookkeeping. Dash patterns are kept twice: as live DashPair objects in a
 * transient list, and as persisted pairs of child state ids with an animate flag per id. Save,
 * load, prepare-save and the modified flag each run the inherited behaviour first and then pass on
 * to whichever border states are set. A change in either border therefore makes the stroke count
 * as modified.
 */
package com.airbnb.lottie.persist;

import android.util.Pair;

import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.async.Predicate;
import app.data.MeshItem;
import app.util2.AppLogger;
import app.util2.ListUtils;

import layout.ae.effects.MeshTextureState;
import layout.ae.persist.ILayerStorage;

import org.nustaq.serialization.annotations.Version;

abstract public class BaseStrokeState extends CommonContentModelState {
    public BaseStrokeState(){

    }

    public ShapeStroke.LineCapType capType = ShapeStroke.LineCapType.Butt;
    public ShapeStroke.LineJoinType joinType = ShapeStroke.LineJoinType.Round;
    @Version(60)
    public MeshTextureState frontBorderState;
    @Version(60)
    public MeshTextureState backBorderState;

    /**
     * Animate flag per dash state id; copyTo fills it for the cloned ids and treats a missing flag
     * as false.
     */
    public Map<Long,Boolean> id2lineDashPatternAnimate = new HashMap();
    /**
     * Persisted (first, second) state id pairs, one per dash pattern, kept free of duplicates by
     * addDashPatternIds.
     */
    public List<Pair<Long,Long>> dashPatterIds = new ArrayList<>();

    /**
     * The DashPair itself is appended unconditionally, while its id pair is added only if it is
     * not already listed.
     */
    public void addDashPatternIds(BaseStrokeContent.DashPair item){
        allPatterns.add(item);
        addDashPatternIds(item.first.getStateId(),item.second.getStateId());
    }
    /**
     * Linear scan for an equal pair; the Long components are unboxed here, so values are compared,
     * not references.
     */
    private void addDashPatternIds(long first,long second){
        for(Pair<Long,Long> p:dashPatterIds){
            if(p.first==first&&p.second==second){
                return;
            }
        }
        dashPatterIds.add(new Pair<>(first,second));
    }

    /**
     * Removes every DashPair with these two state ids but only the first matching id pair, and
     * logs an error when no id pair matched.
     */
    public void removeDashPatternIds(long first,long second){
        ListUtils.removeMatching(allPatterns, new Predicate<Boolean, BaseStrokeContent.DashPair>() {
            @Override
            public Boolean Func1(BaseStrokeContent.DashPair v1) {
                return ((v1.first.getStateId()==first)&&(v1.second.getStateId()==second));
            }
        });

        int i=0;
        for(Pair<Long,Long> p:dashPatterIds){
            if(p.first==first&&p.second==second){
                // Returning right after the removal keeps the for-each iterator from running on
                // over the changed list.
                dashPatterIds.remove(i);
                return;
            }
            i++;
        }

        AppLogger.error(TAG,"failed to remove dashpatter ids,first:%d,second:%d",first,second);
    }



    /**
     * Live pairs, not serialized; copyTo walks this list, so a pattern that exists only as ids is
     * not copied.
     */
    @JSONField(serialize = false)
    private transient List<BaseStrokeContent.DashPair> allPatterns = new ArrayList<>();

    /**
     * Children of the base state are written first, then the back and front borders with the same
     * saveAll.
     */
    @Override
    public void saveChildJson(ILayerStorage storage, boolean saveAll) {
        super.saveChildJson(storage, saveAll);

        if(backBorderState!=null){
            backBorderState.saveChildJson(storage,saveAll);
        }
        if(frontBorderState!=null){
            frontBorderState.saveChildJson(storage,saveAll);
        }
    }

    @Override
    public void saveChildFast(ILayerStorage storage, boolean saveAll) {
        super.saveChildFast(storage, saveAll);

        if(backBorderState!=null){
            backBorderState.saveChildFast(storage,saveAll);
        }
        if(frontBorderState!=null){
            frontBorderState.saveChildFast(storage,saveAll);
        }
    }

    @Override
    public void loadChildJson(ILayerStorage storage) {
        super.loadChildJson(storage);

        if(backBorderState!=null){
            backBorderState.loadChildJson(storage);
        }
        if(frontBorderState!=null){
            frontBorderState.loadChildJson(storage);
        }
    }

    @Override
    public void loadChildFast(ILayerStorage storage) {
        super.loadChildFast(storage);

        if(backBorderState!=null){
            backBorderState.loadChildFast(storage);
        }
        if(frontBorderState!=null){
            frontBorderState.loadChildFast(storage);
        }
    }

    @Override
    public boolean isModified() {
        if(super.isModified()){
            return true;
        }
        if(frontBorderState!=null&&frontBorderState.isModified()){
            return true;
        }
        if(backBorderState!=null&&backBorderState.isModified()){
            return true;
        }
        return false;
    }

    /**
     * Propagates the flag to both borders, so marking the stroke modified marks them too, and
     * clearing it clears theirs.
     */
    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);

        if(frontBorderState!=null) {
            frontBorderState.setModified(modified);
        }
        if(backBorderState!=null){
            backBorderState.setModified(modified);
        }
    }

    @Override
    public void resetModified() {
        super.resetModified();

        if(frontBorderState!=null) {
            frontBorderState.resetModified();
        }
        if(backBorderState!=null){
            backBorderState.resetModified();
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();

        if(frontBorderState!=null) {
            frontBorderState.onPrepareSave();
        }
        if(backBorderState!=null){
            backBorderState.onPrepareSave();
        }
    }

    /**
     * t must be a BaseStrokeState or the cast fails, and the borders are cloned rather than
     * shared. For each live dash pair, both states are cloned and the clones' ids are recorded as
     * a new id pair with their animate flags, false if unset. Each clone is then registered as a
     * child named by its decimal id, so id 42 becomes the name "42". The target's allPatterns list
     * is not filled here.
     */
    @Override
    public void copyTo(ContentState t, boolean changeId) {
        super.copyTo(t, changeId);

        BaseStrokeState target = (BaseStrokeState) t;
        target.capType = capType;
        target.joinType = joinType;
        if(frontBorderState!=null){
            target.frontBorderState = frontBorderState.clone();
        }
        if(backBorderState!=null){
            target.backBorderState = backBorderState.clone();
        }


        for(BaseStrokeContent.DashPair item:allPatterns){
            AnimatableState first = item.first.getState().clone();
            Boolean firstAnimate = id2lineDashPatternAnimate.get(item.first.getStateId());

            AnimatableState second = item.second.getState().clone();
            Boolean secondAnimate = id2lineDashPatternAnimate.get(item.second.getStateId());

            target.dashPatterIds.add(new Pair<>(first.getId(), second.getId()));

            target.id2lineDashPatternAnimate.put(first.getId(),firstAnimate != null ? firstAnimate : false);
            target.id2lineDashPatternAnimate.put(second.getId(),secondAnimate != null ? secondAnimate : false);

            target.addAnimatableState(Long.toString(first.getId()), first);
            target.addAnimatableState(Long.toString(second.getId()), second);
        }
    }

    /**
     * getClass makes instances of different subclasses unequal, and dash patterns are compared
     * through the persisted id pairs and flags, not the live list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BaseStrokeState that = (BaseStrokeState) o;
        return capType == that.capType && joinType == that.joinType && Objects.equals(id2lineDashPatternAnimate, that.id2lineDashPatternAnimate) && Objects.equals(dashPatterIds, that.dashPatterIds) && Objects.equals(frontBorderState, that.frontBorderState) && Objects.equals(backBorderState, that.backBorderState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), capType, joinType, id2lineDashPatternAnimate, dashPatterIds, frontBorderState, backBorderState);
    }

    /**
     * A null item clears the border and always marks the state modified. Otherwise the item's
     * state is compared by reference, so only a different object marks the state modified. Because
     * setModified propagates, the newly set border is marked modified as well.
     */
    public void setFrontBorderTexture(MeshItem meshTextureState) {
        if(meshTextureState==null){
            frontBorderState = null;
            setModified(true);
            return;
        }
        final MeshTextureState meshTextureState1 = meshTextureState.state;
        if(meshTextureState1!=frontBorderState){
            frontBorderState = meshTextureState1;
            setModified(true);
        }
    }

    /**
     * Same rules as setFrontBorderTexture, applied to the back border.
     */
    public void setBackBorderTexture(MeshItem backBorderState) {
        if(backBorderState==null){
            this.backBorderState = null;
            setModified(true);
            return;
        }

        MeshTextureState backBorderState1 = backBorderState.state;
        if(backBorderState1!=this.backBorderState){
            this.backBorderState = backBorderState1;
            setModified(true);
        }
    }
}
