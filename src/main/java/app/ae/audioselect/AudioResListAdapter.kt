/*
 * Supplies paged audio resources to a resource list fragment, and `listcata` picks both the loader
 * and the per-item behavior (favorite, bought, importSource or recent). Each loaded
 * `AECommonResource` is wrapped in an upload task and a `ResourceListItem2`, which get click,
 * long-press and hide actions set by category. A click ends in `onSelect` with a `MusicCutItem`
 * and a resource. The item comes from saved cut JSON, from measuring the resource's duration, or
 * from downloading the resource and reading its first cached file. Slow work runs on background
 * pools, and every `onSelect` call is posted to the main thread.
 */
package app.ae.audioselect

import app.async.HideListener
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.catalog.BaseResourceListSource
import app.catalog.ResourceListFragment
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.goods.GoodsManageLocator
import app.encode.MediaConvert
import app.picker.ActionDialog
import app.picker.DialogActionItem
import app.recycler2.CommonViewHolder
import app.resource2.CommonResourceHelper
import app.resource2.IListOperation
import app.resource2.ResourceItemBase
import app.resource2.ResourceListItem2
import app.resource2.ResourceTypes
import app.resource2.CommonResUploadTask as ResourceUploadTask
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import callback.ResultCallback
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.cutmp3.MusicCutItem

/**
 * `listcata` is compared by equality against the `ResourceTypes` constants in loading, wrapping
 * and clicking, so all three must agree on the same values.
 */
