/*
 * Keeps a process-wide, size-bounded map of arbitrary objects, with a parallel map that holds an
 * ExpiringEntry for each key recording its lifetime and last access. Reads refresh the access
 * time, so expiry slides with use, while writes replace the lifetime. When a write pushes the
 * count above maxEntries, expired keys are dropped first and then the least recently accessed
 * ones, and each evicted value that is a Disposable has dispose() called. Every public method
 * locks on the instance, so the two maps change together.
 */
package app.cache2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.AppUtils;
import app.async.Disposable;

public class CacheManager {
    /**
     * Expires once durationMs has passed since lastAccess; for example, a 10000 ms entry created
     * at time 1000 counts as expired from time 11000 on, because the test uses <=.
     */
    public static class ExpiringEntry {
        public long durationMs;
        public long lastAccess;
        public ExpiringEntry(long duration) {
            durationMs = duration;
            lastAccess = System.currentTimeMillis();
        }
        public boolean isExpired() {
            return lastAccess + durationMs <= System.currentTimeMillis();
        }
    }
    
    public final Map<String,Object> values = new HashMap<>();
    public final Map<String, ExpiringEntry> timestamps = new HashMap<String, ExpiringEntry>();
    public static CacheManager instance = new CacheManager();
    
    /**
     * Read on each put, so the static block's choice (40 on high-memory devices, 20 otherwise)
     * applies to every eviction.
     */
    public static int maxEntries = 20;
    static {
        if (AppUtils.isHighMemoryDevice()) {
            maxEntries = 40;
        }
        else {
            maxEntries = 20;
        }
    }
    
    public static CacheManager getInstance() {
        return instance;
    }

    public synchronized <T> T get( String key) {
        T o = (T)values.get( key);
        if (o != null) {
            ExpiringEntry e = timestamps.get(key);
            if (e != null) {
                e.lastAccess = System.currentTimeMillis();
            }
            else {
                // A value that has no timestamp gets a fresh 10-second lifetime, so it can still
                // expire later.
                timestamps.put( key, new ExpiringEntry(10*1000));
            }
        }
        return o;
    }

    public synchronized <T> T remove(String key) {
        T o = (T) values.remove(key);
        if (o != null) {
            timestamps.remove(key);
        }
        return o;
    }
    
    public synchronized Object put(String key, Object value) {
        // The default lifetime is 10 seconds.
        return putWithExpiry(key, value, 10);
    }

    // When over capacity, drops expired entries first, then the least recently accessed ones.
    public synchronized Object putWithExpiry( String key, Object value, long seconds) {
        Object o = values.put( key, value);
        // Writing an existing key resets both its lifetime and its access time; the replaced value
        // is returned to the caller.
        timestamps.put( key, new ExpiringEntry(seconds * 1000));
        if (values.size() > maxEntries) {
            evictExpired();
            if (values.size() > maxEntries) {
                List<Map.Entry<String,ExpiringEntry>> entries = new ArrayList<>(timestamps.entrySet());
                Collections.sort(entries, new Comparator<Map.Entry<String,ExpiringEntry>>() {
                    @Override
                    public int compare(Map.Entry<String,ExpiringEntry> o1, Map.Entry<String,ExpiringEntry> o2) {
                        return Long.compare(o1.getValue().lastAccess, o2.getValue().lastAccess);
                    }
                });
                // Example: with maxEntries 20 and 22 entries left after expired ones are gone,
                // purge is 2 and the two entries with the smallest lastAccess are removed; the
                // entry just written has the newest time, so it survives.
                int purge = values.size() - maxEntries;
                for (int i = 0; i < purge; i++) {
                    String k = entries.get(i).getKey();
                    Object vv = values.remove(k);
                    if (vv != null && (vv instanceof Disposable)) {
                        ((Disposable) vv).dispose();
                    }
                    timestamps.remove(k);
                }
            }
        }
        return o;
    }
    
    public synchronized int evictExpired() {
        Set<Map.Entry<String,ExpiringEntry>> entries = timestamps.entrySet();
        
        if (entries != null) {
            // Keys are collected first and removed afterwards, because removing from the maps
            // while iterating the entry set without the iterator would throw
            // ConcurrentModificationException.
            List<String> expiredKeys = new ArrayList();
            for(Iterator<Map.Entry<String,ExpiringEntry>> iterator = entries.iterator(); iterator.hasNext(); ){
                Map.Entry<String,ExpiringEntry> entry = iterator.next();
                if (entry.getValue().isExpired()) {
                    expiredKeys.add(entry.getKey());
                }
            }
            
            for(String k : expiredKeys) {
                timestamps.remove(k);
                Object vv = values.remove(k);
                if (vv != null && (vv instanceof Disposable)) {
                    ((Disposable) vv).dispose();
                }
            }
            
            return expiredKeys.size();
        }
        return 0;
    }
}
