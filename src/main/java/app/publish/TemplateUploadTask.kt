/*
 * Publishes an edited template by uploading its pieces and then committing the item record through
 * the goods manager. start picks the path, fetching a decode password first when needed, and
 * startUploadTask runs on the upload pool: it checks resources, builds the list of UploadResource
 * pieces once through collectResources, and polls each piece's getProgress every ten seconds until
 * all report 1. As they finish, the pieces rewrite fields of item (video, preview, state and
 * effect URIs) with returned URLs and call onStateChanged, which hands the task to saveUploadItem;
 * serializeState and the state constructor carry that state across restarts. The video piece also
 * renders the video and preview on another pool when the output files are missing, reporting
 * through buildListener into buildProgress.
 */
package app.publish

import android.content.Context
import android.graphics.Bitmap
import app.analytics.PublishTracker
import app.async.HideListener
import app.catalog.ResourceUploadTask
import app.catalog.UploadTask
import app.encode.FrameExporter
import app.encode.WebpEncoder
import app.export.VideoEncodeBuildTask
import app.goods.GoodsManageLocator
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.CrcUtils
import app.util2.ListUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import ae.melvinor.ManagedResource
import ae.melvinor.ResourceClip
import ae.melvinor.ResourceManager
import ae.melvinor.ResourceRegistry
import analytics.AppSetting
import app.callback.ActionCallback
import com.airbnb.lottie.LottieComposition
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.MySize
import com.elrirel.network.HttpManage
import com.elrirel.network.UploadFileManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.PubAETemplateState
import layout.ae.persist.PersistFactory
import layout.ui.resselector.ModelFilePicker
import download.DownloadListener
import net.ypresto.qtfaststart.QtFastStart

/**
 * Progress shown to listeners blends two fractions, the render stage held in buildProgress and the
 * upload stage held in progress, each weighted by an AppConst factor.
 */
class TemplateUploadTask : ResourceUploadTask<AETemplateItem> {
    /**
     * uploadProgress starts at -1, so the first assignment of progress, even 0, differs from it
     * and reaches the listener; previewFps starts at 2 until createFrameExporter recomputes it
     * from the duration.
     */
    constructor(context: Context, templateItem: AETemplateItem, uploader: UploadFileManage, pubDir: String, workId: String, isUpdateTemplate: Boolean,
                deleteAction: HideListener? = null)
        : super(context, templateItem, pubDir, uploader) {
        this.workId = workId
        this.isUpdate = isUpdateTemplate
        this.deleteAction = deleteAction
        this.uploadProgress = -1f
        this.previewFps = 2f
    }

    val workId: String
    var isUpdate: Boolean
    /**
     * Notified last in clearEditState, after the local resources are removed.
     */
    var deleteAction: HideListener? = null
    /**
     * Assigning a new exporter attaches buildListener to it and then detaches the old one, so
     * callbacks from a replaced exporter no longer reach this task; assigning null only detaches.
     */
    var videoExporter: VideoEncodeBuildTask? = null
        set(value) {
            value?.listener = this.buildListener
            field?.listener = null
            field = value
        }
    /**
     * Backing value of the progress override; -1 means nothing has been reported yet.
     */
    private var uploadProgress: Float = -1f
    /**
     * True once verifyResourcesInResDir has run; onPrepare and RawResItem.cancel reset it so the
     * next run checks again.
     */
    var prepared = false
    /**
     * A new tracker is created under the task lock on each start; it is ended with finish(false)
     * on errors, cancels and failed commits, and with finish(true) on a successful commit.
     */
    var publishTracker: PublishTracker? = null
    /**
     * When set, its resources are saved before each rebuild of the video.
     */
    var composition: LottieComposition? = null
    /**
     * Set when getPubResource first creates the manager; cancelTask and clearEditState touch the
     * manager only when it is set, so they never create one just to tear it down.
     */
    var resourcesCreated = false

    /**
     * Preview frames per second; the build divides the composition frame rate by it to choose
     * which frames to sample.
     */
    var previewFps:Float = 0f

    private var resourceManager: ResourceManager? = null

    //需要上传的额外文件
    val localFiles = ArrayList<Pair<String,String>>()

    /**
     * Restores a task from the state written by serializeState; a saved status of 7 comes back as
     * 12, any other status is kept, and the saved extra files are re-added.
     */
    constructor(context: Context, uploader: UploadFileManage, state: PubAETemplateState): this(context,
        state.item, uploader, state.templateDir, state.workId,
        state.isUpdateTemplate){
        this.status = if(state.status == 7) 12 else state.status
        this.createdTime = state.time
        if(state.localFileToUpload != null && state.localFileToUpload.size > 0){
            localFiles.addAll(state.localFileToUpload)
        }
    }



    /**
     * May be called again on a finished or running task: a finished one only reports onFinish, and
     * the uploading flag, checked and set under the task lock, makes a second call return while a
     * run is active. isFinished is checked both before and inside the lock because it can change
     * in between.
     */
    override fun start() {
        if (isFinished) {
            listener?.onFinish(item)
            return
        }
        synchronized(this@TemplateUploadTask) {
            if (isFinished) {
                listener?.onFinish(item)
                return
            }
            if (uploading.get())
                return
            uploading.set(true)
            publishTracker = ProductAnalytics.newPrivacyOperation()
        }
        listener?.onStart(item)
        // Progress is reset and the listener told before any work begins.
        progress = 0f
        // item.decodePwd is passed to both the state zip and the resource zip; when an update has
        // none it is fetched first and the upload starts only from the callback.
        if(isUpdate) {
            if (item.decodePwd == null || item.decodePwd.isBlank()) {
                //重新下载password
                beginUpload()
                // On cancel or a failed load the uploading flag is cleared so start can run again;
                // a load error goes through onUploadError.
                TemplatePasswordLoader.loadDecodePassword(item, false, GoodsManageLocator.getGoodsManage()) { ret ->
                    if (cancelToken.checkCancelled()) {
                        uploading.set(false)
                        return@loadDecodePassword
                    }
                    if (ret.isOk == false) {
                        uploading.set(false)
                        val ex = ret.toException()
                        onUploadError(ex)
                        return@loadDecodePassword
                    }
                    startUploadTask()
                }
                return
            }
        }
        startUploadTask()
    }

    /** A template upload that has not started yet exists only on this device. */
    override val isLocalOnly: Boolean
        get() = isIdle

