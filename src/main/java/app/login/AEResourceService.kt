package app.login

import android.content.Context
import app.async.HideListener
import app.async.Predicate
import app.cache.EffectUploader
import app.publish.TemplateUploadTask
import app.callback.ActionCallback
import callback.ResultCallback
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.UploadFileManage
import java.lang.ref.WeakReference
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.HotTerm
import layout.ae.goods.modes.MessageNoticeItem
import layout.ae.goods.modes.ResourceShareRecord
import layout.ae.goods.modes.ResourceTradeRecord
import layout.ae.goods.modes.UserPublicAllInfo
import layout.ae.goods.template.AETemplateItem
import layout.user.UserPromoteRecord
import local.LocalItem
import record.RecordItem
import sync.SyncItem
import app.catalog.ResourceUploadTask

/**
 * Resource, template and record operations. Paged loaders take a start offset and a count and
 * report results through callbacks instead of return values.
 */
interface AEResourceService {

    fun getResCachePath(resType: String): String

    fun init(context: Context)

    /**
     * forceReload asks for fresh data instead of reuse. Failures arrive through onError rather
     * than onFinsh.
     */
    fun loadResListByType(
        resType: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadResByType(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadPurchasedRes(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadCategories(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>)

    fun loadCategoryTree(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>)

    fun loadAllCategories(onFinsh: ActionCallback<List<CatagoryItem>>)

    fun loadRootCategories(onFinsh: ActionCallback<List<CatagoryItem>>)

    fun loadResByCatagory(
        resType: String, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun clearItem(item: EffectUploader)

    fun saveItem(item: LocalItem)

    fun addLocalRes(item: TemplateUploadTask)

    fun removeLocalRes(item: TemplateUploadTask)

    fun saveRecordItem(item: RecordItem)

    fun saveSyncItem(item: SyncItem)

    fun loadResPage(
        resType: String,
        from: Int,
        count: Int,
        onLoad: ActionCallback<List<ResourceUploadTask<AECommonResource>>>
    )

    fun removeTemplate(item: AETemplateItem)

    fun removeTemplateById(resId: String)

    fun getResLocalPath(resId: String): String?

    fun isResPurchased(id: String, resType: String): Boolean

    fun getUploadManager(): UploadFileManage?

    fun deleteRes(resId: String)

    fun clearResCache(resId: String)

    fun hasResource(resId: String): Boolean

    fun setResFavorite(item: AECommonResource, fav: Boolean)

    fun loadUserInfo(uid: String, onComplete: ResultCallback<Boolean, UserPublicAllInfo>)

    fun loadLocalItems(
        from: Int,
        count: Int,
        onLoad: ActionCallback<List<TemplateUploadTask>>
    )

    fun setLocalItemListener(listener: ResultCallback<TemplateUploadTask, Boolean>?)

    fun onLocalItemUploaded(item: TemplateUploadTask, suc: Boolean)

    fun loadResTradeRecords(
        forceReload: Boolean,
        resId: String,
        from: Int,
        count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadResPurchaseRecords(
        forceReload: Boolean,
        resId: String,
        from: Int,
        count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadShareTradeRecords(
        shareId: String,
        forceReload: Boolean,
        from: Int,
        count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadShareRecords(
        forceReload: Boolean,
        from: Int, count: Int,
        onFinsh: ActionCallback<List<ResourceShareRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /**
     * Unlike the other loaders, errors here are reported as an Exception rather than a status
     * object.
     */
    fun loadPromoteRecords(
        forceReload: Boolean,
        from: Int, count: Int,
        onFinish: ActionCallback<List<UserPromoteRecord>>,
        onError: ActionCallback<Exception>
    )

    fun getTemplateLikeCount(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    fun getTemplateShareCount(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    fun loadLatestTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadPopularTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadRecommendTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadUserTemplates(
        userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadTemplate(resId: String, onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>)

    fun shareTemplate(
        item: AETemplateItem, whoShare: String,
        onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>
    )

    fun loadCommonResByType(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun searchUserResources(
        forceReload: Boolean, resType: String, keyword: String, from: Int, count: Int,
        isKeyword: Boolean,
        onFinsh: ActionCallback<List<UserBaseResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun getResLikeCount(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    fun setTemplateLike(item: AETemplateItem, like: Boolean)

    fun reportTemplateUse(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    fun hasTemplate(item: AETemplateItem, onComplete: ActionCallback<Boolean>)

    fun isTemplateLiked(item: AETemplateItem, onComplete: ActionCallback<Boolean>)

    /**
     * onDataRefresh is held weakly, so it does not keep its listener alive.
     */
    fun loadTemplateList(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>,
        onDataRefresh: WeakReference<HideListener>?
    )

    /**
     * onDataRefresh may be null, as in the default.
     */
    fun loadCommonResFavList(
        forceReload: Boolean, resType: String, from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>,
        onDataRefresh: WeakReference<HideListener>? = null
    )

    fun loadFreeTemplates(forceReload: Boolean, from: Int, count: Int,
                          onFinsh: ActionCallback<List<AETemplateItem>>,
                          onError: ActionCallback<TYJsonStatusRes>)

    fun saveResToList(item: AECommonResource, onFinish: HideListener?)

    fun loadResContent(resId: String, onComplete: ActionCallback<String>)

    fun loadResUrl(resId: String, isadmin: Boolean, onComplete: ActionCallback<MyHttpReturnValue<String>>)

    fun updateCommonRes(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<AECommonResource>>)

    fun checkCommonRes(listKey: String, resId: String, onFinish: ActionCallback<Boolean>)

    fun hasCommonRes(item: AECommonResource, onComplete: ActionCallback<Boolean>)

    fun saveCommonRes(item: AECommonResource, onFinish: HideListener?)

    /**
     * listKey names the list that checkCommonRes, removeFromCommonResList and loadCommonResByKey
     * also use.
     */
    fun addCommonResToList(listKey: String, res: AECommonResource, onFinish: HideListener? = null)

    fun removeFromCommonResList(
        listKey: String,
        resid: String,
        onFinish: HideListener? = null
    )

    fun loadCommonResByKey(listKey: String, from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>)

    fun loadUserResList(
        resType: String, userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>)

    fun loadRecommendRes(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>)

    fun loadHotRes(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>)

    fun loadTemplatesByCatagory(
        isHot: Boolean, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>)

    fun loadTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>)

    fun hasLocalItem(id: String): Boolean

    fun removeRecentRes(resType: String, resId: String)

    /**
     * onStartRemote is a separate hook from onComplete, invoked for the remote path before
     * completion.
     */
    fun downloadRes(resId: String, resType: String, isadmin: Boolean, onStartRemote: HideListener, onComplete: ActionCallback<MyHttpReturnValue<String>>)

    fun getUserPoints(onFinish: ActionCallback<MyHttpReturnValue<Long>>)

    fun loadHotTerms(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<HotTerm>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /**
     * Synchronous: it returns the matching terms directly instead of through a callback.
     */
    fun findHotTerms(predict: Predicate<Boolean, HotTerm>): List<HotTerm>

    fun loadMessageNotices(force: Boolean, onResult: ActionCallback<List<MessageNoticeItem>>)

    fun getMessageNotices(onResult: ActionCallback<List<MessageNoticeItem>>)

    fun saveMessageNotices(item: List<MessageNoticeItem>, onFinish: HideListener)

    fun getResTypeName(resType: String): String
}