class AudioResListAdapter(val activity: FragmentActivity,
                          private val fragmentContainerId: Int,
                          private val listcata: String,
                          private val onSelect: ResultCallback<MusicCutItem, AECommonResource>) :
    BaseResourceListSource<ResourceListItem2>() {

    override fun getLayoutResId(): Int {
        return R.layout.audio_res_item
    }

    override fun getFirstPageIndex(): Int {
        return 0
    }

    /**
     * Exactly one branch runs per category; a `listcata` matching none of the four returns without
     * calling `onLoad` or `onError`.
     */
    override fun loadItems(
        forcerefresh: Boolean,
        from: Int,
        requestCount: Int,
        onLoad: ActionCallback<List<ResourceListItem2>>?,
        onError: ActionCallback<java.lang.Exception>?
    ) {
        if (listcata == ResourceTypes.favorite) {
            // Favorites load by type and honor `forcerefresh`; load failures are turned into
            // exceptions for `onError`.
            GoodsManageLocator.getGoodsManage()
                .loadCommonResByType(
                    forcerefresh,
                    SearchLauncher.audioEffectType,
                    from,
                    requestCount,
                    { list ->
                        val proxyList = wrapItems(list)
                        onLoad?.doAction(proxyList)
                    },
                    { res ->
                        onError?.doAction(res.toException())
                    })
            return
        }
        if (listcata == ResourceTypes.bought) {
            // Note the argument order differs here: type comes before `forcerefresh`, unlike the
            // favorite loader.
            GoodsManageLocator.getGoodsManage()
                .loadResListByType(
                    SearchLauncher.audioEffectType,
                    forcerefresh,
                    from,
                    requestCount,
                    { list ->
                        val proxyList = wrapItems(list)
                        onLoad?.doAction(proxyList)
                    },
                    { res ->
                        onError?.doAction(res.toException())
                    })
            return
        }
        if (listcata == ResourceTypes.importSource) {
            // Imported items are stored under the cache path for the audio type; this call takes
            // no error callback and ignores `forcerefresh`.
            val key =
                GoodsManageLocator.getGoodsManage()
                    .getResCachePath(SearchLauncher.audioEffectType)

            GoodsManageLocator.getGoodsManage()
                .loadCommonResByKey(key, from, requestCount,
                    { list ->
                        val proxyList = wrapItems(list)
                        onLoad?.doAction(proxyList)
                    })
            return
        }
        if (listcata == ResourceTypes.recent) {
            // Recent items use the type name as key; the hide action in `wrapItems` removes
            // entries under this same key, so the two must stay in sync.
            val key =
                GoodsManageLocator.getGoodsManage()
                    .getResTypeName(SearchLauncher.audioEffectType)

            GoodsManageLocator.getGoodsManage()
                .loadCommonResByKey(key, from, requestCount,
                    { list ->
                        val proxyList = wrapItems(list)
                        onLoad?.doAction(proxyList)
                    })
            return
        }
    }

    override fun bindHolder(
        fragList: ResourceListFragment<ResourceListItem2>,
        holder: CommonViewHolder,
        accountRecord: ResourceListItem2,
        position: Int
    ) {
        accountRecord.bindHolder(holder)
    }

    /**
     * Output keeps the input order and size; each resource gets a download directory named by its
     * `resId` under the audio-type download folder.
     */
    private fun wrapItems(list: List<AECommonResource>): MutableList<ResourceListItem2> {
        val proxyList: MutableList<ResourceListItem2> = ArrayList(list.size)
        val down = FileUtils.getDownloadResDir(SearchLauncher.audioEffectType)
        for (item in list) {
            val dir = FileUtils.combineDir(down, item.resId)
            val proxy = ResourceUploadTask(activity, item, dir)
            val listItem = ResourceListItem2(activity, fragmentContainerId, proxy, listcata)
            // The cast assumes this source also implements `IListOperation`; hide actions later
            // call `removeItem` through this listener.
            listItem.itemListener = this as IListOperation<ResourceItemBase<AECommonResource>>
            // Long press skips the category routing below and always goes straight to
            // download-and-open.
            listItem.longPressListener = ActionCallback { _ ->
                downloadAndOpen(listItem) //长按下载并打开
            }
            // Bought and favorite items only reset the task state; importSource and recent items
            // instead get a hide action that deletes the stored entry by `resId`, then drops the
            // row.
            if (ResourceTypes.bought == listcata) {
                proxy.setDefaultState()
            } else if (ResourceTypes.favorite == listcata) {
                proxy.setDefaultState()
            } else if (ResourceTypes.importSource == listcata) {
                listItem.actionListener = HideListener {
                    val key = GoodsManageLocator.getGoodsManage()
                        .getResCachePath(SearchLauncher.audioEffectType)
                    GoodsManageLocator.getGoodsManage()
                        .removeFromCommonResList(key, listItem.item.resource.resId) {
                            // `removeItem` changes the visible list, so it is posted to the UI
                            // thread rather than run on whatever thread the removal callback uses.
                            ThreadPools.runOnUiThread {
                                listItem.itemListener?.removeItem(listItem)
                            }
                        }
                }
            } else if (ResourceTypes.recent == listcata) {
                listItem.actionListener = HideListener {
                    val key =
                        GoodsManageLocator.getGoodsManage()
                            .getResTypeName(SearchLauncher.audioEffectType)
                    GoodsManageLocator.getGoodsManage()
                        .removeFromCommonResList(key, listItem.item.resource.resId) {
                            ThreadPools.runOnUiThread {
                                listItem.itemListener?.removeItem(listItem)
                            }
                        }
                }
            }
            // Routing: bought goes to `selectItem`, favorite goes to `scheduleCacheCheck`, and
            // recent or importSource go to `scheduleMusicCut`.
            listItem.clickAction = ActionCallback {
                if ((listcata != ResourceTypes.recent && listcata != ResourceTypes.importSource)) {
                    if (listcata == ResourceTypes.bought) {
                        selectItem(it!!) //选择
                    } else {
                        if (listcata == ResourceTypes.favorite) {
                            scheduleCacheCheck(it!!)
                        }
                    }
                } else {
                    scheduleMusicCut(it!!)  //裁剪
                }
            }
            proxyList.add(listItem)
        }
        return proxyList
    }

    //选择
    fun selectItem(it: ResourceListItem2) {
        downloadAndOpen(it)
    }

    //检查文件夹内是否有内容
    fun scheduleCacheCheck(it: ResourceListItem2) {
        // The existence check runs off the main thread, and both outcomes continue on the main
        // thread because they open UI.
        ThreadPools.submitNonNetwork {
            val exist = GoodsManageLocator.getGoodsManage()
                .hasResource(it.item.resource.resId)
            if (exist) {
                ThreadPools.postOnMain {
                    downloadAndOpen(it)
                }
            } else {
                ThreadPools.postOnMain {
                    // A missing favorite shows a dialog with a single buy action; buying leads to
                    // `openItemDialog` and then a download.
                    val actions = arrayListOf<DialogActionItem>()
                    actions.add(
                        DialogActionItem(
                            R.string.buy,
                            activity,
                            {
                                openItemDialog(it)
                            },
                            false
                        )
                    )
                    ActionDialog(activity, actions).show()
                }
            }
        }
    }

    //获取音频裁剪信息并回调
    fun scheduleMusicCut(it: ResourceListItem2) {
        // Fast path: reuse a `MusicCutItem` saved as JSON under "musicitem" and return early.
        // Parse errors are only logged, and control falls through to measuring the file.
        ThreadPools.submitNonNetwork {
            try {
                val musicItemJson =
                    (it.item.resource as AECommonResource).getOtherData("musicitem")
                if (!TextUtils.isEmpty(musicItemJson)) {
                    val musicItem =
                        ObjectSerializer.fromJson2(musicItemJson, MusicCutItem::class.java)
                    if (musicItem != null) {
                        ThreadPools.postOnMain {
                            onSelect.onResult(musicItem, it.item.resource)
                        }
                        return@submitNonNetwork
                    }
                }
            } catch (e: Exception) {
                AppLogger.error(LogTags.getTag(), "failed to get musicitem")
            }
            // Fallback cut spans the whole file. For example, a duration of 30000 gives
            // `MusicCutItem(0, 30000, uri, name)`. A duration of zero or less ends without calling
            // `onSelect`.
            val dur = MediaConvert.getDuration(it.item.resource.dataUri)
            if (dur > 0) {
                val mi = MusicCutItem(
                    0,
                    dur.toInt(),
                    it.item.resource.dataUri,
                    FileUtils.getFileNameFromPath(it.item.resource.dataUri)
                )
                // Saving the computed item lets the next selection of this resource take the fast
                // path above.
                it.item.resource.setOtherData("musicitem", ObjectSerializer.toJson(mi))
                ThreadPools.postOnMain {
                    onSelect.onResult(mi, it.item.resource)
                }
            }
        }
    }

    //没有item下载并进行相关的编辑
    fun downloadAndOpen(item: ResourceListItem2) {
        // Nothing in this method checks whether the resource is already local; it leaves that to
        // `downloadResource` and always reads the cache afterwards.
        CommonResourceHelper.downloadResource(
            item.item.resource, "",
            activity, false, null, { _ ->
            val localPath = ResourceUtils.listCachedFiles(item.item.resource)
            // An empty cache after download is logged with the `resId` and reported to the user
            // with a retry toast.
            if (localPath.size <= 0) {
                AppLogger.error(
                    LogTags.getTag(),
                    "download audio item dir is empty," + item.item.resource.resId
                )
                ToastUtils.showShortToast(activity, R.string.fail_retry_later)
            } else {
                // Only the first cached file is used.
                val path = localPath.first()
                // A new resource is built so `onSelect` receives the local file path as `dataUri`,
                // while type, title, audio name and other data are copied from the original.
                val dataRes = AECommonResource()
                dataRes.dataUri = path
                dataRes.resType = item.item.resource.resType
                dataRes.title = item.item.resource.title
                val orgName = item.item.resource.getAudioName()
                if (orgName != null) {
                    dataRes.setAudioName(orgName)
                }
                dataRes.otherdatas.addAll(item.item.resource.otherdatas)

                // Duration is read off the main thread; the display name falls back to the file
                // name when the resource has no audio name.
                ThreadPools.executeOnNetworkPool {
                    val mi = MusicCutItem(
                        0,
                        MediaConvert.getDuration(path).toInt(),
                        path, orgName ?: FileUtils.getFileNameFromPath(path)
                    )
                    ThreadPools.postOnMain {
                        onSelect.onResult(mi, dataRes)
                    }
                }
            }
        })
    }

    //买入弹窗
    fun openItemDialog(item: ResourceListItem2) {
        // The buy dialog's completion callback continues straight into download-and-open for the
        // same item.
        CommonResourceHelper.showBuyDialog(
            fragmentContainerId, activity, item.item.resource,
            activity.supportFragmentManager
        ) { _ ->
            downloadAndOpen(item)
        }
    }

    /**
     * Search text holds title, description, each tag, and the uploader nickname when user info is
     * present.
     */
    override fun wrapItem(item: ResourceListItem2): TaggedTextList<ResourceListItem2> {
        val toSearch = mutableListOf<String>()
        toSearch.add(item.item.resource.title)
        toSearch.add(item.item.resource.resDescription)
        item.item.resource.tags?.forEach {
            toSearch.add(it.tag)
        }
        item.item.resource.userInfo?.let {
            toSearch.add(it.nickName)
        }
        return TaggedTextList(toSearch, item)
    }
}
