/*
 * Persists a shape layer's groups as an ordered list of ids, along with the transient group states
 * loaded for them and the layer's original composition bound. Adding and removing keep the id list
 * and the state list in step. The load passes rebuild the states from the ids through the storage,
 * either directly (fast) or through ShapeGroupStateForJson (JSON). The save passes write groups
 * that changed, or all groups when shallow is true, then recurse into their children. The methods
 * that add, remove, load and save groups are synchronized on this object.
 */
package com.airbnb.lottie.persist;

import android.graphics.RectF;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.layer.ShapeLayer;

import java.util.ArrayList;
import java.util.List;

import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;

import app.util2.AppLogger;
import app.util2.ListUtils;

public class ShapeLayerState extends LayerState {
    /**
     * Persisted order of the groups; equals and hashCode use these ids, not the transient states.
     */
    public List<Long> shapeGroupIds = new ArrayList<>();
    public RectF originalCompositionBound = new RectF();

    public ShapeLayerState(long id, boolean isNull) {
        super(id, isNull);
    }

    public ShapeLayerState() {
    }

    public synchronized void addShapeGroup(int groupIndex, ShapeGroup group) {
        addShapeGroup(groupIndex, group.getState3());
    }

    /**
     * Each list is deduplicated on its own terms, by id for ids and by equals for states. An index
     * from 0 to the current size inserts at that position; anything else, such as -1, appends. The
     * layer is marked modified only if either list grew.
     */
    public synchronized void addShapeGroup(int groupIndex, ShapeGroupState groupState) {
        boolean modified = false;
        if (!shapeGroupIds.contains(groupState.getId())) {
            if (groupIndex >= 0 && groupIndex <= shapeGroupIds.size()) {
                shapeGroupIds.add(groupIndex, groupState.getId());
            } else {
                shapeGroupIds.add(groupState.getId());
            }
            modified = true;
        }
        if (!shapeGroupStates.contains(groupState)) {
            if (groupIndex >= 0 && groupIndex <= shapeGroupStates.size()) {
                shapeGroupStates.add(groupIndex, groupState);
            } else {
                shapeGroupStates.add(groupState);
            }
            modified = true;
        }

        if (modified) {
            setModified(true);
        }
    }

    @Override
    public boolean containState(BaseState state) {
        if (super.containState(state)) {
            return true;
        }
        if (state instanceof ShapeGroupState) {
            return true;
        }
        return false;
    }

    @Override
    public LayerState clone() {
        ShapeLayerState shapeLayerState = new ShapeLayerState();
        copyToLayer(shapeLayerState);
        return shapeLayerState;
    }

