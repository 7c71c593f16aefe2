/*
 * Keeps a layer state's named child animation states plus a bag of string-valued properties, and
 * writes and rebuilds them through an ILayerStorage. The children live in a transient list. The
 * persisted animatableName2Id map ties each name to a child id, and id2clstype ties each id to a
 * short type name. onPrepareSave fills id2clstype, the saveChild methods then write modified
 * children and recurse into nested containers, and the loadChild methods later rebuild the list
 * from the ids in animatableName2Id. Access to the list and the name map is serialized by locking
 * on the list itself, while the property methods lock on the object.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.AnimateStateUtils;
import app.animation.animatable.AnimatableValue;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.async.Predicate;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.MapUtils;

import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IPersitContainer;
import layout.ae.persist.IStateParent;

import org.nustaq.serialization.annotations.Version;

abstract public class BaseAnimatablesState extends BaseState implements IStateParent,IPersitContainer, IAnimateStateConainer {
    static final String TAG = "BaseAnimatablesState";

    public BaseAnimatablesState(long id) {
        super(id);
    }

    /**
     * Persisted text form of the static properties; key2staticObj caches their parsed objects.
     */
    @Version(4)
    public Map<String,String> name2value = new HashMap();
    /**
     * Child id to short type name, rebuilt by buildId2Class before a save and read by
     * loadChildJson to pick the class each child is parsed as; a child without an entry is not
     * restored by the JSON path.
     */
    @Version(14)
    protected Map<Long,String> id2clstype = new HashMap<>();
    /**
     * Live children; not serialized itself, it is rebuilt from animatableName2Id by loadChildJson
     * or loadChildFast and also serves as the lock for the name map.
     */
    @JSONField(serialize = false)
    transient private List<AnimatableState> animatableStates = new ArrayList<>();

    /**
     * Per-key cache of parsed property objects; not serialized, and filled lazily from name2value
     * by getStaticObjectProperty.
     */
    @JSONField(serialize = false)
    public transient Map<String, Object> key2staticObj = new HashMap<>();

    /**
     * Persisted name to child id map; it decides which children get loaded and is the only child
     * data that equals and hashCode look at.
     */
    public Map<String, Long> animatableName2Id = new HashMap<>();
    /**
     * Registers a child under name, replacing whatever the name pointed to: every listed state
     * whose id equals the old id is dropped, then the new state is appended and the name
     * re-pointed to its id. Marks this state modified even when nothing changed.
     */
    @Override
    public void addAnimatableState(String name,AnimatableState animatableState){
        synchronized (animatableStates) {
            //check old name
            final Long foundid = animatableName2Id.get(name);
            if (foundid != null) {
                //remove old state
                ListUtils.removeMatching(animatableStates, new Predicate<Boolean, AnimatableState>() {
                    @Override
                    public Boolean Func1(AnimatableState v1) {
                        return (v1.getId() == foundid);
                    }
                });
            }

            animatableStates.add(animatableState);
            animatableName2Id.put(name, animatableState.getId());
        }
        setModified(true);
    }
    public void addAnimatableState(String name, AnimatableValue<?, ?> value){
        addAnimatableState(name,value.getState());
    }

    /**
     * Drops the first list element equal to animatableState and unmaps name independently, so the
     * name is unmapped even when the state was not in the list; always marks modified.
     */
    @Override
    public void removeAnimatableState(String name,AnimatableState animatableState){
       synchronized (animatableStates) {
           int i = animatableStates.indexOf(animatableState);
           if (i >= 0) {
               animatableStates.remove(i);
           }
           animatableName2Id.remove(name);
       }
        setModified(true);
    }
    public void removeAnimatableState(String name, AnimatableValue<?, ?> value){
        removeAnimatableState(name,value.getState());
    }

    /**
     * Succeeds only when the state is in the list (by equals) and its id also appears as a value
     * in animatableName2Id; each failing check logs its own error.
     */
    public boolean findAnimateState(AnimatableState animatableState) {
        synchronized (animatableStates) {
            //check state in states
            int idx = animatableStates.indexOf(animatableState);
            if (idx < 0) {
                AppLogger.error(TAG, "failed to find state in statelist");
                return false;
            }

            Set<Map.Entry<String, Long>> es = animatableName2Id.entrySet();
            for (Map.Entry<String, Long> e : es) {
                if (e.getValue() == animatableState.getId()) {
                    return true;
                }
            }
        }
        AppLogger.error(TAG,"failed to find id in name2id state");
        return false;
    }

    /**
     * Any state that is not an AnimatableState reports false.
     */
    @Override
    public boolean containState(BaseState animatableState) {
        if(animatableState instanceof AnimatableState){
            return findAnimateState((AnimatableState) animatableState);
        }
       return false;
    }

    /**
     * Returns null quietly for an unknown name, but logs an error when the name maps to an id that
     * no listed child carries, as after a load that skipped that child.
     */
    @Override
    public AnimatableState findAnimatableState(String key){
        synchronized (animatableStates) {
            Long id = animatableName2Id.get(key);
            if (id != null) {
                for (AnimatableState animatableState : animatableStates) {
                    if (animatableState.getId() == id.longValue()) {
                        return animatableState;
                    }
                }
            }
            else{
                return null;
            }

            AppLogger.error(TAG, "failed to find animatablestate for name:%s", key);
            return null;
        }
    }

    /**
     * Reverse lookup by a linear scan of the name map; if several names share the id, whichever
     * one HashMap iteration meets first is returned, and null means unnamed.
     */
    @Override
    public String getAnimatableStateName(AnimatableState animatableState) {
        synchronized (animatableStates){
            Set<Map.Entry<String, Long>> es = animatableName2Id.entrySet();
            for (Map.Entry<String, Long> e : es) {
                if (e.getValue() == animatableState.id) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Copies the list under the lock and writes outside it, so storage calls never hold the lock.
     * A child is written when modified or when saveAll is set, and its flag is reset before the
     * write. Nested containers are recursed into whether or not their parent was written, since
     * their own children may be modified.
     */
    @Override
    public void saveChildJson(ILayerStorage storage, boolean saveAll) {

        List<AnimatableState> animatableStates1 = null;
        synchronized (animatableStates) {
            if (animatableStates.size() > 0) {
                animatableStates1 = new ArrayList<>(animatableStates);
            }
        }

        if(animatableStates1!=null&&animatableStates1.size()>0){
            for(AnimatableState animatableState:animatableStates1){
                if(animatableState==null){
                    continue;
                }

                if(animatableState.isModified()||saveAll){
                    animatableState.resetModified();
                    storage.putJsonState(animatableState);
                }

                if(animatableState instanceof IPersitContainer){
                    ((IPersitContainer) animatableState).saveChildJson(storage,saveAll);
                }
            }
        }

        // Clears the flag set by onPrepareSave once this save pass is done.
        alreadyCallOnPrepareSave=false;
    }
    /**
     * Same pass as saveChildJson, but children are written through putFastState.
     */
    @Override
    public void saveChildFast(ILayerStorage storage,boolean saveAll) {

        List<AnimatableState> animatableStates1 = null;
        synchronized (animatableStates) {
            if (animatableStates.size() > 0) {
                animatableStates1 = new ArrayList<>(animatableStates);
            }
        }

        if(animatableStates1 !=null&& animatableStates1.size()>0){
            for(AnimatableState animatableState:animatableStates1){
                if(animatableState==null){
                    continue;
                }

                if(animatableState.isModified()||saveAll){
                    animatableState.resetModified();
                    storage.putFastState(animatableState);
                }

                if(animatableState instanceof IPersitContainer){
                    ((IPersitContainer) animatableState).saveChildFast(storage,saveAll);
                }
            }
        }

        alreadyCallOnPrepareSave=false;
    }

    /**
     * Must run before a JSON save so that id2clstype matches the current children; without it
     * loadChildJson cannot resolve a child's class.
     */
    @Override
    public void onPrepareSave() {
        super.onPrepareSave();
        alreadyCallOnPrepareSave=true;
        buildId2Class();
    }

    @JSONField(serialize = false)
    transient boolean alreadyCallOnPrepareSave = false;
    /**
     * Rebuilds the map from scratch, so ids of removed children disappear. Null entries and
     * children whose short name is empty are left out, and a later loadChildJson skips those
     * children.
     */
    public void buildId2Class() {
        synchronized (animatableStates) {
            id2clstype.clear();

            //update id2clstype
            if (animatableStates.size() > 0) {
                for (AnimatableState animatableState : animatableStates) {
                    if(animatableState==null){
                        AppLogger.error(TAG,"has null animatestates");
                        continue;
                    }
                    final String shortName = AnimateStateUtils.getShortNameOf(animatableState);
                    if(shortName.length()>0){
                        id2clstype.put(animatableState.id,shortName);
                    }
                }
            }
        }
    }

    /**
     * With no names mapped it returns at once and leaves the current list untouched. Otherwise the
     * list is cleared and refilled with one child per id in animatableName2Id, each parsed with
     * the type found through id2clstype. A missing short name, an unknown type or a failed read
     * skips that id, so the list can end up shorter than the map.
     */
    @Override
    public void loadChildJson(ILayerStorage storage) {
        if(animatableName2Id
                .size()<=0){
            return;
        }

        List<AnimatableState> animatableStateList = new ArrayList<>(animatableName2Id.size());
        synchronized (animatableStates){
            if(animatableStates!=null) {
                animatableStates.clear();
            }
            else{
                animatableStates = new ArrayList<>();
            }

            Collection<Long> values = animatableName2Id.values();
            for(Long id:values){
                final String shortNameId = id2clstype.get(id);
                if(TextUtils.isEmpty(shortNameId)){
                    AppLogger.error(TAG,"shortname is null for id:"+id);
                    continue;
                }
                // A null type skips the id without logging.
                final Type type = AnimateStateUtils.getTypeByShortName(shortNameId);
                if(type==null){
                    continue;
                }

                AnimatableState childState = storage.getJsonValue(id,type);
                if(childState!=null){
                    animatableStates.add(childState);
                }
                else{
                    AppLogger.error(TAG,"failed to load animatable state:%d of layer id:%d",id,getId());
                }
            }

            // The snapshot is taken while still locked, so the grandchild loading below runs on a
            // stable copy without holding the lock.
            animatableStateList.addAll(animatableStates);
        }//end sync

        //load child's child...
        for(AnimatableState childState:animatableStateList){
            if(childState==null||(!(childState instanceof IPersitContainer))){
                continue;
            }

            ((IPersitContainer) childState).loadChildJson(storage);
        }//end for child loop
    }

    /**
     * Like loadChildJson, but the fast store is read by id alone, so id2clstype is not consulted.
     */
    @Override
    public void loadChildFast(ILayerStorage storage) {

        if(animatableName2Id
                .size()<=0){
            return;
        }

        List<AnimatableState> animatableStateList = new ArrayList<>(animatableName2Id.size());
        synchronized (animatableStates){
            if(animatableStates!=null) {
                animatableStates.clear();
            }
            else{
                animatableStates = new ArrayList<>();
            }

            Collection<Long> values = animatableName2Id.values();
            for(Long id:values){
                AnimatableState childState = storage.getFastValue(id);
                if(childState!=null){
                    animatableStates.add(childState);
                }
                else{
                    AppLogger.error(TAG, "failed to load animatable state:%d of layer id:%d", id,getId());
                }
            }

            animatableStateList.addAll(animatableStates);
        }//end sync

        //load child's child...
        for(AnimatableState childState:animatableStateList){
            if(childState==null||(!(childState instanceof IPersitContainer))){
                continue;
            }

            ((IPersitContainer) childState).loadChildFast(storage);
        }//end for child loop
    }

    /**
     * Copies the string property map but not key2staticObj, which ret refills from name2value when
     * read. Each named child is copied into a new plain AnimatableState through copyTo with false
     * and added to ret under the same name; unnamed children are logged and left out. Children ret
     * already holds stay, unless a copied child takes their name and replaces them through
     * addAnimatableState.
     */
    public void copyTo(BaseAnimatablesState ret, boolean newId) {
        super.copyTo(ret, newId);

        ret.name2value.clear();
        ret.name2value.putAll(name2value);

        if(animatableStates !=null&& animatableStates.size()>0) {

            synchronized (animatableStates) {
                for (AnimatableState animatableState : animatableStates) {
                    String name = getAnimatableStateName(animatableState);
                    if (name != null) {
                        final AnimatableState animatableState1 = new AnimatableState();
                        animatableState.copyTo(animatableState1, false);
                        ret.addAnimatableState(name, animatableState1);
                    } else {
                        AppLogger.error(TAG, "name is null for copy animatable obj");
                    }
                }
            }
        }
    }

    /**
     * Beyond super, compares only the name-to-id map and the string properties, not the child
     * objects or id2clstype; a null name2value here equals only a null one on the other side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseAnimatablesState)) return false;
        if (!super.equals(o)) return false;
        BaseAnimatablesState that = (BaseAnimatablesState) o;
        if(!MapUtils.mapsEqual(animatableName2Id,that.animatableName2Id)){
            return false;
        }
        if (name2value != null) {
            return MapUtils.mapsEqual(name2value,that.name2value);
        } else return that.name2value == null;
    }

    /**
     * name2value is left out of the hash, though equals still tells such objects apart.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ((animatableName2Id != null) ? animatableName2Id.hashCode() : 0);
        return result;
    }

    /**
     * Updates the object cache first and returns false when the new value equals the cached one.
     * Otherwise a String is stored as it is and any other value as fastjson text. The call below
     * resolves to the private String overload, because that overload is more specific, and does
     * not recurse into this method. Example: storing Integer 4 over a cached 3 writes "4" and
     * returns true. An empty key is cached before the overload rejects it.
     */
    public synchronized <T> boolean addStaticProperty(String key,T value){
        Object oldObj = key2staticObj.put(key, value);
        if(Objects.equals(oldObj,value)){
            return false;
        }

        String json;
        if(value instanceof String){
            json = (String)value;
        }else {
            json = JSON.toJSONString(value);
        }

        return addStaticProperty(key,json);
    }

    /**
     * Rejects an empty name, returns false when the stored text is already equal, and creates the
     * map if it is null; only a real change marks the state modified.
     */
    private synchronized boolean addStaticProperty(String name, String value){
        if(TextUtils.isEmpty(name)){
            AppLogger.error(TAG,"static properties name is empty on add");
            return false;
        }
        if(name2value!=null){
            String oldStr = name2value.get(name);
            if(TextUtils.equals(oldStr,value)){
                return false;//no change
            }
        }
        else{
            name2value = new HashMap<>();
        }
        name2value.put(name,value);
        setModified(true);
        return true;
    }

    /**
     * A cached object is returned as it is, whatever clazz asks for, and the cast to T is
     * unchecked, so a wrong type fails at the caller. On a miss, String.class gets the raw text
     * and other classes are parsed with fastjson. A parse exception is logged and null is
     * returned, and only non-null results are cached.
     */
    public synchronized <T> T getStaticObjectProperty(String key,Class<?> clazz){
        Object value = key2staticObj.get(key);
        if(value!=null){
            return (T) value;
        }

        String strValue = getStaticProperty(key);
        try {
            if(clazz.equals(String.class)){
                value = strValue;
            }
            else{
                value = JSON.parseObject(strValue,clazz);
            }

            if(value!=null){
                key2staticObj.put(key,value);
            }
        } catch (Exception e) {
            AppLogger.error(TAG,"exception on parse value for key:%s",key);
            AppLogger.exception(TAG,e);
        }
        return (T)value;
    }

    /**
     * Returns null for an empty name or an absent key.
     */
    private synchronized String getStaticProperty(String name){
        if(TextUtils.isEmpty(name)){
            AppLogger.error(TAG,"static properties name is empty on get");
            return null;
        }
        if(name2value==null){
            name2value = new HashMap<>();
        }
        String value = name2value.get(name);
        if(value!=null){
            return value;
        }
        return null;
    }

    /**
     * Clears both the text and the cached object, and marks the state modified even if the name
     * was absent.
     */
    public synchronized void removeStaticProperty(String name){
        if(TextUtils.isEmpty(name)){
            AppLogger.error(TAG,"static properties name is empty on remove");
            return ;
        }
        if(name2value==null){
            name2value = new HashMap<>();
        }
        name2value.remove(name);
        key2staticObj.remove(name);
        setModified(true);
    }

    /**
     * Checks the persisted text map only, so a key held only in the object cache counts as absent.
     */
    public synchronized boolean containStaticProperty(String name){
        return name2value.containsKey(name);
    }

    public BaseAnimatablesState(){

    }
}
