/*
 * Lists the models of one Pure3DLayer in an add/delete frame, fills it from layer.ga(), and gives
 * each model a menu whose entries push editors onto the workspace view stack. A new model is
 * chosen in a resource picker. The file work then runs on a single-thread executor and posts back
 * to the main thread, which calls Q on the model and passes it to layer.aa. changeCounter,
 * pendingModel and pendingGlbModel decide whether a late result is still wanted and who records
 * its undo entry. Edits go into workspace.redoManager as the UserAction classes defined here.
 * While the panel is active, a gesture overlay adds drag deltas to the selected model's offsets,
 * and fineTuningMuted keeps the fine-tuning panel's own listeners quiet during a drag.
 */
package layout.ae.ui.pure3d

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import app.animation.animatable.AnimatableValue
import app.calsario.CylinderPropertyEditor
import app.calsario.Transform3DEditor
import app.async.HideListener
import app.async.Predicate
import app.dialog3.SearchLauncher
import app.glb.CylinderModel
import com.airbnb.lottie.model.pure3d.GlbModel
import app.picker.LoadingDialog
import app.render2.GlbDocument
import app.ui.TextLayoutUtils
import callbacks.EditorView
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.CancelToken
import app.util2.Md5Utils
import app.util2.ThreadPools
import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.value.Keyframe
import com.elrirel.R
import com.elrirel.analytics.ProductAnalytics
import com.elrirel.data.MySize
import com.elrirel.mode.EmojiDataLayer
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils
import com.elrirel.utils.Tuple
import com.elrirel.utils.UserAction
import analytics.BitmapPool
import analytics.NotificationCenter
import app.callback.ActionCallback
import callback.ResultCallback
import kotlin.jvm.internal.Ref
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.modeltexture.Model3DGestureUI
import layout.ui.resselector.ModelFilePicker
import layout.ae.ui.texteditlayout.FineTuningLayout
import layout.common.BaseAddDeleteUIFrame
import layout.common.views.MyImageView

/**
 * 选择ui对应的3d模型类
 */
