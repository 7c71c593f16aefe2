/*
 * Supplies the option menu for a Scene3DLayer. init builds six items once, and each item's action
 * opens a screen for camera, light, scene intensity, IBL resource, mapping properties or render
 * properties. Screens are either pushed onto the workspace's rootViewStack or bound through
 * bindLayerView. Actions read the layer field when they run, so after bindLayer swaps it they act
 * on the new layer. The IBL picker copies a chosen file into the composition's resource directory
 * on a background pool, applies it on the main thread and records an undo entry through
 * redoManager.
 */
package app.camera

import android.content.Context
import android.graphics.Color
import analytics.AnalyticsTracker
import app.ae.audioselect.ResourceUtils
import app.animation.timeline.defaultIblName
import app.calsario.MappingLayerProperties
import app.async.HideListener
import app.dialog3.SearchLauncher
import app.keyframe.LayerOptionAdapter
import app.layer.renderer.SceneLayerController
import app.ui.PropertyChangeAction
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.ThreadPools
import callbacks.EditorView
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.elrirel.R
import com.elrirel.utils.FileUtils
import app.callback.ActionCallback
import java.io.File
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.scene3d.CameraAddUI
import layout.ae.ui.scene3d.LightAddUI
import layout.ae.ui.scene3d.SceneRenderPropsUI

