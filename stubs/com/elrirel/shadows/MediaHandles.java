/*
 * Part of the stand-in for the app's native library (see ShadowNativeMethods): the handles that its
 * video and audio members hand out. A handle is a number standing for a Java object here, as it
 * stands for a native pointer in the library; 0 means "not opened".
 */
package com.elrirel.shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class MediaHandles {
    private static final AtomicLong next = new AtomicLong(0x10000);
    private static final Map<Long, Object> open = new ConcurrentHashMap<>();

    private MediaHandles() {
    }

    static long add(Object o) {
        if (o == null) return 0;
        long h = next.incrementAndGet();
        open.put(h, o);
        return h;
    }

    /** The object of a handle when it is of the given type, else null. */
    static <T> T get(long handle, Class<T> type) {
        Object o = open.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    static <T> T remove(long handle, Class<T> type) {
        T o = get(handle, type);
        if (o != null) open.remove(handle);
        return o;
    }
}
