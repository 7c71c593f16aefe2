/*
 * Lets the user fill each of a 3D model part's two texture slots with an image or video, a
 * resource, text, a sticker, a solid color or a gradient, and keeps the previews and action tabs
 * in step. The isBk flag picks the slot from part.d0() when true and from part.i0() otherwise.
 * Each change follows the same order: snapshot the slot with toDrawInfo(), mutate it, push a
 * TextureChangeAction, then select the slot. A listener on part.s0() refreshes the matching
 * preview and the tabs after every change, undo and redo included, and is removed when the view is
 * popped.
 */
package layout.ae.ui.pure3d

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import animation.ActionDispatcher

import app.ae.audioselect.ResourceUtils
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import render.LayerActionFactory
import app.editor.TextBuilder
import app.picker.DialogHelper
import app.picker.LoadingDialog
import app.calvivo.ResourceManageHelper
import app.select.TextTabList
import app.select.TextTabList.TabItem
import app.ui.InputDialogs
import app.ui.ToastUtils
import app.ui.binding.AddImageOrColorBinding

import callbacks.EditorView
import callbacks.PicListCallback

import analytics.AppSetting

import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ListUtils
import app.util2.ThreadPools

import com.airbnb.lottie.model.DocumentData
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.persist.Point3D
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.network.HttpManage
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl

import ae.melvinor.ResourceHolder

import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.animationassistlayout.ChooseColorLayout
import layout.common.views.MyImageView

import app.async.HideListener
import callback.ResultCallback

/**
 * Panel view pushed on the editor's root view stack; selectItem, the previews and the tab list
 * actionRV are the shared UI state that every apply, remove and show method updates.
 */
class AddImageOrColorUI(context: Context, private val fragmentContainer: Int, val part: ModelPart, val workspace: EditorView) : ViewBaseImpl(context) {
    /**
     * Inflated with attachToParent set to true, so the layout is added to this view at once. It is
     * declared before the init block, so it exists when initViews() runs.
     */
    private val binding: AddImageOrColorBinding = AddImageOrColorBinding.inflate(LayoutInflater.from(context), this, true)
    lateinit var actionRV: TextTabList
    /**
     * Marks which slot is being edited. The setter does nothing when the value is unchanged. A
     * slot equal to part.d0() highlights bkColor, and any other non-null slot highlights bkColor1.
     * Null clears both highlights.
     */
    var selectItem: ModelPart.TextureSlot? = null
       set(value) {
           if (field!= value) {
               if (value != null) {
                   if (value == part.d0()) {
                       binding.bkColor.isSelected = true
                       binding.bkColor1.isSelected = false
                   } else {
                       binding.bkColor.isSelected = false
                       binding.bkColor1.isSelected = true
                   }
               }else {
                   binding.bkColor.isSelected = false
                   binding.bkColor1.isSelected = false
               }
               field = value
           }
       }

    /**
     * Holds the token returned by part.s0().a(...), which is needed later to unregister the same
     * listener.
     */
    val changeToken: ResultCallback<ModelPart.TextureSlot, ModelPart.TextureSlot>

    init {
        initViews()
        // Any texture change, including undo and redo, refreshes only the affected preview: E()
        // E() true means the background slot changed. The selection is refreshed afterwards so the
        // action tabs match the new draw type.
        changeToken =  part.s0().a { _ , item ->
            if (item!!.background) {
                updateBkPreview()
            } else {
                updateFgPreview()
            }
            refreshSelection()
        }
        // Unregisters the texture listener with the token saved above, so changes made after this
        // view is popped no longer call its preview and tab methods.
        addOnpopCallback {
            part.s0().b(changeToken)
        }
    }

    /**
     * Exposes the inflated binding to callers outside this class.
     */
    val ff: AddImageOrColorBinding
        get() = binding

    /**
     * Supplies the composition, container parent, in point and end time that new image layers
     * copy.
     */
    val ownerLayer: Pure3DLayer
        get() = part.m0().n()

