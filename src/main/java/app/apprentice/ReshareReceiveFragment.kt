/*
 * Receives shared resources over the local network and lists them as transfer tasks. In onCreate
 * it starts an upload HTTP server and a UDP broadcast that advertises two endpoints: one where a
 * peer posts a JSON item list, and one where it uploads files. A posted item list becomes pending
 * ShareTask rows. Each uploaded file goes through handleUpload and convertFile, which copy or
 * install it by extension, and the matching row is then marked downloaded. The tasks list backs
 * the adapter, and the shown code changes it only in callbacks posted to the main thread.
 */
package app.apprentice

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.elrirel.R
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.UDPPeerDiscovery
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import com.zhy.adapter.recyclerview.CommonAdapter
import app.picker.DialogHelper
import app.ui.ClipboardHelper
import app.ui.ToastUtils
import app.ui.binding.ReceiveResourceBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ImageTypeUtils
import app.util2.ListUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import app.async.TriFunction2
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.emoji.UploadHttpServer
import ads.AdViewManager
import callback.ResultCallback
import fragments.FragmentCallbacks
import layout.ui.resselector.ResourceFactory
import layout.aftereffects.ui.works.WorksFragment
import layout.user.ShareResDataItem
import java.io.File

class ReshareReceiveFragment : Fragment(), FragmentCallbacks {
    companion object {
        private const val TAG = "ReshareReceive"
    }

