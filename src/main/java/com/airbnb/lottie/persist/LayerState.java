/*
 * Holds the saved state of one animation layer: its timing, masks, filters, mesh textures,
 * per-face materials, flags and render switches. Child states are stored by id in maskIds,
 * filterIds, meshTextureIds and speedStateId. The transient lists beside those ids are rebuilt
 * from an ILayerStorage in loadChildFast or loadChildJson, and written back through saveChildFast
 * or saveChildJson, which store a child only when it is modified or when forced. Each child list
 * is guarded by synchronizing on that list, and the mutators call setModified(true) so the save
 * paths know to write. Older data is upgraded by the migrate methods, which turn integer frames,
 * long times and long flags into the double fields.
 */
package com.airbnb.lottie.persist;

import android.graphics.RectF;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.anim.FilterEffect;
import app.anim.ScaledTimeEffect;
import app.async.Predicate;
import app.animation.wrap.TextMotionCompatibility;
import app.render2.ModelBuffersKt;
import app.util2.AppLogger;
import app.util2.ListUtils;

import layout.ae.effects.MeshTextureState;
import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.WorkSpaceState;
import layout.ae.transitions.ImageLayerTransitions;
import layout.maker.gifedit.services.ImageEditState;

import org.nustaq.serialization.annotations.Version;

public class LayerState extends BaseAnimatablesState {
    final static String TAG = "LayerState";
    @Version(14)
    public Long endTime;
    @Version(14)
    public Long baseTime;
    @Version(36)
    public boolean textureUseRelativeTime;
    @Version(4)
    public RectF layerRect;
    @Version(61)
    public boolean receiveShadow;
    @Version(61)
    public boolean castShadow;
    @Version(65)
    public boolean enableLight = true;
    @Version(41)
    public Double fEndTime;
    /**
     * Double.MIN_VALUE is a sentinel meaning the long times have not yet been copied over.
     * migrateLongTime2DoubleIfNeed acts only while fStartTime holds it, and initForNewCreate sets
     * 0 so new layers skip that migration.
     */
    @Version(41)
    public double fStartTime = Double.MIN_VALUE;
    @Version(41)
    public Double fBaseTime;
    @Version(69)
    public boolean orientAlongPath;
    @Version(38)
    public boolean asSubLayer;
    public String layerName = "";
    public Layer.LayerType layerType;
    public long parentId = Long.MIN_VALUE;
    public float timeStretch;
    /**
     * A startFrame of -1 tells migrateIfNeed there is no frame-based timing left to convert;
     * migrateIfNeed writes -1 back after converting.
     */
    protected long startFrame = -1;
    protected Long endFrame;
    public Layer.MatteType matteType = Layer.MatteType.None;
    public boolean enable3D = false;
    public boolean visible = true;
    public RectF intricBoundRatio = new RectF();

    public int propertiesAnimateState;

    /**
     * Mask ids are kept as ints while the other id lists hold longs; addMask narrows each state id
     * with an int cast.
     */
    public List<Integer> maskIds = new ArrayList<>();

    /**
     * Excluded from both fastjson output and Java serialization; it is rebuilt from maskIds when
     * the layer loads.
     */
    @JSONField(serialize = false)
    public transient List<MaskState> maskStates = new ArrayList<>();

    public List<Long> filterIds = new ArrayList<>();
    /**
     * Transient like maskStates; it is rebuilt from filterIds on load, and ids whose state cannot
     * be found are pruned there.
     */
    public transient List<FilterState> filterStates = new ArrayList<>();

    @Version(2)
    public boolean isThicknessAnimated;
    @Version(2)
    public boolean isSideColorAnimated;

    @Version(3)
    public List<Long> meshTextureIds = new ArrayList<>();
    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so containMeshTexture can search
     * it while another thread adds or removes entries under the lock.
     */
    public transient List<MeshTextureState> meshTextureStates = new CopyOnWriteArrayList<>();

    /**
     * Older long flag times; migrateFlags moves them into fFlags as doubles and then empties this
     * list.
     */
    @Version(4)
    public List<Long> flagFrames = new ArrayList<>();

    @Version(5)
    public MaterialObjectState materialObjectState = new MaterialObjectState();

    /**
     * Six per-face materials. The no-arg constructor gives the slots other than ModelBuffersKt's
     * position and normal slots textureMode 3 through initSideMaterial.
     */
    @Version(6)
    public MaterialObjectState[] faceMaterials = new MaterialObjectState[6];

    @Version(14)
    public long startTime;

    @Version(15)
    public boolean isReverse = false;

    @Version(15)
    public float speed = 1.0f;

    @Version(25)
    public int textureMapMethod;

    /**
     * Only the id is persisted; speedState is looked up from storage by this id during load, and
     * copyToLayer sets it to the id of the cloned state.
     */
    @Version(41)
    public Long speedStateId;
    public transient AnimatableState<Float> speedState;

    /**
     * Double flag times; this stays null until the first addFlag, setFlags or migrateFlags call
     * creates the list.
     */
    @Version(42)
    public List<Double> fFlags;
    @Version(49)
    public long createVersion; // 贴纸创建时使用的编辑器版本