    /**
     * Draw types 1, 2 and 3 show the preview and the delete button and hide the add group. Type 0
     * shows only the add group and returns before any rendering. Any other value leaves the
     * visibility as it is and still renders the preview.
     */
    fun updateBkPreview() {
        if (part.r0()!!.bkDrawType == 1) {
            binding.addGroup.visibility = View.INVISIBLE
            binding.delete.visibility = View.VISIBLE
            binding.previewGroup.visibility = View.VISIBLE
        } else if (part.r0()!!.bkDrawType == 3) {
            binding.addGroup.visibility = View.INVISIBLE
            binding.delete.visibility = View.VISIBLE
            binding.previewGroup.visibility = View.VISIBLE
        } else if (part.r0()!!.bkDrawType == 2) {
            binding.addGroup.visibility = View.INVISIBLE
            binding.delete.visibility = View.VISIBLE
            binding.previewGroup.visibility = View.VISIBLE
        } else if (part.r0()!!.bkDrawType == 0) {
            binding.addGroup.visibility = View.VISIBLE
            binding.delete.visibility = View.INVISIBLE
            binding.previewGroup.visibility = View.GONE
            return
        }

        // The bitmap is rendered through MyImageView.loadBitmap at 100 density-scaled pixels
        // square. A cancelled token returns null instead of rendering, so a superseded load does
        // no work.
        MyImageView.loadBitmap(binding.preview) { token ->
            if (token.checkCancelled()) return@loadBitmap null
            part.d0().renderBitmap(
                AppUtils.scaleByDensity(100),
                AppUtils.scaleByDensity(100), false
            )
        }
    }


    /**
     * Same as updateBkPreview, but for fgDrawType, the "1" views and the slot from part.i0().
     */
    fun updateFgPreview() {
        if (part.r0()!!.fgDrawType == 1) {
            binding.addGroup1.visibility = View.INVISIBLE
            binding.delete1.visibility = View.VISIBLE
            binding.previewGroup1.visibility = View.VISIBLE
        } else if (part.r0()!!.fgDrawType == 3) {
            binding.addGroup1.visibility = View.INVISIBLE
            binding.delete1.visibility = View.VISIBLE
            binding.previewGroup1.visibility = View.VISIBLE
        } else if (part.r0()!!.fgDrawType == 2) {
            binding.addGroup1.visibility = View.INVISIBLE
            binding.delete1.visibility = View.VISIBLE
            binding.previewGroup1.visibility = View.VISIBLE
        } else if (part.r0()!!.fgDrawType == 0) {
            binding.addGroup1.visibility = View.VISIBLE
            binding.delete1.visibility = View.INVISIBLE
            binding.previewGroup1.visibility = View.GONE
            return
        }

        MyImageView.loadBitmap(binding.preview1) { token ->
            if (token.checkCancelled()) return@loadBitmap null
            part.i0().renderBitmap(AppUtils.scaleByDensity(100), AppUtils.scaleByDensity(100), false)
        }
    }

    /**
     * Setting selectItem through its setter also updates the two slot highlights.
     */
    fun selectBkItem() {
        selectItem = part.d0()
    }

    fun selectFgItem() {
        selectItem =  part.i0()
    }

    fun initBkMenu() {

    }

    fun initFgMenu() {

    }

    /**
     * Rebuilds the tabs for whichever slot is selected. If selectItem is null or matches neither
     * slot, nothing changes.
     */
    fun refreshSelection() {
        if (selectItem == part.i0()) {
            showFgActions()
        } else if (selectItem == part.d0()) {
            showBkActions()
        }
    }

    fun openTypeDialog(isBk: Boolean) {
        showTypeDialog(isBk)
    }

    /**
     * The items and actions arrays are parallel, so index n of the dialog runs actions[n]. The
     * part.i0() side gets five entries, with text at index 2. The part.d0() side gets four, with
     * no text entry, so its indices shift after "added resource".
     */
    fun showTypeDialog(isBk: Boolean) {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.cubetexturetype)
        dialog.setCancelable(true)