    /**
     * View binding, set in onCreateView. It is lateinit, so reading it before the view exists
     * throws.
     */
    lateinit var ff: ReceiveResourceBinding
    private lateinit var httpServer: UploadHttpServer
    private lateinit var udpPeerDiscovery: UDPPeerDiscovery
    lateinit var adapter: ShareItemAdapter
    /**
     * Backing list shared with ShareItemAdapter. Upload results are inserted at index 0, while
     * item-list entries are appended at the end.
     */
    val tasks = ArrayList<ShareTask>()
    private var bannerHelper: AdViewManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The server must exist before onCreateView, because init reads httpServer.getBaseUrl() to
        // show and copy the address.
        startHttpServerAndDiscovery()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ff = ReceiveResourceBinding.inflate(inflater, container, false)
        init()
        return ff.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server is stopped on the non-network pool, while discovery is stopped directly on
        // the calling thread.
        ThreadPools.submitNonNetwork {
            stopServer()
        }
        udpPeerDiscovery.stop()
    }

    override fun onPause() {
        super.onPause()
        // Discovery is only flagged as paused, not stopped, so onResume can clear the flag without
        // rebuilding it.
        udpPeerDiscovery.isPaused().set(true)
        AppLogger.error(TAG, "enter bk ground on receive")
    }

    override fun onResume() {
        super.onResume()
        udpPeerDiscovery.isPaused().set(false)
        AppLogger.error(TAG, "resume from bk ground on receive")
    }
    private fun init() {
        val root = ff.root
        initBannerAd(root)
        // The base URL is read once; the copy button and the address label both use this captured
        // value.
        val uploadUrl = httpServer.getBaseUrl()
        ff.copyIp.setOnClickListener { v -> onCopyLinkClicked(uploadUrl, v) }
        ff.name.text = getName()
        val format = context!!.getString(R.string.reshare_receive_url_frm)
        ff.serverIp.text = String.format(format, uploadUrl)
        ff.btnCancel.setOnClickListener { v -> onBackClicked(v) }
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        ff.itemList.layoutManager = linearLayoutManager
        adapter = ShareItemAdapter()
        ff.itemList.adapter = adapter
        ff.itemList.setHasFixedSize(true)
        ff.itemList.addItemDecoration(SpacingDecoration(0, AppUtils.scaleByDensity(5)))
        // Initial status text with a count of 0. insertOrReplaceTask later rewrites it using
        // tasks.size.
        ff.totalStatus.text = "0 " + activity!!.getString(R.string.received) + ", " + "WIFI: " + AppUtils.getWifiSsid(activity)
    }

    private fun onCopyLinkClicked(link: String, v: View?) {
        ClipboardHelper.copyText(context!!, link)
        ToastUtils.showShortToast(context, R.string.copytoclipboard)
    }

    private fun onBackClicked(v: View) {
        // With no pending tasks the screen closes at once; otherwise the user must confirm losing
        // the unfinished transfers.
        if (hasPendingItems() == false) {
            activity!!.supportFragmentManager.popBackStack()
            return
        }
        DialogHelper.showOkCancelDialog(
            context,
            context!!.getString(R.string.reshare_receive_exit_confirm_title),
            context!!.getString(R.string.reshare_receive_exit_confirm_content),
            ExitConfirmCallback(this)
        )
    }

    /**
     * Confirming pops the back stack; cancelling does nothing and leaves the screen open.
     */
    class ExitConfirmCallback(private val fragment: ReshareReceiveFragment) : DialogHelper.ConfirmCallback {
        override fun onConfirm() {
            fragment.activity!!.supportFragmentManager.popBackStack()
        }

        override fun onCancel() {
        }
    }

    /**
     * A task is pending (status 0) when addItems listed it from a peer's item list but no file has
     * been saved for it yet.
     */
    private fun hasPendingItems(): Boolean {
        return tasks.any { it.isPending }
    }


    private fun initBannerAd(view: View) {
        val bannerContainer = view.findViewById<FrameLayout>(R.id.bannerContainer)
        bannerHelper = AdViewManager()
        bannerHelper?.showAd(activity, bannerContainer!!)
    }

    private fun startHttpServerAndDiscovery() {
        httpServer = UploadHttpServer(context!!).apply {
            // A null path makes the handler return false. Otherwise missing names and parameters
            // are replaced with an empty string and an empty map before handleUpload runs.
            addFileHandler(TriFunction2 { fullPath, fileName, paras ->
                if (fullPath == null) {
                    return@TriFunction2 false
                }
                return@TriFunction2 handleUpload(
                    fullPath,
                    fileName ?: "",
                    paras ?: HashMap()
                )
            })
        }
        // The server is started on the non-network pool, off the main thread.
        ThreadPools.submitNonNetwork { startServer() }

        // Handler for the item-list endpoint. The body is parsed as a JSON array of
        // ShareResDataItem. A null body or a null parse result is dropped. addItems is posted to
        // main because it changes tasks and notifies the adapter.
        httpServer.registerPostHandler("itemlist", object : ResultCallback<String, Map<String, List<String>>> {
            override fun onResult(jsObj: String?, arg1: Map<String, List<String>>?) {
                if (jsObj == null) {
                    AppLogger.error(TAG, "itemlist json obj is null")
                    return
                }
                val itemList =
                    ObjectSerializer.fromJsonType<ArrayList<ShareResDataItem>>(
                        jsObj,
                        ShareItemListTypeToken().type
                    )
                if (itemList != null) {
                    ThreadPools.postOnMain {
                        addItems(itemList)
                    }
                }
            }

        })

        udpPeerDiscovery = UDPPeerDiscovery(
            context!!, getName(),
            buildPearServices()
        )
        udpPeerDiscovery.startBroadcast()
    }

    /**
     * Builds the two services advertised over UDP: "post_itemlist" maps to the base URL plus
     * "itemlist", and "uploadfile" maps to the base URL plus "uploadfiles". The path is appended
     * with no separator, so for a base ending in a slash the item-list URL is that base followed
     * by itemlist.
     */
    private fun buildPearServices(): java.util.ArrayList<UDPPeerDiscovery.PearService> {
        val service = UDPPeerDiscovery.PearService("post_itemlist", "${httpServer.getBaseUrl()}itemlist")
        val list = java.util.ArrayList<UDPPeerDiscovery.PearService>(1)
        list.add(service)
        list.add(
            UDPPeerDiscovery.PearService(
                "uploadfile", "${httpServer.getBaseUrl()}uploadfiles"
            )
        )
        return list;
    }

    /**
     * These TypeToken subclasses keep the generic element type at runtime, so Gson can build
     * ShareResDataItem objects instead of untyped maps.
     */
    class ShareItemTypeToken(): TypeToken<ShareResDataItem>()
    class ShareItemListTypeToken(): TypeToken<ArrayList<ShareResDataItem>>()

    /**
     * Uses the user's nickname, falling back to the device id. The !! throws if both are null.
     */
    private fun getName(): String {
        val info = EmojiDataLayer.getInstance().getUserInfo()
        return (info?.nickName ?: AppUtils.getDeviceId2(context))!!
    }

    /**
     * Routes a received file by its extension and returns the saved path, or null when nothing was
     * saved. The checks run in this order: svg, effect package, teff, font, project, image, video.
     * The first match wins. A row update is queued only when ownerId is non-empty.
     */
    private fun convertFile(
        fullPath: String,
        fileName: String,
        ownerId: String?,
        item: ShareResDataItem?,
    ): String? {
        val ext = FileUtils.getExtension(fileName)
        if (TextUtils.isEmpty(ext)) {
            return null
        }
        if ("svg" == ext) {
            // joinFilePath gives a fixed path, so two uploads with the same name target the same
            // file. Images and videos use uniqueFilePath instead.
            var dst = FileUtils.joinFilePath(FileUtils.getSvgsDir(), fileName)
            FileUtils.copyFile(fullPath, dst)
            if (FileUtils.isReadableFile(dst)) {
                if (ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                    queueResourceTask(dst, ownerId, ResourceDirectories.svgDir, item)
                }
                return dst
            } else {
                return null
            }
        }
        if (ResourceFactory.isH1effExt(ext)) {
            var dst = FileUtils.joinFilePath(FileUtils.getEffectsDir(), fileName)
            FileUtils.copyFile(fullPath, dst)
            if (FileUtils.isReadableFile(dst)) {
                if (ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                    queueResourceTask(dst, ownerId, ResourceDirectories.effectDir, item)
                }
                // Besides being copied, an effect package is parsed from its zip and registered in
                // the goods manager's effect resource list. The completion callback is empty.
                val effRes = ResourceFactory.createFromZip(dst)
                val effBaseTag = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.effectType)
                GoodsManageLocator.getGoodsManage().addCommonResToList(effBaseTag, effRes, {
                  })
                return dst
            } else {
                return null
            }
        }
        if ("teff" == ext) {
            var dst = FileUtils.joinFilePath(FileUtils.getTransitionsDir(), fileName)
            FileUtils.copyFile(fullPath, dst)
            if (FileUtils.isReadableFile(dst)) {
                if (ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                    // Transitions are filed under the effect category, the same as effect
                    // packages.
                    queueResourceTask(dst, ownerId, ResourceDirectories.effectDir, item)
                }
            } else {
                return null
            }
            return dst
        }
        if (FontManager.isSupportedExtension(ext)) {
            // The font installer may choose its own file name. That returned name becomes both the
            // task's save path and this method's result.
            val newFileName = FontManager.installFont(context, fullPath, fileName)
            if (TextUtils.isEmpty(newFileName) == false && ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                queueResourceTask(newFileName!!, ownerId, ResourceDirectories.fontDir, item)
            }
            return newFileName
        }
        // For a project, if the workspace directory named after ownerId already exists and has
        // files, the existing row is marked saved and null is returned without reinstalling.
        // Otherwise installProject's result is returned.
        if (WorksFragment.isHaeExtension(ext)) {
            if (TextUtils.isEmpty(ownerId) == false) {
                val sysMainDir = FileUtils.joinPath(FileUtils.getWorkspaceRootDir(), ownerId!!, false)
                if (FileUtils.isDirectoryPath(sysMainDir) && FileUtils.hasFiles(sysMainDir)) {
                    if (TextUtils.isEmpty(ownerId) == false) {
                        queueResourceTask(sysMainDir, ownerId!!, ResourceDirectories.aeProjectDir, item)
                    }
                    return null
                }
            }
            return WorksFragment.installProject(context, fullPath, ownerId, false, true)
        }
        if (ImageTypeUtils.isImageFile(fileName)) {
            // uniqueFilePath keeps an earlier picture with the same name from being overwritten.
            // The copy is then added to the gallery.
            var dst = FileUtils.uniqueFilePath(FileUtils.getPicturesDir(), fileName)
            FileUtils.copyFile(fullPath, dst)
            if (ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                queueResourceTask(dst, ownerId, ResourceDirectories.imageDir, item)
            }
            FileUtils.addFileToGallery(dst, context)
            return dst;
        }
        if (ImageTypeUtils.isVideoFile(fileName)) {
            var dst = FileUtils.uniqueFilePath(FileUtils.getMoviesDir(), fileName)
            FileUtils.copyFile(fullPath, dst)
            if (ownerId != null && TextUtils.isEmpty(ownerId) == false) {
                queueResourceTask(dst, ownerId, ResourceDirectories.videoDir, item)
            }
            FileUtils.addFileToGallery(dst, context)
            return dst;
        }
        AppLogger.error(TAG, "not support filetype:"+fileName)
        return null
    }

    /**
     * The row update changes tasks and the adapter, so it is posted to the UI thread instead of
     * running on the caller's thread.
     */
    private fun queueResourceTask(dst: String, ownerId: String, categoryId: String, item: ShareResDataItem?) {
        ThreadPools.runOnUiThread {
            updateTaskOnSaved(dst, item, ownerId, categoryId)
        }
    }

    private fun updateTaskOnSaved(
        dst: String,
        item: ShareResDataItem?,
        ownerId: String,
        categoryId: String,
    ) {
        // A row matches only when its item id equals ownerId and its type equals the category id.
        // A listed item is therefore found only if its type string equals the ResourceDirectories
        // value used here.
        val exItem = tasks.find {
            it.item.id == ownerId && it.item.type == categoryId
        }
        if (exItem != null) {
            exItem.localSavePath = dst
            exItem.markDownloaded()
            refreshTaskItem(exItem)
        } else {
            item?.let {
                val shareItem = ShareTask(it)
                shareItem.markDownloaded()
                shareItem.localSavePath = dst
                tasks.add(0, shareItem)
                adapter.notifyItemInserted(0)
            }
        }
    }

    private fun refreshTaskItem(item: ShareTask) {
        val index = tasks.indexOf(item)
        if (index >= 0) {
            adapter.notifyItemChanged(index)
        }
    }

    private fun startServer() {
        httpServer.start()
    }

    private fun stopServer() {
        httpServer.stop()
    }

    /**
     * Merges a freshly posted item list into tasks. Example: tasks hold A (downloaded) and B
     * (pending), and [C] arrives. B is removed because it is absent from the list and not
     * downloaded, A stays, and C is appended as pending.
     */
    private fun addItems(items: List<ShareResDataItem?>) {
        val tempAppList = ArrayList<ShareTask>(items.size)
        items.forEach {
            if (it != null) {
                tempAppList.add(ShareTask(it))
            }
        }
        val sizeBeforeRemove = tasks.size
        ListUtils.removeWhere(tasks) {
            isNewItem(tempAppList, it)
        }
        // A removal alone counts as a change, so the full refresh also runs when nothing new was
        // appended.
        var added = tasks.size != sizeBeforeRemove
        tempAppList.forEach {
            val exItem = tasks.find { tempItem ->
                tempItem.key == it.key
            }
            if (exItem == null) {
                it.markPending()
                tasks.add(it)
                added = true
            }
        }
        if (added) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun isNewItem(tempAppList: ArrayList<ShareTask>, item: ShareTask): Boolean {
        val targetItem = tempAppList.find {
            it.key == item.key
        }
        return targetItem == null && item.isDownloaded == false
    }

    // Handles a file received by the upload server; returns whether its type is supported.
    private fun handleUpload(path: String, name: String, data: Map<String, List<String>>): Boolean {
        // The form field "id" gives the owner id. The "item" field holds the item's JSON; a parse
        // failure is logged and treated the same as no metadata.
        var ownerId = data["id"]?.firstOrNull()
        ownerId?.let { AppLogger.error(TAG, "id:$it") }
        var shareItem =
            data["item"]?.firstOrNull()?.let {
                try {
                    ObjectSerializer.fromJsonType<ShareResDataItem>(
                        it,
                        ShareItemTypeToken().type
                    )
                } catch (e: Exception) {
                    AppLogger.logException(TAG, e)
                    null
                }
            }
        // uploadFileName drops any directory part of the client-supplied name. If it rejects the
        // name, convertFile is skipped and no task is created.
        val workingFile = uploadFileName(name)?.let { convertFile(path, it, ownerId, shareItem) }
        if (workingFile != null) {
            val workingFileObj = File(workingFile)
            val isDir = workingFileObj.isDirectory
            // For a directory result, the size is the folder total and a missing owner id becomes
            // the directory name. For a file, the owner id becomes the file name without its
            // extension.
            val fileSize = if (isDir) {
                if (ownerId == null) {
                    ownerId = FileUtils.getDirName(workingFile)
                }
                FileUtils.getFolderSize(workingFileObj)
            } else {
                if (ownerId == null) {
                    ownerId = FileUtils.getFileNameWithoutExtension(workingFile)
                }
                FileUtils.getAvailableSize(workingFile)
            }
            // Without uploaded metadata, an item is built from the file name, and its type is set
            // from the extension.
            if (shareItem == null) {
                shareItem = ShareResDataItem(
                    ownerId!!,
                    FileUtils.getFileNameWithoutExtension(name),
                    name,
                    fileSize,
                    path
                )
                val ext = FileUtils.getExtension(name)
                shareItem.setTypeByFileExt(ext)
            }
            // insertOrReplaceTask matches on id plus type, so this downloaded task replaces a
            // pending row from the item list that has the same key.
            val shareTask = ShareTask(shareItem)
            shareTask.markDownloaded()
            ThreadPools.postOnMain {
                insertOrReplaceTask(shareTask)
            }
        }
        // The result depends only on the name's extension, not on whether convertFile produced a
        // file.
        return isSupportedFile(name)
    }

    /**
     * Keeps only the last path component. For example, "uploads/pic.png" gives "pic.png", while an
     * empty name, "." or ".." gives null.
     */
    private fun uploadFileName(name: String): String? {
        val baseName = File(name).name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") null else baseName
    }

    /**
     * Accepted types are svg, project, font, image and video files, plus the teff and heff
     * extensions.
     */
    private fun isSupportedFile(path: String): Boolean {
        val ext = FileUtils.getExtension(path)
        if (ext == "svg") {
            return true
        }
        if (WorksFragment.isHaeExtension(ext)) {
            return true
        }
        if (FontManager.isSupportedExtension(ext)) {
            return true
        }
        return ImageTypeUtils.isImageFile(path)
                || ImageTypeUtils.isVideoFile(path)
                || ext == "teff"
                || ext == "heff"
    }

    /**
     * A new key is inserted at idx (top by default) and scrolled to. An existing key is replaced
     * in place so its row position does not change.
     */
    private fun insertOrReplaceTask(sw: ShareTask, idx: Int = 0) {
        val hc = tasks.find {
            it.key == sw.key
        }
        if (hc == null) {
            tasks.add(idx, sw)
            adapter.notifyItemInserted(idx)
            ff.itemList.scrollToPosition(idx)
        } else {
            val i = tasks.indexOf(hc)
            tasks[i] = sw
            adapter.notifyItemChanged(i)
            ff.itemList.scrollToPosition(i)
        }
        // The count uses tasks.size, so pending rows are included. For example, two downloaded
        // rows and one pending row show "3".
        ff?.totalStatus?.text = tasks.size.toString() + " " + activity!!.getString(R.string.received) + ", " + "WIFI: " + AppUtils.getWifiSsid(activity)
    }

    private fun onTasksChanged() {

    }

    // status: 0 pending, 2 downloaded, -1 error
    inner class ShareTask(
        val item: ShareResDataItem,
        @Volatile
        private var status: Int = 0,
        var localSavePath: String = ""
    ) {
        /**
         * Concatenates id and type with no separator. For example, id "12" and type "font" give
         * "12font".
         */
        val key: String
            get() {
                return item.id + item.type
            }
        val isError: Boolean
            get() {
                return status == -1
            }

        val isDownloaded: Boolean
            get() {
                return status == 2
            }

        val isPending: Boolean
            get() {
                return status == 0
            }

        fun markDownloaded() {
            status = 2
            onTasksChanged()
        }

        fun markPending() {
            status = 0
        }
    }

    private fun onTaskClicked(t: ShareTask) {
    }

    /**
     * The adapter is built on the same tasks list, so every change to tasks must be followed by a
     * notify call to keep the rows in step.
     */
    inner class ShareItemAdapter : CommonAdapter<ShareTask>(context, R.layout.item_with_progress, tasks) {
        override fun convert(holder: CommonViewHolder, t: ShareTask, position: Int) {
            holder.setText2(R.id.Title, t.item.fileName)
            val filesize = FileUtils.formatFileSize(t.item.fileSize)
            holder.setText2(R.id.subtitle, t.item.getTypeShowName(context!!) + " " + filesize)
            val status = R.id.status
            // The colour is reset to white before the status is chosen, because recycled rows may
            // still be red from an error row.
            holder.setTextColor2(status, Color.WHITE)
            if (t.isDownloaded) {
                holder.setText2(status, context!!.getString(R.string.reshare_downloaded))
                holder.setVisible(R.id.progressBar2, false)
            } else {
                if (t.isPending) {
                    holder.setText2(status, context!!.getString(R.string.reshare_pending))
                    holder.setVisible(R.id.progressBar2, false)
                } else {
                    if (t.isError) {
                        holder.setTextColor2(status, Color.RED)
                        holder.setText2(status, context!!.getString(R.string.reshare_error))
                        holder.setVisible(R.id.progressBar2, false)
                    }
                }
            }

            holder.rootView.setOnClickListener {
                onTaskClicked(t)
            }
        }
    }
}
