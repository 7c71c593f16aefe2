/*
 * Holds a fetched value together with its last refresh time and a server stamp, and needRefresh
 * reports whether at least maxTime milliseconds have passed since that refresh.
 */
package com.elrirel.data

class CachedHttpData<T> {
    var data:T?=null  //实际的数据
    var refreshDate: Long=0  ///< 最后刷新时间
    var stamp: Long=0   ///< 服务端缓存版本

    fun needRefresh(maxTime: Int=15*60*1000)=System.currentTimeMillis()-refreshDate>=maxTime
}
