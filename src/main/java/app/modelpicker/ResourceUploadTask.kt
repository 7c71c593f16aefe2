/*
 * Uploads a 3D model resource. collectResources lists what still needs work, the base class drives
 * those resources and reports each through onResourceReady, and beforeCommit then registers the
 * item with the server. PreviewTask builds the preview from projDir into pubDir before it is
 * uploaded in the same sequential group. The data file is uploaded under a name derived from
 * resId. Remote URLs are written back into item as resources finish, and serialize captures item,
 * pubDir and projDir in a TransitionState.
 */
package app.modelpicker

import android.content.Context
import analytics.AppSetting
import app.catalog.ResourceUploadTask as NewUploadTaskLike
import app.catalog.ResourceUploadTask.FileResource
import app.catalog.ResourceUploadTask.PreviewResource
import app.catalog.ResourceUploadTask.SequentialGroupResource
import app.catalog.ResourceUploadTask.UploadResource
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
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.pure3d.TransitionState

class ResourceUploadTask(
    context: Context, item: AECommonResource,
    pubDir: String,
    val projDir: String
) :
    NewUploadTaskLike<AECommonResource>(context, item, pubDir, GoodsManageLocator.getGoodsManage().uploadManager!!) {
    /**
     * Both are cached after the first collectResources call so later calls return the same
     * instances, which onResourceReady identifies by equality.
     */
    var previewGroup: UploadResource? = null
    var dataResource: FileResource? = null

    fun serialize(): ByteArray {
        val state = TransitionState()
        state.item = item
        state.pubDir = pubDir
        state.projDir = projDir
        val b = ObjectSerializer.toBytes(state)
        return b
    }
    override fun beforeCommit() {
        val hasResult = AtomicInteger(0)
        // getResLikeCount reports through a callback, so the result is kept in a Ref and hasResult
        // flags its arrival: 1 for ok, -1 otherwise.
        val ret = Ref.ObjectRef<MyHttpReturnValue<Int>>()
        GoodsManageLocator.getGoodsManage().getResLikeCount(item) { result ->
            ret.element = result
            if (result.isOk) {
                hasResult.set(1)
            } else {
                hasResult.set(-1)
            }
        }
        AppLogger.error(UploadLog.getTag(), "start to wait commit return")
        // Polls once a second for up to 101 iterations (0..100 inclusive), so roughly 101 seconds
        // at most; either flag value ends the wait early.
        for (i in 0..100) {
            Thread.sleep(1000)
            if (hasResult.get() != 0) {
                break
            }
        }
        AppLogger.error(UploadLog.getTag(), "finish waiting commit,status:${hasResult.get()}")
        // A null element means the callback never ran within the wait.
        if (ret.element == null) {
            throw IllegalStateException("failed to commit to server")
        }
        // Server value 0 means committed and -2 is reported as a duplicate upload; both drop the
        // item from recent resources. Any other value, including a failed result, shows a toast
        // and throws.
        if (ret.element!!.value != null && ret.element!!.value == 0) {
            AppLogger.error(UploadLog.getTag(), "finish commit item")
            GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, item.resId)
            AppSetting.getInstance().incrementUploadCount(item.resType)
            return
        } else if(ret.element?.value!=null
            && ret.element!!.value == -2){
            GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, item.resId)
            val msg = context.getString(R.string.res_dupupload)
            AppLogger.error(UploadLog.getTag(), "$msg ,title:${item.title}")
            ToastUtils.showShortToast(context,"${item.title} $msg")
            throw IllegalStateException(msg)
        } else {
            val msg = "failed to commit item to server,${ret.element?.toString()}"
            ToastUtils.showShortToast(context,"${item.title} $msg")
            AppLogger.error(UploadLog.getTag(), "failed to commit item,$msg")
            throw IllegalStateException(msg)
        }
    }

    override fun collectResources(): List<UploadResource> {
        val ret = ArrayList<UploadResource>()
        // Resources are added only where HttpManage.isLocalFile returns false for the URI, so a
        // URI it accepts skips that step.
        if (!HttpManage.isLocalFile(item.previewUri)) {
            if (previewGroup == null) {
                previewGroup = SequentialGroupResource("preview").let {
                    it.addChild(PreviewTask())
                    it.addChild(PreviewResource())
                    it
                }
            }
            ret.add(previewGroup!!)
        }
        if (!HttpManage.isLocalFile(item.dataUri)) {
            if (dataResource == null) {
                dataResource = FileResource(
                    item.dataUri,
                    FileUtils.getAvailableSize(item.dataUri).toInt(),
                    "data.hobj",
                    item.resId + "data"
                )
            }
            ret.add(dataResource!!)
        }
        return ret
    }

    override fun onResourceReady(res: UploadResource) {
        super.onResourceReady(res)
        // When the preview group finishes, previewUri (already set by PreviewTask) is copied into
        // detailImage; when the data file finishes, dataUri is replaced by its remote URL.
        if (previewGroup == res) {
            item.detailImage = item.previewUri
            onStateChanged()
        } else if (dataResource == res) {
            item.dataUri = dataResource!!.getRemoteUrl()
        }
    }

    inner class PreviewTask(override val name:String = "build preview"):UploadResource{
        var previewFileSize = 0
        var failed = false
        var previewBuilder : FrameDurationBuildTask? = null
        private var cache = CancelToken()

        override fun getProgress(): Float {
            // Completion is reported only here, once previewUri passes either check; a failed
            // build surfaces as an exception with a localized message.
            if (HttpManage.isLocalFile(item.previewUri ))
                return 1f
            if(FileUtils.isReadableFile(item.previewUri ))
                return 1f
            if(failed){
                if(LanguageUtils.isChineseLocale() ){
                    throw IllegalStateException("生成预览图失败,请重试")
                }else{
                    throw IllegalStateException("failed to build preview webp,please retry later")
                }
            }
            // The first poll without a builder starts an 800x800 build into pubDir/preview.webp,
            // with the Ae extension added, on the non-network pool and reports 0.
            if(previewBuilder ==null){
                var pathRef = Ref.ObjectRef<String>()
                pathRef.element = FileUtils.joinFilePath(pubDir,"preview.webp")
                pathRef.element = FileUtils.addAeExt(pathRef.element )
                previewBuilder = FrameDurationBuildTask(pathRef.element,100, cache,null)
                val resolution = MySize(800, 800)
                ThreadPools.submitNonNetwork{
                    // the task may have been cancelled before this runs
                    val builder = previewBuilder
                    if (builder != null) {
                        if(!builder.buildWithState(context,projDir, false, resolution)) {
                            failed = true
                            previewBuilder = null
                        }else{
                            // On success the file size is checked: an empty or missing file counts
                            // as failure, otherwise previewUri is set, which makes the next poll
                            // return 1.
                            Thread.sleep(50)
                            previewFileSize = FileUtils.getAvailableSize(pathRef.element).toInt()
                            if(previewFileSize <=0){
                                previewBuilder = null
                                failed = true
                            }else{
                                item.previewUri = pathRef.element
                            }
                        }
                    }
                }
                return 0f
            }
            // Builder progress is capped at 0.9 so the task doesn't look finished until previewUri
            // has been set.
            val p = previewBuilder!!.progress
            return if(p <1.0){
                p
            }else{
                0.9f
            }
        }
        override fun init() {
            // Clearing failed lets the next poll start a new build, since a failed run already
            // dropped previewBuilder.
            failed = false
        }

        /**
         * Cancels the token shared with the builder, takes a fresh token and drops the builder so
         * a later poll starts a new build.
         */
        override fun cancel() {
            cache.cancel()
            cache = CancelToken()
            previewBuilder = null
        }
    }
}