class Scene3DMenuController(
    val context: Context,
    private var layer: Scene3DLayer, private val workspace: EditorView
) :
    SceneLayerController {
    /**
     * Filled once in init and returned as the same list instance by getMenuItems, whatever
     * asTexture is.
     */
    private val menuItems = ArrayList<LayerOptionAdapter.OptionItem>(2)

    init {
        var item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.cammera)
        item.layerAction = object : ActionCallback<Layer> {
            override fun doAction(data: Layer) {
                showCamera()
            }
        }
        menuItems.add(item)

        item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.light_name)
        item.layerAction = object : ActionCallback<Layer> {
            override fun doAction(data: Layer) {
                showLight()
            }
        }
        menuItems.add(item)
        item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.scene_intensy)
        // SAM-converted lambda. Like the object forms, it ignores the Layer argument and uses the
        // layer field instead.
        item.layerAction = ActionCallback<Layer> {
            showDrateTec()
        }
        menuItems.add(item)
        item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.ibl)
        item.layerAction = object : ActionCallback<Layer> {
            override fun doAction(data: Layer) {
                showResourcePicker()
            }
        }
        menuItems.add(item)
        item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.mapping_properties)
        item.layerAction = object : ActionCallback<Layer> {
            override fun doAction(data: Layer) {
                showMappingProperties()
            }
        }
        menuItems.add(item)
        item = LayerOptionAdapter.OptionItem()
        item.showBadge = false
        item.text = context.getString(R.string.render_prop)
        item.layerAction = ActionCallback<Layer> {
            showRenderProps()
        }
        menuItems.add(item)
    }

    val itemSize = 64
    val itemColor = Color.GRAY
    override fun getMenuItems(asTexture: Boolean): MutableList<LayerOptionAdapter.OptionItem> {
        return menuItems
    }

    /**
     * The cast throws for null or for any other layer type, so acceptsLayer is the check to run
     * first.
     */
    override fun bindLayer(layer: Layer?) {
        this.layer = layer as Scene3DLayer
    }

    override fun acceptsLayer(layer: Layer?): Boolean {
        return layer is Scene3DLayer
    }

    private fun showCamera() {
        AnalyticsTracker.trackEditorAction(layer, "相机")
        val view = CameraAddUI(workspace, context)
        workspace.rootViewStack.push(view)
    }

    private fun showLight() {
        // Lights are refused with a toast unless the active composite has a 3D layer.
        if (!layer.composition.has3DLayers()) {
            ToastUtils.showShortToast(context, R.string.only_support_on_any_3d_layer)
            return
        }
        // Tracked only after the 3D check passes, so refused attempts are not counted.
        AnalyticsTracker.trackEditorAction(layer, "灯光")
        val view = LightAddUI(workspace, context)
        workspace.rootViewStack.push(view)
    }


    private fun showResourcePicker() {
        // Falls back to defaultIblName when no resource is held, so the picker still gets an id to
        // preselect.
        val curResource = layer.iblResourceHolder.w() as AECommonResource?
        val curResId = curResource?.resId ?: defaultIblName
        // Captured before the picker opens. Both the hide listener and the posted apply block
        // compare against it to decide whether an undo entry is needed.
        val oldResource = layer.iblResourceHolder.w() as AECommonResource?
        var pickerHidden = false
        // The pickerHidden flag is shared by both callbacks. The hide listener sets it, so a
        // selection that finishes after the picker has closed still records its own undo entry.
        val view = UseResourceUI(
            SearchLauncher.getIblType(),
            curResId, workspace.currentFragmentManage, workspace.rootViewStack, workspace.currentIndex,
            workspace.currentActivity, ActionCallback {
                // The clone is the object whose dataUri is rewritten and applied below.
                val newResource = it.cloneResource()
                // File checks and copying run on the non-network pool, and every layer change is
                // posted back with postOnMain.
                ThreadPools.submitNonNetwork {
                    // A remote URL resolves only to an already cached file. If there is none,
                    // localUri is null and the selection is dropped after logging.
                    val localUri = if (FileUtils.isHttpUrl(newResource.dataUri)) {
                        ResourceUtils.firstCachedFile(newResource)
                    } else {
                        newResource.dataUri
                    }
                    // The extension comes from the original dataUri, not from the cached path.
                    val fileExt = FileUtils.getFileExt(newResource.dataUri)
                    if (localUri == null) {
                        AppLogger.error(Scene3DConstants.TAG, "data uri not exists:${newResource.dataUri}")
                        return@submitNonNetwork
                    }
                    // Asset URIs are applied as they are, without copying or rewriting dataUri.
                    if (FileUtils.isAssetsUri(localUri)) {
                        ThreadPools.postOnMain {
                            layer.iblResourceHolder.A(newResource)
                        }
                        return@submitNonNetwork
                    }
                    if (!FileUtils.isReadableFile(localUri)) {
                        AppLogger.error(Scene3DConstants.TAG, "data uri not exists:${newResource.dataUri}")
                        return@submitNonNetwork
                    } else {
                        // The target is resDir/resId.ext. For example, resId sky with a .hdr
                        // source gives resDir/sky.hdr. An existing readable copy is reused, so
                        // picking the same resource again skips the copy.
                        val dstFile = FileUtils.joinFilePath(
                            layer.composition.getResourceManager().resDir,
                            "${newResource.resId}.${fileExt}"
                        )
                        if (!FileUtils.isReadableFile(dstFile)) {
                            AppLogger.error(Scene3DConstants.TAG, "copy local:${localUri} to ${dstFile}")
                            FileUtils.copyFileFast(File(localUri), File(dstFile))
                        } else {
                            AppLogger.error(Scene3DConstants.TAG, "dst file already exists:${dstFile}")
                        }
                        // Points the resource at the copy inside the composition's resource
                        // directory.
                        newResource.dataUri = dstFile!!
                        ThreadPools.postOnMain {
                            layer.iblResourceHolder.A(newResource)
                            // If the picker was hidden before this block runs, the hide listener's
                            // comparison ran before A(newResource). The undo entry is therefore
                            // added here instead.
                            if (pickerHidden && oldResource != layer.iblResourceHolder.w()) {
                                workspace.redoManager.add(
                                    PropertyChangeAction(
                                        oldResource,
                                        layer.iblResourceHolder
                                    )
                                )
                            }
                        }
                    }
                }
            }, HideListener {
                // Runs when the picker closes. It compares oldResource with the holder again and
                // records an undo entry when they differ.
                pickerHidden = true
                if (oldResource != layer.iblResourceHolder.w()) {
                    workspace.redoManager.add(
                        PropertyChangeAction(
                            oldResource,
                            layer.iblResourceHolder
                        )
                    )
                }
            })
        workspace.rootViewStack.push(view)
    }

    private fun showDrateTec() {
        // The editor works on the layer's iblController and is shown through bindLayerView for
        // this layer.
        val controller = DrateTecEditor(workspace, layer.iblController)
        workspace.bindLayerView(controller, layer)
    }

    private fun showMappingProperties() {
        // Uses the workspace's active composite, not the bound layer.
        val properties = MappingLayerProperties(workspace.composition.getActiveComposite(), workspace)
        workspace.bindLayerView(properties, workspace.composition.getActiveComposite())
    }

    private fun showRenderProps() {
        val view = SceneRenderPropsUI(workspace)
        workspace.rootViewStack.push(view)
    }

}