    override fun onStateChanged() {
        super.onStateChanged()
        // While the task is still live each change also writes its state through the goods
        // manager; once clearEditState has marked it deleted this step is skipped.
        if (!deleted.get()) {
            onAfterDone()
            GoodsManageLocator.getGoodsManage().saveUploadItem(this)
        }
    }

    /**
     * Keyed by relative path: a second call with the same relpath is ignored even if fullpath
     * differs, so the first mapping wins. Each pair becomes a ModelResource in collectResources,
     * which throws if its full path is unreadable.
     */
    fun addLocalFile(relpath:String,fullpath:String){
        var l = localFiles.find { d-> d.first == relpath }
        if(l != null)
            return
        localFiles.add(Pair(relpath,fullpath))
    }



    /**
     * Runs the resource-dir check once per preparation; a null result from getPubResource throws
     * here through the non-null assertion.
     */
    fun ensureResourcesChecked(){
        if(!prepared) {
            val q = getPubResource()!!
            q.verifyResourcesInResDir()
            prepared = true
        }
    }

    /**
     * Sends a copy without models: when item has models it is cloned so item keeps its list,
     * otherwise item itself is sent with its already empty list cleared. New templates go to
     * uploadTemplate, updates to editTemplateProject; startUploadTask reads a reply value of 0 as
     * success and -2 as an already uploaded item.
     */
    fun commitItem(onComplete: ActionCallback<MyHttpReturnValue<Int>>) {
        val tmp = if(item.models.size > 0) item.cloneTemplate() else item
        tmp.models.clear()
        if (!isUpdate){
            GoodsManageLocator.getGoodsManage().uploadTemplate(tmp, onComplete)
        }else{
            GoodsManageLocator.getGoodsManage().editTemplateProject(tmp, onComplete)
        }

    }


    /**
     * Final video path inside pubDir; the build renders to this path plus .tmp and then rewrites
     * or moves that file here.
     */
    fun getVideoFilePath():String{
        return FileUtils.combinePath(pubDir, AppConst.getVideoFileName())
    }

    /**
     * Created lazily with double-checked locking; the unlocked fast path returns an existing
     * manager without taking the task lock.
     */
    fun getPubResource(): ResourceManager? {
        if(resourceManager != null)
            return resourceManager!!
        synchronized(this@TemplateUploadTask){
            if(resourceManager == null) {
                resourceManager = ResourceRegistry.getResourceManager(pubDir, true)
                resourcesCreated = true
            }
            return resourceManager
        }
    }

    /**
     * TemplateStateItem uses this to tell that the render has written its video, so the state zip
     * is made only after that.
     */
    fun hasStateFile():Boolean{
        return FileUtils.isReadableFile(getVideoFilePath())
    }

    /**
     * True only when both item.videoUri and item.previewUri pass isLocalFile, the form the upload
     * callbacks leave them in after storing returned URLs; VideoItem and TemplateStateItem treat
     * it as the media being done.
     */
    fun hasRemoteMedia():Boolean{
        return HttpManage.isLocalFile(item.videoUri) && HttpManage.isLocalFile(item.previewUri)
    }

    /**
     * Sets previewFps from the total duration as a side effect, which the build then reads to pick
     * its frame interval, and returns an exporter writing item.previewUri at a size fitInside
     * bounds to 300x300.
     */
    fun createFrameExporter(totalDuration:Double, width: Int, height: Int):FrameExporter{
        previewFps = AppConst.calcPreviewFps(totalDuration)
        val previewSize = BitmapUtils.fitInside(MySize(width,height),300,300)
        val prebuilder = FrameExporter(item.previewUri, false, true,
            previewSize.width, previewSize.height,
            10f, WebpEncoder(100))
        return prebuilder
    }

    /**
     * Shared failure path: ends the tracker, marks the task failed with the message (empty when
     * the exception has none), tells the listener, saves the task and reports the item as not done
     * to the goods manager.
     */
    fun onUploadError(ex: Exception) {
        publishTracker?.finish(false)
        AppLogger.exception(AppConst.getLogTag(),ex)
        fail(ex.message ?: "")
        listener?.onError(item, ex.message ?: "")
        GoodsManageLocator.getGoodsManage().saveUploadItem(this)
        GoodsManageLocator.getGoodsManage().onItemDownloaded(this,false)
    }

    /**
     * After the base cancel, calls upload(uploader) on each clip source in the manager, but only
     * when this task created the manager.
     */
    public override fun cancelTask() {
        publishTracker?.finish(false)
        super.cancelTask()
        if(resourcesCreated) {
            val q = getPubResource()!!
            val sorted = q.getDrawResourcesSorted()
            for (d in sorted) {
                if (d is ResourceClip) {
                    d.getSource().upload(uploader)
                }
            }
        }
    }
    /**
     * Marks the task deleted first so that the onStateChanged calls that follow no longer write
     * its state through the goods manager.
     */
    fun clearEditState(){
        // Set before the other steps so onStateChanged calls made during teardown skip saving.
        deleted.set(true)
        if(resourcesCreated){
            // The manager leaves the registry and its resources are refreshed before the field is
            // cleared, so a later getPubResource creates a fresh one.
            val q = getPubResource()!!
            ResourceRegistry.removeManager(q)
            getPubResource()?.updateAllResources()
            resourceManager = null
        }
        GoodsManageLocator.getGoodsManage().removeLocalRes(item.resId)
        deleteAction?.onHide()
    }


    /**
     * The fields match what the state constructor reads back: item, pubDir as templateDir, workId,
     * status, createdTime as time, isUpdate and the extra files.
     */
    fun serializeState():ByteArray{
        val state = PubAETemplateState(item, pubDir, workId,
            status, createdTime, isUpdate,localFiles)
        val dataBuffer = ObjectSerializer.toBytes(state)
        return dataBuffer
    }

    /**
     * Render fraction from 0 to 1. Listeners hear of changes only while uploading, on the main
     * thread, combined with progress: buildProgress 1 and progress 0.5 report (getBuildWeight() +
     * 0.5 * getUploadWeight()) * 100 out of 100.
     */
    var buildProgress:Float = 0f
        set(value)
        {
            // Equal values are dropped, so repeated callbacks with the same fraction post nothing.
            if(field == value)
                return
            field = value
            if(uploading.get() && listener != null) {
                ThreadPools.postOnMain {
                    // The fields are read when the post runs, not when it was queued, so a burst
                    // of changes can report the latest values several times.
                    val prog = buildProgress * AppConst.getBuildWeight() + progress * AppConst.getUploadWeight()
                    listener!!.onProgress(item, (prog * 100).toLong(), 100)
                }
            }
        }

