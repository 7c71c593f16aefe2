/*
 * Places the model from the editing session's resource into the editor, then packs it and hands it
 * to the publish flow. onCancel runs startUpload off the main thread; startUpload fills
 * commmonRes, outputDir and modelPath and then adds the model layer on the main thread. onFinish
 * saves a preview and zips the model with the resource's password. It then records the archive's
 * size and CRC and opens the publish dialog. onFinish depends on startUpload having set those
 * properties first. Each stage shows a LoadingDialog, which is dismissed on the main thread.
 */
package layout.ae.ui.pure3d

import android.graphics.RectF
import app.callback.ActionCallback
import app.animation.timeline.createLayer
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.editor.PlayerCallback
import com.airbnb.lottie.model.pure3d.GlbModel
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.modelpicker.ResourceUploadTask
import app.picker.LoadingDialog
import app.publish.PublishInfoUtils
import app.resource2.ResourceTabFactory
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.CrcUtils
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.elrirel.data.CatagoryItem
import com.airbnb.lottie.persist.Point3D
import com.elrirel.data.MySize
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.EditorActivity

class PureModelUploader(activityweak: WeakReference<EditorActivity>) : PlayerCallback {

    /**
     * The activity is held weakly, and the activity getter throws once the editor activity has
     * been released, so every use assumes the editor is still alive.
     */
    private val activityRef: WeakReference<EditorActivity> = activityweak
    val activity: EditorActivity
        get() = activityRef.get()!!

    /**
     * Shows a loading dialog, then runs startUpload on the non-network pool; each of startUpload's
     * three return paths dismisses the dialog on the main thread.
     */
    override fun onCancel() {
        val dialog = LoadingDialog.create(activity.context)
        dialog.show()
        ThreadPools.submitNonNetwork {
            startUpload(dialog)
        }
    }

    /**
     * The preview image is saved on the calling thread before zipping starts in the background.
     * Its path may be null, which onFinishUpload turns into an exception.
     */
    override fun onFinish() {
        val dialog = LoadingDialog.create(MakerHub.getActiveActivity())
        dialog.show()
        val previewFilePath = activity.savePreviewImage()
        ThreadPools.submitNonNetwork {
            onFinishUpload(previewFilePath, dialog)
        }
    }


    /**
     * Set by startUpload and read by addModelLayer, zipModel and onFinishUpload; reading it before
     * startUpload has passed the null-resource check throws.
     */
    lateinit var commmonRes: AECommonResource
    /**
     * Empty until startUpload joins the model upload dir with the resource id; the zip is later
     * written inside that directory.
     */
    var outputDir: String = ""

    private fun startUpload(dialog: LoadingDialog) {
        val editorView = activity
        val effectRes = editorView.editSession.effectRes
        if (effectRes == null) {
            AppLogger.error(tag, "effect res is null")
            ThreadPools.postOnMain { dialog.dismiss() }
            return
        }
        commmonRes = effectRes.cloneResource()
        // decodePwd gets a new random id on each run. zipModel uses it as the archive password,
        // and it travels with commmonRes into the upload task.
        commmonRes.decodePwd = Md5Utils.GenerateRandomId()
        // output dir
        outputDir = FileUtils.combineDir(
            FileUtils.getUploadResDir(SearchLauncher.model3dType),
            commmonRes.resId
        )
        // Clears any earlier output for this resource id before new files are written there.
        FileUtils.deleteDirPath(outputDir, false)

        // On an unreadable source the method dismisses the dialog and returns, the same as
        // the null-resource branch above.
        if (!FileUtils.isReadableFile(commmonRes.dataUri)) {
            AppLogger.error(tag, "model path is invalid,file not exits,${commmonRes.dataUri}")
            ThreadPools.postOnMain { dialog.dismiss() }
            return
        }

        // modelPath is set only after the readability check passes, so addModelLayer and zipModel
        // read a path that pointed to a readable file.
        modelPath = commmonRes.dataUri
        // Layer creation touches the composition, so it is posted to the main thread; the finally
        // block dismisses the dialog even when addModelLayer throws.
        ThreadPools.postOnMain {
            try {
                addModelLayer(editorView)
            } finally {
                dialog.dismiss()
            }
        }

    }


