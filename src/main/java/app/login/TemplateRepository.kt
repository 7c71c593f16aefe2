/*
 * Builds the network requests behind the template screens and handles their replies. Each pager
 * turns a (from, count, stamp) page request into an HttpManage call on one endpoint, with a Gson
 * type token so the reply parses into a list type. The callback classes take the reply and log
 * failures. Some also update TemplateRepository state before passing the result on: a cache clear
 * after a delete, or adding an item to the user review list after a revise or update. The delete
 * callbacks post their result to the UI thread, while the revise and update callbacks call back
 * directly.
 */
package app.login

import db.TemplateRepository
import app.async.HideListener
import app.callback.ActionCallback
import app.publish.TemplateUploadTask
import restype.ResTypes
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
 * Gson can only read a generic type argument from a subclass's supertype, so each token is a named
 * subclass whose type is captured at runtime; the tokens below with equal arguments yield equal
 * Type values.
 */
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
 * Serves pages of the hot or the new template list for one category; both flags share one
 * parameter set and differ only in endpoint.
 */
internal class HotOrNewTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    /**
     * Chosen once in the constructor and never changed, so one pager instance always pages the
     * same list.
     */
    private val mIsHot: Boolean
    private val mCategory: String
    constructor(category: String, isHot: Boolean) {
        mCategory = category
        mIsHot = isHot
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        // For example, from=20, count=10, stamp=0, category "x" sends from=20, count=10, stamp=0,
        // cata=x, all as strings.
        val params = HashMap<String, String>().apply {
            put("from", from.toString())
            put("count", count.toString())
            put("stamp", stamp.toString())
            put("cata", mCategory)
        }

        // A true flag selects hotlist2 and a false flag selects newlist2; no other endpoint can be
        // picked.
        val url: String = if (mIsHot) {
            "api/aetemp/hotlist2"
        } else {
            "api/aetemp/newlist2"
        }
        // A fresh token instance is built on every load; only its type is passed to HttpManage.
        val pbrType = HotOrNewTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams(url, params, pbrType, callback)
    }
}

/**
 * Unlike the other template pagers, this one posts its paging parameters instead of sending them
 * with a get.
 */
internal class AETemplateListForOrderPager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        // An anonymous TypeToken works like the named ones, and the nullable arguments only affect
        // Kotlin's view of the type.
        val pbrType = object : TypeToken<MyHttpResList<AETemplateItem?>?>() {}.type
        HttpManage.getInstance().postJsonWithParams("api/aetemp/allboughtlist", params, pbrType, callback)
    }
}

/**
 * Pages the current user's templates under review, with the standard from, count and stamp
 * parameters only.
 */
internal class ReviewTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = ReviewTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/userreviewlist", params, pbrType, callback)
    }
}

/**
 * Pages the share list; the request shape matches the other parameter-only pagers.
 */
internal class ShareTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = ShareTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/sharelist", params, pbrType, callback)
    }

}

/**
 * Pages rejected templates, parsed with its own token class.
 */
internal class RejectedTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = RejectedTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/rejectedlist", params, pbrType, callback)
    }

}

/**
 * Pages the user's templates on sale from selllist.
 */
internal class SellTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = SellTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/selllist", params, pbrType, callback)
    }
}

/**
 * Pages the user's bought templates, using an inline token with the same shape as the order
 * pager's.
 */
internal class BoughtTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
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
 * Pages share-earning records for one resource, so every page is tied to the resource id given at
 * construction.
 */
