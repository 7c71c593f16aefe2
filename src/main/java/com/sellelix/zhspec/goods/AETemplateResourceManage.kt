/*
 * Manages template resources: the remote search endpoints, the local caches and the save and
 * delete requests, on top of BaseResourceManage, which does the shared fetching, caching and
 * updating. Most methods fix this manager's constants and pass them on to base-class methods. The
 * manager also supplies the overrides (Gson types, file names, keys, handlers) that the base class
 * uses to deserialize and store template data. Search and hot-term requests go through
 * PageLoader.Fetcher implementations, and a callback adapter turns raw hot-term strings into
 * HotTerm entries. Results come back through ResultCallback or ActionCallback, and several of
 * these run on TaskManager worker threads rather than the caller's thread.
 */
package com.sellelix.zhspec.goods

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.callback.ActionCallback as Consumer
import callback.ResultCallback
import com.elrirel.data.MyHttpResList
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.Logger
import com.elrirel.utils.PinyinUtils
import com.elrirel.utils.ThreadUtils
import com.elrirel.utils.functions.Action
import layout.ae.goods.base.BaseResItem
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.BaseResourceManage
import layout.ae.goods.modes.HotTerm
import layout.ae.goods.modes.PageLoader
import layout.ae.goods.modes.ResourceShareRecord
import layout.ae.goods.modes.ResourceTradeRecord
import layout.ae.goods.modes.SearchItem
import layout.ae.goods.modes.UserPublicAllInfo
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.TemplateItemBase
import restype.ResTypes
import layout.user.UserPromoteRecord
import java.lang.reflect.Type
import java.util.Date