    @Version(50)
    public boolean isSeperateRenderFor3D; // 是否可分离3D渲染

    public ImageEditState compositeMode;

    public LayerState(long id, boolean genId) {
        super(id);
    }

    /**
     * Fills every empty face slot with a fresh material. Only the slots other than position and
     * normal get the side texture mode from initSideMaterial.
     */
    public LayerState() {
        for (int i = 0; i < faceMaterials.length; ++i) {
            if (faceMaterials[i] == null) {
                faceMaterials[i] = new MaterialObjectState();
                if(i != ModelBuffersKt.getPositionSlot() && i != ModelBuffersKt.getNormalSlot()) {
                    initSideMaterial(faceMaterials[i]);
                }
            }
        }
    }

    /**
     * A null state is ignored silently. A state whose id is already in filterIds is logged and not
     * added. Both lists change together under the filterStates lock.
     */
    public void addFilter(final FilterState state) {
        if (state != null) {
            synchronized (filterStates) {
                // check if contained
                if (!filterIds.contains(state.getId())) {
                    filterIds.add(state.getId());
                    filterStates.add(state);
                    setModified(true);
                } else {
                    AppLogger.error(TAG, "add filter of id:%d exist already", state.getId());
                }
            }
        }
    }

    /**
     * Duplicates are found by exact Double equality. For example, adding 2.5 twice returns true
     * and then false, and only the first call marks the layer modified.
     */
    public boolean addFlag(double time) {
        if (fFlags == null) {
            fFlags = new ArrayList<>();
        }
        if (fFlags.contains(time)) {
            return false;
        }

        fFlags.add(time);
        setModified(true);
        return true;
    }

    /**
     * Like addFilter this locks maskStates, as the load and remove paths do.
     */
    public void addMask(MaskState state) {
        synchronized (maskStates) {
            for (MaskState mask : maskStates) {
                if (mask.getId() == state.getId()) {
                    return;
                }
            }
            maskStates.add(state);
            maskIds.add((int) state.getId());
            setModified(true);
        }
    }

    /**
     * Nothing happens if an equal state is already present. Otherwise any texture bound to the
     * same meshId and drawNo is replaced. For example, if A sits on mesh 2, draw 0, then adding B
     * on mesh 2, draw 0 drops A's id and state and appends B's.
     */
    public void addMeshTexture(final MeshTextureState state) {
        synchronized (meshTextureStates) {
            if (!meshTextureStates.contains(state)) {
                final int meshId = state.meshId;
                final int drawNo = state.drawNo;
                // replace the texture already bound to the same mesh and draw number
                MeshTextureState existing = ListUtils.find(meshTextureStates, new Predicate<Boolean, MeshTextureState>() {
                    @Override
                    public Boolean Func1(MeshTextureState mts) {
                        return meshId == mts.meshId && drawNo == mts.drawNo;
                    }
                });
                if (existing != null) {
                    // Long.valueOf selects List.remove(Object); a primitive long argument would
                    // not compile against remove(int).
                    meshTextureIds.remove(Long.valueOf(existing.getId()));
                    meshTextureStates.remove(existing);
                }
                meshTextureIds.add(state.getId());
                meshTextureStates.add(state);
                setModified(true);
            }
        }
    }

    /**
     * Matches by the meshId and drawNo pair rather than by identity, so this returns true for any
     * texture already bound to that slot.
     */
    public boolean containMeshTexture(final MeshTextureState mts) {
        return containMeshTexture(mts.meshId, mts.drawNo);
    }

