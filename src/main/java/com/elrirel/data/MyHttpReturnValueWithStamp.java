/*
 * Reply carrying one value together with the server stamp for it.
 */
package com.elrirel.data;

public class MyHttpReturnValueWithStamp<T> extends TYJsonStatusRes {
    public long stamp;
    public T value;

    /**
     * Sets refreshDate to the current time in milliseconds at the moment of conversion, and keeps
     * the server stamp and the value unchanged.
     */
    public CachedHttpData<T> toCacheData() {
        CachedHttpData<T> obj = new CachedHttpData<T>();
        obj.setRefreshDate(System.currentTimeMillis());
        obj.setStamp(stamp);
        obj.setData(value);
        return obj;
    }
}
