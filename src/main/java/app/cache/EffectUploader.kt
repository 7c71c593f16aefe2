/*
 * Uploads an AECommonResource on top of ResourceUploadTask in three stages. beforeCommit blocks
 * until the server answers a request about the item. collectResources returns the preview and data
 * upload tasks, and onResourceReady writes their results back into the item. On the preview path,
 * PreviewBuilder renders preview.webp from projDir on a worker thread and sets item.previewUri;
 * PreviewResource runs after it. Both tasks are cached in fields, so the == checks in
 * onResourceReady match what collectResources returned.
 */
package app.cache

import android.content.Context
import app.catalog.ResourceUploadTask
import app.export.FrameDurationBuildTask
import app.goods.GoodsManageLocator
import app.ui.ToastUtils
import app.ui.language.LanguageUtils
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.MySize
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import kotlin.jvm.internal.Ref
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.filters.EffectUplodState
import java.util.concurrent.atomic.AtomicInteger

/**
 *  1. commit preview image:prepare and upload preview image
 *  2. commit materials:prepare and upload all related resources
 */
class EffectUploader(
    context: Context,
    item: AECommonResource,
    pubDir: String,
    projDir: String,
) : ResourceUploadTask<AECommonResource>(context, item, pubDir, GoodsManageLocator.getGoodsManage().uploadManager!!) {
    /**
     * Kept as a property because serialize and PreviewBuilder.generatePreview both read it.
     */
    val projDir: String = projDir

    /**
     * Created lazily, once per uploader; onResourceReady matches against this exact object, so
     * replacing it would stop the item from being updated.
     */
    private var previewTask: UploadResource? = null
    private var dataTask: FileResource? = null

    /**
     * Packs item, pubDir and projDir, but not context, into an EffectUplodState and turns it into
     * bytes with ObjectSerializer.
     */
    fun serialize(): ByteArray {
        val obj = EffectUplodState()
        obj.item = item
        obj.pubDir = pubDir
        obj.projDir = projDir
        return ObjectSerializer.toBytes(obj)
    }


    override fun beforeCommit() {
        // 0 while waiting, 1 on an ok reply, -1 otherwise. The callback stores respRef.element
        // before setting status, so a nonzero status seen here means the response is already
        // visible.
        val status = AtomicInteger(0)
        val respRef = Ref.ObjectRef<MyHttpReturnValue<Int>?>()
        GoodsManageLocator.getGoodsManage().getResLikeCount(item) { obj ->
            respRef.element = obj
            if (obj.isOk()) {
                status.set(1)
            } else {
                status.set(-1)
            }
        }
        AppLogger.error(UploadLog.TAG, "start to wait commit return")
        // Polls once a second; count++ < 100 allows at most 101 sleeps, about 101 seconds, before
        // giving up with status still 0.
        var count = 0
        do {
            Thread.sleep(1000)
        } while (status.get() == 0 && count++ < 100)
        AppLogger.error(UploadLog.TAG, "finish waiting commit,status:${status.get()}")
        // A timeout leaves respRef empty and this throws; a reply that is not ok still reaches the
        // value checks below.
        val resp = respRef.element ?: throw IllegalStateException("failed to commit to server")
        // A value of 0 is the only accepted result. Both 0 and -2 drop the item from the recent
        // list, and -2 also toasts the res_dupupload string and fails.
        if (0 == resp.value) {
            AppLogger.error(UploadLog.TAG, "finish commit item")
            GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, item.resId)
        } else if (-2 == resp.value) {
            GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, item.resId)
            val err = context.getString(R.string.res_dupupload)
            AppLogger.error(UploadLog.TAG, "$err ,title:${item.title}")
            ToastUtils.showShortToast(context, item.title + " " + err)
            throw IllegalStateException(err)
        } else {
            val errMsg = "failed to commit item to server,${resp.toString()}"
            ToastUtils.showShortToast(context, item.title + " " + errMsg)
            AppLogger.error(UploadLog.TAG, "failed to commit item,$errMsg")
            throw IllegalStateException(errMsg)
        }
    }


    /**
     * A part is queued only while HttpManage.isLocalFile is false for its URI, so an empty list
     * means neither part is queued.
     */
    override fun collectResources(): List<UploadResource> {
        val res = ArrayList<UploadResource>()
        //preview webp
        if (!HttpManage.isLocalFile(item.previewUri)) {
            if (previewTask == null) {
                // PreviewBuilder must produce the file before PreviewResource runs, hence the
                // sequential group.
                val group = SequentialGroupResource("preview")
                group.addChild(PreviewBuilder())
                group.addChild(PreviewResource())
                previewTask = group
            }
            res.add(previewTask!!)
        }
        //uploading material
        if (!HttpManage.isLocalFile(item.dataUri)) {
            if (dataTask == null) {
                // Uploaded under the name data.zip, with resId followed by data as the last
                // argument.
                dataTask = FileResource(
                    item.dataUri,
                    FileUtils.getAvailableSize(item.dataUri).toInt(),
                    "data.zip",
                    item.resId + "data"
                )
            }
            res.add(dataTask!!)
        }
        return res
    }

    override fun onResourceReady(res: UploadResource) {
        super.onResourceReady(res)
        // Preview readiness copies previewUri into detailImage and notifies listeners; data
        // readiness replaces dataUri with the uploaded remote URL.
        if (previewTask == res) {
            item.detailImage = item.previewUri
            onStateChanged()
        } else if (dataTask == res) {
            item.dataUri = dataTask!!.getRemoteUrl()
        }
    }


    /**
     * Upload step that produces the preview file itself; the caller's polling of getProgress also
     * starts the build.
     */
    inner class PreviewBuilder(translation: String = "build preview") : UploadResource {
        override val name: String = translation
        var fileSize: Int = 0
        var failed: Boolean = false
        var builder: FrameDurationBuildTask? = null
        /**
         * Passed to each FrameDurationBuildTask; cancel fires it and swaps in a fresh token so a
         * restarted build does not start out cancelled.
         */
        var cache = CancelToken()
        override fun init() {
            // Clears an earlier failure so getProgress can start a new build instead of throwing.
            failed = false
        }

        override fun cancel() {
            cache.cancel()
            cache = CancelToken()
            builder = null
        }

        override fun getProgress(): Float {
            // Either URI check returning 1.0 ends the step; generatePreview's write to previewUri
            // is what makes the second check pass.
            if (HttpManage.isLocalFile(item.previewUri)) return 1.0f
            if (FileUtils.isReadableFile(item.previewUri)) return 1.0f
            // A failed build surfaces as an exception, with its message picked by
            // LanguageUtils.isChineseLocale.
            if (failed) {
                if (LanguageUtils.isChineseLocale()) {
                    throw IllegalStateException("生成预览图失败,请重试")
                } else {
                    throw IllegalStateException("failed to build preview webp,please retry later")
                }
            }
            val current = builder
            if (current != null) {
                val rate = current.progress
                // A finished build reports 0.9, not 1.0, until previewUri points at a readable
                // file; for example, rate 1.0 yields 0.9 while generatePreview is still checking
                // the size.
                return if (rate < 1.0f) rate else 0.9f
            }
            //not started,start to build
            val path = Ref.ObjectRef<String>()
            path.element = FileUtils.joinFilePath(pubDir, "preview.webp")
            path.element = FileUtils.addAeExt(path.element)
            builder = FrameDurationBuildTask(path.element, 100, cache, null)
            val size = MySize(800, 800)
            ThreadPools.runOnNonUiThread { generatePreview(this@EffectUploader, size, path) }
            return 0f
        }

        private fun generatePreview(
            thiz: EffectUploader?,
            size: MySize,
            path: Ref.ObjectRef<String>
        ) {
            val task = builder
            if (task != null) {
                // Runs the build synchronously on the worker thread; a false return marks the step
                // failed and clears builder.
                if (!task.buildWithState(thiz!!.context, thiz.projDir, false, size)) {
                    failed = true
                    builder = null
                    return
                }
                //wait a little for success
                Thread.sleep(50)
                // A missing or empty output file also counts as a failure.
                fileSize = FileUtils.getAvailableSize(path.element).toInt()
                if (fileSize <= 0) {
                    builder = null
                    failed = true
                    return
                }
                // Publishing the path here makes the next getProgress return 1.0.
                thiz.item.previewUri = path.element
            }
        }
    }
}
