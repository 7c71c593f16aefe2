/*
 * Uploads one AECommonResource in two parts. beforeCommit submits the item and blocks until the
 * server callback answers. collectResources builds the upload units for the data file, preview,
 * detail image and detail previews. onResourceReady writes each finished unit's remote URL back
 * into the item. The resource fields are built once and reused, so the objects returned by
 * collectResources are the same ones onResourceReady later matches. Only item and pubDir are
 * persisted; a restored task recreates its resources on the next collectResources call.
 */
package app.resource2

import analytics.AppSetting
import android.content.Context
import android.text.TextUtils
import app.catalog.ResourceUploadTask as BaseUploadTask
import app.catalog.UploadConstants
import app.goods.GoodsManageLocator
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ObjectSerializer
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.utils.FileUtils
import java.util.concurrent.atomic.AtomicInteger
import layout.ae.goods.commonres.CommonResState
import layout.ae.goods.data.AECommonResource

/**
 * 资源上传任务，使用 AECommonResource 作为数据项。
 * 负责将 item 提交服务端，并收集待上传的资源。
 */
open class CommonResUploadTask : BaseUploadTask<AECommonResource> {

    /**
     * Created lazily in collectResources and then kept, so repeated collection hands back the same
     * instances that onResourceReady compares against.
     */
    private var dataResource: FileResource? = null
    private var previewResource: PreviewResource? = null
    private var detailResource: FileResource? = null
    private val uploadItems: ArrayList<UploadResource?> = ArrayList()
    /**
     * Filled in the same order as item.detailPreviews, so an index here is also the index of the
     * URL to replace there.
     */
    private val detailPreviewResources: MutableList<FileResource> = ArrayList<FileResource>()

    /**
     * The upload manager is taken from GoodsManage, and the !! throws if it is not set.
     */
    constructor(context: Context, item: AECommonResource, pubDir: String) : super(context, item, pubDir, GoodsManageLocator.getGoodsManage().uploadManager!!)

    /** 从保存的 CommonResState 恢复任务。 */
    constructor(state: CommonResState, context: Context) : this(context, state.item!!, state.pubDir)

    /** 将此上传任务序列化为存储格式，用于持久化存储。 */
    open fun serializeState(): ByteArray {
        val state = CommonResState()
        state.item = item
        state.pubDir = pubDir
        return ObjectSerializer.serialize(state)
    }

    /**
     * 将 item 提交到服务端，并等待服务端返回结果（最多约 100 秒）。
     */
    override fun beforeCommit() {
        // Stays 0 while waiting. onCommitReturned sets it to 1 or -1 from the server callback, and
        // the loop below polls it.
        val isSuccess = AtomicInteger(0)
        var result: MyHttpReturnValue<Int>? = null
        GoodsManageLocator.getGoodsManage().getResLikeCount(item) { value -> result = value; onCommitReturned(isSuccess, value) }
        AppLogger.error(UploadConstants.uploadTag, "start to wait commit return")
        var retry = 0
        // Blocks the calling thread and checks once per second after each sleep. Since retry
        // counts from 0 to 100, the wait ends after at most 101 sleeps, about 101 seconds.
        while (true) {
            Thread.sleep(1000)
            if (isSuccess.get() != 0 || retry++ >= 100) break
        }
        AppLogger.error(UploadConstants.uploadTag, "finish waiting commit,status:${isSuccess.get()}")
        // A timeout leaves result null and ends here with an exception. A reply that is not ok
        // still sets result and is judged by its value below.
        val commitResult = result
            ?: throw IllegalStateException("failed to commit to server")
        if (commitResult.value == 0) {
            AppLogger.error(UploadConstants.uploadTag, "finish commit item")
            // 提交成功：从 recent list 移除，并递增上传计数
            val resType = item.resType
            val resId = item.resId
            GoodsManageLocator.getGoodsManage().removeRecentRes(resType, resId)
            AppSetting.getInstance().incrementUploadCount(resType)
            return
        }
        if (commitResult.value == -2) {
            // 重复上传：从 recent list 移除，提示用户并抛出异常
            val resType = item.resType
            val resId = item.resId
            GoodsManageLocator.getGoodsManage().removeRecentRes(resType, resId)
            val dupMessage = context.getString(R.string.res_dupupload)
            AppLogger.error(UploadConstants.uploadTag, "$dupMessage ,title:${item.title}")
            ToastUtils.showShortToast(context, item.title + " " + dupMessage)
            throw IllegalStateException(dupMessage)
        }
        // 提交失败：提示用户并抛出异常
        val message = "failed to commit item to server," + commitResult.toString()
        AppLogger.error(UploadConstants.uploadTag, "failed to commit item,$message")
        ToastUtils.showShortToast(context, item.title + " " + message)
        throw IllegalStateException(message)
    }

