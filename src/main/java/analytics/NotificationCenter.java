/*
 * Provides two publish/subscribe channels. Named observers register under a subject string in the
 * singleton's observers map, and dispatch hands a snapshot of that subject's list to
 * ThreadPools.runOnUiThread, one call per listener. Object observers live in the static
 * ObserverHub, keyed by ObjectKey so that equal objects share observers. postObjectChange calls
 * the hub directly, on the caller's thread and under the hub's lock. The hub also registers itself
 * as a named observer of "kSystemObjectChange", so posts to that subject reach object observers
 * through dispatch.
 */
package analytics;

import androidx.annotation.CheckResult;

import app.callback.ActionCallback;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotificationCenter {

    public interface  NamedObserver{
        public void onNotification(String subject, Map<String,Object> value);
    }
    public interface  ObjectObserver{
        public void onObjectNotification(Object obj, Map<String,Object> params);
    }

    /**
     * Volatile so that a thread reading a non-null reference in getInstance sees a fully
     * constructed instance.
     */
    public static volatile NotificationCenter sharedInstance;

    /**
     * Double-checked locking: the volatile field is read into a local, and the lock is taken only
     * while no instance exists, so at most one instance is created.
     */
    public static NotificationCenter getInstance(){
        NotificationCenter localInstance = sharedInstance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = sharedInstance;
                if (localInstance == null) {
                    sharedInstance = localInstance = new NotificationCenter();

                }
            }
        }
        return localInstance;
    }

    /**
     * Maps subject to its observer list. The map is guarded by its own monitor and each list by
     * the list's monitor; callers take the map lock first.
     */
    public final HashMap<String, ArrayList<NamedObserver>> observers = new HashMap<String, ArrayList<NamedObserver>>();


    /**
     * Created during class initialization; its constructor calls observe, which creates the
     * singleton through getInstance.
     */
    public static ObserverHub hub = new ObserverHub();


    //use this method if you would like to be notified when a object has changed. The object has to be delivered through the same method.
    public static ObjectObserver observeObject(Object filter, final ObjectObserver listener )
    {
        // The listener is returned so the caller can later pass it to removeObjectObserver.
        hub.addObserver(filter,listener);
        return listener;
    }


    //// Observers based on strings. Use this method if you want to be notified of a change by a particular subject

    // don't use a weak reference, it can cost you dearly. At the first tick, poof, your object is gone!
    @CheckResult
    public static Object observe(String notification, NamedObserver listener) {
            // The returned Subscription is the token that unsubscribe accepts.
            return getInstance().register(listener, notification);

    }


    /**
     * Drops every observer registered for targets equal to obj.
     */
    public static void stopObservingObject(Object obj){
        hub.removeObject(obj);
    }


    /**
     * The object travels under "obj" with no "params" entry, so observers receive null params.
     */
    public static void postObjectChange(Object obj){
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("obj",obj);
        hub.onNotification(null,params);
    }

    /**
     * The caller's map is nested under "params" and reaches observers unchanged as their second
     * argument.
     */
    public static void postObjectChangeWithParams(Object obj, Map<String,Object> params){
        HashMap<String,Object> wrappedparams = new HashMap<String, Object>();
        wrappedparams.put("obj",obj);
        wrappedparams.put("params",params);
        hub.onNotification(null,wrappedparams);
    }



    /**
     * The value is wrapped under the single key "value".
     */
    public static void postValue( String notification, Object value){
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("value",value);
        getInstance().dispatch(notification,params);
    }

    /** Posts an error under its subject (e.g. "ENOSPC"); observers get the message as "value". */
    public static void reportError(String subject, String message) {
        postValue(subject, message);
    }

    /**
     * The caller's map is delivered as is, without wrapping.
     */
    public static void postNotification(String notification, Map<String, Object> values) {
        getInstance().dispatch(notification,values);
    }



    /**
     * Removes the observer from every subject it joined.
     */
    public static void removeObserver(NamedObserver observer) {
        getInstance().unregister(observer);
    }

    public static void removeObjectObserver(ObjectObserver observer) {
        hub.removeObserver(observer);
    }


    /**
     * Any argument other than a Subscription, including null, is ignored.
     */
    public static void unsubscribe(Object leatheryBag){
        if(leatheryBag==null){
            return;
        }

        if(leatheryBag instanceof Subscription) {
            Subscription subscription = (Subscription) leatheryBag;
            // The Subscription's observer is passed as the element to remove, so only that
            // listener leaves the subject. A null observer would make remove drop the whole
            // subject.
            getInstance().remove(subscription.name, subscription.observer);
        }
    }


    /**
     * A subject with no registered list, or with an emptied list, returns without posting
     * anything.
     */
    public void dispatch(String subject, final Map<String, Object> value) {
        ArrayList<NamedObserver> listeners_copy;
        synchronized(observers){
            final ArrayList<NamedObserver> listeners = observers.get(subject);
           if(listeners  != null) {
               // The copy is taken under the map lock, so listeners added or removed after this
               // point do not affect this round of delivery.
               listeners_copy = new ArrayList<NamedObserver>(listeners);
           }else{
               listeners_copy = null;
           }
        }

        if(listeners_copy==null || listeners_copy.size() <= 0)
        {
            return;
        }
                synchronized (listeners_copy) {
                    for (final NamedObserver listener : listeners_copy) {
                        // Each listener call is posted separately. The value map is shared by all
                        // listeners and is not copied.
                        ThreadPools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNotification(subject, value);
                            }
                        });
                    }
                }
    }



    //Observers for specific events
    public Subscription register(NamedObserver listener, String  subject){
        ArrayList<NamedObserver> listeners;

        // A list created here is filled before the lock is released. An existing list is updated
        // under its own lock while the map lock is still held.
        synchronized(observers){
             // Registering a listener already in the list adds nothing, but a new Subscription is
             // still returned, so duplicates need only one removal.
             listeners = this.observers.get(subject);
            if(listeners==null) {
                observers.put(subject, listeners = new ArrayList<NamedObserver>());
                listeners.add(listener);
                return new Subscription(subject,listener);
            }

        synchronized(listeners) {
            if(listeners.contains(listener))
            {
                return new Subscription(subject,listener);
            }else {
                listeners.add(listener);
                return new Subscription(subject,listener);
            }
        }
        }

    }



    /**
     * Lists left empty stay in the map; a later dispatch on that subject copies the empty list and
     * returns at the size check.
     */
    public void unregister(NamedObserver listener){
       synchronized (observers) {
           for (Map.Entry<String,ArrayList<NamedObserver>> entry : observers.entrySet()) {
               ArrayList<NamedObserver> value = entry.getValue();
               synchronized (value) {
                   value.remove(listener);
               }
           }

       }
    }


    /**
     * A null second argument removes the subject's whole list; otherwise only matching elements
     * are removed.
     */
    public void remove(String subject, Object leatheryBag){
     synchronized (observers) {
         if (leatheryBag == null) {
             observers.remove(subject);
         } else {
             ArrayList<NamedObserver> listeners = observers.get(subject);
             if (listeners != null) {
                 synchronized (listeners) {
                     listeners.remove(leatheryBag);
                 }
             }
         }
     }
    }




    /**
     * Pairs a subject with one observer so that unsubscribe can remove exactly that registration.
     */
    public static class Subscription{
        public   String name;
        public NamedObserver observer;

        public Subscription(String name, NamedObserver observer) {
            this.name = name;
            this.observer = observer;
        }
    }



    /**
     * Wraps a target so map lookups use the target's own equals and hashCode. Two distinct but
     * equal objects, such as two String instances holding "a", therefore share one observer list.
     */
    public  static class ObjectKey{
        public final Object target;
        public ObjectKey(Object target){
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ObjectKey)) return false;
            ObjectKey objectKey = (ObjectKey) o;
            return Objects.equals(target, objectKey.target);
        }

        @Override
        public int hashCode() {
            // A null target hashes to 0, which matches Objects.equals treating two nulls as equal.
            return target != null ? target.hashCode() : 0;
        }
    }


    /**
     * Delivers object change notifications to the observers registered for that object.
     */
