/*
 * Keeps the persisted state of a shape group: its own flags plus an ordered list of child content
 * states, handled as one tree. Modified flags, the prepare-save hook and the fast and JSON load
 * and save passes run on the group first, then on each child in list order. The fast form holds
 * the children inside the object; for JSON it is converted to and from ShapeGroupStateForJson,
 * which stores children by id. clone builds a deep copy under a fresh id.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;

import java.util.ArrayList;
import java.util.List;

import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IdGenerator;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;

public class ShapeGroupState extends ContentState {
    public int baseAnimateState;

    /**
     * Ordered children. addContentState keeps their ids unique, and every pass visits them in this
     * order.
     */
    public List<ContentState> contentStates = new ArrayList<>();

    public ShapeGroupState() {
    }

    public ShapeGroupState(long id) {
        super(id);
    }

    public void addContentState(ContentState state) {
        addContentState(contentStates.size(), state);
    }

    @Override
    public boolean containState(BaseState state) {
        if(super.containState(state))
            return true;
        if(state instanceof ContentState){
            // Only direct children are checked, using their equals; states nested inside a child
            // group are not searched.
            return contentStates.contains(state);
        }
        return false;
    }

    @Override
    public ShapeGroupState clone() {
        // A fresh id keeps the copy distinct from this group. Each child is cloned, so the copy
        // shares no child objects, and adding them through addContentState marks the copy
        // modified.
        ShapeGroupState state = new ShapeGroupState(IdGenerator.nextId());
        copyTo(state, false);
        state.baseAnimateState = baseAnimateState;
        state.closeOnTrim2 = closeOnTrim2;
        state.closeOnTrim = closeOnTrim;
        state.fillType = fillType;
        for (ContentState contentState : contentStates)
            state.addContentState(contentState.clone());
        return state;
    }

    /**
     * Rebuilds this group from a JSON form whose loadChildJson has already filled its child list.
     * The child objects are taken over, not copied, after the old list is cleared.
     */
    public void copyFrom(ShapeGroupStateForJson shapeGroupState) {
        shapeGroupState.copyTo(this, true);
        this.baseAnimateState = shapeGroupState.baseAnimateState;
        this.contentStates.clear();
        this.contentStates.addAll(shapeGroupState.contentStates);
        closeOnTrim2 = shapeGroupState.closeOnTrim2;
        this.fillType = shapeGroupState.fillType;
    }

    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShapeGroupState)) return false;
        if (!super.equals(o)) return false;

        ShapeGroupState that = (ShapeGroupState) o;

        if (baseAnimateState != that.baseAnimateState) return false;
        // A differing closeOnTrim2 is logged before the group is reported unequal.
        if (closeOnTrim2 != that.closeOnTrim2) {
            AppLogger.error(ContentState.TAG, "close on trim is not equal");
            return false;
        }
        // Children are compared element by element, so the same children in a different order are
        // unequal.
        return contentStates != null ? contentStates.equals(that.contentStates) : that.contentStates == null;
    }

    public int getFillType() {
        return fillType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + baseAnimateState;
        result = 31 * result + (contentStates != null ? contentStates.hashCode() : 0);
        return result;
    }

    public boolean isCloseOnTrim() {
        return closeOnTrim2;
    }

    @Override
    public boolean isModified() {
        if (super.isModified())
            return true;
        for (ContentState state : contentStates) {
            if (state.isModified())
                return true;
        }
        return false;
    }

    @Override
    public void loadChildFast(ILayerStorage storage) {
        super.loadChildFast(storage);
        for (ContentState state : contentStates) {
            state.loadChildFast(storage);
        }
    }

    @Override
    public void loadChildJson(ILayerStorage storage) {
        super.loadChildJson(storage);
        for (ContentState state : contentStates) {
            state.loadChildJson(storage);
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        for (ContentState state : contentStates) {
            state.onPrepareSave();
        }
    }

    public void removeContentState(ContentState contentState) {
        // remove goes by equals and drops only the first match. A child that is not found is
        // logged with its id and leaves the modified flag unchanged.
        if(contentStates.remove(contentState)){
            setModified(true);
        }else{
            AppLogger.error("ShapeGroupState","failed to remove conttentstate,id:%d",contentState.getId());
        }
    }

    @Override
    public void resetModified() {
        super.resetModified();
        for (ContentState state : contentStates) {
            state.resetModified();
        }
    }

    @Override
    public void saveChildFast(ILayerStorage storage, boolean shallow) {
        super.saveChildFast(storage, shallow);
        for (ContentState state : contentStates) {
            state.saveChildFast(storage, shallow);
        }
    }

    @Override
    public void saveChildJson(ILayerStorage storage, boolean shallow) {
        super.saveChildJson(storage, shallow);
        for (ContentState state : contentStates) {
            state.saveChildJson(storage, shallow);
        }
    }

    @Version(25)
    public boolean closeOnTrim = true;

    @Version(29)
    public boolean closeOnTrim2 = true;

    @Version(33)
    public int fillType = 0;

    /**
     * Returns true only when the value changes, and only then marks the group and all its children
     * modified. The value is stored in closeOnTrim2, the field isCloseOnTrim reads.
     */
    public boolean setCloseOnTrim(boolean closeOnTrim2) {
        if (closeOnTrim2 != this.closeOnTrim2) {
            this.closeOnTrim2 = closeOnTrim2;
            setModified(true);
            return true;
        }
        return false;

    }

    public boolean setFillType(int fillType) {
        if(fillType!=this.fillType){
            this.fillType = fillType;
            setModified(true);
            return true;
        }
        return false;
    }

    @Override
    public void setModified(boolean b) {
        super.setModified(b);
        for (ContentState state : contentStates) {
            state.setModified(b);
        }
    }

    /**
     * A child whose id is already present is ignored. Negative indexes clamp to 0, and indexes at
     * or past the end append: with 3 children, index -2 inserts at the front and index 5 adds at
     * position 3.
     */
    public void addContentState(int insertIndex, ContentState contentState) {
        for (ContentState contentState1 : contentStates) {
            if (contentState1.getId() == contentState.getId()) {
                return;
            }
        }
        if (insertIndex < 0) {
            insertIndex = 0;
        }
        if (insertIndex >= contentStates.size())
            contentStates.add(contentState);
        else
            contentStates.add(insertIndex, contentState);
        setModified(true);
    }
}
