/*
 * Drives the editor's resource panel and its replace-media flow. When the workspace layer being
 * replaced is of type 4, the workspace's music loader supplies the pick. A worker task then builds
 * a ranged audio resource and attaches it, and the result is reported on the main thread. Any
 * other type first shows a two-button dialog. Confirming opens the picker, whose callback converts
 * the picks, crops them to the layer's base size and attaches a new clip. Declining registers a
 * change listener that reports false. The remaining helpers map type codes to labels, gate work on
 * storage permission and push the resource fragment onto the back stack.
 */
package app.calvivo

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.drawable.DrawableCreator
import app.picker.DialogHelper
import app.publish.AETemplateUseLauncher
import app.ui.ToastUtils
import app.util2.ThreadPools
import ae.melvinor.ResourceClip
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import callbacks.EditorView
import callbacks.PicListCallback
import callbacks.ResCallback
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import app.config.MakerHub
import layout.common.activity.ActivityWithPermission
import callback.ResultCallback
import layout.ae.ui.cutmp3.MusicCutItem

/*
* 资源管理帮助类
* */
object ResourceManageHelper {

    /**
     * Reports every result with the fixed success flag given at construction and ignores the
     * isFromCalviVo argument. On error it only shows a toast and never calls the callback.
     */
    private class ResourceResultCallback(
        private val callback: ResultCallback<ResourceHolder, Boolean>,
        private val success: Boolean,
        private val workspace: EditorView) : ResCallback {
        override fun onError(ex: Exception) {
            ToastUtils.showShortToast(workspace.currentActivity, ex.message ?: "")
        }

        override fun onResult(res: ResourceHolder, isFromCalviVo: Boolean) {
            // Delivery first queues a worker task, which then posts to the main thread, so the
            // callback always runs on main and only after onResult has returned.
            ThreadPools.submitNonNetwork {
              ThreadPools.postOnMain {
                  callback.onResult(res, success)
              }
            }
        }
    }

