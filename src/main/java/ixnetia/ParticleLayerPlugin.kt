/*
 * Binds to a particle layer in the editor and provides that layer's edit actions. It builds option
 * rows for the layer panel and a pop-up menu that pushes sub-editors onto the workspace view
 * stack. It can also swap the particle system from a picked resource and export the current
 * system. Several methods dereference layer with !!, so a layer must be bound through bindLayer
 * before they run. Resource swaps go through applyResource, which installs the new system and
 * records a ParticleSwapAction on the workspace redo manager. Export runs startSave, whose confirm
 * dialog leads either to replaceResource to publish or to applyLocalResource to reopen the picker
 * on local resources.
 */
package ixnetia

import android.text.TextUtils
import app.dialog3.SearchLauncher
import app.config.MakerHub
import app.goods.GoodsManageLocator
import app.keyframe.LayerOptionAdapter.OptionItem
import app.keyframe.LayerOptionAdapter.OptionViewHolder
import app.layer.renderer.SceneLayerController
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.particle.ParticleSystemBuilder
import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.publish.PublishInfoUtils
import app.resource2.CommonResourceHelper
import app.resource2.ResourceTabFactory
import app.resource2.CommonResUploadTask as ResourceUploadTask
import app.ui.ToastUtils
import callbacks.EditorView
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import com.elrirel.natives.RustNatives
import com.elrirel.utils.FileUtils
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import app.callback.ActionCallback
import callback.ResultCallback
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.common.MenuItem2
import layout.ae.ui.common.TextMenuUI
import layout.ae.ui.particle.ParticleBasicUI
import layout.ae.ui.particle.ParticleColorTextureUI
import layout.ae.ui.particle.ParticleSpaceModelUI
import layout.ae.ui.particle.ParticleVelocityUI
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout
import command.ToggleRenderCommand

