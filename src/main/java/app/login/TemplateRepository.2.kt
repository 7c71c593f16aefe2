package app.login

import app.async.HideListener
import app.callback.ActionCallback
import app.publish.TemplateUploadTask
import app.resource.get_template_type
import app.util2.AppLogger
import app.util2.ThreadPools
import com.google.gson.reflect.TypeToken
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpResList
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.MyHttpReturnValueWithStamp
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.ResourceTradeRecord
import layout.ae.goods.modes.SearchItem
import layout.ae.goods.template.AETemplateItem
import java.util.Date

/**
 * Process-wide holder of the template list cache. It must be init()'d before top() or more()
 * return real data, and most other calls do nothing or return empty values until then.
 */
class TemplateRepository {
    companion object {
        /**
         * The instance is created lazily on first access, and lazy is synchronized by default, so
         * every caller shares one object.
         */
        private val instance: TemplateRepository by lazy { TemplateRepository() }

        fun getInstance(): TemplateRepository = instance
    }

    class AETemplateItemList : ArrayList<AETemplateItem>()

    private var cache: ResIdsListCache<AETemplateItem>? = null

    private val mInitialized = java.util.concurrent.atomic.AtomicBoolean(false)

    @Synchronized
    fun init() {
        // Only the first caller builds the cache and then sets the flag, so repeated or concurrent
        // calls to init() never replace a cache that is already live.
        if (mInitialized.get()) {
            return
        }
        val realtime_cache_constraint = ResIdsListCacheImpl.CacheConstraint(1024 * 3, 1024 * 4 * 1024, DateUtils.MILLIS_PER_MINUTE * 60,
                DateUtils.MILLIS_PER_MINUTE, 1, 2)
        val store = HttpManage.getInstance().persistentStore
        val realtime_relation = ResIdsListCacheImpl.Relation("template_relation", realtime_cache_constraint, store, null)
        val candidates = ArrayList<ResIdsListCacheImpl.Relation>().apply {
            add(realtime_relation)
        }
        // One relation, "template_relation", is both the only candidate and the realtime relation,
        // and it is backed by the HTTP manager's persistent store.
        cache = ResIdsListCache("t", store, candidates, realtime_relation)
        mInitialized.set(true)
    }

    /**
     * Gives the first page for key through the cache.
     */
    fun top(key: String, callback: StoreAllCallback<AETemplateItem>?) {
        // Before init() the callback is answered at once, on the calling thread, with an empty
        // list and a count of zero, so callers never wait for data that cannot arrive.
        if (!mInitialized.get()) {
            if (callback != null) {
                callback.onComplete(ArrayList(), 0)
            }
            return
        }
        cache?.top(key, callback)
    }


    /**
     * Loads the next page for key. With forceStartFromZero set, paging starts again from offset 0.
     */
    fun more(key: String, callback: LoadPreviousMoreCallback<AETemplateItem>?, forceStartFromZero: Boolean) {
        // Unlike top(), this early answer is posted to the UI thread and reports failure with
        // "fail", so paging callers can stop asking for more.
        if (!mInitialized.get()) {
            if (callback != null) {
                ThreadPools.runOnUiThread { callback.onLoadComplete(ArrayList<AETemplateItem>(), false, false, "fail") }
            }
            return
        }
        cache?.more(key, callback, forceStartFromZero)
    }

    fun getFromCache(key: String, res_id: String): AETemplateItem? {
        return cache?.getFromCache(key, res_id)
    }

    fun clear(isPdListCached: Boolean) {
        // Nothing is cleared before init(), because there is no cache to hold keys yet.
        if (cache == null) return

        // The persistent copies are removed while the cache still reports its key set; running
        // cache.clear() first could leave keySet empty and the stored lists behind.
        if (isPdListCached) {
            for (key in keySet) {
                removeFromPersistent(key)
            }
        }
        cache?.clear()
    }

    fun saveToCacheAsync(res_id: String, item: AETemplateItem) {
        cache?.saveToCacheAsync(res_id, item)
    }

    /**
     * Drops cached entries of one resource type, whatever their id; a null res_id matches all ids.
     */
    fun clearResourceCacheByType(type: Int) {
        cache?.removeByRemoteKey(res_id = null, res_type = type)
    }

    fun removeFromCacheByResidType(res_type: Int) {
        cache?.removeByRemoteKey(res_id = null, res_type = res_type)
    }

    fun removeFromPersistent(key: String) {
        cache?.removeFromPersistent(key)
    }

    fun popRelativeItems(key: String, max_count: Int): List<AETemplateItem>? {
        return cache?.popRelativeItems(key, max_count)
    }

    fun popMostLikelyItems(key: String, max_count: Int): List<AETemplateItem>? {
        return cache?.popMostLikelyItems(key, max_count)
    }

    /**
     * This string must match the relation name given in init().
     */
    val realtimeRelation: String
        get() = "template_relation"
    /**
     * Empty before init(), so loops over it do nothing.
     */
    val keySet: Set<String>
        get() = cache?.getKeySet() ?: emptySet()

    val realtimeCache: MutableMap<String, ArrayList<AETemplateItem>>?
        get() = cache?.realtimeCache

    fun addToResList(key: String, resource: AETemplateItem, replaceIfExists: Boolean) {
        cache?.addToResList(key, resource, replaceIfExists)
    }

    fun indexOf(key: String, res_id: String): Long {
        // Int is widened to Long, and a missing cache or a missing item both come back as -1.
        return cache?.indexOf(key, res_id)?.toLong() ?: -1
    }

    fun userReviewListKey(): String {
        return "user_review_key"
    }

    /**
     * A fresh empty list is returned when nothing is cached, so callers never see null. Changes to
     * that empty list are not stored.
     */
    val userReviewList: ArrayList<AETemplateItem>
        get() {
            val key = userReviewListKey()
            var res: ArrayList<AETemplateItem>? = null
            if (cache != null) {
                res = cache!!.getResourceList(key)
            }
            return res ?: ArrayList()
        }

    fun containsResource(resource_type: Int): Boolean {
        val pm = PackageManager.getInstance(ResourceTypeName.RESOURCE_TYPE_TEMPLATE)
        for (key in keySet) {
            // Only keys the template package manager marks for download are scanned; other cached
            // lists are ignored even if they hold items of the requested type.
            if (!pm.isRemoteKeyToDownload(key)) continue
            // The cache is dereferenced with !! here. A non-empty keySet can only come from a
            // built cache, and before init() the loop has no keys to visit.
            val list = cache!!.getResourceList(key)
            if (list != null) {
                for (item in list) {
                    if (item.resourceType == resource_type) {
                        return true
                    }
                }
            }
        }
        return false
    }

}

internal class AetTemplateListType : TypeToken<MyHttpResList<AETemplateItem>>()

// Orders upload tasks by their sort key.
internal class SortableItemComparator<T>() : Comparator<T> {
    /**
     * Every element is cast to TemplateUploadTask, so sorting any other type throws
     * ClassCastException. compareValues puts null sort keys first.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as TemplateUploadTask).getSortKey(), (o2 as TemplateUploadTask).getSortKey())
    }

}
