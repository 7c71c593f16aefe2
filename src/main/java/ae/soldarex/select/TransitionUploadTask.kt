/*
 * Uploads one transition resource and commits it to the server. collectResources builds the
 * preview and data upload steps, but only when HttpManage.isLocalFile reports false for the
 * matching URI. onResourceReady copies each finished step's result back into the item.
 * beforeCommit then blocks, polling for a server callback, and either returns or throws to stop
 * the commit. The preview step is a sequential group: it first renders a webp from projDir on a
 * background pool, then uploads it. The task's state can be saved through toTransitionBytes and
 * rebuilt through the TransitionState constructor.
 */
package ae.soldarex.select

import android.content.Context
import app.export.FrameDurationBuildTask
import app.goods.GoodsManageLocator
import app.ui.ToastUtils
import app.ui.language.LanguageUtils
import app.catalog.ResourceUploadTask
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.MySize
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.TransitionState

/**
 * uploadManager is force-unwrapped, so construction throws if the goods manager has none.
 */
class TransitionUploadTask(context: Context,item: AECommonResource,pubDir:String,val projDir:String):ResourceUploadTask<AECommonResource>(context,item,pubDir, GoodsManageLocator.getGoodsManage().uploadManager!!) {
    /**
     * state.item must be non-null; the three path fields feed the primary constructor, the reverse
     * of toTransitionBytes.
     */
    constructor(state: TransitionState, context: Context):this(context,state.item!!,state.pubDir,state.projDir){

    }
    /**
     * Created once and reused across collectResources calls, so onResourceReady can match a
     * finished resource against it with ==.
     */
    var previewTask:UploadResource?=null
    var dataTask:FileResource?=null

    /**
     * The result is stored before the flag changes, so the waiting loop finds ref filled once the
     * flag is non-zero: 1 for an ok reply, -1 otherwise.
     */
    private fun storeCommitResult(ref: Ref.ObjectRef<MyHttpReturnValue<Int>?>,integer: AtomicInteger,value2:MyHttpReturnValue<Int>){
        ref.element=value2
        if(value2.isOk()) {
            integer.set(1)
        }else
            integer.set(-1)
    }

    fun toTransitionBytes():ByteArray{
        val state=TransitionState()
        state.item = item
        state.pubDir = pubDir
        state.projDir = projDir
        return ObjectSerializer.toBytes(state)
    }