        val actions: Array<Runnable?>
        val items: Array<CharSequence?>
        if (!isBk) {
            items = arrayOfNulls(5)
            items[0] = context.getString(R.string.texture_cata_imagevideo)
            items[1] = context.getString(R.string.added_resource)
            items[2] = context.getString(R.string.texture_cata_text)
            items[3] = context.getString(R.string.texture_cata_sticker)
            items[4] = context.getString(R.string.texture_cata_color)

            actions = arrayOfNulls(5)

            actions[0] = Runnable { pickImageOrVideo(isBk) }
            actions[1] = Runnable { pickResource(isBk) }
            actions[2] = Runnable { openTextInput(isBk)  }
            actions[3] = Runnable { openResourceList(isBk) }
            actions[4] = Runnable { showColorChooser(isBk) }
        } else {
            items = arrayOfNulls(4)
            items[0] = context.getString(R.string.texture_cata_imagevideo)
            items[1] = context.getString(R.string.added_resource)
            items[2] = context.getString(R.string.texture_cata_sticker)
            items[3] = context.getString(R.string.texture_cata_color)

            actions = arrayOfNulls(4)

            actions[0] = Runnable { pickImageOrVideo(isBk) }
            actions[1] = Runnable { pickResource(isBk) }
            actions[2] = Runnable { openResourceList(isBk) }
            actions[3] = Runnable { showColorChooser(isBk) }
        }
        // Any exception from the chosen action is logged and shown as a toast, so a failing picker
        // does not escape the click handler.
        dialog.setItems(items) { _, index ->
            try {
                actions[index]!!.run()
            } catch (e: Exception) {
                AppLogger.exception(
                    addImageOrColorName, e
                )
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
        // On dismiss, by choice or by cancel, the tabs of the same slot are rebuilt. Pickers that
        // finish later refresh them again through the slot listener.
        dialog.setOnDismissListener {
            if (isBk) {
                showBkActions()
            } else {
                showFgActions()
            }
        }
    }

    /**
     * The slot's draw type becomes whatever setColorValue sets; changeSolidColor later expects
     * draw type 2. The undo record built after the change captures the new color as its "after"
     * state.
     */
    fun applySolidColor(isBk: Boolean, color: Int) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        // The "before" snapshot must be taken before setColorValue() changes the slot.
        val info = item.toDrawInfo()
        item.setColorValue(color)
        workspace.redoManager.add(TextureChangeAction(item, info))
        if (isBk) {
            selectBkItem()
        } else {
            selectFgItem()
        }
    }

