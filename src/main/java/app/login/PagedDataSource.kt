/*
 * Caches lists of resources in pages, first in a weak in-memory map and then as serialized bytes
 * in an on-disk key-value store, with keys scoped per server base URL. loadResList works out which
 * page a requested range falls in and answers from a cached page when it can. It hands a
 * PageLoader a ResListLoadCallback that later stores the fetched page and posts the slice to the
 * main thread, unless the cached slice was already posted. A separate unpaged list per prefix is
 * edited in place by addToResList, removeFromResList and trimResList. Each edit wakes the
 * HideListeners registered for that prefix.
 */
package app.login

import android.content.Context
import androidx.annotation.WorkerThread
import analytics.KeyValueDB
import app.config.MakerHub
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.elrirel.data.MyHttpResList
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYResourceIdentity
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Random
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import layout.ae.goods.modes.ResIdsListCacheItem2
import app.async.HideListener
import app.async.Predicate

open class PagedDataSource {
    private val lock = Any()

    /**
     * Entries may be cleared once their key string is no longer referenced elsewhere, so the copy
     * in dbHelper is the lasting one and getCache falls back to it.
     */
    private val memCache: MutableMap<String, Any?> = Collections.synchronizedMap(WeakHashMap())

    /**pagesize*/
    val pageSize = 60
    /**
     * Age limit passed to needRefresh: 15 * 60 * 1000 ms, which is 15 minutes.
     */
    private val expireMs = 15 * 60 * 1000
    private val listKeySuffix = "_residlist5"