    /**
     * Turns the asynchronous getResLikeCount callback into a blocking call; the returned Int
     * decides success, duplicate or failure.
     */
    override fun beforeCommit() {
        val integer= AtomicInteger(0)
        val ref= Ref.ObjectRef<MyHttpReturnValue<Int>?>()
        GoodsManageLocator.getGoodsManage().getResLikeCount(item){
            value: MyHttpReturnValue<Int> ->
            storeCommitResult(ref,integer,value)
        }
        AppLogger.error(TAG,"start to wait commit return")
        // cnt is checked before it is incremented, so the loop gives up after the 101st one-second
        // sleep if no callback has arrived.
        var cnt=0
        while (true){
            Thread.sleep(1000)
            if(integer.get()!=0)
                break
            else if(cnt++>=100){
                break
            }
        }
        AppLogger.error(TAG,"finish waiting commit,status:${integer.get()}")
        // A timeout leaves ref empty and aborts the commit here.
        val value=ref.element?:throw IllegalStateException("failed to commit to server")
        (value?.value as Int?).let {
            if(it==0) {
                AppLogger.error(TAG, "finish commit item")
                GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, (item as AECommonResource).resId)
                // let is inline, so this return leaves beforeCommit itself and the commit goes
                // ahead.
                return
            }
        }
        (ref.element?.value as Int?).let {
                if(it==-2){//上传过,删本地记录
                GoodsManageLocator.getGoodsManage().removeRecentRes(item.resType, (item as AECommonResource).resId)
                val desc=context.getString(R.string.res_dupupload)
                AppLogger.error(TAG,"$desc ,title:${item.title}")
                ToastUtils.showShortToast(context, "${item.title} $desc")
                // Throwing after the toast stops the commit even though the local record is
                // already gone.
                throw IllegalStateException(desc)
            }
        }
        // Reached for any other result value, including a null one.
        val desc="failed to commit item to server,${ref.element?.toString()}"
        ToastUtils.showShortToast(context, "${item.title} $desc")
        AppLogger.error(TAG,"failed to commit item,${desc}")
        throw IllegalStateException(desc)
    }

    /**
     * For the data step, dataUri is swapped to the remote URL so later steps use the uploaded
     * location.
     */
    override fun onResourceReady(res: UploadResource) {
        super.onResourceReady(res)
        if(previewTask==res){
            item.detailImage = item.previewUri
            onStateChanged()
        }else if(dataTask==res){
            item.dataUri = dataTask!!.getRemoteUrl()
        }
    }

    override fun collectResources(): List<UploadResource> {
        val ret=ArrayList<UploadResource>()
        if(!HttpManage.isLocalFile(item.previewUri)){
            if(previewTask==null){
                // The builder must finish before the uploader runs, which is why the two share a
                // sequential group.
                val taskGroup = SequentialGroupResource("preview")
                taskGroup.addChild(PreviewBuilder())
                taskGroup.addChild(PreviewResource())
                previewTask=taskGroup
            }
            ret.add(previewTask!!)
        }
        if(!HttpManage.isLocalFile(item.dataUri)){
            if(dataTask==null)
                // The file size is truncated to Int; the last argument is the resId with "data"
                // appended.
                dataTask= FileResource(item.dataUri, FileUtils.getAvailableSize(item.dataUri).toInt(),"data.zip",(item as AECommonResource).resId+"data")
            ret.add(dataTask!!)
        }
        return ret
    }

    inner class PreviewBuilder(val taskName:String="build preview"):UploadResource{
        var previewFailed=false
        var webpTask: FrameDurationBuildTask?=null
        var options= CancelToken()
        var previewFileSize=0
        /**
         * Runs on the non-network pool. On failure it clears webpTask and sets previewFailed, so
         * the next getProgress throws instead of reporting progress.
         */
        private fun updatePreview(task:TransitionUploadTask,size:MySize,ref: Ref.ObjectRef<String?>){
            webpTask?.let {
                if (!it.buildWithState(task.context, task.projDir,false, size)) {
                    previewFailed = true
                    webpTask = null
                    return
                }
                Thread.sleep(50)
                // A size of zero or less counts as a failed build.
                previewFileSize = FileUtils.getAvailableSize(ref.element!!).toInt()
                if (previewFileSize <= 0) {
                    webpTask=null
                    previewFailed=true
                    return
                }
                (task.item as AECommonResource).previewUri = ref.element!!
            }
        }
        /**
         * Works as a poll-driven state machine. The first call with no build running starts one
         * and returns 0. Later calls report the build's progress, capped at 0.9 while progress is
         * 1 or more, until the preview file becomes readable.
         */
        override fun getProgress(): Float {
            if(HttpManage.isLocalFile(item.previewUri))
                return 1f
            else if(FileUtils.isReadableFile(item.previewUri))
                return 1f
            if(this.previewFailed){
                if(LanguageUtils.isChineseLocale())
                    throw IllegalStateException("生成预览图失败,请重试")
                else
                    throw IllegalStateException("failed to build preview webp,please retry later")
            }
            webpTask?.let {
                val progress=it.progress
                return if(progress<1)
                    progress
                else
                    0.9f
            }
            val ref= Ref.ObjectRef<String?>()
            ref.element=FileUtils.joinFilePath(pubDir,"preview.webp")
            // The path is pubDir/preview.webp passed through addAeExt.
            ref.element=FileUtils.addAeExt(ref.element!!)
            // A fresh token keeps an earlier cancel from stopping the new build.
            options= CancelToken()
            webpTask= FrameDurationBuildTask(ref.element!!,100,options,null)
            val size= MySize(800,800)
            ThreadPools.submitNonNetwork {updatePreview(this@TransitionUploadTask,size,ref)}
            return 0f
        }

        /**
         * Clearing webpTask without setting previewFailed means the next getProgress starts a new
         * build.
         */
        override fun cancel() {
            options.cancel()
            webpTask=null
        }

        override val name: String
            get() = taskName

        /**
         * Resetting the flag lets a retry rebuild the preview instead of throwing at once.
         */
        override fun init() {
            previewFailed=false
        }
    }
}