internal class ShareEarningPager : PagedDataSource.PageLoader<ResourceTradeRecord> {
    private val mResId: String
    constructor(resid: String) {
        mResId = resid
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<ResourceTradeRecord>>) {
        val params = HashMap<String, String>().apply {
            // The resource id travels under the key "resid" here, while the two trade-record
            // pagers send "resId".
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
 * Pages sale trade records for one resource; it differs from BoughtTradeRecordPager only in
 * endpoint.
 */
internal class SellTradeRecordPager : PagedDataSource.PageLoader<ResourceTradeRecord> {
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
        // Trade-record replies share the TradeRecordListToken shape with the bought pager.
        val pbrType = TradeRecordListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/selllistrecords", params, pbrType, callback)
    }
}

/**
 * Pages purchase trade records for one resource from boughtlistrecords.
 */
internal class BoughtTradeRecordPager : PagedDataSource.PageLoader<ResourceTradeRecord> {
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

/**
 * Pages templates the user has liked.
 */
internal class LikedTemplatePager : PagedDataSource.PageLoader<AETemplateItem> {
    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["from"] = from.toString()
        params["count"] = count.toString()
        params["stamp"] = stamp.toString()
        val pbrType = LikedTemplateListToken().type
        HttpManage.getInstance().getJsonWithParams("api/aetemp/likelist", params, pbrType, callback)
    }
}

/**
 * Pages search results by posting a SearchItem body instead of query parameters; the stamp
 * argument is not put into the request.
 */
internal class SearchResourcePager : PagedDataSource.PageLoader<AETemplateItem> {
    private val keywords: String
    private val is_keyword:Boolean
    constructor(keywords: String, is_keyword:Boolean) {
        this.keywords = keywords
        this.is_keyword = is_keyword
    }

    override fun load(from: Int, count: Int, stamp: Long, callback: HttpManage.SimpleCallback<MyHttpResList<AETemplateItem>>) {
        // From and Count mirror the pager window, and Keywords comes from the outer instance,
        // hence the labelled this.
        val searchItem = SearchItem().apply {
            this.Count = count
            this.From = from
            this.Keywords = this@SearchResourcePager.keywords
        }
        // Adds the template type to ResTypes, so the search covers templates.
        searchItem.ResTypes.add(ResTypes.getTemplateType())
        // Carries the constructor flag through unchanged, so one pager always searches the same
        // way.
        searchItem.IsKeyword = is_keyword

        val pbrType = AetTemplateListType().type

        // Replies go through postWithStatusCallback, the only pager to use that method.
        HttpManage.getInstance().postWithStatusCallback("api/search/aeres", searchItem, pbrType, callback)
    }

}

/**
 * Reports a loaded template list, where list may be null and the error code and explanation travel
 * as strings.
 */
interface LoadAELibListCallback {
    fun onLoadComplete(list: List<AETemplateItem>?, error_code: String, explain: String)
}

/**
 * Handles the reply to deleting a bought common resource, reducing every outcome to one boolean on
 * the UI thread.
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

    /**
     * Transport failure: logs the status and reports false.
     */
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to deleteCommonResBoughtRecord,$res")
        ThreadPools.runOnUiThread { deliverFalse(mCallback) }
    }

    override fun onSuccess(data: MyHttpReturnValue<Boolean>?) {
        // A reply that is null or not ok counts as failure, the same as onError.
        if (data == null || !data.isOk) {
            AppLogger.error(TemplateStates.getModuleName(), "failed to deleteCommonResBoughtRecord,$data")
            ThreadPools.runOnUiThread { deliverFalse(mCallback) }
            return
        }
        AppLogger.error(TemplateStates.getModuleName(), "delete commonres bought list succeed," + ":${mResource.resId},${mResource.resType},title:${mResource.title}")
        // The cache for the resource's type is cleared before true is posted, so the callback
        // always runs after the clear.
        instance.clearBoughtCommonResCache(mResource.resType)
        ThreadPools.runOnUiThread { deliverTrue(mCallback) }
    }

    /**
     * The delivery lambdas hold no state, so one companion copy serves every instance; each
     * returns Unit explicitly.
     */
    companion object {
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
 * Hides a view once a delete request gets a reply.
 */
internal class DeleteSuccessCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mListener: HideListener?
    constructor(listener: HideListener?) {
        mListener = listener
    }

    /**
     * On error the listener is not called, so the view stays visible.
     */
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(TemplateStates.getModuleName(), "failed to delete,$res")
    }