    /**
     * Same snapshot, change, record, select order as applySolidColor, storing the gradient with
     * its start and end points.
     */
    fun applyGradient(isBk: Boolean, gradientColor: GradientColor, start: PointF, end: PointF) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        val info = item.toDrawInfo()
        item.setGradientValue(gradientColor, start, end)
        workspace.redoManager.add(TextureChangeAction(item, info))
        if (isBk) {
            selectBkItem()
        } else {
            selectFgItem()
        }
    }

    fun applyResourceLayer(isBk: Boolean, res: ResourceHolder) : Layer {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        // Snapshot taken before any mutation; TextureChangeAction reads the new state itself, so
        // this must stay ahead of applyLayer() and attachLayer() below.
        val info = item.toDrawInfo()

        // The resource's output size is fitted to the composition size, and the result is the
        // layer's rectangle, with its origin at 0,0.
        val imgSize = MySize(res.resource.getOutWidth(), res.resource.getOutHeight())
        val comSize = ownerLayer.getComposition().getSize()
        val dimen = BitmapUtils.fitInside(imgSize, comSize.width, comSize.height)
        val rect = RectF(0f, 0f, dimen.width.toFloat(), dimen.height.toFloat())
        val layer = ImageLayer(
            ownerLayer.getComposition(), ownerLayer.getContainerParent(), res, rect, false, null
        )
        // The texture layer gets the same time span as the owning 3D layer.
        layer.setTimeRange(ownerLayer.getInPoint(), ownerLayer.getEndTime())
        // The anchor is placed at the middle of the layer, 0.5 by 0.5.
        layer.setAnchor(Point3D(0.5, 0.5, 0.0), 0.0, Layer.LayerChangedFrom.Other)
        item.applyLayer(layer)
        if (isBk) {
            selectBkItem()
        } else {
            // If the part.d0() slot is still empty (bkDrawType 0), it is first filled with white.
            // That adds a separate undo record and selects that slot, before selectFgItem() moves
            // the selection back.
            if (part.r0()!!.bkDrawType == 0) {
                applySolidColor(true, Color.WHITE)
            }
            selectFgItem()
        }
        // Runs after applyLayer(), so the transform reset and resize type are applied to the slot
        // that now holds the layer.
        attachLayer(item, layer)

        workspace.redoManager.add(
            TextureChangeAction(
                item, info
            )
        )
        // Returned so callers can keep working with the new image layer.
        return layer
    }

    /**
     * Selects the slot, resets its transforms to identity (rotation 0, scale 1×1, translation 0,0,
     * texture scale 1) and makes the owning 3D layer the layer's owner. The resize type is 4 for a
     * TextLayer and 3 for any other layer.
     */
    fun attachLayer(textureItem: ModelPart.TextureSlot, layer: Layer) {
        selectItem = textureItem
        textureItem.rotateProp.A(0f)
        textureItem.scaleProp.A(PointF(1f, 1f))
        textureItem.translateProp.A(PointF())
        textureItem.textureScaleProp.A(1f)

        layer.setOwnerLayer(part.m0().n())

        if (layer is TextLayer) {
            textureItem.setResizeType(4)
        } else {
            textureItem.setResizeType(3)
        }
    }

    /**
     * The snapshot is taken at once, while the layer is built only after the asynchronous text
     * layout. Text size is 24 times the screen density; at density 3 that is 72. The text is white
     * with a black stroke in the default font.
     */
    fun addTextLayer(isBk: Boolean, input: String?, align : Int, isVerticalText : Boolean, action1 : HideListener) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        val info = item.toDrawInfo()


        val model = item.getPart().m0()
        val pureLayer = model.n()
        val textSize = 24 * AppUtils.getDensity()
        val font: FontNameAndPath = FontNameAndPath.createDefault()
        val documentData = DocumentData(
            input,
            font, align, textSize, false
        )
        documentData.fillColor = Color.WHITE
        documentData.strokeColor = Color.BLACK
        documentData.isVerticalText = isVerticalText

        // runs once the text has been laid out
        TextBuilder.instance.layoutTextAsync(documentData) {
            val layer = TextLayer(
                pureLayer.getComposition(),
                pureLayer.getContainerParent(),
                documentData,
                pureLayer.getInPoint(),
                pureLayer.getEndTime()
            )
            val bound = documentData.bound
            // The layer rectangle takes the laid-out text bounds, so the layer is exactly as large
            // as the text.
            layer.setLayerRect(RectF(0f, 0f, bound.width().toFloat(), bound.height().toFloat()), false)
            layer.setAnchor(Point3D(0.5f, 0.5f, 0f), 0.0, Layer.LayerChangedFrom.Other)
            layer.setTimeRange(pureLayer.getInPoint(), pureLayer.getEndTime())
            if (!isBk) {
                // Unlike applyResourceLayer, this checks the background slot's getDrawType() rather than
                // bkDrawType to decide whether a white background is needed.
                if (part.d0().getDrawType() == 0) {
                    applySolidColor(true, Color.WHITE)
                }
            }
            // Position is half the bounds, using integer division; a 301×80 bound gives 150,40.
            // This puts the centered anchor over the middle of the text rectangle.
            layer.setPositionInPixels(Point3D((bound.width() / 2).toFloat(), (bound.height() / 2).toFloat(), 0f), Layer.LayerChangedFrom.Other)
            item.applyLayer(layer)
            if (isBk) {
                selectBkItem()
            } else {
                selectFgItem()
            }
            workspace.redoManager.add(TextureChangeAction(item, info))
            attachLayer(item, layer)
            // Called last, after the layer is applied and recorded. openTextInput uses it to
            // dismiss its loading dialog.
            action1.onHide()
        }
    }

    /**
     * actionRV must be created before showFgActions() because it is a lateinit that setTabs uses.
     * The panel opens with the part.i0() slot selected.
     */
    fun initViews() {
        initBkMenu()
        initFgMenu()
        binding.container.setOnClickListener { _ -> showBkActions() }
        binding.container1.setOnClickListener { _ -> showFgActions() }

        // Closes this panel by popping the top of the editor's root view stack.
        binding.hide.setOnClickListener { _ -> workspace.rootViewStack.pop() }

        binding.delete.setOnClickListener { _ ->  removeBkTexture() }
        binding.delete1.setOnClickListener { _ -> removeFgTexture() }

        updateBkPreview()
        updateFgPreview()

        actionRV = TextTabList(binding.menusAction, context)
        showFgActions()
    }


    override fun setActive(initAdd: Boolean) {

    }

    /**
     * Each branch pops the chooser first and then opens its dialog. The plain picker starts from
     * the stored last color and saves the new choice back before applying it. The gradient dialog
     * opens with null initial values.
     */
    fun showColorChooser(isBk: Boolean) {
        val chooseColorLayout = ChooseColorLayout(context)
        chooseColorLayout.setOnClickHideListener { workspace.rootViewStack.pop() }
        chooseColorLayout.setiClickListener(object : ChooseColorLayout.ColorChooseListener {
            override fun onDefaultClick() {
                workspace.rootViewStack.pop()
                DialogHelper.showColorPicker(workspace.currentActivity, AppSetting.getInstance().lastColor, object : ActionCallback<Int> {
                    override fun doAction(value: Int?) {
                        val color = value!!
                        AppSetting.getInstance().lastColor = color
                        applySolidColor(isBk, color)
                    }
                })
            }

            override fun onDiyClick() {
                workspace.rootViewStack.pop()
                DialogHelper.showGradientDialog(workspace.currentActivity, null, null, null) { color, pointStart, pointEnd ->
                    applyGradient(isBk, color, pointStart, pointEnd)
                }
            }
        })

        workspace.rootViewStack.push(chooseColorLayout)
    }

    /**
     * Pictures are checked and converted on a non-network pool thread. The list is rejected with a
     * toast when it is empty, both before and after dropping null entries and entries whose
     * toImageVideoToGifItem() is null.
     */
    fun pickImageOrVideo(isBk: Boolean) {
        workspace.setPanelVisible(true,
            object : PicListCallback{
                override fun onError(ex: Exception) {
                    Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
                }

                override fun onPicsLoaded(picList: List<ItemIsStringOrVideo>) {

                        ThreadPools.submitNonNetwork {
                            if (picList == null ||
                                picList.size < 1
                            ) {
                                AppLogger.error(
                                    addImageOrColorName, "piclist is null"
                                )
                                ToastUtils.showShortToast(
                                    context, R.string.noimageselected
                                )
                                return@submitNonNetwork
                            }

                            ListUtils.removeIf(picList) { t -> t == null || t.toImageVideoToGifItem() == null }
                            if (picList.size < 1) {
                                AppLogger.error(
                                    addImageOrColorName, "piclist is null"
                                )
                                ToastUtils.showShortToast(
                                    context, R.string.noimageselected
                                )
                                return@submitNonNetwork
                            }
                            // A null resource from createFromItems ends silently. Otherwise
                            // applyResourceLayer is posted to the main thread because it changes
                            // views and selection.
                            val resource = workspace.resourceManage.createFromItems(picList)
                            if (resource!= null) {
                                ThreadPools.postOnMain {
                                    applyResourceLayer(isBk, resource)
                                }
                            }
                        }

                }

            })
    }

    /**
     * Opens the resource manager inside fragmentContainer. The chosen resource goes straight to
     * applyResourceLayer.
     */
    fun pickResource(isBk: Boolean) {
        ResourceManageHelper.addResourceManageFragmentWithSelect(this.fragmentContainer, workspace.currentActivity, workspace, workspace.resourceManage, object : ActionCallback<ResourceHolder> {
            override fun doAction(value: ResourceHolder?) {
                val resouce = value!!
                applyResourceLayer(isBk, resouce)
            }
        })
    }

    /**
     * Opens the sticker list. When HttpManage.isLocalFile(path) is true, the path is replaced by
     * the first cached file for that resource. If there is no cached file, the choice is logged
     * and dropped.
     */
    fun openResourceList(isBk: Boolean) {
        val type = SearchLauncher.stickerType

        val ui = UseResourceUI(
            type,
            "", workspace.currentFragmentManage, workspace.rootViewStack,
            this.fragmentContainer, workspace.currentActivity,
            object : ActionCallback<AECommonResource> {
                override fun doAction(value: AECommonResource?) {
                    var path : String = value!!.dataUri
                    if (HttpManage.isLocalFile(path)) {
                        val files = ResourceUtils.listCachedFiles(value)
                        if (files == null || files.size <= 0) {
                            AppLogger.error(
                                addImageOrColorName,
                                "failed to find locl file for url:%s", value.dataUri
                            )
                            return
                        }
                        path = files.get(0)
                    }

                    // The resource is looked up or created off the main thread, then applied on
                    // the main thread.
                    ThreadPools.submitNonNetwork {
                        val resource = workspace.resourceManage.getOrCreateResource(path, false)
                        ThreadPools.postOnMain {
                            applyResourceLayer(isBk, resource)
                        }
                    }

                }
            }, null, false
        )
        workspace.rootViewStack.push(ui)
    }

    /**
     * The dialog hands back untyped values, cast here to text, alignment and the vertical flag. A
     * failed cast is caught and logged. The loading dialog stays up until addTextLayer calls its
     * hide callback.
     */
    fun openTextInput(isBk: Boolean) {
        InputDialogs.show(
            workspace.currentActivity, this.fragmentContainer,
            "", 1, false
        ) { value1, value2, value3 ->
            try {
                val text = value1 as String
                val align = value2 as Int
                val isVertical = value3 as Boolean
                val loadingDialog = LoadingDialog(context)
                loadingDialog.show()
                addTextLayer(isBk, text, align, isVertical) {
                    loadingDialog.dismiss()
                }

            } catch (e: Exception) {
                AppLogger.exception(
                    addImageOrColorName, e
                )
            }
        }
    }

    /**
     * Dispatches code 113 for the owning 3D layer, with the slot's color model under the key
     * "colorModel".
     */
    fun changeSolidColor(isBk: Boolean) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        // Valid only while the slot holds a solid color (getDrawType() == 2). A missing color is replaced by
        // white so the editor always has a model to edit.
        if (item.getDrawType() != 2) throw IllegalStateException("current is not color type")

        if (item.color == null) {
            item.setColorValue(Color.WHITE)
            AppLogger.error(
                addImageOrColorName,
                "color value is null on changing,so create a new one"
            )
        }

        val params: HashMap<String, Any> = HashMap()
        params["colorModel"] = item.color!!
        ActionDispatcher.getInstance()
            .dispatch(part.m0().n(), 113, params)
    }

    /**
     * Throws unless the draw type is 3. A missing gradient is logged and nothing is dispatched.
     * Otherwise code 114 is dispatched with the gradient and its start and end points.
     */
    fun changeGradientColor(isBk: Boolean) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        val params: HashMap<String, Any> = HashMap()
        if (item.getDrawType() != 3) throw IllegalStateException(
            "current is not gradientcolor type"
        )

        if (item.gradient == null) {
            AppLogger.error(
                addImageOrColorName, "gradient color is null"
            )
            return
        }

        params["color"] = item.gradient!!
        params["start"] = item.gradientStart!!
        params["end"] = item.gradientEnd!!
        ActionDispatcher.getInstance()
            .dispatch(part.m0().n(), 114, params)
    }


    /**
     * Tabs follow bkDrawType. An empty slot offers only "add", a gradient or a solid color offers
     * its editor, and a layer offers alignment plus the layer menu. An unknown type produces an
     * empty tab list.
     */
    fun showBkActions() {
        val actions: MutableList<TabItem?> = ArrayList<TabItem?>()

        // draw types: 0 nothing, 1 layer, 2 solid color, 3 gradient color
        when (part.r0()!!.bkDrawType) {
            0 -> {
                actions.add(TabItem(
                    context.getString(R.string.texture_add)
                ) { _ -> openTypeDialog(true) })
            }

            3 -> {
                actions.add(TabItem(
                    context.getString(R.string.mesh_gradientcolor)
                ) { _ -> changeGradientColor(true) })
            }

            1 -> {
                actions.add(TabItem(
                    context.getString(R.string.texturealign)
                ) { _ -> openAlignment(true) })
                // A layer-type slot is expected to hold a layer in its layer field; the shared layer menu is
                // appended after the alignment entry.
                actions.addAll(
                    LayerActionFactory.buildActionMenu(
                        context, part.d0().layer!!
                    )
                )
            }

            2 -> {
                actions.add(TabItem(
                    context.getString(R.string.color)
                ) { _ -> changeSolidColor(true) })
            }
        }

        actionRV.setTabs(actions)
        selectItem = part.d0()
    }

    /**
     * Mirrors showBkActions for fgDrawType and part.i0(), except that selectItem is set before the
     * tabs are replaced.
     */
    fun showFgActions() {
        val actions: MutableList<TabItem?> = ArrayList<TabItem?>()

        when (part.r0()!!.fgDrawType) {
            0 -> {
                actions.add(TabItem(
                    context.getString(R.string.texture_add)
                ) { _ -> openTypeDialog(false) })
            }

            3 -> {
                actions.add(TabItem(
                    context.getString(R.string.mesh_gradientcolor)
                ) { _ -> changeGradientColor(false) })
            }

            1 -> {
                actions.add(TabItem(
                    context.getString(R.string.texturealign)
                ) { _ -> openAlignment(false) })
                actions.addAll(
                    LayerActionFactory.buildActionMenu(
                        context, part.i0().layer!!
                    )
                )
            }

            2 -> {
                actions.add(TabItem(
                    context.getString(R.string.color)
                ) { _ -> changeSolidColor(false) })
            }
        }

        selectItem = part.i0()

        actionRV.setTabs(actions)
    }

    /**
     * Snapshot, reset, then record, so undo brings back the previous texture. The slot listener
     * then updates the preview and the tabs.
     */
    fun removeBkTexture() {
        val item = part.d0()
        val info = item.toDrawInfo()
        item.resetToNone()
        workspace.redoManager.add(TextureChangeAction(item, info))
    }

    fun removeFgTexture() {
        val item = part.i0()
        val info = item.toDrawInfo()
        item.resetToNone()

        workspace.redoManager.add(TextureChangeAction(item, info))
    }

    /**
     * The alignment panel gets a lambda that reads the slot's resize type each time it is called,
     * falling back to -1.
     */
    fun openAlignment(isBk: Boolean) {
        val item = if (isBk) {
            part.d0()
        } else {
            part.i0()
        }

        val alignment = PartAlignmentUI(
            context, workspace, part.m0().n(), part, item
        ) { item?.getResizeType() ?: -1 }

        workspace.rootViewStack.push(alignment)
    }

    /**
     * Undo record for one texture slot: the constructor snapshots the slot's current state (via
     * toDrawInfo()) as the "after" state, so it must be built only after the change has been applied, with
     * oldInfo captured before it. perform() and undo() just restore one snapshot or the other.
     */
    class TextureChangeAction(private val ti: ModelPart.TextureSlot, private val oldInfo: ModelPart.DrawInfo) : UserAction() {
        /**
         * Captured when the action is constructed, in the init block below.
         */
        private val newInfo: ModelPart.DrawInfo

        init {
            this.newInfo = ti.toDrawInfo()
        }

        override fun perform() {
            ti.applyDrawInfo(newInfo)
        }

        override fun undo() {
            ti.applyDrawInfo(oldInfo)
        }
    }
}
