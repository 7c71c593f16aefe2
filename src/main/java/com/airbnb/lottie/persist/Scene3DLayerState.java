/*
 * Persists a 3D scene layer: its lights and cameras, a DrateTecState, an image-based lighting
 * resource and a lighting style. Lights and cameras are kept twice. Id lists are persisted, and
 * transient lists hold the state objects. The load methods resolve ids through ILayerStorage into
 * those lists, and the save methods write back each child that is modified, or every child when
 * forced. add and remove keep ids and states in step and mark the layer modified. Most methods
 * that touch the lists lock on this.
 */
package com.airbnb.lottie.persist;

import app.camera2.Camera2;

import com.alibaba.fastjson.annotation.JSONField;

import dratetec.BaseLight;

import java.util.ArrayList;
import java.util.List;

import layout.ae.goods.data.AECommonResource;
import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IPersitContainer;

import app.util2.ListUtils;

import app.async.Predicate;

public class Scene3DLayerState extends BaseState implements IPersitContainer {

    /**
     * May be null after loading, so the accessors below create it on demand and mark the layer
     * modified.
     */
    @org.nustaq.serialization.annotations.Version(19)
    public DrateTecState drateTecState;

    /**
     * Ids are saved, while lightStates is rebuilt from them on load. An id whose state cannot be
     * found stays here, so the two lists can differ in length.
     */
    public List<Long> lightIds=new ArrayList<>();

    @JSONField(serialize = false)
    protected transient List<LightState> lightStates =new ArrayList<>();

    public List<Long> cameraIds = new ArrayList<>();

    @JSONField(serialize = false)
    protected transient List<CameraState> cameraStates =new ArrayList<>();



    @org.nustaq.serialization.annotations.Version(66)
    public AECommonResource iblRes;

    @org.nustaq.serialization.annotations.Version(68)
    public int lightingStyle;

    /**
     * Marking modified on creation makes sure the new default is written on the next save.
     */
    public DrateTecState getDrateTecState() {
        if (drateTecState == null) {
            drateTecState = new DrateTecState();
            setModified(true);
        }
        return drateTecState;
    }


    @Override
    public void loadChildJson(ILayerStorage layerStorage) {
        synchronized (this) {
            // A null list from the record is replaced with an empty one. Loaded states are
            // appended to lightStates without clearing it first.
            if (lightIds == null) {
                lightIds = new ArrayList<>();
            } else if (lightIds.size() > 0) {
                for (Long lightId : lightIds) {
                    LightState lightState = layerStorage.getJsonValue(lightId, LightState.class);
                    if (lightState != null) {
                        lightStates.add(lightState);
                    }
                }
            }
            if (cameraIds == null) {
                cameraIds = new ArrayList<>();
            } else if (cameraIds.size() > 0) {
                for (Long cameraId : cameraIds) {
                    CameraState cameraState = layerStorage.getJsonValue(cameraId, CameraState.class);
                    if(cameraState != null){
                        cameraStates.add(cameraState);
                    }
                }
            }
            // A missing DrateTecState is created fresh; an existing one loads its own children.
            if (drateTecState == null) {
                drateTecState = new DrateTecState();
                setModified(true);
            } else {
                drateTecState.loadChildJson(layerStorage);
            }
        }

    }



    @Override
    public void loadChildFast(ILayerStorage layerStorage) {
        synchronized (this) {
            if (lightIds == null) {
                lightIds = new ArrayList<>();
            } else if (lightIds.size() > 0) {
                for (Long lightId : lightIds) {
                    LightState lightState = (LightState) layerStorage.getFastValue(lightId);
                    if (lightState != null) {
                        lightStates.add(lightState);
                    }
                }
            }
            if (cameraIds == null) {
                cameraIds = new ArrayList<>();
            } else if (cameraIds.size() > 0) {


                for (Long cameraId : cameraIds) {
                    CameraState cameraState = (CameraState) layerStorage.getFastValue(cameraId);
                    if(cameraState != null){
                        cameraStates.add(cameraState);
                    }
                }
            }
            if (drateTecState == null) {
                drateTecState = new DrateTecState();
                setModified(true);
            } else {
                drateTecState.loadChildFast(layerStorage);
            }
        }
    }



    public void addLight(LightState lightState) {
        synchronized (this) {
            // contains uses equals, so a duplicate is ignored. Otherwise the state and its id are
            // appended at the same time to keep the lists aligned.
            if (lightStates.contains(lightState)) {

                return;
            }
            lightStates.add(lightState);
            lightIds.add(lightState.id);
            setModified(true);
        }
    }
    public void addCamera(CameraState cameraState) {
        synchronized (this) {
            if (cameraStates.contains(cameraState)) {

                return;
            }
            cameraStates.add(cameraState);
            cameraIds.add(cameraState.id);
            setModified(true);
        }
    }

    public void addLight(BaseLight baseLight) {
        addLight(baseLight.lightState);
    }
    public void addCamera(Camera2 camera) {
        addCamera(camera.cameraState);
    }