    /**
     * Fetches one whole page starting at from; stamp is the stamp of the cached page, or 0 when
     * there is none.
     */
    interface PageLoader<T> {
        fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<T>>)
    }

    private val listeners = HashMap<String, MutableList<WeakReference<HideListener>>>()
    fun addListener(cacheprefix: String, listener: WeakReference<HideListener>) {
        synchronized(listeners) {
            var l: MutableList<WeakReference<HideListener>>? = null
            if (listeners.get(cacheprefix)?.also { l = it } == null) listeners[cacheprefix] = ArrayList<WeakReference<HideListener>>().also { l = it }
            // Drops references whose listener has been collected before the duplicate check, so
            // the list does not keep growing with dead entries.
            ListUtils.removeWhen(l) { mWeakReference: WeakReference<HideListener> ->
                mWeakReference.get() == null
            }
            //check duplicated or not.
            for (old in l!!) {
                // Duplicates are found by comparing the referents, so two different WeakReference
                // wrappers around the same listener count as one.
                if (old.get() == listener.get()) {
                    return
                }
            }
            l!!.add(listener)
        }
    }

    /**
     * Edits the unpaged list stored under cacheprefix + listKeySuffix, never a page key. Any entry
     * with the same resId is removed first, so an item appears once and moves to the head or the
     * tail. The call returns the new size.
     */
    @WorkerThread
    fun <T : TYResourceIdentity> addToResList(cacheprefix: String, item: T, head:Boolean = true): Int {
        val newItem = item
        synchronized(lock){
            val key = cacheprefix + listKeySuffix
            var list: ResIdsListCacheItem2<T>? = getCache(key)
            if (list == null) {
                list = ResIdsListCacheItem2()
            } else {
                ListUtils.removeWhen(list!!.res) { x: T -> isSameResId(item, x) }
            }
            // Resets the stamp to 0 on every local edit.
            list!!.stamp = 0
            if(head) {
                list!!.res.add(0, newItem)
            }else{
                list!!.res.add(newItem)
            }
            putCache(key, list)

            notifyListeners(cacheprefix)
            return list!!.res.size
        }
    }


    /**
     * Serialization runs before the lock is taken. If it throws, the failure is only logged, and
     * neither memory nor disk is updated.
     */
    open fun <T> putCache(k: String, obj: T) {
        var key:String? = null
        try {
            key = buildKey(k)

            val b = ObjectSerializer.serialize(obj)
            synchronized(lock) {
                memCache[key] = obj
                if(dbHelper != null) {
                    dbHelper!!.putBytes(key, b)
                }
            }

        } catch (e: Exception) {
            AppLogger.error(ResListUtils.getTag(), "failed to insert key:" + k)
        }
    }

    fun getContext():Context{
        return MakerHub.getApplication()
    }

    /**
     * The result and any error always reach the caller through ThreadPools.postOnMain. With a
     * cached page and no forced reload, the cached slice is posted at once, and the network is
     * asked again only when the page is stale. With a forced reload, the cached slice waits and is
     * used only if the fetch fails.
     */
    @WorkerThread
    fun <T : TYResourceIdentity> loadResList(cacheprefix: String,
                                             forceReload: Boolean,
                                             from: Int,
                                             count: Int,
                                             onNetworkLoad: PageLoader<T>?,
                                             onFinsh: ActionCallback<List<T>>,
                                             onError: ActionCallback<TYJsonStatusRes>,
                                             itemFunc: Predicate<T, T>? = null) {
        //We read list with page size.
        val relfrom = from / pageSize * pageSize
        // Pages are aligned to pageSize. For example, from = 130 gives relfrom = 120 and the key
        // cacheprefix + "_residlist5_120_60".
        val key = pageKey(cacheprefix, relfrom)
        var item: ResIdsListCacheItem2<T>? = null
        if (getCache<ResIdsListCacheItem2<T>>(key).also { item = it } != null) {
        } else {
            item = null
        }
        var stamp: Long = 0
        var hasSent = false
        val list = ArrayList<T>(count)
        /**
         *  if cache entry not exist or out of date:
         * we load the data stored in ram, but the status is outofdate,
         * */
        if(item != null){
            // The offset is taken inside the page. Continuing the example, a page with from 120
            // gives index 10, and up to count items are taken from there.
            val re = ResListUtils.subList(item!!.res, from - item!!.from, count)
            list.addAll(re)
            // When nothing new can be fetched, or no reload was asked for, the cached slice goes
            // out now, and hasSent stops the callback from posting a second result.
            if(!forceReload || onNetworkLoad == null){
                hasSent = true
                if(itemFunc != null){
                    applyItemFunc(list, itemFunc)
                }
                ThreadPools.postOnMain {
                    postFinish(onFinsh, list)
                }
                // A fresh page ends the call here. A stale one goes on to a background refresh
                // whose result only updates the cache.
                if (!item!!.needRefresh(expireMs)) {
                    return
                }
            }
            // Passing the cached stamp lets handleResponse keep the cached page when the server
            // sends the same stamp.
            stamp = item!!.stamp
            if(onNetworkLoad == null) return
        }else if(onNetworkLoad == null){
            //offline
            if(itemFunc != null){
                applyItemFunc(list, itemFunc)
            }
            // Offline with no cached page, the caller receives an empty list rather than an error.
            ThreadPools.postOnMain {
                postFinishAsync(onFinsh, list)
            }
            return
        }

        val finalItem: ResIdsListCacheItem2<T>? = item
        val finalStamp = stamp
        val finalHasSend = hasSent
        // Whole pages are always requested from relfrom. The callback gets the cached page, its
        // stamp and the hasSent flag in Ref holders, and the partly filled list is passed along so
        // it can still be used on error.
        onNetworkLoad!!.load(relfrom, pageSize, finalStamp, ResListLoadCallback(key,
                Ref.LongRef().also { it.element = finalStamp },
                Ref.ObjectRef<ResIdsListCacheItem2<T>?>().also { it.element = finalItem }, cacheprefix, from, count, itemFunc, this, pageSize, relfrom,
                Ref.BooleanRef().also { it.element = finalHasSend },
                list, onFinsh, onError as ActionCallback<Any?>))
    }

    /**
     * Appends the current default base URL, so data cached against one server is never read back
     * for another.
     */
    protected fun buildKey(key: String): String {
        return key + HttpManage.getInstance().defaultBaseUrl
    }

    protected open fun <T: TYResourceIdentity> onItemLoaded(item:T){

    }

    /**
     * class callback return items with from and count.
     */
    class ResListLoadCallback<T : TYResourceIdentity>(private var key: String,
                                                      private var stampRef: Ref.LongRef,
                                                      private var itemRef: Ref.ObjectRef<ResIdsListCacheItem2<T>?>,
                                                      private val prefix: String,
                                                      private val from: Int,
                                                      private val count: Int,
                                                      private val itemFunc: Predicate<T, T>?,
                                                      private val owner:PagedDataSource,
                                                      private var pageSize:Int,
                                                      private var pageStart:Int,
                                                      private var hasSent:Ref.BooleanRef,
                                                      private val list: ArrayList<T>,
                                                      private val onFinish: ActionCallback<List<T>>,
                                                      private val onError: ActionCallback<Any?>
    ) : HttpManage.SimpleCallback<MyHttpResList<T>> {

        /**
         * Stays silent if a cached slice was already posted. Otherwise it falls back to any cached
         * slice collected in loadResList, and only an empty list turns into an error. A null
         * status becomes a new failed TYJsonStatusRes.
         */
        override fun onError(res: TYJsonStatusRes?) {
            AppLogger.error(ResListUtils.getTag(), "onError:" + res)
            if (hasSent.element) return
            if(itemFunc != null){
                owner.applyItemFunc(list, itemFunc)
            }
            if(list.size > 0){
                ThreadPools.postOnMain {
                    postCachedList(onFinish, list)
                }
            }else{
                ThreadPools.postOnMain {
                    postErrorResult(onError, res ?: TYJsonStatusRes().also { it.setFail() })
                }
            }
        }

        /**
         * The response is processed on a non-UI thread because building the page and writing it to
         * the cache serializes and writes to disk.
         */
        override fun onSuccess(data: MyHttpResList<T>) {
            ThreadPools.runOnNonUiThread {
                handleResponse(from, itemFunc, data)
            }
        }

        private fun handleResponse(from: Int,
                                   itemFunc: Predicate<T,T>?,
                                   newRes: MyHttpResList<T>){
            if (newRes.isOk) {
                val knownStamp = stampRef.element != 0L
                // A stamp of 0 counts as unknown, so any OK response replaces the page. A known
                // stamp equal to the server's keeps the cached page in itemRef untouched.
                if (!knownStamp || stampRef.element != newRes.stamp) {
                    itemRef.element = ResIdsListCacheItem2<T>()
                    if (newRes.resList == null) {
                        newRes.resList = ArrayList<T>()
                    }
                    if(itemFunc != null){
                        owner.applyItemFunc(newRes.resList!!, itemFunc)
                    }
                    newRes.resList!!.forEach { t ->
                        owner.onItemLoaded(t)
                    }
                    // The page records the range it covers, [pageStart, pageStart + pageSize),
                    // even if the server returned fewer items. filterResPages relies on end to
                    // find the next page key.
                    itemRef.element!!.end = pageStart + pageSize
                    itemRef.element!!.from = pageStart
                    itemRef.element!!.refreshDate = System.currentTimeMillis()
                    itemRef.element!!.stamp = newRes.stamp
                    if (newRes.resList != null) {
                        itemRef.element!!.res.addAll(newRes.resList!!)
                    }
                    owner.putCache(key, itemRef.element!!)
                }

                // The slice is rebuilt from the stored page, so the caller sees itemFunc applied
                // to the server data rather than the stale cached slice.
                if (!hasSent.element) {
                    list.clear()
                    val re = ResListUtils.subList(itemRef.element!!.res, from - itemRef.element!!.from, count)
                    list.addAll(re)

                    if(itemFunc != null){
                        owner.applyItemFunc(list, itemFunc)
                    }

                    ThreadPools.postOnMain {
                        postCachedList(onFinish, list)
                    }
                }
            } else {
                AppLogger.error(ResListUtils.getTag(), "server return error:" + newRes)
                if (hasSent.element) return
                if(itemFunc != null){
                    owner.applyItemFunc(list, itemFunc)
                }
                if(list.size > 0) {
                    ThreadPools.postOnMain {
                        postFilteredList(onFinish, list)
                    }
                }else{
                    ThreadPools.postOnMain {
                        postServerError(onError, newRes)
                    }
                }
            }
        }
    }

    /**
     * Until this runs, dbHelper is null and the cache works from memory only. Data lives in the
     * "aepubresdb" app directory.
     */
    open fun init(context: Context){
        synchronized(lock) {
            if (dbHelper == null) {
                val path = FileUtils.getAppDir("aepubresdb", context).absolutePath
                dbHelper = KeyValueDB.getOrCreate(path)
                val result = dbHelper!!.ensureOpen(false)
                // If the store cannot be opened, its directory is deleted and opened once more.
                // Cached data is lost then, and a second failure is only logged.
                if (!result) {
                    FileUtils.deleteDirPath(path, false)
                    dbHelper = KeyValueDB.getOrCreate(path)
                    val open = dbHelper!!.ensureOpen(false)
                    if (!open) {
                        AppLogger.error(ResListUtils.getTag(), "failed to open upload db")
                    }
                }
            }
        }
    }

    /**
     * Removes the key from memory and disk under the same server-scoped key that putCache builds.
     */
    open fun removeCache(k: String) {
        try {
            val key = buildKey(k)
            memCache.remove(key)
            synchronized(lock) {
                dbHelper?.removeByKey(key)
            }
        } catch (e: Exception) {
            AppLogger.error(ResListUtils.getTag(), "failed to insert key:" + k)
        }
    }

    /**
     * When set, getCache misses about half the time, before either cache is consulted.
     */
    protected var randomDrop = false
    protected var dbHelper: KeyValueDB? = null

    open fun <T> getCache(k: String): T? {
        val key = buildKey(k)
        try {
            // Seeding with the current time gives one coin toss per call.
            if (randomDrop) {
                if (!Random(System.currentTimeMillis()).nextBoolean()) {
                    return null
                }
            }

            var bytes:ByteArray? = null
            synchronized(lock) {
                val `in` = memCache[key]
                if (`in` != null) {
                    return `in` as T
                }

                if (dbHelper == null) return null

                bytes = dbHelper!!.getBytes(key)
            }

            // A disk hit is put back into memCache, so later reads skip deserialization. An empty
            // byte array counts as a miss.
            if (bytes != null && bytes!!.isNotEmpty()) {
                val obj = ObjectSerializer.deserialize<T>(bytes)
                if (obj != null) {
                    memCache[key] = obj
                }
                return obj
            }
        } catch (e: Exception) {
            AppLogger.error(ResListUtils.getTag(), "failed to get key:" + key)

            AppLogger.error(ResListUtils.getTag(), e)

            // An entry that fails to load is removed from both stores, so the next read misses
            // cleanly instead of failing again.
            synchronized(lock) {
                dbHelper?.removeByKey(key)
                memCache.remove(key)
            }
        }
        return null
    }

    /**
     * Removes only the first item whose resId matches. Listeners are notified and the list is
     * stored only when something was removed.
     */
    @WorkerThread
    fun <T: TYResourceIdentity> removeFromResList(cacheprefix:String,
                                                  resId:String){
        synchronized(lock){
            val key = cacheprefix + listKeySuffix
            var list: ResIdsListCacheItem2<T>? = getCache(key)
            if(list != null) {
                val itemr = ListUtils.findFirst(list.res) { t ->
                    resIdEqual(resId,t)
                }
                if(itemr != null){
                    list.res.remove(itemr)
                    putCache(key, list)
                    notifyListeners(cacheprefix)
                }
            }
        }
    }

    fun <T: TYResourceIdentity> trimResList(cacheprefix:String,
                             maxLen:Int){
        synchronized(lock) {
            val key = cacheprefix + listKeySuffix
            var list: ResIdsListCacheItem2<T>? = getCache(key)
            if (list != null) {
                if(list.res.size > maxLen){
                    // The loop runs size - maxLen times and removes the last element each time,
                    // keeping the first maxLen items. For example, with 8 items and maxLen 5,
                    // three items are removed.
                    for (i in maxLen until list.res.size) {
                        list!!.res.removeAt(list!!.res.size - 1)
                    }
                    putCache(key, list)
                    notifyListeners(cacheprefix)
                }
            }
        }
    }

    /**
     * Searches the unpaged list only, not the pages written by loadResList. A missing list gives
     * false.
     */
    @WorkerThread
    fun <T: TYResourceIdentity> containsResId(cacheprefix:String,
                                              resId:String):Boolean{
        synchronized(lock) {
            val key = cacheprefix + listKeySuffix
            var pageList: ResIdsListCacheItem2<T>? = getCache(key)
            return pageList?.res?.any { t -> t.resId == resId } ?: false
        }
    }

    /**
     * Calls onHide on each listener still alive for the prefix. Collected ones are skipped here
     * and pruned by addListener.
     */
    fun notifyListeners(cacheprefix: String){
        synchronized(listeners) {
            listeners[cacheprefix]?.forEach { refCallback ->
                refCallback?.get()?.onHide()
            }
        }
    }

    /**
     * Single items are keyed by the current auth token plus resId, so getResById only sees items
     * stored under the same token.
     */
    open fun <T:TYResourceIdentity> putResource(item:T){
        val itemId = item.resId
        putCache(EmojiDataLayer.getInstance().authToken + itemId, item)
    }

    open fun <T> getResById(resId:String):T?{
        return getCache(EmojiDataLayer.getInstance().authToken + resId)
    }

    /**
     * Replaces the list in place. An element is written back only when the function returns a
     * value that is not equal to the original.
     */
    fun <T> applyItemFunc(list:MutableList<T>,
                          itemFunc1: Predicate<T, T>){
        for (i in list.indices) {
            val s = list[i]
            val news = itemFunc1.Func1(s)
            if (s != news) {
                list[i] = news
            }
        }
    }

    /**
     * Key format is prefix + listKeySuffix + "_" + page start + "_" + pageSize, so pages stored
     * with a different pageSize are never matched.
     */
    private fun pageKey(cacheprefix: String, from: Int) = cacheprefix + listKeySuffix + "_" + from + "_" + pageSize

    /** The items that predict accepts in the pages loadResList has kept, from the first page on. */
    fun <T: TYResourceIdentity> filterResPages(cacheprefix: String, predict: Predicate<Boolean, T>): List<T> {
        val res = ArrayList<T>()
        // Starts at page 0 and follows each page's end to the next page key. The walk stops at the
        // first page missing from the cache, for example 0, 60, 120 and then the first gap.
        var page: ResIdsListCacheItem2<T>? = getCache(pageKey(cacheprefix, 0))
        while (page != null) {
            page.res.filterTo(res) { predict.Func1(it) }
            page = getCache(pageKey(cacheprefix, page.end))
        }
        return res
    }

    fun <T: TYResourceIdentity> filterResList(cacheprefix: String,
                                               predict: Predicate<Boolean, T>): MutableList<T> {
        val pageList: ResIdsListCacheItem2<T>? = getCache(cacheprefix + listKeySuffix)
        if (pageList != null) {
            val res = ArrayList<T>()
            for (item in pageList.res) {
                val f = predict.Func1(item)
                if (f) {
                    res.add(item)
                }
            }
            return res
        }
        // When no list is cached, the result is ListUtils.getScratchList() rather than a new list.
        return ListUtils.getScratchList()
    }

    companion object {
        private fun <T> postCachedList(onFinish: ActionCallback<List<T>>, list: List<T>) {
            onFinish.doAction(list)
        }

        private fun <T> postServerError(onError: ActionCallback<Any?>, body: MyHttpResList<T>) {
            onError.doAction(body)
        }

        private fun postErrorResult(onError: ActionCallback<Any?>, msg: TYJsonStatusRes) {
            onError.doAction(msg)
        }

        private fun <T> postFilteredList(onFinish: ActionCallback<List<T>>, list: List<T>) {
            onFinish.doAction(list)
        }

        private fun <T> postFinish(onFinished: ActionCallback<List<T>>, list: List<T>) {
            onFinished.doAction(list)
        }

        private fun <T> postFinishAsync(onFinished: ActionCallback<List<T>>, list: List<T>) {
            onFinished.doAction(list)
        }

        private fun <T : TYResourceIdentity> isSameResId(item: T, x: T): Boolean {
            return x.resId == item.resId
        }

        private fun <T : TYResourceIdentity> resIdEqual(resId: String, t: T): Boolean {
            return t.resId == resId
        }
    }
}