public static class ObserverHub implements NamedObserver {
    /**
     * Target key to its observers, with the reverse index in keysByListener. Both maps are changed
     * only while holding the hub's monitor.
     */
    public Map<ObjectKey, List<ObjectObserver>> listenersByKey = new HashMap<ObjectKey, List<ObjectObserver>>();
    /**
     * Holds one key per observer. Adding the same observer for a second target overwrites this
     * entry, while the observer stays in the first target's list.
     */
    public Map<ObjectObserver, ObjectKey> keysByListener = new HashMap<ObjectObserver, ObjectKey>();
    private static final String TAG = "NotificationCenter";

    public ObserverHub(){
        NotificationCenter.observe("kSystemObjectChange", this);
    }

@Override
@SuppressWarnings("unchecked")
public void onNotification(String subject, Map<String, Object> notificationValue) {
    if(notificationValue==null){
        AppLogger.error(TAG,"value is null for onobjectlist");
        return;
    }
    // Notifications without "obj" are logged and dropped, because there is no target to look up.
    final Object target = notificationValue.get("obj");
    if(target == null){
        AppLogger.error(TAG,"failed to find object filter for onobjectlist");
        return;
    }

    final Map<String,Object> params = (Map<String, Object>) notificationValue.get("params");

    // Observers run synchronously on the calling thread while the hub lock is held.
    synchronized (this) {
        final ObjectKey key = new ObjectKey(target);
        List<ObjectObserver> objectObservers = listenersByKey.get(key);
        if(objectObservers!=null && objectObservers.size()>0) {
            ListUtils.forEach(objectObservers, new ActionCallback<ObjectObserver>() {
                @Override
                public void doAction(final ObjectObserver observer) {
                    // An exception from one observer is logged here instead of leaving the
                    // callback.
                    try{
                        observer.onObjectNotification(target, params);
                    }catch (Exception e){
                        AppLogger.error(TAG,e);
                    }
                }
            });
        }
    }
}


public void addObserver(Object target, ObjectObserver observer){
    synchronized (this){
        final ObjectKey key = new ObjectKey(target);
        List<ObjectObserver> objectObservers = listenersByKey.get(key);
        if(objectObservers==null) {
            // A new list is created only for the first observer of a target.
            listenersByKey.put(key,objectObservers = new ArrayList<>());
            objectObservers.add(observer);
            keysByListener.put(observer,key);
        }else{
            //don't add obse4rver repeatedly
            if(!objectObservers.contains(observer)) {
                // An observer already present for this target is not added twice.
                objectObservers.add(observer);
                keysByListener.put(observer,key);
            }
        }

    }

}

