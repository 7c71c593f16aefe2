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

    fun init() {
        // Only the first caller wins the flag and builds the cache, so repeated or concurrent
        // calls to init() never replace a cache that is already live.
        if (!mInitialized.compareAndSet(false, true)) {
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

internal class CategoryListToken : TypeToken<MyHttpReturnValueWithStamp<List<CatagoryItem>>>()

internal class HotOrNewTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class ReviewTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class ShareTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class RejectedTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class SellTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class TradeRecordListToken : TypeToken<MyHttpResList<ResourceTradeRecord>>()

internal class ShareEarningListToken : TypeToken<MyHttpResList<ResourceTradeRecord>>()

internal class LikedTemplateListToken : TypeToken<MyHttpResList<AETemplateItem>>()

internal class TemplateResultToken : TypeToken<MyHttpReturnValue<AETemplateItem>>()

internal class CommonResourceResultToken : TypeToken<MyHttpReturnValue<AECommonResource>>()

internal class LikedTemplateResultToken : TypeToken<MyHttpReturnValue<AETemplateItem>>()

internal class RejectCountResultToken : TypeToken<MyHttpReturnValue<Int?>>()

internal class CountResultToken : TypeToken<MyHttpReturnValue<Int?>>()

internal class ShareEarningCountToken : TypeToken<MyHttpReturnValue<Int?>>()

internal class BoolResultToken : TypeToken<MyHttpReturnValue<Boolean>>()

/**
 * Pages the hot or new template list of one category. The flag only picks the endpoint; the
 * parameters are the same for both.
 */
internal class HotOrNewTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    private val mIsHot: Boolean
    private val mCategory: String
    constructor(category: String, isHot: Boolean) {
        mCategory = category
        mIsHot = isHot
    }

    /**
     * from and count are the page offset and size. stamp is passed to the server as given.
     */
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>().apply {
            put("from", from.toString())
            put("count", count.toString())
            put("stamp", stamp.toString())
            put("cata", mCategory)
        }

        val url: String = if (mIsHot) {
            "api/aetemp/hotlist2"
        } else {
            "api/aetemp/newlist2"
        }
        // The token records the full generic type, so Gson can build typed items instead of raw
        // maps.
        val pbrType = HotOrNewTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams(url, params, pbrType, callback)
    }
}

internal class AETemplateListForOrderPager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        // This list is posted rather than fetched with GET, and it is read through an inline token
        // that allows null items.
        val pbrType = object : TypeToken<MyHttpResList<AETemplateItem?>?>() {}.type
        HttpManage.getInstance().postJsonWithParams("api/aetemp/allboughtlist", params, pbrType, callback)
    }
}

internal class ReviewTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = ReviewTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/userreviewlist", params, pbrType, callback)
    }
}

internal class ShareTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = ShareTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/sharelist", params, pbrType, callback)
    }

}

internal class RejectedTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = RejectedTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/rejectedlist", params, pbrType, callback)
    }

}

internal class SellTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = SellTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/selllist", params, pbrType, callback)
    }
}

internal class BoughtTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = object : TypeToken<MyHttpResList<AETemplateItem?>?>() {}.type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/boughtlist", params, pbrType, callback)
    }
}

/**
 * Pages share earnings for a single resource, which is sent as "resid".
 */
internal class ShareEarningPager : ResIdsListCache.PageLoader<ResourceTradeRecord> {
    private val mResId: String
    constructor(resid: String) {
        mResId = resid
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<ResourceTradeRecord>>) {
        val params = HashMap<String, String>().apply {
            put("resid", mResId)
            put("from", from.toString())
            put("count", count.toString())
            put("stamp", stamp.toString())
        }
        val pbrType = ShareEarningListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/shareearninglist", params, pbrType, callback)
    }
}

/**
 * Trade records for one sold resource. Note the parameter key here is "resId".
 */
