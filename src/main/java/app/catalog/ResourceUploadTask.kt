/*
 * Uploads one user resource item and reports its progress to a listener. start() marks the task as
 * uploading, then hands the work to an upload thread. That thread runs the queued steps, then
 * prepare() and waitPreprocess(), then polls collectResources() every two seconds. It adds up each
 * resource's getProgress() until every resource reports 1.0, and then commits. Each UploadResource
 * creates its own FileUploadJob on its first poll and returns that job's startUpload() value, so
 * polling is what drives the uploads. The group classes combine child progress in parallel,
 * sequential or dependent order. Progress reaches the listener on the main thread through the
 * progress setter, cancellation comes through cancelToken, and submitProcess work runs on a
 * two-thread pool that waitPreprocess waits on.
 */
package app.catalog

import android.content.Context
import android.text.TextUtils
import com.elrirel.R
import com.elrirel.network.HttpManage
import com.elrirel.network.UploadFileManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import app.callback.ActionCallback
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.CancelToken
import app.util2.ThreadPools
import layout.ae.goods.base.UploadItem
import layout.ae.goods.base.UserBaseResource
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

abstract class ResourceUploadTask<T:UserBaseResource>(val context:Context,
                                                      item:T, val pubDir:String, val uploader:UploadFileManage) :
    ResourceItem<T>(item) {
    /**
     * Runs the work handed to submitProcess, two jobs at a time; release() and cancelTask() shut
     * it down.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Counts submitted processes that have not yet finished; it goes up before submission and down
     * in each job's finally, and waitPreprocess polls it down to zero.
     */
    private val pendingCount = AtomicInteger(0)
    /**
     * Holds the exception from a failed process; a later failure overwrites an earlier one, and
     * waitPreprocess rethrows it once and clears it.
     */
    private var lastError:Exception? = null
    protected var postAction: ActionCallback<ResourceItem<T>>? = null
    protected val cancelToken = CancelToken()
    /**
     * Set under synchronized(this) in start() and cleared in its finally, so a second start()
     * during a run returns at once and a start() after a failure can retry.
     */
    var uploading = AtomicBoolean(false)
    /**
     * Pairs each step action with its name for logging; every access locks on the list itself.
     */
    private val steps = ArrayList<Pair<ActionCallback<ResourceUploadTask<T>>, String>>()
    private val stepsShare = 0.1f

    /**
     * Queues a step (zipping, rendering a preview...) that runs on the upload thread when the task
     * starts, before its resources are readied; a finished step is not run again on a retry.
     */
    fun addStep(action: ActionCallback<ResourceUploadTask<T>>, name: String) {
        synchronized(steps) {
            steps.add(Pair(action, name))
        }
    }

    /**
     * The head step is read under the lock but run outside it, so a step may call addStep. It is
     * removed only after doAction returns, so a step that throws stays at the head and runs first
     * on the next start().
     */
    private fun runSteps() {
        while (true) {
            val step = synchronized(steps) { steps.firstOrNull() } ?: return
            AppLogger.error(UploadConstants.uploadTag, "run step:${step.second}")
            step.first.doAction(this)
            synchronized(steps) { steps.remove(step) }
        }
    }

    /**
     * Called from inside a long step when one part of it is done, so the listener sees the task
     * move while its steps run: each call takes the progress half of the way left to stepsShare,
     * the part of the bar the steps report before the uploads report theirs.
     */
    fun advanceProgress() {
        // A progress of -1 (not started) counts as 0. Example: successive calls give 0.05, 0.075,
        // 0.0875, which approach stepsShare without passing it.
        val current = if (progress < 0f) 0f else progress
        if (current >= stepsShare) return
        progress = current + (stepsShare - current) / 2
    }

    open fun start(){
        // A finished task does no work and only reports onFinish again; the check is repeated
        // under the lock because another thread may finish or start the task between the two
        // checks.
        if(isFinished){
            if(listener != null){
                listener!!.onFinish(item)
            }
            return
        }

        synchronized(this){
            if(isFinished){
                if(listener != null){
                    listener!!.onFinish(item)
                }
                return
            }
            if(uploading.get()){
                return
            }
            uploading.set(true)
        }
        // onStart and onPrepare run on the caller's thread before any upload work is queued.
        listener?.onStart(item)
        onPrepare()

        // Lives only for this run; a resource is added the first time it polls at 1.0, so
        // onResourceReady fires once per resource per start().
        val uploadedList = ArrayList<UploadResource>()
        ThreadPools.submitUpload{
            try {
                // A missing network fails the run before any step runs; the same check is repeated
                // after every poll.
                if(!AppUtils.isNetworkAvailable(context)){
                    throw IllegalStateException(context.getString(R.string.status_networkoff))
                }
                runSteps()
                this.prepare()
                waitPreprocess()

                // This list is the one polled below; prepare() takes its own list from
                // collectResources().
                val resources = collectResources()
                AppLogger.error("start to upload:${item!!.title},resid:${item!!.resId}")
                // Each pass calls getProgress on every resource not yet done, which starts or
                // advances its upload.
                while (true) {
                    var finished = 0.0f
                    var itemIndex = 0
                    for (res in resources) {
                        itemIndex++
                        if(!uploadedList.contains(res)) {
                            val currentP = res.getProgress()
                            if (currentP == 1.0f) {
                                uploadedList.add(res)
                                onResourceReady(res)
                            }
                            finished += currentP
                            AppLogger.error(UploadConstants.uploadTag,"name:${res.name}, progress:${currentP}")
                        }else{
                            finished += 1.0f
                        }
                    }

                    // Done only when each resource counts as 1.0, that is when finished equals the
                    // resource count.
                    if(finished == itemIndex * 1.0f){
                        //上传完毕
                        break
                    }

                    // Dividing by the count plus one keeps the bar short of full until the commit.
                    // Example: three resources at 1.0, 0.5 and 0 give finished 1.5, and 1.5 / 4 =
                    // 0.375.
                    itemIndex++
                    val ratio = finished / itemIndex
                    if(ratio < 1.0f){
                        progress = ratio
                    }else{
                        progress = 0.9f
                    }

                    if(!AppUtils.isNetworkAvailable(context)){
                        throw IllegalStateException(context.getString(R.string.status_networkoff))
                    }

                    // On cancel, every resource's cancel() is called and onError is posted with
                    // "User Cancel". The run returns without calling fail(), and finally still
                    // clears uploading.
                    if(cancelToken.checkCancelled()){
                        //终止
                        for (res in resources) {
                            res.cancel()
                        }
                        if(listener != null) {
                            ThreadPools.postOnMain(){
                                listener!!.onError(item, "User Cancel")
                            }
                        }
                        AppLogger.error(UploadConstants.uploadTag, "user cancel uploading")
                        return@submitUpload
                    }
                    // The poll interval. An interrupt here throws InterruptedException, which the
                    // catch below turns into a failed run.
                    Thread.sleep(2000)
                }
                AppLogger.error(UploadConstants.uploadTag, "start to commit item,previewsize:${FileUtils.formatFileSize(item!!.previewFileSize.toLong())}")
                // beforeCommit runs after all uploads are done but before progress reaches 1.0 and
                // finish() is called; if it throws, the item is failed rather than finished.
                beforeCommit()
                progress = 1.0f
                this.onStateChanged()
                this.finish()

                ThreadPools.postOnMain(){
                    listener?.onFinish(item)
                }
                AppLogger.error(UploadConstants.uploadTag, "finish uploading:${item!!.title},resid:${item!!.resId}")
            }catch (e:Exception){
                AppLogger.error(UploadConstants.uploadTag, e)
                fail(e.message ?: "")
                if(listener != null) {
                    ThreadPools.postOnMain(){
                        listener!!.onError(item, e.message ?: "")
                    }
                }
            }finally {
                synchronized(this){
                    uploading.set(false)
                }
            }
        }
    }

    /**
     * getProgress returns a value from 0 to 1, is called again and again, and is where the upload
     * work starts; 1.0 means the resource is done. init is called from prepare() before polling
     * starts.
     */
    interface UploadResource{
        val name:String
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun getProgress():Float
        fun cancel()
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun init()
    }

    /**
     * Starts at -1 (not started). The setter posts only when the value changes, and the posted
     * block reads progress when it runs rather than v, so quick successive sets can report the
     * latest value more than once. Example: 0.375 reports 37 of 100.
     */
    open var progress = -1.0f
        set(v){
            if(field == v){
                return
            }
            field = v
            if(listener != null) {
                ThreadPools.postOnMain(){
                    listener!!.onProgress(item!!, (progress * 100).toLong(), 100)
                }
            }
        }

    /**
     * Waits in one-second sleeps for the submitted processes. A cancel breaks the wait early, and
     * the stored error is rethrown only when no process is still pending, so a cancelled wait
     * returns without throwing.
     */
    protected fun waitPreprocess(){
        AppLogger.error(UploadConstants.uploadTag, "start to wait preproces finish")
        while (pendingCount.get() > 0){
            if(cancelToken.checkCancelled()){
                break
            }
            Thread.sleep(1000)
        }
        AppLogger.error(UploadConstants.uploadTag, "preprocess finish")
        if(pendingCount.get() <= 0) {
            if (lastError != null) {
                val error = lastError!!
                lastError = null
                throw error
            }
        }
    }

    /**
     * Readies every resource to upload (a model is zipped here), so the polls that follow only
     * upload.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    open fun prepare(){
        for (res in collectResources()) {
            res.init()
        }
    }

    /** Stops the threads that run this task's preprocessing; a released task is not started again. */
    open fun release(){
        executor.shutdownNow()
    }

    /**
     * A hook that runs on the upload thread once every resource is done, before the item is
     * committed.
     */
    @Throws(InterruptedException::class)
    open fun beforeCommit(){

    }

    /**
     * The token stops the poll loop, waitPreprocess and any process that has not yet begun its
     * action, and release() interrupts the processes already running.
     */
    open fun cancelTask(){
        cancelToken.cancel();
        release()
    }

    /**
     * Runs postAction with this task on the main thread; nothing happens when it is unset.
     */
    fun triggerPostAction(){
        if(postAction != null) {
            ThreadPools.postOnMain() {
                postAction!!.doAction(this@ResourceUploadTask)
            }
        }
    }

    /**
     * A hook that runs on the caller's thread of start(), before the upload thread is used.
     */
    open fun onPrepare(){

    }

    /**
     * A hook that runs on the upload thread when a resource is first seen at 1.0.
     */
    open fun onResourceReady(res:UploadResource){

    }

    protected fun submitProcess(action: ActionCallback<ResourceUploadTask<T>>, name:String){
        // The count goes up before submitting, so waitPreprocess cannot read zero before the job
        // starts. A failure is stored in lastError instead of being thrown, and the count goes
        // down in finally whether the job succeeds or fails.
        pendingCount.incrementAndGet()
        executor.submit {
            try {
                AppLogger.error(UploadConstants.uploadTag, "start to process:$name")
                if(cancelToken.checkCancelled()){
                    throw IllegalStateException("user cancel")
                }
                action.doAction(this)
            }catch (e:Exception){
                lastError = e
                AppLogger.error(
                    UploadConstants.uploadTag,
                    "Exception on process:$name,$e"
                )
            }finally {
                AppLogger.error(UploadConstants.uploadTag, "finish process:$name")
                pendingCount.decrementAndGet()
            }
        }
    }

    /**
     * Called once by prepare() and once by the upload loop in each start().
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    abstract fun collectResources():List<UploadResource>

    /**
     * Builds an UploadTask that shares this task's uploader and cancelToken.
     */
    inner class FileUploadJob(localpath:String, fileExt:String,
                        onFinish: ActionCallback<String>, fileId:String? = null)
        : UploadTask(uploader, cancelToken, localpath, fileExt, fileId, onFinish){

    }

    /**
     * Progress is the plain average of all children, and every child is polled on each pass, so
     * all of them upload at once. Example: 1.0 and 0.5 give 0.75; with no children the group
     * counts as done.
     */
    class ParallelGroupResource(override val name:String) : UploadResource {
        val children = ArrayList<UploadResource>()

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            var sum = 0.0f
            for (child in children) {
                sum += child.getProgress()
            }
            return if(children.size == 0){
                1.0f
            }else {
                sum / children.size
            }
        }

        fun addChild(res:UploadResource) {
            children.add(res)
        }

        override fun cancel() {
            for (child in children) {
                child.cancel()
            }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun init() {
            for (child in children) {
                child.init()
            }
        }
    }

    /**
     * Polling stops at the first child below 1.0, so later children are not polled and their
     * uploads do not start until the earlier ones finish. Example: 1.0, 0.4 and 0 give 1.4 / 3 ≈
     * 0.47.
     */
    class SequentialGroupResource(override val name:String) : UploadResource {
        val children = ArrayList<UploadResource>()

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            var sum = 0.0f
            for (child in children) {
                val p = child.getProgress()
                sum += p
                if(p < 1.0f){
                    break
                }
            }
            return if(children.size == 0){
                1.0f
            }else {
                sum / children.size
            }
        }

        fun addChild(res:UploadResource) {
            children.add(res)
        }

        override fun cancel() {
            for (child in children) {
                child.cancel()
            }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun init() {
            for (child in children) {
                child.init()
            }
        }
    }

    /**
     * Reports 0 until every added resource reaches 1.0, and only then averages the required
     * resources. Example: an added resource at 0.8 gives 0, then required resources at 1.0 and 0.5
     * give 0.75. cancel() reaches only the added resources.
     */
    class DependentGroupResource(override val name:String,
                                       private val requiredResources: List<UploadResource>) : UploadResource {
        private val addedResources = ArrayList<UploadResource>()

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun getProgress(): Float {
            var sum = 0.0f
            if(addedResources.size > 0) {
                for (res in addedResources) {
                    val finishP = res.getProgress()
                    if (finishP < 1.0f) {
                        AppLogger.error(UploadConstants.uploadTag,
                            "wait ${res.name} to finish,it progress:$finishP")
                        return 0.0f
                    }
                }
            }

            for (req in requiredResources) {
                val p = req.getProgress()
                sum += p
            }

            return if(requiredResources.size == 0){
                1.0f
            }else {
                sum / requiredResources.size
            }
        }

        fun addChildren(ditems:List<UploadResource>){
            addedResources.addAll(ditems)
        }

        override fun cancel() {
            for (res in addedResources) {
                res.cancel()
            }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun init() {
            for (child in requiredResources) {
                child.init()
            }
            for (child in addedResources) {
                child.init()
            }
        }
    }

    /**
     * remoteUrl starts as the local file path and is replaced by the returned URL on success;
     * HttpManage.isLocalFile on it decides whether the file still needs uploading.
     */
    inner class FileResource(var filePath:String, val fileSize:Int, override val name:String =
            FileUtils.getFileName(filePath), val fileId:String? = null) : UploadResource {
        protected var fileTask:FileUploadJob? = null
        private var remoteUrl:String = this.filePath

        fun getRemoteUrl():String{
            return remoteUrl
        }

        private fun onUploadSuccess(task: ResourceUploadTask<T>, url:String){
            synchronized(task){
                remoteUrl = url
                AppLogger.error(
                    UploadConstants.uploadTag,
                    "succeed to upload file:$filePath to :$remoteUrl"
                )
            }
        }

        /**
         * Resets an existing job so a retry goes through it again; remoteUrl is kept, so a file
         * already uploaded stays done.
         */
        override fun init() {
            if(fileTask != null) {
                fileTask!!.reset()
            }
        }

        override fun cancel() {

        }

        /**
         * A quick check is made outside the lock and repeated inside it. On the first poll the job
         * is created, or an exception is thrown if the file cannot be read, which fails the whole
         * run.
         */
        override fun getProgress(): Float {
            if(HttpManage.isLocalFile(remoteUrl)) {
                return 1.0f
            }
            synchronized(this){
                if(!HttpManage.isLocalFile(remoteUrl)) {
                    if (fileTask == null) {
                        if (!FileUtils.isReadableFile(filePath)) {
                            AppLogger.error(
                                UploadConstants.uploadTag,
                                "file not exist,${filePath}"
                            )
                            throw IllegalStateException("file not exist for upload,${filePath}")
                        }
                        val fileExt = FileUtils.getFileExt(filePath)
                        fileTask = FileUploadJob(filePath, fileExt, ActionCallback {
                            onUploadSuccess(this@ResourceUploadTask, it)
                        }, fileId = fileId)
                    }
                    return fileTask!!.startUpload()
                }
            }
            return 1.0f
        }
    }

    /**
     * item.previewUri serves as both the local source and the remote result. An empty value falls
     * back to "preview" under pubDir, and the measured previewFileSize is what start() logs before
     * the commit.
     */
    inner class PreviewResource(override val name:String = "preview") : UploadResource {
        private var previewTask:FileUploadJob? = null

        private fun onPreviewUploaded(task: ResourceUploadTask<T>, url:String){
            synchronized(task){
                item!!.previewUri = url
            }
            task.onStateChanged()
        }

        override fun init() {
            if(previewTask != null) {
                previewTask!!.reset()
            }
        }

        override fun cancel() {

        }

        override fun getProgress(): Float {
            if(HttpManage.isLocalFile(item!!.previewUri)) {
                return 1.0f
            }
            synchronized(this){
                if(!HttpManage.isLocalFile(item!!.previewUri)) {
                    if (previewTask == null) {
                        if(TextUtils.isEmpty(item!!.previewUri)){
                            item!!.previewUri = FileUtils.combinePath(pubDir, "preview")
                        }

                        if (!FileUtils.isReadableFile(item!!.previewUri)) {
                            throw IllegalStateException("preview image not exist,${item!!.previewUri}")
                        }

                        var fileExt = FileUtils.getFileExt(item!!.previewUri)
                        // A preview without an extension is uploaded with the jpg extension.
                        if(fileExt.length <= 0){
                            fileExt = "jpg"
                        }
                        item!!.previewFileSize = FileUtils.getAvailableSize(item!!.previewUri).toInt()
                        previewTask = FileUploadJob(item!!.previewUri, fileExt,
                            ActionCallback { onPreviewUploaded(this@ResourceUploadTask, it) })
                    }
                    return previewTask!!.startUpload()
                }
            }
            return 1.0f
        }
    }

    /**
     * Keeps one upload job per fileMd5 across polls, created when an entry is first seen still
     * pointing at a local file. Each callback writes the returned URL into that entry's
     * downloadUrl.
     */
    inner class Md5UrlResourceGroup(override val name:String = "md5urls") : UploadResource {
        private val tasksByMd5 = HashMap<String, FileUploadJob>()

        override fun init() {
            for (task in tasksByMd5.values) {
                task.reset()
            }
        }

        override fun cancel() {

        }

        private fun onMd5Uploaded(uploadItem:UploadItem,
                                  task: ResourceUploadTask<T>, url:String){
            uploadItem.downloadUrl = url
            task.onStateChanged()
        }

        override fun getProgress(): Float {
            val urls = item!!.md5ToUrl
            // No md5 entries means nothing to upload.
            if(urls == null || urls.size < 1){
                return 1.0f
            }
            var sum = 0.0f
            for (item in urls) {
                if(HttpManage.isLocalFile(item.downloadUrl)) {
                    sum += 1.0f
                }else{
                    // An entry that is neither remote nor a readable local file fails the whole
                    // run.
                    if(TextUtils.isEmpty(item.downloadUrl)){
                        throw IllegalStateException("empty downloadurl for md5url,$item")
                    }
                    if(!FileUtils.isReadableFile(item.downloadUrl)){
                        throw IllegalStateException("local file not exist:${item.downloadUrl}" +
                                " for md5url,$item")
                    }
                    var task = tasksByMd5[item.fileMd5]
                    if(task == null){
                        // Falls back to the extension of the entry's fileName when the local path
                        // has none.
                        var fileExt = FileUtils.getFileExt(item.downloadUrl)!!
                        if(fileExt.length < 1){
                            fileExt = FileUtils.getFileExt(item.fileName)!!
                        }
                        task = FileUploadJob(item.downloadUrl, fileExt, ActionCallback {
                            onMd5Uploaded(item, this@ResourceUploadTask, it)
                        })
                        tasksByMd5[item.fileMd5] = task
                    }
                    sum += task.startUpload()
                }
            }

            // Example: two entries, one remote and one at 0.5, give 0.75. Once every entry is done
            // the jobs are dropped, and later polls see only remote URLs.
            if(sum == urls.size * 1.0f){
                tasksByMd5.clear()
                return 1.0f
            }

            return sum / urls.size
        }
    }

    /**
     * When getLocalPath returns a URL for relativePath, the model counts as uploaded. Otherwise
     * init() zips it into pubDir, unless needZip is false. Either upload callback records the URL
     * through putRemoteUrl under relativePath.
     */
    inner class ModelResource(val localFullPath:String, val relativePath:String, override val name:String, var needZip: Boolean = true) : UploadResource {
        private var uploadedUrl:String? = null
        private var fileTask:FileUploadJob? = null
        private var fileSize = 0
        private var zipPath = ""

        private fun onZipUploaded(task: ResourceUploadTask<T>, url:String){
            uploadedUrl = url
            task.putRemoteUrl(relativePath, url)
        }

        private fun onFileUploaded(task: ResourceUploadTask<T>, url:String){
            uploadedUrl = url
            task.putRemoteUrl(relativePath, url)
        }

        override fun init() {
            if(fileTask != null) {
                fileTask!!.reset()
            }
            AppLogger.error(UploadConstants.uploadTag, "relative res upload,fullpath:$localFullPath,relative:$relativePath,zip:$needZip")
            uploadedUrl = getLocalPath(relativePath)
            if(uploadedUrl != null){
                AppLogger.error(UploadConstants.uploadTag, "found uploaded url for model :$relativePath,removeurl:$uploadedUrl")
            }else {
                if(needZip) {
                    // The zip is named after relativePath without its extension, plus .zip, under
                    // pubDir; a stale copy is deleted first so the new zip is not mixed with it.
                    zipPath = "${FileUtils.getFileNameWithoutExt(relativePath)}.zip"
                    zipPath = FileUtils.combinePath(pubDir, zipPath)
                    if (FileUtils.isReadableFile(zipPath)) {
                        FileUtils.deleteFile(zipPath)
                    }
                    zipPath = ZipUtils.zip(localFullPath, zipPath, null)
                        ?: throw IllegalStateException("failed to zip model,srcpath:$localFullPath,zippath:$zipPath")

                    // fileSize is read from the zip when zipping, otherwise from the original
                    // file.
                    fileSize = FileUtils.getAvailableSize(zipPath).toInt()
                }else{
                    fileSize = FileUtils.getAvailableSize(localFullPath).toInt()
                }
            }
            AppLogger.error(UploadConstants.uploadTag, "model:${localFullPath},fileszie:$fileSize,needzip:$needZip,zippath:$zipPath")
        }

        override fun cancel() {


        }

        /**
         * The zip job reads zipPath, which only init() sets, so init() (called from prepare() in
         * start) has to run before the first poll.
         */
        override fun getProgress(): Float {
            if(uploadedUrl != null) {
                return 1.0f
            }
            if(fileTask == null){
                if(needZip) {
                    fileTask = FileUploadJob(zipPath, "zip",
                    ActionCallback { onZipUploaded(this@ResourceUploadTask, it) })
                }else{
                    val fileExt = FileUtils.getFileExt(localFullPath)
                    fileTask = FileUploadJob(localFullPath, fileExt,
                        ActionCallback { onFileUploaded(this@ResourceUploadTask, it) })
                }
            }
            return fileTask!!.startUpload()
        }
    }

}