class AETemplateResourceManage :
    BaseResourceManage<AETemplateItem, AECommonResource, BaseResItem>(AETemplateConst.RES_TEMPLATE_ITEM_LOCAL_DATA_VERSION, AECommonResourceConst.RESOURCE_DATA_CLASS_NAME) {

    companion object {
        /**
         * The shared instance is created on first access, and the lazy delegate's default
         * synchronized mode makes that safe across threads; callers use inst rather than building
         * their own manager.
         */
        val inst: AETemplateResourceManage by lazy { AETemplateResourceManage() }
    }

    /**
     * The TypeToken subclasses below capture full generic types such as
     * MyHttpResList<AETemplateItem> at runtime so Gson can deserialize them. Several tokens share
     * the same type argument, so any of them gives an equal Type.
     */
    class TemplateItemListTypeToken :
        TypeToken<MyHttpResList<AETemplateItem>>()

    class TemplateItemReturnToken :
        TypeToken<MyHttpReturnValue<AETemplateItem>>()

    class TemplateItemListToken :
        TypeToken<MyHttpResList<AETemplateItem>>()

    class TemplateItemReturnTypeToken :
        TypeToken<MyHttpReturnValue<AETemplateItem>>()

    class TemplateItemReturnTypeTokenR :
        TypeToken<MyHttpReturnValue<AETemplateItem>>()

    class IntegerReturnTypeTokenT :
        TypeToken<MyHttpReturnValue<Int>>()

    class IntegerReturnTypeTokenL :
        TypeToken<MyHttpReturnValue<Int>>()

    class IntegerReturnToken :
        TypeToken<MyHttpReturnValue<Int>>()

    class IntegerReturnTypeToken :
        TypeToken<MyHttpReturnValue<Int>>()

    class IntegerReturnTypeTokenU :
        TypeToken<MyHttpReturnValue<Int>>()

    class CommonResourceListToken : TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeToken :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenI :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenJ :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenK :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenL :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenM :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceListTypeTokenO :
        TypeToken<MyHttpResList<AECommonResource>>()

    class CommonResourceReturnToken :
        TypeToken<MyHttpReturnValue<AECommonResource>>()

    /**
     * Orders by BaseResItem.orderKey; any element that is not a BaseResItem throws
     * ClassCastException on the cast, whatever T is declared as.
     */
    class HotTermOrderComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as BaseResItem).orderKey, (o2 as BaseResItem).orderKey)
        }
    }

    /**
     * Same ordering as the hot-term comparator, but the elements must be TemplateItemBase
     * instances or the cast fails.
     */
    class TemplateOrderComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as TemplateItemBase).orderKey, (o2 as TemplateItemBase).orderKey)
        }
    }

    class HotTermFetcher : PageLoader.Fetcher<HotTerm> {
        override fun fetch(
            from: Int,
            count: Int,
            stamp: Long,
            callback: HttpManage.HttpCallback<MyHttpResList<HotTerm>>
        ) {
            // Paging arguments go as string query parameters, and stamp is passed as given so the
            // server can page against one snapshot.
            val paramsMap = HashMap<String, String>()
            paramsMap["stamp"] = stamp.toString()
            paramsMap["from"] = from.toString()
            paramsMap["count"] = count.toString()
            // The server returns plain strings, so the response is parsed as a string list, and
            // HotTermSearchCallback converts it before the caller's HotTerm callback sees it.
            val type = StringListToken().type
            HttpManage.getInstance().requestWithParams("api/search/hotterms", paramsMap, type
                , HotTermSearchCallback(callback))
        }
    }

    class StringListToken : TypeToken<MyHttpResList<String>>()

    class TemplateItemListTypeTokenU :
        TypeToken<MyHttpResList<AETemplateItem>>()

    class TemplateItemListTypeTokenR :
        TypeToken<MyHttpResList<AETemplateItem>>()

    class TemplateItemListTypeTokenP :
        TypeToken<MyHttpResList<AETemplateItem>>()

    /**
     * Adapts a string-list response into the HotTerm list the PageLoader expects and forwards
     * failures unchanged.
     */
    class HotTermSearchCallback(private val resCallback: HttpManage.HttpCallback<MyHttpResList<HotTerm>>) :
        HttpManage.HttpCallback<MyHttpResList<String>> {
        override fun onFail(status: TYJsonStatusRes?) {
            resCallback.onFail(status)
        }

        /**
         * For each term T, the list gains the full pinyin of T, then its first-letter pinyin, then
         * T itself, each only if no entry has that exact term yet. The first-letter form is tried
         * only when the full pinyin is non-empty. For example, if two input terms share the same
         * pinyin, that pinyin appears once, but both original terms are added. Each check is a
         * linear scan, so building the list is quadratic in its size.
         */
        override fun onSuccess(value: MyHttpResList<String>?) {
            val ret = MyHttpResList<HotTerm>()
            ret.resList = ArrayList()
            // stamp, baseUrl and totalCount are copied only on an ok response; a non-ok response
            // object is handed to onFail as its status.
            if (value!!.isOk()) {
                ret.stamp = value.stamp
                ret.baseUrl = value.baseUrl
                ret.totalCount = value.totalCount
                value.resList.forEach { t ->
                    val pinyin = PinyinUtils.getPinyin(t)
                    if (pinyin.isNotEmpty()) {
                        if (ret.resList.firstOrNull { e -> e.term == pinyin } == null) {
                            val term = HotTerm(pinyin)
                            ret.resList.add(term)
                        }
                        val firstpy = PinyinUtils.getFirstPinyin(t)
                        if (firstpy.isNotEmpty()) {
                            if (ret.resList.firstOrNull { e -> e.term == firstpy } == null) {
                                val term = HotTerm(firstpy)
                                ret.resList.add(term)
                            }
                        }
                    }
                    if (ret.resList.firstOrNull { e -> e.term == t } == null) {
                        val term = HotTerm(t)
                        ret.resList.add(term)
                    }
                }
                resCallback.onSuccess(ret)
            } else {
                resCallback.onFail(value)
            }
        }

    }

    /**
     * Pages template search results for one fixed keyword; isKeywordSearch is sent to the server
     * as the isKeyword flag.
     */
    class SearchTemplateFetcher(
        private val keyword: String,
        private val isKeywordSearch: Boolean
    ) : PageLoader.Fetcher<AETemplateItem> {
        override fun fetch(
            from: Int,
            count: Int,
            stamp: Long,
            callback: HttpManage.HttpCallback<MyHttpResList<AETemplateItem>>
        ) {
            val searchItem = SearchItem()
            searchItem.count = count
            searchItem.from = from
            searchItem.keywords = keyword
            // The search is limited to the template resource type, so the response parses as
            // AETemplateItem entries.
            searchItem.resTypes.add(ResTypes.getTemplateType())
            searchItem.isKeyword = isKeywordSearch
            val type = TemplateItemListTypeTokenP().type
            HttpManage.getInstance().requestWithBody("api/search/aeres", searchItem, type, callback)
        }
    }

    /**
     * Loads the template's source JSON and passes it, or null, to cb. A null template or a null
     * ref falls through to the elvis branch, which calls cb at once on the caller's thread. When a
     * ref exists, the lookup and the callback both run on a TaskManager worker, so cb must not
     * touch UI directly.
     */
    fun getTemplateSource(template: AETemplateItem?, cb: Consumer<String?>) {
        template?.ref?.run {
            // COMMON refs read resData from the common resource store by id; any other ref type
            // goes to AETemplateItem.getTemplateSource.
            if (RefType.COMMON == type) {
                TaskManager.INSTANCE.submit {
                    val json = getRes(id)?.resData
                    if (json == null) {
                        cb.doAction(null)
                    } else {
                        cb.doAction(json)
                    }
                }
            } else {
                TaskManager.INSTANCE.submit {
                    val json = AETemplateItem.getTemplateSource(this)
                    if (json == null) {
                        cb.doAction(null)
                    } else {
                        cb.doAction(json)
                    }
                }
            }
        } ?: cb.doAction(null)
    }

    fun getTemplateItem(
        type: List<Int>,
        stamp: Long,
        runOnMainThread: Boolean,
        success: ResultCallback<Boolean, Array<AETemplateItem>?>,
        fail: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        // Delegates to the base list loader with the fixed argument 5 and the current local data
        // version, so cached data saved under another version is handled by the base class.
        getItemList(
            type,
            stamp,
            5,
            getLocalDataVersion(),
            runOnMainThread,
            success,
            fail
        )
    }

    fun getTemplateItem(
        type: List<Int>,
        cb: ResultCallback<Boolean, Array<AETemplateItem>?>,
        fail: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        // Uses ALL_STAMP and does not switch to the main thread, so cb and fail run on whatever
        // thread the base loader uses.
        getItemList(
            type,
            SpecDrawingDataRemoteManage.ALL_STAMP,
            5,
            getLocalDataVersion(),
            false,
            cb,
            fail
        )
    }


    /**
     * A keyword rejected by SearchHistoryWeight.isValidSearch only logs and returns, so callback
     * is never invoked in that case. Valid keywords are first recorded in the stored search
     * history, then searched.
     */
    fun searchTemplate(
        keyword: String,
        isKeywordSearch: Boolean,
        stamp: Long,
        callback: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        if (!SearchHistoryWeight.isValidSearch(keyword)) {
            Logger.e(TAG, "skip search invalid history $keyword")
            return;
        }
        val history = Gson().fromJson<SearchHistoryWeight>(
            AppUtils.instance.getSearchHistoryJson(),
            object : TypeToken<SearchHistoryWeight>() {}.type
        )
        // The keyword is added and the weights normalized before saving, so the stored JSON always
        // holds the normalized history.
        history.addSearchHistoryWords(keyword)
        history.normalize()
        AppUtils.instance.saveSearchHistoryJson(Gson().toJson((history)))

        // The paging details passed to searchItem are handled by the base class;
        // SearchTemplateFetcher supplies each page request.
        searchItem(stamp, 5, 3, callback, SearchTemplateFetcher(keyword, isKeywordSearch))
    }

    /**
     * Reads templates of the given types from the local store of the given user, on a worker
     * thread, without any network request; the callback runs on that worker.
     */
    fun tryGetTemplateFromCache(
        userId: Long,
        type: List<Int>,
        callback: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        TaskManager.INSTANCE.submit {
            getItemFromLocal(
                generateUserIdentity(userId),
                null, type, userIdentity = {
                    generateUserIdentity(userId)
                }, callback, 5
            )
        }
    }


    /**
     * Same as getTemplateItem but passes an extra true flag to the base loader's overload, which
     * is the overwrite variant.
     */
    fun getTemplateItemOverwrite(
        type: List<Int>,
        stamp: Long,
        success: ResultCallback<Boolean, Array<AETemplateItem>?>,
        fail: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        getItemList(
            type,
            stamp,
            5,
            getLocalDataVersion(),
            true,
            true,
            success,
            fail
        )
    }

    /**
     * Looks up local items in the store of an explicit user, where the overload below uses the
     * current userIdentity().
     */
    fun getTemplateItemFromLocal(
        userId: Long,
        from: Long,
        cb: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        getItemFromLocal(generateUserIdentity(userId), from, null, null, cb, 5)
    }

    fun getTemplateItemFromLocal(
        from: Long,
        cb: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        getItemFromLocal(userIdentity(), from, null, null, cb, 5)
    }

    /**
     * Derives the reader-list key from userReviewListKey(), so the read list lives under its own
     * key in local storage, next to the review list.
     */
    fun getTemplateReaderKey(): String {
        return "_${userReviewListKey()}_reader}"
    }

    fun getTemplateReadListFromLocal(
        from: Long,
        cb: ResultCallback<Boolean, Array<AETemplateItem>?>
    ) {
        getItemFromLocal(getTemplateReaderKey(), from, null, null, cb, 5)
    }

    /**
     * The overrides below give the base class the Gson types, keys and file names for template
     * data; changing a file name or key moves where cached data is read and written.
     */
    override fun getItemListType(): Type {
        return TemplateItemListTypeToken().type
    }

    override fun getItemReturnType(): Type {
        return TemplateItemReturnToken().type
    }

    override fun getCommonResourceListTypeToken(): TypeToken<MyHttpResList<AECommonResource>> {
        return CommonResourceListToken()
    }

    override fun ownResKey(): String {
        return RES_TYPE_TEMPLATE_ITEM_VALUE
    }

    /**
     * Passes both the acting userId and the item's own userId, so the base updateData can tell
     * whose data is changed; onSessionLose may be null.
     */
    fun updateTemplateData(
        userId: Long,
        item: AETemplateItem,
        cb: Consumer<MyHttpReturnValue<Int>>,
        onSessionLose : ResultCallback<Boolean, Any?>?
    ) {
        updateData(
            userId,
            item.userId,
            item,
            cb, onSessionLose
        )
    }

    /**
     * A null key always yields false; otherwise the answer comes from the local user review store.
     */
    fun hasTemplateItemSaved(dataKey: String?): Boolean {
        return dataKey?.run {
            localUserReview().hasItem(this)
        } ?: run {
            false
        }
    }

    /**
     * Returns null for a null key or when the local review store has no entry for it.
     */
    fun getSavedTemplateItem(dataKey: String?): AETemplateItem? {
        return dataKey?.let {
            localUserReview().getItem(it)
        }
    }

    /**
     * Reduces the server reply to a Boolean and always hands back the same item instance, whether
     * the save succeeded or not.
     */
    fun saveTemplate(
        item: AETemplateItem,
        callback: ResultCallback<Boolean, AETemplateItem>
    ) {
        saveTemplateToServer(AppUtils.instance.currentUserId(), item) {
            if (it.isOk) {
                callback.onResult(true, item)
            } else {
                callback.onResult(false, item)
            }
        }
    }

    /**
     * The item is sent with both times set to one new Date instance. The original values are kept
     * so SaveTemplateCallback can put them back once the request finishes, whatever the outcome.
     * The item is changed in place, so other readers can see the temporary times while the request
     * is in flight.
     */
    private fun saveTemplateToServer(
        userId: Long, item: AETemplateItem, callback: Consumer<MyHttpReturnValue<Int>>
    ) {
        val date = item.lastUpdateTime
        val date2 = item.createdTime
        item.lastUpdateTime = Date()
        item.createdTime = item.lastUpdateTime
        createData(//need to update review cache after return
            userId,
            item, SaveTemplateCallback(item, date, date2, this, callback)
        )
    }

    // Restores the item's original times when the request returns
    class SaveTemplateCallback(
        private val item: AETemplateItem,
        private val lastUpdateTime: Date?,
        private val createdTime: Date?,
        private val manage: AETemplateResourceManage,
        private val callback: Consumer<MyHttpReturnValue<Int>>
    ) : HttpManage.HttpCallback<MyHttpReturnValue<Int>> {

        /**
         * Times are restored before the callback. A null status is replaced with a failed return
         * value so the consumer always gets a non-null result.
         */
        override fun onFail(status: TYJsonStatusRes?) {
            item.lastUpdateTime = lastUpdateTime
            item.createdTime = createdTime
            val ret = MyHttpReturnValue<Int>()
            if (status != null) {
                ret.setStatus(status)
                callback.doAction(ret)
            } else {
                ret.setFail()
                ret.statusdesc = "return null on fail"
                callback.doAction(ret)
            }
        }

        /**
         * Only an ok response adds the item to the local review cache, and that happens after the
         * times are restored, so the cache keeps the item's original times. A null value is turned
         * into a synthetic failure.
         */
        override fun onSuccess(value: MyHttpReturnValue<Int>?) {
            item.lastUpdateTime = lastUpdateTime
            item.createdTime = createdTime
            if (value != null) {
                if (value.isOk) {
                    manage.addOrUpdateReviewItem(manage.localUserReview(), item, true)
                }
                callback.doAction(value)
            } else {
                val ret = MyHttpReturnValue<Int>()
                ret.setFail()
                ret.statusdesc = "return null on succeed"
                callback.doAction(ret)
            }
        }
    }


    /**
     * The two delete types come from different tokens that both describe MyHttpReturnValue<Int>,
     * so they are equal Types.
     */
    override fun getDeleteDataIntType(): Type {
        return IntegerReturnTypeTokenT().type
    }

    override fun getDeleteResIntType(): Type {
        return IntegerReturnTypeTokenU().type
    }

    override fun getDeleteLocalUserReviewKey(): String {
        return ITEM_VALUE
    }

    override fun getCommonResDownloadKey(): String {
        return "temp"
    }

    /**
     * Only logs the outcome of a delete; no caller-supplied work runs.
     */
    class DeleteLogCallback : HttpManage.HttpCallback<MyHttpReturnValue<Int>> {
        override fun onSuccess(value: MyHttpReturnValue<Int>?) {
            Logger.log(
                GoodsLog.getTag(),
                "delete success"
            )
        }

        override fun onFail(status: TYJsonStatusRes?) {
            Logger.log(
                GoodsLog.getTag(),
                "failed to delete,$status"
            )
        }

    }

    /**
     * The optional action runs only after a successful delete, posted through ThreadUtils.post
     * rather than run inline; on failure it is only logged and the action never runs.
     */
    class DeleteActionCallback(
        private val callback: Action?
    ) : HttpManage.HttpCallback<MyHttpReturnValue<Int>> {

        override fun onFail(status: TYJsonStatusRes?) {
            Logger.log(
                GoodsLog.getTag(),
                "failed to delete,$status"
            )
        }

        override fun onSuccess(value: MyHttpReturnValue<Int>?) {
            Logger.log(
                GoodsLog.getTag(),
                "delete success"
            )
            ThreadUtils.post { runCallback(callback) }
        }

        private fun runCallback(callback: Action?) {
            callback?.run()
        }
    }

    /**
     * 检查从关联tid以及相关的template，如果没有相关
     * template则回调空结果
     */
    fun checkTemplateFromRelation(resource: AECommonResource, cb: ResultCallback<Boolean, AETemplateItem?>) {
        // Every path below ends in cb.onResult with true as the first argument, so callers must
        // check for a null item rather than the flag. The check runs under
        // taskState.excWithStopFlag with taskCondition; each alternative lambda also reports null,
        // so cb is called on every branch.
        taskState.excWithStopFlag(taskState.taskCondition, {
            val relations = localCommonResourceRelation().getResourceRelatedResource(
                resource.id,
                AppConstants.RelationType.TYPE_XZ_TEMPLATE
            )
            // When several relations exist, only the last one's targetResId is loaded, on a
            // TaskManager worker.
            if (relations.size > 0) {
                TaskManager.INSTANCE.submit {
                    super.getItem(
                        5,
                        relations[relations.size - 1].targetResId, { suc, ti ->
                            if (suc) {
                                // A loaded item reaches cb only through the first lambda of this
                                // excWithStopFlag call; the alternative reports null.
                                taskState.excWithStopFlag(taskState.taskCondition, {
                                    cb.onResult(true, ti)
                                }, {
                                    cb.onResult(true, null)
                                })
                            } else {
                                taskState.excWithStopFlag(taskState.taskCondition, {
                                    cb.onResult(true, null)
                                }, {
                                    cb.onResult(true, null)
                                })
                            }
                        }, { _, _ ->
                            taskState.excWithStopFlag(taskState.taskCondition, {
                                cb.onResult(true, null)
                            }, {
                                cb.onResult(true, null)
                            })
                        }
                    )
                }
            } else {
                // With no relation, control goes to doCreateTemplateFromCommon, which at present
                // reports (true, null) at once.
                doCreateTemplateFromCommon(resource, cb)
            }
        }, {
            taskState.excWithStopFlag(taskState.taskCondition, {
                cb.onResult(true, null)
            }, {
                cb.onResult(true, null)
            })
        })
    }

    /**
     * Fixes the base getItem's first argument to 5, the same value the other loaders here pass;
     * fail may be null.
     */
    fun getItem(
        id: Long,
        cb: ResultCallback<Boolean, AETemplateItem?>, fail: ResultCallback<Boolean, AETemplateItem?>?
    ) {
        super.getItem(5, id, cb, fail)
    }

    /**
     * Ignores resource and reports (true, null) synchronously on the caller's thread.
     */
    fun doCreateTemplateFromCommon(
        resource: AECommonResource, cb: ResultCallback<Boolean, AETemplateItem?>
    ) {
        cb.onResult(true, null)
    }


    class TemplateItemListTypeTokenO :
        TypeToken<MyHttpResList<AETemplateItem>>()

    /**
     * File name for the local item cache that the base class reads and writes.
     */
    override fun getItemLocalFileName(): String {
        return "aetemplate.json"
    }

    override fun ueriManager(): UeriManager {
        return AETemplateUeriManager
    }

    /**
     * File name of the common resource cache; changing it means earlier cached data is no longer
     * found.
     */
    override fun getCommonResLocalFileName(): String {
        return "commonres.json"
    }

    override fun getDownloadTaskHandler(): IDownloadTaskCanceller? {
        return DownloadTaskHandler
    }

    override fun getUploadTaskHandler(): UploadManager? {
        return UploadManager
    }

    /**
     * Reports success at once without downloading anything; a null callback makes this a no-op.
     */
    override fun syncDownloadReviewData(callback2: ResultCallback<Boolean, Any?>?) {
        callback2?.run {
            onResult(true, null)
        }
    }

    class ShareRecordListToken :
        TypeToken<MyHttpResList<ResourceShareRecord>>()

    class PromoteRecordListToken :
        TypeToken<MyHttpResList<UserPromoteRecord>>()

    class TradeRecordListToken :
        TypeToken<MyHttpResList<ResourceTradeRecord>>()

    /**
     * Stores the info through the base class's local user-info store, which getLocalUserPublicInfo
     * reads back.
     */
    fun storeUserPublicInfo(
        info: UserPublicAllInfo
    ) {
        storeUserLocalInfo(info)
    }

    /**
     * The RemoteUserPubReturnToken type tells the base class to parse the response as
     * RemoteUserPubRes, which it then turns into UserPublicAllInfo for cb.
     */
    fun getUserPublicInfo(
        userId: Long, serverItemId : Long?, cb: ResultCallback<Boolean, UserPublicAllInfo?>
    ) {
        return getUserPublicInfo(
            userId,
            serverItemId,
            RemoteUserPubReturnToken().type,
            cb
        )
    }

    /**
     * Reads only the locally stored info, parsed with the same type as the remote call; null when
     * nothing usable is stored.
     */
    fun getLocalUserPublicInfo(userId: Long): UserPublicAllInfo? {
        return getLocalUserInfo(userId, RemoteUserPubReturnToken().type)
    }

    class RemoteUserPubReturnToken :
        TypeToken<MyHttpReturnValue<RemoteUserPubRes>>()

    /**
     * Turns a RemoteUserPubRes response into UserPublicAllInfo. A null or non-ok reply and a
     * transport failure are both logged and reported as (false, null).
     */
    class UserPublicInfoCallback(private val callback: ResultCallback<Boolean, UserPublicAllInfo?>) :
        HttpManage.HttpCallback<MyHttpReturnValue<RemoteUserPubRes>> {
        override fun onSuccess(value: MyHttpReturnValue<RemoteUserPubRes>?) {
            if (value != null && value.isOk) {
                callback.onResult(true, value.value.toUserPublicAllInfo())
            } else {
                Logger.log(
                    GoodsLog.getTag(),
                    "failed to get user public info,$value"
                )
                callback.onResult(false, null)
            }
        }

        override fun onFail(status: TYJsonStatusRes?) {
            Logger.log(
                GoodsLog.getTag(),
                "failed to get user public info,$status"
            )
            callback.onResult(false, null)
        }

    }

    /**
     * The category table comes from AETemplateItem, so this override and the item class always
     * share one list.
     */
    override fun getTemplateCategory(): Array<Array<String>> {
        return AETemplateItem.TEMPLATE_CATEGORY
    }

    override fun getTemplateMetaValueCategoryRes(): String {
        return AETemplateConst.RES_TEMPLATE_INFO_META_VALUE_CATEGORY
    }

}