class ParticleLayerPlugin(private val workspace: EditorView, val operateTextLayerEditLayout: OperateTextLayerEditLayout) :
    SceneLayerController {

    /**
     * The bound layer, written only by bindLayer; it stays null until then, or after bindLayer is
     * given null.
     */
    var layer: ParticleLayer? = null
        private set
    /**
     * Resource id of the last particle resource that applyResource loaded successfully, handed to
     * both resource pickers; it starts empty and is left unchanged by failed loads.
     */
    private var resId = ""

    /**
     * Loads a particle state from the resource's archive into the bound layer's composition,
     * builds a ParticleSystem from it and swaps it in with an undo entry.
     */
    fun applyResource(item: AECommonResource) {
        // Non-HTTP data URIs are unpacked with the natively supplied zip password; HTTP ones need
        // a password fetched for this resource first.
        if (!FileUtils.isHttpUrl(item.dataUri)) {
            AppLogger.error(TAG, "is local res,so use local pwd to unzip")
            val comp: LottieComposition = layer!!.composition
            val pwd = RustNatives.getZipPassword()
            val sysstate = ParticleSystemBuilder.loadStateFromResource(comp, item, pwd)
            // On success, resId is updated and the new system is installed before the swap is
            // recorded, so the redo entry carries both systems. On failure, both the layer and
            // resId stay as they were.
            if (sysstate != null) {
                resId = item.resId
                val newps = ParticleSystem(layer!!, sysstate)
                val oldps = layer!!.particleSystem
                layer!!.particleSystem = newps
                workspace.redoManager.add(ParticleSwapAction(oldps!!, newps, layer!!))
            } else {
                AppLogger.error(TAG, "failed to create particle from item:$item")
            }
        } else {
            AppLogger.error(TAG, "is remote res,so use fetch pwd to unzip,${item.dataUri}")
            // The loading dialog covers the password fetch and is dismissed on the UI thread as
            // soon as the callback runs, whatever the result.
            val loadingDialog = LoadingDialog.create(MakerHub.getActiveActivity())
            loadingDialog.show()
            // The lookup is keyed by item.resId; the callback result's isOk flag gates use, and
            // its value is used as the unzip password.
            GoodsManageLocator.getGoodsManage().createShareCode(item.resId, false) {
                ThreadPools.runOnUiThread {
                    loadingDialog.dismiss()
                }
                // A failed lookup and an empty password both show a toast and return without
                // touching the layer or resId.
                if (!it.isOk) {
                    AppLogger.error(TAG, "failed to find pwd to unzip particle,error:$it,${item.dataUri}")
                    ToastUtils.showShortToast(MakerHub.getActiveActivity(), it.toString())
                    return@createShareCode
                }
                if (TextUtils.isEmpty(it.value)) {
                    AppLogger.error(TAG, "remote return empty pwd for ${item.dataUri}")
                    ToastUtils.showShortToast(MakerHub.getActiveActivity(), R.string.empty_pwd)
                    return@createShareCode
                }
                // Building and installing the system is posted to the UI thread and repeats the
                // local branch's steps, with the fetched password.
                ThreadPools.runOnUiThread {
                    AppLogger.error(TAG, "remote return  pwd ,so create state using it ${item.dataUri}")
                    val comp: LottieComposition = layer!!.composition
                    val pwd = it.value
                    val sysstate = ParticleSystemBuilder.loadStateFromResource(comp, item, pwd!!)
                    if (sysstate != null) {
                        resId = item.resId
                        val newps = ParticleSystem(layer!!, sysstate)
                        val oldps = layer!!.particleSystem
                        layer!!.particleSystem = newps
                        workspace.redoManager.add(ParticleSwapAction(oldps!!, newps, layer!!))
                    } else {
                        AppLogger.error(TAG, "failed to create particle from item:$item")
                    }
                }
            }
        }
    }

    /**
     * Null and non-particle layers are ignored. The layer is hidden while the menu is on the view
     * stack and shown again from the menu's pop callback.
     */
    fun showMenu(layer: Layer?) {
        if (layer == null || layer !is ParticleLayer) {
            return
        }
        val menuItems = ArrayList<MenuItem2>()
        // currentActivity is dereferenced with !!, so it must be set before the menu is opened.
        val activity = workspace.currentActivity!!
        var text: String = activity.getString(R.string.select_particle)
        menuItems.add(MenuItem2(text, true, { _, _ ->
            openResourcePicker()
        }))
        text = activity.getString(R.string.particle_basic)
        menuItems.add(MenuItem2(text, false, { _, _ ->
            openBasicUI()
        }))
        text = activity.getString(R.string.velocity)
        menuItems.add(MenuItem2(text, false, { _, _ ->
            openVelocityUI()
        }))
        text = activity.getString(R.string.particle_colortexture)
        menuItems.add(MenuItem2(text, false, { _, _ ->
            openColorTextureUI()
        }))

        text = activity.getString(R.string.particle_shape)
        menuItems.add(MenuItem2(text, false, { _, _ ->
            openSpaceModelUI()
        }))

        text = activity.getString(R.string.particle_export)
        menuItems.add(MenuItem2(text, false, { _, _ ->
            startSave()
        }))
        workspace.setLayerVisible(layer, false)
        val editMenu: ViewBaseImpl = TextMenuUI(workspace, null, menuItems, true)
        editMenu.addOnpopCallback {
            workspace.setLayerVisible(layer, true)
        }
        workspace.rootViewStack.push(editMenu)
    }


    /**
     * A pick from the picker goes straight to applyResource; the second lambda does nothing.
     */
    fun openResourcePicker() {
        val settings = UseResourceUI(
            SearchLauncher.particleType, resId, workspace.currentFragmentManage,
            workspace.rootViewStack, workspace.currentIndex, workspace.currentActivity,
            {
                applyResource(it!!)
            },
            { }, true
        )
        workspace.rootViewStack.push(settings)
    }

    /**
     * Each sub-editor receives the bound layer and is pushed on the workspace view stack, so a
     * layer must already be bound.
     */
    fun openBasicUI() {
        val basicUi = ParticleBasicUI(workspace, layer!!)
        workspace.rootViewStack.push(basicUi)
    }

    fun openVelocityUI() {
        val velocityUI = ParticleVelocityUI(workspace, layer!!)
        workspace.rootViewStack.push(velocityUI)
    }

    fun openSpaceModelUI() {
        val spaceModelUi = ParticleSpaceModelUI(workspace, layer!!)
        workspace.rootViewStack.push(spaceModelUi)
    }

    fun openColorTextureUI() {
        val colorTextureUI = ParticleColorTextureUI(workspace, layer!!)
        workspace.rootViewStack.push(colorTextureUI)
    }

    /**
     * An empty list is returned when no layer is bound; options are built once the editor has
     * loaded its work (isReady).
     */
    override fun getMenuItems(asTexture: Boolean): List<OptionItem> {
        if (layer == null) {
            return ListUtils.emptyList()
        }
        val activity = workspace.currentActivity
        val item = ArrayList<OptionItem>()
        if (workspace.isReady) {
            // Rows built without actions (tools, vary, reverse, speed, precomp_addlayer) carry
            // only their text and badge flag here.
            var option = OptionItem()
            option.text = activity.resources.getText(R.string.tools) as String
            option.showBadge = false
            item.add(option)

            option = OptionItem()
            option.text = activity.getString(R.string.particle_properties)
            option.showBadge = false

            // Opening the properties row shows the particle menu for the layer the row is acting
            // on.
            option.layerAction = object : ActionCallback<Layer> {
                override fun doAction(value: Layer) {
                    showMenu(value)
                }
            }
            item.add(option)

            option = OptionItem()
            option.text = activity.resources.getString(R.string.vary)
            option.showBadge = false
            item.add(option)

            option = OptionItem()
            option.text = activity.getString(R.string.reverse)
            option.showBadge = false
            item.add(option)

            option = OptionItem()
            option.text = activity.getString(R.string.speed)
            option.showBadge = true
            item.add(option)

            // asTexture drops the shadow and separate-render rows. Example: ready, asTexture false
            // and 2D effects supported gives 11 rows; asTexture true without 2D effects gives 7
            // rows.
            if (!asTexture) {
                option = OptionItem()
                option.text = activity.getString(R.string.shadow)
                option.showBadge = false
                option.layerAction = object : ActionCallback<Layer> {
                    override fun doAction(layer: Layer) {
                        operateTextLayerEditLayout.showShadow(layer)
                    }
                }
                item.add(option)
            }

            // The special effect and time effect rows appear only when the bound layer reports
            // support for 2D effects.
            if (layer!!.supports2DEffects()) {
                option = OptionItem()
                option.text = activity.resources.getText(R.string.special_effect) as String
                item.add(option)
                // Setting showBadge after add still takes effect, because the list holds the same
                // object.
                option.showBadge = true

                option = OptionItem()
                option.text = activity.resources.getText(R.string.timeeffect) as String
                item.add(option)
                option.showBadge = true
                option.layerAction = object : ActionCallback<Layer> {
                    override fun doAction(layer: Layer) {
                    }
                }
            }

            option = OptionItem()
            option.text = activity.resources.getText(R.string.precomp_addlayer) as String
            option.showBadge = false
            item.add(option)

            option = OptionItem()
            option.text = activity.resources.getText(R.string.enable_light) as String
            option.showBadge = false
            // the click handler reads a copy of this option, since option is reassigned later
            val optionRef1 = option
            // The value read before toggling goes into the ResourceItem redo entry, together with
            // the layer and this option.
            option.clickAction =
                ResultCallback<OptionViewHolder, Layer> { holder, value ->
                    val before: Boolean = value.C.w()!!
                    value.C.A(!before)
                    holder.setSelectedState(value.C.w()!!)
                    workspace.redoManager.add(ResourceItem(before, value!!, optionRef1))
                }
            // When a holder is handed in, its selected state is set from the bound layer, not from
            // the clicked layer.
            option.holderAction = object : ActionCallback<OptionViewHolder> {
                override fun doAction(holder: OptionViewHolder) {
                    holder.setSelectedState(layer!!.C.w()!!)
                }
            }
            item.add(option)

            if (!asTexture) {
                option = OptionItem()
                option.text = activity.getString(R.string.seperaterender)
                option.showBadge = false
                val optionRef2 = option
                option.holderAction = object : ActionCallback<OptionViewHolder> {
                    override fun doAction(value: OptionViewHolder) {
                        value.setSelectedState(layer!!.isSeparateRenderFor3D())
                    }
                }
                // The old value is read from the bound layer but flipped on the clicked layer. The
                // ToggleRenderCommand is recorded on the text edit layout's editorHost redo
                // manager, not on workspace.redoManager.
                option.clickAction = object : ResultCallback<OptionViewHolder, Layer> {
                    override fun onResult(value: OptionViewHolder, value2: Layer) {
                        val old = layer!!.isSeparateRenderFor3D()
                        value2.setSeparateRenderFor3D(!old)
                        value.setSelectedState(layer!!.isSeparateRenderFor3D())

                        val command = ToggleRenderCommand(value2, old, operateTextLayerEditLayout)
                        operateTextLayerEditLayout.editorHost.redoManager.add(command)
                    }
                }
                // optionRef2 is the same object as option, so this adds the fully configured
                // separate-render row.
                item.add(optionRef2)
            }
        }
        return item
    }

    /**
     * The loading dialog can be cancelled, and its pendingTasks act as the cancel token while the
     * state is packed on the network pool.
     */
    fun startSave() {
        val loadingDialog = LoadingDialog.create(workspace.currentActivity)
        loadingDialog.setCancelable(true)
        loadingDialog.show()
        ThreadPools.executeOnNetworkPool {
            // The bound layer and its particle system are read on the background thread with !!,
            // so both must be set when the export starts.
            val sysstate = layer!!.particleSystem!!
            val cancelToken = loadingDialog.pendingTasks
            val videoFile = ParticleSystemBuilder.packParticleState(sysstate, cancelToken, loadingDialog)

            // A null result counts as failure: nothing is added to the resource cache list, and
            // only the failure toast follows.
            if (videoFile != null) {
                val resCachePath = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.particleType)
                GoodsManageLocator.getGoodsManage().addCommonResToList(resCachePath, videoFile, null)
            }
            // UI work returns to the main thread. On success, a confirm dialog offers publishing,
            // and PublishChoiceListener routes the answer to replaceResource or
            // applyLocalResource.
            ThreadPools.postOnMain {
                loadingDialog.dismiss()
                if (videoFile == null) {
                    ToastUtils.showShortToast(
                        MakerHub.getActiveActivity(),
                        R.string.particle_failed_to_save_particle
                    )
                } else {
                    ToastUtils.showShortToast(
                        MakerHub.getActiveActivity(),
                        R.string.save_to_recent
                    )

                    DialogHelper.showConfirmDialogByRes(
                        MakerHub.getActiveActivity(),
                        true,
                        R.string.upload_to_shop_title,
                        R.string.upload_to_shop_content,
                        R.string.publish,
                        R.string.cancel,
                        PublishChoiceListener(this@ParticleLayerPlugin, videoFile)
                    )
                }
            }
        }
    }

    /**
     * Undo entry that switches one layer between two particle systems: perform reinstalls newps
     * and undo restores oldps. It keeps references to both systems for as long as the entry
     * exists.
     */
    class ParticleSwapAction(
        val oldps: ParticleSystem, val newps: ParticleSystem,
        val layer: ParticleLayer
    ) : UserAction() {

        override fun perform() {
            layer.particleSystem = newps
        }

        override fun undo() {
            layer.particleSystem = oldps
        }
    }

    override fun bindLayer(layer: Layer?) {
        // A non-particle layer would fail this cast; callers are expected to check
        // acceptsLayer first.
        this.layer = layer as ParticleLayer?
    }

    /**
     * Returns true only for ParticleLayer instances; null gives false.
     */
    override fun acceptsLayer(layer: Layer?): Boolean {
        return layer is ParticleLayer
    }

    /**
     * Recompresses the resource with the native zip password, then shows publish info for an
     * upload task aimed at the particle upload directory. ActionRegistrar supplies the category
     * tree, and the final callback adds the upload locally and creates the works tab for the
     * particle type.
     */
    fun replaceResource(old: AECommonResource) {
        val pwd = RustNatives.getZipPassword()
        CommonResourceHelper.recompressAsync(old, pwd) { item ->
            val uploadPath = FileUtils.getUploadResDir(SearchLauncher.particleType)
            val uploadTask = ResourceUploadTask(
                MakerHub.getActiveActivity(), item!!,
                uploadPath!!
            )
            PublishInfoUtils.showPublishInfoWithFetch(workspace.currentIndex,
                workspace.currentActivity,
                0.8f,
                uploadTask,
                {
                },
                ActionRegistrar(),
                {
                    GoodsManageLocator.getGoodsManage().addLocalRes(uploadTask)
                    ResourceTabFactory.createMyWorksTab(
                        workspace.currentIndex, workspace.currentActivity,
                        SearchLauncher.particleType
                    )
                }
            )
        }
    }

    /**
     * Opens the same picker as openResourcePicker, with an extra "local" argument; a pick again
     * goes through applyResource.
     */
    fun applyLocalResource(item: AECommonResource) {
        val settings = UseResourceUI(
            SearchLauncher.particleType, resId, workspace.currentFragmentManage,
            workspace.rootViewStack, workspace.currentIndex, workspace.currentActivity,
            {
                applyResource(it!!)
            },
            { }, true, "local"
        )
        workspace.rootViewStack
            .push(settings)
    }

    companion object {

        /**
         * Log tag taken from the simple class name, shared by every log call in this class.
         */
        private val TAG = ParticleLayerPlugin::class.java.simpleName
    }
}
