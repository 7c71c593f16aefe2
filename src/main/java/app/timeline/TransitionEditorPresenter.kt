/*
 * Edits a transition effect inside EditorActivity and packages it for upload. Construction copies
 * the session's effect resource into a per-resource staging folder. startEditing copies it into
 * the composition on a worker thread, then builds a preview TransitionLayer of two overlapping
 * images on the main thread. onFinish, on a worker thread, copies edited uniforms and easing
 * control points from the preview back into the transition item, writes config.json, zips the
 * staging effects folder with a random password, and then opens the publish dialog on the main
 * thread. The instance fields carry this state between the steps, and the companion functions
 * reach them through the presenter passed in.
 */
package app.timeline

import android.graphics.RectF
import android.text.TextUtils
import ae.melvinor.ResourceHolder
import ae.soldarex.select.TransitionUploadTask as ResourceUploadTask
import analytics.MediaFrameCache
import app.callback.ActionCallback as GoodsAction
import interpolation.Interpolators
import app.dialog3.SearchLauncher
import app.editor.PlayerCallback
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.picker.LoadingDialog
import app.publish.PublishInfoUtils
import app.render2.AppInfo
import app.resource2.ResourceTabFactory
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.BitmapUtils
import app.util2.CrcUtils
import app.util2.ListUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import com.nostra13.universalimageloader.core.download.ImageDownloader
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.AETransitionItem
import layout.ae.ui.EditorActivity
import layout.ui.resselector.ResourceImporter
import java.lang.ref.WeakReference

/**
 * Holds the activity weakly; every step goes through the activity getter.
 */
class TransitionEditorPresenter(private val activityRef:WeakReference<EditorActivity>): PlayerCallback {

    /**
     * Throws NullPointerException once the activity has been collected.
     */
    val activity: EditorActivity
        get() {
            return activityRef.get()!!
        }

    /**
     * Starts as the upload folder for the transition type; init narrows it to a subfolder named by
     * the effect's resId.
     */
    private var uploadRootDir = FileUtils.getUploadResDir(SearchLauncher.getTransitionType())
    /**
     * Staging copy of the effect files, set only when init finds an effect resource; it is zipped
     * in saveTransitionTemplate.
     */
    private var effectDir: String = ""

    /**
     * Set when the preview is built, or recovered from the active composite at save time.
     */
    private var transitionLayer: TransitionLayer? = null
    private var effectRes: AECommonResource? = null
    private var transition: AETransitionItem? = null

    /**
     * Without an effect resource, init only logs and leaves effectRes, transition and the folders
     * unset, so later steps that use them with !! throw.
     */
    init {
        val activity = this.activity
        if (activity.editSession.effectRes == null) {
            AppLogger.error(TransitionEditorLog.getTag(), "effect res is null")
        } else {
            effectRes = activity.editSession.effectRes
            transition = effectRes!!.getTransition()
            uploadRootDir = FileUtils.getOrCreateSubDir(uploadRootDir, activity.editSession.effectRes!!.resId)
            // The delete runs before the effects subfolder is created and filled, so it cannot
            // remove the fresh copy.
            FileUtils.deleteDirPath(uploadRootDir, false)
            effectDir = FileUtils.getOrCreateSubDir(uploadRootDir, "effects")
            // Copies the imported resource files into the staging folder that later gets edited
            // and zipped.
            FileUtils.copyDirByPath(
                ResourceImporter.getResourcePath(activity.editSession.effectRes!!),
                effectDir
            )
        }
    }

    /**
     * Shows the loading dialog on the calling thread and does the saving on a worker;
     * saveTransitionTemplate dismisses the dialog on the main thread.
     */
    override fun onFinish() {
        val uploadTemplateDir = FileUtils.getOrCreateSubDir(uploadRootDir, "templates")
        val dialog = LoadingDialog.create(this@TransitionEditorPresenter.activity.getCurrentActivity())
        dialog.show()
        // Makes sure the folder exists before the worker zips it.
        FileUtils.ensureDirectoryPath(effectDir)
        ThreadPools.submitNonNetwork {
            saveTransitionTemplate(this,uploadTemplateDir, dialog)
        }
    }