    override var progress: Float
        get() = uploadProgress
        set(value) {
            // Unlike buildProgress this notifies even when the uploading flag is clear, with the
            // same weighted sum.
            if(uploadProgress == value)
                return
            uploadProgress = value
            if(listener != null) {
                ThreadPools.postOnMain {
                    val prog = buildProgress * AppConst.getBuildWeight() + progress * AppConst.getUploadWeight()
                    listener!!.onProgress(item, (prog * 100).toLong(), 100)
                }
            }
        }

    /**
     * Receives exporter callbacks and moves each onto the main thread. An error marks the task
     * failed and a finish sets buildProgress to 1; both clear videoExporter under the item lock,
     * the same lock checkOrRestartBuild holds while it inspects the exporter.
     */
    private val buildListener = object:DownloadListener{
        override fun onBegin() {
            ThreadPools.postOnMain {
                AppLogger.error(AppConst.getLogTag(),"begin to build")
                buildProgress = 0f
            }
        }

        override fun onError(error: String) {
            ThreadPools.postOnMain {
                fail(error)
                synchronized(item) {
                    videoExporter = null
                }
                AppLogger.error(AppConst.getLogTag(), "failed to build ,error:$error")
            }
        }

        override fun onFinish() {
            ThreadPools.postOnMain {
                buildProgress = 1f
                synchronized(item) {
                    videoExporter = null
                }
                AppLogger.error(AppConst.getLogTag(), "finish build")
            }
        }

        override fun onProgress(curr: Long, total: Long) {
            ThreadPools.postOnMain {
                // Example: curr 30 of total 120 gives 0.25.
                buildProgress = curr.toFloat()/total
            }
        }

    }

    /**
     * Uploads one model under its path relative to pubDir, zipping it first when its extension is
     * in the model picker's list. The URL is stored through putRemoteUrl under the relative path
     * and looked up again through getLocalPath in init, so a restarted task skips a model already
     * sent.
     */
    inner class ModelItem: UploadResource {
        private var  modeFullPath:String
        private var modelRelUrl:String
        private val displayName:String
        private var uploadedUrl:String? = null
        private var zipPath:String = ""
        private var needZip = false


        override val name: String get() = displayName
        constructor(modeFullPath:String, modelRelUrl:String , name:String = "model"){
            this.modeFullPath = modeFullPath
            this.modelRelUrl = modelRelUrl
            this.displayName = name
        }
        private var uploadJob: UploadTask? = null
        private var fileSize: Int = 0

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            // uploadedUrl is filled by init from a stored URL or by the upload callback.
            if(uploadedUrl != null){
                return 1f
            }
            // The job is made once; a zipped model uses the md5 of its zip as the file key, an
            // unzipped one has no key and uploads with its own extension.
            if(uploadJob == null) {
                if (needZip) {
                    val s = FileDigestUtils.md5Hex(File(zipPath))
                    uploadJob = FileUploadJob(zipPath, "zip", { url -> uploadedUrl = url
                        this@TemplateUploadTask.putRemoteUrl(modelRelUrl,url)
                    }, s)
                } else
                {
                    val ext = FileUtils.fileExt(modeFullPath)
                    uploadJob = FileUploadJob(modeFullPath, ext, { url -> uploadedUrl = url
                        this@TemplateUploadTask.putRemoteUrl(modelRelUrl,url) })
                }
            }
            // Polled on every pass; startUpload returns the current fraction.
            return uploadJob!!.startUpload()
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun init() {
            // Any existing job is reset before deciding again, since collectResources calls init
            // on every run.
            uploadJob?.reset()
            uploadedUrl = this@TemplateUploadTask.getLocalPath(modelRelUrl)
            if(uploadedUrl != null){
                AppLogger.error(AppConst.getLogTag(), "found uploaded url for model :$modelRelUrl,removeurl:$uploadedUrl")
            }else {
                val ext = FileUtils.fileExt(modelRelUrl)
                if (ModelFilePicker.getModelExtensions().contains(ext)) {
                    needZip = true
                    val tmpname = FileUtils.fileNameWithoutExt(modelRelUrl)
                    // The zip name joins the model's base name with the md5 of its relative path,
                    // so a/m.obj and b/m.obj get different zips.
                    this@ModelItem.zipPath = FileUtils.combinePath(pubDir, tmpname + "_" +
                            Md5Utils.md5(modelRelUrl)+".zip")
                    // The create block throws when ZipUtils.zip returns null, which fails the
                    // upload.
                    FileDigestUtils.getOrCreateArchive(File(this@ModelItem.zipPath), create = {
                        if (ZipUtils.zip(modeFullPath, this@ModelItem.zipPath, null) == null) {
                            throw IllegalStateException("failed to zip model,srcpath:${modeFullPath},zippath:${this@ModelItem.zipPath}")
                        }
                    })
                    this@ModelItem.fileSize = FileUtils.getFileSize(this@ModelItem.zipPath).toInt()
                } else {
                    this@ModelItem.fileSize = FileUtils.getFileSize(this@ModelItem.modeFullPath).toInt()
                }
            }
            AppLogger.error(AppConst.getLogTag(), "model:$modelRelUrl,fileszie:${fileSize},needzip:$needZip,zippath:$zipPath")
        }

        override fun cancel() {

        }
    }

    /**
     * Uploads one effect archive and swaps its path for the returned URL inside item.effects;
     * after a restart the URL passes isLocalFile, so the effect reports 1 at once.
     */
    inner class EffectItem:UploadResource{
        private var displayName:String = "effect"
        private var effect:String
        constructor(effect:String, name:String = "effect"){
            this.effect = effect
            this.displayName = name
        }

        private var uploadJob: UploadTask? = null
        private var fileSize: Int = 0
        private var uploaded:Boolean = false
        override val name: String get() = displayName
        override fun getProgress(): Float {
            // Locked per effect so two passes cannot make two jobs; the file name without
            // extension is the file key.
            synchronized(this@EffectItem) {
                if(uploaded || HttpManage.isLocalFile(effect))
                    return 1f
                if(uploadJob == null) {
                    fileSize = FileUtils.getFileSize(effect).toInt()
                    uploadJob = FileUploadJob(effect, "zip", { url ->
                         synchronized(this@TemplateUploadTask){
                            uploaded = true
                            // replaceAll swaps every entry equal to this path, so duplicate
                            // entries all get the one URL.
                            Collections.replaceAll(item.effects,effect,url)
                         }
                        onStateChanged()
                    },FileUtils.fileNameWithoutExt(effect))
                }
                return uploadJob!!.startUpload()
            }
        }

        override fun init() {
            uploadJob?.reset()
        }

        override fun cancel() {
        }
    }

