/*
 * Holds a filter's persisted settings plus a set of named animatable properties. Each property is
 * a PropertyItem keyed by name, and its animatableObjectId points to an AnimatableState kept in a
 * transient id-to-state map. addProperty fills both maps. The load methods rebuild the id map from
 * ILayerStorage after the base class has loaded, and the save methods write back states that
 * changed, or all of them when asked. The mutating, lookup, load and save methods synchronize on
 * the instance.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.AnimatableValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.goods.data.AECommonResource;
import layout.ae.persist.BaseState;
import layout.ae.persist.ILayerStorage;
import layout.ae.persist.IdGenerator;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;

public class FilterState extends BaseAnimatablesState
{
  static final String TAG = "FilterState";
  /**
   * Keyed by property name. Each item's animatableObjectId is the key of its state in
   * id2animatableState, and only this map is kept across serialization; the state map is rebuilt
   * on load.
   */
  public Map<String ,PropertyItem> name2PropertyItem = new HashMap<>();

  /**
   * Transient, so after a load it stays empty until loadChildFast or loadChildJson resolves the
   * ids through the storage.
   */
  protected transient Map<Long,AnimatableState> id2animatableState = new HashMap<>();

  public FilterState()
  {
    super(IdGenerator.nextId());
  }

  /**
   * The marker argument only selects this constructor. Setting fStartTime to 0 moves it off the
   * Double.MIN_VALUE sentinel, so migrateIfNeed will not overwrite the fractional times with the
   * long ones.
   */
  public FilterState(int marker)
  {
    super(IdGenerator.nextId());
    fStartTime = 0;
  }

  /**
   * Reuses the existing PropertyItem for a name and drops its old state from id2animatableState,
   * then points the item at the new value's state id and stores that state. Adding "alpha" twice
   * leaves one item and one state, both from the second value. If the old state is missing, that
   * is only logged.
   */
  public synchronized void addProperty(String name, AnimatableValue animatableValue)
  {
    //replace old animatabstate with a new one
    PropertyItem old = name2PropertyItem.get(name);
    if ( old == null ) {
      old = new PropertyItem(0);
      name2PropertyItem.put(name,old);
    } else {
      AnimatableState oldAs = id2animatableState.remove(old.animatableObjectId);
      if ( oldAs == null ) {
        String info = String.format("failed to find animatablestate of id:%d,for name:%s",old.animatableObjectId,old.name);
        AppLogger.error(TAG,info);
      }
    }
    // Type, id and name are set on both paths, so an item just made with PropertyItem(0) ends up
    // filled in too.
    old.propertyType = PropertyItem.animatable2type(animatableValue);
    old.animatableObjectId = animatableValue.getStateId();
    old.name = name;

    id2animatableState.put(old.animatableObjectId, animatableValue.getState() );
    this.setModified(true);
  }

  /**
   * clone builds its copy through this factory, so a subclass that overrides it gets its own type
   * back from the inherited clone.
   */
  public FilterState createState() {
    return new FilterState();
  }

  /**
   * Compares the base state, the long start and end times, the frame rate within 0.1 (30.0 and
   * 30.05 count as equal), and the items by name. fStartTime, fEndTime, filterCreator and the
   * state map are not compared. filterResource is compared only when both sides have one. Each
   * mismatch is logged before returning false.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ( !(o instanceof FilterState) ) return false;
    if (!super.equals(o)) return false;

    FilterState that = (FilterState) o;

    if ( startTime != that.startTime ) {
      AppLogger.error(TAG,"start frame not equal");
      return false;
    }

    if (endTime != that.endTime) {
      AppLogger.error(TAG,"end frame not equal");
      return false;
    }

    if ( Math.abs(that.currentFPS-currentFPS) > 0.1) {
      AppLogger.error(TAG,"currentfps not equal");
      return false;
    }

    if(name2PropertyItem != null ? !name2PropertyItem.equals(that.name2PropertyItem) : that.name2PropertyItem != null) {
      AppLogger.error(TAG,"name2PropertyItem not equal");
      return false;
    }

    if ( filterResource != null && that.filterResource != null )
      return filterResource.equals(that.filterResource);

    return true;
  }

  public synchronized PropertyItem findPropertyItemByName(String name) {
    return name2PropertyItem.get(name);
  }
  public synchronized AnimatableState findStateById(long id) {
    return id2animatableState.get(id);
  }

  /**
   * Copies the values under the lock into a new list; later changes to the map do not show in it.
   */
  public synchronized List<PropertyItem> getAllPropertyItem()
  {
    return new ArrayList<>(name2PropertyItem.values() );
  }
  /**
   * Folds each long time into an int by XOR of its high and low 32 bits, and also mixes in
   * name2value from the base class. currentFPS is left out, so states that equals accepts within
   * the 0.1 tolerance still hash alike.
   */
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (int) (startTime ^ (startTime >>> 32));
    result = 31 * result + (int) (endTime ^ (endTime >>> 32));

    result = 31 * result + (name2PropertyItem != null ? name2PropertyItem.hashCode() : 0);
    result = 31 * result + (name2value != null ? name2value.hashCode() : 0);
    return result;
  }

  /**
   * Runs the base load first, migrates the times, then looks up each item's state by id in the
   * storage's fast values. An id the storage cannot resolve is logged and skipped, leaving that
   * property without a state. With no items the method returns before clearing, so the id map is
   * left as it was.
   */
  @Override
  public synchronized void loadChildFast(ILayerStorage layerStorage)
  {
    super.loadChildFast(layerStorage);

    migrateIfNeed();

    if ( id2animatableState == null )
      id2animatableState = new HashMap<>();
    if ( name2PropertyItem == null || name2PropertyItem.size() <= 0)
      return;

    id2animatableState.clear();

    for( PropertyItem propertyItem: name2PropertyItem.values() ) {
      propertyItem.migrateIfNeed();

      AnimatableState animatableState = (AnimatableState) layerStorage.getFastValue(propertyItem.animatableObjectId);

      if ( animatableState == null) {
        String info = String.format("failed to load propertystate of id:%d for name:%s",propertyItem.animatableObjectId,propertyItem.name);
        AppLogger.error(TAG,info);
        continue;
      }
      id2animatableState.put(propertyItem.animatableObjectId,animatableState);
    }
  }
  /**
   * Same flow as loadChildFast, but each state is read as JSON using the type its PropertyItem
   * reports, and PropertyItem.migrateIfNeed is not called here.
   */
  @Override
  public synchronized void loadChildJson(ILayerStorage layerStorage)
  {
    super.loadChildJson(layerStorage);
    migrateIfNeed();

    if ( id2animatableState == null )
      id2animatableState = new HashMap<>();
    if ( name2PropertyItem == null || name2PropertyItem.size() <= 0)
      return;

    id2animatableState.clear();

    for ( PropertyItem propertyItem : name2PropertyItem.values() ){
      AnimatableState state =(AnimatableState) layerStorage.getJsonValue(propertyItem.animatableObjectId, propertyItem.getJsonTypeOfAnimateState());
      if ( state == null ) {
        String info = String.format("failed to load propertystate of id:%d for name:%s",propertyItem.animatableObjectId,propertyItem.name);
        AppLogger.error(TAG,info);
        continue;
      }
      id2animatableState.put(propertyItem.animatableObjectId,state);
    }
  }

  @Version(35) public AECommonResource filterResource;

  @Version(4) public long startTime; // keyframe of timeline
  @Version(4) public long endTime;
  @Version(4) public float currentFPS;
  @Version(4) public String filterCreator;

  /**
   * Double.MIN_VALUE is the smallest positive double and serves as the "not yet set" mark that
   * migrateIfNeed checks.
   */
  @Version(41) public double fStartTime = Double.MIN_VALUE;
  @Version(41) public double fEndTime;

  /**
   * Copies the long times into the double fields once while the sentinel is present, and marks
   * this state modified. For example, startTime 12 and endTime 48 become fStartTime 12.0 and
   * fEndTime 48.0.
   */
  public void migrateIfNeed()
  {
    if (fStartTime == Double.MIN_VALUE ) {
      this.fStartTime = this.startTime;
      this.fEndTime = this.endTime;
      setModified(true);
    }
  }

  /**
   * Writes each state that is modified, or every state when shouldSaveAll is true. Each state's
   * modified flag is cleared before it is handed to storage; unchanged states are skipped.
   */
  @Override
  public synchronized void saveChildFast(ILayerStorage layerStorage, boolean shouldSaveAll)
  {
    super.saveChildFast(layerStorage, shouldSaveAll);

    for ( AnimatableState animatableState : id2animatableState.values() ) {
      if ( !animatableState.isModified() && !shouldSaveAll )
        continue;

      animatableState.resetModified();
      layerStorage.putFastState( animatableState);
    }
  }
  /**
   * Same selection as saveChildFast, but writes through the JSON path.
   */
  @Override
  public synchronized void saveChildJson(ILayerStorage layerStorage, boolean shouldSaveAll)
  {
    super.saveChildJson(layerStorage, shouldSaveAll);

    for ( AnimatableState animatableState : id2animatableState.values() ) {
      if ( !animatableState.isModified() && !shouldSaveAll )
        continue;

      animatableState.resetModified();
      layerStorage.putJsonState(animatableState);
    }
  }

  /**
   * Records whether the named property is animated and the frame at which that was set. An unknown
   * name is only logged, yet the state is still marked modified.
   */
  public synchronized void setPropertyAnimated(String name, boolean isAnimated, double targetFrameF)
  {
    PropertyItem property = name2PropertyItem.get(name);
    if ( property != null ) {
      property.isAnimated = isAnimated;
      property.fFrameOfSetAnimated = targetFrameF;
    } else {
      AppLogger.error(TAG,"failed to find property item for name:%s",name);
    }

    setModified(true);
  }

  /**
   * Copies base fields with copyTo(false) and the timing fields by value, while filterResource is
   * shared by reference. Each property whose state is found gets a cloned state and a cloned item.
   * A property with no state is logged and left out of the copy.
   */
  @Override
  public FilterState clone()
  {
    FilterState copy = createState();

    this.copyTo(copy,false);
    copy.startTime = this.startTime;
    copy.endTime = this.endTime;
    copy.currentFPS = this.currentFPS;
    copy.filterCreator = this.filterCreator;
    copy.filterResource = this.filterResource;
    copy.fStartTime = this.fStartTime;
    copy.fEndTime = this.fEndTime;

    for( Map.Entry<String,PropertyItem> entry: name2PropertyItem.entrySet()) {
      AnimatableState animatableState = id2animatableState.get(entry.getValue().animatableObjectId);
      if ( animatableState != null ) {
        BaseState animatableState1 = animatableState.clone();
        PropertyItem propertyItem = entry.getValue().clone();
        // Re-points the cloned item at the cloned state's id, so the copy's two maps refer to each
        // other and not to the original's states.
        propertyItem.animatableObjectId = animatableState1.getId();

        copy.name2PropertyItem.put(entry.getKey(),propertyItem);
        ((Map) copy.id2animatableState).put(propertyItem.animatableObjectId,animatableState1);
      } else {
        AppLogger.error(TAG,"failed to get state for :%s",entry.getKey());
      }
    }

    return copy;
  }
}
