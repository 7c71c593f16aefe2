/*
 * Persists a text layer: its text-property children, an anti-aliasing flag, optional front and
 * back border textures, and the animatable text frame. Children are stored by id in propertiesIds,
 * which is serialized, while the matching TextPropertiesState objects live in a list that is left
 * out of both formats and rebuilt from storage by loadChildFast or loadChildJson. The save methods
 * write each modified child and then recurse into it and into the border states, and onPrepareSave
 * is passed down the same way. Adding, removing, loading and saving synchronize on the instance so
 * the id list and the object list change together.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.DocumentValue;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import layout.ae.effects.MeshTextureState;
import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;

import org.nustaq.serialization.annotations.Version;

import app.data.MeshItem;

import app.util2.AppLogger;

public class TextLayerState extends LayerState {
    static final String TAG = "TextLayerState";
    public long animateState;
    /**
     * Persisted form of the children; addTextProperties appends to this and to propertiesStates
     * together, keeping the two in step.
     */
    public List<Long> propertiesIds = new ArrayList<>();
    @JSONField(serialize =false)
    protected transient List<TextPropertiesState> propertiesStates = new ArrayList<>();
    @Version(4)
    public boolean antiAliasing = true;

    @Version(60)
    public MeshTextureState frontBorderState;
    @Version(60)
    public MeshTextureState backBorderState;

    @Override
    public void copyToLayer(LayerState layerState) {
        super.copyToLayer(layerState);
        final TextLayerState textLayerState = (TextLayerState) layerState;
        textLayerState.animateState = animateState;
        textLayerState.antiAliasing = antiAliasing;

        if (frontBorderState != null) {
            textLayerState.frontBorderState = frontBorderState.clone();
        }
        if (backBorderState != null) {
            textLayerState.backBorderState = backBorderState.clone();
        }

        //clone text properties
        for (TextPropertiesState propertiesState : propertiesStates) {
            if (propertiesState != null) {
                textLayerState.addTextProperties(propertiesState.clone());
            }
        }
    }

    /**
     * Takes the state held by the animatable, so the animatable and this layer share the same
     * TextPropertiesState object.
     */
    public synchronized void addTextProperties(AnimatableTextProperties properties) {
        addTextProperties(properties.textState);
    }

    public synchronized void addTextProperties(TextPropertiesState textPropertiesState) {
        // Duplicates are detected by id only: a second state whose id is already present is
        // ignored and nothing is marked modified.
        if (!propertiesIds.contains(textPropertiesState.getId())) {
            propertiesIds.add(textPropertiesState.getId());
            propertiesStates.add(textPropertiesState);
            setModified(true);
        }
    }

    public synchronized void removeTextProperties(AnimatableTextProperties properties) {
        // Each list is tried on its own and a miss is only logged, so the layer is marked modified
        // even when nothing was found.
        if (!propertiesIds.remove(Long.valueOf(properties.getId()))) {
            AppLogger.error(TAG, "failed to remove textproperties id:%d", properties.getId());
        }
        if (!propertiesStates.remove(properties.textState)) {
            AppLogger.error(TAG, "failed to remove textproperties obj,id:%d", properties.getId());
        }
        setModified(true);
    }

    public TextLayerState(long id, boolean createChildren) {
        super(id, createChildren);
    }

    public TextLayerState() {

    }

    /**
     * Wraps each child object in a new AnimatableTextProperties appended to the caller's list;
     * after deserialization this sees children only once a loadChild method has rebuilt the list.
     */
    public synchronized void initTextPropertyByState(TextLayer layerData, List<AnimatableTextProperties> animatableTextProperties) {
        for (TextPropertiesState state : propertiesStates) {
            animatableTextProperties.add(new AnimatableTextProperties(layerData, state));
        }
    }

    @Override
    public boolean containState(BaseState state) {
        if (super.containState(state)) {
            return true;
        }
        // Besides the base class check, a text-property child counts as contained when it is in
        // the object list; List.contains uses equals, not identity.
        if (state instanceof TextPropertiesState) {
            return propertiesStates.contains(state);
        }
        return false;
    }

    @Override
    public synchronized void loadChildFast(ILayerStorage storage) {
        super.loadChildFast(storage);
        // The object list is rebuilt only when there are ids; with none, it is left untouched.
        if (propertiesIds != null && propertiesIds.size() > 0) {
            if (propertiesStates == null)
                propertiesStates = new ArrayList<>();
            else
                propertiesStates.clear();
            for (Long id : propertiesIds) {
                // Null ids and ids the storage cannot resolve are logged and skipped, so the
                // object list can end up shorter than propertiesIds.
                if (id == null) {
                    AppLogger.error(TAG, "text properties id is null");
                    continue;
                }
                TextPropertiesState state = storage.getFastValue(id);
                if (state != null) {
                    propertiesStates.add(state);
                    // Each child loads its own children right after it is added, so the whole
                    // subtree is ready when this returns.
                    state.loadChildFast(storage);
                } else {
                    AppLogger.error(TAG, "failed to load text properites id:%d", id);
                }
            }

        }

        if (frontBorderState != null) {
            frontBorderState.loadChildFast(storage);
        }

        if (backBorderState != null) {
            backBorderState.loadChildFast(storage);
        }
    }

    @Override
    public synchronized void loadChildJson(ILayerStorage storage) {
        super.loadChildJson(storage);
        if (propertiesIds != null && propertiesIds.size() > 0) {
            if (propertiesStates == null)
                propertiesStates = new ArrayList<>();
            else
                propertiesStates.clear();

            for (Long id : propertiesIds) {
                if (id == null) {
                    AppLogger.error(TAG, "text properties id is null");
                    continue;
                }
                // Same rebuild as loadChildFast, but it reads JSON and passes the class so storage
                // can deserialize it.
                TextPropertiesState state = storage.getJsonValue(id, TextPropertiesState.class);
                if (state != null) {
                    propertiesStates.add(state);
                    state.loadChildJson(storage);
                } else {
                    AppLogger.error(TAG, "failed to load text properites id:%d", id);
                }
            }
        }
        if (backBorderState != null) {
            backBorderState.loadChildJson(storage);
        }

        if (frontBorderState != null) {
            frontBorderState.loadChildJson(storage);
        }

    }

    @Override
    public synchronized void saveChildFast(ILayerStorage storage, boolean force) {
        super.saveChildFast(storage, force);
        if (propertiesStates != null && propertiesStates.size() > 0) {
            for (TextPropertiesState propertiesState : propertiesStates) {
                // A child is written only when it changed or force is set, and its flag is cleared
                // before the write; its own children are still visited either way because they
                // track changes separately.
                if (propertiesState.isModified() || force) {
                    propertiesState.resetModified();
                    storage.putFastState(propertiesState);
                }
                propertiesState.saveChildFast(storage, force);
            }
        }

        // Border states are not written by this method, only asked to save their children.
        if (frontBorderState != null) {
            frontBorderState.saveChildFast(storage, force);
        }
        if (backBorderState != null) {
            backBorderState.saveChildFast(storage, force);
        }
    }

    @Override
    public synchronized void saveChildJson(ILayerStorage storage, boolean force) {
        super.saveChildJson(storage, force);
        if (propertiesStates != null && propertiesStates.size() > 0) {
            for (TextPropertiesState propertiesState : propertiesStates) {
                if (propertiesState.isModified() || force) {
                    propertiesState.resetModified();
                    storage.putJsonState(propertiesState);
                }
                propertiesState.saveChildJson(storage, force);
            }
        }
        if (frontBorderState != null) {
            frontBorderState.saveChildJson(storage, force);
        }
        if (backBorderState != null) {
            backBorderState.saveChildJson(storage, force);
        }
    }

    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        if (propertiesStates != null && propertiesStates.size() > 0) {
            for (TextPropertiesState propertiesState : propertiesStates) {
                propertiesState.onPrepareSave();
            }
        }
        if (frontBorderState != null) {
            frontBorderState.onPrepareSave();
        }
        if (backBorderState != null) {
            backBorderState.onPrepareSave();
        }
    }

    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(boolean antiAliasing) {
        // Marks the layer modified only on an actual change, so setting the same value does not
        // trigger a save.
        if (this.antiAliasing != antiAliasing) {
            this.antiAliasing = antiAliasing;
            this.setModified(true);
        }
    }

    public void setBackBorderTexture(MeshItem item) {
        // Clearing always marks the layer modified, even when there was no border before.
        if (item == null) {
            backBorderState = null;
            setModified(true);
            return;
        }
        MeshTextureState state = item.state;
        // Compared by reference, and the item's state object is stored directly rather than
        // cloned, so later edits to it show up in this layer.
        if (state != backBorderState) {
            this.backBorderState = state;
            setModified(true);
        }
    }

    public void setFrontBorderTexture(MeshItem item) {
        if (item == null) {
            frontBorderState = null;
            setModified(true);
            return;
        }
        MeshTextureState state = item.state;
        if (state != frontBorderState) {
            this.frontBorderState = state;
            setModified(true);
        }
    }

    public synchronized void setTextAnimatable(DocumentValue animatable) {
        // Stored under the key textframe, which createTextAnimatable reads back, so both methods
        // must use the same key.
        addAnimatableState("textframe", animatable.getState());
    }

    public synchronized DocumentValue createTextAnimatable(Layer layerData) {
        return new DocumentValue(layerData.a, findAnimatableState("textframe"));
    }

    @Override
    public LayerState clone() {
        // Goes through copyToLayer, so the copy's text-property children get new ids and its
        // borders are clones.
        TextLayerState state = new TextLayerState();
        copyToLayer(state);
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass makes equality exact-type, unlike the instanceof check in SolidLayerState, and
        // the comparison includes the child object list as well as the ids.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TextLayerState that = (TextLayerState) o;
        return animateState == that.animateState &&
                antiAliasing == that.antiAliasing &&
                Objects.equals(propertiesIds, that.propertiesIds) &&
                Objects.equals(propertiesStates, that.propertiesStates) &&
                Objects.equals(frontBorderState, that.frontBorderState) &&
                Objects.equals(backBorderState, that.backBorderState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), animateState, propertiesIds, propertiesStates, antiAliasing, frontBorderState, backBorderState);
    }
}
