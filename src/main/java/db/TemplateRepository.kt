/*
 * Serves as one shared repository behind AEResourceService for paged remote lists (templates,
 * common resources, notices, trade and share records, hot terms), category lists and local upload
 * tasks. Most methods move work onto a ThreadPools worker, go through the inherited loadResList
 * and cache helpers keyed by strings that usually embed the user identifier or login token, and
 * deliver results through ThreadPools.postOnMain. Template uploads are kept in the items list and
 * rebuilt from per-project state files by loadLocalUploadState. Every other resource type gets its
 * own UploadQueue from getUploadQueue. Likes are first stored in a pending list and then sent, and
 * scheduleStartupSync resends any pending likes five seconds after init.
 */
package db

import android.content.Context
import android.text.TextUtils
import android.util.AtomicFile
import androidx.annotation.WorkerThread
import analytics.AppSetting
import analytics.NotificationCenter
import app.callback.ActionCallback
import callback.ResultCallback
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.CachedHttpData
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.data.TYResourceIdentity
import com.elrirel.mode.CacheManager
import com.elrirel.network.HttpManage
import com.elrirel.network.UploadFileManage
import com.elrirel.network.UploadManageFactory
import com.elrirel.utils.FileUtils
import app.resource2.CommonResUploadTask
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import app.ui.language.LanguageUtils
import layout.ae.goods.base.EncryptUserBaseResource
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.builtin.BuiltinResources
import layout.ae.goods.commonres.CommonResState
import layout.ae.goods.data.AECommonResource
import layout.ae.filters.toAEItem
import layout.ae.goods.modes.FavItem
import layout.ae.goods.modes.HotTerm
import layout.ae.goods.modes.MessageNoticeItem
import layout.ae.goods.modes.ResourceShareRecord
import layout.ae.goods.modes.ResourceTradeRecord
import layout.ae.goods.modes.UserPublicAllInfo
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.transition.TransitionState
import layout.ae.persist.PersistFactory
import layout.ae.ui.special_effect.EffectRegistry
import layout.aftereffects.ui.works.WorkUtils
import layout.user.UserPromoteRecord
import app.async.HideListener
import app.async.Predicate
import restype.ResTypes
import app.cache.EffectUploader
import app.publish.TemplateUploadTask
import app.publish.createFromBytes
import app.animation.timeline.createFadeItem
import ae.soldarex.select.TransitionUploadTask
import app.catalog.ResourceUploadTask
import app.util2.AppLogger
import app.login.AEResourceService
import app.login.AETemplateCallback
import app.login.AETemplateCatagoriesCallback
import app.login.AETemplateResultType
import app.login.AetBoughtDeleteCallback
import app.login.AetBuyListSource
import app.login.AetShareDeleteCallback
import app.login.BooleanResultType
import app.login.BuyListSource
import app.login.CatagoriesCallback
import app.login.CatagoryListType
import app.login.CatalogLoadCallback
import app.login.CommonResDeleteCallback
import app.login.CommonResResultType
import app.login.CommonResourceCatalogSource
import app.login.CreatedTimeComparator
import app.login.DecodeDataCallback
import app.login.DecodedValueCallback
import app.login.DeleteCallback
import app.login.DeleteSuccessCallback
import app.login.HotOrNewTemplatePager
import app.login.HotTermsLoader
import app.login.IntResultType
import app.login.LikedResourceLoader
import app.login.LikedTemplatePager
import app.login.LongResultType
import app.login.MessageNoticeListType
import app.login.NoticeListCallback
import app.login.PagedDataSource
import app.login.PromoteRecordSource
import app.login.RejectedCommonResLoader
import app.login.RejectedTemplatePager
import app.login.RemoteUserPubResType
import app.login.ResListUtils
import app.login.ResourceChangeFactory
import app.login.ReviewTemplatePager
import app.login.SearchResourcePager
import app.login.SearchResourceSource
import app.login.SellCommonResLoader
import app.login.SellListSource
import app.login.SellTemplatePager
import app.login.SellTradeRecordPager
import app.login.ShareEarningPager
import app.login.ShareRecordSource
import app.login.ShareTemplatePager
import app.login.SortableItemComparator
import app.login.StringResultType
import app.login.TemplateReviseCallback
import app.login.TemplateStates
import app.login.TemplateUpdateCallback
import app.login.TradeRecordSource
import app.login.UserPromoteCallback
import app.login.UserPublicInfoCallback
import app.login.UserReviewListSource
import app.login.UserSellListLoader
import app.util2.ListUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callers get the instance from getInstance. The lists, locks, queues and timestamps below belong
 * to each instance, so an object built directly with the constructor would keep separate state
 * from the shared one.
 */
class TemplateRepository : PagedDataSource(), AEResourceService {

    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so two threads calling getInstance at the
         * same moment still get one instance, built on first access.
         */
        private val instance = lazy { TemplateRepository() }

