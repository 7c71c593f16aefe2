/*
 * Edits the front and back surface textures of one layer, each held as a MeshItem whose draw type
 * chooses no texture, an image layer, a solid colour or a gradient. A panel tap builds that side's
 * tab menu from its draw type, and the pickers for album images, managed resources, library
 * stickers and colours end in applyColorToItem, applyGradientToItem or addLayerFromResource. Each
 * change saves the side's previous draw type and value in a nested UserAction added to the
 * workspace redo manager. setActive(true) hides the layer and registers observers, callbacks and a
 * drag control that rotates it; onDestroy removes them and shows the layer again.
 */
package layout.ae.ui.texteditlayout

import android.app.AlertDialog
import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import app.callback.ActionCallback
import app.calsario.Material3DProperty
import app.async.Predicate
import app.async.Supplier2
import app.ae.audioselect.ResourceUtils
import app.data.MeshItem
import render.LayerActionFactory
import app.picker.DialogHelper
import app.calvivo.ResourceManageHelper
import app.select.TextTabList
import app.ui.ToastUtils
import app.ui.binding.ResourceTask
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.ListUtils
import app.util2.ThreadPools
import analytics.AppSetting
import analytics.NotificationCenter
import animation.ActionDispatcher
import animation.StrokeTextureNames
import ae.melvinor.ResourceHolder
import app.dialog3.SearchLauncher
import callbacks.EditorView
import callbacks.PicListCallback
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.network.HttpManage
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import layout.ae.goods.aeeditor.UseResourceUI
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.animationassistlayout.ChooseColorLayout
import layout.ae.ui.modeltexture.AlignmentUI
import layout.ae.ui.modeltexture.Model3DGestureUI
import layout.common.views.MyImageView

// drawType：0 无纹理，1 图层纹理，2 纯色，3 渐变色
class StrokeTextureUI(context : Context, val ownerLayer: Layer, val frontMeshTextureItem: MeshItem, val backMeshTextureItem: MeshItem, val workspace:EditorView):ViewBaseImpl(context) {
    /**
     * Created once in setActive and then raised in the workspace track container, where its drags
     * call rotateLayer. onDestroy removes it from the container and sets this back to null.
     */
    var model3DGestureUI: Model3DGestureUI? = null

    /**
     * Tokens returned by observeObject in setActive, which onDestroy passes to
     * removeObjectObserver. Both stay null until setActive runs with initAdd true.
     */
    var frontToken: NotificationCenter.ObjectObserver? = null
    var backToken: NotificationCenter.ObjectObserver? = null

    /**
     * The side whose menu is shown. The setter acts only when the value really changes, and it
     * mirrors that value on the two selector views. Exactly one selector is selected when the
     * value is one of the two items; neither is selected for any other value, null included.
     */
    var selectItem: MeshItem? = null
        set(value) {
            if(field!=value){
                field = value
                if(field==frontMeshTextureItem){
                    ff.frontSelector.isSelected = true
                    ff.backSelector.isSelected = false
                }else if(field==backMeshTextureItem){
                    ff.frontSelector.isSelected = false
                    ff.backSelector.isSelected = true
                }else{
                    ff.frontSelector.isSelected = false
                    ff.backSelector.isSelected = false
                }
            }
        }

    /**
     * Read once at construction, so later changes to workspace.currentIndex are not seen. It is
     * handed to the resource manager and sticker library screens as their container.
     */
    val fragmentContainer = workspace.currentIndex
    /**
     * Inflated with this view as parent and attached at once. It is declared before the init
     * block, so the selectItem setter and the click handlers can reach it; placed after init, it
     * would still be unset when initActionView calls showFrontMenu.
     */
    val ff = ResourceTask.inflate(LayoutInflater.from(context),this, true)

    /**
     * Assigned in initActionView. Every showFrontMenu or showBackMenu call uses it, so
     * initActionView must run first.
     */
    lateinit var actionRV:TextTabList

    /**
     * 吸管模式切换时隐藏或显示3D手势控件
     */
    var suckerModeChange = NotificationCenter.NamedObserver { s, map ->
        val b = map["isSucker"] as Boolean
        // The map must carry a Boolean under isSucker. INVISIBLE rather than GONE keeps the
        // control's place in its parent's layout.
        if(b){
            model3DGestureUI?.visibility = View.INVISIBLE
        }else{
            model3DGestureUI?.visibility = View.VISIBLE
        }
    }

    /**
     * 当底下的preview回到初始状态的时候，我们要重置这个ui全部的状态
     */
    var onFinishPreviewNotification = NotificationCenter.NamedObserver { s, map ->
        ThreadPools.runOnUiThread {
            // With no side selected nothing is reset. Otherwise the rotation is set back for that
            // side: l and m become zero for the front, and m ends at 180 for the back.
            selectItem?.let(::resetItemTransform)
        }
    }

