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
import app.resource2.CommonResUploadTask
import ae.soldarex.select.TransitionUploadTask
import app.catalog.ResourceUploadTask

/**
 * Resource, template and record operations. Paged loaders take a start offset and a count and
 * report results through callbacks instead of return values.
 */
interface AEResourceService {

    /** Key of the list of resources of this type kept on the device (downloaded or imported). */
    fun getResCachePath(resType: String): String

    /** Key of the list of resources of this type used recently. */
    fun getResTypeName(resType: String): String

    fun init(context: Context)

    /**
     * The resources of this type the user bought. forceReload asks for fresh data instead of
     * reuse. Failures arrive through onError rather than onFinsh.
     */
    fun loadResListByType(
        resType: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published resources of this type that review rejected. */
    fun loadRejectedRes(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published resources of this type that are on sale. */
    fun loadPurchasedRes(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published resources of this type that wait for review. */
    fun loadCommonResByType(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The store categories of a resource type. */
    fun loadCommonResCatas(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>)

    /** The categories a maker may publish a resource of this type into. */
    fun loadCategoryTree(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>)

    /** The categories a maker may publish a template into. */
    fun loadMakerTemplateCatas(onFinsh: ActionCallback<List<CatagoryItem>>)

    /** The template store's categories. */
    fun loadTemplateCatas(onFinsh: ActionCallback<List<CatagoryItem>>)

    fun loadResByCatagory(
        resType: String, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /**
     * Queues an upload task and stores its state in its publish folder, so the upload survives a
     * restart.
     */
    fun addLocalRes(item: CommonResUploadTask)

    fun addLocalRes(item: EffectUploader)

    fun addLocalRes(item: TransitionUploadTask)

    fun addLocalRes(item: app.modelpicker.ResourceUploadTask)

    fun addLocalRes(item: TemplateUploadTask)

    /** Writes a template upload task's state to its publish folder. */
    fun saveUploadItem(item: TemplateUploadTask)

    /** Drops the template upload task of this resource and deletes its publish folder. */
    fun removeLocalRes(resId: String)

    /** The queued upload tasks of this resource type. */
    fun loadResPage(
        resType: String,
        from: Int,
        count: Int,
        onLoad: ActionCallback<List<ResourceUploadTask<AECommonResource>>>
    )

    /** The decode password saved for this resource, or null. */
    fun getResLocalPath(resId: String): String?

    /** Whether this resource is in the user's favourites. */
    fun isFavoriteRes(id: String, resType: String): Boolean

    val uploadManager: UploadFileManage?

    /** Forgets the decode password of this resource, so the next use fetches it again. */
    fun clearDecodeKey(resId: String)

    /** Whether a decode password is saved for this resource, i.e. the user owns it. */
    fun hasResource(resId: String): Boolean

    fun setResFavorite(item: AECommonResource, fav: Boolean)

    fun loadUserInfo(uid: String, onComplete: ResultCallback<Boolean, UserPublicAllInfo?>)

    /** The template upload tasks that are not finished. */
    fun loadLocalItems(
        from: Int,
        count: Int,
        onLoad: ActionCallback<List<TemplateUploadTask>>
    )

    fun setLocalItemListener(listener: ResultCallback<TemplateUploadTask, Boolean>?)

    /** A template upload ended; suc tells whether it succeeded. */
    fun onItemDownloaded(item: TemplateUploadTask, suc: Boolean)

    /** The sale records of one template. */
    fun loadTemplateSellRecords(
        forceReload: Boolean,
        resId: String,
        from: Int,
        count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The sale records of one common resource. */
    fun loadCommonResSellRecords(
        forceReload: Boolean,
        resId: String,
        from: Int,
        count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The earnings of one share. */
    fun loadShareEarnings(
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

    /** Sends a new template to the server for review. */
    fun uploadTemplate(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    /** Sends a new version of a published template's project. */
    fun editTemplateProject(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    /** Sends changed title, tags or price of a published template. */
    fun editTemplateInfo(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    /** The templates the user shared. */
    fun loadSharedTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published templates that are on sale. */
    fun loadSellTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published templates that wait for review. */
    fun loadReviewTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The user's published templates that review rejected. */
    fun loadRejectedTemplates(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** The templates another user sells. */
    fun loadUserSellTemplates(
        userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    fun loadTemplate(resId: String, onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>)

    /** Buys a template; whoShare names the user whose share led here. */
    fun buyTemplate(
        item: AETemplateItem, whoShare: String,
        onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>
    )

    /** Tells the server the user shared this template (it joins the user's share list). */
    fun cancelDownload(resId: String)

    /** The share link of a template, or null. */
    fun loadResContent(resId: String, onComplete: ActionCallback<String>)

    /** Withdraws a published template from sale. */
    fun changeTemplateStatus(item: AETemplateItem)

    fun searchUserResources(
        forceReload: Boolean, resType: String, keyword: String, from: Int, count: Int,
        isKeyword: Boolean,
        onFinsh: ActionCallback<List<UserBaseResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /** Sends a new common resource to the server for review. */
    fun getResLikeCount(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<Int>>)

    fun saveTemplateLike(item: AETemplateItem, like: Boolean)

    /** Removes a template from the user's bought list on the server. */
    fun hasTemplate(item: AETemplateItem, onComplete: ActionCallback<Boolean>)

    /** Removes a template from the user's share list on the server. */
    fun removeShareItem(item: AETemplateItem, onComplete: ActionCallback<Boolean>)

    fun isTemplateLiked(id: String): Boolean

    /**
     * onDataRefresh is held weakly, so it does not keep its listener alive.
     */
    fun loadLikedTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>,
        onDataRefresh: WeakReference<HideListener>?
    )

    /**
     * The user's favourite resources of this type. onDataRefresh may be null, as in the default.
     */
    fun loadResFavList(
        forceReload: Boolean, resType: String, from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>,
        onDataRefresh: WeakReference<HideListener>? = null
    )

    /** The templates the user bought. */
    fun loadBoughtTemplates(forceReload: Boolean, from: Int, count: Int,
                          onFinsh: ActionCallback<List<AETemplateItem>>,
                          onError: ActionCallback<TYJsonStatusRes>)

    /** Withdraws a published resource from sale. */
    fun saveResToList(item: AECommonResource, onFinish: HideListener?)

    /** Deletes a published resource (withdraws it from sale). */
    fun saveCommonRes(item: AECommonResource, onFinish: HideListener?)

    /** Buys a common resource. */
    fun buyCommonRes(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<AECommonResource>>)

    fun checkCommonRes(listKey: String, resId: String, onFinish: ActionCallback<Boolean>)

    /** Removes a resource from the user's bought list on the server. */
    fun checkResPurchased(item: AECommonResource, onComplete: ActionCallback<Boolean>)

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

    /** The resources of this type another user sells. */
    fun loadUserResList(
        resType: String, userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>)

    /** The transitions built into the app. */
    fun loadRecommendRes(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>)

    /** The resources built into the app, with one item per image filter. */
    fun loadCommonResList(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>)

    fun loadTemplatesByCata(
        isHot: Boolean, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>)

    /** Drops a resource from the upload queue of its type and deletes its publish folder. */
    fun removeRecentRes(resType: String, resId: String)

    /**
     * The decode password of a common resource, from the device or else from the server.
     * onStartRemote is a separate hook from onComplete, invoked for the remote path before
     * completion.
     */
    fun downloadRes(resId: String, resType: String, isadmin: Boolean, onStartRemote: HideListener, onComplete: ActionCallback<MyHttpReturnValue<String>>)

    /** The decode password of a template, from the device or else from the server. */
    fun createShareCode(resId: String, isadmin: Boolean, onComplete: ActionCallback<MyHttpReturnValue<String>>)

    /** The money the user earned by promotion. */
    fun loadPromoteTotalMoney(onFinish: ActionCallback<MyHttpReturnValue<Long>>)

    fun loadHotTerms(
        forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<HotTerm>>,
        onError: ActionCallback<TYJsonStatusRes>
    )

    /**
     * Synchronous: it returns the matching terms directly instead of through a callback.
     */
    fun findHotTerms(predict: Predicate<Boolean, HotTerm>): List<HotTerm>

    /** The user's notices; without force, the saved ones come first. */
    fun loadNotices(force: Boolean, onResult: ActionCallback<List<MessageNoticeItem>>)

    /** The user's notices not yet read. */
    fun loadUnreadNotices(onResult: ActionCallback<List<MessageNoticeItem>>)

    fun markNoticesRead(items: List<MessageNoticeItem>, onFinish: HideListener)
}
