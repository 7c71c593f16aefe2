/*
 * Lets the user pick a 3D model resource for an observable MeshInfo property and shows the chosen
 * model's title and preview image. setWorkspaceAndObj supplies the workspace and property, and the
 * shapeInfo setter subscribes so that changes flow into bindMeshInfo, which updates the label,
 * remove icon and thumbnail. openShapePicker pushes a resource-browsing screen and filters the
 * picked resource through isSupportedModel. ensureLocalModel then copies it into the composition's
 * model folder on a background thread, and the result is written back as a new MeshInfo with an
 * undo entry. removeShape clears the property and also records undo.
 */
package layout.common.valueedit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import app.async.Disposable
import app.async.HideListener
import app.ui.binding.ModelValueBinding
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.persist.MeshInfo
import com.elrirel.R
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.utils.FileUtils
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.ModelFilePicker
import layout.common.views.MyImageView
import app.callback.ActionCallback
import app.editor.valueop.ValueRequester
import callback.ResultCallback
import app.picker.LoadingDialog
import app.dialog3.SearchLauncher
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import notify.tag

/**
 * value editor that picks a 3d model resource and shows its title and preview
 */
open class ModelValueEditor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr:Int = 0)
    : CustomViewValueEditor(context, attrs, defStyleAttr) {
    /**
     * Subscription handle for the current shapeInfo; it is disposed when the property is replaced
     * or the view detaches.
     */
    var token: Disposable? = null
    var shapeInfo: ObservableProperty<MeshInfo>? = null
        set(value) {
            // Assigning the same property again keeps the existing subscription and skips
            // rebinding.
            if (value == field) {
                return
            }
            // The old subscription is dropped before switching, so the previous property can no
            // longer drive bindMeshInfo.
            if (field != null) {
                token?.dispose()
                token = null
            }

            field = value
            if (value != null) {
                // listen to value changes
                token = value.a { oldTs, newTs -> bindMeshInfo(newTs) }
            }
            // The preview is bound right away instead of waiting for a change event, so it
            // reflects the new property as soon as it is assigned; a null property resets it to
            // the empty state.
            bindMeshInfo(value?.w())
        }
    /**
     * Last MeshInfo shown; bindMeshInfo compares against it to skip redundant rebinding.
     */
    var curMeshInfo: MeshInfo? = null
    val modelFF = ModelValueBinding.inflate(LayoutInflater.from(context))

    init {
        // attach the inflated layout
        post {
            val content = modelFF.root
            addValueView(content)
        }

        onShowEditValue = object : ValueRequester {
            override fun requestValue(currentValue: Any?, onFinish: ActionCallback<Any?>) {
                onShowValueEdit(currentValue, onFinish)
            }
        }
        setName(R.string.shape)
        modelFF.firstContainer.setOnClickListener(DebouncedClickListener { openShapePicker() })
        modelFF.icon.setOnClickListener{ removeShape() }
        // The view starts in the empty state: no title, no image and the remove icon hidden.
        resetPreview()
    }

    /**
     * Detaching disposes the subscription but keeps shapeInfo, so reattaching does not resubscribe
     * unless a different property is assigned.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        token?.dispose()
        token = null
    }

    /**
     * Resolves a picked resource to a file in the composition's model folder and calls onFinsh on
     * the main thread with the relative model path and the relative preview path. Asset URIs are
     * passed through unchanged without copying. Other resources show a loading dialog while the
     * copy runs off the main thread. The finally block dismisses the dialog on every path,
     * including the early return for an unreadable model file, where onFinsh is never called.
     */
    fun ensureLocalModel(item: AECommonResource, onFinsh: ResultCallback<String, String>) {
        if (FileUtils.isAssetsUri(item.dataUri)) {
            onFinsh.onResult(item.dataUri, item.previewUri)
            return
        }
        val progress = LoadingDialog.create(context)
        progress.show()
        ThreadPools.submitNonNetwork{
            try {
                var dataUri = if (FileUtils.isHttpUrl(item.dataUri)) {
                    // find model file in fetched resources
                    findModelFile(item)
                } else {
                    item.dataUri
                }
                AppLogger.error(tag(), "local file of model:" + dataUri)
                // The copy is named after the resource id; for example, resId "chair" with source
                // "/x/y/model.obj" gives "chair.obj".
                val fileName = item.resId + "." + FileUtils.getFileExt(dataUri)
                val dstPath = FileUtils.joinFilePath(workspace!!.composition.getModelDir(), fileName)

                // relPath is relative to the composition and is what the caller stores in
                // MeshInfo, while dstPath is the absolute copy target.
                val relPath = FileUtils.joinFilePath(LottieComposition.getModelFolderName(), fileName)

                AppLogger.error(
                    tag(),
                    "relpath:" + relPath + ",datauri:" + item.dataUri + ",dst:" + dstPath
                )
                if (FileUtils.isReadableFile(dataUri)) {
                    FileUtils.copyFile(dataUri, dstPath)
                } else {
                    AppLogger.error(tag(), "local file doest not exist,${dataUri}")
                    return@submitNonNetwork
                }

                // copy the preview
                val localPrevPath =
                    EmojiDataLayer.getInstance().getLocalFilePathFromUrl(item.previewUri)
                // This stays empty when no readable local preview exists, so the model is still
                // applied, just without a thumbnail.
                var previewPath = ""
                if (FileUtils.isReadableFile(localPrevPath)) {
                    val previewDst = FileUtils.addAeExt(
                        workspace!!.composition.getModelPath(
                            FileUtils.getFileNameFromPath(
                                item.previewUri
                            )
                        )
                    )
                    FileUtils.copyFile(localPrevPath, previewDst)
                    previewPath = workspace!!.composition.deconstructToRelPath(previewDst)
                    AppLogger.error(tag(), "preview rel of model:$previewPath")
                } else {
                    AppLogger.error(
                        tag(),
                        "preview not exists:" + item.previewUri + ",local:" + localPrevPath
                    )
                }
                relPath?.let {
                    ThreadPools.postOnMain { onFinsh.onResult(it, previewPath) }
                }
            }  finally {
                ThreadPools.postOnMain{progress.dismiss()}
            }
        }
    }

    fun runOnFinish(finish: Runnable) {
        // nothing is run here
    }

    fun onShowValueEdit(currentValue: Any?, onFinish: ActionCallback<Any?>) {
        openShapePicker()
    }

    /**
     * find model file in local
     */
    fun findModelFile(item: AECommonResource): String? {
        // Scans the resource's download subfolder, created if absent, and returns the first file
        // whose extension is in ModelFilePicker's model list, in the order listFilePaths gives. It
        // returns null when nothing matches.
        val dir = FileUtils.getDownloadResDir(item.resType)
        val subDir = FileUtils.getOrCreateSubDir(dir, item.resId)
        val files = FileUtils.listFilePaths(subDir)
        for (sub in files) {
            val ext = FileUtils.getFileExt(sub)
            if (ModelFilePicker.getModelExtensions().contains(ext)) {
                return sub
            }
        }
        AppLogger.error(
            tag(),
            "failed to find model file,url:${item.dataUri},localdir:" +
                    "${subDir},allsubfiles:${files.joinToString()}"
        )
        return null
    }

    // whether the resource can be used as a model
    fun isSupportedModel(item: AECommonResource): Boolean {
        // Rejects the id "cylinder", a dataUri with extension glb, and a resource whose modeltype
        // extra is "glb"; every other resource is accepted.
        if (item.resId == "cylinder") {
            return false
        }
        // glb not supported
        val ext = FileUtils.getFileExt(item.dataUri)
        if (ext == "glb") {
            return false
        }
        return item.getOtherData("modeltype") != "glb"
    }

    fun bindMeshInfo(nv: MeshInfo?) {
        // An equal value is ignored, so an unchanged value that is emitted again does not reload
        // the image.
        if (this.curMeshInfo == nv) {
            return
        }

        this.curMeshInfo = nv
        if (nv == null) {
            resetPreview()
            return
        }

        // bind the info
        modelFF.icon.visibility = VISIBLE
        setTitle(nv.title)
        // Without a workspace the preview path cannot be resolved, so the title and icon update
        // but the image is left as it was.
        if (workspace != null) {
            if (!TextUtils.isEmpty(nv.previewUri)) {
                val localPreview = workspace!!.composition!!.toAbsolutePath(nv.previewUri)
                AppLogger.error(tag(), "preview uri:$localPreview")
                if (FileUtils.isReadableFile(localPreview)) {
                    MyImageView.loadImageUrl(modelFF.firstImage, localPreview)
                    // Returning here keeps the loaded image; every other path through this block
                    // falls through and clears it.
                    return
                }
            } else {
                AppLogger.error(tag(), "preview url is null for model");
            }
            setImage(null as Drawable?)
        }
    }

    fun openShapePicker() {
        // Both are set by setWorkspaceAndObj; calling this earlier only logs.
        if (workspace == null || shapeInfo == null) {
            AppLogger.error(tag(), "workspace or shape info is null")
            return
        }
        // ore holds the value before this pick. After each apply it is compared with the
        // property's current value; when they differ an undo entry is recorded and ore advances to
        // info, so a second pick from the same screen records the first pick as its old value.
        var ore: MeshInfo? = shapeInfo!!.w() // kept for undo
        val type: String = SearchLauncher.model3dType
        val topStack = workspace!!.rootViewStack
        val topStackIndex = workspace!!.currentIndex
        val screen =
            UseResourceUI(type, "", workspace!!.currentFragmentManage, topStack, topStackIndex, workspace!!.currentActivity, ActionCallback<AECommonResource>{ item->
                if (item == null) {
                    return@ActionCallback
                }

                if (isSupportedModel(item)) {
                    ensureLocalModel(item){ localPath, localPrevPath ->
                        val info = MeshInfo(localPath!!, localPrevPath!!, item.title);

                        shapeInfo!!.A(info)
                        if (ore != shapeInfo!!.w()) {
                            // changed, add for undo
                            workspace!!.redoManager.add(PropertyChangeAction(ore, shapeInfo!!))
                            ore = info
                        }
                    }
                } else {
                    // This toast is shown for every rejected resource, including the "cylinder"
                    // id, not only glb files.
                    ToastUtils.showShortToast(context, R.string.no_support_for_glb)
                }

            }, HideListener { })
        workspace!!.rootViewStack.push(screen)
    }

    fun removeShape() {
        AppLogger.error(tag(), "removeShape")
        val tmp = shapeInfo
        if (tmp != null) {
            // The previous value is captured before clearing so the undo entry can restore it;
            // without a workspace the property is still cleared but no undo entry is recorded.
            val oVal = tmp.w()
            tmp.A(null)

            // add undo
            if (workspace != null) {
                workspace!!.redoManager.add(PropertyChangeAction(oVal, tmp))
            }
        }
    }

    fun resetPreview() {
        setTitle("")
        setImage(null as Drawable?)
        modelFF.icon.visibility = GONE
    }

    fun setImage(dw: Drawable?) {
        modelFF.firstImage.setImageDrawable(dw)
    }

    fun setTitle(id: Int) {
        modelFF.label.setText(id)
    }

    fun setImage(bitmap: Bitmap) {
        modelFF.firstImage.setImageBitmap(bitmap)
    }

    fun setTitle(str: String) {
        modelFF.label.text = str
    }

    /**
     * workspace is set first because the shapeInfo setter binds the preview immediately, and
     * bindMeshInfo needs the workspace to resolve the preview path.
     */
    fun setWorkspaceAndObj(workspace: EditorView, obj: ObservableProperty<MeshInfo>) {
        this.workspace = workspace
        shapeInfo = obj
    }
}
