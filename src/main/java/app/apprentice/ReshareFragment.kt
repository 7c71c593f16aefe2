/*
 * Lets the user choose nearby devices found by UDP peer discovery and queue fonts, images, videos
 * and packed project works to send to them. Picked files become SendItem entries in sendItems,
 * which also backs the send list adapter. A background thread wakes every five seconds, copies the
 * selected devices and queued items, and uploads each item to each device's "uploadfile" service.
 * Each item key that reaches a device is recorded per device id in sentRecords, so that pair is
 * not sent again. Main-thread UI code and the upload thread share sendItems, selectedDevices and
 * sentRecords; view updates are posted back to the main thread, and the cancelled flag set in
 * onDestroy stops the background loops.
 */
package app.apprentice

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.mode.CacheManager
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.network.UDPPeerDiscovery
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import com.zhy.adapter.recyclerview.CommonAdapter
import app.apprentice.ResourceDirectories
import app.async.HideListener
import app.callback.ActionCallback
import fragments.FragmentCallbacks
import app.picker.DialogHelper
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.album.ImagePicker
import app.ui.ToastUtils
import app.ui.binding.SendResourceBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import ads.AdViewManager
import layout.aftereffects.ui.works.AllWorksSettings
import layout.aftereffects.ui.works.WorkItem2
import layout.aftereffects.ui.works.WorksFragment
import layout.user.ShareResDataItem
import ui.viewstack.ListDiffer
import java.util.Collections
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * fragContainerId is the container the media and works pickers are shown in on top of this
 * fragment.
 */
class ReshareFragment(private val  fragContainerId:Int) : Fragment(), FragmentCallbacks {
    companion object {
        private const val TAG = "Reshare"
    }


    /**
     * Set once in onDestroy; the upload loop, the works-enqueue worker and the works enumeration
     * callback check it and stop early.
     */
    private val cancelled =  AtomicBoolean(false)

    private var bannerHelper : AdViewManager? = null

    /**
     * Backing list of DeviceListAdapter; it is changed only by updateDevices on the main thread.
     */
    private val devices = ArrayList<UDPPeerDiscovery.PearItem>()

    lateinit var binding: SendResourceBinding
    lateinit var devAdapter: DeviceListAdapter

    /**
     * Synchronized because row clicks change it on the main thread while the upload thread copies
     * and searches it. Removing a device from devices does not remove it from this list.
     */
    private val selectedDevices: MutableList<UDPPeerDiscovery.PearItem> =
        Collections.synchronizedList(mutableListOf<UDPPeerDiscovery.PearItem>())

    lateinit var peerDiscovery: UDPPeerDiscovery

    /**
     * An item is skipped once retryCount exceeds 20, and retryCount grows on every failed upload
     * to any device. So an item gets at most 21 failed attempts: counts 0 through 20 are tried,
     * and at 21 it is skipped.
     */
    private val maxRetries = 20