    /**
     * Records only whether the reply was ok; the reply itself is stored by the lambda in
     * beforeCommit.
     */
    private fun onCommitReturned(isSuccess: AtomicInteger, value: MyHttpReturnValue<Int>): MyHttpReturnValue<Int> {
        if (value.isOk) isSuccess.set(1) else isSuccess.set(-1)
        return value
    }

    /** 收集待上传的所有资源：数据文件、预览图、详情图和多张详情预览图。 */
    override fun collectResources(): List<UploadResource> {
        if (dataResource == null) {
            dataResource = FileResource(item.dataUri, item.dataFileSize, name = item.resId + "_data")
            AppLogger.error("upload", "upload datauri:${item.dataUri}")
        }
        // The preview resource exists only when previewUri is non-empty, and the same check guards
        // the !! when the list is built below.
        if (TextUtils.isEmpty(item.previewUri).not() && previewResource == null) previewResource = PreviewResource()
        if (TextUtils.isEmpty(item.detailImage).not() && detailResource == null) {
            detailResource = FileResource(item.detailImage, item.detailFileSize)
            AppLogger.error("upload", "upload detail:${item.detailImage}")
        }
        // Detail preview resources are built only on the first call that finds any; later calls
        // reuse the list.
        if (item.detailPreviews != null && item.detailPreviews.size > 0 && detailPreviewResources.size == 0) {
            for (previewPic in item.detailPreviews) {
                var previewFileSize: Int
                val previewFileName = FileUtils.getFileNameFromPath(previewPic)
                // Each preview's size is cached in the item's other data under its file name. The
                // first time, it is measured from disk and stored as text. Later calls parse it
                // back, and unparseable text gives 0.
                val previewData = item.getOtherData(previewFileName!!)
                if (previewData == null) {
                    previewFileSize = FileUtils.getFileSize(previewPic).toInt()
                    item.setOtherData(previewFileName, previewFileSize.toString())
                } else {
                    previewFileSize = AppUtils.parseIntOrZero(previewData)
                }
                detailPreviewResources.add(FileResource(previewPic, previewFileSize))
            }
        }
        // Order is data, preview, detail image, then detail previews, and init runs on every
        // resource on each call.
        val itemList = ArrayList<UploadResource>()
        itemList.add(dataResource!!)
        if (TextUtils.isEmpty(item.previewUri).not()) itemList.add(previewResource!!)
        if (TextUtils.isEmpty(item.detailImage).not()) itemList.add(detailResource!!)
        if (detailPreviewResources.size > 0) itemList.addAll(detailPreviewResources)
        for (resource in itemList) {
            resource!!.init()
        }
        return itemList
    }

    /**
     * 资源上传成功后将远程 url 更新到 item 中。
     * @param resource 已完成的资源
     */
    override fun onResourceReady(resource: UploadResource) {
        super.onResourceReady(resource)
        if (resource == dataResource) {
            item.dataUri = dataResource!!.getRemoteUrl()
        } else if (resource != detailResource) {
            var i = 0
            for (prsc in detailPreviewResources) {
                if (prsc == resource) {
                    // Position matches item.detailPreviews, e.g. when the second preview resource
                    // is ready, the URL at index 1 is replaced.
                    item.detailPreviews.set(i, prsc.getRemoteUrl())
                    break
                }
                i++
            }
        } else {
            item.detailImage = detailResource!!.getRemoteUrl()
        }
        onStateChanged()
    }
}