    /**
     * Held as Any? and cast back in onDestroy. remove needs the exact object that was added.
     */
    private var frontMeshCallback: Any? = null
    private var backMeshCallback : Any? = null

    /**
     * Wires the panel clicks and builds the tab list, which selects the front side and shows its
     * menu. It then draws both previews.
     */
    init {

        // A panel tap selects that side, rebuilds the tab list and turns the layer to face that
        // side through resetItemTransform.
        ff.frontPanel.setOnClickListener {
            showFrontMenu()
        }
        ff.backPanel.setOnClickListener {
            showBackMenu()
        }
        ff.closeButton.setOnClickListener {
            workspace.rootViewStack.pop()
        }
        initActionView()

        // Each delete button sets its side to draw type 0 and records an undoable
        // TextureClearAction.
        ff.frontDeleteButton.setOnClickListener {
            removeFrontTexture()
        }
        ff.backDeleteButton.setOnClickListener {
            removeBackTexture()
        }
        refreshBackPreview()
        refreshFrontPreview()
    }

    /**
     * 刷新背面纹理预览，无纹理时显示占位视图
     */
    fun refreshBackPreview(){
        // isInvalidDrawType chooses the placeholder branch. Otherwise the preview is rendered at
        // the view's size, falling back to AppUtils.pxToDp(120f) on each axis while the view has
        // not been laid out and still reports 0.
        if(backMeshTextureItem.isInvalidDrawType){
            ff.backTextureLayout.visibility = View.GONE
            ff.backEmptyLayout.visibility = View.VISIBLE
        }else{
            ff.backTextureLayout.visibility = View.VISIBLE
            ff.backEmptyLayout.visibility = View.GONE
            var width = ff.backPreview.width
            if (width <= 0) {
                width = AppUtils.pxToDp(120.0f)
            }
            var h = ff.backPreview.height
            if (h <= 0) {
                h = AppUtils.pxToDp(120.0f)
            }
            // The width and height were read into locals above, so the loader renders at those
            // values. A cancelled load returns null without calling renderBitmap.
            MyImageView.loadBitmap(ff.backPreview){ loader->
                if (loader.checkCancelled()) {
                    return@loadBitmap null
                }
                backMeshTextureItem.renderBitmap(width, h)
            }
        }
    }

    /**
     * Same steps as refreshBackPreview, applied to the front item and front views. A change to one
     * should be made in the other too.
     */
    fun refreshFrontPreview(){
        if(frontMeshTextureItem.isInvalidDrawType){
            ff.frontTextureLayout.visibility = View.GONE
            ff.frontEmptyLayout.visibility = View.VISIBLE
        }else{
            ff.frontTextureLayout.visibility = View.VISIBLE
            ff.frontEmptyLayout.visibility = View.GONE

            var w = ff.frontPreview.width
            if (w <= 0) {
                w = AppUtils.pxToDp(120.0f)
            }
            var h = ff.frontPreview.height
            if (h <= 0) {
                h = AppUtils.pxToDp(120.0f)
            }
            MyImageView.loadBitmap(ff.frontPreview){ loader->
                if (loader.checkCancelled()) {
                    return@loadBitmap null
                }
                frontMeshTextureItem.renderBitmap(w, h)
            }
        }
    }