internal class SellTradeRecordPager : ResIdsListCache.PageLoader<ResourceTradeRecord> {
    private val mResId: String
    constructor(resid: String) {
        mResId = resid
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<ResourceTradeRecord>>) {
        val params = HashMap<String, String>().apply {
            put("from", from.toString())
            put("count", count.toString())
            put("stamp", stamp.toString())
            put("resId", mResId)
        }
        val pbrType = TradeRecordListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/selllistrecords", params, pbrType, callback)
    }
}

internal class BoughtTradeRecordPager : ResIdsListCache.PageLoader<ResourceTradeRecord> {
    private val mResId: String
    constructor(resid: String) {
        mResId = resid
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<ResourceTradeRecord>>) {
        val params = HashMap<String, String>().apply {
            put("from", from.toString())
            put("count", count.toString())
            put("stamp", stamp.toString())
            put("resId", mResId)
        }
        val pbrType = TradeRecordListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/boughtlistrecords", params, pbrType, callback)
    }
}

internal class LikedTemplatePager : ResIdsListCache.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = LikedTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/likelist", params, pbrType, callback)
    }
}

internal class SearchResourcePager : ResIdsListCache.PageLoader<AETemplateItem> {
    private val keywords: String
    private val is_keyword:Boolean
    constructor(keywords: String, is_keyword:Boolean) {
        this.keywords = keywords
        this.is_keyword = is_keyword
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val searchItem = SearchItem().apply {
            this.count = count
            this.from = from
            this.keywords = this@SearchResourcePager.keywords
        }
        // The search is limited to the template resource type, and it pages with from and count
        // only; the stamp argument is not sent.
        searchItem.resTypes.add(get_template_type())
        searchItem.setIsKeyword(is_keyword)

        val pbrType = AetTemplateListType().type

        HttpManage.getInstance().postWithStatusCallback("api/search/aeres", searchItem, pbrType, callback)
    }

}

interface LoadAELibListCallback {
    fun onLoadComplete(list: List<AETemplateItem>?, error_code: String, explain: String)
}

/**
 * Reports the result of a delete to the UI thread. On success it first drops cached entries of the
 * resource's type, so lists reload without the deleted item.
 */
internal class CommonResDeleteCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Boolean>> {
    private val mResource: AECommonResource
    private val mCallback: ActionCallback<Boolean>
    private val instance: TemplateRepository
    constructor(resource: AECommonResource, instance: TemplateRepository, callback: ActionCallback<Boolean>) {
        mCallback = callback
        mResource = resource
        this.instance = instance
    }

    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to deleteCommonResBoughtRecord,$res")
        ThreadPools.runOnUiThread { deliverFalse(mCallback) }
    }

    override fun onSuccess(data: MyHttpReturnValue<Boolean>?) {
        // This is logged through the error channel although the request succeeded.
        AppLogger.error(TemplateStates.getModuleName(), "delete commonres bought list succeed," + ":${mResource.resId},${mResource.resType},title:${mResource.title}")
        instance.clearResourceCacheByType(mResource.resType)
        ThreadPools.runOnUiThread { deliverTrue(mCallback) }
    }

    companion object {
        /**
         * Held as shared lambdas in the companion so each post only captures the callback.
         */
        private val deliverFalse: (ActionCallback<Boolean>) -> Unit =  { callback ->
            callback.doAction(false)
            kotlin.Unit
        }

        private val deliverTrue: (ActionCallback<Boolean>) -> Unit =  { callback ->
            callback.doAction(true)
            kotlin.Unit
        }
    }
}

/**
 * Only success reaches the listener, on the UI thread. Errors are logged and the listener is not
 * called.
 */
internal class DeleteSuccessCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mListener: HideListener?
    constructor(listener: HideListener?) {
        mListener = listener
    }

    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to delete,$res")
    }

    override fun onSuccess(data: MyHttpReturnValue<Int>?) {
        AppLogger.error(TemplateStates.getModuleName(), "delete success")
        ThreadPools.runOnUiThread { invokeCallback(mListener) }
    }

    companion object {
        private val invokeCallback: (HideListener?) -> Unit =  { listener ->
            listener?.onDeleteSuccess()
            kotlin.Unit
        }
    }
}