    /**
     * Cancelling rebuilds the preview from the effect resource.
     */
    override fun onCancel() {
        startEditing()
    }

    fun findFromImage(effectPubDir: String):String{
        val fromPng = FileUtils.joinFilePath(effectPubDir,"from.png")
        if(FileUtils.isReadableFile(fromPng))
            return fromPng
        val fromJpg = FileUtils.joinFilePath(effectPubDir,"from.jpg")
        if(FileUtils.isReadableFile(fromJpg))
            return fromJpg
        val fromJpeg = FileUtils.joinFilePath(effectPubDir,"from.jpeg")
        if(FileUtils.isReadableFile(fromJpeg))
            return fromJpeg
        return ImageDownloader.Scheme.ASSETS.wrap("from.png")
    }

    /**
     * Same lookup order as findFromImage, for the to-image.
     */
    fun findToImage(effectPubDir: String):String{
        val toPng = FileUtils.joinFilePath(effectPubDir,"to.png")
        if(FileUtils.isReadableFile(toPng))
            return toPng
        val toJpg = FileUtils.joinFilePath(effectPubDir,"to.jpg")
        if(FileUtils.isReadableFile(toJpg))
            return toJpg
        val toJpeg = FileUtils.joinFilePath(effectPubDir,"to.jpeg")
        if(FileUtils.isReadableFile(toJpeg))
            return toJpeg
        return ImageDownloader.Scheme.ASSETS.wrap("to.png")
    }

    /**
     * Logs and returns without a dialog when there is no effect resource; otherwise the file work
     * runs off the main thread while the dialog shows.
     */
    fun startEditing() {
        val act = activity

        if (act.editSession.effectRes == null) {
            AppLogger.error(TransitionEditorLog.getTag(), "effect res is null")
            return
        }
        val effectPubDir = ResourceImporter.getResourcePath(act.editSession.effectRes!!)
        val dialog = LoadingDialog.create(act.getContext())
        dialog.show()
        ThreadPools.submitNonNetwork {
            prepareEffectPreview(act,effectPubDir,this, dialog)
        }
    }

    /**
     * Opens the publish form with three callbacks: one clears the staging folder, ActionCallback
     * supplies categories, and the last records the upload and opens the works tab.
     */
    fun showUploadDialog(
        uploadResDir: String,
        uploadTask: ResourceUploadTask
    ) {
        val activity = this.activity
        PublishInfoUtils.showPublishInfoWithFetch(
            activity.getContainerId(),
            activity.getCurrentActivity()!!,
            0.8f,
            uploadTask, {
                // delete all
                FileUtils.deleteDirContents(uploadResDir)
            }, ActionCallback(), {
                // finish uplod
                finishUpload(uploadTask, activity)
            }
        )
    }