    /**
     * initAdd true marks the first activation. It turns on texture editing for the layer and
     * registers every observer, callback and view that onDestroy later removes. Any call, first or
     * not, redraws both previews at the end.
     */
    override fun setActive(initAdd: Boolean) {
        if(initAdd) {
            ownerLayer.setTextureEditing(true)
            // Undo and redo actions post object changes for the mesh item. The handler moves to
            // the main thread, redraws the preview and, when the front side is selected, rebuilds
            // its menu so the tabs follow the restored draw type.
            frontToken = NotificationCenter.observeObject(frontMeshTextureItem,object :NotificationCenter.ObjectObserver{
                override fun onObjectNotification(
                    obj: Any?,
                    params: MutableMap<String, Any>?
                ) {
                    ThreadPools.postOnMain {
                        refreshFrontPreview()
                        if(selectItem==frontMeshTextureItem){
                            showFrontMenu()
                        }
                    }
                }
            })
            // Back-side twin of the front observer above.
            backToken = NotificationCenter.observeObject(backMeshTextureItem,object :NotificationCenter.ObjectObserver{
                override fun onObjectNotification(
                    obj: Any?,
                    params: MutableMap<String, Any>?
                ) {
                    ThreadPools.postOnMain {
                        refreshBackPreview()
                        if(selectItem==backMeshTextureItem){
                            showBackMenu()
                        }
                    }
                }
            })
            // The lambda passed here shows the drag control when workspace.hasChanges() is false
            // and hides it when it is true. onDestroy calls the same method with null.
            workspace.removePlaybackListener {
                model3DGestureUI?.run {
                    if(workspace.hasChanges()){
                        visibility  = View.INVISIBLE
                    }else{
                        visibility = View.VISIBLE
                    }
                }
            }
            // The owner layer stays hidden while its textures are edited; onDestroy makes it
            // visible again.
            workspace.setLayerVisible(ownerLayer, false)
            if (model3DGestureUI == null) {
                // Drag deltas are swapped and negated before rotateLayer gets them. For example, a
                // drag of x = 10, y = 4 calls rotateLayer(-4, -10), so l drops by 4 and m drops by
                // 10.
                model3DGestureUI = Model3DGestureUI(context, workspace.trackContainer, { x, y ->
                    rotateLayer(-y, -x)
                }, workspace)
            }
            // Puts the control above its siblings in the track container.
            workspace.trackContainer.bringChildToFront(model3DGestureUI)

            // Applies the same visibility rule as the listener above, this time for the current
            // state.
            model3DGestureUI?.apply {
                if(workspace.hasChanges()){
                    visibility = View.INVISIBLE
                }else {
                    visibility = View.VISIBLE
                }
            }
            // onDestroy removes both named observers using these same instances.
            NotificationCenter.observe("AnimationSuckerModeChange",suckerModeChange)
            NotificationCenter.observe("FinishPreview",onFinishPreviewNotification)
            // The item callbacks only redraw the preview. Unlike the object observers, they never
            // rebuild the menu.
            val frontCallback = ActionCallback<MeshItem> { refreshFrontPreview() }
            frontMeshTextureItem.callbacks.add(frontCallback)
            frontMeshCallback = frontCallback
            val backCallback = ActionCallback<MeshItem> { refreshBackPreview() }
            backMeshTextureItem.callbacks.add(backCallback)
            backMeshCallback = backCallback
        }
        refreshFrontPreview()
        refreshBackPreview()
    }

    /**
     * Reverses setActive: it drops the observers and callbacks, ends texture editing, calls
     * markChanged(true, 32), shows the layer and takes the drag control out of the track
     * container. The casts to a nullable type at the end succeed even when setActive never stored
     * the callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObjectObserver(frontToken)
        NotificationCenter.removeObjectObserver(backToken)
        workspace.removePlaybackListener(null)
        ownerLayer.setTextureEditing(false)
        ownerLayer.markChanged(true, 32)
        workspace.setLayerVisible(ownerLayer, true)
        NotificationCenter.removeObserver(suckerModeChange)
        NotificationCenter.removeObserver(onFinishPreviewNotification)
        if (model3DGestureUI !=null) {
            workspace.trackContainer.removeView(model3DGestureUI)
            model3DGestureUI = null
        }
        frontMeshTextureItem.callbacks.remove(frontMeshCallback as ActionCallback<MeshItem>?)
        backMeshTextureItem.callbacks.remove(backMeshCallback as ActionCallback<MeshItem>?)
    }

    /**
     * 初始化底部工具栏
     */
    fun initActionView(){
        // Must run before any menu is built, because the show methods call actionRV.setTabs.
        actionRV = TextTabList(ff.actionRecycler,context)
        showFrontMenu()
    }

    /**
     * 先点击了添加texture按钮之后弹出来的对话框
     */
    fun showTextureTypeDialog(isBk:Boolean){
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.cubetexturetype)
        alertDialog.setCancelable(true)
        //图像/视频，已添加资源，贴纸，颜色
        val texture_cata_imagevideo = context.getString(R.string.texture_cata_imagevideo)
        val added_resource = context.getString(R.string.added_resource)
        val texture_cata_sticker = context.getString(R.string.texture_cata_sticker)
        val texture_cata_color = context.getString(R.string.texture_cata_color)

        // The labels here and the runnables below are matched by index. Reordering one array
        // without the other sends a tap to the wrong picker.
        val content = arrayOf(texture_cata_imagevideo,added_resource,texture_cata_sticker,texture_cata_color)