    private lateinit var sendListAdapter: SendListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = SendResourceBinding.inflate(inflater, container, false)
        init()
        return binding.root
    }

    /**
     * The upload thread sees the flag only at its next check, which may come after its current
     * upload or its five-second sleep. stopBroadcast needs peerDiscovery, which is set only in
     * onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelled.set(true)
        stopBroadcast()
    }

    /**
     * Copy-on-write, so the upload thread can iterate snapshots while the main thread inserts or
     * clears. SendListAdapter is built over this same list, so list indices are adapter positions.
     */
    private val sendItems = CopyOnWriteArrayList<SendItem>()
    /**
     * Runs after binding is inflated. Discovery results are posted to the main thread, and
     * initSendList starts the upload thread last, after the adapters it refreshes exist.
     */
    private fun init() {
        binding.btnBack.setOnClickListener {
            confirmAndExit()
        }

        val rootView = binding.root
        initBanner(rootView)
        initPeerDiscovery()
        initDeviceList()
        initSendList()
        initClickListeners()
    }
    /**
     * Leaves at once when every selected device already has every queued item. Otherwise it asks
     * first, and cancelling the dialog keeps the fragment open.
     */
    private fun confirmAndExit() {
        if (!hasUnsentItems()) {
            activity!!.supportFragmentManager.popBackStack()
            return
        }
        val dialogTitle = context!!.getString(R.string.reshare_send_exit_confirm_title)
        val msg = context!!.getString(R.string.reshare_send_exit_confirm_content)
        DialogHelper.showOkCancelDialog(context,dialogTitle, msg, object : DialogHelper.ConfirmCallback {
            override fun onConfirm() {
                activity!!.supportFragmentManager.popBackStack()
            }

            override fun onCancel() {

            }
        })
    }

    /**
     * Returns true as soon as some selected device has no record of some queued item's key.
     * Example: items A and B, devices 1 and 2, and only A sent to both: B is missing for device 1,
     * so the result is true. With no devices selected or an empty queue, the result is false.
     */
    fun hasUnsentItems(): Boolean {

        for (device in selectedDevices) {
            for (item in sendItems) {
                val sent = sentRecords[device.id]
                if (sent == null || !sent.contains(item.getKey())) {
                    return true
                }
            }
        }
        return false
    }

    fun initBanner(view: View) {
        val adContainer = view.findViewById<FrameLayout>(R.id.bannerContainer)


        bannerHelper = AdViewManager()
        bannerHelper!!.showAd(activity, adContainer)

    }


    fun initClickListeners() {
        binding.btnAllWorks.setOnClickListener {
            showWorksPicker()
        }
        binding.btnPickWorks.setOnClickListener {
            pickWorks()
        }
        binding.btnPickMedia.setOnClickListener {
            pickMedia()
        }
        binding.btnPickFonts.setOnClickListener {
            pickFonts()
        }
        binding.btnClear.setOnClickListener {
            clearSendItems()
        }
    }

    /**
     * Device chips scroll horizontally with 5 density-scaled pixels between them.
     */
    fun initDeviceList() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        binding.deviceList.layoutManager = layoutManager

        devAdapter = DeviceListAdapter()
        binding.deviceList.adapter = devAdapter
        binding.deviceList.addItemDecoration(SpacingDecoration(AppUtils.scaleByDensity(5),0))
    }

    /**
     * The advertised name is the user's nickname, or the device id when there is no user info or
     * nickname.
     */
    fun initPeerDiscovery() {

        val context  = requireContext()

        val userinfo  = EmojiDataLayer.getInstance().userInfo

        var nickname = userinfo?.nickName
        if (nickname==null){
            nickname = AppUtils.getDeviceId2(context)
        }
        peerDiscovery = UDPPeerDiscovery(context, nickname)

        // 启动接收
        peerDiscovery.startReceiving()

        // 添加设备发现监听器
        peerDiscovery.addListener(object : ActionCallback<List<UDPPeerDiscovery.PearItem>> {
            override fun doAction(value: List<UDPPeerDiscovery.PearItem>) {
                // Peers are announced on the discovery's worker threads; the list is a view.
                ThreadPools.postOnMain { updateDevices(value) }
            }
        })
    }


    fun initSendList() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        binding.sendList.layoutManager = layoutManager

        // The label starts at 0; updateSendCount later rewrites it with the queue size.
        binding.sentCountText.text =  "0 " + getString(R.string.sent)  +", WIFI:" + AppUtils.getWifiSsid(activity)

        sendListAdapter = SendListAdapter()
        binding.sendList.adapter = sendListAdapter

        binding.sendList.addItemDecoration(SpacingDecoration(0, AppUtils.scaleByDensity(5)))
        startUploadThread()
    }


    // 处理上传逻辑
    fun startUploadThread() {

        // Each pass works on copies of the device and item lists, so list changes during a pass do
        // not disturb it. Each item and device pair is sent at most once, and only while the
        // device is still selected and has an upload service. Between passes, and whenever nothing
        // is selected or queued, the thread sleeps five seconds.
        val uploadThread = Thread {
            while (!cancelled.get()) {
                try {
                    val activeDeviceIds = ArrayList(selectedDevices).toMutableList()
                    val sendItemsCopy = ArrayList(sendItems).toMutableList()

                    // 如果没有选择设备或没有文件要发送，等待
                    if (activeDeviceIds.size<1 || sendItems.size<1) {
                        Thread.sleep(5000)
                        continue
                    }

                    // 为每个文件查找接收端地址并上传
                    for (item in sendItemsCopy) {
                        if (cancelled.get()) break
                        if (item.retryCount > maxRetries) continue
                        // Items removed from the live list since the copy, for example by
                        // clearSendItems, are not uploaded.
                        if (!sendItems.contains(item)){
                            continue
                        }
                        for (devItem in activeDeviceIds) {

                            // Re-checks against the live selection by id, so a device deselected
                            // during this pass is skipped for the remaining items.
                            val filtered = synchronized(selectedDevices) {
                                selectedDevices.firstOrNull{  pearItem->
                                    pearItem.id == devItem.id
                                }
                            }
                            if (filtered!=null){
                                if (cancelled.get()) break
                                // Each device id gets its own synchronized set of sent keys,
                                // created on first use.
                                var set =  sentRecords.getOrPut(devItem.id){
                                    Collections.synchronizedSet(HashSet<String>())
                                }


                                val slient = item.getKey()
                                if (set.contains(slient)) {
                                    continue
                                }
                                try {
                                    // 从设备服务中找到文件接收服务
                                    val uploadServiceInfo = getUploadServiceInfo(devItem)
                                    if (uploadServiceInfo != null) {
                                        // markSending sets status 1, so the list shows the item
                                        // as sending during the upload.
                                        item.markSending()

                                        ThreadPools.postOnMain{
                                            refreshItem(item)
                                        }
                                        // 在子线程中进行上传操作
                                        val uploadResult = item.upload(uploadServiceInfo)
                                        if (uploadResult) {
                                            set.add(slient)
                                            item.markDone()
                                        }
                                        else {
                                            item.markFailed()
                                            item.retryCount++
                                        }
                                        ThreadPools.postOnMain{
                                            refreshItem(item)
                                        }
                                    }

                                } catch (e: Exception) {
                                    AppLogger.error(TAG,"failed to send:" + slient +" to device:" + devItem)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.error(TAG,"exception on upload thread")
                    AppLogger.error(TAG,e)
                }

                if (cancelled.get()) break

                // 等待 5 秒钟
                Thread.sleep(5000)
            }
        }
        uploadThread.start()
    }

    // 获取设备的文件接收服务信息
    fun getUploadServiceInfo(pearItem: UDPPeerDiscovery.PearItem): String?{
        // The first service named "uploadfile" supplies the string later passed to upload as its
        // URL. Returns null when the device advertises no such service.
        val filtered = pearItem.services.firstOrNull{ serviceItem->
            serviceItem.serviceName == "uploadfile"
        }
        if (filtered!=null){
            return filtered.serviceInfo
        }
        return null
    }

    fun stopBroadcast() {
        peerDiscovery.stop()
    }

    /**
     * Each path is both the item id and the local file. A path already queued (same id) is
     * skipped, and fonts are typed with the font directory. pickFonts calls this once per found
     * font with a one-element list.
     */
    fun addFiles(fonts: List<String>) {

        val itemList = ArrayList<LocalFileItem>()
        for (fontPath in fonts) {

            val filtered = sendItems.none{ item->
                item.item.id == fontPath
            }

            if (filtered) {
                val displayName = FileUtils.getFileNameFromPath(fontPath)
                val tile = FileUtils.getFileNameWithoutExtension(displayName)
                val availableSize = FileUtils.getAvailableSize(fontPath)
                val item2  = ShareResDataItem(fontPath,tile,displayName,availableSize,ResourceDirectories.fontDir)

                val sendItem = LocalFileItem(item2)
                sendItem.addLocalPath(fontPath)
                itemList.add(sendItem)
            }
        }

        if (itemList.size>0) {
            insertNewItems(itemList)
        }
        updateSendCount()
    }




    /**
     * Same de-duplication by path as addFiles. Only isImage == true makes an image item; false or
     * null makes it a video item.
     */
    fun addMediaItems( items: List<ItemIsStringOrVideo>) {
        val itemList = ArrayList<LocalFileItem>()
        for (item in items) {
            val fontPath = item.getmUrl();
            val filtered = sendItems.none{ item->
                item.item.id == fontPath
            }
            if (filtered) {
                val displayName = FileUtils.getFileNameFromPath(fontPath)
                val tile = FileUtils.getFileNameWithoutExtension(displayName)
                val availableSize = FileUtils.getAvailableSize(fontPath)
                val item2  = ShareResDataItem(fontPath,tile,displayName,availableSize)
                if (item.isImage == true) {
                    item2.type = ResourceDirectories.imageDir
                } else {
                    item2.type = ResourceDirectories.videoDir
                }
                val sendItem = LocalFileItem(item2)
                sendItem.addLocalPath(fontPath)
                itemList.add(sendItem)
            }
        }
        if (itemList.size>0) {
            insertNewItems(itemList)
        }
        updateSendCount()
    }

    /**
     * idx is the position of the first queued item whose files are not all readable. Both branches
     * insert the batch at the top and scroll there. When the head item is the unready one (idx 0),
     * a batch of more than one redraws the whole list instead of a range insert.
     */
    fun insertNewItems(added:List<SendItem>){

        // 找到第一个未完成的索引
        val idx = ListUtils.indexOfFirst( sendItems) { item ->
            !item.isReady()
        }

        if (idx == 0) {
            sendItems.addAll(0, added)
            if (added.size > 1) {
                sendListAdapter.notifyDataSetChanged()
            }
            else {
                sendListAdapter.notifyItemInserted(0)
            }
            binding.sendList.scrollToPosition(0)
        } else {
            sendItems.addAll(0, added)
            sendListAdapter.notifyItemRangeInserted(0, added.size)
            binding.sendList.scrollToPosition(0)
        }

        notifyListChanged()
    }


    /**
     * Used for works arriving one at a time from enqueueWorks on the main thread.
     */
    fun insertItem(item:SendItem){
        sendItems.add(0, item)
        sendListAdapter.notifyItemInserted(0)
        binding.sendList.scrollToPosition(0)

        if (selectedDevices.size>0) {
            notifyListChanged()
        }
    }

    // 添加新的发送项
    fun createSendItem(workItem: WorkItem2,
        haepath:String) : SendItem?{

        // The work id becomes the item id, and the title serves as both name and title. The size
        // is measured from work_dir, while the file sent is the packed path from resolveWorkPath.
        // The result is never null.
        val name = workItem.title
        val id = workItem.workId
        val aeExt = ResourceDirectories.aeProjectDir
        val title = workItem.title
        val availableSize = FileUtils.getPathSize(workItem.work_dir)
        val item =
            ShareResDataItem(id, title,
                name, availableSize, aeExt)

        // 创建SendItem，使用AEProject类型
        val sendItem = LocalFileItem(item)
        sendItem.addLocalPath(haepath)
        return sendItem
    }


    // 清空发送项
    fun clearSendItems() {
        // The items' cancel methods are called, but their entries in sentRecords are kept.
        // Re-adding the same file later will not resend it to a device that already got it.
        for (item in sendItems) {
            item.cancel()
        }
        sendItems.clear()
        sendListAdapter.notifyDataSetChanged()
        updateSendCount()
    }

    // 发送项点击事件
    fun onSendItemTapped(t: SendItem) {
        // 点击发送项时可以显示更多信息或进行其他操作
        // 这里可以添加查看详情的功能
    }

    // 发送项适配器
    inner class SendListAdapter: CommonAdapter<SendItem>(context!!,
        R.layout.item_with_progress, sendItems) {
        /**
         * Rows are recycled, so the status colour is reset to white before failed items turn it
         * red. The row's ProgressBar is stored on the item so setProgress2 can update it directly.
         */
        override fun convert(holder: CommonViewHolder, t: SendItem, position: Int) {
            val titleId = R.id.Title
            holder.setText2(titleId, t.item.fileName)

            val sizeText = FileUtils.formatFileSize(t.item.fileSize)
            val subtitle = R.id.subtitle
            holder.setText2(subtitle,t.item.getTypeShowName(this@ReshareFragment.context!!)+ " " + sizeText)

            val statusId = R.id.status
            holder.setTextColor2(statusId,Color.WHITE)

            val progressId = R.id.progressBar2
            t.progressBar = holder.getView<ProgressBar>(progressId)
            if (t.isDownloaded()) {//downloaded
                holder.setText2(statusId, this@ReshareFragment.context!!.getString(R.string.reshare_downloaded))
                holder.setVisible(progressId,false)
            } else if (t.isPending()) {
                holder.setText2(statusId, this@ReshareFragment.context!!.getString(R.string.reshare_pending))
                holder.setVisible(progressId,false)
            } else if (t.isSending()) {
                holder.setText2(statusId, this@ReshareFragment.context!!.getString(R.string.reshare_sending))
                holder.setVisible(progressId,true)
                holder.getView<ProgressBar>(progressId).progress = t.progress
            } else if (t.isFailed()){
                holder.setTextColor2(statusId,Color.RED)
                holder.setText2(statusId, this@ReshareFragment.context!!.getString(R.string.reshare_error))
                holder.setVisible(progressId,false)
            }

            val v = holder.rootView

            v.setOnClickListener {
                onSendItemTapped(t)
            }
        }
    }

    /**
     * Used by ListDiffer in updateDevices to match old and new device entries by id alone.
     */
    class PearItemIdComparator :  Comparator<UDPPeerDiscovery.PearItem> {
        override fun compare(o1 : UDPPeerDiscovery.PearItem , o2 : UDPPeerDiscovery.PearItem ) : Int{
            return o1.id.compareTo(o2.id)
        }
    }

    /**
     * Status values are 0 pending, 1 sending, 2 done and -1 failed. markSending writes 1.
     */
    open inner class SendItem(val item: ShareResDataItem) {

        /**
         * Only the view bound most recently for this item is kept here.
         */
        var progressBar :ProgressBar? = null
        /**
         * Counts failed uploads to any device; the upload thread stops trying the item once this
         * exceeds maxRetries.
         */
        var retryCount = 0 // 记录重试次数
        // 0=non-start 1=sending 2=finished -1=failed
        private var status  = 0
        var progress = 0

        /**
         * Project works get an "aeproject" prefix, so a work and a plain file with the same id
         * produce different keys in sentRecords.
         */
        fun getKey(): String {
            return if (item.isAEProject()) {
                "aeproject" + item.id
            } else {
                item.id
            }
        }

        open fun isReady() : Boolean{
            return true
        }

        open fun cancel() {

        }

        open fun upload(url: String) : Boolean{
            return false
        }

        fun isFailed(): Boolean {
            return status == -1
        }

        fun isDownloaded(): Boolean {
            return status == 2
        }

        fun isPending(): Boolean {
            return status == 0
        }

        fun isSending(): Boolean {
            return status == 1
        }

        fun markFailed() {
            status = -1
        }

        fun markDone() {
            status = 2
        }

        fun markSending(){
            status = 1
            setProgress2(0)
        }

        /**
         * Only a changed value does anything. markSending's call with 0 therefore has no effect
         * when progress is already 0. updateSendCount posts to the UI thread, so this may be
         * called from the upload thread.
         */
        fun setProgress2(value:Int){

            if (value != progress) {
                progress = value
                updateSendCount()
                progressBar?.progress = value
            }
        }
    }

    /**
     * localPaths holds each path once. isReady is true only when every path is a readable file,
     * including when the list is empty.
     */
    open inner class LocalFileItem(item:ShareResDataItem) : SendItem(item) {
        val localPaths = ArrayList<String>()

        fun addLocalPath(localpath:String){
            if (localPaths.contains(localpath) ==false) {
                localPaths.add(localpath)
            }
        }

        override fun isReady() : Boolean{
            for(path in localPaths) {
                if (FileUtils.isReadableFile(path) == false) {
                    return false
                }
            }
            return true
        }

        /**
         * Sends the item id and its JSON form as parameters together with all local files. The
         * boolean result decides markDone or markFailed in the upload loop.
         */
        override fun upload(url: String) : Boolean{

            val params = HashMap<String, String>()
            params["id"] = item.id
            params["item"] = ObjectSerializer.toJson3(item)
            return  HttpManage.getInstance().uploadFiles(url,params, localPaths);
        }
    }


    /**
     * Maps device id to the set of item keys already delivered to it. Entries are added only by
     * the upload thread and are never removed.
     */
    private val sentRecords: MutableMap<String, MutableSet<String>> =
        Collections.synchronizedMap(hashMapOf())


    /**
     * Set while the works are being enumerated and cleared by the finish callback passed to
     * enqueueWorks. It stops repeated taps from starting a second scan.
     */
    private val worksLoading = AtomicBoolean(false)
    /**
     * Caches the enumerated works, so later taps re-enqueue them without scanning again.
     * enqueueWorks skips any work already queued.
     */
    private val pendingWorks = ArrayList<WorkItem2>()
    /**
     * Maps work id to packed project path; used by resolveWorkPath.
     */
    private val workPaths = Hashtable<String,String>()

    /**
     * Unlike the other pickers, it does not require a selected device. Enumeration runs off the
     * main thread over the workspace root and directory, and results come back on the main thread.
     * If the fragment was destroyed by then, it returns without clearing worksLoading.
     */
    fun showWorksPicker() {
        if (worksLoading.get()) return

        if (pendingWorks.size>0){
            enqueueWorks(pendingWorks,null)
            return
        }

        worksLoading.set(true)
        pendingWorks.clear()
        val roots: MutableList<String?> = ArrayList(2)
        roots.add(CacheManager.getWorkspaceRoot(context))
        roots.add(CacheManager.getWorkspaceDir(context))
        ThreadPools.submitNonNetwork {

            WorksFragment.enumerateWorks(roots,
                 object  :ActionCallback<List<WorkItem2>?>{
                    override fun doAction(list: List<WorkItem2>?) {
                        ThreadPools.postOnMain {

                            if (cancelled.get()) {
                                return@postOnMain
                            }

                            pendingWorks.addAll(list!!)

                            enqueueWorks(list
                            ) {
                                worksLoading.set(
                                    false
                                )
                            }
                        }
                    }
                }, null);
        }
    }

    /**
     * Needs at least one selected device. found is read as soon as enumerateFilesInDir returns, so
     * the toast counts only fonts reported by then. The message is followed by the fonts directory
     * path.
     */
    fun pickFonts() {
        if (selectedDevices.size<1){
            ToastUtils.showShortToast(context,R.string.reshare_nodeviceselected)
            return
        }

        val fontspath = FileUtils.getFontsDir(context)

        var found = 0
        if (FileUtils.isDirectoryPath(fontspath)) {

            FileUtils.enumerateFilesInDir(fontspath,
              "find fonts",
                object :FileUtils.FileVisitor {
                override fun getCancelToken(): CancelToken {
                        return CancelToken.DEFAULT
                    }

                    override fun onFileFound(filepath: String?) {
                        if (filepath!=null) {
                            val ext = FileUtils.getFileExt(filepath)
                            if (FontManager.isSupportedExtension(ext)) {
                                val fontItems  = ListUtils.asList(filepath)
                                addFiles(fontItems)
                                found++
                            }
                        }
                    }
                });
        }

        if (found<1){
            val msg = this@ReshareFragment.getString(R.string.nocusontfont) + fontspath
            ToastUtils.showShortToast(context,msg)
        }
    }

    /**
     * The picker callback switches to the UI thread before adding items, because addMediaItems
     * touches the adapter.
     */
    fun pickMedia(){
        if (selectedDevices.size<1){
            ToastUtils.showShortToast(context,R.string.reshare_nodeviceselected)
            return
        }

        ImagePicker.openPickerWithOptions(fragContainerId,
            activity!!,
            getString(R.string.reshare_selectvideoandimagetosend),object : ActionCallback<List<ItemIsStringOrVideo>>{
                override fun doAction(list: List<ItemIsStringOrVideo>?) {
                    if (list!=null && list.size>0) {
                        ThreadPools.runOnUiThread{
                            addMediaItems(list)
                        }
                    }
                }
            })
    }

    // 打开作品选择器
    fun pickWorks() {
        // Needs at least one selected device.
        if (selectedDevices.size<1){
            ToastUtils.showShortToast(context,R.string.reshare_nodeviceselected)
            return
        }

        // The works screen has no create, folder or multi-select controls; a plain Options shows
        // both tabs and the filter, and each picked work comes back through the callback.
        val options = AllWorksSettings.Options().apply {
            callback =  object :ActionCallback<WorkItem2?>{
                override fun doAction(workItem: WorkItem2?) {
                    if (workItem!=null) {
                        val workItems = ListUtils.asList(workItem)
                        enqueueWorks(workItems,null)

                    }

                    // Pops the works screen whether or not a work was chosen.
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        }

        AllWorksSettings.show(activity, fragContainerId, options);
    }

    /**
     * Called on the main thread after each status change from the upload thread. Only when the
     * head item is unready (idx 0) is a single row refreshed by its current index; a full redraw
     * is used if the item is gone, and in every other case.
     */
    fun refreshItem(item:SendItem){

        // 找到第一个未完成的索引
        val idx = ListUtils.indexOfFirst( sendItems) { item ->
            !item.isReady()
        }

        if (idx == 0) {
            val index = sendItems.indexOf(item)
            if (index>=0) {
                sendListAdapter.notifyItemChanged(index)
            } else {
                sendListAdapter.notifyDataSetChanged()
            }
        } else {
            sendListAdapter.notifyDataSetChanged()
        }

        notifyListChanged()
    }

    // 获取作品的工程文件路径，优先使用缓存
    fun resolveWorkPath(workItem: WorkItem2): String?{
        // A cached path is reused only while it is still a readable file. Otherwise the work is
        // checked and packed again, and a non-null result is cached. Runs on the enqueueWorks
        // worker thread.
        var path = workPaths[workItem.workId]
        if (!TextUtils.isEmpty(path)){
            if (FileUtils.isReadableFile(path)){
                return path
            }
        }

        path = WorksFragment.checkAndPack(workItem,context)
        if (path!=null){
            workPaths.put(workItem.workId,path)
        }
        return path
    }

    /**
     * The count shown is the number of queued items, whatever their status, followed by the
     * current WiFi SSID.
     */
    private fun updateSendCount(){

        ThreadPools.runOnUiThread{

            binding.sentCountText.text = "" + sendItems.size + " " + getString(R.string.sent) +", WIFI: "+ AppUtils.getWifiSsid(activity)
        }
    }

    /**
     * Works whose workId already matches a queued item id are dropped first. The rest are packed
     * one by one on a worker thread, and each result is inserted on the main thread.
     */
    fun enqueueWorks(workItems: List<WorkItem2>,runOnFinish: HideListener?){
        val list = ArrayList<WorkItem2>()
        for (item in workItems) {
            // 检查是否已存在相同的SendItem
            val filtered = sendItems.none{ sendItem->
                sendItem.item.id == item.workId
            }
            if (filtered){
                list.add(item)
            }
        }

        if (list.size>0) {
            ThreadPools.submitNonNetwork{
                for (item in list) {
                    if (cancelled.get()) {
                        return@submitNonNetwork
                    }

                    val path = resolveWorkPath(item);
                    if (TextUtils.isEmpty(path)==false) {
                        val sendWorkItem = createSendItem(item,path!!)
                        if (sendWorkItem != null) {
                            ThreadPools.postOnMain{

                                // Checks again on the main thread, because another enqueue may
                                // have inserted the same work while this one was packing.
                                val filtered = sendItems.none{ cItem->
                                    cItem.item.id == item.workId
                                }

                                if (filtered) {
                                    insertItem(sendWorkItem)
                                }
                            }
                        }
                    }
                }
                // runOnFinish clears worksLoading. It is skipped when cancelled; when every work
                // was already queued the worker is never started, so it runs directly instead.
                if (cancelled.get()){
                    return@submitNonNetwork
                }
                if (runOnFinish!=null) {
                    ThreadPools.postOnMain {
                        runOnFinish.onHide()
                    }
                }
            }
        } else if (runOnFinish!=null) {
            runOnFinish.onHide()
        }

        updateSendCount()
    }

    fun notifyListChanged(){

    }

    // 设备列表适配器
    inner class DeviceListAdapter : CommonAdapter<UDPPeerDiscovery.PearItem>(context, R.layout.grid_select_item, devices) {
        /**
         * The check mark shows when the device is in selectedDevices. A tap toggles membership and
         * redraws that row, or the whole list if the device is no longer listed.
         */
        override fun convert(holder: CommonViewHolder, t: UDPPeerDiscovery.PearItem, position: Int) {
            val title = t.name.toString()
            val title_id = R.id.title
            holder.setVisible(title_id,true)
            holder.setText2(title_id,title)

            val image_id = R.id.image
            holder.getView<View>(image_id).visibility = View.GONE
            val subtitle = R.id.subtitle
            holder.getView<View>(subtitle).visibility = View.GONE

            val imageView46 = R.id.imageView46
            val selectImg = holder.getView<View>(imageView46)

            // 检查设备是否已选中
            if (selectedDevices.contains(t)) {
                selectImg.visibility = View.VISIBLE
                selectImg.isSelected = true
            } else {
                selectImg.visibility = View.INVISIBLE
                selectImg.isSelected = false
            }

            val v = holder.getRootView()
            v.setOnClickListener {
                // 切换选中状态
                if (selectedDevices.contains(t)) {
                    selectedDevices.remove(t)
                } else {
                    selectedDevices.add(t)
                }

                // 更新UI以反映选中状态变化
                val index = devices.indexOf(t)
                if (index>=0) {
                    devAdapter.notifyItemChanged(index)
                } else {
                    devAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The id comparator cannot see a name-only change. So this first updates names in place for
     * ids that are still present and redraws those rows. ListDiffer then adds, removes and
     * reorders entries by id to match value.
     */
    fun updateDevices(value : List<UDPPeerDiscovery.PearItem>){

        for (i in 0..devices.size-1) {
            val listed = devices[i]
            val filtered = value.firstOrNull{ item ->
                item.id == listed.id
            }

            if (filtered!=null){
                if (filtered.name != listed.name){
                    devAdapter.notifyItemChanged(i)
                    listed.name = filtered.name
                    continue
                }
            }
        }

        ListDiffer.applyDiff(devAdapter,
            devices,
            CancelToken.DEFAULT,
            value,
            PearItemIdComparator())
    }

}