    /**
     * Gives the publish form the category tree for the transition type, delivered through the
     * passed action.
     */
    class ActionCallback : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: GoodsAction<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.getTransitionType(), action)
        }
    }

    companion object {

        /**
         * Runs on a worker thread: it copies the effect into the composition's effects folder
         * under resId, loads the two images as resources, then hands off to the main thread.
         */
        fun prepareEffectPreview(activity: EditorActivity,
                                 effectPubDir: String,
                                 presenter: TransitionEditorPresenter,
                                 dialog: LoadingDialog){
            val pubEffectsDir = activity.getComposition().getEffectsDir()
            val effectDir = FileUtils.getOrCreateSubDir(pubEffectsDir,activity.editSession.effectRes!!.resId)
            FileUtils.copyDirByPath(effectPubDir,effectDir)
            // The images come from the presenter's staging folder, not from the copy just made.
            val image1 = presenter.findFromImage(presenter.effectDir)
            val image2 = presenter.findToImage(presenter.effectDir)
            val res1 = activity.getResourceManager().getOrCreateResource(image1)
            val res2 = activity.getResourceManager().getOrCreateResource(image2)
            //build transition layer
            val sourceSize = MySize(res1.resource.getOutWidth(), res1.resource.getOutHeight())
            val size = BitmapUtils.fitInside(sourceSize, MediaFrameCache.frameSizeLimit, MediaFrameCache.frameSizeLimit)

            // Layer building and dismissing the dialog happen on the main thread.
            ThreadPools.postOnMain {
                dialog.dismiss()
                buildPreviewLayers(activity,presenter,size,res1,res2)
            }
        }

        /**
         * Adds a transition layer of the preview size, then puts each image centered inside it as
         * a node; the first node starts at 0 and the second at 500, so they overlap by 500.
         */
        private fun buildPreviewLayers(
            activity: EditorActivity,
            presenter: TransitionEditorPresenter,
            size: MySize,
            res1: ResourceHolder,
            res2: ResourceHolder
        ) {
            val effectModel = activity.getComposition().getActiveComposite()
            val comp = activity.getComposition()
            val transLayer = TransitionLayer(comp,effectModel)
            presenter.transitionLayer = transLayer
            transLayer.initLayerType()
            transLayer.setLayerRect(RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()), false)

            activity.addLayerAtFrameRate(transLayer, 10.0f)
            val densityLayers = arrayListOf<TransitionNode>()
            val interval = 1000.0
            var startTm: Double = 0.0

            ListUtils.listOf(res1, res2).forEach { holder ->
                val layerSize = BitmapUtils.fitInside(
                    MySize(holder.resource.getOutWidth(), holder.resource.getOutHeight()),
                    size.width, size.height
                )
                // Centering uses integer division: a 800x600 frame with a 800x400 image gives l=0,
                // t=100, r=800, b=500; an odd gap of 201 gives t=100.
                val l = (size.width - layerSize.width) / 2
                val t = (size.height - layerSize.height) / 2
                val r = l + layerSize.width
                val b = t + layerSize.height

                val imglayer = ImageLayer(
                    activity.getComposition(), effectModel, holder,
                    RectF(
                        l.toFloat(),
                        t.toFloat(), r.toFloat(), b.toFloat()
                    ), false, ""
                )
                imglayer.onAttached()

                // The first image covers 0 to 1000 and startTm moves to 500, so the second covers
                // 500 to 1500.
                imglayer.setTimeRange(startTm,startTm + interval)
                startTm = startTm + interval - 500

                val densityLayer = TransitionNode(transLayer, imglayer)
                densityLayer.timeContext.A(interval * 0.5)
                // Only the node before res2 gets the transition item; if res1 equals res2 by
                // equals, neither node gets it.
                if (holder != res2) {
                    densityLayer.setTransitionItem(
                        presenter.transition!!,
                    )
                }
                densityLayers.add(densityLayer)
            }
            // Both nodes are appended together once they are built.
            transLayer.appendNodes(densityLayers)
        }

        /**
         * Registers the uploaded resource locally and opens the works tab for transitions.
         */
        private fun finishUpload(task: ResourceUploadTask, activity: EditorActivity) {
            GoodsManageLocator.getGoodsManage().addLocalRes(task)
            ResourceTabFactory.createMyWorksTab(
                activity.getContainerId(),
                activity.getCurrentActivity()!!, SearchLauncher.getTransitionType()
            )
        }

        /**
         * Runs on a worker thread. It needs transition and effectRes to be set, and it ends by
         * dismissing the dialog on the main thread, both after a zip failure and after success.
         */
        fun saveTransitionTemplate(presenter:TransitionEditorPresenter, uploadTemplateDir:String,
                                   dialog: LoadingDialog){
            presenter.activity.saveTemplates(uploadTemplateDir)
            // Stamps the current app version code as the minimum version.
            presenter.transition!!.minVer = AppInfo.versionCode

            // If no preview was built, takes the first model of the active composite; the cast
            // throws if that model is another type, and error() throws if none is found.
            if (presenter.transitionLayer == null) {
                val comp = presenter.activityRef.get()?.getComposition()
                if (comp != null) {
                    presenter.transitionLayer = comp.getActiveComposite().models.firstOrNull() as TransitionLayer?
                }
                if (presenter.transitionLayer == null) {
                    error("transition layer is null")
                }
            }

            // Edited values are read from the first sublayer only; first() throws if there are no
            // sublayers.
            val layer1 = presenter.transitionLayer!!.getSublayers().first()
            // Copies a layer uniform only when the transition has a uniform of the same name and
            // the edited value is non-null; the first name match wins, and other uniforms keep
            // their saved values.
            layer1.uniforms().forEach { entry ->
                val uniform = presenter.transition!!.uniforms.firstOrNull { uni ->
                    uni.name == entry.key
                }
                if (uniform != null && entry.value.getObj() != null) {
                    uniform.setObject(entry.value.getObj()!!)
                    AppLogger.error(
                        TransitionEditorLog.getTag(),
                        "set uniform :${entry.key} to modifed value:${entry.value.objstr}"
                    )
                }
            }

            // A linear interpolator leaves ctr0 and ctr1 as they were.
            if (layer1.getInterpolator() != Interpolators.LINEAR) {
                presenter.transition!!.ctr0 = layer1.getInterpolator().ctr0
                presenter.transition!!.ctr1 = layer1.getInterpolator().ctr1
                AppLogger.error(
                    TransitionEditorLog.getTag(),
                    "set transition ctr0:${presenter.transition!!.ctr0},ctr1:${presenter.transition!!.ctr1}"
                )
            }

            // config.json is written into the effects folder before zipping, so the archive
            // carries the updated transition.
            presenter.effectRes!!.setTransition(presenter.transition!!)
            val json = ObjectSerializer.toJson3(presenter.transition)
            FileUtils.writeStringToFile(FileUtils.joinFilePath(presenter.effectDir, "config.json"), json)
            // Each save makes a new random password, which is stored on effectRes and used for the
            // zip.
            presenter.effectRes!!.decodePwd = Md5Utils.GenerateRandomId()
            val dataPath = FileUtils.joinFilePath(presenter.uploadRootDir, "data.zip")
            val pwd = ZipUtils.zipFolder(
                presenter.effectDir,
                dataPath,
                false,
                presenter.effectRes!!.decodePwd
            )
            // An empty result from zipFolder means the zip failed: the toast is shown and the
            // upload is skipped.
            if(TextUtils.isEmpty(pwd)){
                ToastUtils.showShortToast(
                    presenter.activity.getCurrentActivity(),
                    R.string.zipfail
                )
                ThreadPools.postOnMain {
                    dialog.dismiss()
                }
                return
            }
            presenter.effectRes!!.dataUri = dataPath!!
            // The CRC and size come from the zip just written, so they match the uploaded file.
            presenter.effectRes!!.dataCrc32 = CrcUtils.computeFileCrc32(dataPath)
            presenter.effectRes!!.dataFileSize = FileUtils.getAvailableSize(dataPath).toInt()
            //upload template
            val uploadTask = ResourceUploadTask(
                presenter.activity.getCurrentActivity(),presenter.effectRes!!,
                presenter.uploadRootDir, uploadTemplateDir
            )
            // The upload dialog is opened on the main thread after the dialog is dismissed.
            ThreadPools.postOnMain {
                dialog.dismiss()
                presenter.showUploadDialog(presenter.uploadRootDir, uploadTask)
            }
        }
    }
}
