/*
 * Pairs a value with its last refresh time, and needRefresh returns true once maxTime milliseconds
 * have passed, fifteen minutes by default.
 */
package com.elrirel.data

class RefreshItem<T> {
    var data:T?=null
    var refreshDate: Long=0

    fun needRefresh(maxTime: Int=15*60*1000)=System.currentTimeMillis()-refreshDate>=maxTime
}