    /**
     * Zips the template state from pubDir with item.decodePwd into state.zip and uploads it,
     * storing the URL in item.stateUri. It reports 0 until the media are uploaded or the rendered
     * video exists, so the zip is taken only after the build has written its output.
     */
    inner class TemplateStateItem: UploadResource {
        private var displayName:String = "state"
        constructor(name:String = "state"){
            this.displayName = name
        }
        private var uploadJob: UploadTask? = null
        private var fileSize: Int = 0
        override val name: String get() = displayName

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            if(HttpManage.isLocalFile(item.stateUri))
                return 1f
            if(hasRemoteMedia() || hasStateFile())
            {
                // Checked again under the lock because another pass may have stored the URL in
                // between.
                synchronized(this@TemplateStateItem) {
                    if (HttpManage.isLocalFile(item.stateUri)) {
                        return 1f
                    }
                    if (uploadJob == null) {
                        //压缩
                        val stateZipFile = FileDigestUtils.getOrCreateArchive(File(pubDir, "state.zip"), create = {
                            val zipfile = PersistFactory.zipState(pubDir, item.decodePwd)
                            if (zipfile.isEmpty()) {
                                throw IllegalStateException("Failed to zip template state")
                            }
                        })

                        if (!FileUtils.isReadableFile(stateZipFile)) {
                            throw IllegalStateException("state zipfile not exist,$stateZipFile")
                        }
                        // The CRC32 is taken from the exact zip that is about to be sent and
                        // recorded on item.
                        item.stateCrc32 = CrcUtils.computeFileCrc32(stateZipFile)

                        fileSize = FileUtils.getFileSize(stateZipFile).toInt()
                        val s = FileDigestUtils.md5Hex(File(stateZipFile))
                        AppLogger.error(AppConst.getLogTag(),"upolad state,fileid:$s")
                        //上传文件
                        uploadJob = FileUploadJob(stateZipFile,"zip",{url ->
                                synchronized(this@TemplateUploadTask) {
                                    item.stateUri = url
                                }
                            onStateChanged()
                        },s)
                    }
                    return uploadJob!!.startUpload()
                }
            }
            return 0f
        }

        override fun init() {
            uploadJob?.reset()
        }