    /**
     * onHide is posted for any reply that reaches onSuccess, including a null or not-ok value,
     * because data is not checked.
     */
    override fun onSuccess(data: MyHttpReturnValue<Int>?) {
        AppLogger.error(TemplateStates.getModuleName(), "delete success")
        ThreadPools.runOnUiThread { invokeCallback(mListener) }
    }

    companion object {
        /**
         * A null listener makes the posted call do nothing.
         */
        private val invokeCallback: (HideListener?) -> Unit =  { listener ->
            listener?.onHide()
            kotlin.Unit
        }
    }
}



/**
 * Carries the fields of one template upload; only categoryId may be null.
 */
data class TemplateUploadData constructor (
        val url: String,
        val commit: String,
        val title: String,
        val localPath: String,
        val format: String,
        val categoryId: String?)

/**
 * Handles the reply to revising a template, first restoring the item's two timestamps, then
 * passing a result to the callback.
 */
internal class TemplateReviseCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mItem: AETemplateItem
    /**
     * The timestamps captured before the request; lastUpdateTime may be null, createdTime may not.
     */
    private val mLastUpdateTime: Date?
    private val mCreatedTime: Date
    private val mCallback: ActionCallback<MyHttpReturnValue<Int>>
    private val instance: TemplateRepository
    constructor(item: AETemplateItem, lastUpdateTime: Date?, createdTime: Date, instance: TemplateRepository, callback: ActionCallback<MyHttpReturnValue<Int>>) {
        mItem = item
        mLastUpdateTime = lastUpdateTime
        mCreatedTime = createdTime
        mCallback = callback
        this.instance = instance
    }

    /**
     * The saved timestamps are written back onto the item even on failure, so any values set on it
     * during the request are replaced.
     */
    override fun onError(res: TYJsonStatusRes?) {
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        val jsonRes: com.elrirel.data.MyHttpReturnValue<Int> = MyHttpReturnValue<Int>()
        // A non-null status is copied into a new result; a null one becomes a failed result
        // described as "return null on fail", so the callback always gets a non-null value.
        if (res != null) {
            jsonRes.setStatus(res)
            mCallback.doAction(jsonRes)
        } else {
            jsonRes.setFail()
            jsonRes.statusdesc = "return null on fail"
            mCallback.doAction(jsonRes)
        }

    }

    /**
     * Timestamps are restored before anything else, so the item added to the review list below
     * already carries them.
     */
    override fun onSuccess(data: com.elrirel.data.MyHttpReturnValue<Int>?) {
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        if (data != null) {
            // Only an ok reply adds the item to the user review list; a reply that is not ok is
            // still passed on unchanged.
            if (data.isOk) {
                instance.addToResList(instance.getUserReviewListKey(), mItem, true)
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
 * Handles the reply to updating a template with the same steps as TemplateReviseCallback: restore
 * timestamps, add to the review list if ok, then report.
 */
internal class TemplateUpdateCallback : HttpManage.SimpleCallback<MyHttpReturnValue<Int>> {
    private val mItem: AETemplateItem
    private val mLastUpdateTime: Date?
    private val mCreatedTime: Date
    private val mCallback: ActionCallback<MyHttpReturnValue<Int>>
    private val instance: TemplateRepository
    constructor(item: AETemplateItem, lastUpdateTime: Date?, createdTime: Date, instance: TemplateRepository, callback: ActionCallback<MyHttpReturnValue<Int>>) {
        mItem = item
        mLastUpdateTime = lastUpdateTime
        mCreatedTime = createdTime
        mCallback = callback
        this.instance = instance
    }

    /**
     * Failure path: timestamps are restored, then a failed result is built from the status or from
     * a fixed description when the status is null.
     */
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

    /**
     * Success path: an ok reply adds the item to the review list before the callback, and a null
     * reply is turned into a failed result.
     */
    override fun onSuccess(data: com.elrirel.data.MyHttpReturnValue<Int>?) {
        mItem.lastUpdateTime = mLastUpdateTime
        mItem.createdTime = mCreatedTime
        if (data != null) {
            if (data.isOk) {
                instance.addToResList(instance.getUserReviewListKey(), mItem, true)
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