    /**
     * Runs a chain of thread hops: worker, main, crop screen, worker, main. onFinish is called
     * only after a crop result arrives, and it always reports true.
     */
    private class PicSelectCallback(
        private val layer: ResourceHolder,
        private val workspace: EditorView,
        private val fragmentId: Int,
        private val calviVo: ResourceManager,
        private val onFinish: ResultCallback<ResourceHolder, Boolean>
    ) : PicListCallback {

        override fun onPicsLoaded(picList: List<ItemIsStringOrVideo>) {
            ThreadPools.submitNonNetwork {
                // Holds one converted item per pick, in the pick order, sized to the list.
                val gifItems = ArrayList<VideoToGifItem>(picList.size)
                for (pic in picList) gifItems.add(pic.toImageVideoToGifItem())
                ThreadPools.postOnMain {
                    // The preview drawable is built from the original picks, not from gifItems. It
                    // must run on main because the crop screen starts from it.
                    val gif = DrawableCreator.createFromItems(picList)
                    // The crop target takes the layer's base size, width first, as the crop call
                    // and ResourceClip take it.
                    val height = layer.resource.getBaseHeight()
                    val width = layer.resource.getBaseWidth()
                    // The crop screen and the later clip get the same width and height. For
                    // example, a base of 1080 by 1920 gives a 1080 by 1920 crop target and a 1080
                    // by 1920 clip.
                    AETemplateUseLauncher.cropImageForResult(
                        workspace.currentActivity!!,
                        fragmentId,
                        true,
                        width,
                        height,
                        gif!!
                    ) { cropInfo ->
                        ThreadPools.submitNonNetwork {
                            // The media source is built on a worker thread from the converted
                            // items made in the first hop.
                            val source = calviVo.createFromMedias(gifItems)
                            ThreadPools.postOnMain {
                                // A null crop result leaves the source without crop info set here.
                                cropInfo?.let { source.setCropInfo(it) }
                                val clip =
                                    ResourceClip(workspace.resourceManage, source, width, height)
                                val newLayer =
                                    workspace.resourceManage.attachDrawResource(clip)
                                // The new layer comes from attachDrawResource, not the layer that
                                // was passed in.
                                onFinish.onResult(newLayer, true)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Errors show a short toast and never reach onFinish, so the caller gets no result.
         */
        override fun onError(ex: Exception) {
            ToastUtils.showShortToast(workspace.currentActivity, ex.message ?: "")
        }

    }

    // 1: color, 2: image, 3/6: video, 4: audio, 5: precomp
    fun getResourceTypeLabel(context: Context, type: Int): String = context.getString(when(type) {
        // Codes 3 and 6 both give the video label. Any code not listed, 0 included, gives the
        // unknown label.
        3 -> R.string.calvivo_video
        4 -> R.string.calvivo_audio
        2 -> R.string.calvivo_image
        5 -> R.string.calvivo_precomp
        6 -> R.string.calvivo_video
        1 -> R.string.calvivo_color
        else -> R.string.calvivo_unknown
    })

    /**
     * Runs the callback once storage access is settled, with whether it was granted. An activity
     * that can ask for it asks first; any other context only reports the current state.
     */
    fun requestPermission(context: Context, callback: ActionCallback<Boolean>) {
        // The permission flag is read inside the block, so it reflects the state after the
        // activity has asked.
        if (context is ActivityWithPermission) {
            context.runWithStoragePermission { callback.doAction(MakerHub.hasStoragePermission(context)) }
        } else {
            // No request is made here; the current state is passed on at once, on the calling
            // thread.
            callback.doAction(MakerHub.hasStoragePermission(context))
        }
    }

    fun showKeepDimensionDialog(context: Context, callback: ActionCallback<Boolean>) {
        DialogHelper.showConfirmDialog(context, true,
            context.getString(R.string.keepimagedimensiontitle),
            context.getString(R.string.keepimagedimensioncontent),
            context.getString(R.string.oldmediasize),
            context.getString(R.string.newmediasize),
            object : DialogHelper.ConfirmCallback {
                // Confirm maps to true and cancel to false. replaceLayerWithMedia reads true as
                // keep the dimension.
                override fun onConfirm() {
                    callback.doAction(true)
                }

                override fun onCancel() {
                    callback.doAction(false)
                }
            })
    }

    /**
     * Shows the same dialog with the same callback.
     */
    fun confirmKeepDimension(context: Context, callback: ActionCallback<Boolean>) {
        showKeepDimensionDialog(context, callback)
    }

    /**
     * A null exception message shows as an empty toast.
     */
    private fun showErrorMessage(workspace: EditorView, e: Exception) {
        ToastUtils.showShortToast(
            workspace.currentActivity,
            e.message ?: ""
        )
    }

    /**
     * Called on a worker thread. The source and clip are built and attached there, and only the
     * render swap and the result are posted to main.
     */
    private fun addCroppedAudio(
        calviVo: ResourceManager,
        item: MusicCutItem,
        name: String,
        ext: String,
        workspace: EditorView,
        layer: ResourceHolder,
        onFinish: ResultCallback<ResourceHolder, Boolean>
    ) {
        // The picked range is widened to Long as given. For example, a start of 1500 and an end of
        // 4500 pass as 1500L and 4500L.
        val source = calviVo.createAudioResource(
            calviVo.resolveUri(item.path),
            name,
            ext,
            item.start.toLong(),
            item.end.toLong()
        )
        val clip = ResourceClip(workspace.resourceManage, source)
        val newLayer = workspace.resourceManage.attachDrawResource(clip)
        // The old layer is re-pointed at the new source, and the separately attached clip is
        // reported with false.
        ThreadPools.postOnMain {
            layer.setRender(source, false)
            onFinish.onResult(newLayer, false)
        }
    }

    /*
    * 选择替换的媒体文件之后，媒体源融并到当前资源
    *
    * @param workspace 工作区Fragment
    * @param aeResourceLayer ae中的资源
    * */
    @JvmStatic
    fun replaceLayerWithMedia(
        workspace: EditorView, fragmentId: Int, aeResourceLayer: ResourceHolder,
        onFinish: ResultCallback<ResourceHolder, Boolean>
    ) {
        // The same manager is used for building sources and for attaching clips, so new clips land
        // in the workspace's own manager.
        val calviVo = workspace.resourceManage
        // type 4 is audio
        if (aeResourceLayer.resource.getType() == 4) {
            // The first lambda handles a picked track and the second shows the load error.
            workspace.loadMusic(
                { item ->
                    val name = item.path
                    val ext = FileUtils.getFileExt(name)
                    val fileNameFromPath = FileUtils.getFileNameFromPath(name)
                    ThreadPools.submitNonNetwork {
                        addCroppedAudio(
                            calviVo,
                            item,
                            fileNameFromPath!!,
                            ext!!,
                            workspace,
                            aeResourceLayer,
                            onFinish
                        )
                    }
                },
                { e ->
                    showErrorMessage(workspace, e)
                }
            )
            // Audio layers stop here and never reach the dimension dialog.
            return
        }
        showKeepDimensionDialog(workspace.currentActivity) { keepDimension ->
            if (keepDimension) {
                //选取媒体文件
                workspace.setPanelVisible(
                    true,
                    PicSelectCallback(
                        aeResourceLayer,
                        workspace,
                        fragmentId,
                        calviVo,
                        onFinish
                    )
                )
            } else {
                // keepDimension is always false on this branch, so results arrive with false.
                workspace.setOnChangeListener(ResourceResultCallback(onFinish, keepDimension, workspace))
            }
        }
    }

    /**
     * 添加资源管理Fragment
     * @param fragmentId 注入该fragment的FrameLayout id
     * @param activity 当前activity
     * @param workspace 工作区fragment
     * @param calviVo 资源管理器
     * */
    fun addResourceManageFragment(
        fragmentId: Int,
        activity: FragmentActivity,
        workspace: EditorView,
        calviVo: ResourceManager
    ): ResourceManageFragment {
        val fragmentManager = activity.supportFragmentManager
        val fragment = ResourceManageFragment(calviVo, workspace, fragmentId)
        // The time suffix gives each added fragment its own tag and back stack entry, so Back pops
        // just this panel.
        val fragmentTag = "ResourceManageFragment" + System.currentTimeMillis()
        // add keeps whatever is already in the container beneath the new fragment, rather than
        // replacing it.
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentId, fragment, fragmentTag).addToBackStack(fragmentTag).commit()
        return fragment
    }

    /**
     * 添加资源管理Fragment,并带选中回调
     * @param fragmentId 注入该fragment的FrameLayout id
     * @param activity 当前activity
     * @param workspace 工作区fragment
     * @param calviVo 资源管理器
     * @param selectAct 选中回调
     * */
    @JvmStatic
    fun addResourceManageFragmentWithSelect(
        fragmentId: Int,
        activity: FragmentActivity,
        workspace: EditorView,
        calviVo: ResourceManager,
        selectAct: ActionCallback<ResourceHolder>
    ): ResourceManageFragment {
        val fragmentManager = activity.supportFragmentManager
        // Identical to addResourceManageFragment except that selectAct is handed to the fragment.
        val fragment = ResourceManageFragment(calviVo, workspace, fragmentId, selectAct)
        val fragmentTag = "ResourceManageFragment" + System.currentTimeMillis()
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentId, fragment, fragmentTag).addToBackStack(fragmentTag).commit()
        return fragment
    }
}