        override fun cancel() {
        }
    }

    /**
     * Zips the resource manager's file folder into res.zip with item.decodePwd and uploads it,
     * storing the URL in item.resStateUri; unlike the state zip it does not wait for the media.
     */
    inner class StateResItem: UploadResource {
        private var displayName:String = "stateres"
        constructor(name:String = "stateres"){
            this.displayName = name
        }
        private var uploadJob: UploadTask? = null
        private var fileSize: Int = 0
        override val name: String get() = displayName

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            if(HttpManage.isLocalFile(item.resStateUri))
                return 1f
            synchronized(this@StateResItem) {
                if (HttpManage.isLocalFile(item.resStateUri)) {
                    return 1f
                }
                if (uploadJob == null) {
                    //压缩资源状态
                    val resZipFile = FileUtils.combinePath(pubDir, "res.zip")
                    // Before zipping, every resource is saved and the manager set read-only, so
                    // the files stay fixed while they are archived and sent.
                    FileDigestUtils.getOrCreateArchive(File(resZipFile), create = {
                        val pubDir = pubDir
                        getPubResource()?.saveAll(true)
                        getPubResource()?.readOnly = true
                        val stateDir = ResourceRegistry.getResourceFilePath(pubDir)
                        if (ZipUtils.zipFiles(ListUtils.asList(stateDir), resZipFile, false, item.decodePwd) == null) {
                            throw IllegalStateException("failed to zip resstate,$stateDir")
                        }
                    })
                    // As with the state zip, the CRC32 and size come from the archive that is
                    // uploaded.
                    item.resStateCrc32 = CrcUtils.computeFileCrc32(resZipFile)
                    fileSize = FileUtils.getFileSize(resZipFile).toInt()
                    val s = FileDigestUtils.md5Hex(File(resZipFile))
                    AppLogger.error(AppConst.getLogTag(),"upolad resource state,fileid:$s")
                    //上传文件
                    uploadJob = FileUploadJob(resZipFile,"zip",{url ->
                            synchronized(this@TemplateUploadTask) {
                                item.resStateUri = url
                            }
                        onStateChanged()
                    },s)
                }
                return uploadJob!!.startUpload()
            }
        }

        override fun init() {
            uploadJob?.reset()
        }

        override fun cancel() {
        }
    }

    /**
     * Drives both rendering and upload of the video and its webp preview. getProgress returns 0
     * while a build runs or has just been started, and once both files exist uploads them side by
     * side, reporting their mean: a finished video and a preview at 0.4 give (1 + 0.4) / 2 = 0.7.
     */
    inner class VideoItem : UploadResource {
        private var displayName:String = "video"
        constructor(name:String = "video"){
            this.displayName = name
        }

        private var videoCall: UploadTask? = null
        private var previewCall: UploadTask? = null
        private var totalSize: Int = 0
        /**
         * Builds started since init; checkOrRestartBuild allows two and throws on the third
         * request.
         */
        @Volatile
        private var retryCount:Int = 0
        /**
         * Set just before checkOrRestartBuild throws; init clears it.
         */
        @Volatile
        private var failed: Boolean = false
        /**
         * Set by the build job when rendering returned but a file is missing; the next check then
         * throws instead of rebuilding.
         */
        @Volatile
        private var buildFailed: Boolean = false
        override val name: String get() = this.displayName

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            if(hasRemoteMedia())
                return 1f
            // Proceeds when the video URL is already uploaded or the build output is ready;
            // otherwise 0 is returned below.
            if(HttpManage.isLocalFile(item.videoUri) || checkOrRestartBuild()) {
                // Reaching here means the render stage is over, so its share of the combined
                // progress is full.
                this@TemplateUploadTask.buildProgress = 1f
                val videoFilePath = getVideoFilePath()
                // The video is not uploaded and its file is gone, so wait for a later pass.
                if (!HttpManage.isLocalFile(item.videoUri) && !FileUtils.isReadableFile(videoFilePath)) {
                    return 0f
                }
                // A video with no preview is an inconsistent pair, so the upload fails rather than
                // sending half of it.
                if (!HttpManage.isLocalFile(item.previewUri) && !FileUtils.isReadableFile(item.previewUri)) {
                    throw IllegalStateException("preview uri not exist,but videopath exist," + item.previewUri)

                }
                // Locked on item, as are the build job and the URL callbacks, so job creation and
                // URL swaps do not interleave.
                synchronized(item) {
                    if (hasRemoteMedia()) {
                        return 1f
                    }
                    if (!HttpManage.isLocalFile(item.videoUri) && videoCall == null) {
                        // The size is recorded on item, and the file key is computed from the
                        // file, resId, pubDir and the mp4 extension.
                        item.videoFileSize = FileUtils.getFileSize(videoFilePath)
                            .toInt()
                        val mediaKey = FileDigestUtils.computeMediaKey(
                            File(videoFilePath),
                            item.resId,
                            pubDir,
                            "mp4"
                        )
                        videoCall = FileUploadJob(videoFilePath, "mp4",
                            { url ->
                                synchronized(item) {
                                    item.videoUri = url
                                }
                                onStateChanged()
                            },
                            mediaKey
                        )
                    }
                    if (!HttpManage.isLocalFile(item.previewUri) && previewCall == null) {
                        item.previewFileSize = FileUtils.getFileSize(item.previewUri).toInt()
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "preview file:${item.previewUri},video file:$videoFilePath,previewfilesize:${item.previewFileSize},videosize:${item.videoFileSize}"
                        )
                        val mediaKey = FileDigestUtils.computeMediaKey(
                            File(item.previewUri),
                            item.resId,
                            pubDir,
                            "webp"
                        )
                        previewCall = FileUploadJob(item.previewUri, "webp", { url ->
                            synchronized(item) {
                                item.previewUri = url
                            }
                            onStateChanged()
                        },mediaKey)
                    }
                    totalSize = item.previewFileSize + item.videoFileSize
                    val videoProgress = if (HttpManage.isLocalFile(item.videoUri)) {
                        1f
                    } else videoCall!!.startUpload()
                    val previewProgress = if (HttpManage.isLocalFile(item.previewUri)) {
                        1f
                    } else previewCall!!.startUpload()
                    return (videoProgress + previewProgress) / 2
                }
            }
            return 0f
        }

        /**
         * Returns true when the rendered video and a usable preview exist, false while a build is
         * running or was just started, and throws when building has failed for good. The outputs
         * are checked once without the item lock and again with it, so a build that ends in
         * between is seen before a new one starts.
         */
        fun checkOrRestartBuild():Boolean{
            if(this@TemplateUploadTask.building.get())
                return false
            var video = getVideoFilePath()
            var preview = item.previewUri
            if(FileUtils.isReadableFile(video) && (HttpManage.isLocalFile(preview) || FileUtils.isReadableFile(preview))){
                return true
            }
            synchronized(item) {
                //输出文件缺失时重新构建
                video = getVideoFilePath()
                preview = item.previewUri
                if(FileUtils.isReadableFile(video) && (HttpManage.isLocalFile(preview) || FileUtils.isReadableFile(preview))){
                    return true
                }
                if (buildFailed) {
                    failed = true
                    throw IllegalStateException(
                        "template build finished but output missing,video:$video(exist=${FileUtils.isReadableFile(video)}),preview:$preview(exist=${FileUtils.isReadableFile(preview)})"
                    )
                }
                // An exporter that is still set and not failed has not reached its finish
                // callback, so wait.
                if(videoExporter != null){
                    if(!videoExporter!!.isFailed) {
                        return false
                    }
                }
                if (retryCount >= 2) {
                    failed = true
                    throw Exception("failed to build template video")
                }
                // building is set before the job is queued, so the next pass returns false at the
                // top instead of starting a second build; the job clears it in finally.
                this@TemplateUploadTask.building.set(true)
                buildFailed = false
                this@TemplateUploadTask.composition?.saveResources()
                retryCount++
                AppLogger.error(AppConst.getLogTag(), "Builder is null or failed,start a new builder，retrycount:$retryCount")
                // The exporter renders to video.tmp and is given the task's cancel token; the
                // setter wires buildListener.
                this@TemplateUploadTask.videoExporter = VideoEncodeBuildTask("$video.tmp", this@TemplateUploadTask.cancelToken, this@TemplateUploadTask.buildListener)
                ThreadPools.submitNonNetwork {
                    var videoFile = video
                    //构建预览和视频
                    var prebuilder: FrameExporter? = null
                    // Guards the one-time creation of prebuilder from the frame callback.
                    val lock = Any()
                    try {
                        val time = System.currentTimeMillis()
                        val targetResolution = MySize(AppConst.getPreviewSize(),AppConst.getPreviewSize())
                        // item is pointed at the local output paths before rendering and the old
                        // preview deleted, so a stale file cannot pass the final check.
                        item.previewUri = FileUtils.combinePath(pubDir, "preview.webp")
                        item.videoUri = videoFile
                        //删除旧文件
                        FileUtils.deleteFile(item.previewUri)
                        var frameInterval = 0
                        val frameIndex = AtomicInteger(0)
                        var frameDuation = 0f
                        var previewFrameCount:Int = 0
                        var videoDuration = 0.0
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] start build,pubDir:${pubDir},video:$videoFile,preview:${item.previewUri},retry:$retryCount"
                        )
                        // The callback runs for each rendered frame with its time, bitmap and
                        // composition. Its first call sizes the preview exporter from the
                        // composition and fixes the frame interval.
                        val buildRet = this@TemplateUploadTask.videoExporter!!.buildWithState(context, pubDir, false, targetResolution, { time, frame, comp ->
                            if (prebuilder == null) {
                                synchronized(lock) {
                                    if (prebuilder == null) {
                                        frameDuation = comp.getFrameDuration().toFloat()
                                        videoDuration = comp.getExportDuration().toDouble()
                                        // The exporter sets previewFps for this duration, which
                                        // the interval below reads.
                                        prebuilder = createFrameExporter(videoDuration, comp.getWidth(), comp.getHeight())
                                        // Example: a 30 fps composition with previewFps 2 gives d
                                        // = 15, so every 15th frame is sampled; d below 1 becomes
                                        // 1, and a previewFps of 0 also yields 1.
                                        val d = if (previewFps > 0) (comp.getFrameRate() / previewFps).toDouble() else 1.0
                                        frameInterval = if(d < 1) 1 else if(d > Int.MAX_VALUE) Int.MAX_VALUE else Math.round(d).toInt()
                                        if (frameInterval <= 0) {
                                            frameInterval = 1
                                        }
                                    }
                                }
                            }
                            // Samples every frameInterval-th frame plus any frame within one frame
                            // duration of the end, so the last frame is in the preview; each is
                            // copied and stamped 0, 100, 200 and so on.
                            if((frameIndex.getAndIncrement() % frameInterval == 0) ||
                                (time >= videoDuration - frameDuation)) {
                                val bitmap = Bitmap.createBitmap(frame)
                                prebuilder!!.queueFrame(bitmap, previewFrameCount*100.0)
                                previewFrameCount++
                            }
                        })
                        item.buildTime = (System.currentTimeMillis() - time).toInt()
                        val dbgVideoTmp = "$videoFile.tmp"
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] buildWithState ret=$buildRet,builderStatus=${this@TemplateUploadTask.videoExporter?.status},previewFrames=$previewFrameCount,previewfps=${previewFps},previewInterval=$frameInterval,totalDuration=$videoDuration,videoTmp=$dbgVideoTmp(exist=${FileUtils.isReadableFile(dbgVideoTmp)},size=${if (FileUtils.isReadableFile(dbgVideoTmp)) FileUtils.getFileSize(dbgVideoTmp) else -1L})"
                        )
                        if (prebuilder == null) {
                            AppLogger.error(
                                AppConst.getLogTag(),
                                "[buildcheck] prebuilder is null! filterAction never invoked -> no preview frames pushed"
                            )
                        }

                        // 预览图片生成
                        val buildPreviewResult = prebuilder?.finish() ?: false
                        // The preview exporter's result and the files on disk are logged before
                        // the result is checked.
                        val dbgPreviewTmp = "${item.previewUri}.tmp"
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] preview waitOnFinish=$buildPreviewResult,err=${prebuilder?.getErrorMessage()},preview=${item.previewUri}(exist=${FileUtils.isReadableFile(item.previewUri)},size=${if (FileUtils.isReadableFile(item.previewUri)) FileUtils.getFileSize(item.previewUri) else -1L}),previewTmp=$dbgPreviewTmp(exist=${FileUtils.isReadableFile(dbgPreviewTmp)})"
                        )
                        // A missing or failed preview fails the build job; the catch below marks
                        // the exporter failed so a later check can rebuild.
                        if (!buildPreviewResult) {
                            throw Exception("failed to build preview webp")
                        }
                        triggerPostAction()
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] before faststart,videoTmp=$videoFile.tmp(exist=${FileUtils.isReadableFile("$videoFile.tmp")})"
                        )

                        //支持streaming
                        val success = try {
                            // The final file is removed, then QtFastStart writes the .tmp render
                            // to it with the moov atom moved to the front so the mp4 can play
                            // while streaming; item.supportStreaming records whether that worked.
                            FileUtils.deleteFile(videoFile)
                            val tmp = File("$videoFile.tmp")
                            val ret = QtFastStart.fastStart(tmp, File(videoFile))
                            if (!ret) {
                                AppLogger.error(AppConst.getLogTag(), "failed to move moovdata to head")
                            }
                            item.supportStreaming = ret
                            ret
                        } catch (ex: Throwable) {
                            AppLogger.error(AppConst.getLogTag(), "faststart failed (will fall back to plain move),moov not at head")
                            AppLogger.exception(AppConst.getLogTag(), ex)
                            false
                        }
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] faststart suc=$success,after-faststart video=$videoFile(exist=${FileUtils.isReadableFile(videoFile)})"
                        )
                        if (!success) {
                            // When faststart fails or throws, the .tmp render is moved into place
                            // unchanged.
                            val mvRet = FileUtils.moveFile("$videoFile.tmp", videoFile)
                            AppLogger.error(
                                AppConst.getLogTag(),
                                "[buildcheck] fallback moveFile(${videoFile}.tmp -> $videoFile) ret=$mvRet,video now exist=${FileUtils.isReadableFile(videoFile)}"
                            )
                        }
                        // A preview counts as present when it passes isLocalFile or its file is
                        // readable.
                        val videoOk = FileUtils.isReadableFile(videoFile)
                        val previewOk = HttpManage.isLocalFile(item.previewUri) || FileUtils.isReadableFile(item.previewUri)
                        AppLogger.error(
                            AppConst.getLogTag(),
                            "[buildcheck] final check video:$videoFile(exist=$videoOk,size=${if (videoOk) FileUtils.getFileSize(videoFile) else -1L}),preview:${item.previewUri}(exist=$previewOk,size=${if (FileUtils.isReadableFile(item.previewUri)) FileUtils.getFileSize(item.previewUri) else -1L})"
                        )
                        // Success calls onStateChanged so the local paths are saved; a missing
                        // file sets buildFailed, which makes the next checkOrRestartBuild throw
                        // instead of rebuilding.
                        if (videoOk && previewOk) {
                            buildFailed = false
                            this@TemplateUploadTask.onStateChanged()
                            AppLogger.error(AppConst.getLogTag(), "[buildcheck] build output OK")
                        } else {
                            buildFailed = true
                            AppLogger.error(
                                AppConst.getLogTag(),
                                "build finished but output missing! video:$videoFile(exist=$videoOk),preview:${item.previewUri}(exist=$previewOk)"
                            )
                        }
                    } catch (ex: Throwable) {
                        // The exporter's status is set to -1, queued preview frames are cancelled
                        // and the throwable is rethrown to the pool.
                        this@TemplateUploadTask.videoExporter?.status = -1
                        AppLogger.error(AppConst.getLogTag(), "[buildcheck] build threw throwable:")
                        AppLogger.exception(AppConst.getLogTag(), ex)
                        prebuilder?.cancel()
                        throw ex
                    } finally {
                        // Cleared on every exit so the next check can look at the outputs again.
                        this@TemplateUploadTask.building.set(false)
                    }
                }
                // The build is now queued, so this pass reports not ready.
                return false
            }
        }

        /**
         * Resets the jobs and the build budget, so each run of the task gets two fresh build
         * attempts.
         */
        override fun init() {
            videoCall?.reset()
            previewCall?.reset()
            retryCount = 0
            failed = false
            buildFailed = false
        }

        override fun cancel() {
        }
    }

    /**
     * The template's edit state: the project state saved in the publish folder, which state.zip and
     * res.zip are made from. It is checked first, when the resources are readied, so a folder
     * without a project the storage can open fails the upload before any media is sent.
     */
    inner class EditStateItem(override val name: String = "editstate") : UploadResource {
        private var checked = false

        override fun getProgress(): Float = if (checked) 1f else 0f

        override fun init() {
            // Throws when isValidProject rejects pubDir; as the first entry in the list its init
            // runs before the others.
            if (!PersistFactory.isValidProject(pubDir)) {
                throw IllegalStateException("no project state in publish dir:$pubDir")
            }
            checked = true
        }

        override fun cancel() {
            // Cancelling clears the check so the next init validates again.
            checked = false
        }
    }

    /**
     * Handles the drawn resources held by the resource manager. init snapshots the sorted list and
     * calls upload(uploader) on every clip source, and getProgress then polls uploadTo on each
     * clip.
     */
    inner class RawResItem: UploadResource {
        private var displayName:String
        constructor(name:String = "rawres"){
            this.displayName = name
        }
        override val name: String
            get() = displayName

        override fun getProgress(): Float {
            // No snapshot or an empty one counts as done.
            val alldrs = resources
            if(alldrs == null)
                return 1f
            if(alldrs.size < 1)
                return 1f
            ensureResourcesChecked()
            var cnt = 0
            var curr = 0
            for (d in alldrs){
                if(d is ResourceClip){
                    val source = d.getSource()
                    val ret = source.uploadTo(uploader, getPubResource()!!, this@TemplateUploadTask)
                    // A nonzero uploadTo counts the clip as 100, otherwise getResId's value is
                    // added as its share; two clips at 100 and 40 give 140 / 2 / 100 = 0.7.
                    if(ret != 0){
                        curr += 100
                    }else {
                        curr += d.getSource().getResId(getPubResource()!!)
                    }
                    cnt++
                }
            }
            // With no clip among the resources the item reports 1.
            if(cnt > 0)
                return curr.toFloat()/cnt/100f
            return 1f
        }

        var resources: List<ManagedResource>? = null
        override fun init() {
            val q = getPubResource()!!
            val alldrs = q.getDrawResourcesSorted()
            resources = alldrs
            val copy = ArrayList<ManagedResource>()
            for(d in alldrs){
                if(d is ResourceClip){
                    copy.add(d)
                }
            }
            for(d in copy){
                (d as ResourceClip).getSource().upload(uploader)
            }
        }

        override fun cancel() {
            val alldrs = resources
            if(alldrs == null){
                AppLogger.error(AppConst.getLogTag(),"alldrs is null")
                return
            }
            // When preparation has run, the manager's resources are refreshed and prepared cleared
            // so the next start verifies them again.
            if(prepared){
                //当前准备中，取消准备
                val q = getPubResource()!!
                q.updateAllResources()
                prepared = false
            }
            for(d in alldrs){
                if(d is ResourceClip){
                    d.getSource().upload(uploader)
                }
            }

        }
    }

    /**
     * Builds the list only on the first call but calls init on every entry each time, so a retry
     * reuses the same objects with their jobs reset. The order is edit-state check, drawn
     * resources, models, video, effects, the dependent group, then extra local files. Any init may
     * throw, ending the run through onUploadError.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun collectResources(): List<UploadResource>{
        if(uploadResources.size == 0){
            uploadResources.add(EditStateItem())
            uploadResources.add(RawResItem())//模板资源
            val modelRoot = LottieComposition.getModelDir(pubDir)
            for(model in item.models){
                val fullpath = FileUtils.combinePath(modelRoot,model)
                if(!FileUtils.isReadableFile(fullpath)){
                    throw IllegalStateException("model not exists,path:$fullpath")
                }
                // Requires the model dir to lie inside pubDir: pubDir /p and /p/models/a.obj give
                // /models/a.obj, the key later used with putRemoteUrl.
                val rel = fullpath.substring(pubDir.length)
                uploadResources.add(ModelItem(fullpath,rel))
            }
            uploadResources.add(VideoItem())
            if(item.effects.size > 0){
                // All effects go into one parallel group.
                var effects = ParallelGroupResource("effects")
                for(effcts in item.effects){
                    effects.addChild(EffectItem(effcts))
                }
                uploadResources.add(effects)
            }
            //模板依赖
            val tmplGroup = ParallelGroupResource("state and resstate")
            tmplGroup.addChild(TemplateStateItem())
            tmplGroup.addChild(StateResItem())
            // The group is given the state pair and, through addChildren, every resource added so
            // far, and is then appended after them; the extra local files come later and are not
            // among its children.
            val dependant = DependentGroupResource("dep for res",
                ListUtils.asList(tmplGroup))
            dependant.addChildren(uploadResources)
            uploadResources.add(dependant)
            this@TemplateUploadTask.localFiles.forEach { pair ->
                if(!FileUtils.isReadableFile(pair.second))
                    throw IllegalStateException("local relres not exist:${pair.second},relpath:${pair.first}")
                uploadResources.add(ModelResource(pair.second,pair.first,pair.first))
            }
        }

        // Runs on every call, including reused entries, so each start re-initialises all pieces.
        for(r in uploadResources) {
            r.init()
        }
        return uploadResources
    }

    /**
     * Clears prepared so the next ensureResourcesChecked verifies the resource dir again.
     */
    override fun onPrepare(){
        super.onPrepare()
        prepared = false
    }

    /**
     * Called from onStateChanged before each save; it does nothing here.
     */
    fun onAfterDone(){
    }

    fun startUploadTask(){
        // The tracker is captured first, so a later start cannot change which tracker this run
        // finishes.
        val tracker = this.publishTracker
        onPrepare()
        // Resources that reached 1 are kept here and then counted as 1 without being polled again.
        val uploadProgresses = ArrayList<UploadResource>()
        ThreadPools.submitUpload {
            try {
                ensureResourcesChecked()
                // Without a network the run fails at once with the localized network-off message.
                if (!AppUtils.isNetworkAvailable(context)) {
                    throw IllegalStateException(
                        context.getString(
                            R.string.status_networkoff
                        )
                    )
                }
                val isRetry = isFailed
                AppLogger.error("test", "start to upload temp:${item.resId},isretry:$isRetry")
                beginUpload()
                // The preprocessing wait and a state save both happen before the resource list is
                // built.
                waitPreprocess()
                onStateChanged()
                val resources = collectResources()
                var totalcnt = 0
                // Each pass polls every pending resource once and sums their fractions.
                do {
                    var totalProgress = 0f
                    var compcount = 0
                    for (r in resources) {
                        compcount++
                        if(uploadProgresses.contains(r)){
                            totalProgress += 1f
                            continue
                        }
                        val rprog = r.getProgress()
                        totalcnt++

                        if(rprog == 1f) {
                            // Only an exact 1 marks a resource done; anything less is polled again
                            // next pass.
                            uploadProgresses.add(r)
                        }
                        totalProgress += rprog
                        if(totalcnt % 50 == 0)
                            AppLogger.error(AppConst.getLogTag(),"name:${r.name}, progress:$rprog")
                    }
                    // All pieces at 1, so commit; the exact float compare holds because completed
                    // pieces add exactly 1, e.g. four resources sum to 4.0.
                    if (totalProgress == compcount * 1f) {
                        onStateChanged()
                        AppLogger.error(AppConst.getLogTag(),"start to commit item:${item.title}")
                        val update = isUpdate
                        this.commitItem { value ->
                            progress = 1f
                            // The callback always sets progress to 1, which the wait loop below
                            // watches. A reply of 0 finishes the task; -2 also marks it uploaded,
                            // clears local state and finishes it, but the listener gets onError
                            // with the duplicate message; any other value or a failed reply fails
                            // the task.
                            if (value.isOk) {
                                if (value.value == 0)
                                {
                                    //成功
                                    tracker?.finish(true)
                                    item.uploaded = true
                                    clearEditState()
                                    this.finish()
                                    if (update) {
                                        AppSetting.getInstance().incrementEditCount()
                                    } else {
                                        AppSetting.getInstance().incrementUploadProjCount()
                                    }
                                    AppLogger.error(AppConst.getLogTag(),"finish commit item,isupdate:$update")
                                    listener?.onFinish(item)
                                } else if (value.value == -2) {
                                    //已经上传过，在此处清除
                                    tracker?.finish(false)
                                    item.uploaded = true
                                    clearEditState()
                                    this.finish()
                                    val msg = context.getString(R.string.res_dupupload)
                                    AppLogger.error(AppConst.getLogTag(),"failed to commit item,$msg")
                                    listener?.onError(item, msg)
                                } else {
                                    tracker?.finish(false)
                                    val str =
                                        "failed to commit item to server,$value"
                                    fail(str)
                                    AppLogger.error(AppConst.getLogTag(),"failed to commit item,$str")
                                    listener?.onError(
                                        item, str
                                    )
                                }
                            } else {
                                tracker?.finish(false)
                                val str =
                                    "failed to commit item to server,$value"
                                fail(str)
                                AppLogger.error(AppConst.getLogTag(),"failed to commit item,$str")
                                listener?.onError(
                                    item, str
                                )
                            }
                        }

                        var retrycnt = 0
                        val maxretry = 60
                        // Waits for the callback: after 59 one-second sleeps ++retrycnt reaches 60
                        // and the loop ends, which is how a timeout is detected below.
                        while (progress < 1.0f && ++retrycnt < maxretry) {
                            Thread.sleep(1000)
                        }
                        onStateChanged()
                        // A finished task is reported done; otherwise it is reported not done, and
                        // on timeout also failed with a listener error.
                        if (this.isFinished) {
                            GoodsManageLocator.getGoodsManage().onItemDownloaded(this,true)
                        } else {
                            if (retrycnt >= maxretry) {
                                tracker?.finish(false)
                                fail("failed to commit to server,out of max retrycount")
                                onStateChanged()
                            }
                            GoodsManageLocator.getGoodsManage().onItemDownloaded(this,false)
                            if (retrycnt >= maxretry && listener != null) {
                                listener!!.onError(
                                    item,
                                    "failed to commit to server,out of max retrycount"
                                )
                            }
                        }
                        // The loop ends after a commit attempt whatever its outcome.
                        break
                    }
                    // Dividing by one more than the count keeps the shown fraction below 1 while
                    // pieces are pending: 3.0 over 4 resources gives 3 / 5 = 0.6.
                    compcount++
                    totalProgress /= compcount.toFloat()
                    // Any value of 1 or more is shown as 0.9 until the commit sets 1.
                    val p = if(totalProgress < 1f) totalProgress else 0.9f
                    progress = p
                    if (!AppUtils.isNetworkAvailable(context)) {
                        throw IllegalStateException(
                            context.getString(
                                R.string.status_networkoff
                            )
                        )
                    }
                    // Polls every ten seconds until the cancel token fires.
                    Thread.sleep(10000)
                } while (!cancelToken.checkCancelled())
                AppLogger.error("test", "finish uploading temp:${item.resId}")
            } catch (ex: Exception) {
                tracker?.finish(false)
                onUploadError(ex)
            } finally {
                // A cancelled run ends its tracker as failed.
                if(cancelToken.checkCancelled() && tracker != null){
                    tracker.finish(false)// 取消
                }
                // The flag is cleared under the task lock, as start reads and sets it, so start
                // can run again.
                synchronized(this@TemplateUploadTask) {
                    uploading.set(false)
                }
            }
        }
    }

    /**
     * Set by clearEditState; onStateChanged stops saving once it is true.
     */
    private var deleted: AtomicBoolean = AtomicBoolean(false)
    /**
     * True from the moment a build is queued until its job ends, success or failure.
     */
    val building = AtomicBoolean(false)
    /**
     * Filled once by collectResources and reused on later runs.
     */
    private val uploadResources = ArrayList<ResourceUploadTask.UploadResource>()
}