    /**
     * Removing a target also removes the reverse entries of its observers, even for observers that
     * are registered under another target too.
     */
    public void removeObject(Object target){
        synchronized (this){
            ObjectKey key = new ObjectKey(target);
            // Removing from the map and reading the old list in one step means no empty list is
            // left behind.
            List<ObjectObserver> objectObservers = listenersByKey.remove(key);
            if(objectObservers!=null)
                for(ObjectObserver objectObserver:objectObservers)
                    keysByListener.remove(objectObserver);
        }


    }

/**
 * The key found through the reverse index may name only the observer's latest target, so the sweep
 * at the end removes the observer from every other list as well.
 */
public void removeObserver(ObjectObserver listener){
    synchronized (this){
        ObjectKey key = keysByListener.get(listener);
        // Without a reverse entry the method returns at once, and the sweep does not run.
        if(key==null)
        {
            AppLogger.error(TAG,"failed to ObjectWrap for notification");
            return;
        }

        List<ObjectObserver> objectListeners = listenersByKey.get(key);
        if(objectListeners==null || objectListeners.size()<=0){
            AppLogger.error(TAG, " failed to find OnObjectChange list ");
        }else {
            objectListeners.remove(listener);
        }

        // The reverse entry is always removed; the list is dropped once it is empty or missing.
        keysByListener.remove(listener);
        // A list left empty, or a key with no list, is removed so that listenersByKey holds no
        // empty lists.
        if(objectListeners==null || objectListeners.size()==0){
            listenersByKey.remove(key);
        }
        // Removal goes through the iterator, so map entries can be dropped during iteration; a
        // list is removed only when this removal emptied it.
        Iterator<List<ObjectObserver>> it = listenersByKey.values().iterator();
        while(it.hasNext()){
            List<ObjectObserver> others = it.next();
            if(others.remove(listener) && others.isEmpty()) it.remove();
        }

    }

}

}

}