    @Override
    public void copyToLayer(LayerState layerState) {
        super.copyToLayer(layerState);
        // The cast requires the target to be a ShapeLayerState.
        ShapeLayerState shapeLayerState = (ShapeLayerState) layerState;
        // add new shapegroup with cloned object
        for (ShapeGroupState shapeGroupState : shapeGroupStates) {
            // Index -1 appends, so the copy keeps this layer's group order, and each clone carries
            // a fresh id.
            shapeLayerState.addShapeGroup(-1, shapeGroupState.clone());
        }
        // The RectF is copied, so each layer keeps its own bound.
        shapeLayerState.originalCompositionBound = new RectF(this.originalCompositionBound);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShapeLayerState)) return false;
        if (!super.equals(o)) return false;

        ShapeLayerState that = (ShapeLayerState) o;

        if (shapeGroupIds != null ? !shapeGroupIds.equals(that.shapeGroupIds) : that.shapeGroupIds != null)
            return false;
        return originalCompositionBound != null ? originalCompositionBound.equals(that.originalCompositionBound) : that.originalCompositionBound == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (shapeGroupIds != null ? shapeGroupIds.hashCode() : 0);
        result = 31 * result + (originalCompositionBound != null ? originalCompositionBound.hashCode() : 0);
        return result;
    }

    /**
     * Each group state is wrapped in a new ShapeGroup and passed to the layer in list order.
     */
    public synchronized void initShapeGroupForShapeLayer(ShapeLayer layer) {
        if (shapeGroupStates.size() > 0) {
            for (ShapeGroupState shapeGroupState : shapeGroupStates) {
                layer.insertShapeGroup(new ShapeGroup(layer, shapeGroupState), false);
            }
        }
    }

    @Override
    public synchronized void loadChildFast(ILayerStorage storage) {
        super.loadChildFast(storage);
        // With no ids, the current states are left as they are.
        if (shapeGroupIds.size() > 0) {
            if (shapeGroupStates == null)
                shapeGroupStates = new ArrayList<>(shapeGroupIds.size());
            else
                shapeGroupStates.clear();
            // Duplicate ids mark the layer modified so the next save rewrites it, and the loop
            // still loads every occurrence.
            if (ListUtils.hasDuplicates(shapeGroupIds))
                setModified(true);
            for (Long shapeGroupId : shapeGroupIds) {
                ShapeGroupState shapeGroupState = (ShapeGroupState) storage.getFastValue(shapeGroupId);
                // A missing id is logged and skipped, so the state list can end up shorter than
                // the id list.
                if (shapeGroupState != null) {
                    shapeGroupStates.add(shapeGroupState);
                    shapeGroupState.loadChildFast(storage);
                } else {
                    AppLogger.error("LayerState", "failed to load shapegroup for id:%d", shapeGroupId);
                }
            }
        }
    }

    @Override
    public synchronized void loadChildJson(ILayerStorage storage) {
        super.loadChildJson(storage);
        if (shapeGroupIds.size() > 0) {
            if (shapeGroupStates == null)
                shapeGroupStates = new ArrayList<>(shapeGroupIds.size());
            else
                shapeGroupStates.clear();
            if (ListUtils.hasDuplicates(shapeGroupIds))
                setModified(true);
            for (Long shapeGroupId : shapeGroupIds) {
                ShapeGroupStateForJson shapeGroupStateForJson = storage.getJsonValue(shapeGroupId.longValue(), ShapeGroupStateForJson.class);
                if (shapeGroupStateForJson != null) {
                    // The JSON form must load its children before toFastState, which takes over
                    // that child list.
                    shapeGroupStateForJson.loadChildJson(storage);
                    ShapeGroupState shapeGroupState = shapeGroupStateForJson.toFastState();
                    shapeGroupStates.add(shapeGroupState);
                } else {
                    AppLogger.error("LayerState", "failed to load shapegroup for id:%d", shapeGroupId);
                }
            }
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        for (ShapeGroupState state : shapeGroupStates) {
            state.onPrepareSave();
        }
    }

    public synchronized void removeShapeGroup(ShapeGroup shapeGroup) {
        long id = shapeGroup.getId();
        // The id list and the state list are matched by id separately; every match goes.
        int removed = ListUtils.removeIf(shapeGroupIds, gid -> gid.longValue() == id)
                + ListUtils.removeIf(shapeGroupStates, state -> state.getId() == id);
        if (removed > 0)
            setModified(true);
    }

    @Override
    public synchronized void saveChildFast(ILayerStorage storage, boolean shallow) {
        super.saveChildFast(storage, shallow);
        for (ShapeGroupState state : shapeGroupStates) {
            // A group is written only when it changed or shallow is true, and writing clears its
            // modified flag first. Its children are visited either way, so changed content inside
            // an unchanged group is still saved.
            if (!state.isModified() && !shallow) {
            } else {
                state.resetModified();
                storage.putFastState(state);
            }
            state.saveChildFast(storage, shallow);
        }
    }

    @Override
    public synchronized void saveChildJson(ILayerStorage storage, boolean shallow) {
        super.saveChildJson(storage, shallow);
        for (ShapeGroupState state : shapeGroupStates) {
            // The JSON form is built even for unchanged groups, because its saveChildJson is what
            // writes the children.
            ShapeGroupStateForJson json = new ShapeGroupStateForJson(state);
            if (!state.isModified() && !shallow) {
            } else {
                state.resetModified();
                storage.putJsonState(json);
            }
            json.saveChildJson(storage, shallow);
        }
    }

    public synchronized void setOriginalCompositionBound(RectF originalCompositionBound) {
        if (!this.originalCompositionBound.equals(originalCompositionBound)) {
            // Copies the values into the layer's own RectF rather than keeping the caller's
            // object; only a real change marks the layer modified.
            this.originalCompositionBound.set(originalCompositionBound);
            setModified(true);
        }
    }

    protected transient List<ShapeGroupState> shapeGroupStates = new ArrayList<>();
}