    fun addModelLayer(workspace: EditorActivity) {
        val comp = workspace.composition.getActiveComposite()
        // The model is added only to an empty active composition; any existing layer makes the
        // call a no-op.
        if (comp.getLayers().size > 0) {
            return
        }

        val layer = Pure3DLayer.create(comp);

        var start = workspace.currentTime();
        // The layer spans 2000 from the current time; for example, a start of 500 gives 500 to
        // 2500.
        layer.setTimeRange(start, 2000 + start);

        val rect = MySize(800, 800);
        layer.setLayerRect(RectF(0f, 0f, rect.width.toFloat(), rect.height.toFloat()), true)
        workspace.scaleLayer(layer, 10f);
        // The layer joins the composition before its model: the model's keyframes go to the
        // layer's renderer, which the composition makes when the layer is added.
        workspace.addLayer(layer, 0)


        val model3dLayer = createLayer(modelPath, layer)
        val modelName = FileUtils.getFileNameFromPath(modelPath)

        // 复制到模型资源目录
        val localFile = FileUtils.joinFilePath(layer.getComposition().getModelDir(), modelName)
        // The copy runs only when no readable file of that name is already in the model dir, so an
        // existing file with the same name is kept as it is.
        if (!FileUtils.isReadableFile(localFile)) {
            FileUtils.copyFile(modelPath, localFile)
        }

        // modelName must be non-null; a path with no file name throws here.
        model3dLayer.Q(commmonRes.title, modelName!!, "");

        // modeltype records what createLayer returned: glb for a GlbModel, raw for anything else.
        if (model3dLayer is GlbModel) {
            commmonRes.setOtherData("modeltype", "glb")
        } else {
            commmonRes.setOtherData("modeltype", "raw")
        }

        layer.ea().v(false);

        layer.aa(model3dLayer);
        layer.ea().v(true);
        val transformable = model3dLayer.y()!!;
        transformable.getRotation().setAnimatedNow(true, 32);
        // These calls at 0, 1000 and 2000 line up with the 2000 span set on the layer above.
        model3dLayer.a(Point3D(), 0.0);
        model3dLayer.a(Point3D(0f, 360f, 0f), 1000.0);
        model3dLayer.a(Point3D(360f, 360f, 0f), 2000.0);

    }


    private fun onFinishUpload(previewFilePath: String?, dialog: LoadingDialog) {
        try {

            // zip model file to target path
            val zipPath = zipModel()
            // dataUri is replaced with the zip path, so the size and CRC below describe the
            // archive, not the raw model.
            commmonRes.dataUri = zipPath
            //  update crc file size
            commmonRes.dataFileSize = FileUtils.getAvailableSize(zipPath).toInt()
            commmonRes.dataCrc32 = CrcUtils.computeFileCrc32(zipPath)

            // previewFilePath!! throws when no preview was saved; the catch below then dismisses
            // the dialog and shows the message as a toast.
            val updata = ResourceUploadTask(
                MakerHub.getActiveActivity(),
                commmonRes,
                outputDir,
                previewFilePath!!
            )

            ThreadPools.postOnMain {
                uploadFinished(dialog, updata)
            }

        } catch (e: Exception) {
            AppLogger.error(tag, e)
            ThreadPools.postOnMain {
                dialog.dismiss()
            }
            ToastUtils.showShortToast(MakerHub.getActiveActivity(), e.message)
        }
    }

    private fun uploadFinished(
        dialog: LoadingDialog,
        updata: ResourceUploadTask
    ) {
        // The editor is closed before the publish dialog opens, and that dialog is shown on
        // MakerHub's active activity.
        dialog.dismiss()
        activity.close()
        // The cancel callback does nothing, category data comes from UploadActionListener, and the
        // last lambda registers the upload through reportUpdate.
        PublishInfoUtils.showPublishInfoWithFetch(
            activity.getWorkspaceId(),
            MakerHub.getActiveActivity(),
            0.8f,
            updata,
            { cancelUpload() },
            UploadActionListener(),
            { reportUpdate(updata) })
    }

    lateinit var modelPath: String

    /**
     * Loads the category tree for the 3D model type and passes it to the given action.
     */
    class UploadActionListener : ActionDispatcher<List<CatagoryItem>> {
        override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.getModel3dType(), action)
        }
    }


    fun zipModel(): String {
        // The archive is written as outputDir/<resId>.hobje; for example, resId r1 gives r1.hobje.
        // A null from ZipUtils becomes an IllegalStateException, which onFinishUpload catches.
        val zipOutputPath =
            FileUtils.joinFilePath(outputDir, commmonRes.resId + "." + fileExtension)
        val filePath = ZipUtils.zip(modelPath, zipOutputPath, commmonRes.decodePwd)
        if (filePath == null) {
            throw IllegalStateException("failed to zip model to path:$zipOutputPath,src:$modelPath")
        }

        return filePath
    }

    fun cancelUpload() {
    }

    fun reportUpdate(updata: ResourceUploadTask) {
        // Adds the upload task as a local resource, then creates the My Works tab for the 3D model
        // type.
        GoodsManageLocator.getGoodsManage().addLocalRes(updata)

        ResourceTabFactory.createMyWorksTab(
            activity.getWorkspaceId(),
            MakerHub.getActiveActivity(),
            SearchLauncher.model3dType
        )
    }

}