        val action = arrayOf(Runnable {
            pickAlbumImages(isBk)
        }, Runnable {
            pickResourceImages(isBk)
        },Runnable {
            openTextureLibrary(isBk)
        }, Runnable {
            openColorChooser(isBk)
        })
        // An exception thrown by a picker is logged and shown as a toast instead of leaving the
        // click handler.
        alertDialog.setItems(content) { dialogInterface, i ->
            try {
                action[i].run()
            } catch (ex: Exception) {
                AppLogger.logException(StrokeTextureNames.strokeTextureName, ex)
                Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
            }

        }
        alertDialog.show()
        alertDialog.setOnDismissListener {
            if(isBk){
                showBackMenu()
            }else{
                showFrontMenu()
            }
        }
    }

    /**
     * Pushes the material chooser for the given side onto the root view stack.
     */
    fun openMaterialObjectUI(meshTextureItem: MeshItem){
        val materialObjectUI = StrokeMaterialObjectUI(context,meshTextureItem,workspace)
        workspace.rootViewStack.push(materialObjectUI)
    }

    /**
     * 打开Material的参数界面
     */
    fun openSurfaceUI(meshTextureItem: MeshItem){
        // Builds a property view for the side's material and binds it to the owner layer in the
        // workspace.
        val surface = meshTextureItem.getMaterial()
        val propertyRV = Material3DProperty(context,ownerLayer,surface,workspace)
        workspace.bindLayerView(propertyRV,ownerLayer)
    }

    fun applyColorToItem(isBk:Boolean, color:Int){
        val meshTextureItem = if(isBk){
            backMeshTextureItem
        }else{
            frontMeshTextureItem
        }
        // Selecting the side first makes refreshMenuForSelection below rebuild that side's menu,
        // which now has the colour tab.
        selectItem = meshTextureItem
        // The previous draw type and the value returned by setDrawType are captured before
        // anything changes. TextureColorAction.undo hands them back to setDrawType.
        val oldType = meshTextureItem.drawType
        val oldPh = meshTextureItem.setDrawType(ownerLayer, 2,null)
        meshTextureItem.createColorItem(ownerLayer, color)

        if(isBk){
            refreshBackPreview()
        }else{
            refreshFrontPreview()
        }
        refreshMenuForSelection()
        // The action keeps the new colour so that perform can rebuild type 2 and the colour item.
        val action = TextureColorAction(meshTextureItem,color,oldType,oldPh)
        workspace.redoManager.add(action)
    }

    fun applyGradientToItem(isBk: Boolean,gradientColor: GradientColor, startPoint: PointF, endPoint:PointF){
        val meshTextureItem = if(isBk){
            backMeshTextureItem
        }else{
            frontMeshTextureItem
        }
        selectItem = meshTextureItem
        /*为manager做准备，用它来执行redo或者undo命令*/
        val oldType = meshTextureItem.drawType
        // Same capture of the previous state as in applyColorToItem, here before switching to type
        // 3.
        val oldPh = meshTextureItem.setDrawType(ownerLayer, 3,null)

        // The colour stops, start point and end point are written in the same order that
        // TextureGradientAction.perform repeats.
        meshTextureItem.createGradientColor(ownerLayer, gradientColor)
        meshTextureItem.createGradientStart(ownerLayer, startPoint)
        meshTextureItem.createGradientEnd(ownerLayer, endPoint)

        if(isBk){
            refreshBackPreview()
        }else{
            refreshFrontPreview()
        }
        refreshMenuForSelection()
        val action = TextureGradientAction(meshTextureItem, gradientColor,
            startPoint, endPoint, oldType,oldPh)
        workspace.redoManager.add(action)
    }

    fun openAlignmentUI(isBk: Boolean){
        val meshTextureItem = if(isBk) backMeshTextureItem else frontMeshTextureItem
        // The supplier reads state.resizeType each time it is asked, so the alignment screen sees
        // the current value rather than a copy taken here.
        val linearLayout = AlignmentUI(context, workspace, ownerLayer, meshTextureItem, Supplier2<Int> {
            meshTextureItem.state.resizeType
        })
        workspace.rootViewStack.push(linearLayout)
    }

    /**
     * Rebuilds the tab menu for whichever side is selected; with neither side selected it does
     * nothing. Each rebuild also calls resetItemTransform.
     */
    fun refreshMenuForSelection(){
        if(selectItem==backMeshTextureItem){
            showBackMenu()
        }else if(selectItem==frontMeshTextureItem){
            showFrontMenu()
        }
    }

    /**
     * Turns the layer to face the given side. With l = 12 and m = -30, the front ends at l = 0, m
     * = 0, and the back ends at l = 0, m = 180, because rotateLayer adds 180 to the zeroed m. An
     * item that is neither side only zeroes both fields and gets no markChanged call.
     */
    fun resetItemTransform(meshTextureItem: MeshItem){
        // l、m 为图层绕 x、y 轴的旋转角度
        ownerLayer.l = 0.0f
        ownerLayer.m = 0.0f

        if(meshTextureItem == frontMeshTextureItem){
            ownerLayer.markChanged(true, 32)
        }else if(meshTextureItem == backMeshTextureItem){
            rotateLayer(0f,180f)
        }
    }


    /**
     * Wraps a chosen resource in a new ImageLayer and makes it the texture of one side. The
     * layer's rectangle starts at the origin and has the size BitmapUtils.fitInside returns for
     * the resource's render size within the composition size. Callers working off the main thread
     * post here through ThreadPools.postOnMain.
     */
    fun addLayerFromResource(isBk:Boolean, res: ResourceHolder): Layer{
        val w = res.resource.getRenderWidth()
        val h = res.resource.getRenderHeight()
        val compositionSize = ownerLayer.getComposition().getSize()
        val resizeSize = BitmapUtils.fitInside(MySize(w, h), compositionSize.width, compositionSize.height)
        val resPath = RectF(0f, 0f, resizeSize.width.toFloat(), resizeSize.height.toFloat())
        val layer2 = ImageLayer(ownerLayer.getComposition(), ownerLayer.getContainerParent(), res, resPath, false, null)
        // The new layer spans the owner layer's in point to its end time, and its anchor is set to
        // 0.5, 0.5.
        layer2.setTimeRange(ownerLayer.getInPoint(), ownerLayer.getEndTime())
        layer2.setAnchor(Point3D(0.5,0.5,0.0),0.0,Layer.LayerChangedFrom.Other)
        if(isBk){
            selectItem = backMeshTextureItem
        }else{
            selectItem = frontMeshTextureItem
        }

        // selectItem was just assigned to one of the two items, so the !! cannot fail here.
        registerTextureLayer(selectItem!!,layer2)
        if(isBk){
            refreshBackPreview()
        }else{
            refreshFrontPreview()
        }
        refreshMenuForSelection()
        return layer2
    }



    /**
     * Makes the layer the side's texture with draw type 1 and a fresh transform: rotation 0, scale
     * 1 by 1, zero offset and resize type 3.
     */
    fun registerTextureLayer(textureItem:MeshItem, layer: Layer) {
        // The current values are read before the new values are written; they are what
        // TextureTransformAction.undo restores.
        val rotate = textureItem.rotate.w()!!
        val scale = textureItem.scale.w()!!
        val position = textureItem.translate.w()!!
        val resizeType = textureItem.resizeType
        textureItem.rotate.A(0f)
        textureItem.scale.A(PointF(1f, 1f))
        textureItem.translate.A(PointF())
        textureItem.setResizeType(3)
        val oldType = textureItem.drawType
        val oldPh = textureItem.setDrawType(ownerLayer, 1, layer.getRenderer())
        // The new image layer is given ownerLayer as its owner layer.
        layer.setOwnerLayer(ownerLayer)
        /*为manager做准备，用它来执行redo或者undo命令*/
        val action = TextureTransformAction(textureItem,rotate,scale,position,resizeType, oldType, oldPh, layer)
        workspace.redoManager.add(action)
    }

    /**
     * Adds the given angles to the current l and m instead of replacing them, then calls
     * markChanged(true, 32), as resetItemTransform does for the front.
     */
    fun rotateLayer(angleX:Float,angleY:Float){
        AppLogger.error(StrokeTextureNames.strokeTextureName, "rotate,x:%f,y:%f",angleX,angleY)
        ownerLayer.l += angleX
        ownerLayer.m += angleY
        ownerLayer.markChanged(true, 32)
    }

    /**
     * Works only when the side is type 2; the menus offer this tab only for that type. A missing
     * colour item is logged and ignored. Otherwise the colour item is dispatched under colorModel
     * with code 113 for the owner layer.
     */
    fun openColorEditor(isBk: Boolean){
        val meshTextureItem = if(isBk) backMeshTextureItem else frontMeshTextureItem
        if (meshTextureItem.drawType != 2) {
            throw IllegalStateException("current is not color type")
        } else {
            val colorItem = meshTextureItem.colorItem
            if (colorItem == null) {
                AppLogger.error(StrokeTextureNames.strokeTextureName, "color value is null on changing,so return directly")
                return
            }
            val map = HashMap<String, Any>()
            map["colorModel"] = colorItem
            ActionDispatcher.getInstance().dispatch(ownerLayer, 113, map)
        }
    }

    /**
     * Gradient counterpart of openColorEditor, dispatching with code 114. Whenever the gradient
     * colour item exists, the start and end items must exist as well, or the !! throws.
     */
    fun openGradientEditor(isBk: Boolean){
        val meshTextureItem = if(isBk) backMeshTextureItem else frontMeshTextureItem
        val map = HashMap<String, Any>()
        if (meshTextureItem.drawType != 3) {
            throw java.lang.IllegalStateException("current is not gradientcolor type")
        }
        val colorItem = meshTextureItem.gradientColorItem
        if (colorItem == null) {
            AppLogger.error(StrokeTextureNames.strokeTextureName, "gradient color is null")
            return
        }
        map.put("color", colorItem)
        map["start"] = meshTextureItem.gradientStartItem!!
        map["end"] = meshTextureItem.gradientEndItem!!
        ActionDispatcher.getInstance()
            .dispatch(ownerLayer, 114, map)
    }

   fun showBackMenu(){
        selectItem = backMeshTextureItem
        val actionItems = ArrayList<TextTabList.TabItem>()
        // Tabs depend on the draw type: 0 offers add; 1 offers alignment plus the menu
        // LayerActionFactory builds for the texture layer; 2 opens the colour editor; 3 opens the
        // gradient editor. Any other type gets only the two shared tabs.
        when(backMeshTextureItem.drawType){
            0->{
                //这里添加texture
                val texture_add = TextTabList.TabItem(context.getString(R.string.texture_add)) {
                    showTextureTypeDialog(true)
                }
                actionItems.add(texture_add)
            }
            /*填充材质*/
            1->{
                val textureAlign = TextTabList.TabItem(context.getString(R.string.texturealign)){
                    openAlignmentUI(true)
                }
                actionItems.add(textureAlign)

                // For type 1 the draw layer must hold a layer; a missing one throws here.
                val selectedItemLayer = selectItem!!.drawLayer.getLayer()!!
                actionItems.addAll(LayerActionFactory.buildActionMenu(context, selectedItemLayer))
            }
            /*填充颜色*/
            2->{
                val color = TextTabList.TabItem(context.getString(R.string.color)){
                    openColorEditor(true)
                }
                actionItems.add(color)
            }
            /*填充渐变色*/
            3->{
                val color = TextTabList.TabItem(context.getString(R.string.mesh_gradientcolor)){
                    openGradientEditor(true)
                }
                actionItems.add(color)
            }
        }
        // The material and surface tabs are added for every draw type. They read selectItem when
        // tapped, not when the menu is built.
        val material = TextTabList.TabItem()
        material.text =context.getString(R.string.material_type)
        material.onSelect = ActionCallback {
            openMaterialObjectUI(selectItem!!)
        }
        actionItems.add(material)

        val texture = TextTabList.TabItem()
        texture.text = context.getString(R.string.texture_surface)
        texture.onSelect = ActionCallback {
            openSurfaceUI(selectItem!!)
        }
        actionItems.add(texture)
        actionRV.setTabs(actionItems)
        // Ends by turning the layer to show the back side, so opening this menu also rotates the
        // layer to 180 on m.
        resetItemTransform(selectItem!!)
    }

    /**
     * Mirror of showBackMenu for the front item; keep the two methods in step.
     */
    fun showFrontMenu(){
        selectItem = frontMeshTextureItem
        val actionItems = ArrayList<TextTabList.TabItem>()
        when(frontMeshTextureItem.drawType){
            0->{
                //这里添加texture
                val texture_add = TextTabList.TabItem(context.getString(R.string.texture_add)) {
                    showTextureTypeDialog(false)
                }
                actionItems.add(texture_add)
            }
            /*填充材质*/
            1->{
                val textureAlign = TextTabList.TabItem(context.getString(R.string.texturealign)){
                    openAlignmentUI(false)
                }
                actionItems.add(textureAlign)

                val selectedItemLayer = selectItem!!.drawLayer.getLayer()!!
                actionItems.addAll(LayerActionFactory.buildActionMenu(context, selectedItemLayer))
            }
            /*填充颜色*/
            2->{
                val color = TextTabList.TabItem(context.getString(R.string.color)){
                    openColorEditor(false)
                }
                actionItems.add(color)
            }
            /*填充渐变色*/
            3->{
                val color = TextTabList.TabItem(context.getString(R.string.mesh_gradientcolor)){
                    openGradientEditor(false)
                }
                actionItems.add(color)
            }
        }
        val material = TextTabList.TabItem()
        material.text = context.getString(R.string.material_type)
        material.onSelect = ActionCallback {
            openMaterialObjectUI(selectItem!!)
        }
        actionItems.add(material)

        val texture = TextTabList.TabItem()
        texture.text = context.getString(R.string.texture_surface)
        texture.onSelect = ActionCallback {
            openSurfaceUI(selectItem!!)
        }
        actionItems.add(texture)
        actionRV.setTabs(actionItems)
        // For the front side this zeroes l and m and marks the layer changed.
        resetItemTransform(selectItem!!)
    }

    /**
     * Clears the back side to type 0 and stores the old type and value for undo. It then redraws
     * and rebuilds the menu, which now offers add plus the shared tabs.
     */
    fun removeBackTexture(){
        val oldType = backMeshTextureItem.drawType
        val oldPh = backMeshTextureItem.setDrawType(ownerLayer, 0,null)
        val action = TextureClearAction(backMeshTextureItem,oldType, oldPh)
        workspace.redoManager.add(action)
        refreshBackPreview()
        showBackMenu()
    }

    /**
     * Front counterpart of removeBackTexture.
     */
    fun removeFrontTexture(){
        val oldType = frontMeshTextureItem.drawType
        val oldPh = frontMeshTextureItem.setDrawType(ownerLayer, 0,null)
        val action = TextureClearAction(frontMeshTextureItem,oldType, oldPh)
        workspace.redoManager.add(action)
        refreshFrontPreview()
        showFrontMenu()
    }

    /**
     * Pushes a colour chooser onto the root stack. Each choice pops the chooser before opening its
     * dialog, and the hide listener pops it without a choice.
     */
    fun openColorChooser(isBk: Boolean){
        val chooseColorLayout = ChooseColorLayout(context)
        chooseColorLayout.setOnClickHideListener {
            workspace.rootViewStack.pop()
        }
        chooseColorLayout.setiClickListener(object : ChooseColorLayout.ColorChooseListener {
            override fun onDefaultClick() {
                workspace.rootViewStack.pop()
                // The picker opens on the last used colour. The picked colour is saved as the new
                // last colour before it is applied.
                DialogHelper.showColorPicker(workspace.currentActivity, AppSetting.getInstance().lastColor) { value ->
                    val color = value as Int
                    AppSetting.getInstance().lastColor = color
                    applyColorToItem(isBk, color)
                }
            }

            override fun onDiyClick() {
                workspace.rootViewStack.pop()
                val activity = workspace.currentActivity
                // The gradient dialog starts with no colour and no points, and its results are
                // asserted non-null.
                DialogHelper.showGradientDialog(activity, null, null, null) { gradientColor, start, end ->
                    applyGradientToItem(isBk, gradientColor!!, start!!, end!!)
                }
            }
        })
        workspace.rootViewStack.push(chooseColorLayout)
    }

    /**
     * Opens the workspace picture panel. The loaded items are filtered and turned into a resource
     * on a background thread; only the layer creation returns to the main thread.
     */
    fun pickAlbumImages(isBk: Boolean){
        workspace.setPanelVisible(true,object : PicListCallback {
            override fun onError(ex: Exception) {
                Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
            }

            override fun onPicsLoaded(loaded: List<ItemIsStringOrVideo>) {
                // Copied so that removeIf edits a private list rather than the one passed in.
                val picList: MutableList<ItemIsStringOrVideo> = ArrayList(loaded)
                ThreadPools.submitNonNetwork {
                    if (picList==null || picList.size<1) {
                        AppLogger.error(StrokeTextureNames.strokeTextureName, "piclist is null")
                        ToastUtils.showShortToast(context, R.string.noimageselected)
                        return@submitNonNetwork
                    }
                    // Drops null items and items whose toImageVideoToGifItem() gives null. If
                    // nothing is left, a toast reports that no image was selected.
                    ListUtils.removeIf(
                        picList,
                        object : Predicate<Boolean, ItemIsStringOrVideo> {
                            override fun Func1(itemIsStringOrVideo: ItemIsStringOrVideo?): Boolean {
                                return if (itemIsStringOrVideo == null) {
                                    true
                                } else {
                                    val gifItem = itemIsStringOrVideo.toImageVideoToGifItem()
                                    gifItem == null
                                }
                            }
                        }
                    )

                    if(picList.size < 1) {
                        AppLogger.error(StrokeTextureNames.strokeTextureName, "piclist is null")
                        ToastUtils.showShortToast(context, R.string.noimageselected)
                        return@submitNonNetwork
                    }
                    // A null resource ends the flow without any message.
                    val res = workspace.resourceManage.createFromItems(picList)
                    if(res!=null) {
                        ThreadPools.postOnMain {
                            addLayerFromResource(isBk,res)
                        }

                    }
                }

            }
        })
    }

    /**
     * Opens the resource manager in select mode inside fragmentContainer. A picked holder goes
     * straight to addLayerFromResource.
     */
    fun pickResourceImages(isBk: Boolean){
        val showAlbum = object : ActionCallback<ResourceHolder> {
            override fun doAction(value: ResourceHolder) {
                addLayerFromResource(isBk,value)
            }
        }
        ResourceManageHelper.addResourceManageFragmentWithSelect(
            fragmentContainer,
            workspace.currentActivity,
            workspace,
            workspace.resourceManage,
            showAlbum
        )
    }

    /**
     * Opens the sticker library and turns a pick into a texture layer. For a local data URI, the
     * first cached file is used, and a missing or empty file list is logged and ends the pick.
     * Otherwise the URI itself is used.
     */
    fun openTextureLibrary(isBk: Boolean){
        val showAlbum = object : ActionCallback<AECommonResource> {
            override fun doAction(value: AECommonResource) {
                val resPath = if(HttpManage.isLocalFile(value.dataUri)){
                    val files = ResourceUtils.listCachedFiles(value)
                    if(files==null || files.size<=0){
                        AppLogger.error(StrokeTextureNames.strokeTextureName,"failed to find locl file for url:%s",value.dataUri)
                        return
                    }else{
                        files[0]
                    }
                }else{
                    value.dataUri
                }
                // getOrCreateResource runs on a background thread, and the layer is then added on
                // the main thread.
                ThreadPools.submitNonNetwork {
                    val res = workspace.resourceManage.getOrCreateResource(resPath, false)
                    ThreadPools.postOnMain {
                        addLayerFromResource(isBk,res)
                    }
                }
            }
        }
        val ui = UseResourceUI(
            SearchLauncher.stickerType,"",
            workspace.currentFragmentManage, workspace.rootViewStack,
            this.fragmentContainer, workspace.currentActivity,
            showAlbum, null,false
        )
        workspace.rootViewStack.push(ui)
    }

    /**
     * Undo entry for the two remove methods: perform sets type 0 again, and undo restores the
     * stored type and value. Both post an object change, which the setActive observers turn into a
     * preview redraw and, for the selected side, a menu rebuild. As a nested class it holds no
     * reference to this view.
     */
    class TextureClearAction(private val meshTextureItem: MeshItem, private val oldType:Int, private val oldValue: Any?):UserAction(){
        override fun perform() {
            meshTextureItem.setDrawType(meshTextureItem.layer, 0,null)
            NotificationCenter.postObjectChange(meshTextureItem)
        }

        override fun undo() {
           meshTextureItem.setDrawType(meshTextureItem.layer, oldType,oldValue)
            NotificationCenter.postObjectChange(meshTextureItem)
        }
    }

    /**
     * Undo entry for registerTextureLayer. perform writes the same defaults and sets type 1 with
     * the stored layer's renderer. undo writes back the rotation, scale, offset, resize type and
     * draw type captured before the change.
     */
    class TextureTransformAction(private val meshTextureItem: MeshItem, private val oldr: Float, private val oldscale: PointF, private val oldPos: PointF, private val oldresizeType:Int, private val oldType:Int, private val oldValue: Any?, private val layer: Layer):UserAction(){
        override fun perform() {
            meshTextureItem.rotate.A(0f)
            meshTextureItem.scale.A(PointF(1f, 1f))
            meshTextureItem.translate.A(PointF())
            meshTextureItem.setResizeType(3)
            meshTextureItem.setDrawType(meshTextureItem.layer,1,layer.getRenderer())
            NotificationCenter.postObjectChange(meshTextureItem)
        }

        override fun undo() {
            meshTextureItem.rotate.A(oldr)
            meshTextureItem.scale.A(oldscale)
            meshTextureItem.translate.A(oldPos)
            meshTextureItem.setResizeType(oldresizeType)
            meshTextureItem.setDrawType(meshTextureItem.layer, oldType,oldValue)
            NotificationCenter.postObjectChange(meshTextureItem)
        }
    }

    /**
     * Undo entry for applyColorToItem. perform rebuilds type 2 and the colour item from newcolor,
     * and undo hands the stored type and value back to setDrawType.
     */
    class TextureColorAction(private val meshTextureItem: MeshItem, private val newcolor:Int, private val oldType:Int, private val oldValue: Any?):UserAction(){
        override fun perform() {
            meshTextureItem.setDrawType(meshTextureItem.layer, 2,null)
            meshTextureItem.createColorItem(meshTextureItem.layer,newcolor)
            NotificationCenter.postObjectChange(meshTextureItem)
        }

        override fun undo() {
            meshTextureItem.setDrawType(meshTextureItem.layer, oldType,oldValue)
            NotificationCenter.postObjectChange(meshTextureItem)
        }
    }

    /**
     * Undo entry for applyGradientToItem. perform repeats the type 3 switch and the three gradient
     * values in the same order as the panel method, and undo restores the stored type and value.
     */
    class TextureGradientAction(private val meshItem: MeshItem, private val gradientColor: GradientColor, private val start: PointF, private val end: PointF, private val oldType:Int, private val oldValue: Any?):UserAction(){
        override fun perform() {
            meshItem.setDrawType(meshItem.layer, 3,null)
            meshItem.createGradientColor(meshItem.layer,gradientColor)
            meshItem.createGradientStart(meshItem.layer,start)
            meshItem.createGradientEnd(meshItem.layer,end)
            NotificationCenter.postObjectChange(meshItem)
        }

        override fun undo() {
            meshItem.setDrawType(meshItem.layer, oldType,oldValue)
            NotificationCenter.postObjectChange(meshItem)
        }
    }
}
