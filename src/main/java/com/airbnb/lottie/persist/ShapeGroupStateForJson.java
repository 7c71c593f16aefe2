/*
 * Holds the JSON form of a shape group, in which children are stored by id rather than inline:
 * contentStateIds keeps their order and id2shortname names each one's class. It is built from a
 * ShapeGroupState before saving and writes each child as its own JSON entry. On load,
 * loadChildJson fetches the children back by id and type, and toFastState turns the result into a
 * ShapeGroupState.
 */
package com.airbnb.lottie.persist;

import android.text.TextUtils;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.persist.ILayerStorage;

import app.util2.AppLogger;

public class ShapeGroupStateForJson extends ContentState {
    private static String TAG = "ShapeGroupstate";
    public int baseAnimateState;
    public List<Long> contentStateIds = new ArrayList<>();
    /**
     * Maps each child id to the short name that loadChildJson turns back into the type to read.
     */
    public Map<Long, String> id2shortname = new HashMap<>();

    /**
     * Shares the source's child objects rather than copying them, so the ids and short names
     * recorded here match what saveChildJson writes.
     */
    public ShapeGroupStateForJson(ShapeGroupState shapeGroupState) {
        shapeGroupState.copyTo(this, true);
        contentStates.addAll(shapeGroupState.contentStates);
        for (ContentState contentState : contentStates) {
            contentStateIds.add(contentState.id);
            String objname = ContentState.findShortNameByClass(contentState);
            id2shortname.put(contentState.id, objname);
        }
        fillType = shapeGroupState.fillType;
        closeOnTrim2 = shapeGroupState.closeOnTrim2;
    }

    public ShapeGroupStateForJson() {
    }

    public ShapeGroupStateForJson(long id) {
        super(id);
    }

    @Override
    public ContentState clone() {
        return null;
    }

    @Override
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShapeGroupStateForJson)) return false;
        if (!super.equals(o)) return false;

        ShapeGroupStateForJson that = (ShapeGroupStateForJson) o;

        if (baseAnimateState != that.baseAnimateState) return false;
        if (contentStateIds != null ? !contentStateIds.equals(that.contentStateIds) : that.contentStateIds != null)
            return false;
        return id2shortname != null ? id2shortname.equals(that.id2shortname) : that.id2shortname == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + baseAnimateState;
        result = 31 * result + (contentStateIds != null ? contentStateIds.hashCode() : 0);
        result = 31 * result + (id2shortname != null ? id2shortname.hashCode() : 0);
        return result;
    }

    public int fillType = 0;

    @Override
    public void loadChildJson(ILayerStorage storage) {
        super.loadChildJson(storage);
        // Rebuilt from the ids on each load, in their stored order.
        contentStates.clear();
        // An id with no short name, no known type or no stored JSON is skipped, so the list can
        // end up shorter than contentStateIds. For example, ids [7, 9] where 9 lacks a short name
        // leave only 7's state.
        for (Long id : contentStateIds) {
            String shortname = id2shortname.get(id);
            if (TextUtils.isEmpty(shortname)) {
                String error = String.format("failed to find shortname for id:%d", id);
                AppLogger.error(TAG, error);
                continue;
            }
            Type shapeGroupType = ContentState.findContentJsonTokenByShortName(shortname);
            if (shapeGroupType == null) {
                continue;
            }
            ContentState shapeGroupJson = (ContentState) storage.getJsonValue(id.longValue(), shapeGroupType);
            if (shapeGroupJson == null) {
                AppLogger.error(TAG, "failed to find id:%d for shape type:%s", id, shapeGroupType.toString());
                continue;
            }
            contentStates.add(shapeGroupJson);
            // Each loaded child reads its own children too, so nested groups come back whole.
            shapeGroupJson.loadChildJson(storage);
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        for (ContentState state : contentStates) {
            state.onPrepareSave();
        }
    }

    @Override
    public void saveChildJson(ILayerStorage storage, boolean shallow) {
        super.saveChildJson(storage, shallow);
        for (ContentState state : contentStates) {
            // Each child is written on every call, whatever its modified flag or shallow, and its
            // flag is cleared first.
            state.resetModified();
            storage.putJsonState(state);
            state.saveChildJson(storage, shallow);
        }
    }

    /**
     * Transient, so the children are not serialized with this object; the ids and short names
     * carry them instead.
     */
    public transient List<ContentState> contentStates = new ArrayList<>();

    public boolean closeOnTrim2 = true;

    public ShapeGroupState toFastState() {
        ShapeGroupState shapeGroupState = new ShapeGroupState();
        shapeGroupState.copyFrom(this);
        return shapeGroupState;
    }
}