class SelectModelUI(
    context: Context,
    val layer: Pure3DLayer,
    val workspace: EditorView
) : BaseAddDeleteUIFrame<Pure3DModel>(
    context, R.string.select3dmodel
) {
    /**
     * Registered in setActive through layer.ea().a with a callback that calls refreshItems, and
     * handed to layer.ea().b in onDestroy.
     */
    var observerToken: ResultCallback<List<Pure3DModel>, List<Pure3DModel>>? = null
    /**
     * Created lazily by ensureGestureView; releaseGestureView removes it from trackContainer and
     * sets it back to null, so it is null while the panel is paused.
     */
    var model3DGestureUI: Model3DGestureUI? = null
    /**
     * The GlbModel whose background preparation is still in flight. insertOrChooseModel and
     * insertModel drop any GlbModel result that no longer matches it, so clearing this field in
     * createModelFor or onDestroy stops a late insertion. The as? cast leaves it null for mesh
     * models.
     */
    private var pendingModel: GlbModel? = null
    /**
     * Set by onResourcePickerClosed when the picker closes before the pending GlbModel is
     * inserted; insertModel then records the AddModelAction itself, so exactly one of the two
     * paths adds the undo entry.
     */
    private var pendingGlbModel: GlbModel? = null
    /**
     * The variant chooser currently on screen. It is dismissed when a new model is created and in
     * onDestroy; its own dismiss listener clears this field only while it is still the current
     * dialog.
     */
    private var dialog: Dialog? = null
    /**
     * Generation number raised by every onAddClick and by onDestroy. Picker callbacks carry the
     * value they expect, so callbacks from an older picker do nothing. Example: the first add
     * expects 1, a second add moves the counter to 2, and the first picker's callbacks then see 1
     * != 2.
     */
    private var changeCounter: Long = 0

    /**
     * Transform values being dragged in the fine-tuning panel; their keyframe listeners do not
     * write back into the panel until the drag ends.
     */
    val fineTuningMuted = HashSet<AnimatableValue<*, *>>()

    /**
     * Hides the gesture overlay while the "AnimationSuckerModeChange" notification reports
     * isSucker true, and shows it otherwise; initGestureView registers it and releaseGestureView
     * removes it.
     */
    var suckerModeChange: NotificationCenter.NamedObserver =
        NotificationCenter.NamedObserver { _, userInfo ->
            if (userInfo["isSucker"] as Boolean) {
                model3DGestureUI?.setVisibility(View.INVISIBLE)
            } else {
                model3DGestureUI?.setVisibility(View.VISIBLE)
            }
        }

    /**
     * One worker thread, so preparation jobs and applyModelAsync jobs run one at a time in
     * submission order, and each ends by posting its UI work to the main thread.
     */
    val modelProcessPool: ExecutorService = Executors.newSingleThreadExecutor()


    override fun onResume() {
    }

    override fun onPause() {
        // Pausing removes the overlay and resets the selected model's offsets; setActive builds
        // them again.
        releaseGestureView()
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun getIdentifier(): Any? {
        return null
    }

    /**
     * Only the first activation loads the items, subscribes to layer changes and calls
     * setLayerVisible(layer, false); onDestroy undoes all three. Every activation rebuilds the
     * gesture overlay.
     */
    override fun setActive(initAdd: Boolean) {
        if (initAdd) {
            setItems(layer.ga())
            observerToken = layer.ea().a { _, _ -> refreshItems() }
            workspace.setLayerVisible(layer, false)
        }
        initGestureView()
    }

    override fun onDestroy() {
        // Raising the counter makes any open picker's callbacks return early, and clearing
        // pendingModel discards a GlbModel that is still being prepared.
        changeCounter++
        pendingModel = null
        pendingGlbModel = null
        dialog?.dismiss()
        dialog = null
        layer.ea().b(observerToken)
        layer.ka(null)
        workspace.setLayerVisible(layer, true)
        releaseGestureView()
    }

    override fun getItemLabel(value: Pure3DModel?): String {
        // Throws if the value or its w() result is null.
        return value!!.w()!!.name
    }

    override fun isTextOnly(value: Pure3DModel?): Boolean {
        // The item is shown as text when its preview path is empty, or is neither a readable file
        // nor a local file according to HttpManage.
        val path = value!!.previewPath
        return if (TextUtils.isEmpty(path)) true
        else !FileUtils.isReadableFile(path) && !HttpManage.isLocalFile(path)
    }

    override fun loadThumbnail(
        shapeViewHolders: BaseAddDeleteUIFrame.ItemViewHolder,
        value: Pure3DModel?,
        position: Int
    ) {
        val path = value!!.previewPath
        // An unusable preview is replaced by the model name drawn into a bitmap whose size comes
        // from BitmapUtils.fitOutside of the view size and 250x250; a usable path is loaded as an
        // image URL.
        if (!FileUtils.isReadableFile(path) && !HttpManage.isLocalFile(path)) {
            val imageView = shapeViewHolders.imageView!!
            val screenSize = MySize(imageView.width, imageView.height)
            val expectedSize = BitmapUtils.fitOutside(screenSize, 250, 250)
            val width = expectedSize.width
            val height = expectedSize.height
            MyImageView.loadBitmap(imageView) { cancelToken ->
                drawModelName(width, height, value, cancelToken)
            }
            return
        }
        val imageView = shapeViewHolders.imageView!!
        MyImageView.loadImageUrl(imageView, path)
    }

    override fun buildMenuItems(item: Pure3DModel?): MutableList<BaseAddDeleteUIFrame.MenuItem2<Pure3DModel>> {
        // The menu depends on the model kind. Every model gets clone, fine tuning and vary.
        // Non-Glb models add texture, material (standard mesh types only) and subdivide. Glb
        // models add nodes, texture and, only when glbHasLight is true, global light. Cylinders
        // also get smooth and properties. A null item yields an empty list.
        if (item == null) {
            AppLogger.error(selectModelName, "item is null")
            return mutableListOf()
        }
        val result = mutableListOf<BaseAddDeleteUIFrame.MenuItem2<Pure3DModel>>()
        // 1:克隆
        var menu = BaseAddDeleteUIFrame.MenuItem2<Pure3DModel>()
        menu.label = context.getString(R.string.clone)
        menu.action = ActionCallback { cloneModel(it!!) }
        result.add(menu)
        // 1.2:精细调节
        menu = BaseAddDeleteUIFrame.MenuItem2()
        menu.label = context.getString(R.string.fine_tuning)
        menu.action = ActionCallback { openFineTuning(it!!) }
        result.add(menu)
        //1.3: vary
        menu = BaseAddDeleteUIFrame.MenuItem2()
        menu.label = context.getString(R.string.vary)
        menu.action = ActionCallback { varyModelTransform(it!!) }
        result.add(menu)
        // 2:贴图
        if (!item.isGlbModel) {
            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.cubetexture)
            menu.action = ActionCallback { openTextureSelector(it!!) }
            result.add(menu)

            if (item is Pure3DMeshModel && ModelTypeChecker
                    .isStandardModelType(item.w()!!.modelType)
            ) {
                menu = BaseAddDeleteUIFrame.MenuItem2()
                menu.label = context.getString(R.string.glb_material_entry)
                menu.action = ActionCallback { openModelMaterial(it as Pure3DMeshModel) }
                result.add(menu)
            }

            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.subdivide)
            menu.action = ActionCallback { subdivideModel(it!!) }
            result.add(menu)
        } else {
            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.nodes)
            menu.action = ActionCallback { openNodesEditor(it as GlbModel) }
            result.add(menu)

            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.cubetexture)
            menu.action = ActionCallback { openGlbTextures(it as GlbModel) }
            result.add(menu)

            // null means the flag is not known yet. whenLightsKnown asks for a menu rebuild once it is, so the
            // global light entry can appear later.
            when ((item as GlbModel).w()!!.glbHasLight) {
                null -> item.whenLightsKnown { refreshActions() }
                true -> {
                    menu = BaseAddDeleteUIFrame.MenuItem2()
                    menu.label = context.getString(R.string.usegloballight)
                    menu.checkFunc = Predicate { getGlobalLightFlag(it) }
                    // toggleGlobalLight also records the undo entry; the menu's refresher is then
                    // called if one is set.
                    menu.action = ActionCallback {
                        toggleGlobalLight(it as GlbModel)
                        menu.refresher?.onHide()
                    }
                    result.add(menu)
                }
                else -> {}
            }
        }
        // 3.1:为cylinder处理
        if (item.isCylinderModel) {
            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.smooth)
            menu.action = ActionCallback { applySmooth(it) }
            menu.checkFunc = Predicate { isSmooth(it) }
            result.add(menu)

            menu = BaseAddDeleteUIFrame.MenuItem2()
            menu.label = context.getString(R.string.cylinderproperties)
            menu.action = ActionCallback { showCylinderProperties(it) }
            result.add(menu)
        }
        return result
    }

    override fun onAddClick() {
        // Each picker session gets its own selectedModel and backSelected holders, plus the
        // counter value it must match. Choosing again in the same session hands the previous model
        // to applyModelAsync before the new one is created. Closing the picker sets backSelected,
        // so any later selection is ignored.
        val selectedModel = Ref.ObjectRef<Pure3DModel>()
        val backSelected = Ref.BooleanRef()
        // Equals changeCounter after the next line; for example a counter of 4 makes both 5.
        val pendingChangeCounter = changeCounter + 1
        changeCounter++

        val ui = UseResourceUI(
            SearchLauncher.model3dType,
            "",
            workspace.currentFragmentManage,
            workspace.rootViewStack,
            workspace.currentIndex,
            workspace.currentActivity,
            ActionCallback<AECommonResource> {
                onModelResourceSelected(backSelected, pendingChangeCounter, selectedModel, it)
            },
            HideListener {
                onResourcePickerClosed(backSelected, pendingChangeCounter, selectedModel)
            }
        )
        workspace.rootViewStack.push(ui)
    }

    override fun onHideClick() {
        workspace.rootViewStack.pop()
    }

    /**
     * 删除模型
     */
    override fun canDelete(item: Pure3DModel?): Boolean {
        // Deletion happens right here through deleteModel, which records the undo entry, and the
        // result is true in every case, including a null item.
        if (item == null) {
            AppLogger.error(selectModelName, "model is null on delete")
            return true
        }
        deleteModel(item)
        return true
    }

    override fun selectItem(shape: Pure3DModel?) {
        // The previous selection's offsets are reset and its replace-matrix flag turned off. The
        // new selection gets the flag on and zero offsets, so gesture rotation always starts from
        // zero for the model just selected.
        val current = selectedItem
        if (current != null && current != shape) {
            resetModelTransform(current)
        }
        super.selectItem(shape)
        layer.ka(shape)
        selectedItem?.let {
            it.setReplaceMatrix(true)
            it.M(0f)
            it.N(0f)
        }
    }

    private fun ensureGestureView() {
        if (model3DGestureUI == null) {
            // Drag deltas from the overlay are delivered to onRotateGesture.
            model3DGestureUI = Model3DGestureUI(
                context,
                workspace.trackContainer,
                ::onRotateGesture,
                workspace
            )
        }
    }

    private fun initGestureView() {
        workspace.removePlaybackListener(::updateGestureVisibility)
        ensureGestureView()
        // bringChildToFront makes the overlay draw above the other children of trackContainer. It
        // starts hidden whenever workspace.hasChanges() is true.
        workspace.trackContainer.bringChildToFront(model3DGestureUI)
        if (workspace.hasChanges()) model3DGestureUI!!.setVisibility(View.INVISIBLE)
        else model3DGestureUI!!.setVisibility(View.VISIBLE)
        NotificationCenter.observe("AnimationSuckerModeChange", suckerModeChange)
        // Same state that selectItem gives a newly selected model, so reactivating resumes with
        // zero offsets.
        selectedItem?.let {
            it.M(0f)
            it.N(0f)
            it.setReplaceMatrix(true)
        }
    }

    private fun releaseGestureView() {
        // The selected model is reset before the overlay goes away, so leaving the panel does not
        // keep gesture offsets. A second call finds model3DGestureUI null and only repeats the
        // reset and the observer removal.
        selectedItem?.let {
            resetModelTransform(it)
        }
        workspace.removePlaybackListener(null)
        if (model3DGestureUI != null) {
            workspace.trackContainer.removeView(model3DGestureUI)
            model3DGestureUI = null
        }
        NotificationCenter.removeObserver(suckerModeChange)
    }

    private fun refreshItems() {
        setItems(layer.ga())
        // Menus are rebuilt as well, so the entries match the reloaded models.
        refreshActions()
    }

    private fun updateGestureVisibility() {
        if (model3DGestureUI != null) {
            if (workspace.hasChanges()) model3DGestureUI!!.setVisibility(View.INVISIBLE)
            else model3DGestureUI!!.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Deltas accumulate on top of the current M/N values and then call layer.markChanged(true, 32).
     */
    private fun rotateModel(angleX: Float, angleY: Float) {
        // Deltas add to the existing offsets. Example: offsets 10 and 0 with deltas 5 and -2
        // become 15 and -2.
        selectedItem?.let {
            it.M(it.getOffsetX() + angleX)
            it.N(it.getOffsetY() + angleY)
            layer.markChanged(true, 32)
        }
    }

    fun resetModelTransform(model: Pure3DModel) {
        // Used when the selection moves away and when the overlay is released.
        model.M(0f)
        model.N(0f)
        model.setReplaceMatrix(false)
    }

    fun createModelFor(resource: AECommonResource): Pure3DModel {
        // Starting any new model forgets the earlier pending GlbModel and closes its variant
        // dialog, so that model can no longer be inserted.
        pendingModel = null
        pendingGlbModel = null
        dialog?.dismiss()
        dialog = null
        val dataUri = resource.dataUri
        val ext = FileUtils.getFileExt(dataUri)
        // The model is returned at once, before it is filled. onModelResourceSelected keeps it so
        // that closing the picker can record its undo entry.
        lateinit var model: Pure3DModel
        val loadingDialog = LoadingDialog.create(context)

        if ((resource.resId == "cylinder")) {
            model = CylinderModel(layer)
            // Cylinders need no file work but still go through the executor, which keeps them in
            // order with the jobs queued earlier.
            modelProcessPool.submit {
                ThreadPools.postOnMain {
                    (model as CylinderModel).Q(resource.title, "", "")
                    // The layer.aa call is wrapped in layer.ea().v(false) and v(true), the same
                    // pattern used in insertModel and deleteModel.
                    layer.ea().v(false)
                    layer.aa(model)
                    layer.ea().v(true)
                    addItem(model)
                }
            }
        } else {
            // A file with extension "glb", or a resource tagged modeltype=glb, becomes a GlbModel.
            // Every other resource becomes a Pure3DMeshModel.
            model = when {
                ext == "glb" -> GlbModel(layer)
                resource.getOtherData("modeltype") == "glb" -> GlbModel(layer)
                else -> Pure3DMeshModel(layer)
            }
            pendingModel = (model as? GlbModel)

            modelProcessPool.submit {
                // For a local resource, the download directory named by resId is searched, and the
                // first file whose extension ModelFilePicker accepts is used. If none is found,
                // the job logs and stops with no insertion.
                val isLocal = HttpManage.isLocalFile(dataUri)
                val localModelPath: String
                val modelPreviewUri = if (isLocal) {
                    val localDir =
                        FileUtils.getOrCreateSubDir(
                            FileUtils.getDownloadResDir(resource.resType),
                            resource.resId
                        )
                    val fileInDirs = FileUtils.listFilePaths(localDir)
                    val aeFilePath = fileInDirs
                        .find { ModelFilePicker.getModelExtensions().contains(FileUtils.getFileExt(it)) }

                    if (aeFilePath == null) {
                        AppLogger.error(
                            selectModelName,
                            "failed to find model file,url:$dataUri,localdir:$localDir,allsubfiles:${fileInDirs.joinToString()}"
                        )
                        return@submit
                    }
                    localModelPath = aeFilePath
                    var previewFilePath =
                        EmojiDataLayer.getInstance()
                            .getLocalFilePathFromUrl(resource.previewUri)
                    // When the cached preview is not readable, the preview falls back to
                    // resource.previewUri.
                    if (!FileUtils.isReadableFile(previewFilePath)) {
                        previewFilePath = resource.previewUri
                        AppLogger.error(selectModelName, "local preview path is null")
                    }
                    previewFilePath
                } else {
                    // For a remote resource, dataUri itself is used as the copy source.
                    localModelPath = dataUri
                    resource.previewUri
                }

                // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes as reported by
                // getAvailableSize; at or above it, a loading dialog is shown while the work runs.
                val isLargeModel = FileUtils.getAvailableSize(localModelPath) >= 5 * 1024 * 1024L

                if (isLargeModel) {
                    ThreadPools.postOnMain {
                        loadingDialog.show()
                    }
                }
                try {

                // Example: resId "abc" with source "/x/model.glb" gives "abc.glb". An empty resId
                // throws, and the catch below logs it and closes the dialog without inserting.
                val modelFileName =
                    resource.resId
                        .takeIf { it.isNotEmpty() }
                        ?.let { "$it.${FileUtils.getFileExt(localModelPath)}" }
                        ?: throw IllegalStateException("model resid is null")

                val modelFilePath =
                    FileUtils.joinFilePath(
                        layer.getComposition().getModelDir(),
                        modelFileName
                    )
                // An existing file of the same name is kept, so inserting the same resource twice
                // copies it only once.
                if (!FileUtils.isReadableFile(modelFilePath))
                    FileUtils.copyFile(localModelPath, modelFilePath)

                // A readable preview is stored under the MD5 of its content plus the extension of
                // resource.previewUri, after addAEExtForMedia, so identical previews share one
                // file. A preview that is only local per HttpManage is stored as it is; any other
                // preview leaves the value empty.
                var previewFileUri = ""
                if (FileUtils.isReadableFile(modelPreviewUri)) {
                    previewFileUri = Md5Utils.fileMd5ForPath(modelPreviewUri, true) +
                            "." + FileUtils.getFileExt(resource.previewUri)
                    previewFileUri = FileUtils.addAEExtForMedia(previewFileUri)

                    FileUtils.copyFile(
                        modelPreviewUri,
                        FileUtils.joinFilePath(
                            layer.getComposition().getModelDir(),
                            previewFileUri
                        )
                    )
                } else if (HttpManage.isLocalFile(modelPreviewUri)) {
                    previewFileUri = modelPreviewUri
                }

                val variantLabels = if (model is GlbModel) {
                    // A GlbDocument that cannot be read yields an empty list, which means direct
                    // insertion with variant 0.
                    GlbDocument.fromFile(File(modelFilePath))?.getVariantNames().orEmpty()
                } else {
                    emptyList()
                }

                ThreadPools.postOnMain {
                    // The loading dialog closes on the main thread before insertion or the variant
                    // chooser begins.
                    if (isLargeModel) loadingDialog.dismiss()
                    insertOrChooseModel(
                        model,
                        variantLabels,
                        modelFileName,
                        previewFileUri,
                        resource
                    )
                }
                } catch (e: Exception) {
                    AppLogger.error(selectModelName, "failed to prepare model,url:$dataUri,error:$e")
                    if (isLargeModel) ThreadPools.postOnMain { loadingDialog.dismiss() }
                }
            }
        }
        return model
    }

    private fun insertOrChooseModel(
        model: Pure3DModel,
        variantLabels: List<String>,
        modelUri: String,
        previewUri: String,
        resource: AECommonResource
    ) {
        // A GlbModel that is no longer pendingModel was superseded or cancelled, and its prepared
        // result is dropped.
        if (model is GlbModel && pendingModel != model) {
            return
        }
        // 如果 variant >0，需要弹框选择variant
        if (variantLabels.isEmpty()) {
            insertModel(model, modelUri, previewUri, resource, 0)
            return
        }
        val owner = workspace.currentActivity
        // No dialog is shown for an activity that is finishing or destroyed.
        if (owner.isFinishing || owner.isDestroyed) return
        val variantDialog = showVariantDialog(
            owner,
            variantLabels,
            0,
            {
                if (pendingModel == model) pendingModel = null
                if (pendingGlbModel == model) pendingGlbModel = null
            },
            { index: Int ->
                insertModel(model, modelUri, previewUri, resource, index)
            }
        )
        // The check keeps an older dialog's dismissal from clearing a newer dialog's reference.
        variantDialog.setOnDismissListener {
            if (dialog == variantDialog) dialog = null
        }
        dialog = variantDialog
    }

    private fun insertModel(
        model: Pure3DModel,
        modelUri: String,
        previewUri: String,
        resource: AECommonResource,
        initMaterialIndex: Int
    ) {
        // Checked again because a variant choice can arrive after createModelFor has replaced
        // pendingModel. Clearing it afterwards makes any second call for the same model return
        // here.
        if (model is GlbModel && pendingModel != model) return
        if (model is GlbModel) {
            pendingModel = null
        }
        model.Q(resource.title, modelUri, previewUri)
        if (model is GlbModel) {
            model.w()?.glbMaterialVariant = initMaterialIndex
        }
        ProductAnalytics.trackResourceEvent("model3d_insert", resource.resId)
        layer.ea().v(false)
        layer.aa(model)
        layer.ea().v(true)
        addItem(model)
        // Set only when the picker closed while this model was still pending, so the undo entry is
        // recorded here instead of in onResourcePickerClosed.
        if (pendingGlbModel == model) {
            pendingGlbModel = null
            workspace.redoManager.add(AddModelAction(layer, model))
        }
    }

    fun applyModelAsync(model: Pure3DModel) {
        // Uses the same single-thread executor, so its main-thread post is issued only after every
        // earlier preparation job has posted its own work.
        modelProcessPool.submit {
            ThreadPools.postOnMain {
                layer.ja(model)
            }
        }
    }

    fun deleteModel(item: Pure3DModel) {
        // The action is built before layer.ja runs, so it captures its index from layer.ca while
        // the model is still in the layer.
        val removeAction = RemoveModelAction(layer, item)
        layer.ea().v(false)
        layer.ja(item)
        workspace.redoManager.add(removeAction)
        layer.ea().v(true)
    }

    fun cloneModel(item: Pure3DModel) {
        // The clone comes from item.e(layer), and the list is reloaded straight from layer.ga()
        // afterwards.
        val clonedModel = item.e(layer)
        val addAction = AddModelAction(layer, clonedModel)
        layer.aa(clonedModel)
        workspace.redoManager.add(addAction)
        setItems(layer.ga())
    }

    class RemoveModelAction(
        private val layer: Pure3DLayer, private val model: Pure3DModel
    ) : UserAction() {
        /**
         * Captured once at construction; undo passes it to layer.aa so the model returns to the
         * same position.
         */
        private val index = layer.ca(model)
        override fun perform() {
            layer.ja(model)
        }

        override fun undo() {
            layer.aa(model, index)
        }
    }

    class AddModelAction(
        private val layer: Pure3DLayer, private val model: Pure3DModel
    ) : UserAction() {
        /**
         * Mirror of RemoveModelAction, without a stored index.
         */
        override fun perform() {
            layer.aa(model)
        }

        override fun undo() {
            layer.ja(model)
        }
    }

    class TranslateAction(
        private val cur: Point3D,
        private val old: Point3D,
        private val time: Double,
        private val item: Pure3DModel
    ) : UserAction() {
        /**
         * Both values are written as keyframes at the same stored time, so undo writes the old
         * value back at that time.
         */
        override fun perform() {
            item.addOrientationKeyframe(cur, time)
        }

        override fun undo() {
            item.addOrientationKeyframe(old, time)
        }
    }

    class RotateAction(
        private val cur: Point3D,
        private val old: Point3D,
        private val time: Double,
        private val item: Pure3DModel
    ) : UserAction() {
        override fun perform() {
            // Same pattern as TranslateAction, but through item.a.
            item.a(cur, time)
        }

        override fun undo() {
            item.a(old, time)
        }
    }

    class ScaleAction(
        private val cur: Point3D,
        private val old: Point3D,
        private val time: Double,
        private val item: Pure3DModel
    ) : UserAction() {
        override fun perform() {
            item.addScaleKeyframe(cur, time)
        }

        override fun undo() {
            item.addScaleKeyframe(old, time)
        }
    }

    class ToggleSmoothAction(private val item: CylinderModel) : UserAction() {
        /**
         * Captured at construction, so perform always sets the opposite of this value and undo
         * restores it, however often redo repeats.
         */
        private val wasSmooth = item.isSmooth()
        override fun perform() {
            item.setSmooth(!wasSmooth)
        }

        override fun undo() {
            item.setSmooth(wasSmooth)
        }
    }

    class ToggleGlobalLightAction(
        private val oldValue: Boolean,
        private val item: GlbModel,
        private val weakRef: WeakReference<SelectModelUI>
    ) : UserAction() {
        override fun perform() {
            item.getGlobalLightSetting().A(!oldValue)
            weakRef.get()?.refreshActions()
        }

        override fun undo() {
            item.getGlobalLightSetting().A(oldValue)
            weakRef.get()?.refreshActions()
        }
    }

    fun varyModelTransform(item: Pure3DModel) {
        // The editor switches to percent mode only when both item.p() and item.o() exist. Their
        // screen points are mapped to world space, and 0% is the point from p() while 100% is the
        // point from o().
        val translateEditor = Transform3DEditor(workspace, layer, item.y()!!)
        val endPoint = item.p()
        val originPoint = item.o()
        if (endPoint != null && originPoint != null) {
            translateEditor.setPercentMode(true)
            val viewportMapper = layer.getComposition().getRootModel().Nc()
            val startTmp = viewportMapper.toWorldPoint(endPoint.x, endPoint.y)
            val endTmp = viewportMapper.toWorldPoint(originPoint.x, originPoint.y)
            val endZTmp = viewportMapper.toWorldX(originPoint.z)
            val startZTmp = viewportMapper.toWorldX(endPoint.z)
            val bounds = layer.getLayerRect()
            // Example: startTmp.x 20 and endTmp.x 120 give rangeX 100, so 50% maps to x = 70; the
            // reverse converter turns 70 back into 50.
            val rangeX = endTmp.x - startTmp.x
            val rangeY = endTmp.y - startTmp.y
            val rangeZ = endZTmp - startZTmp
            translateEditor.setToTupleConverter { p ->
                val f0 = (p.first as Number).toFloat()
                val f1 = (p.second as Number).toFloat() / 100f
                val f2 = (p.third as Number).toFloat() / 100f
                val x = f0 / 100f * rangeX + startTmp.x
                val y = f1 * rangeY + startTmp.y
                val z = f2 * rangeZ + startZTmp
                PureTransformKeyframeAnimation.normalize(
                    bounds,
                    Point3D(x, y, z)
                )
            }
            translateEditor.setFromTupleConverter { p ->
                val point3D = PureTransformKeyframeAnimation.denormalize(bounds, p)
                Tuple(
                    if (rangeX == 0f) 100f else (point3D.x - startTmp.x) * 100 / rangeX,
                    if (rangeY == 0f) 100f else (point3D.y - startTmp.y) * 100 / rangeY,
                    if (rangeZ == 0f) 100f else (point3D.z - startZTmp) * 100 / rangeZ
                )
            }
        }
        workspace.bindLayerView(translateEditor, item.n())
    }

    fun openFineTuning(item: Pure3DModel) {
        // The panel is filled once. A listener on each of the three transform values then
        // refreshes it on any keyframe change, and all three are removed when the panel is hidden.
        // TransformListener turns the panel's edits into keyframes and undo entries.
        val composition = workspace.composition
        val size = composition.getSize()
        val fineTuningUI: FineTuningLayout = FineTuningLayout(context, size, true)
        setTranslateValues(fineTuningUI, item)
        setScaleValues(fineTuningUI, item)
        setRotationValues(fineTuningUI, item)
        val translateListener =
            (object :
                AnimatableValue.AnimatableListener<Point3D> {
                override fun onAddKeyframe(keyframe: Keyframe<Point3D>) {
                    setTranslateValues(fineTuningUI, item)
                }

                override fun onOtherKeyframeChanges() {
                    setTranslateValues(fineTuningUI, item)
                }

                override fun onRemoveKeyframe(keyframe: Keyframe<Point3D>) {
                    setTranslateValues(fineTuningUI, item)
                }

                override fun onAnimatableChange(animated: Boolean) {
                    setTranslateValues(fineTuningUI, item)
                }

            }).also { item.y()!!.translate.getListeners().add(it) }
        val scaleListener =
            (object :
                AnimatableValue.AnimatableListener<Point3D> {
                override fun onAddKeyframe(keyframe: Keyframe<Point3D>) {
                    setScaleValues(fineTuningUI, item)
                }

                override fun onOtherKeyframeChanges() {
                    setScaleValues(fineTuningUI, item)
                }

                override fun onRemoveKeyframe(keyframe: Keyframe<Point3D>) {
                    setScaleValues(fineTuningUI, item)
                }

                override fun onAnimatableChange(animated: Boolean) {
                    setScaleValues(fineTuningUI, item)
                }
            }).also { item.y()!!.scale.getListeners().add(it) }
        val rotationListener =
            (object :
                AnimatableValue.AnimatableListener<Point3D> {
                override fun onAddKeyframe(keyframe: Keyframe<Point3D>) {
                    setRotationValues(fineTuningUI, item)
                }

                override fun onOtherKeyframeChanges() {
                    setRotationValues(fineTuningUI, item)
                }

                override fun onRemoveKeyframe(keyframe: Keyframe<Point3D>) {
                    setRotationValues(fineTuningUI, item)
                }

                override fun onAnimatableChange(animated: Boolean) {
                    setRotationValues(fineTuningUI, item)
                }
            }).also { item.y()!!.rotation.getListeners().add(it) }
        fineTuningUI.setOnClickHideListener {
            removeTransformListeners(
                item,
                translateListener,
                scaleListener,
                rotationListener
            )
        }
        fineTuningUI.setOnValueChangeListener(TransformListener(item, this))
        workspace.rootViewStack.push(fineTuningUI)
    }

    private fun removeTransformListeners(
        model: Pure3DModel,
        translateListener: AnimatableValue.AnimatableListener<Point3D>?,
        scaleListener: AnimatableValue.AnimatableListener<Point3D>?,
        rotationListener: AnimatableValue.AnimatableListener<Point3D>?
    ) {
        model.y()!!.translate.getListeners().remove(translateListener)
        model.y()!!.scale.getListeners().remove(scaleListener)
        model.y()!!.rotation.getListeners().remove(rotationListener)
        // The panel is popped here as well, so hiding it both detaches the listeners and removes
        // it from the stack.
        workspace.rootViewStack.pop()
    }

    fun setScaleValues(ui: FineTuningLayout, item: Pure3DModel) {
        // Skipped while a scale drag is active, so the panel does not overwrite the value under
        // the user's finger. Scale is shown as a percentage: 1.0 becomes 100.
        if (item.y()!!.scale in fineTuningMuted) return
        val scale = item.getKeyframeAnimation()!!.scale.getValue()
        ui.setScaleValue(scale.x * 100, scale.y * 100, scale.z * 100)
    }

    fun setRotationValues(ui: FineTuningLayout, item: Pure3DModel) {
        // Skipped during a rotation drag; the values are shown unscaled.
        if (item.y()!!.rotation in fineTuningMuted) return
        val rotation = item.getKeyframeAnimation()!!.rotation.getValue()
        ui.setRotateValue(rotation.x, rotation.y, rotation.z)
    }

    fun setTranslateValues(ui: FineTuningLayout, item: Pure3DModel) {
        // Skipped during a translation drag.
        if (item.y()!!.translate in fineTuningMuted) return
        val layerSpace = layer.getKeyframeContext()
        val value = item.getKeyframeAnimation()!!.position.getValue() as Point3D
        // The stored position is converted with layer.getKeyframeContext().toPixelPoint3D before it is displayed.
        val rv = layerSpace.toPixelPoint3D(value)
        ui.setTranslateValue(rv.x, rv.y, rv.z)
    }

    private fun subdivideModel(item: Pure3DModel) {
        if (item is Pure3DMeshModel) {
            val subdivideUI = SudivideUI(context, item, workspace)
            workspace.rootViewStack.push(subdivideUI)
        }
    }

    fun openModelMaterial(item: Pure3DMeshModel) {
        // The material panel gets three callbacks: enabled reads and writes the replace-matrix
        // flag, and move adds deltas to the offsets the same way rotateModel does.
        val helper = item.b0()
        val workspace = workspace
        val modelMaterialUI = ModelMaterialUI(
            helper, workspace, ModelMaterialUI.Dependencies.instance.create(
                helper,
                workspace,
                { isModelEnabled(item) },
                { setModelEnabled(item, it) },
                { dx: Float, dy: Float -> moveModel(item, dx, dy) }
            )
        )
        workspace.rootViewStack.push(modelMaterialUI)
    }

    private fun isModelEnabled(model: Pure3DMeshModel) = model.isReplaceMatrix()


    private fun setModelEnabled(model: Pure3DMeshModel, enabled: Boolean) {
        model.setReplaceMatrix(enabled)
    }

    private fun moveModel(model: Pure3DMeshModel, dx: Float, dy: Float) {
        model.M(model.getOffsetX() + dx)
        model.N(model.getOffsetY() + dy)
        layer.markChanged(true, 32)
    }

    private fun getGlobalLightFlag(item: Pure3DModel): Boolean {
        return item.w()!!.glbUseGlobalLight
    }

    private fun toggleGlobalLight(model: GlbModel) {
        // The current value is read from getGlobalLightSetting().w() and its inverse applied at
        // once. The recorded action keeps the old value, so its perform applies the same inverse
        // on redo.
        val oldValue = model.getGlobalLightSetting().w() as Boolean
        model.getGlobalLightSetting().A(!oldValue)
        workspace.redoManager.add(ToggleGlobalLightAction(oldValue, model, WeakReference(this)))
    }

    private fun applySmooth(model: Pure3DModel) {
        val toggleSmoothAction = ToggleSmoothAction((model as CylinderModel))
        // The toggle is applied at once, and then the same action object is recorded for undo.
        toggleSmoothAction.perform()
        workspace.redoManager.add(toggleSmoothAction)
    }

    private fun isSmooth(model: Pure3DModel) = (model as CylinderModel).isSmooth()

    private fun showCylinderProperties(model: Pure3DModel) {
        openCylinderEditor((model as CylinderModel))
    }

    private fun openCylinderEditor(item: CylinderModel) {
        val transformEditor = CylinderPropertyEditor(workspace, layer, item)
        workspace.bindLayerView(transformEditor, layer)
    }

    fun openTextureSelector(item: Pure3DModel) {
        if (item is Pure3DMeshModel) {
            // k0() chooses between PartTextureUI and TextureMethodSelectorUI; other model kinds
            // are ignored.
            if (item.k0()) {
                val partTextureUI = PartTextureUI(
                    context,
                    item,
                    workspace
                )
                workspace.rootViewStack.push(partTextureUI)
            } else {
                val partTextureUI = TextureMethodSelectorUI(context, item, workspace)
                workspace.rootViewStack.push(partTextureUI)
            }
        }
    }

    private fun openNodesEditor(item: GlbModel) {
        val nodesUI = NodesUI(context, item, workspace)
        workspace.rootViewStack.push(nodesUI)
    }

    private fun openGlbTextures(item: GlbModel) {
        val glbTexturesUI = GlbTexturesUI(item, workspace)
        workspace.rootViewStack.push(glbTexturesUI)
    }

    /**
     * Cancellation is checked before the pooled bitmap is taken and again after drawing, returning
     * null in either case. The text is centred horizontally: width 250 with a text width of 90
     * gives x = 80. The baseline is half the remaining height plus the text bounds height.
     */
    private fun drawModelName(
        width: Int,
        height: Int,
        model: Pure3DModel,
        cancelToken: CancelToken
    ): Bitmap? {
        if (cancelToken.checkCancelled()) return null
        val btpColor = Color.WHITE
        val bitmap = BitmapPool.obtainArgb8888(width, height)
        val canvas = Canvas(bitmap)
        val modelState = model.w()!!
        val name = modelState.name
        val textPaint = TextPaint()
        textPaint.color = btpColor
        textPaint.textSize = AppUtils.scaleIntDp(14).toFloat()
        val bounds = Rect()
        textPaint.getTextBounds(name, 0, name.length, bounds)
        val textHeight = TextLayoutUtils.measureTextHeight(textPaint)
        canvas.drawText(
            name,
            ((width - bounds.width()) / 2).toFloat(),
            ((canvas.height - textHeight) / 2 + bounds.height()).toFloat(),
            textPaint
        )
        if (cancelToken.checkCancelled()) return null
        return bitmap
    }

    /**
     * 处理gesture中的事件
     */
    private fun onRotateGesture(dx: Float, dy: Float) {
        // The axes are swapped and negated: a drag of dx 4, dy -6 calls rotateModel(6, -4).
        rotateModel(-dy, -dx)
    }

    /**
     * 在资源中选择model
     */
    private fun onModelResourceSelected(
        backSelected: Ref.BooleanRef,
        pendingChangeCounter: Long,
        selectedModel: Ref.ObjectRef<Pure3DModel>,
        it: AECommonResource?
    ) {
        // Selections after the picker has closed, or from a superseded session, are ignored.
        if (backSelected.element) return
        if (pendingChangeCounter != changeCounter) return
        // An earlier choice in the same session is handed to applyModelAsync before the
        // replacement is created.
        selectedModel.element?.let { applyModelAsync(it) }
        selectedModel.element = createModelFor(it!!)
    }

    /**
     * 资源列表关闭返回
     */
    private fun onResourcePickerClosed(
        backSelected: Ref.BooleanRef,
        pendingChangeCounter: Long,
        selectedModel: Ref.ObjectRef<Pure3DModel>
    ) {
        // From here on, this session ignores further selections.
        backSelected.element = true
        if (pendingChangeCounter != changeCounter) return
        val model = selectedModel.element ?: return
        // A GlbModel still pending defers its undo entry to insertModel through pendingGlbModel. A
        // mesh model, or a GlbModel already found by layer.ca, is recorded now. A GlbModel that is
        // neither, such as one whose variant choice was cancelled, is not recorded.
        if (model is GlbModel && pendingModel == model) {
            pendingGlbModel = model
        } else if (model !is GlbModel || layer.ca(model) >= 0) {
            workspace.redoManager.add(AddModelAction(layer, model))
        }
    }

    private class TransformListener(
        val model: Pure3DModel,
        val selectModelUI: SelectModelUI
    ) : FineTuningLayout.ValueChangeListener {
        /**
         * Shared by all three channels. Each start callback overwrites it, so an end callback uses
         * whatever the most recent start stored.
         */
        private var startValue: Point3D = Point3D()
        /**
         * The layer's editing time at the last start; every change and end callback writes at this
         * time.
         */
        private var startTime: Double = 0.toDouble()

        override fun onTranslateChanged(x: Float, y: Float, z: Float) {
            // Each drag step writes a keyframe at the time captured by onTranslateStart.
            model.addOrientationKeyframe(Point3D(x, y, z), startTime)
        }

        override fun onTranslateStart() {
            // Muting first stops the translate listener in openFineTuning from pushing values back
            // into the panel during the drag. The start value is converted with toPixelPoint3D,
            // the same conversion setTranslateValues uses.
            selectModelUI.fineTuningMuted.add(model.y()!!.translate)
            val layerSpace = selectModelUI.layer.getKeyframeContext()
            startValue = layerSpace.toPixelPoint3D(model.getKeyframeAnimation()!!.position.getValue() as Point3D)
            startTime = selectModelUI.layer.getEditingTime()
        }

        override fun onRotateEnd(x: Float, y: Float, z: Float) {
            // Rotation is unmuted and the undo entry is recorded with a copy of startValue as its
            // old value.
            selectModelUI.fineTuningMuted.remove(model.y()!!.rotation)
            selectModelUI.workspace.redoManager
                .add(
                    RotateAction(
                        Point3D(x, y, z), startValue.clone(),
                        startTime, model
                    )
                )
        }

        override fun onTranslateEnd(x: Float, y: Float, z: Float) {
            // The undo entry is recorded before translation is unmuted.
            selectModelUI.workspace.redoManager
                .add(
                    TranslateAction(
                        Point3D(x, y, z),
                        startValue.clone(), startTime, model
                    )
                )
            selectModelUI.fineTuningMuted.remove(model.y()!!.translate)
        }

        override fun onScaleEnd(x: Float, y: Float, z: Float) {
            selectModelUI.workspace.redoManager
                .add(
                    ScaleAction(
                        Point3D(x, y, z), startValue.clone(),
                        startTime, model
                    )
                )
            selectModelUI.fineTuningMuted.remove(model.y()!!.scale)
        }

        override fun onScaleStart() {
            // Scale is muted and its current value and editing time captured.
            selectModelUI.fineTuningMuted.add(model.y()!!.scale)
            startValue = model.getKeyframeAnimation()!!.scale.getValue()
            startTime = selectModelUI.layer.getEditingTime()
        }

        override fun onRotateChanged(x: Float, y: Float, z: Float) {
            // Rotation steps go through model.a at the captured time, the same call RotateAction
            // uses.
            model.a(Point3D(x, y, z), startTime)
        }

        override fun onScaleChanged(x: Float, y: Float, z: Float) {
            // Scale steps write at the captured time, matching ScaleAction.
            model.addScaleKeyframe(Point3D(x, y, z), startTime)
        }

        override fun onRotateStart() {
            // Rotation is muted and its current value and editing time captured, with no pixel
            // conversion.
            selectModelUI.fineTuningMuted.add(model.y()!!.rotation)
            startValue = model.getKeyframeAnimation()!!.rotation.getValue()
            startTime = selectModelUI.layer.getEditingTime()
        }
    }
}