/**
 * Fields of one template upload. categoryId may be null.
 */
data class TemplateUploadData constructor (
        val url: String,
        val commit: String,
        val title: String,
        val localPath: String,
        val format: String,
        val categoryId: String?)

/**
 * Handles the reply to a revise request and restores the saved times on the item whichever way it
 * ends.
 */
internal class TemplateReviseCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mItem: AETemplateItem
    private val mLastUpdateTime: Date
    private val mCreatedTime: Date
    private val mCallback: ActionCallback<MyHttpReturnValue<Int>>
    private val instance: TemplateRepository
    constructor(item: AETemplateItem, lastUpdateTime: Date, createdTime: Date, instance: TemplateRepository, callback: ActionCallback<MyHttpReturnValue<Int>>) {
        mItem = item
        mLastUpdateTime = lastUpdateTime
        mCreatedTime = createdTime
        mCallback = callback
        this.instance = instance
    }

    override fun onError(res: TYJsonStatusRes?) {
        // The saved times are put back on the item before the caller hears the result, so a failed
        // request does not leave the item with times that were changed for the request.
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        val jsonRes: com.elrirel.data.MyHttpReturnValue<Int> = MyHttpReturnValue<Int>()
        if (res != null) {
            jsonRes.setStatus(res)
            mCallback.doAction(jsonRes)
        } else {
            jsonRes.setFail()
            jsonRes.statusdesc = "return null on fail"
            mCallback.doAction(jsonRes)
        }

    }

    override fun onSuccess(data: com.elrirel.data.MyHttpReturnValue<Int>?) {
        // The times are restored on success as well, before the item is stored in the review list,
        // so the cached copy carries the restored values.
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        if (data != null) {
            if (data.isOk) {
                // Only a reply marked ok updates the user review list. The item replaces an
                // existing entry with the same id rather than being added twice.
                instance.addToResList(instance.userReviewListKey(), mItem, true)
            }
            mCallback.doAction(data)
        } else {
            val jsonRes: com.elrirel.data.MyHttpReturnValue<Int> = MyHttpReturnValue<Int>()
            jsonRes.setFail()
            jsonRes.statusdesc = "return null on succeed"
            mCallback.doAction(jsonRes)
        }
    }

}

/**
 * Same contract as TemplateReviseCallback, used for updates.
 */
internal class TemplateUpdateCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mItem: AETemplateItem
    private val mLastUpdateTime: Date
    private val mCreatedTime: Date
    private val mCallback: ActionCallback<MyHttpReturnValue<Int>>
    private val instance: TemplateRepository
    constructor(item: AETemplateItem, lastUpdateTime: Date, createdTime: Date, instance: TemplateRepository, callback: ActionCallback<MyHttpReturnValue<Int>>) {
        mItem = item
        mLastUpdateTime = lastUpdateTime
        mCreatedTime = createdTime
        mCallback = callback
        this.instance = instance
    }

    override fun onError(res: TYJsonStatusRes?) {
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        val jsonRes: com.elrirel.data.MyHttpReturnValue<Int> = MyHttpReturnValue<Int>()
        if (res != null) {
            jsonRes.setStatus(res)
            mCallback.doAction(jsonRes)
        } else {
            jsonRes.setFail()
            jsonRes.statusdesc = "return null on fail"
            mCallback.doAction(jsonRes)
        }

    }

    override fun onSuccess(data: com.elrirel.data.MyHttpReturnValue<Int>?) {
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        if (data != null) {
            if (data.isOk) {
                instance.addToResList(instance.userReviewListKey(), mItem, true)
            }
            mCallback.doAction(data)
        } else {
            val jsonRes: com.elrirel.data.MyHttpReturnValue<Int> = MyHttpReturnValue<Int>()
            jsonRes.setFail()
            jsonRes.statusdesc = "return null on succeed"
            mCallback.doAction(jsonRes)
        }
    }
}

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