    public void removeCamera(Camera2 baseLight) {
        synchronized (this) {
            // The state is matched by identity with the camera's own CameraState, unlike
            // addCamera, which uses equals. The id is removed only if a state was found, and only
            // then is the layer marked modified.
            final CameraState ls = ListUtils.removeFirst(cameraStates, new Predicate<Boolean, CameraState>() {
                @Override
                public Boolean Func1(CameraState cameraState) {
                    return baseLight.cameraState == cameraState;
                }
            });
            if (ls != null) {
                ListUtils.removeFirst(cameraIds, new Predicate<Boolean, Long>() {
                    @Override
                    public Boolean Func1(Long candidate) {
                        // Compares the unboxed values, because == on two Long objects would
                        // compare references.
                        return Long.compare(candidate.longValue(), ls.id) == 0;
                    }
                });
                setModified(true);
            }
        }
    }

    public void removeLight(BaseLight baseLight) {
        synchronized (this) {
            // Matches by identity against baseLight.lightState. The first id equal to that state's
            // id is then removed from lightIds.
            final LightState ls = ListUtils.removeFirst(lightStates, new Predicate<Boolean, LightState>() {
                @Override
                public Boolean Func1(LightState lightState) {
                    return baseLight.lightState == lightState;
                }
            });
            if (ls != null) {
                ListUtils.removeFirst(lightIds, new Predicate<Boolean, Long>() {
                    @Override
                    public Boolean Func1(Long candidate) {
                        return Long.compare(candidate.longValue(), ls.id) == 0;
                    }
                });
                setModified(true);
            }
        }
    }

    @Override
    public void saveChildFast(ILayerStorage layerStorage, boolean force) {
        synchronized (this) {
            for (LightState lightState : lightStates) {
                // The flag is reset before the write. With force true, every light is written
                // whatever its flag says.
                if (lightState.isModified() || force) {
                    lightState.resetModified();
                    layerStorage.putFastState(lightState);
                }
            }

            for (CameraState cameraState : cameraStates) {
                if (cameraState.isModified() || force) {
                    cameraState.resetModified();
                    layerStorage.putFastState(cameraState);
                }
            }


            // The DrateTecState saves after the lights and cameras, and gets the same force flag.
            if (drateTecState != null) {
                drateTecState.saveChildFast(layerStorage, force);
            }
        }
    }

    @Override
    public void saveChildJson(ILayerStorage layerStorage, boolean force) {
        synchronized (this) {

            // Same rule as the fast save, but the write goes through putJsonState.
            for (LightState lightState : lightStates) {
                if (lightState.isModified() || force) {

                    lightState.resetModified();
                    layerStorage.putJsonState(lightState);
                }
            }

            for (CameraState cameraState : cameraStates) {
                if (cameraState.isModified() || force) {

                    cameraState.resetModified();
                    layerStorage.putJsonState(cameraState);
                }
            }



            if (drateTecState != null) {
                drateTecState.saveChildJson(layerStorage, force);
            }
        }
    }


    public List<LightState> getLightStates() {
        return lightStates;
    }

    public List<CameraState> getCameraStates() {
        return cameraStates;
    }


    @Override
    public void onPrepareSave() {
        // The base class prepares first, then each light and each camera.
        super.onPrepareSave();
        synchronized (this) {
            for (LightState lightState : lightStates) {
                lightState.onPrepareSave();
            }
            for (CameraState cameraState : cameraStates) {
                cameraState.onPrepareSave();
            }
        }
    }
    /**
     * Passes frameRate to each light and camera. drateTecState is not included, and no lock is
     * taken.
     */
    public void migrateFrameToTime(float frameRate) {


        for (LightState lightState : lightStates) {
            lightState.migrateFrameToTime(frameRate);
        }

        for (CameraState cameraState : cameraStates) {
            cameraState.migrateFrameToTime(frameRate);
        }



    }


    /**
     * Creates a default DrateTecState if none exists, so the read never fails on null.
     */
    public int getTonemap(){
        if(drateTecState == null){
            drateTecState = new DrateTecState();
            setModified(true);
        }
        return drateTecState.getTonemap();
    }
    /**
     * Returns true only when the value changed. For example, tonemap 0 set to 2 returns true and
     * marks modified; setting 2 again returns false.
     */
    public boolean setTonemap(int tomemap){
        if(drateTecState == null){
            drateTecState = new DrateTecState();
            setModified(true);
        }
        if(drateTecState.getTonemap() != tomemap){
            drateTecState.setTonemap(tomemap);
            setModified(true);
            return true;
        }
        return false;
    }

    @Override
    public Scene3DLayerState clone() {
        // Child states are cloned and added through addLight and addCamera, which rebuilds the id
        // lists from the clones' ids and marks the clone modified. iblRes is shared by reference,
        // not copied.
        Scene3DLayerState clone = new Scene3DLayerState();
        for (LightState lightState : lightStates) {
            clone.addLight(lightState.clone());
        }
        for (CameraState cameraState : cameraStates) {
            clone.addCamera(cameraState.clone());
        }

        if (drateTecState != null) {
            clone.drateTecState = drateTecState.clone();
        }

        clone.iblRes = iblRes;
        clone.lightingStyle = lightingStyle;

        return clone;
    }
}