    @Override
    public boolean containState(BaseState state) {
        if (super.containState(state)) {
            return true;
        }

        if (state instanceof MaskState) {
            return maskStates.contains(state);
        } else if (state instanceof FilterState) {
            return filterStates.contains(state);
        } else if (state instanceof MeshTextureState) {
            return meshTextureStates.contains(state);
        } else if (state instanceof AnimatableState) {
            // Material animatables are found by identity. Only materialObjectState is searched
            // when it is non-null; faceMaterials are searched only when it is null.
            if (materialObjectState != null) {
                return materialObjectState.roughnessState == state
                        || materialObjectState.reflectanceState == state
                        || materialObjectState.clearCoatRoughnessState == state;
            } else if (faceMaterials != null) {
                for (MaterialObjectState ms : faceMaterials) {
                    if (ms.roughnessState == state ||
                            ms.reflectanceState == state ||
                            ms.clearCoatRoughnessState == state) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Copies this layer's settings into dstState and deep-copies its children through their clone
     * methods. Masks, filters and mesh textures go through the add methods, so dstState's id lists
     * are rebuilt and dstState is marked modified. parentId is left at dstState's own value.
     */
    public void copyToLayer(LayerState dstState) {
        super.copyTo(dstState, false);


        if (compositeMode != null) {
            dstState.compositeMode = compositeMode.clone();
        }

        if (layerName != null) {
            // Produces a distinguishable copy name; for example, "Logo" becomes "Logo(1)".
            dstState.layerName = String.format("%s(1)", layerName);
        }
        dstState.layerType = layerType;
        dstState.timeStretch = timeStretch;
        dstState.startFrame = startFrame;
        dstState.endFrame = endFrame;
        dstState.matteType = matteType;
        dstState.enable3D = enable3D;
        dstState.visible = visible;
        dstState.intricBoundRatio = new RectF(intricBoundRatio);

        dstState.propertiesAnimateState = propertiesAnimateState;

        if (maskStates != null) {
            for (MaskState mask : maskStates) {
                if (mask != null) {
                    dstState.addMask(mask.clone());
                }
            }
        }

        if (filterStates != null) {
            for (FilterState filter : filterStates) {
                if (filter != null) {
                    dstState.addFilter(filter.clone());
                }
            }
        }

        dstState.isThicknessAnimated = isThicknessAnimated;
        dstState.isSideColorAnimated = isSideColorAnimated;
        dstState.orientAlongPath = orientAlongPath;

        // addMeshTexture replaces any texture already on the same mesh and draw pair, so dstState
        // ends with at most one texture per pair.
        if (meshTextureStates != null) {
            for (MeshTextureState mts : meshTextureStates) {
                dstState.addMeshTexture(mts.clone());
            }
        }

        if (layerRect != null) {
            dstState.layerRect = new RectF(layerRect);
        }

        if (flagFrames != null) {
            dstState.flagFrames = new ArrayList<>(flagFrames);
        }

        if (materialObjectState != null) {
            dstState.materialObjectState = materialObjectState.clone();
        }

        // Copies by index into dstState's array, which must be at least as long as this one. A
        // null source slot leaves dstState's slot as it was.
        if (faceMaterials != null) {
            int dstIndex = 0;
            for (MaterialObjectState mos : faceMaterials) {
                if (mos != null) {
                    dstState.faceMaterials[dstIndex] = mos.clone();
                }
                dstIndex++;
            }
        }


        dstState.startTime = startTime;
        dstState.endTime = endTime;
        dstState.baseTime = baseTime;
        dstState.isReverse = isReverse;
        dstState.speed = speed;
        dstState.textureMapMethod = textureMapMethod;
        dstState.textureUseRelativeTime = textureUseRelativeTime;
        dstState.asSubLayer = asSubLayer;
        dstState.fStartTime = fStartTime;
        dstState.fEndTime = fEndTime;
        dstState.fBaseTime = fBaseTime;

        if (speedState != null) {
            // The cloned state's id is used so that dstState refers to its own copy and not to
            // this layer's speed state.
            dstState.speedState = speedState.clone();
            dstState.speedStateId = dstState.speedState.getId();
        }
        if (fFlags != null) {
            dstState.fFlags = new ArrayList<>(fFlags);
        }
        dstState.createVersion = createVersion;
        dstState.isSeperateRenderFor3D = isSeperateRenderFor3D;

        dstState.castShadow = castShadow;
        dstState.receiveShadow = receiveShadow;
        dstState.enableLight = enableLight;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LayerState)) return false;
        if (!super.equals(o)) return false;

        LayerState that = (LayerState) o;

        if (parentId != that.parentId) return false;
        if (Float.compare(that.timeStretch, timeStretch) != 0) return false;
        if (startFrame != that.startFrame) return false;
        if (enable3D != that.enable3D) return false;
        if (visible != that.visible) return false;
        if (propertiesAnimateState != that.propertiesAnimateState) return false;
        if (isThicknessAnimated != that.isThicknessAnimated) return false;
        if (isSideColorAnimated != that.isSideColorAnimated) return false;
        if (startTime != that.startTime) return false;
        if (isReverse != that.isReverse) return false;
        if (Float.compare(that.speed, speed) != 0) return false;
        if (textureMapMethod != that.textureMapMethod) return false;
        if (textureUseRelativeTime != that.textureUseRelativeTime) return false;
        if (asSubLayer != that.asSubLayer) return false;
        if (Double.compare(that.fStartTime, fStartTime) != 0) return false;
        if (compositeMode != null ? !compositeMode.equals(that.compositeMode) : that.compositeMode != null)
            return false;
        if (layerName != null ? !layerName.equals(that.layerName) : that.layerName != null)
            return false;
        if (layerType != that.layerType) return false;
        if (endFrame != null ? !endFrame.equals(that.endFrame) : that.endFrame != null)
            return false;
        if (matteType != that.matteType) return false;
        if (intricBoundRatio != null ? !intricBoundRatio.equals(that.intricBoundRatio) : that.intricBoundRatio != null)
            return false;
        if (maskIds != null ? !maskIds.equals(that.maskIds) : that.maskIds != null) return false;
        if (filterIds != null ? !filterIds.equals(that.filterIds) : that.filterIds != null)
            return false;
        if (meshTextureIds != null ? !meshTextureIds.equals(that.meshTextureIds) : that.meshTextureIds != null)
            return false;
        if (layerRect != null ? !layerRect.equals(that.layerRect) : that.layerRect != null)
            return false;
        if (fFlags != null ? !fFlags.equals(that.fFlags) : that.fFlags != null) return false;
        if (materialObjectState != null ? !materialObjectState.equals(that.materialObjectState) : that.materialObjectState != null)
            return false;
        // Arrays.equals compares the slots pairwise with MaterialObjectState.equals and treats two
        // null slots as equal.
        if (!Arrays.equals(faceMaterials, that.faceMaterials)) return false;
        if (endTime != null ? !endTime.equals(that.endTime) : that.endTime != null) return false;
        if (baseTime != null ? !baseTime.equals(that.baseTime) : that.baseTime != null)
            return false;
        if (fEndTime != null ? !fEndTime.equals(that.fEndTime) : that.fEndTime != null)
            return false;
        if (speedStateId != null ? !speedStateId.equals(that.speedStateId) : that.speedStateId != null)
            return false;
        return fBaseTime != null ? fBaseTime.equals(that.fBaseTime) : that.fBaseTime == null;
    }

    /**
     * When fBaseTime is null or holds the sentinel, the long times are migrated first and
     * fStartTime is then cached into fBaseTime without marking the layer modified. For example,
     * with fBaseTime null and fStartTime 1.5, this returns 1.5 and leaves fBaseTime at 1.5.
     */
    public double getBaseTime() {
        if (fBaseTime != null && fBaseTime != Double.MIN_VALUE) {
            return fBaseTime;
        } else {
            migrateLongTime2DoubleIfNeed();
            return fBaseTime = fStartTime;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (compositeMode != null ? compositeMode.hashCode() : 0);
        result = 31 * result + (layerName != null ? layerName.hashCode() : 0);
        result = 31 * result + (int) (parentId ^ (parentId >>> 32));
        result = 31 * result + (layerType != null ? layerType.hashCode() : 0);
        // The != +0.0f test is false for both +0.0f and -0.0f, so either zero hashes as 0.
        result = 31 * result + (timeStretch != +0.0f ? Float.floatToIntBits(timeStretch) : 0);
        result = 31 * result + (int) (startFrame ^ (startFrame >>> 32));
        result = 31 * result + (endFrame != null ? endFrame.hashCode() : 0);
        result = 31 * result + (matteType != null ? matteType.hashCode() : 0);
        result = 31 * result + (enable3D ? 1 : 0);
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (intricBoundRatio != null ? intricBoundRatio.hashCode() : 0);
        result = 31 * result + propertiesAnimateState;
        result = 31 * result + (maskIds != null ? maskIds.hashCode() : 0);
        result = 31 * result + (filterIds != null ? filterIds.hashCode() : 0);
        result = 31 * result + (isThicknessAnimated ? 1 : 0);
        result = 31 * result + (isSideColorAnimated ? 1 : 0);
        result = 31 * result + (meshTextureIds != null ? meshTextureIds.hashCode() : 0);
        result = 31 * result + (layerRect != null ? layerRect.hashCode() : 0);
        result = 31 * result + (fFlags != null ? fFlags.hashCode() : 0);
        result = 31 * result + (materialObjectState != null ? materialObjectState.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(faceMaterials);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        result = 31 * result + (baseTime != null ? baseTime.hashCode() : 0);
        result = 31 * result + (isReverse ? 1 : 0);
        result = 31 * result + (speed != +0.0f ? Float.floatToIntBits(speed) : 0);
        result = 31 * result + textureMapMethod;
        result = 31 * result + (textureUseRelativeTime ? 1 : 0);
        result = 31 * result + (asSubLayer ? 1 : 0);
        long temp = Double.doubleToLongBits(fStartTime);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (fEndTime != null ? fEndTime.hashCode() : 0);
        result = 31 * result + (fBaseTime != null ? fBaseTime.hashCode() : 0);
        return result;
    }

    /**
     * Sets the defaults for a freshly created layer. Setting fStartTime to 0 clears the migration
     * sentinel, and createVersion records the current workspace version. Face slots are filled
     * here only where they are still null, as they are after the id constructor.
     */
    public void initForNewCreate() {
        textureMapMethod = 3;
        textureUseRelativeTime = true;
        fStartTime = 0;
        createVersion = WorkSpaceState.kVersion;

        for (int i = 0; i < faceMaterials.length; ++i) {
            if (faceMaterials[i] == null) {
                faceMaterials[i] = new MaterialObjectState();
                if (i != ModelBuffersKt.getPositionSlot() && i != ModelBuffersKt.getNormalSlot()) {
                    initSideMaterial(faceMaterials[i]);
                }
            }
        }
    }

    /**
     * Side faces get texture mode 3. The load paths give this same value to side faces whose mode
     * was left at 0.
     */
    public void initSideMaterial(MaterialObjectState mos) {
        mos.textureMode = 3;
    }

    @Override
    public boolean isModified() {
        if (super.isModified()) {
            return true;
        } else if (materialObjectState != null) {
            BaseState state;
            if ((state = materialObjectState.roughnessState) != null &&
                    state.isModified()) {
                return true;
            }
            if ((state = materialObjectState.clearCoatRoughnessState) != null &&
                    state.isModified()) {
                return true;
            }
            if ((state = materialObjectState.reflectanceState) != null &&
                    state.isModified()) {
                return true;
            }
        }

        if (faceMaterials != null) {
            for (MaterialObjectState ms : faceMaterials) {
                if (ms == null) {
                    continue;
                }
                BaseState state;
                if ((state = ms.roughnessState) != null &&
                        state.isModified()) {
                    return true;
                }
                if ((state = ms.clearCoatRoughnessState) != null &&
                        state.isModified()) {
                    return true;
                }
                if ((state = ms.reflectanceState) != null &&
                        state.isModified()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void loadChildFast(ILayerStorage storage) {
        ImageLayerTransitions.validateLink(this);
        super.loadChildFast(storage);
        TextMotionCompatibility.checkState(this);

        // Converts long times before the child lists and face materials are resolved, so the
        // double timing fields are set from here on.
        migrateLongTime2DoubleIfNeed();

        synchronized (maskStates) {
            // With no mask ids, maskStates is left untouched. A mask missing from storage is
            // skipped, but its id stays in maskIds.
            if (maskIds.size() > 0) {
                if (maskStates != null) {
                    maskStates.clear();
                } else {
                    maskStates = new ArrayList<>();
                }

                for (int maskId : maskIds) {
                    MaskState mask = (MaskState) storage.getFastValue(maskId);
                    if (mask != null) {
                        maskStates.add(mask);
                        mask.loadChildFast(storage);
                    }
                }
            }
        }

        synchronized (filterStates) {
            if (filterIds.size() > 0) {
                if (filterStates != null) {
                    filterStates.clear();
                } else {
                    filterStates = new ArrayList<>();
                }

                // Missing filter ids are collected and removed after the loop, because removing
                // them from filterIds inside the for-each would throw
                // ConcurrentModificationException. The layer is then marked modified so the pruned
                // list gets saved.
                List<Long> removed = new ArrayList<>();
                for (Long flId : filterIds) {
                    FilterState tmp = (FilterState) storage.getFastValue(flId);
                    if (tmp != null) {
                        filterStates.add(tmp);
                        tmp.loadChildFast(storage);
                    } else {
                        AppLogger.error(TAG, String.format("failed to get filter value of id:%d", flId));
                        removed.add(flId);
                    }
                }

                if (removed.size() > 0) {
                    ListUtils.removeAllMatching(filterIds, new Predicate<Boolean, Long>() {
                        @Override
                        public Boolean Func1(Long flId) {
                            return removed.contains(flId);
                        }
                    });

                    setModified(true);
                }
            }
        }

        // 多图
        synchronized (meshTextureStates) {
            if (meshTextureIds != null && meshTextureIds.size() > 0) {
                meshTextureStates.clear();

                List<Long> removedids = new ArrayList<>();
                for (Long id : meshTextureIds) {
                    // A mesh texture whose load throws is logged and left out of the states, but
                    // its id stays in meshTextureIds. Only ids that return null are pruned.
                    try {
                        MeshTextureState mts = (MeshTextureState) storage.getFastValue(id);
                        if (mts != null) {
                            meshTextureStates.add(mts);
                            mts.loadChildFast(storage);
                        } else {
                            removedids.add(id);
                        }
                    } catch (Exception e) {
                        AppLogger.exception(TAG, e);
                    }
                }

                if (removedids.size() > 0) {
                    ListUtils.removeAllMatching(meshTextureIds, new Predicate<Boolean, Long>() {
                        @Override
                        public Boolean Func1(Long id) {
                            return removedids.contains(id);
                        }
                    });

                    setModified(true);
                }
            }
        }

        if (faceMaterials == null) {
            faceMaterials = new MaterialObjectState[6];
        }

        // fill missing face materials and give unset texture modes a default
        for (int i = 0; i < faceMaterials.length; ++i) {
            if(faceMaterials[i] == null) {
                faceMaterials[i] = new MaterialObjectState();
            } else {
                if(i != ModelBuffersKt.getPositionSlot() && i != ModelBuffersKt.getNormalSlot()) {
                    if(faceMaterials[i].textureMode == 0) {
                        faceMaterials[i].textureMode = 3;
                    }
                } else {
                    if(faceMaterials[i].textureMode == 0) {
                        faceMaterials[i].textureMode = 1;
                    }
                }
            }
        }

        if(speedStateId != null) {
            // The unchecked cast assumes the stored value under speedStateId is a Float
            // animatable. A missing value leaves speedState null.
            speedState = (AnimatableState<Float>) storage.getFastValue(speedStateId);
        }

        // The layer is always marked modified after a load, so the next non-forced save still
        // writes it.
        setModified(true);
    }

    @Override
    public void loadChildJson(ILayerStorage storage) {
        ImageLayerTransitions.validateLink(this);
        super.loadChildJson(storage);
        TextMotionCompatibility.checkState(this);

        migrateLongTime2DoubleIfNeed();

        synchronized (maskStates) {
            if (maskIds.size() > 0) {
                if (maskStates != null) {
                    maskStates.clear();
                } else {
                    maskStates = new ArrayList<>();
                }

                for (int maskId : maskIds) {
                    MaskState mask = storage.getJsonValue(maskId, MaskState.class);
                    if (mask != null) {
                        maskStates.add(mask);
                        mask.loadChildJson(storage);
                    }
                }
            }
        }

        synchronized (filterStates) {
            if (filterIds.size() > 0) {
                if (filterStates != null) {
                    filterStates.clear();
                } else {
                    filterStates = new ArrayList<>();
                }

                List<Long> removed = new ArrayList<>();
                for (Long flId : filterIds) {
                    FilterState tmp = storage.getJsonValue(flId, GPUFilterState.class);
                    if (tmp != null) {
                        tmp.loadChildJson(storage);
                        filterStates.add(tmp);
                    } else {
                        AppLogger.error(TAG, String.format("failed to get filter value of id:%d", flId));
                        removed.add(flId);
                    }
                }

                if (removed.size() > 0) {
                    ListUtils.removeAllMatching(filterIds, new Predicate<Boolean, Long>() {
                        @Override
                        public Boolean Func1(Long flId) {
                            return removed.contains(flId);
                        }
                    });

                    setModified(true);
                }
            }
        }

        synchronized (meshTextureStates) {
            if (meshTextureIds != null && meshTextureIds.size() > 0) {
                meshTextureStates.clear();

                List<Long> removedids = new ArrayList<>();
                for (Long id : meshTextureIds) {
                    MeshTextureState mts = storage.getJsonValue(id, MeshTextureState.class);
                    if (mts != null) {
                        mts.loadChildJson(storage);
                        meshTextureStates.add(mts);
                    } else {
                        removedids.add(id);
                    }
                }

                if (removedids.size() > 0) {
                    ListUtils.removeAllMatching(meshTextureIds, new Predicate<Boolean, Long>() {
                        @Override
                        public Boolean Func1(Long id) {
                            return removedids.contains(id);
                        }
                    });

                    setModified(true);
                }
            }
        }

        if (faceMaterials == null) {
            faceMaterials = new MaterialObjectState[6];
        }

        // fill missing face materials and give unset texture modes a default
        for (int i = 0; i < faceMaterials.length; ++i) {
            if(faceMaterials[i] == null) {
                faceMaterials[i] = new MaterialObjectState();
            } else {
                if(i != ModelBuffersKt.getPositionSlot() && i != ModelBuffersKt.getNormalSlot()) {
                    if(faceMaterials[i].textureMode == 0) {
                        faceMaterials[i].textureMode = 3;
                    }
                } else {
                    if(faceMaterials[i].textureMode == 0) {
                        faceMaterials[i].textureMode = 1;
                    }
                }
            }
        }

        if(speedStateId != null) {
            // A TypeToken subclass captures the generic type AnimatableState<Float>, which a plain
            // Class object cannot express for Gson.
            speedState = (AnimatableState<Float>) storage.getJsonValue(speedStateId, new TypeToken<AnimatableState<Float>>(){}.getType());
        }

        setModified(true);
    }

    /**
     * For data whose verion is below 46, a 3D layer has its matte type reset to None. The layer is
     * not marked modified here.
     */
    public void migrateBefore3_0() {
        if (verion < 46 && enable3D) {
            matteType = Layer.MatteType.None;
        }
    }

    /**
     * Runs only when fFlags is still null and old flags exist. For example, flagFrames [100, 200]
     * becomes fFlags [100.0, 200.0], and flagFrames is emptied so a second call does nothing.
     */
    public void migrateFlags() {
        if (fFlags == null && flagFrames != null && flagFrames.size() > 0) {
            AppLogger.error(TAG, "need to migrate flags");
            fFlags = new ArrayList<>(flagFrames.size());
            for(Long time : flagFrames) {
                if(time != null) {
                    fFlags.add((double)time);
                }
            }
            flagFrames.clear();
            setModified(true);
        }
    }

    /**
     * Converts frame-based timing by multiplying by scale. For example, startFrame 30, endFrame 90
     * and scale 0.5 give fStartTime = fBaseTime = 15.0 and fEndTime = 45.0. An endFrame that is
     * null, Integer.MAX_VALUE or Integer.MIN_VALUE gives a null fEndTime.
     */
    public void migrateIfNeed(float scale) {
        migrateFlags();
        if(startFrame == -1) {
            migrateLongTime2DoubleIfNeed();
            return;
        }

        fStartTime = fBaseTime = (double) (startFrame * scale);
        if(endFrame == null || endFrame == Integer.MAX_VALUE || endFrame == Integer.MIN_VALUE) {
            fEndTime = null;
        } else {
            fEndTime = (double) (endFrame * scale);
        }

        // Clearing the frames makes later calls take the long-time path instead of converting
        // again.
        startFrame = -1;
        endFrame = null;
        setModified(true);
    }

    /**
     * For example, startTime 1000, endTime null and baseTime 500 give fStartTime 1000.0, fEndTime
     * null and fBaseTime 500.0. Once fStartTime differs from the sentinel, later calls do nothing.
     */
    public void migrateLongTime2DoubleIfNeed() {
        if(fStartTime == Double.MIN_VALUE) {
            fStartTime = startTime;
            if(endTime != null) {
                fEndTime = (double)endTime;
            } else {
                fEndTime = null;
            }

            if(baseTime != null) {
                fBaseTime = (double)baseTime;
            } else {
                fBaseTime = null;
            }

            setModified(true);
        }
    }

    /**
     * Flags are converted first, then times, then the matte rule for data older than 3.0.
     */
    public void migrateOld() {
        migrateFlags();
        migrateLongTime2DoubleIfNeed();
        migrateBefore3_0();
    }

    public void onAddFilter(ScaledTimeEffect effect) {
        addFilter(effect.getFilterState());
    }

    /**
     * Lets every child state and the speed state prepare themselves before a save. Each child list
     * is held under its own lock while it is walked.
     */
    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        synchronized (maskStates) {
            for (MaskState mask : maskStates) {
                mask.onPrepareSave();
            }
        }

        synchronized (filterStates) {
            for (FilterState fs : filterStates) {
                fs.onPrepareSave();
            }
        }

        synchronized (meshTextureStates) {
            for (MeshTextureState mts : meshTextureStates) {
                mts.onPrepareSave();
            }
        }

        if(speedState != null) {
            speedState.onPrepareSave();
        }
    }

    /**
     * Removes the filter's id and state separately and logs whichever is missing. The layer is
     * marked modified even when neither was found.
     */
    public void onRemoveFilter(ScaledTimeEffect effect) {
        FilterState state = effect.getFilterState();
        if (state != null) {
            synchronized (filterStates) {
                if (!filterIds.remove(Long.valueOf(state.getId()))) {
                    AppLogger.error(TAG, "failed to removed filter id:%d", state.getId());
                }

                if (!filterStates.remove(state)) {
                    AppLogger.error(TAG, "failed to removed filter state of id:%d", state.getId());
                }
            }

            setModified(true);
        }
    }

    /**
     * The double is boxed to Double, so List.remove(Object) is called and not remove(int).
     */
    public boolean removeFlag(double time) {
        if (fFlags != null && fFlags.remove(time)) {
            setModified(true);
            return true;
        }

        return false;
    }

    /**
     * Removes by index from maskStates and by id from maskIds, which may hold ids of masks that
     * failed to load; returns straight after, so the for-each iterator is not advanced again.
     */
    public void removeMask(int maskId) {
        synchronized (maskStates) {
            int pos = 0;
            for (MaskState mask : maskStates) {
                if (mask.getId() == maskId) {
                    maskStates.remove(pos);
                    // Integer.valueOf selects remove(Object); passing the bare int would remove by
                    // index.
                    maskIds.remove(Integer.valueOf(maskId));
                    setModified(true);
                    return;
                }
                ++pos;
            }
        }

        // Reached when no loaded mask has the id, including ids that remain in maskIds after their
        // mask failed to load.
        AppLogger.error(TAG, "failed to remove mask id:%d", maskId);
    }

    /**
     * Removes the id and every equal state, then marks the layer modified even if nothing matched.
     */
    public void removeMeshTexture(final MeshTextureState meshTextureState) {
        synchronized (meshTextureStates) {
            meshTextureIds.remove(Long.valueOf(meshTextureState.getId()));
            ListUtils.removeMatching(meshTextureStates, new Predicate<Boolean, MeshTextureState>() {
                @Override
                public Boolean Func1(MeshTextureState mts) {
                    return mts.equals(meshTextureState);
                }
            });
            setModified(true);
        }
    }

    @Override
    public void saveChildFast(ILayerStorage storage, boolean force) {
        super.saveChildFast(storage, force);

        synchronized (maskStates) {
            int size = maskStates.size();
            if (size > 0) {
                for (MaskState mask : maskStates) {
                    if (mask.isModified() || force) {
                        mask.resetModified();
                        storage.putFastState(mask);
                    }

                    mask.saveChildFast(storage, force);
                }
            }
        }

        synchronized (filterStates) {
            for (FilterState fs : filterStates) {
                if (fs.isModified() || force) {
                    fs.resetModified();
                    storage.putFastState(fs);
                }

                fs.saveChildFast(storage, force);
            }
        }
        synchronized (meshTextureStates) {
            if (meshTextureStates.size() > 0) {
                for (MeshTextureState mts : meshTextureStates) {
                    if (mts.isModified() || force) {
                        mts.resetModified();
                        storage.putFastState(mts);
                    }

                    mts.saveChildFast(storage, force);
                }
            }
        }

        if(speedState != null && (speedState.isModified() || force)) {
            speedState.resetModified();
            storage.putFastState(speedState);
        }
    }

    @Override
    public void saveChildJson(ILayerStorage storage, boolean force) {
        super.saveChildJson(storage, force);

        synchronized (maskStates) {
            int size = maskStates.size();
            if (size > 0) {
                for (MaskState mask : maskStates) {
                    if (mask.isModified() || force) {
                        mask.resetModified();
                        storage.putJsonState(mask);
                    }

                    mask.saveChildJson(storage, force);
                }
            }
        }

        synchronized (filterStates) {
            for (FilterState fs : filterStates) {
                if (fs.isModified() || force) {
                    fs.resetModified();
                    storage.putJsonState(fs);
                }

                fs.saveChildJson(storage, force);
            }
        }

        synchronized (meshTextureStates) {
            if (meshTextureStates.size() > 0) {
                for (MeshTextureState mts : meshTextureStates) {
                    if (mts.isModified() || force) {
                        mts.resetModified();
                        storage.putJsonState(mts);
                    }

                    mts.saveChildJson(storage, force);
                }
            }
        }

        if(speedState != null && (speedState.isModified() || force)) {
            speedState.resetModified();
            storage.putJsonState(speedState);
        }
    }

    /**
     * Returns true and marks the layer modified only when the value changes. setCastShadow and
     * setReceiveShadow follow the same rule.
     */
    public boolean setAsSubLayer(boolean asSubLayer) {
        if (this.asSubLayer != asSubLayer) {
            this.asSubLayer = asSubLayer;
            setModified(true);
            return true;
        }
        return false;
    }

    public boolean setCastShadow(boolean castShadow) {
        if (this.castShadow != castShadow) {
            this.castShadow = castShadow;
            setModified(true);
            return true;
        }
        return false;
    }

    /**
     * Replaces the contents while keeping the existing list instance. flags must be non-null,
     * since addAll throws on null.
     */
    public void setFlags(List<Double> flags) {
        if(fFlags == null) {
            fFlags = new ArrayList<>();
        } else {
            fFlags.clear();
        }
        fFlags.addAll(flags);
        setModified(true);
    }

    @Override
    public void setModified(boolean b) {
        super.setModified(b);
        if(!b) {
            if(materialObjectState != null) {
                BaseState state;
                if ((state = materialObjectState.roughnessState) != null) {
                    state.setModified(false);
                }
                if ((state = materialObjectState.clearCoatRoughnessState) != null) {
                    state.setModified(false);
                }
                if ((state = materialObjectState.reflectanceState) != null) {
                    state.setModified(false);
                }
            }

            if(faceMaterials != null) {
                for (MaterialObjectState ms : faceMaterials) {
                    if (ms == null) {
                        continue;
                    }
                    BaseState state;
                    if ((state = ms.roughnessState) != null) {
                        state.setModified(false);
                    }
                    if ((state = ms.clearCoatRoughnessState) != null) {
                        state.setModified(false);
                    }
                    if ((state = ms.reflectanceState) != null) {
                        state.setModified(false);
                    }
                }
            }
        }
    }

    public boolean setReceiveShadow(boolean receiveShadow) {
        if (this.receiveShadow != receiveShadow) {
            this.receiveShadow = receiveShadow;
            setModified(true);
            return true;
        }
        return false;
    }

    public void setTextureMapMethod(int method) {
        if (textureMapMethod != method) {
            textureMapMethod = method;
            setModified(true);
        }
    }

    /**
     * A null fBaseTime never equals the boxed value, so the first call always stores it.
     * Double.equals tells 0.0 from -0.0, so switching between the two also counts as a change.
     */
    public void setfBaseTime(double baseTime) {
        if(!Double.valueOf(baseTime).equals(fBaseTime)) {
            fBaseTime = baseTime;
            setModified(true);
        }
    }
    @Override
    public LayerState clone() {
        LayerState layer = new LayerState();
        copyToLayer(layer);
        return layer;
    }

    public boolean containMeshTexture(final int meshId, final int drawNo) {
        // Runs without taking the lock and relies on the CopyOnWriteArrayList snapshot while other
        // threads change the list.
        MeshTextureState mts = ListUtils.find(meshTextureStates, new Predicate<Boolean, MeshTextureState>() {
            @Override
            public Boolean Func1(MeshTextureState mts) {
                return meshId == mts.meshId && drawNo == mts.drawNo;
            }
        });

        return mts != null;
    }

    public void onAddFilter(FilterEffect effect) {
        addFilter(effect.getFilterState());
    }

    /**
     * Delegates to the MaskState overload, which skips a mask whose id is already present.
     */
    public void addMask(Mask mask) {
        addMask(mask.getState());
    }

    /**
     * Behaves like the ScaledTimeEffect overload: the filter's id and state are removed and logged
     * separately, and the layer is marked modified.
     */
    public void onRemoveFilter(FilterEffect effect) {
        FilterState state = effect.getFilterState();
        if (state != null) {
            synchronized (filterStates) {
                if (!filterIds.remove(Long.valueOf(state.getId()))) {
                    AppLogger.error(TAG, "failed to removed filter id:%d", state.getId());
                }

                if (!filterStates.remove(state)) {
                    AppLogger.error(TAG, "failed to removed filter state of id:%d", state.getId());
                }
            }

            setModified(true);
        }
    }
}
