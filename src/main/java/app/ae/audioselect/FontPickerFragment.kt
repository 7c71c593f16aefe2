/*
 * Shows one category of font resources as a list of selectable items and reports the chosen font
 * through onSelect. fetchPage compares category with the ResourceUtils states to pick a source:
 * the common-resource list, the cache-path list plus the app fonts dir, purchased resources, a
 * type listing, or the two built-in names plus asset fonts. Each source is filtered or paged,
 * wrapped by wrapAsItems on a background thread, and passed to onFinish on the main thread.
 * lastSelectFontPath decides which item is marked, and the mark follows its changes only after
 * onCreateView has handed over its callback.
 */
package app.ae.audioselect

import app.async.HideListener
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ResListUtils
import app.resource2.CommonResourceHelper
import app.resource2.IListOperation
import app.resource2.ResourceItemBase as ItemUIBase
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.R
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import callback.ResultCallback
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.FontDataHandler
import layout.ui.resselector.FontFilePicker
import app.ae.audioselect.FontConstants.TAG
import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * These values are stored as both dataUri and resId of the two built-in fonts, and isBuiltinFont
 * matches them so that filterExistingResources keeps them even though they are not files.
 */
private const val DEFAULT_FONT="default"
private const val DEFAULT_FONT_B="defaultbold"
class FontPickerFragment(
    cata: Int, fragContainerId: Int,
    lastSelectFontPath: ObservableProperty<String>, onSelect: ActionCallback<AECommonResource>
) : AbstractRecordListFragment(fragContainerId, cata, onSelect) {
    /**
     * resId of the currently marked item, kept so setSelectedFont can unmark the previous one;
     * null means nothing is marked.
     */
    private var selectedPath: String? = null
    private var lastSelectFontPath:ObservableProperty<String>
    /**
     * Full built-in and asset font list for the downloading category, filled on the first load so
     * later pages are sliced from memory instead of rescanning assets.
     */
    private val fontCache= ArrayList<AECommonResource>()
    init {
        this.lastSelectFontPath=lastSelectFontPath
    }
    /**
     * The resId is passed to lastSelectFontPath.A before any branch runs. Downloaded and
     * downloading items are marked and reported at once. An item with a local dataUri is
     * downloaded if it is purchased or is the user's own, and otherwise opens a buy dialog. Any
     * other item is reported directly.
     */
    fun onItemClicked(item:CommonResourceItem2){
        val dataUri=(item.item.resource as AECommonResource).dataUri
        lastSelectFontPath.A((item.item.resource as AECommonResource).resId)
        if(category==ResourceUtils.getStateDownloaded() || category==ResourceUtils.getStateDownloading()){
            item.setSelected5(true)
            onSelect?.doAction((item.item.resource as AECommonResource))
        }else if(HttpManage.isLocalFile(dataUri)){
            if(item.isPurchased() || (item.item.resource as AECommonResource).isMyItem){
                // The second callback receives a result whose value is passed to downloadResource;
                // a failed result or an empty value goes to the logging branch instead.
                GoodsManageLocator.getGoodsManage().downloadRes((item.item.resource as AECommonResource).resId, (item.item.resource as AECommonResource).resType, false,
                    {},
                    { its->
                        if (!this.isDetached && this.context != null) {
                            // Both checks are needed because value is read with !! on the next
                            // line.
                            if (its.isOk() && !TextUtils.isEmpty(its.value)) {
                                // ProgressListener drives the item's progress bar, and onSelect
                                // fires only from the completion callback.
                                CommonResourceHelper.downloadResource((item.item.resource as AECommonResource), its.value!!, this.context!!, false,
                                    ProgressListener(item),
                                    { its ->
                                        onSelect?.doAction((item.item.resource as AECommonResource))
                                    })
                            } else {
                                // The whole result is logged and shown in the toast, so the user
                                // sees its text.
                                AppLogger.error(TAG, "failed to find decode pwd:$its")
                                ToastUtils.showShortToast(this.context!!, its.toString())
                            }
                        }
                    })
            }else{
                // onSelect fires only from the dialog's callback.
                CommonResourceHelper.showBuyDialog(this.fragContainerId, this.context!!,item.item.resource as AECommonResource, this.activity!!.supportFragmentManager,{
                    onSelect?.doAction((item.item.resource as AECommonResource))
                })
            }
        }else {
            onSelect?.doAction((item.item.resource as AECommonResource))
        }
    }
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The hint flashes only when this page becomes selected in the Downloaded or None
        // categories.
        if(selected && (category==ResourceUtils.getStateDownloaded() || category==ResourceUtils.getStateNone())){
            flashHint()
        }
    }
    /**
     * Moves the mark. Items whose resId equals the old value are unmarked, then items equal to the
     * new value are marked; passing the current value again does nothing. Example: going from "a"
     * to "b" unmarks a's item and marks b's item.
     */
    fun setSelectedFont(value: String?) {
        if(value!=selectedPath) {
            val old = selectedPath
            selectedPath = value
            if (old != null) {
                applyFilter { listItem ->
                    if ((listItem.item.resource as AECommonResource).resId == old && listItem is CommonResourceItem2) {
                        listItem.setSelected5(false)
                        true
                    } else {
                        false
                    }
                }
            }
            if (value != null) {
                applyFilter { listItem ->
                    if ((listItem.item.resource as AECommonResource).resId == value && listItem is CommonResourceItem2) {
                        listItem.setSelected5(true)
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }
    /**
     * Wraps each resource in a CommonResourceItem2. A missing resId is filled with the MD5 of the
     * file at dataUri and a missing resType with the font type, so every item has an id to match
     * against. This changes the passed resources in place. The action listener depends on the
     * category: None removes the entry from the type-name list, and Downloaded also deletes the
     * file and removes the entry from the cache-path list.
     */
    fun wrapAsItems(items: List<AECommonResource>): MutableList<CommonResourceItem2> {
        val fonts=items
        val fonts2 = ArrayList<CommonResourceItem2>(fonts.size)
        fonts.forEach forFont@{
            val font = it
            // These local functions capture font, so each item's action removes its own resId.
            fun onAddAction(resItem: CommonResourceItem2) {
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                    GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.fontType),font.resId
                ){
                    resItem.itemListener?.removeItem(resItem)
                }
            }
            fun onDeleteAction(resItem: CommonResourceItem2) {
                val resCachePath = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.fontType)
                val fontFile=font.dataUri
                // The file is deleted on a background thread only if it is readable, but the list
                // entry is removed either way.
                if(FileUtils.isReadableFile(fontFile)) {
                    ThreadPools.submitNonNetwork {
                        FileUtils.deleteFile(fontFile)
                    }
                }
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(
                    resCachePath, font.resId
                ){
                    resItem.itemListener?.removeItem(resItem)
                }
            }
            if (TextUtils.isEmpty(font.resId)) {
                font.resId = Md5Utils.fileMd5ForPath(font.dataUri, true)
            }
            if (TextUtils.isEmpty(font.resType)) {
                font.resType = SearchLauncher.fontType
            }
            // The resource is wrapped twice: first in CommonResourceItem, then in the view item.
            val item = CommonResourceItem2(this.context!!, CommonResourceItem(font))
            item.setOnTapAction {
                onItemClicked(it)
            }
            // Makes the fragment the item's list operation, so the removeItem calls in the actions
            // reach this list.
            item.itemListener = this as IListOperation<ItemUIBase<AECommonResource>>
            // Other categories get no action listener.
            if (ResourceUtils.getStateNone() == category) {
                item.actionListener = HideListener {
                    onAddAction(item)
                }
            } else if (ResourceUtils.getStateDownloaded() == category) {
                item.actionListener = HideListener {
                    onDeleteAction(item)
                }
            }
            fonts2.add(item)
        }
        return fonts2
    }

    override fun getExtraFlag(): Int {
        // Returns the dp_100 dimension in pixels, truncated to Int.
        return this.context!!.resources.getDimension(R.dimen.dp_100).toInt()
    }

    fun updateItemSelection(item: CommonResourceItem2) {
        // Sets the mark on a match and clears it on a mismatch, so that items built for a page
        // never carry a stale mark.
        if ((item.item.resource as AECommonResource).resId== lastSelectFontPath.w()) {
            item.setSelected5(true)
        }else {
            item.setSelected5(false)
        }
    }
    /**
     * Only the first picked entry is used. Its conversion and its addition to the cache-path list
     * run off the main thread, and the list refreshes when addCommonResToList calls back. The
     * resId and onSelect are handled on the main thread.
     */
    fun openFontSelector(){
        FontFilePicker.showFontSelector( false,fragContainerId,this.activity!!, {it ->
            if (it.size < 1) {
                // An empty pick ends here without any change.
                return@showFontSelector
            }
            ThreadPools.submitNonNetwork {
                val font=it.first() as FontDataHandler.FontUIType
                val toCommonRes = font.toCommonRes()
                GoodsManageLocator.getGoodsManage().addCommonResToList(GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.fontType),
                    toCommonRes
                ){
                    this.refreshList()
                }
                ThreadPools.postOnMain { ->
                    this.lastSelectFontPath.A(toCommonRes.resId)
                    this.onSelect?.doAction((toCommonRes as AECommonResource))
                }
            }
        }, true)
    }
    override fun getItemLayout(): Int {
        // Failed and Paused, the categories that fetchPage loads through loadResListByType and
        // loadPurchasedRes, use the image item layout; all others use the font layout.
        return if(category == ResourceUtils.getStateFailed() || category == ResourceUtils.getStatePaused())
        R.layout.res_editor_common_imageitem else
            R.layout.res_editor_font_item
    }
    /**
     * Keeps resources that are built-in, local by isLocalFile, asset URIs or readable files.
     * Others are removed from the stored list under cachekey and logged. A null resId is dropped
     * without touching that list. Example: an entry whose file was deleted disappears from both
     * the page and the list.
     */
    fun filterExistingResources(items: List<AECommonResource>, cachekey: String): List<AECommonResource> {
        val distList= ArrayList<AECommonResource>(items.size)
        items.forEach{
            if(it.resId==null){
                return@forEach
            }
            if(!isBuiltinFont(it) && !HttpManage.isLocalFile(it.dataUri) && !FileUtils.isAssetsUri(it.dataUri) && !FileUtils.isReadableFile(it.dataUri)){
                GoodsManageLocator.getGoodsManage().removeFromCommonResList(cachekey, it.resId)
                AppLogger.error(TAG, "file not exist:${it.dataUri},so remove it from cache:$cachekey")
                return@forEach
            }
            distList.add(it)
        }
        return distList
    }
    /**
     * Loads one page starting at offset from with at most requestCount entries, and calls onFinish
     * with the wrapped items.
     */
    override fun fetchPage(
        forcerefresh: Boolean,
        from: Int, requestCount: Int,
        onFinish: ActionCallback<List<ItemUIBase<AECommonResource>>>,
        onError: ActionCallback<TYJsonStatusRes>
    ) {
        // None category: the whole type-name list is loaded, then filtered and sliced locally.
        if(category == ResourceUtils.getStateNone()) {
            val cacheKey = GoodsManageLocator.getGoodsManage().getResTypeName(SearchLauncher.fontType)
            GoodsManageLocator.getGoodsManage().loadCommonResByKey(cacheKey,
                0, Int.MAX_VALUE) {
                // Returns early when the fragment has no context or is detached, because
                // wrapAsItems needs a context to build items.
                if(this@FontPickerFragment.context==null || this@FontPickerFragment.isDetached){
                    return@loadCommonResByKey
                }
                ThreadPools.submitNonNetwork {
                    // Filtering runs before slicing, so page offsets count only the entries that
                    // were kept.
                    val fonts2 = wrapAsItems(ResListUtils.subList(filterExistingResources(it,cacheKey), from, requestCount))
                    fonts2.forEach {
                        it.item.finish()
                        it.setPreviewOnly(false)
                        updateItemSelection(it)
                    }
                    ThreadPools.postOnMain {
                        onFinish.doAction(fonts2)
                    }
                }
            }
        }else{
            // Downloaded category: the cache-path list, with files from the fonts dir added in
            // front on the first page only, and an import entry in front of everything.
            if(category == ResourceUtils.getStateDownloaded()) {
                val cacheKey = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.fontType)
                GoodsManageLocator.getGoodsManage().loadCommonResByKey(
                    cacheKey, 0, Int.MAX_VALUE
                ){
                    if(this@FontPickerFragment.context==null || this@FontPickerFragment.isDetached){
                        return@loadCommonResByKey
                    }
                    ThreadPools.submitNonNetwork {
                        val items = ResListUtils.subList(filterExistingResources(it,cacheKey), from, requestCount) as ArrayList<AECommonResource>
                        //将本地字体加入
                        if (from == 0) {
                            // Local fonts are not counted in from, so the first page holds all of
                            // them plus up to requestCount cached entries.
                            items.addAll(0, loadLocalFonts())
                        }
                        val fonts2 = wrapAsItems(items)
                        fonts2.forEach {
                            it.item.finish()
                            it.setPreviewOnly(false)
                            updateItemSelection(it)
                        }
                        ThreadPools.postOnMain {
                            if(from==0){
                                //加入导入字体的入口
                                val comon= AECommonResource()
                                val fontItem=CommonResourceItem(comon)
                                fontItem.resource.resType =
                                    SearchLauncher.fontType
                                val item=CommonResourceItem2(this.context!!,fontItem)
                                item.setImportPending(true)
                                item.setPreviewOnly(false)
                                item.setOnImportAction{
                                    openFontSelector()
                                }
                                fonts2.add(0,item)
                            }
                            onFinish.doAction(fonts2)
                        }
                    }
                }
            }else{
                // Paused category: purchased font resources, loaded with forcerefresh and paged by
                // the loader.
                if(category == ResourceUtils.getStatePaused()){
                    GoodsManageLocator.getGoodsManage().loadPurchasedRes(forcerefresh,SearchLauncher.fontType, from, requestCount,
                        {list->ThreadPools.submitNonNetwork {  val resList = wrapAsItems(list)
                            resList.forEach {
                                // Purchased and type listings use reset and preview-only, unlike
                                // the local lists, which use finish and full items.
                                it.item.reset()
                                it.setPreviewOnly(true)
                                updateItemSelection(it)
                            }
                            ThreadPools.postOnMain {
                                onFinish.doAction(resList)
                            }
                        }
                        },onError
                    )
                }else if(category == ResourceUtils.getStateFailed()){
                    // Failed category: the font type listing, paged by the loader.
                    GoodsManageLocator.getGoodsManage().loadResListByType(
                        SearchLauncher.fontType,
                        forcerefresh, from, requestCount,
                        { list ->
                            ThreadPools.submitNonNetwork {
                                val resList=wrapAsItems(list)
                                resList.forEach{
                                    it.item.reset()
                                    it.setPreviewOnly(true)
                                    updateItemSelection(it)
                                }
                                ThreadPools.postOnMain {
                                    onFinish.doAction(resList)
                                }
                            }
                        },onError)
                }else if (category == ResourceUtils.getStateDownloading()){
                    // Downloading category: once fontCache is filled, pages are cut from it.
                    if(fontCache.size>0) {
                        ThreadPools.submitNonNetwork {
                            val list = wrapAsItems(ResListUtils.subList(fontCache, from, requestCount))
                            list.forEach {
                                it.item.finish()
                                it.setPreviewOnly(false)
                                updateItemSelection(it)
                            }
                            ThreadPools.postOnMain {
                                onFinish.doAction(list)
                            }
                        }
                    }else{
                        ThreadPools.submitNonNetwork {
                            // Builds the two default markers first, then the asset fonts. Example:
                            // with three asset fonts d holds five entries, and a page with from 0
                            // and count 4 gets default, defaultbold and two assets.
                            val d=loadAssetFonts()
                            val defaultFont= AECommonResource()
                            defaultFont.dataUri = DEFAULT_FONT
                            defaultFont.resType = SearchLauncher.fontType
                            defaultFont.resId=defaultFont.dataUri
                            d.add(0,defaultFont)
                            val boldDefaultFont= AECommonResource()
                            boldDefaultFont.dataUri = DEFAULT_FONT_B
                            boldDefaultFont.resType = SearchLauncher.fontType
                            boldDefaultFont.resId=boldDefaultFont.dataUri
                            d.add(1,boldDefaultFont)
                            val fonts = wrapAsItems(ResListUtils.subList(d, from, requestCount))
                            ThreadPools.postOnMain {
                                // fontCache is written only on the main thread, and the size check
                                // stops two overlapping first loads from adding d twice.
                                if(fontCache.size<=0){
                                    fontCache.addAll(d)
                                }
                                fonts.forEach {
                                    it.item.finish()
                                    it.setPreviewOnly(false)
                                    updateItemSelection(it)
                                }
                                ThreadPools.postOnMain {
                                    onFinish.doAction(fonts)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    fun isBuiltinFont(item:AECommonResource):Boolean{
        // Built-in status is decided by resId alone.
        return item.resId== DEFAULT_FONT || item.resId== DEFAULT_FONT_B
    }

    /**
     * Recursively lists the files under the fonts asset folder, and each asset-prefixed path
     * serves as both dataUri and resId.
     */
    fun loadAssetFonts():ArrayList<AECommonResource>{
        val list=ArrayList<String>()
        FileUtils.listAssetFilesRecursively("fonts",this.context,list)
        val rl=ArrayList<AECommonResource>(list.size)
        list.let {
            if(it.size>0){
                it.forEach {
                    val font=AECommonResource()
                    font.resType = SearchLauncher.fontType
                    font.dataUri = FileUtils.addAssetPrefix(it)
                    font.resId=font.dataUri
                    rl.add(font)
                }
            }
        }
        return rl
    }

    /**
     * Reads the app fonts dir, newest modified first; each resId is the file name without its
     * extension. Example: if a.ttf is older than b.otf, the result has resIds "b" and then "a".
     */
    fun loadLocalFonts():List<AECommonResource>{
        val list=FileUtils.listFilePaths(FileUtils.getFontsDir(this.context))
        list?.let {
            if(it.size>0){
                Collections.sort(it) { o1, o2 ->
                    val f1=File(o1).lastModified()
                    val f2=File(o2).lastModified()
                    // Comparing f2 with f1 reverses the natural order, which puts the newest file
                    // first.
                    f2.compareTo(f1)
                }
            }
        }
        val rl=ArrayList<AECommonResource>(list.size)
        list?.let {
            it.forEach {
                val font=AECommonResource()
                font.resType = SearchLauncher.fontType
                font.dataUri = it
                font.resId=FileUtils.getFileNameWithoutExt(it)
                rl.add(font)
            }
        }
        return rl
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Marks the current value once the view exists, then passes lastSelectFontPath.a a
        // ResultCallback whose onResult sends each new value to setSelectedFont.
        val rv=super.onCreateView(inflater, container, savedInstanceState)
        setSelectedFont(lastSelectFontPath.w())
        lastSelectFontPath.a(object: ResultCallback<String, String>{
            override fun onResult(old: String, value2: String) {
                setSelectedFont(value2)
            }
        })
        return rv
    }
}