        fun getInstance(): TemplateRepository = instance.value
    }

    /**
     * Backing field for the uploadManager getter. It stays null until that getter first builds a
     * manager through UploadManageFactory.
     */
    var uploadManage: UploadFileManage? = null
    /**
     * Wall-clock time in milliseconds when loadLocalUploadState last finished. loadLocalItems
     * treats a scan less than 5000 ms old as fresh and skips the background rescan.
     */
    var lastLoadTime = 0L
    /**
     * Time in milliseconds of the last notice request sent by fetchNoticesIfStale. Non-forced
     * calls within 600000 ms (ten minutes) of it send nothing.
     */
    var lastNoticeFetch = 0L
    /**
     * Set through setLocalItemListener. onItemDownloaded calls it on the main thread with the task
     * and its success flag.
     */
    var uploadDoneCallback: ResultCallback<TemplateUploadTask, Boolean>? = null
        private set
    /**
     * Template upload tasks, read and changed under synchronized(items). addLocalRes and
     * loadLocalUploadState each skip or replace an entry whose resId is already present, so that a
     * resId appears here only once.
     */
    val items = ArrayList<TemplateUploadTask>()
    /**
     * Set to true while loadLocalUploadState is scanning disk. loadLocalItems does not serve the
     * in-memory list while it is set.
     */
    var loading = AtomicBoolean(false)
    /**
     * Upper bound on the number of saved notices, read once from the kMaxNoticeMessageCount
     * setting with a default of 20. Because the value is lazy, later changes to the setting are
     * ignored for the life of this instance.
     */
    val noticeCount: Lazy<Int> = lazy { AppSetting.getInstance().getIntSettingOrDefault("kMaxNoticeMessageCount", 20) }
    /**
     * Guards the read-modify-write of the notice list stored in AppSetting. loadCachedNotices
     * takes it again from inside saveNotices, markNoticesRead and loadUnreadNotices, which works
     * because JVM monitors are reentrant.
     */
    val noticeLock = Any()
    /**
     * Fallback template categories that initTemplateCatas fills once. loadTemplateCatas serves
     * them when no cached server list exists.
     */
    val categories = ArrayList<CatagoryItem>()
    /**
     * List key shared by loadHotTerms, which pages terms into it, and findHotTerms, which filters
     * them.
     */
    val hotTermsKey = "aetemplate_searchlist_hotterms7"
    /**
     * The Zh and En strings are comma-joined category lists. buildDefaultCatas splits the Zh
     * string on its own in a Chinese locale. In any other locale it hands the Zh and En strings of
     * the same type together to ResListUtils.matchCategories.
     */
    val videoCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u7279\u6548,\u7eff\u5e55,\u7247\u5934,\u4eba\u7269,\u52a8\u7269,\u690d\u7269,\u88c5\u9970,\u5efa\u7b51,\u5b57\u5e55,MG\u52a8\u753b,\u5176\u4ed6"
    val videoCatasEn = "Hot,New,VIP Free,Effect,GreenScreen,FilmStart,Figure,Animal,Plant,Decoration,Building,Subtitle,MG,Others"
    val animationCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u52a8\u6001,\u88c5\u9970,\u5361\u901a,\u6076\u641e,\u7279\u6548,\u690d\u7269,\u5bf9\u8bdd\u6846,\u7f8e\u98df,\u7efc\u827a\u6587\u5b57,\u8282\u5047\u65e5,\u5176\u4ed6"
    val animationCatasEn = "Hot,New,VIP Free,Animation,Decoration,Cartoon,Prank,Effect,Plant,Dialog,Food,Word,Holiday,Others"
    val effectCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u9ed8\u8ba4,Bling,\u52a8\u611f,\u5206\u5c4f,\u81ea\u7136,\u5149\u6548,\u590d\u53e4,\u6f2b\u753b,\u827a\u672f\u6545\u969c"
    val effectCatasEn = "Hot,New,VIP Free,Default,Bling,Spinning,SplitScreen,Nature,Light,Retro,Comic,GlitchArt"
    val transitionCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u9ed8\u8ba4,\u6a21\u7cca,\u64e6\u9664,\u51e0\u4f55,3D,\u5feb\u95ea,\u6296\u52a8,\u6545\u969c,\u5149,MG,\u8fd0\u955c,\u7279\u6548"
    val transitionCatasEn = "Hot,New,VIP Free,Default,Blur,Erase,Geometry,3D,Flash,Vibrate,Glitch,Light,MG,MoveCamera,Effect"
    val modelCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u9ed8\u8ba4,\u5f62\u72b6\u3001\u6e38\u620f\u3001\u4eba\u7269\u3001\u690d\u7269\u3001\u52a8\u7269\u3001\u5bb6\u5177\u3001\u5efa\u7b51\u3001\u4ea4\u901a\u3001\u88c5\u9970\u3001\u6b66\u5668\u3001\u7535\u5668\u3001\u5668\u6750\u3001\u6784\u5efa\u3001\u65e5\u7528\u3001\u670d\u9970\u3001\u98df\u54c1"
    val modelCatasEn = "Hot,New,VIP Free,Default,Shape,Game,Figure\u3001Plant\u3001Animal\u3001Furniture\u3001Building\u3001Transport\u3001Decoration\u3001Weapon\u3001Appliance\u3001Equipment\u3001Structure\u3001Commodity\u3001Cloth\u3001Food"
    val particleCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u9ed8\u8ba4,\u5149\u6548,\u7070\u5c18,\u96e8\u6c34,\u6c34\u58a8,\u706b\u7130,\u7206\u70b8,\u7231\u5fc3,\u661f\u7a7a,\u82b1\u8349,\u70df\u82b1,\u6db2\u4f53\u55b7\u6e85"
    val particleCatasEn = "Hot,New,VIP Free,Default,Light,Dust,Rain,Ink,Flame,Blast,Heart,Sky,Flower,Fireworks,Ejection"
    val sceneCatasZh = "\u6700\u70ed,\u6700\u65b0,\u4f1a\u5458\u514d\u8d39,\u9ed8\u8ba4,\u73af\u5883,\u98ce\u666f"
    val sceneCatasEn = "Hot,New,VIP Free,Default,Enviroment,Landscape"
    /**
     * Maps a resType to its fallback category list. It is built lazily, so the locale is checked
     * when first used, not when the repository is constructed. A resType missing from the map
     * yields null.
     */
    val defaultCatas: Lazy<HashMap<String, ArrayList<CatagoryItem>>> = lazy { buildDefaultCatas() }
    /**
     * Holds one upload queue per resType. Queues are created on demand by getUploadQueue and kept
     * for the life of the repository.
     */
    val uploadQueues = HashMap<String, UploadQueue<AECommonResource, ResourceUploadTask<AECommonResource>>>()
    /**
     * Serializes list edits and lookups in checkCommonRes, addCommonResToList,
     * removeFromCommonResList and loadCommonResByKey. Because of this, an add followed by a trim
     * in addCommonResToList does not interleave with those other calls.
     */
    val queueLock = Any()
    /**
     * Size limit applied by addCommonResToList. For example, when an add brings a list to 2001
     * entries, trimResList is asked to cut it back to 2000.
     */
    val maxListSize = 2000
    /**
     * Built-in effects plus resources made from registered GPU filters. loadCommonResList fills it
     * once, under this list's own monitor.
     */
    val builtinResources = ArrayList<AECommonResource>()
    /**
     * Transitions filled on the first loadRecommendRes call, under this list's own monitor.
     */
    val transitionResources = ArrayList<AECommonResource>()

    /**
     * Builds the fallback category map for each resource type. In a Chinese locale it returns
     * early with items built mostly from one argument. Otherwise each item pairs the same first
     * argument with an English label. Sticker, sound and font lists are written out in full, and
     * the rest come from the Zh and En constants above. The non-Chinese font list has 10 entries,
     * fewer than the Chinese branch.
     */
    private fun buildDefaultCatas(): HashMap<String, ArrayList<CatagoryItem>> {
        val map = HashMap<String, ArrayList<CatagoryItem>>()
        // The locale check happens only once, because defaultCatas caches the map this builds.
        if (LanguageUtils.isChinese()) {
            map[ResTypes.getStickerType()] = arrayListOf(
                CatagoryItem("\u6700\u65b0", "\u6700\u65b0"),
                CatagoryItem("\u6700\u70ed"),
                CatagoryItem("\u4f1a\u5458\u514d\u8d39"),
                CatagoryItem("\u51e0\u4f55\u56fe\u5f62", "\u51e0\u4f55\u56fe\u5f62"),
                CatagoryItem("\u88c5\u9970"),
                CatagoryItem("\u4e2d\u5f0f\u5143\u7d20"),
                CatagoryItem("\u5929\u6c14"),
                CatagoryItem("\u7f8e\u98df"),
                CatagoryItem("\u690d\u7269"),
                CatagoryItem("\u52a8\u7269"),
                CatagoryItem("\u5bf9\u8bdd\u6846"),
                CatagoryItem("\u65b0\u5e74")
            )
            map[ResTypes.getSoundType()] = arrayListOf(
                CatagoryItem("\u6700\u65b0", "\u6700\u65b0"),
                CatagoryItem("\u6700\u70ed"),
                CatagoryItem("\u4f1a\u5458\u514d\u8d39"),
                CatagoryItem("\u8f6c\u573a"),
                CatagoryItem("\u7efc\u827a\u641e\u7b11"),
                CatagoryItem("\u673a\u68b0"),
                CatagoryItem("\u73af\u5883"),
                CatagoryItem("\u52a8\u7269"),
                CatagoryItem("\u4eba\u7c7b"),
                CatagoryItem("\u5ba4\u5185"),
                CatagoryItem("\u4ea4\u901a"),
                CatagoryItem("\u81ea\u7136"),
                CatagoryItem("\u79d1\u5e7b")
            )
            map[ResTypes.getFontType()] = arrayListOf(
                CatagoryItem("\u6700\u65b0", "\u6700\u65b0"),
                CatagoryItem("\u6700\u70ed"),
                CatagoryItem("\u4f1a\u5458\u514d\u8d39"),
                CatagoryItem("\u6bdb\u7b14\u4e66\u6cd5"),
                CatagoryItem("\u5361\u901a\u53ef\u7231"),
                CatagoryItem("\u6d77\u62a5\u5fc5\u5907"),
                CatagoryItem("\u624b\u5199\u5b57\u4f53"),
                CatagoryItem("\u7535\u5546\u5b57\u4f53"),
                CatagoryItem("\u786c\u7b14\u4e66\u6cd5"),
                CatagoryItem("\u9ed1\u4f53"),
                CatagoryItem("\u5b8b\u4f53"),
                CatagoryItem("\u8349\u4e66"),
                CatagoryItem("\u884c\u4e66"),
                CatagoryItem("\u96b6\u4e66"),
                CatagoryItem("\u7b80\u4f53"),
                CatagoryItem("\u884c\u6977"),
                CatagoryItem("\u7e41\u4f53"),
                CatagoryItem("\u7bc6\u4f53"),
                CatagoryItem("\u5706\u4f53"),
                CatagoryItem("\u989c\u4f53"),
                CatagoryItem("\u54e5\u7279"),
                CatagoryItem("\u82b1\u4f53"),
                CatagoryItem("\u6570\u5b57"),
                CatagoryItem("\u8349\u4e66"),
                CatagoryItem("\u4eff\u5b8b"),
                CatagoryItem("\u82f1\u6587"),
                CatagoryItem("\u97e9\u6587"),
                CatagoryItem("\u65e5\u6587"),
                CatagoryItem("\u5176\u4ed6\u5b57\u4f53")
            )
            // Each string is split at its commas, and splitCategories builds the list for that
            // type from the pieces.
            map[ResTypes.getAnimationType()] = ResListUtils.splitCategories(animationCatasZh)
            map[ResTypes.getVideoType()] = ResListUtils.splitCategories(videoCatasZh)
            map[ResTypes.getEffectType()] = ResListUtils.splitCategories(effectCatasZh)
            map[ResTypes.getTransitionType()] = ResListUtils.splitCategories(transitionCatasZh)
            map[ResTypes.getModelType()] = ResListUtils.splitCategories(modelCatasZh)
            map[ResTypes.getParticleType()] = ResListUtils.splitCategories(particleCatasZh)
            map[ResTypes.getSceneType()] = ResListUtils.splitCategories(sceneCatasZh)
            return map
        }
        // Each first argument here equals the first argument of the matching entry in the Chinese
        // branch, so only the second argument changes between locales.
        map[ResTypes.getStickerType()] = arrayListOf(
            CatagoryItem("\u6700\u65b0", "New"),
            CatagoryItem("\u6700\u70ed", "Hot"),
            CatagoryItem("\u4f1a\u5458\u514d\u8d39", "Vip Free"),
            CatagoryItem("\u51e0\u4f55\u56fe\u5f62", "Geometry"),
            CatagoryItem("\u88c5\u9970", "Decoration"),
            CatagoryItem("\u4e2d\u5f0f\u5143\u7d20", "ChineseElements"),
            CatagoryItem("\u5929\u6c14", "Weather"),
            CatagoryItem("\u7f8e\u98df", "Food"),
            CatagoryItem("\u690d\u7269", "Plant"),
            CatagoryItem("\u52a8\u7269", "Animal"),
            CatagoryItem("\u5bf9\u8bdd\u6846", "Dialog"),
            CatagoryItem("\u65b0\u5e74", "Holiday")
        )
        map[ResTypes.getSoundType()] = arrayListOf(
            CatagoryItem("\u6700\u65b0", "New"),
            CatagoryItem("\u6700\u70ed", "Hot"),
            CatagoryItem("\u4f1a\u5458\u514d\u8d39", "Vip Free"),
            CatagoryItem("\u8f6c\u573a", "Transition"),
            CatagoryItem("\u7efc\u827a\u641e\u7b11", "Funny"),
            CatagoryItem("\u673a\u68b0", "Machine"),
            CatagoryItem("\u73af\u5883", "Enviroment"),
            CatagoryItem("\u52a8\u7269", "Animal"),
            CatagoryItem("\u4eba\u7c7b", "Human"),
            CatagoryItem("\u5ba4\u5185", "Indoor"),
            CatagoryItem("\u4ea4\u901a", "Transport"),
            CatagoryItem("\u81ea\u7136", "Nature"),
            CatagoryItem("\u79d1\u5e7b", "Fiction")
        )
        map[ResTypes.getFontType()] = arrayListOf(
            CatagoryItem("\u6700\u65b0", "New"),
            CatagoryItem("\u6700\u70ed", "Hot"),
            CatagoryItem("\u4f1a\u5458\u514d\u8d39", "Vip Free"),
            CatagoryItem("\u5361\u901a\u53ef\u7231", "Carton"),
            CatagoryItem("\u6d77\u62a5\u5fc5\u5907", "Poster"),
            CatagoryItem("\u624b\u5199\u5b57\u4f53", "Handwrite"),
            CatagoryItem("\u82f1\u6587", "English"),
            CatagoryItem("\u97e9\u6587", "Korean"),
            CatagoryItem("\u65e5\u6587", "Japan"),
            CatagoryItem("\u5176\u4ed6\u5b57\u4f53", "Others")
        )
        // Both strings of a type go to matchCategories together. The En constants list their
        // entries in the same order as the Zh constants.
        map[ResTypes.getAnimationType()] = ResListUtils.matchCategories(animationCatasZh, animationCatasEn)
        map[ResTypes.getVideoType()] = ResListUtils.matchCategories(videoCatasZh, videoCatasEn)
        map[ResTypes.getEffectType()] = ResListUtils.matchCategories(effectCatasZh, effectCatasEn)
        map[ResTypes.getTransitionType()] = ResListUtils.matchCategories(transitionCatasZh, transitionCatasEn)
        map[ResTypes.getModelType()] = ResListUtils.matchCategories(modelCatasZh, modelCatasEn)
        map[ResTypes.getParticleType()] = ResListUtils.matchCategories(particleCatasZh, particleCatasEn)
        map[ResTypes.getSceneType()] = ResListUtils.matchCategories(sceneCatasZh, sceneCatasEn)
        return map
    }

    /**
     * Calls super.init first, then only queues the startup sync. None of that sync work runs
     * inside init.
     */
    override fun init(context: Context) {
        AppLogger.info(TemplateStates.getModuleName(), "init ae calvivo")
        super.init(context)
        scheduleStartupSync()
    }

    fun scheduleStartupSync() {
        // After 5000 ms, resends pending template likes and then pending common-resource likes,
        // calls checkLocationCopy, and then starts paging hot terms from offset 0.
        ThreadPools.submitDelayed({
            restorePendingLikes()
            restoreCommonResPendingLikes()
            checkLocationCopy()
            loadSearchHotTerms()
        }, 5000L)
    }

    /**
     * With no login token, it posts an empty list at once. Without force, cached notices are shown
     * right away, and a throttled refresh follows that uses the first item's createdTime as the
     * stamp. An empty cache instead forces a fetch from stamp 0, with onResult passed along for
     * the reply. With force, the stamp is left null so fetchNoticesIfStale works it out itself.
     */
    override fun loadNotices(force: Boolean, onResult: ActionCallback<List<MessageNoticeItem>>) {
        if (HttpManage.getInstance().getUserLoginProvider().token != null) {
            ThreadPools.submitNonNetwork {
                if (!force) {
                    val list = loadCachedNotices()
                    if (list != null && list.size > 0) {
                        // The first element's createdTime is the stamp here, which is the same
                        // element latestNoticeStamp reads.
                        val time = list.first().createdTime.time
                        ThreadPools.postOnMain { onResult.doAction(list) }
                        // Passes a null callback, so the caller that already received the cached
                        // list is not called a second time when the refresh arrives.
                        fetchNoticesIfStale(false, time, null)
                    } else {
                        fetchNoticesIfStale(true, 0L, onResult)
                    }
                } else {
                    fetchNoticesIfStale(true, null, onResult)
                }
            }
            return
        }
        AppLogger.info(TemplateStates.getModuleName(), "current id is empty")
        ThreadPools.postOnMain { onResult.doAction(ListUtils.emptyList()) }
    }

    /**
     * Skips finished tasks and tasks whose pubDir is not a directory. Otherwise it marks the task
     * waiting, writes its state bytes to the state path inside pubDir and then enqueues it.
     * Writing the state before addUploadItem starts the upload means a later scanUploadDir can
     * rebuild the task from disk.
     */
    override fun addLocalRes(item: EffectUploader) {
        if (item.isFinished) {
            return
        }
        if (!FileUtils.isDirectoryPath(item.pubDir)) {
            AppLogger.info(TemplateStates.getModuleName(), "pubdir doesn't exist ," + item.pubDir)
            return
        }
        item.markWaiting()
        // The queue is chosen by the wrapped item's resType, so the task lands in the queue whose
        // creator can deserialize its state.
        val queue = getUploadQueue(item.item.resType)
        val bytes = item.serialize()
        FileUtils.writeBytesToFile(TemplateStates.resolveStatePath(item.pubDir), bytes)
        // addUploadItem replaces any queued task with the same resId, puts this one first and
        // starts it.
        queue?.addUploadItem(item)
        item.onStateChanged()
    }

    /**
     * Reads only the cached notices, with no network request. A null cache is turned into an empty
     * list. Callers without a login token get an empty list on the main thread.
     */
    fun fetchNotices(onResult: ActionCallback<List<MessageNoticeItem>>) {
        if (HttpManage.getInstance().getUserLoginProvider().token != null) {
            ThreadPools.submitNonNetwork {
                val list = loadCachedNotices()
                AppLogger.info(TemplateStates.getModuleName(), "fetchNotice :" + list?.size)
                if (list != null) {
                    ThreadPools.postOnMain { onResult.doAction(list) }
                } else {
                    ThreadPools.postOnMain { onResult.doAction(ListUtils.emptyList()) }
                }
            }
            return
        }
        AppLogger.info(TemplateStates.getModuleName(), "current id is empty")
        ThreadPools.postOnMain { onResult.doAction(ListUtils.emptyList()) }
    }

    /**
     * Follows the same steps as the EffectUploader overload, except that it logs the title when
     * the task is already finished.
     */
    override fun addLocalRes(item: app.modelpicker.ResourceUploadTask) {
        if (item.isFinished) {
            AppLogger.info(TemplateStates.getModuleName(), "already uploaded :" + item.item.title)
            return
        }
        if (!FileUtils.isDirectoryPath(item.pubDir)) {
            AppLogger.info(TemplateStates.getModuleName(), "pubdir doesn't exist ," + item.pubDir)
            return
        }
        item.markWaiting()
        val queue = getUploadQueue(item.item.resType)
        val bytes = item.serialize()
        FileUtils.writeBytesToFile(TemplateStates.resolveStatePath(item.pubDir), bytes)
        queue?.addUploadItem(item)
        item.onStateChanged()
    }

    /**
     * The weak listener is registered under the same key the load uses, before the worker starts,
     * so refreshes of that list can reach it. The loader is told which resType's liked resources
     * to fetch.
     */
    override fun loadResFavList(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>,
        onDataRefresh: WeakReference<HideListener>?
    ) {
        if (onDataRefresh != null) {
            addListener(getFavListKeyOf(resType), onDataRefresh)
        }
        ThreadPools.submitNonNetwork {
            val loader = LikedResourceLoader(resType)
            loadResList(getFavListKeyOf(resType), forceReload, from, count, loader, onFinsh, onError)
        }
    }

    /**
     * Fills builtinResources once: first the built-in effects, then one resource for each
     * registered filter class whose instance is a GPUImageFilter and converts to a non-null item.
     * Each call then returns the page from..from+count of that list.
     */
    override fun loadCommonResList(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>) {
        ThreadPools.submitNonNetwork {
            synchronized(builtinResources) {
                if (builtinResources.size <= 0) {
                    builtinResources.addAll(BuiltinResources.loadBuiltinEffects())
                    for (filterClass in EffectRegistry.filterClasses) {
                        // Class.newInstance is used here, so each class in
                        // EffectRegistry.filterClasses needs an accessible no-argument
                        // constructor.
                        val filter = filterClass.newInstance()
                        if (filter is GPUImageFilter) {
                            val resource = filter.toAEItem()
                            if (resource != null) {
                                builtinResources.add(resource)
                            }
                        }
                    }
                }
                val list = ResListUtils.subList(builtinResources, from, count)
                ThreadPools.postOnMain { onFinsh.doAction(list) }
            }
        }
    }

    /**
     * Removes any cached copy under the resId, then posts a status change built by
     * ResourceChangeFactory to userchangestatus. DeleteSuccessCallback wraps onFinish.
     */
    override fun saveResToList(item: AECommonResource, onFinish: HideListener?) {
        removeCache(item.resId)
        val type = IntResultType().type
        val change = ResourceChangeFactory.createChange(item.resId)
        HttpManage.getInstance().postWithStatusCallback("api/comonres/userchangestatus", change, type, DeleteSuccessCallback(onFinish))
    }

    override fun loadLikedTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>, onDataRefresh: WeakReference<HideListener>?
    ) {
        // The listener is registered under the same like-list key that loadResList fills, so
        // refreshes of that list reach it.
        if (onDataRefresh != null) {
            addListener(getLikeListKey(), onDataRefresh)
        }
        ThreadPools.submitNonNetwork {
            loadResList(getLikeListKey(), forceReload, from, count, LikedTemplatePager(), onFinsh, onError)
        }
    }

    override fun loadCommonResCatas(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>) {
        // The key includes both the resType and the current language, so each language keeps its
        // own cached category list.
        val cacheKey = resType + "_catas1_" + LanguageUtils.getCurrentLanguage()
        ThreadPools.submitNonNetwork {
            val data = getCache<Any>(cacheKey) as CachedHttpData<*>?
            val old = data?.data as ArrayList<CatagoryItem>?
            var stamp = 0L
            var hasOld = false
            // A non-empty cached list is posted at once. If needRefresh(3600000) is false (3600000
            // ms is an hour), nothing else happens. If the cache is older, its stamp is sent with
            // the request so the server can answer relative to it.
            if (data != null && old != null && old.size > 0) {
                AppLogger.info(
                    TemplateStates.getModuleName(),
                    "old cata of res :" + resType + ", cata:" + old.joinToString(",") { it.cataId }
                )
                ThreadPools.postOnMain { onFinsh.doAction(old) }
                if (!data.needRefresh(3600000)) {
                    return@submitNonNetwork
                }
                stamp = data.stamp
                hasOld = true
            }
            AppLogger.info(TemplateStates.getModuleName(), "try to load res:" + resType + " catas,stamp:" + stamp + ",fire:" + hasOld)
            // With no usable cache, the fallback list for this resType is posted first. For a
            // resType not in defaultCatas, that posts null. A request with stamp 0 follows.
            if (!hasOld) {
                ThreadPools.postOnMain { onFinsh.doAction(defaultCatas.value[resType]) }
            }
            val type = CatagoryListType().type
            val params = HashMap<String, String>()
            params["stamp"] = stamp.toString()
            params["restype"] = resType
            // CatagoriesCallback receives the repository, the language-specific cache key and the
            // resType for handling the reply.
            HttpManage.getInstance().getJsonWithParams("api/comonres/catas", params, type, CatagoriesCallback(this, cacheKey, resType))
        }
    }

    override fun loadHotTerms(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<HotTerm>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // Unlike most loaders here, this runs loadResList on the caller's thread without moving to
        // a worker.
        loadResList(hotTermsKey, forceReload, from, count, HotTermsLoader(), onFinsh, onError)
    }

    override fun loadCommonResSellRecords(
        forceReload: Boolean, resId: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = TradeRecordSource(resId)
            // The key joins the user identifier and the resId, so each resource keeps its own
            // cached record list.
            loadResList(
                "api/comonres/selllistrecords" + HttpManage.getInstance().getUserIdentifier() + resId,
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    override fun loadSellTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = SellTemplatePager()
            // The key uses the login token instead of the user identifier. The transform clears
            // updateTemplate on every loaded item before it is cached or returned.
            loadResList(
                "aetemplate_selllist" + HttpManage.getInstance().getUserLoginProvider().token, forceReload, from, count, loader,
                onFinsh, onError,
                Predicate<AETemplateItem, AETemplateItem> { item ->
                    item.updateTemplate = null
                    item
                }
            )
        }
    }

    fun getFavListKeyOf(resType: String): String {
        // Key of the current user's favorite list for one resType. setResFavorite, isFavoriteRes
        // and loadResFavList all build it the same way.
        return "aecommonres_favlist" + resType + HttpManage.getInstance().getUserIdentifier()
    }

    /**
     * On the network pool, it sends the template's resid to the aetemp deletebuyrecord endpoint.
     * AetBoughtDeleteCallback receives the item, this repository and onComplete.
     */
    override fun hasTemplate(item: AETemplateItem, onComplete: ActionCallback<Boolean>) {
        ThreadPools.submitNetwork {
            val params = HashMap<String, String>()
            params["resid"] = item.resId
            val type = BooleanResultType().type
            HttpManage.getInstance().getJsonWithParams("api/aetemp/deletebuyrecord", params, type, AetBoughtDeleteCallback(item, this, onComplete))
        }
    }

    override fun loadCommonResByKey(listKey: String, from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>) {
        ThreadPools.submitNonNetwork {
            synchronized(queueLock) {
                // An always-true filter returns every stored entry under listKey. A null result
                // means there is no such list, and the caller then gets an empty list.
                val list = filterResList(listKey, Predicate<Boolean, TYResourceIdentity> { true }) as List<AECommonResource>?
                if (list == null) {
                    ThreadPools.postOnMain { onFinsh.doAction(ListUtils.emptyList()) }
                } else {
                    val page = ResListUtils.subList(list, from, count)
                    ThreadPools.postOnMain { onFinsh.doAction(page) }
                }
            }
        }
    }

    override fun searchUserResources(
        forceReload: Boolean, resType: String, keyword: String, from: Int, count: Int,
        isKeyword: Boolean, onFinsh: ActionCallback<List<UserBaseResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // Chooses the template search or the common-resource search by resType. The casts of
        // onFinsh are unchecked because of generic erasure, so a wrong element type shows up only
        // when the caller reads the items.
        if (TemplateStates.isTemplateResType(resType)) {
            searchTemplates(forceReload, isKeyword, keyword, from, count, onFinsh as ActionCallback<List<AETemplateItem>>, onError)
            return
        }
        // searchCommonRes moves to a worker, but searchTemplates runs on the caller's thread.
        searchCommonRes(resType, forceReload, isKeyword, keyword, from, count, onFinsh as ActionCallback<List<AECommonResource>>, onError)
    }

    /**
     * Template tasks go into items and not into an UploadQueue. Their state is first written
     * atomically by saveUploadItem. Then any entry with the same resId is replaced, the new one
     * goes first, listeners are told of the state change, and the upload starts.
     */
    override fun addLocalRes(item: TemplateUploadTask) {
        if (item.isFinished) {
            return
        }
        if (!FileUtils.isDirectoryPath(item.pubDir)) {
            AppLogger.info(TemplateStates.getModuleName(), "pubdir doesn't exist ," + item.pubDir)
            return
        }
        saveUploadItem(item)
        synchronized(items) {
            ListUtils.removeMatching(items) { other: TemplateUploadTask ->
                (other.item as AETemplateItem).resId == (item.item as AETemplateItem).resId
            }
            items.add(0, item)
        }
        item.onStateChanged()
        item.start()
    }

    fun getLikeListKey(): String {
        // Key of the current user's liked-template list, shared by loadLikedTemplates,
        // saveTemplateLike and isTemplateLiked.
        return "aetemplate_likelist" + HttpManage.getInstance().getUserIdentifier()
    }

    /**
     * Calls the buy endpoint with the resid and whoShare. Every outcome reaches onComplete on the
     * main thread as a MyHttpReturnValue.
     */
    override fun buyTemplate(item: AETemplateItem, whoShare: String, onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>) {
        val params = HashMap<String, String>()
        params["resid"] = item.resId
        params["whoshare"] = whoShare
        val type = AETemplateResultType().type
        HttpManage.getInstance().doGet("api/aetemp/buy", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AETemplateItem>> {
            override fun onFail(res: TYJsonStatusRes?) {
                if (res != null) {
                    // A failure that already is a MyHttpReturnValue is passed through. Any other
                    // TYJsonStatusRes has its code and description copied into a new value, and a
                    // null failure becomes setFail.
                    if (res is MyHttpReturnValue<*>) {
                        ThreadPools.postOnMain { onComplete.doAction(res as MyHttpReturnValue<AETemplateItem>) }
                        return
                    }
                    val value = MyHttpReturnValue<AETemplateItem>()
                    value.statuscode = res.statuscode
                    value.statusdesc = res.statusdesc
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                    return
                }
                val value = MyHttpReturnValue<AETemplateItem>()
                value.setFail()
                ThreadPools.postOnMain { onComplete.doAction(value) }
            }

            override fun onSuccess(data: MyHttpReturnValue<AETemplateItem>?) {
                try {
                    if (data != null) {
                        // On an OK reply, the item is added to the user's bought list and its
                        // decode password is cached, before the caller is told.
                        if (data.isOk()) {
                            addToResList("aetemplate_boughtlist" + HttpManage.getInstance().getUserIdentifier(), data.value, true)
                            saveDecodePwdFor(data.value)
                        }
                        ThreadPools.postOnMain { onComplete.doAction(data) }
                        return
                    }
                    val value = MyHttpReturnValue<AETemplateItem>()
                    value.setFail()
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                } catch (e: Exception) {
                    val value = MyHttpReturnValue<AETemplateItem>()
                    value.setFail()
                    value.statusdesc = e.toString()
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                }
            }
        })
    }

    fun getUserReviewListKey(): String {
        // Built from the login token. uploadTemplate adds to this key and loadReviewTemplates
        // reads it.
        return "aetemplate_user_reviewlist" + HttpManage.getInstance().getUserLoginProvider().token
    }

    /**
     * If a non-empty decode key is already cached for resId, it returns that key without a
     * request. Otherwise it asks getdecpwd2, with isadmin sent as "1" or "0", and
     * DecodeDataCallback receives the resId and onComplete.
     */
    override fun createShareCode(resId: String, isadmin: Boolean, onComplete: ActionCallback<MyHttpReturnValue<String>>) {
        ThreadPools.submitNonNetwork {
            val pwd = getResLocalPath(resId)
            if (!TextUtils.isEmpty(pwd)) {
                val value = MyHttpReturnValue<String>()
                value.value = pwd
                ThreadPools.postOnMain { onComplete.doAction(value) }
            } else {
                val params = HashMap<String, String>()
                params["resid"] = resId
                params["isadmin"] = (if (isadmin) 1 else 0).toString()
                val type = StringResultType().type
                HttpManage.getInstance().getJsonWithParams("api/aetemp/getdecpwd2", params, type, DecodeDataCallback(this, resId, onComplete))
            }
        }
    }

    fun getCommonResLikePendingKey(): String {
        // Pending-like key for common resources. syncCommonResLike writes it and
        // restoreCommonResPendingLikes reads it.
        return "aecommonres_likelist_pending" + HttpManage.getInstance().getUserIdentifier()
    }

    /**
     * Checks membership under queueLock so it does not run alongside an add, trim or remove made
     * by the other queueLock methods.
     */
    override fun checkCommonRes(listKey: String, resId: String, onFinish: ActionCallback<Boolean>) {
        ThreadPools.submitNonNetwork {
            synchronized(queueLock) {
                val contains = containsResId<TYResourceIdentity>(listKey, resId)
                ThreadPools.postOnMain { onFinish.doAction(contains) }
            }
        }
    }

    /**
     * Returns null when there is no cache or the cache is empty. Otherwise it returns the first
     * item's createdTime in milliseconds, which may also be null.
     */
    fun latestNoticeStamp(): Long? {
        val list = loadCachedNotices()
        AppLogger.info(TemplateStates.getModuleName(), "current notice stamp:" + list?.firstOrNull()?.createdTime)
        return list?.firstOrNull()?.createdTime?.time
    }

    @Synchronized
    override fun saveUploadItem(item: TemplateUploadTask) {
        val bytes = item.serializeState()
        val path = TemplateStates.resolveStatePath(item.pubDir)
        val file = AtomicFile(File(path))
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * The key joins the resType and the user identifier, so each type keeps its own cached
     * rejected list.
     */
    override fun loadRejectedRes(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = RejectedCommonResLoader(resType)
            loadResList(
                "api/comonres/rejectedlist" + resType + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    fun loadLikePendingList(): CopyOnWriteArrayList<FavItem>? {
        // Uses the same key that syncTemplateLike writes its pending list to. It returns null when
        // nothing is pending.
        return getCache<Any>("aetemplate_likelist_pending" + HttpManage.getInstance().getUserIdentifier()) as CopyOnWriteArrayList<FavItem>?
    }

    override fun loadCategoryTree(resType: String, onFinsh: ActionCallback<List<CatagoryItem>>) {
        // Shares its cache key with loadCommonResCatas, so either method can serve the list the
        // other stored.
        val cacheKey = resType + "_catas1_" + LanguageUtils.getCurrentLanguage()
        ThreadPools.submitNonNetwork {
            val data = getCache<Any>(cacheKey) as CachedHttpData<*>?
            val old = data?.data as ArrayList<CatagoryItem>?
            var stamp = 0L
            var hasOld = false
            // A cached list is shown through filterMakerCatas and counts as fresh for 86400000 ms
            // (a day), longer than the hour used by loadCommonResCatas.
            if (data != null && old != null && old.size > 0) {
                ThreadPools.postOnMain { onFinsh.doAction(filterMakerCatas(old)) }
                if (!data.needRefresh(86400000)) {
                    return@submitNonNetwork
                }
                stamp = data.stamp
                hasOld = true
            }
            // Unlike loadCommonResCatas, a resType with no fallback list posts nothing here, so
            // the first callback waits for the server reply.
            if (!hasOld) {
                val defaults = defaultCatas.value[resType]
                if (defaults != null) {
                    ThreadPools.postOnMain { onFinsh.doAction(filterMakerCatas(defaults)) }
                }
            }
            val type = CatagoryListType().type
            val params = HashMap<String, String>()
            params["stamp"] = stamp.toString()
            params["restype"] = resType
            HttpManage.getInstance().getJsonWithParams("api/comonres/catas", params, type, CatalogLoadCallback(this, cacheKey))
        }
    }

    /**
     * Keeps lastUpdateTime and createdTime, then clears them and updateTemplate on the caller's
     * item before posting it to editproj. TemplateUpdateCallback receives the saved values
     * together with the item.
     */
    override fun editTemplateProject(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>) {
        val lastUpdateTime = item.lastUpdateTime
        val createdTime = item.createdTime
        item.updateTemplate = null
        item.createdTime = null
        item.lastUpdateTime = null
        val type = IntResultType().type
        HttpManage.getInstance().postWithStatusCallback(
            "api/aetemp/editproj", ListUtils.listOf(item), type,
            TemplateUpdateCallback(item, lastUpdateTime, createdTime, this, onComplete)
        )
    }

    override fun loadPurchasedRes(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        // Uses a SellCommonResLoader with the aecommonres_selllist key, which is per resType and
        // per user identifier.
        ThreadPools.submitNonNetwork {
            val loader = SellCommonResLoader(resType)
            loadResList(
                "aecommonres_selllist" + resType + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    fun getNoticeListKey(): String {
        // Notice list key, one per login token. Every notice read and write in this file goes
        // through it.
        return "kuser_notices_16_" + HttpManage.getInstance().getUserLoginProvider().token
    }

    /**
     * On the network pool, it sends resid and restype to the comonres deletebuyrecord endpoint.
     * CommonResDeleteCallback receives the item, this repository and onComplete.
     */
    override fun checkResPurchased(item: AECommonResource, onComplete: ActionCallback<Boolean>) {
        ThreadPools.submitNetwork {
            val params = HashMap<String, String>()
            params["resid"] = item.resId
            params["restype"] = item.resType
            val type = BooleanResultType().type
            HttpManage.getInstance().getJsonWithParams("api/comonres/deletebuyrecord", params, type, CommonResDeleteCallback(item, this, onComplete))
        }
    }

    /**
     * Returns the cached queue for resType, or builds one rooted at that type's upload directory.
     * The creator the queue gets turns state bytes back into an upload task.
     */
    fun getUploadQueue(resType: String): UploadQueue<AECommonResource, ResourceUploadTask<AECommonResource>> {
        val existing = uploadQueues[resType]
        if (existing != null) {
            return existing
        }
        val rootDir = FileUtils.getCommonResourceUploadDir(resType)
        // Transitions are stored as TransitionState, every other type as CommonResState
        val creator = Predicate<ResourceUploadTask<AECommonResource>, ByteArray> { bytes ->
            if (resType != ResTypes.getTransitionType()) {
                val state = ObjectSerializer.deserialize(bytes) as CommonResState
                CommonResUploadTask(state, getContext())
            } else {
                val state = ObjectSerializer.deserialize(bytes) as TransitionState
                TransitionUploadTask(state, getContext())
            }
        }
        // The new queue starts empty. Its items come from addUploadItem or from a later
        // scanUploadDir run by loadItems.
        val queue = UploadQueue(rootDir, creator)
        uploadQueues[resType] = queue
        return queue
    }

    /**
     * Under noticeLock, it sets read on every cached notice whose resId matches one of items and
     * saves the whole list back. onFinish runs on the main thread even when the cache is empty.
     * With no login token, neither the update nor onFinish runs.
     */
    override fun markNoticesRead(items: List<MessageNoticeItem>, onFinish: HideListener) {
        if (HttpManage.getInstance().getUserLoginProvider().token != null) {
            val key = getNoticeListKey()
            ThreadPools.submitNonNetwork {
                synchronized(noticeLock) {
                    val saved = loadCachedNotices()
                    if (saved != null && saved.size > 0) {
                        for (item in items) {
                            val found = saved.firstOrNull { it.resId == item.resId }
                            if (found != null) {
                                found.read = true
                                AppLogger.info(TemplateStates.getModuleName(), "mark item as read:" + found.title)
                            }
                        }
                        AppSetting.getInstance().saveObject(key, saved)
                    }
                    ThreadPools.postOnMain { onFinish.onHide() }
                }
            }
        }
    }

    /**
     * Sends the resid to the aetemp share endpoint. An OK reply adds the template to the user's
     * share list and caches its decode key. Failures and exceptions are only logged, and no caller
     * is notified.
     */
    override fun cancelDownload(resId: String) {
        val params = HashMap<String, String>()
        params["resid"] = resId
        val type = AETemplateResultType().type
        HttpManage.getInstance().doGet("api/aetemp/share", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AETemplateItem>> {
            override fun onFail(res: TYJsonStatusRes?) {
                AppLogger.info(TemplateStates.getModuleName(), "failed to share resi:" + resId + ", :" + res)
            }

            override fun onSuccess(data: MyHttpReturnValue<AETemplateItem>?) {
                try {
                    if (data != null && data.isOk()) {
                        addToResList("aetemplate_sharelist" + HttpManage.getInstance().getUserIdentifier(), data.value, true)
                        saveDecodePwdFor(data.value)
                    }
                } catch (e: Exception) {
                    AppLogger.error(TemplateStates.getModuleName(), e)
                }
            }
        })
    }

    /**
     * Adds the built-in transitions if there are any. Otherwise it wraps one fade transition in an
     * AECommonResource with a fixed preview URI. The caller must hold the transitionResources
     * monitor, as loadRecommendRes does.
     */
    fun loadTransitionResources() {
        val builtin = BuiltinResources.loadBuiltinTransitions()
        if (!builtin.isEmpty()) {
            transitionResources.addAll(builtin)
            return
        }
        val transition = createFadeItem()
        val resource = AECommonResource()
        resource.resId = transition.resId
        resource.resType = ResTypes.getTransitionType()
        resource.previewUri = "http://cdn.example/qnres/5f4dbc5db97d210a181691bc/3AC95CE088DC2DCB7E74E613E7826B64.webp"
        resource.setTransition(transition)
        transitionResources.add(resource)
    }

    override fun addCommonResToList(listKey: String, res: AECommonResource, onFinish: HideListener?) {
        ThreadPools.submitNonNetwork {
            synchronized(queueLock) {
                // The add and the trim happen under the same queueLock hold, so other queueLock
                // methods never see the list over maxListSize. onFinish runs after the lock is
                // released.
                val size = addToResList(listKey, res)
                if (size > maxListSize) {
                    trimResList<AECommonResource>(listKey, maxListSize)
                }
            }
            if (onFinish != null) {
                ThreadPools.postOnMain { onFinish.onHide() }
            }
        }
    }

    fun loadSearchHotTerms() {
        // Starts the chain at offset 0. loadHotTermsFrom keeps requesting pages until one comes
        // back empty.
        loadHotTermsFrom(0)
    }

    override fun hasResource(resId: String): Boolean {
        // True only when a non-empty decode key is cached for the current login token and this
        // resId.
        return !TextUtils.isEmpty(getCache<Any>(HttpManage.getInstance().getUserLoginProvider().token + "decodekey:" + resId) as String?)
    }

    /**
     * After the base handling, any loaded item that carries encryption data gets its decode
     * password cached. So every list page loaded through the base class fills the decode-key
     * cache.
     */
    override fun <T : TYResourceIdentity> onItemLoaded(item: T) {
        super.onItemLoaded(item)
        if (item is EncryptUserBaseResource) {
            saveDecodePwdFor(item)
        }
    }

    /**
     * Follows the same steps as saveResToList, but posts to the aetemp userchangestatus endpoint.
     * DeleteCallback is given no completion listener.
     */
    override fun changeTemplateStatus(item: AETemplateItem) {
        removeCache(item.resId)
        val type = IntResultType().type
        val change = ResourceChangeFactory.createChange(item.resId)
        HttpManage.getInstance().postWithStatusCallback("api/aetemp/userchangestatus", change, type, DeleteCallback())
    }

    fun clearBoughtTemplateCache() {
        // Drops the cached bought-template list, so the next loadBoughtTemplates has no cached
        // copy of it.
        removeCache("aetemplate_boughtlist" + HttpManage.getInstance().getUserIdentifier())
    }

    override fun loadTemplateSellRecords(
        forceReload: Boolean, resId: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = SellTradeRecordPager(resId)
            // The key uses the login token plus the resId, so each template keeps its own cached
            // sell-record list.
            loadResList(
                "api/aetemp/selllistrecords" + HttpManage.getInstance().getUserLoginProvider().token + resId,
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Sends a request with no parameters. UserPromoteCallback passes the Long result to onFinish.
     */
    override fun loadPromoteTotalMoney(onFinish: ActionCallback<MyHttpReturnValue<Long>>) {
        ThreadPools.submitNetwork {
            val params = HashMap<String, String>()
            val type = LongResultType().type
            HttpManage.getInstance().getJsonWithParams("api/goods/promotetotalmoney", params, type, UserPromoteCallback(onFinish))
        }
    }

    fun clearBoughtCommonResCache(resType: String) {
        // Drops the bought list for one resType. It is the same key that buyCommonRes adds to and
        // loadResListByType reads.
        removeCache("AECommonResource_boughtlist" + resType + HttpManage.getInstance().getUserIdentifier())
    }

    /**
     * A non-forced call is dropped when the last fetch was under 600000 ms ago. For example, a
     * fetch at 12:00 blocks non-forced calls until 12:10, while forced calls always go ahead. A
     * null stamp is replaced by the newest cached createdTime, or by 0 when there is none.
     */
    fun fetchNoticesIfStale(force: Boolean, stamp: Long?, onResult: ActionCallback<List<MessageNoticeItem>>?) {
        if (!force && System.currentTimeMillis() - lastNoticeFetch < 600000L) {
            return
        }
        var usedStamp = stamp
        if (stamp == null) {
            usedStamp = latestNoticeStamp()
            if (usedStamp == null) {
                usedStamp = 0L
            }
        }
        // The timestamp is set before the request is dispatched, so a failed fetch still blocks
        // non-forced retries for the full ten minutes.
        lastNoticeFetch = System.currentTimeMillis()
        val finalStamp = usedStamp
        ThreadPools.submitNetwork {
            val params = HashMap<String, String>()
            params["stamp"] = finalStamp.toString()
            val type = MessageNoticeListType().type
            // NoticeListCallback receives the repository and onResult, which is null for
            // background refreshes.
            HttpManage.getInstance().getJsonWithParams("api/useraccount/usernotices", params, type, NoticeListCallback(this, onResult))
        }
    }

    /**
     * Double-checked creation under this repository's monitor. If the factory returns null,
     * manage!! throws, the catch logs it and the getter returns null, and the next call tries
     * again because uploadManage is still null.
     */
    override val uploadManager: UploadFileManage?
        get() {
        try {
            val current = uploadManage
            if (current == null) {
                synchronized(this) {
                    val again = uploadManage
                    if (again == null) {
                        val manage = UploadManageFactory.createUploadFileManage(getContext())
                        uploadManage = manage
                        return manage!!
                    }
                    return again
                }
            }
            return current
        } catch (e: Exception) {
            AppLogger.error(TemplateStates.getModuleName(), e)
            return null
        }
        }

    /**
     * Posts the item as a one-element list to comonres/upload. On an OK reply, the item is added
     * to that resType's user review list. Every outcome reaches onComplete on the main thread, and
     * a null reply or null failure becomes a failed value with a fixed statusdesc.
     */
    override fun getResLikeCount(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<Int>>) {
        val type = IntResultType().type
        HttpManage.getInstance().doPost("api/comonres/upload", ListUtils.listOf(item), type, object : HttpManage.JsonCallBack<MyHttpReturnValue<Int>> {
            override fun onSuccess(data: MyHttpReturnValue<Int>?) {
                if (data != null) {
                    if (data.isOk()) {
                        addToResList("aecommonres_userreviewlist" + item.resType + HttpManage.getInstance().getUserIdentifier(), item, true)
                    }
                    ThreadPools.postOnMain { onComplete.doAction(data) }
                    return
                }
                val value = MyHttpReturnValue<Int>()
                value.setFail()
                value.statusdesc = "return null on succeed"
                ThreadPools.postOnMain { onComplete.doAction(value) }
            }

            override fun onFail(res: TYJsonStatusRes?) {
                val value = MyHttpReturnValue<Int>()
                if (res != null) {
                    value.setStatus(res)
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                    return
                }
                value.setFail()
                value.statusdesc = "return null on fail"
                ThreadPools.postOnMain { onComplete.doAction(value) }
            }
        })
    }

    /**
     * True when catid equals the escaped literal, or equals "all" in any letter case, such as
     * "All" or "ALL".
     */
    fun isAllCata(catid: String): Boolean {
        if ("\u6240\u6709" != catid) {
            if ("all" != catid.lowercase()) {
                return false
            }
        }
        return true
    }

    /**
     * Uses the same clear-then-post pattern as editTemplateProject, but sends to editinfo, and
     * TemplateReviseCallback gets the saved timestamps.
     */
    override fun editTemplateInfo(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>) {
        val lastUpdateTime = item.lastUpdateTime
        val createdTime = item.createdTime
        item.updateTemplate = null
        item.createdTime = null
        item.lastUpdateTime = null
        AppLogger.info(TemplateStates.getModuleName(), "update template info:" + item.resId)
        val type = IntResultType().type
        HttpManage.getInstance().postWithStatusCallback(
            "api/aetemp/editinfo", ListUtils.listOf(item), type,
            TemplateReviseCallback(item, lastUpdateTime, createdTime, this, onComplete)
        )
    }

    override fun loadShareRecords(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<ResourceShareRecord>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = ShareRecordSource()
            // A ShareRecordSource fills the per-user share-record list key.
            loadResList(
                "aetemplate_usersharerecordlist" + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Merges incoming notices into the cached list. An incoming item whose resId is already stored
     * is dropped, so the stored copy keeps its read flag. The list is then sorted with
     * CreatedTimeComparator and cut to noticeCount. For example, with 18 cached, 5 incoming and 2
     * of them known, the list reaches 21, and the first 20 after sorting are saved. With no login
     * token nothing is saved.
     */
    @WorkerThread
    fun saveNotices(items: List<MessageNoticeItem>) {
        synchronized(noticeLock) {
            if (HttpManage.getInstance().getUserLoginProvider().token != null) {
                val key = getNoticeListKey()
                val saved = loadCachedNotices()
                var list: ArrayList<MessageNoticeItem>
                if (saved != null && saved.size >= 1) {
                    list = saved
                    for (item in items) {
                        val found = list.firstOrNull { it.resId == item.resId }
                        if (found == null) {
                            // The position given by add(0, …) is temporary, because the sort below
                            // decides the final order whenever there are two or more entries.
                            list.add(0, item)
                        }
                    }
                } else {
                    list = ArrayList(items)
                }
                if (list.size > 1) {
                    list.sortWith(CreatedTimeComparator())
                }
                if (list.size > noticeCount.value) {
                    // subList is only a view, so it is copied into a new ArrayList before being
                    // saved.
                    list = ArrayList(list.subList(0, noticeCount.value))
                }
                AppLogger.info(TemplateStates.getModuleName(), "save notice list,total size:" + list.size)
                AppSetting.getInstance().saveObject(key, list)
            }
        }
    }

    /**
     * Runs only while categories is empty, so the locale seen on the first call decides the labels
     * for the life of the instance. Without a Chinese locale, most items pair the shared first
     * argument with an English label.
     */
    fun initTemplateCatas() {
        if (categories.size > 0) {
            return
        }
        if (LanguageUtils.isChinese()) {
            categories.add(CatagoryItem("\u6240\u6709"))
            categories.add(CatagoryItem("\u4f1a\u5458\u514d\u8d39"))
            categories.add(CatagoryItem("\u8868\u60c5\u5305"))
            categories.add(CatagoryItem("VLOG"))
            categories.add(CatagoryItem("3D"))
            categories.add(CatagoryItem("\u7535\u5f71"))
            categories.add(CatagoryItem("\u604b\u7231"))
            categories.add(CatagoryItem("\u65c5\u884c"))
            categories.add(CatagoryItem("\u6e38\u620f"))
            categories.add(CatagoryItem("\u5361\u70b9"))
            categories.add(CatagoryItem("\u6bd5\u4e1a\u5b63"))
            categories.add(CatagoryItem("\u521b\u610f"))
            categories.add(CatagoryItem("\u76f8\u518c"))
            categories.add(CatagoryItem("\u7f8e\u98df"))
            categories.add(CatagoryItem("\u840c\u5ba0"))
            categories.add(CatagoryItem("\u7279\u6548"))
            return
        }
        categories.add(CatagoryItem("\u6240\u6709", "All"))
        categories.add(CatagoryItem("\u4f1a\u5458\u514d\u8d39", "Vip Free"))
        categories.add(CatagoryItem("\u8868\u60c5\u5305", "Emoji"))
        categories.add(CatagoryItem("VLOG"))
        categories.add(CatagoryItem("3D"))
        categories.add(CatagoryItem("\u7535\u5f71", "Film"))
        categories.add(CatagoryItem("\u604b\u7231", "Love"))
        categories.add(CatagoryItem("\u65c5\u884c", "Travel"))
        categories.add(CatagoryItem("\u6e38\u620f", "Game"))
        categories.add(CatagoryItem("\u5361\u70b9", "Stick Point"))
        categories.add(CatagoryItem("\u6bd5\u4e1a\u5b63", "Senior Year"))
        categories.add(CatagoryItem("\u521b\u610f", "Creativity"))
        categories.add(CatagoryItem("\u76f8\u518c", "Photo Album"))
        categories.add(CatagoryItem("\u7f8e\u98df", "Food"))
        categories.add(CatagoryItem("\u840c\u5ba0", "Cute"))
        categories.add(CatagoryItem("\u7279\u6548", "Special Effect"))
    }

    override fun loadResPage(
        resType: String, from: Int, count: Int,
        onLoad: ActionCallback<List<ResourceUploadTask<AECommonResource>>>
    ) {
        val queue = getUploadQueue(resType)
        // The queue for this resType serves the page. It may scan its upload directory first, as
        // loadItems decides.
        queue?.loadItems(from, count, onLoad)
    }

    /**
     * Runs on a worker. Favoriting an item that is already a favorite does nothing: there is no
     * count change, no notification and no sync. Otherwise it adds the item and raises likeCount
     * by one. Unfavoriting lowers likeCount but not below zero (0 stays 0) and removes the entry.
     * Then it posts an object change and, unless isLocalDefault is true, syncs the like with the
     * server.
     */
    override fun setResFavorite(item: AECommonResource, fav: Boolean) {
        ThreadPools.submitNonNetwork {
            val listKey = getFavListKeyOf(item.resType)
            if (fav) {
                if (isFavoriteRes(item.resId, item.resType)) {
                    return@submitNonNetwork
                }
                addToResList(listKey, item)
                item.likeCount = item.likeCount + 1
            } else {
                if (item.likeCount > 0) {
                    item.likeCount = item.likeCount - 1
                }
                removeFromResList<TYResourceIdentity>(listKey, item.resId)
            }
            NotificationCenter.postObjectChangeWithParams(item.resId, hashMapOf<String, Any>("obj" to item))
            if (!item.isLocalDefault()) {
                syncCommonResLike(item.resId, fav)
            }
        }
    }

    /**
     * Reads the saved notice list under noticeLock. If reading or casting fails, it logs the
     * error, deletes the key and returns null, so the next saveNotices starts from an empty list.
     */
    fun loadCachedNotices(): ArrayList<MessageNoticeItem>? {
        val key = getNoticeListKey()
        synchronized(noticeLock) {
            try {
                return AppSetting.getInstance().getObject(key) as ArrayList<MessageNoticeItem>?
            } catch (e: Exception) {
                AppLogger.error(TemplateStates.getModuleName(), e)
                AppSetting.getInstance().removeKey(key)
                return null
            }
        }
    }

    override fun loadTemplate(resId: String, onComplete: ActionCallback<MyHttpReturnValue<AETemplateItem>>) {
        ThreadPools.submitNonNetwork {
            // A copy cached by getResById is returned without a request. Otherwise the aetemp res
            // endpoint is queried, and AETemplateCallback handles the reply.
            val cached = getResById<AETemplateItem>(resId) as AETemplateItem?
            if (cached != null) {
                ThreadPools.postOnMain {
                    val value = MyHttpReturnValue<AETemplateItem>()
                    value.value = cached
                    onComplete.doAction(value)
                }
            } else {
                val params = HashMap<String, String>()
                params["resid"] = resId
                val type = AETemplateResultType().type
                HttpManage.getInstance().getJsonWithParams("api/aetemp/res", params, type, AETemplateCallback(this, onComplete))
            }
        }
    }

    override fun getResTypeName(resType: String): String {
        // Returns a cache key string made from resType and a fixed suffix. It does not read or
        // build any file path.
        return resType + "_recentlist_commonres"
    }

    override fun loadUserSellTemplates(
        userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = UserSellListLoader(userId)
            // The key uses the given userId and not the current user, so the same cached list is
            // shared no matter who is logged in. The transform clears updateTemplate on every
            // item.
            loadResList(
                "aetemplate_selllist" + userId, forceReload, from, count, loader, onFinsh, onError,
                Predicate<AETemplateItem, AETemplateItem> { item ->
                    item.updateTemplate = null
                    item
                }
            )
        }
    }

    /**
     * Asks the sharelink endpoint. An OK reply caches the template and its decode key. The caller
     * gets the template's shareUri, or null when there is no value, on failure or on an exception.
     */
    override fun loadResContent(resId: String, onComplete: ActionCallback<String>) {
        val params = HashMap<String, String>()
        params["resid"] = resId
        val type = AETemplateResultType().type
        HttpManage.getInstance().doGet("api/aetemp/sharelink", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AETemplateItem>> {
            override fun onFail(res: TYJsonStatusRes?) {
                AppLogger.info(TemplateStates.getModuleName(), "failed to getsharelink:" + res)
                ThreadPools.postOnMain { onComplete.doAction(null) }
            }

            override fun onSuccess(data: MyHttpReturnValue<AETemplateItem>?) {
                try {
                    // A non-null reply that is not OK still reaches the caller, carrying whatever
                    // shareUri its value holds, or null.
                    if (data != null) {
                        if (data.isOk()) {
                            putResource(data.value)
                            saveDecodePwdFor(data.value)
                        }
                        ThreadPools.postOnMain {
                            val template: AETemplateItem? = data.value
                            onComplete.doAction(template?.shareUri)
                        }
                        return
                    }
                    ThreadPools.postOnMain { onComplete.doAction(null) }
                } catch (e: Exception) {
                    AppLogger.error(TemplateStates.getModuleName(), e)
                    ThreadPools.postOnMain { onComplete.doAction(null) }
                }
            }
        })
    }

    override fun loadSharedTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = ShareTemplatePager()
            // Reads the same per-user share-list key that cancelDownload adds to.
            loadResList(
                "aetemplate_sharelist" + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * A cached non-empty decode key is returned at once. Otherwise onStartRemote.onHide runs on
     * the worker thread, not on main, before the request to comonres getdecpwd2.
     * DecodedValueCallback receives the resId and onComplete.
     */
    override fun downloadRes(
        resId: String, resType: String, isadmin: Boolean, onStartRemote: HideListener,
        onComplete: ActionCallback<MyHttpReturnValue<String>>
    ) {
        ThreadPools.submitNonNetwork {
            val pwd = getResLocalPath(resId)
            if (!TextUtils.isEmpty(pwd)) {
                val value = MyHttpReturnValue<String>()
                value.value = pwd
                ThreadPools.postOnMain { onComplete.doAction(value) }
            } else {
                onStartRemote.onHide()
                val params = HashMap<String, String>()
                params["resid"] = resId
                params["restype"] = resType
                val type = StringResultType().type
                HttpManage.getInstance().getJsonWithParams("api/comonres/getdecpwd2", params, type, DecodedValueCallback(this, resId, onComplete))
            }
        }
    }

    /**
     * On the network pool, it sends the resid to removeshareitem. AetShareDeleteCallback receives
     * the item, this repository and onComplete.
     */
    override fun removeShareItem(item: AETemplateItem, onComplete: ActionCallback<Boolean>) {
        ThreadPools.submitNetwork {
            val params = HashMap<String, String>()
            params["resid"] = item.resId
            val type = BooleanResultType().type
            HttpManage.getInstance().getJsonWithParams("api/aetemp/removeshareitem", params, type, AetShareDeleteCallback(item, this, onComplete))
        }
    }

    override fun removeFromCommonResList(listKey: String, resid: String, onFinish: HideListener?) {
        ThreadPools.submitNonNetwork {
            // Removes the entry under queueLock. onFinish is posted to main after the lock is
            // released.
            synchronized(queueLock) {
                removeFromResList<TYResourceIdentity>(listKey, resid)
            }
            if (onFinish != null) {
                ThreadPools.postOnMain { onFinish.onHide() }
            }
        }
    }

    /**
     * Requests the user's public resource totals. UserPublicInfoCallback passes the result to
     * onComplete, and this method does not choose which thread that runs on.
     */
    override fun loadUserInfo(uid: String, onComplete: ResultCallback<Boolean, UserPublicAllInfo?>) {
        val params = HashMap<String, String>()
        params["userId"] = uid
        val type = RemoteUserPubResType().type
        HttpManage.getInstance().getJsonWithParams("api/useraccount/usertotalpubres", params, type, UserPublicInfoCallback(onComplete))
    }

    override fun loadCommonResByType(
        forceReload: Boolean, resType: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = UserReviewListSource(resType)
            // Reads the per-type user review list key, the same one getResLikeCount adds to after
            // an OK reply.
            loadResList(
                "aecommonres_userreviewlist" + resType + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Claims the loading flag under the items monitor and returns at once if a scan is already
     * running. Each subdirectory of the upload dir with a readable state file, or its .bak, and a
     * valid project becomes a task. Unfinished tasks whose resId is not in items are kept, and
     * finished tasks have their directory deleted. Existing entries in items are kept, and new
     * ones are appended.
     */
    fun loadLocalUploadState() {
        synchronized(items) {
            if (loading.get()) {
                return
            }
            loading.set(true)
        }
        val uploadDir = FileUtils.getUploadDir()
        val files = File(uploadDir).listFiles()
        if (files != null && files.size >= 1) {
            val found = ArrayList<TemplateUploadTask>(10)
            for (file in files) {
                if (file == null || !file.isDirectory) {
                    continue
                }
                val path = file.absolutePath
                try {
                    val statePath = TemplateStates.resolveStatePath(path)
                    // A state file that exists only under its .bak name still counts, so a project
                    // whose write was interrupted is not skipped.
                    if (!FileUtils.isReadableFile(statePath) && !FileUtils.isReadableFile(statePath + ".bak")) {
                        continue
                    }
                    // Invalid projects are skipped but left on disk, unlike finished ones, which
                    // are deleted.
                    if (!PersistFactory.isValidProject(path)) {
                        AppLogger.info(TemplateStates.getModuleName(), "invalid upload project,retain for recovery: " + path)
                        continue
                    }
                    // Reads under this repository's monitor, which saveUploadItem also holds, so a
                    // read cannot overlap an atomic write made through this class.
                    val bytes: ByteArray? = synchronized(this) {
                        AtomicFile(File(statePath)).readFully()
                    }
                    if (bytes != null && bytes.size >= 1) {
                        val task = createFromBytes(getContext(), bytes)
                        if (!task.isFinished) {
                            val resId = (task.item as AETemplateItem).resId
                            val existing = synchronized(items) {
                                items.firstOrNull { (it.item as AETemplateItem).resId == resId }
                            }
                            if (existing != null) {
                                continue
                            }
                            // Waiting and failed states are kept as they are. Any other unfinished
                            // state is set back to waiting, so the task can be started again.
                            if (!task.isWaiting && !task.isFailed) {
                                task.markWaiting()
                            }
                            found.add(task as TemplateUploadTask)
                            continue
                        }
                        FileUtils.deleteDir(path, true)
                        AppLogger.info(TemplateStates.getModuleName(), "res is uploaded,so delete it:" + path)
                        continue
                    }
                    AppLogger.info(TemplateStates.getModuleName(), "data is null for path:" + statePath)
                } catch (e: Exception) {
                    AppLogger.info(TemplateStates.getModuleName(), "cur dir:" + path)
                    AppLogger.error(TemplateStates.getModuleName(), e)
                }
            }
            synchronized(items) {
                for (task in found) {
                    items.add(task)
                }
                // The list is sorted with SortableItemComparator and then reversed, so its final
                // order is the opposite of the comparator's order. For example, an ascending
                // comparator gives a descending list.
                if (items.size > 1) {
                    items.sortWith(SortableItemComparator())
                }
                items.reverse()
                lastLoadTime = System.currentTimeMillis()
                loading.set(false)
            }
            return
        }
        // With no upload directory or no entries in it, items is cleared and the scan counts as
        // fresh for the next 5000 ms.
        synchronized(items) {
            items.clear()
            lastLoadTime = System.currentTimeMillis()
            loading.set(false)
            AppLogger.info(TemplateStates.getModuleName(), "empty ae dir:" + uploadDir)
        }
    }

    /**
     * Removes every task with this resId from items and remembers the pubDir of the last one
     * removed. That directory is then deleted on a worker. When nothing matches, pubDir stays
     * empty and nothing is deleted.
     */
    override fun removeLocalRes(resId: String) {
        var pubDir = ""
        synchronized(items) {
            ListUtils.removeMatching(items) { task: TemplateUploadTask ->
                if ((task.item as AETemplateItem).resId == resId) {
                    pubDir = task.pubDir
                    true
                } else {
                    false
                }
            }
        }
        if (pubDir.length > 0) {
            val dir = pubDir
            ThreadPools.submitNonNetwork {
                AppLogger.info(TemplateStates.getModuleName(), "try to delete local template dir:" + dir)
                FileUtils.deleteDir(dir, true)
            }
        }
    }

    override fun loadRecommendRes(from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>) {
        ThreadPools.submitNonNetwork {
            // Loads the transitions once while holding their monitor, then posts the page
            // from..from+count.
            synchronized(transitionResources) {
                if (transitionResources.size <= 0) {
                    loadTransitionResources()
                }
                val list = ResListUtils.subList(transitionResources, from, count)
                ThreadPools.postOnMain { onFinsh.doAction(list) }
            }
        }
    }

    /**
     * Records the latest intent for this resId in the pending list, replacing any older entry for
     * it, and caches the list before sending. On success, the entry is removed only if it still
     * has the same like value. For example, a like quickly followed by an unlike leaves (id,false)
     * pending when the like's reply arrives. A failure leaves the entry for
     * restoreCommonResPendingLikes to resend at the next startup.
     */
    fun syncCommonResLike(resId: String, like: Boolean) {
        val params = HashMap<String, String>()
        params["resid"] = resId
        params["like"] = if (like) "1" else "0"
        val pendingKey = getCommonResLikePendingKey()
        var pending = getCache<Any>(pendingKey) as CopyOnWriteArrayList<FavItem>?
        if (pending == null) {
            pending = CopyOnWriteArrayList<FavItem>()
            pending.add(FavItem(resId, like))
        } else {
            ListUtils.removeMatching(pending) { item: FavItem -> item.resId == resId }
            pending.add(FavItem(resId, like))
        }
        putCache(pendingKey, pending)
        val type = CommonResResultType().type
        HttpManage.getInstance().doGet("api/comonres/like", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AECommonResource>> {
            override fun onFail(res: TYJsonStatusRes?) {
                AppLogger.info(TemplateStates.getModuleName(), "failed to fav aetemplate:" + res)
            }

            override fun onSuccess(data: MyHttpReturnValue<AECommonResource>?) {
                val saved = getCache<Any>(pendingKey) as CopyOnWriteArrayList<FavItem>?
                if (saved != null) {
                    val done = saved.firstOrNull { it.resId == resId && it.isFav == like }
                    if (done != null) {
                        saved.remove(done)
                        putCache(pendingKey, saved)
                    }
                }
                // The resource in the reply, not the local one, is broadcast as the changed
                // object.
                if (data != null) {
                    val value: AECommonResource? = data.value
                    if (value != null) {
                        NotificationCenter.postObjectChangeWithParams(value.resId, hashMapOf<String, Any>("obj" to value))
                    }
                }
            }
        })
    }

    override fun loadMakerTemplateCatas(onFinsh: ActionCallback<List<CatagoryItem>>) {
        // Filters each list from loadTemplateCatas through filterMakerCatas. list!! throws if a
        // null list ever arrives.
        loadTemplateCatas(ActionCallback { list -> onFinsh.doAction(filterMakerCatas(list!!)) })
    }

    override fun findHotTerms(predict: Predicate<Boolean, HotTerm>): List<HotTerm> {
        // loadHotTermsFrom keeps the terms a page at a time.
        return filterResPages(hotTermsKey, predict)
    }

    override fun setLocalItemListener(listener: ResultCallback<TemplateUploadTask, Boolean>?) {
        // Replaces any earlier listener. Passing null turns off the callbacks from
        // onItemDownloaded.
        uploadDoneCallback = listener
    }

    override fun saveCommonRes(item: AECommonResource, onFinish: HideListener?) {
        // Delegates to saveResToList unchanged.
        saveResToList(item, onFinish)
    }

    /**
     * Works like syncCommonResLike but uses the template pending key, the same key
     * loadLikePendingList reads, and the aetemp like endpoint.
     */
    fun syncTemplateLike(resId: String, like: Boolean) {
        val params = HashMap<String, String>()
        params["resid"] = resId
        params["like"] = if (like) "1" else "0"
        val pendingKey = "aetemplate_likelist_pending" + HttpManage.getInstance().getUserIdentifier()
        var pending = getCache<Any>(pendingKey) as CopyOnWriteArrayList<FavItem>?
        if (pending == null) {
            pending = CopyOnWriteArrayList<FavItem>()
            pending.add(FavItem(resId, like))
        } else {
            ListUtils.removeMatching(pending) { item: FavItem -> item.resId == resId }
            pending.add(FavItem(resId, like))
        }
        putCache(pendingKey, pending)
        val type = AETemplateResultType().type
        HttpManage.getInstance().doGet("api/aetemp/like", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AETemplateItem>> {
            override fun onFail(res: TYJsonStatusRes?) {
                AppLogger.info(TemplateStates.getModuleName(), "failed to fav aetemplate:" + res)
            }

            override fun onSuccess(data: MyHttpReturnValue<AETemplateItem>?) {
                val saved = getCache<Any>(pendingKey) as CopyOnWriteArrayList<FavItem>?
                if (saved != null) {
                    val done = saved.firstOrNull { it.resId == resId && it.isFav == like }
                    if (done != null) {
                        saved.remove(done)
                        putCache(pendingKey, saved)
                    }
                }
                if (data != null) {
                    val value: AETemplateItem? = data.value
                    if (value != null) {
                        NotificationCenter.postObjectChangeWithParams(value.resId, hashMapOf<String, Any>("obj" to value))
                    }
                }
            }
        })
    }

    /**
     * Copies the list, dropping newest, hot, latest-or-hottest-emoji, member-free, default and
     * all-type categories. It also drops any category whose cataId appears anywhere in the
     * comm_res_not_for_maker_catas setting, ignoring case. Because this is a substring test, a
     * setting of "Animal,Plant" also excludes a cataId "Ani".
     */
    fun filterMakerCatas(catas: List<CatagoryItem>): ArrayList<CatagoryItem> {
        val list = ArrayList<CatagoryItem>(catas.size)
        val excluded = AppSetting.getInstance().getString("comm_res_not_for_maker_catas")
        for (item in catas) {
            if (TemplateStates.isNewestCategory(item.cataId)) {
                continue
            }
            if (TemplateStates.isHotCategory(item.cataId)) {
                continue
            }
            if (TemplateStates.isLatestOrHottestEmojiCategory(item.cataId)) {
                continue
            }
            if (TemplateStates.isMemberFreeCategory(item.cataId)) {
                continue
            }
            if (TemplateStates.isDefaultCategory(item.cataId)) {
                continue
            }
            if (isAllCata(item.cataId)) {
                continue
            }
            if (excluded != null && excluded.contains(item.cataId, true)) {
                continue
            }
            list.add(item)
        }
        return list
    }

    override fun isFavoriteRes(id: String, resType: String): Boolean {
        // Checks the same per-type favorite key that setResFavorite adds to and removes from.
        return containsResId<TYResourceIdentity>(getFavListKeyOf(resType), id)
    }

    /**
     * Runs on the caller's thread. Liking a template that is already liked returns before any
     * count change, sync or event. Unliking does not check wasLiked: it still lowers likeCount
     * (not below zero), removes, notifies and syncs. The analytics event is logged only when the
     * like state actually changes.
     */
    override fun saveTemplateLike(item: AETemplateItem, like: Boolean) {
        val wasLiked = isTemplateLiked(item.resId)
        val listKey = getLikeListKey()
        if (like) {
            // Reads the list again. This matches wasLiked unless another thread changed the like
            // list in between.
            if (isTemplateLiked(item.resId)) {
                return
            }
            addToResList(listKey, item)
            item.likeCount = item.likeCount + 1
        } else {
            if (item.likeCount > 0) {
                item.likeCount = item.likeCount - 1
            }
            removeFromResList<TYResourceIdentity>(listKey, item.resId)
        }
        NotificationCenter.postObjectChangeWithParams(item.resId, hashMapOf<String, Any>("obj" to item))
        syncTemplateLike(item.resId, like)
        if (wasLiked != like) {
            ProductAnalytics.logResourceEvent("template_favorite", item.resId, mapOf("action" to (if (like) "add" else "remove")))
        }
    }

    /**
     * On a review channel without full features, it removes member-free categories from the list
     * it is given and returns that same list. When categories itself is passed in, the shared
     * fallback list is changed for good.
     */
    fun filterTemplateCatas(items: ArrayList<CatagoryItem>): ArrayList<CatagoryItem> {
        if (AppSetting.isReviewChannel(AppSetting.getChannelName(AppSetting.getChannel(getContext()))) && !AppSetting.getInstance().isFullFeatureEnabled()) {
            ListUtils.removeMatching(items) { item: CatagoryItem -> TemplateStates.isMemberFreeCategory(item.cataId) }
        }
        return items
    }

    /**
     * initTemplateCatas runs on the caller's thread before the worker starts, so the fallback list
     * exists when the worker reads it. The cache key includes a version tag and the language. A
     * cached list is fresh for an hour, and the request to catas2 sends only the stamp.
     */
    override fun loadTemplateCatas(onFinsh: ActionCallback<List<CatagoryItem>>) {
        initTemplateCatas()
        val cacheKey = "aetemplate_catas_2_" + LanguageUtils.getCurrentLanguage()
        ThreadPools.submitNonNetwork {
            val data = getCache<Any>(cacheKey) as CachedHttpData<*>?
            val old = data?.data as ArrayList<CatagoryItem>?
            var stamp = 0L
            var hasOld = false
            if (data != null && old != null && old.size > 0) {
                ThreadPools.postOnMain { onFinsh.doAction(filterTemplateCatas(old)) }
                if (!data.needRefresh(3600000)) {
                    return@submitNonNetwork
                }
                stamp = data.stamp
                hasOld = true
            }
            if (!hasOld) {
                ThreadPools.postOnMain { onFinsh.doAction(filterTemplateCatas(categories)) }
            }
            val type = CatagoryListType().type
            val params = HashMap<String, String>()
            params["stamp"] = stamp.toString()
            HttpManage.getInstance().getJsonWithParams("api/aetemp/catas2", params, type, AETemplateCatagoriesCallback(this, cacheKey))
        }
    }

    override fun loadShareEarnings(
        shareId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<ResourceTradeRecord>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = ShareEarningPager(shareId)
            // The key joins the user identifier and shareId, so each share keeps its own cached
            // earnings list.
            loadResList(
                "aetemplate_shareearninglist" + HttpManage.getInstance().getUserIdentifier() + shareId,
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    fun checkLocationCopy() {
    }

    /**
     * Fast path: when no scan is running and items is non-empty, or the last scan is under 5000 ms
     * old, finished tasks are pruned and the page is posted. If that scan was recent, it stops
     * there. Otherwise a background rescan follows without a second callback. For example, with 3
     * items and a scan 2 minutes old, the page comes from memory and then disk is rescanned. With
     * items empty and lastLoadTime 0, it scans first and then posts.
     */
    override fun loadLocalItems(from: Int, count: Int, onLoad: ActionCallback<List<TemplateUploadTask>>) {
        var served = false
        if (!loading.get() && (items.size > 0 || System.currentTimeMillis() - lastLoadTime < 5000L)) {
            synchronized(items) {
                if (!loading.get()) {
                    ListUtils.removeMatching(items) { task: TemplateUploadTask -> task.isFinished }
                    served = true
                    val list = ListUtils.slice(items, from, count)
                    ThreadPools.postOnMain { onLoad.doAction(list) }
                    if (System.currentTimeMillis() - lastLoadTime < 5000L) {
                        return
                    }
                }
            }
        }
        ThreadPools.submitNonNetwork {
            loadLocalUploadState()
            // served stays false only when the fast path did not post, so the caller gets exactly
            // one callback.
            if (!served) {
                synchronized(items) {
                    ListUtils.removeMatching(items) { task: TemplateUploadTask -> task.isFinished }
                    val list = ListUtils.slice(items, from, count)
                    ThreadPools.postOnMain { onLoad.doAction(list) }
                }
            }
        }
    }

    override fun loadResListByType(
        resType: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = BuyListSource(resType)
            // Reads the per-type bought-list key that buyCommonRes adds to and
            // clearBoughtCommonResCache drops.
            loadResList(
                "AECommonResource_boughtlist" + resType + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Requests one page of pageSize terms at offset from, without forcing a reload. Each non-empty
     * page starts the next one at from plus pageSize. The chain stops at the first empty page or
     * once the next offset reaches 5000. For example, with a page size of 20, the last page asked
     * for starts at 4980. Errors are only logged.
     */
    fun loadHotTermsFrom(from: Int) {
        var loaded = from
        loadHotTerms(false, from, pageSize, ActionCallback { list ->
            loaded += pageSize
            if (list.size > 0) {
                val next = loaded
                if (next < 5000) {
                    loadHotTermsFrom(next)
                }
            }
        }, ActionCallback { res ->
            AppLogger.info(TemplateStates.getModuleName(), "failed to load search hot terms," + res)
        })
    }

    override fun clearDecodeKey(resId: String) {
        // Drops the cached decode key for the current login token and this resId, so hasResource
        // becomes false.
        removeCache(HttpManage.getInstance().getUserLoginProvider().token + "decodekey:" + resId)
    }

    override fun getResCachePath(resType: String): String {
        // Returns a cache key string made from resType and a fixed suffix, not a file location.
        return resType + "_locallist_commonres"
    }

    /**
     * Follows the same steps as the other queue overloads, but writes toTransitionBytes, which the
     * queue creator reads back as a TransitionState for the transition resType.
     */
    override fun addLocalRes(item: TransitionUploadTask) {
        if (item.isFinished) {
            return
        }
        if (!FileUtils.isDirectoryPath(item.pubDir)) {
            AppLogger.info(TemplateStates.getModuleName(), "pubdir doesn't exist ," + item.pubDir)
            return
        }
        item.markWaiting()
        val queue = getUploadQueue(item.item.resType)
        val bytes = item.toTransitionBytes()
        FileUtils.writeBytesToFile(TemplateStates.resolveStatePath(item.pubDir), bytes)
        queue?.addUploadItem(item)
        item.onStateChanged()
    }

    override fun loadResByCatagory(
        resType: String, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        AppLogger.info(TemplateStates.getModuleName(), "load commonres for cata:" + cataId + ",from:" + from + ",count:" + count)
        ThreadPools.submitNonNetwork {
            val loader = CommonResourceCatalogSource(resType, cataId)
            // The key joins resType and cataId, so each category keeps its own cached page list.
            loadResList("aecommonres_cata_list_" + resType + cataId, forceReload, from, count, loader, onFinsh, onError)
        }
    }

    override fun loadReviewTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = ReviewTemplatePager()
            // For items that are update projects, the transform copies information into their
            // update template before caching.
            loadResList(
                getUserReviewListKey(), forceReload, from, count, loader, onFinsh, onError,
                Predicate<AETemplateItem, AETemplateItem> { item ->
                    if (item.isUpdateProj()) {
                        item.copyUsefullInfoToUpdateTemplate()
                    }
                    item
                }
            )
        }
    }

    override fun loadPromoteRecords(
        forceReload: Boolean, from: Int, count: Int, onFinish: ActionCallback<List<UserPromoteRecord>>,
        onError: ActionCallback<Exception>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = PromoteRecordSource()
            // The key uses the login token. Loader errors are turned into exceptions with
            // toException before reaching onError.
            loadResList(
                "userpromoterecordlist1:" + HttpManage.getInstance().getUserLoginProvider().token, forceReload, from, count, loader,
                onFinish, ActionCallback<TYJsonStatusRes> { res -> onError.doAction(res.toException()) }
            )
        }
    }

    override fun loadBoughtTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = AetBuyListSource()
            // Reads the per-user bought-template key that buyTemplate adds to and
            // clearBoughtTemplateCache drops.
            loadResList(
                "aetemplate_boughtlist" + HttpManage.getInstance().getUserIdentifier(),
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Resends each pending common-resource like. The loop walks a CopyOnWriteArrayList snapshot,
     * so syncCommonResLike replacing entries in the cached list does not disturb the iteration.
     */
    fun restoreCommonResPendingLikes() {
        val list = getCache<Any>(getCommonResLikePendingKey()) as CopyOnWriteArrayList<FavItem>?
        if (list != null && list.size >= 1) {
            for (item in list) {
                syncCommonResLike(item.resId, item.isFav)
            }
        }
    }

    override fun uploadTemplate(item: AETemplateItem, onComplete: ActionCallback<MyHttpReturnValue<Int>>) {
        val type = IntResultType().type
        // Unlike getResLikeCount, onComplete is called on the HTTP callback thread, not posted to
        // main.
        HttpManage.getInstance().doPost("api/aetemp/upload", ListUtils.listOf(item), type, object : HttpManage.JsonCallBack<MyHttpReturnValue<Int>> {
            override fun onSuccess(data: MyHttpReturnValue<Int>?) {
                if (data != null) {
                    if (data.isOk()) {
                        // On an OK reply, the item is added to the user's review list, the same
                        // key loadReviewTemplates reads.
                        addToResList(getUserReviewListKey(), item, true)
                    }
                    onComplete.doAction(data)
                    return
                }
                val value = MyHttpReturnValue<Int>()
                value.setFail()
                value.statusdesc = "return null on succeed"
                onComplete.doAction(value)
            }

            override fun onFail(res: TYJsonStatusRes?) {
                val value = MyHttpReturnValue<Int>()
                if (res != null) {
                    value.setStatus(res)
                    onComplete.doAction(value)
                    return
                }
                value.setFail()
                value.statusdesc = "return null on fail"
                onComplete.doAction(value)
            }
        })
    }

    override fun removeRecentRes(resType: String, resId: String) {
        // Removal runs on a worker. removeUploadItem deletes the task's pubDir and drops the
        // entry, or only logs when the resId is not queued.
        val queue = getUploadQueue(resType)
        if (queue != null) {
            ThreadPools.submitNonNetwork { queue.removeUploadItem(resId) }
        }
    }

    /**
     * Resends each pending template like at startup. The loop walks a snapshot of the
     * CopyOnWriteArrayList, so syncTemplateLike changing the list during the loop does not affect
     * it.
     */
    fun restorePendingLikes() {
        val list = loadLikePendingList()
        if (list != null && list.size >= 1) {
            for (item in list) {
                syncTemplateLike(item.resId, item.isFav)
            }
        }
    }

    override fun isTemplateLiked(id: String): Boolean {
        // Checks the like-list key that saveTemplateLike and loadLikedTemplates use.
        return containsResId<TYResourceIdentity>(getLikeListKey(), id)
    }

    override fun loadUserResList(
        resType: String, userId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AECommonResource>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = SellListSource(resType, userId)
            // The key uses the given userId, so each user's sell list per type is cached
            // separately.
            loadResList("aecommonres_selllist" + resType + userId, forceReload, from, count, loader, onFinsh, onError)
        }
    }

    /**
     * A null or empty password is ignored, so an existing cached key is never replaced by an empty
     * one. The key prefix is the current login token.
     */
    fun saveDecodePwdRes(resId: String, pwd: String?) {
        if (!TextUtils.isEmpty(pwd)) {
            putCache(HttpManage.getInstance().getUserLoginProvider().token + "decodekey:" + resId, pwd)
        }
    }

    /**
     * On a worker: for a new upload, the source work's isUploadedAsTemplate flag is set to suc and
     * saved. For an update, dir points at the local template copy for the resId. On success,
     * pubDir is deleted, and for updates that template copy is deleted too. Finally, the listener
     * is called on main.
     */
    override fun onItemDownloaded(item: TemplateUploadTask, suc: Boolean) {
        ThreadPools.submitNonNetwork {
            val dir: String
            if (!item.isUpdate) {
                dir = CacheManager.resolveWorkspacePath(getContext(), item.workId)
                val work = WorkUtils.loadWorkItem(dir)
                if (work != null) {
                    work.isUploadedAsTemplate = suc
                    WorkUtils.saveWork(work)
                }
            } else {
                val resId = (item.item as AETemplateItem).resId
                dir = FileUtils.combineDir(FileUtils.getTemplateDir(), resId)
            }
            if (suc) {
                FileUtils.deleteDir(item.pubDir, true)
                if (item.isUpdate) {
                    FileUtils.deleteDir(dir, true)
                }
            }
            ThreadPools.postOnMain {
                // The listener is read once into a local, so it cannot change between the null
                // check and the call.
                val callback = uploadDoneCallback
                if (callback != null) {
                    callback.onResult(item, suc)
                }
            }
        }
    }

    override fun loadTemplatesByCata(
        isHot: Boolean, cataId: String, forceReload: Boolean, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        AppLogger.info(TemplateStates.getModuleName(), "load template for cata:" + cataId + ",from:" + from + ",count:" + count)
        ThreadPools.submitNonNetwork {
            val loader = HotOrNewTemplatePager(cataId, isHot)
            // The key joins cataId and the hot flag, so hot and new lists for one category are
            // cached apart.
            loadResList("aetemplate_cata_list_" + cataId + "_" + isHot, forceReload, from, count, loader, onFinsh, onError)
        }
    }

    fun <T : EncryptUserBaseResource> saveDecodePwdFor(item: T) {
        // Caches the item's decodePwd under its resId, subject to the empty check in
        // saveDecodePwdRes.
        saveDecodePwdRes(item.resId, item.decodePwd)
    }

    override fun getResLocalPath(resId: String): String? {
        // Returns the decode key cached for the current login token and this resId, or null.
        // createShareCode and downloadRes use it to skip the network.
        return getCache<Any>(HttpManage.getInstance().getUserLoginProvider().token + "decodekey:" + resId) as String?
    }

    /**
     * Mirrors buyTemplate for common resources. An OK reply adds the resource to the bought list
     * of item.resType and caches its decode key, and every outcome reaches onComplete on main.
     */
    override fun buyCommonRes(item: AECommonResource, onComplete: ActionCallback<MyHttpReturnValue<AECommonResource>>) {
        val params = HashMap<String, String>()
        params["resid"] = item.resId
        val type = CommonResResultType().type
        HttpManage.getInstance().doGet("api/comonres/buy", params, type, object : HttpManage.JsonCallBack<MyHttpReturnValue<AECommonResource>> {
            override fun onSuccess(data: MyHttpReturnValue<AECommonResource>?) {
                try {
                    if (data != null) {
                        if (data.isOk()) {
                            addToResList(
                                "AECommonResource_boughtlist" + item.resType + HttpManage.getInstance().getUserIdentifier(),
                                data.value, true
                            )
                            saveDecodePwdFor(data.value)
                        }
                        ThreadPools.postOnMain { onComplete.doAction(data) }
                        return
                    }
                    val value = MyHttpReturnValue<AECommonResource>()
                    value.setFail()
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                } catch (e: Exception) {
                    val value = MyHttpReturnValue<AECommonResource>()
                    value.setFail()
                    value.statusdesc = e.toString()
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                }
            }

            override fun onFail(res: TYJsonStatusRes?) {
                if (res != null) {
                    if (res is MyHttpReturnValue<*>) {
                        ThreadPools.postOnMain { onComplete.doAction(res as MyHttpReturnValue<AECommonResource>) }
                        return
                    }
                    val value = MyHttpReturnValue<AECommonResource>()
                    value.statuscode = res.statuscode
                    value.statusdesc = res.statusdesc
                    ThreadPools.postOnMain { onComplete.doAction(value) }
                    return
                }
                val value = MyHttpReturnValue<AECommonResource>()
                value.setFail()
                ThreadPools.postOnMain { onComplete.doAction(value) }
            }
        })
    }

    fun searchCommonRes(
        resType: String, forceReload: Boolean, isKeyword: Boolean, keyword: String,
        from: Int, count: Int, onFinsh: ActionCallback<List<AECommonResource>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = SearchResourceSource(keyword, resType, isKeyword)
            // The key joins resType and keyword, so each search keeps its own cached pages.
            // isKeyword goes only to the loader, so it is not part of the key.
            loadResList(resType + "_searchlist_" + keyword, forceReload, from, count, loader, onFinsh, onError)
        }
    }

    override fun loadRejectedTemplates(
        forceReload: Boolean, from: Int, count: Int, onFinsh: ActionCallback<List<AETemplateItem>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        ThreadPools.submitNonNetwork {
            val loader = RejectedTemplatePager()
            loadResList(
                "aetemplate_rejectedlist" + HttpManage.getInstance().getUserLoginProvider().token,
                forceReload, from, count, loader, onFinsh, onError
            )
        }
    }

    /**
     * Writes serializeState, which the queue creator reads back as a CommonResState for every
     * resType except transitions.
     */
    override fun addLocalRes(item: CommonResUploadTask) {
        if (item.isFinished) {
            return
        }
        if (!FileUtils.isDirectoryPath(item.pubDir)) {
            AppLogger.info(TemplateStates.getModuleName(), "pubdir doesn't exist ," + item.pubDir)
            return
        }
        item.markWaiting()
        val queue = getUploadQueue(item.item.resType)
        val bytes = item.serializeState()
        FileUtils.writeBytesToFile(TemplateStates.resolveStatePath(item.pubDir), bytes)
        queue?.addUploadItem(item)
        item.onStateChanged()
    }

    /**
     * On a worker: with no login token, an empty list is posted. A non-empty cache whose first
     * item has a createdTime posts only the unread notices, then asks for a throttled refresh from
     * that stamp. If the first item has no createdTime, the key is deleted and a forced fetch from
     * 0 follows. An empty cache also forces a fetch from 0 that answers onResult.
     */
    override fun loadUnreadNotices(onResult: ActionCallback<List<MessageNoticeItem>>) {
        ThreadPools.submitNonNetwork {
            if (HttpManage.getInstance().getUserLoginProvider().token != null) {
                synchronized(noticeLock) {
                    val key = getNoticeListKey()
                    val list = loadCachedNotices()
                    if (list != null && list.size > 0) {
                        val stamp = list.firstOrNull()?.createdTime?.time
                        if (stamp != null) {
                            val unread = ArrayList<MessageNoticeItem>()
                            for (notice in list) {
                                if (!notice.read) {
                                    unread.add(notice)
                                }
                            }
                            ThreadPools.postOnMain { onResult.doAction(unread) }
                            fetchNoticesIfStale(false, stamp, null)
                            return@submitNonNetwork
                        }
                        AppSetting.getInstance().removeKey(key)
                    }
                    // Called while noticeLock is held. fetchNoticesIfStale only hands the request
                    // to the network pool, so the lock is not held across the network call.
                    fetchNoticesIfStale(true, 0L, onResult)
                }
            } else {
                ThreadPools.postOnMain { onResult.doAction(ListUtils.emptyList()) }
            }
        }
    }

    fun searchTemplates(
        forceReload: Boolean, isKeyword: Boolean, keyword: String, from: Int, count: Int,
        onFinsh: ActionCallback<List<AETemplateItem>>, onError: ActionCallback<TYJsonStatusRes>
    ) {
        val loader = SearchResourcePager(keyword, isKeyword)
        // Runs on the caller's thread, and its key holds only the keyword.
        loadResList("aetemplate_searchlist_" + keyword, forceReload, from, count, loader, onFinsh, onError)
    }

    /**
     * Holds the upload tasks of one resType, rebuilt from state files under rootDir through
     * creator. Every list change is made under the queue's own monitor.
     */
    class UploadQueue<T : UserBaseResource, TUpload : ResourceUploadTask<T>>(
        val rootDir: String,
        val creator: Predicate<TUpload, ByteArray>
    ) {
        /**
         * Time in milliseconds when scanUploadDir last finished. Scans younger than 5000 ms count
         * as fresh.
         */
        var lastLoadTime = 0L
        val items = ArrayList<TUpload>()
        /**
         * True while scanUploadDir reads disk. loadItems does not serve the in-memory list while
         * it is set.
         */
        val loading = AtomicBoolean(false)

        /**
         * Replaces any task with the same resId and puts the new one first, so each resId appears
         * at most once in the queue; then starts its upload.
         */
        fun addUploadItem(item: TUpload) {
            synchronized(this) {
                ListUtils.removeMatching(items) { other: TUpload -> other.item.resId == item.item.resId }
                items.add(0, item)
            }
            item.start()
        }

        /**
         * Returns at once unless a scan is running or items is empty and the last scan is at least
         * 5000 ms old. When a scan is running, the lock check below returns too. So when loadItems
         * calls this after serving from memory, no rescan happens while items is non-empty.
         */
        fun scanUploadDir() {
            if (!loading.get() && (items.size > 0 || System.currentTimeMillis() - lastLoadTime < 5000L)) {
                return
            }
            synchronized(this) {
                if (loading.get()) {
                    return
                }
                loading.set(true)
            }
            val dir = File(rootDir)
            val files = dir.listFiles()
            if (files != null && files.size >= 1) {
                val found = ArrayList<TUpload>(10)
                for (file in files) {
                    if (file == null || !file.isDirectory) {
                        continue
                    }
                    val path = file.absolutePath
                    try {
                        val statePath = TemplateStates.resolveStatePath(path)
                        // Only the main state file is read here. Unlike loadLocalUploadState, a
                        // .bak copy is not used.
                        if (!FileUtils.isReadableFile(statePath)) {
                            continue
                        }
                        val bytes = FileUtils.readFileBytes(statePath)
                        if (bytes != null && bytes.size >= 1) {
                            // creator deserializes the bytes into a task of the queue's type,
                            // choosing the state class by resType.
                            val task = creator.Func1(bytes)
                            if (!task.isFinished) {
                                if (!task.isWaiting && !task.isFailed) {
                                    task.markWaiting()
                                }
                                // Within one scan, the first task seen for a resId wins. Later
                                // ones are logged and skipped, but their directories stay on disk.
                                val duplicate = found.firstOrNull { it.item.resId == task.item.resId }
                                if (duplicate == null) {
                                    found.add(task)
                                    continue
                                }
                                AppLogger.info(
                                    TemplateStates.getModuleName(),
                                    "find duplicate item for resid:" + task.item.resId + ",pubdir:" + task.pubDir +
                                        ",another resid:" + duplicate.item.resId + ",pubdir:" + duplicate.pubDir
                                )
                                continue
                            }
                            // A finished task's directory is deleted instead of being queued.
                            FileUtils.deleteDir(path, true)
                            AppLogger.info(TemplateStates.getModuleName(), "res is uploaded,so delete it:" + path)
                            continue
                        }
                        AppLogger.info(TemplateStates.getModuleName(), "data is null for path:" + statePath)
                    } catch (e: Exception) {
                        // Any exception while reading a directory deletes that directory.
                        // loadLocalUploadState keeps the directory in the same case.
                        FileUtils.deleteDir(path, true)
                        AppLogger.info(TemplateStates.getModuleName(), "cur dir:" + path)
                        AppLogger.error(TemplateStates.getModuleName(), e)
                    }
                }
                // Found tasks whose resId is already queued are dropped. The rest are appended,
                // sorted with SortableItemComparator and then reversed, so the final order is the
                // opposite of the comparator's order.
                synchronized(this) {
                    for (task in found) {
                        val existing = items.firstOrNull { it.item.resId == task.item.resId }
                        if (existing == null) {
                            items.add(task)
                        }
                    }
                    if (items.size > 1) {
                        items.sortWith(SortableItemComparator())
                    }
                    items.reverse()
                    lastLoadTime = System.currentTimeMillis()
                    loading.set(false)
                }
                return
            }
            // A missing or empty rootDir clears the queue and counts as a fresh scan.
            synchronized(this) {
                items.clear()
                lastLoadTime = System.currentTimeMillis()
                loading.set(false)
                AppLogger.info(TemplateStates.getModuleName(), "empty local up dir:" + dir.absolutePath)
            }
        }

        /**
         * Uses the same fast-path rule as loadLocalItems: it serves the pruned in-memory page when
         * no scan is running and items is non-empty or the last scan is under 5000 ms old.
         * Otherwise it scans on a worker and then serves. The caller gets one callback in either
         * case.
         */
        fun loadItems(from: Int, count: Int, onLoad: ActionCallback<List<TUpload>>) {
            var served = false
            if (!loading.get() && (items.size > 0 || System.currentTimeMillis() - lastLoadTime < 5000L)) {
                synchronized(this) {
                    if (!loading.get()) {
                        ListUtils.removeMatching(items) { task: TUpload -> task.isFinished }
                        served = true
                        val list = ListUtils.slice(items, from, count)
                        ThreadPools.postOnMain { onLoad.doAction(list) }
                        if (System.currentTimeMillis() - lastLoadTime < 5000L) {
                            return
                        }
                    }
                }
            }
            ThreadPools.submitNonNetwork {
                scanUploadDir()
                if (!served) {
                    synchronized(this) {
                        ListUtils.removeMatching(items) { task: TUpload -> task.isFinished }
                        val list = ListUtils.slice(items, from, count)
                        ThreadPools.postOnMain { onLoad.doAction(list) }
                    }
                }
            }
        }

        /**
         * Under the queue monitor, it deletes the matching task's pubDir and then removes the
         * task. When no task has this resid, it only logs.
         */
        fun removeUploadItem(resid: String) {
            synchronized(this) {
                val task = ListUtils.find(items) { it: TUpload -> it.item.resId == resid }
                if (task == null) {
                    AppLogger.info(TemplateStates.getModuleName(), "failed to find res for remove,resid:" + resid)
                } else {
                    FileUtils.deleteDirPath(task.pubDir, true)
                    items.remove(task)
                }
            }
        }
    }
}
