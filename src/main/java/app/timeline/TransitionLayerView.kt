/*
 * Draws a transition layer's timeline row as side-by-side thumbnail blocks, one per node, with a
 * handle at each junction and a thin overlap bar, and turns taps on that row into node selection,
 * menus and edits. Node changes reported by the TransitionLayer, plus attachTo, call
 * rebuildSubRegions, which turns node durations into each SubRegion's width, in and out ratios
 * while reusing matching regions and their flags. drawContent turns those ratios into pixel rects,
 * and onTap later hit-tests them, so taps can only find regions after a draw. Menu actions split,
 * delete, retime, replace or crop a node and push UserAction objects so the change can be undone.
 * Global selection changes arrive through selectionListener, which is registered in the
 * constructor and dropped by refreshSelection once the view is gone.
 */
package app.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TransitionNode
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.persist.ImageLayerState
import com.cropper.CropImage
import com.cropper.CropPointsUtil
import com.elrirel.R
import com.elrirel.data.MySize
import com.elrirel.utils.UserAction
import com.nostra13.universalimageloader.core.download.ImageDownloader

import app.picker.LoadingDialog

import app.drawable.MyBitmapDrawable

import app.callback.ActionCallback
import callback.ResultCallback

import imaging.Dimensions

import layout.ae.ui.common.MenuItem2
import layout.ae.ui.common.TextMenuUI
import layout.ae.ui.special_effect.SpecialEffectLayout
import layout.ae.ui.transitions.MoveTransitionUI
import layout.ae.ui.transitions.TransitionAdjutUI
import layout.ae.ui.view.LayerTimeLineView

import callbacks.EditorView

import analytics.MediaFrameCache

import rangeseekbar.RangeThumb

import ae.melvinor.ResourceHolder

import app.calvivo.ResourceManageHelper

import cutout.ImageLayerTool

import app.geometry2.RectUtils

import app.anim.LayerSelection
import app.anim.ScaledTimeEffect

import app.util2.AppUtils
import app.util2.BitmapUtils
import app.util2.CancelToken
import app.util2.ListUtils
import app.util2.ThreadPools

import app.editor.DurationDialog

import app.calsario.SpecialEffectEditor
import app.calsario.VaryPropertyController

import app.async.BitmapCallback
import app.async.HideListener

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Serves as both the row's LayerDrawer and its gesture listener; attachTo routes the holder's
 * touches through a GestureDetector to this object, and of the gesture callbacks only
 * onSingleTapUp does any work.
 */
class TransitionLayerView : LayerTimeLineView.LayerDrawer,
    GestureDetector.OnGestureListener {
    /** 存放转换层中每个图片的区域信息（位置、宽高、所选状态等） */
    val subRegions = ArrayList<SubRegion>()
    /**
     * Junction icon for regions that are not pressed; until it has loaded, drawRegionContent skips
     * those regions entirely, overlap bar included.
     */
    var normalBitmap: Bitmap? = null
    /**
     * Junction icon for the pressed region, loaded the same way and with the same effect while it
     * is still null.
     */
    var selectedBitmap: Bitmap? = null
    val workspace: EditorView

    /**
     * Added to LayerSelection's listeners in the constructor; refreshSelection removes it again
     * when it runs after the view is gone.
     */
    val selectionListener = object: LayerSelection.SelectionListener{
        override fun onSelectionChanged(
            selected: MutableList<Layer>,
            unselected: MutableList<Layer>
        ) {
            refreshSelection()
        }
    }
    /**
     * Translucent red fill drawn over the selected region's hitRect; highlightPaint below is
     * translucent green for the overlap bars.
     */
    val selectedPaint = Paint()
    val highlightPaint = Paint()

    /** 第一个和最后一个的左右边距 */
    val edgeMargin: Int = ceil(RangeThumb.computeThumbWidth(RangeThumb.createThumbs(context.resources))).toInt()

    /** 交界处按钮的宽度 */
    val handleWidth = AppUtils.scaleByDensity(20)

    /**
     * Needs a TransitionLayer, since the cast below throws for any other layer type. The rebuild
     * at the end returns early while no view is attached, so attachTo repeats it.
     */
    constructor(layer: Layer, context: Context,workspace: EditorView) : super(
        layer,
        context,
    ) {
        this.workspace = workspace
        // Besides enforcing the type, this cast smart-casts layer so the sublayer listener can be
        // registered.
        layer as TransitionLayer
        // Node callbacks may arrive on any thread, so each one hops to the UI thread first;
        // rebuildSubRegions mutates subRegions, which drawing and onTap read there.
        layer.getSublayerListeners().add(object : TransitionLayer.SublayerListener {
            override fun onNodesAdded(layers: List<Layer>) {
                ThreadPools.runOnUiThread {
                    rebuildSubRegions()
                }
            }

            override fun onNodesRemoved(layers: List<Layer>) {
                ThreadPools.runOnUiThread {
                    rebuildSubRegions()
                }
            }

            override fun onNodesChanged(layers: List<Layer>) {
                ThreadPools.runOnUiThread {
                    rebuildSubRegions()
                }
            }
        })
        rebuildSubRegions()

        LayerSelection.instance.listeners.add(selectionListener)

        selectedPaint.color = Color.argb(100,255,0,0)
        selectedPaint.style = Paint.Style.FILL
        highlightPaint.color = Color.argb(100,0,255,0)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.isAntiAlias = true

        // Both icons are decoded square at handleWidth from drawable resources through the frame
        // cache. The first callback posts its redraw to the main thread, while the second calls
        // invalidateLater directly.
        MediaFrameCache.getInstance().loadAsync(
            ImageDownloader.Scheme.DRAWABLE.wrap(
                R.drawable.transition_layer.toString()
            ), 0, Dimensions(handleWidth, handleWidth),
            BitmapCallback<Bitmap> { obj ->
                normalBitmap = obj
                ThreadPools.postOnMain { invalidateLater() }
            }
            , CancelToken.DEFAULT
        )
        MediaFrameCache.getInstance().loadAsync(
            ImageDownloader.Scheme.DRAWABLE.wrap(
                R.drawable.transition_selected.toString()
            ), 0, Dimensions(handleWidth, handleWidth),
            BitmapCallback<Bitmap> { obj ->
                selectedBitmap = obj
                this@TransitionLayerView.invalidateLater()
            }
            , CancelToken.DEFAULT
        )
    }

    /**
     * setOnTouchListener replaces any touch listener the holder already had, and holder must be
     * non-null or the !! throws. Regions are rebuilt here because the view now exists.
     */
    override fun attachTo(holder: LayerTimeLineView?) {
        super.attachTo(holder)
        val detector = GestureDetector(context, this)
        holder!!.setOnTouchListener { v, event ->
            detector.onTouchEvent(event)
        }
        rebuildSubRegions()
    }

    /**
     * Acts on individual regions only while this layer is the sole selected layer. Otherwise it
     * clears every region's pressed and selected flags and posts workspace.removeLayer for this
     * layer.
     */
    override fun onTap(x: Int, y: Int) {
        val list = LayerSelection.instance.getSelectedLayers()
        if (list.size == 1 && list[0] == this.layer) {
            // 该图层已选中
            var pressed = false
            // 如果已选中，判断点击具体位置是否为缩略图交界处，是的话高亮并选中该节点
            for (e in subRegions) {
                // Handle hits are checked for every region, and once one is hit the local pressed
                // flag skips body hits for the rest of the loop. Example: with region 0 spanning
                // 0–200, a tap at x=203 inside region 0's handle presses region 0 and opens its
                // adjust UI, and region 1 is left unselected even though its hitRect also contains
                // 203.
                if (e.handleRect.contains(x, y)) {
                    e.pressed = true
                    selectNode(e.node)
                    pressed = true
                } else {
                    e.pressed = false
                }
                // A body hit toggles selection: the first tap selects the region and posts its
                // node menu, and a second tap clears it and posts deselectNode. Each region that
                // is not hit loses its selected flag, so at most one stays selected.
                if (!pressed && e.hitRect.contains(x, y)) {
                    if (!e.selected) {
                        e.selected = true
                        ThreadPools.postOnMain {
                            showNodeMenu(e.node.mainLayer, e.node)
                        }
                    } else {
                        e.selected = false
                        ThreadPools.postOnMain { deselectNode(e) }
                    }
                    pressed = true
                } else {
                    e.selected = false
                }
            }
            invalidateLater()
            return
        } else {
            // 选中该图层
            for (e in subRegions) {
                e.selected = false
                e.pressed = false
            }
            // Posted rather than run inline, so the removal happens on a later main-thread turn,
            // after this tap has been handled.
            ThreadPools.postOnMain { workspace.removeLayer(this.layer) }
        }

        invalidateLater()
    }

    /**
     * Runs on every selection change. If this layer is still the only selected one, the menu and
     * flags stay as they are. Otherwise it removes any TextMenuUI whose userToken is this layer
     * and clears every region's flags.
     */
    fun refreshSelection() {
        if (view == null) {
            LayerSelection.instance.listeners.remove(selectionListener)
            return
        }
        val list = LayerSelection.instance.getSelectedLayers()
        if (list.size == 1 && list[0] == layer) {
            return
        }
        // 当前图层未选中，删除菜单
        workspace.settings.removeMatching { screen -> screen is TextMenuUI && screen.userToken == layer }
        for (e in subRegions) {
            e.pressed = false
            e.selected = false
        }
        invalidateLater()
    }

    /**  打开子图层移动 UI */
    fun openMoveUI(movingNode: Layer, layerNode: TransitionNode) {
        // The move UI is added to the workspace as a view, not pushed onto the settings stack like
        // the other node screens.
        val moveUi = MoveTransitionUI(context, movingNode, workspace, layerNode, layer as TransitionLayer)
        workspace.addView(moveUi)
    }

    /** 替换子图层节点的资源 */
    fun replaceNode(layerNode: TransitionNode) {
        // Requires an ImageLayer main layer, because the cast throws for other types. The new
        // media arrives asynchronously in onResult, and keepdim must be non-null there or the !!
        // throws.
        val node = layerNode.mainLayer as ImageLayer
        val oldRes = node.getAudioResource()
        val layer = layer as TransitionLayer
        ResourceManageHelper.replaceLayerWithMedia(workspace, workspace.currentIndex,
            oldRes.getResource(),object : ResultCallback<ResourceHolder, Boolean> {
                override fun onResult(newres: ResourceHolder, keepdim: Boolean?) {
                    // The clip never grows past the node's current length: a new resource 12 long
                    // replacing a node 5 long gives a clip from 0 to 5.
                    val clipDuration = min(newres.resource.getDuration(), node.getDuration())
                    // Read before setAudioClip replaces it, so undo can apply the previous
                    // resource again.
                    val prevres = node.getAudioResource()
                    node.setAudioClip(newres, 0.0, clipDuration, !keepdim!!)
                    layer.refreshSublayerLinks()
                    // The change is applied first and then recorded; perform repeats the same
                    // setAudioClip so redo reproduces it, and both directions relink the
                    // sublayers.
                    workspace.undoManager.add(object : UserAction() {
                        override fun perform() {
                            node.setAudioClip(newres, 0.0, clipDuration, !keepdim)
                            layer.refreshSublayerLinks()
                        }

                        override fun undo() {
                            node.applyAudioResource(prevres, !keepdim)
                            layer.refreshSublayerLinks()
                        }
                    })
                }
            }
        )
    }

    /** 打开设置时长窗口 */
    fun showDurationDialog(layerNode: TransitionNode) {
        // The old duration and end frame are captured when the dialog opens, so undo returns to
        // that state. Any entry that leaves the raw value unchanged, or is below 1.0, changes
        // nothing.
        val layer = layer as TransitionLayer
        val target = layerNode.mainLayer
        val oldDuration = target.getInOutDuration()
        val oldEndFrame = target.getOutPointInOwner()
        DurationDialog.show(workspace.activity, workspace.currentIndex,
            workspace.composition.getFrameRate(), false, oldDuration,
            object : ActionCallback<Double> {
                override fun doAction(obj: Double) {
                    val duration = obj
                    // Compares the raw entered value, before frame rounding, so an entry that only
                    // rounds to the old length still goes on to be applied.
                    if (duration == oldDuration) {
                        return
                    }
                    if (duration < 1.0) {
                        Toast.makeText(
                            workspace.activity,
                            R.string.tools_timedurationtoosmall,
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    // 调整节点时长
                    val adjustedDuration = target.roundToFrame(duration)
                    // The in point stays fixed and only the end moves: if the in point is 2.0 and
                    // roundToFrame returns 3.0, the new out point is 5.0.
                    val newEndFrame: Double = target.getInPointInOwner() + adjustedDuration
                    target.getInPointInOwner()
                    target.setOutPoint(newEndFrame)
                    layer.refreshSublayerLinks()
                    // EndFrameAction holds both end frames, so undo and redo only have to set the
                    // out point and relink the sublayers.
                    workspace.redoManager
                        .add(EndFrameAction(layer, oldEndFrame, newEndFrame,target))
                }
            }
            )?.setTitle(workspace.activity.getString(R.string.tools_setdurationtitle))
    }

    /**
     * 显示节点的特技 UI
     */
    fun showSpecialEffect(layerNode: TransitionNode) {
        // The effect layout goes onto the settings stack, and its hide listener pops back to it
        // with popUntil. Only a ScaledTimeEffect chosen inside it opens a SpecialEffectEditor
        // bound to the node's main layer; any other value is ignored.
        val specialEffectLayout = SpecialEffectLayout(context, layerNode.mainLayer, workspace)
        workspace.settings.push(specialEffectLayout)
        specialEffectLayout.setOnClickHideListener(HideListener { workspace.settings.popUntil(specialEffectLayout) })
        specialEffectLayout.clickVaryListener = object : BitmapCallback<Any> {
            override fun doAction(e: Any?) {
                if (e is ScaledTimeEffect) {
                    val varyEditor = SpecialEffectEditor(context, layerNode.mainLayer, e, workspace)
                    workspace.bindLayerView(varyEditor, layerNode.mainLayer)
                }
            }
        }
    }

    /**
     * 打开节点的变化属性对话框
     */
    fun showCutTool(layerNode: TransitionNode) {
        // Called from the vary menu item; it binds a VaryPropertyController for the node's main
        // layer, while cropping goes through startCrop.
        val t = VaryPropertyController(workspace.activity, layerNode.mainLayer, workspace.videoEditView)
        workspace.bindLayerView(t,layerNode.mainLayer)
    }

    /** 分割节点 */
    fun splitNode(layerNode: TransitionNode) {
        val layer = layer as TransitionLayer
        // Splits at the layer's current keyframe time. Only a non-null SplitResult is recorded, as
        // a NodeMoveAction holding that time and result so undo can call undoSplit and redo can
        // split again.
        val time = layer.getCurrentKeyframeTime()
        val result = layer.splitNode(layerNode, time)
        if (result != null) {
            workspace.redoManager.add(NodeMoveAction(layer, layerNode, time, result))
        }
    }

    /**
     * 重新根据节点构造子区域
     */
    fun rebuildSubRegions() {
        // Does nothing until a view exists, which is why the constructor's call has no effect
        // before attachTo.
        if (view == null) {
            return
        }
        val nodes: List<TransitionNode> = (this.layer as TransitionLayer).getSublayers()
        // A snapshot of the old regions, so that regions which still match keep their thumbnails
        // and flags.
        val oldRegions = ArrayList(subRegions)

        subRegions.clear()
        // Width ratios share the sum of all node durations: durations 2, 3 and 5 give ratios 0.2,
        // 0.3 and 0.5.
        var totalDuration = 0.0
        for (node in nodes) {
            totalDuration += node.mainLayer.getDuration()
        }
        // Only the first flagged old region counts. A newly created region whose layer matches
        // inherits its selected or pressed flag, for example when the node object was replaced but
        // kept the same main layer.
        val selectedNode = oldRegions.firstOrNull { node -> node.selected }?.layer
        val pressedNode = oldRegions.firstOrNull { node -> node.pressed }?.layer
        for (e in nodes) {
            // Reuse needs both the same node object and the same main layer. A match keeps its
            // thumbnail and flags and only gets new ratios; any other node gets a fresh region
            // that loads its own thumbnail.
            val oldElement: SubRegion? =
                oldRegions.firstOrNull { region -> region.node == e && region.layer == e.mainLayer }
            val duration = e.mainLayer.getDuration().toFloat()
            val widthRatio = duration / totalDuration
            // The in ratio is the transition width over this node's duration: a width of 1 on a
            // node 4 long gives 0.25. Without a transition item it is 0.
            val inRatio = if ((e.transitionItem() == null)) {
                0.0
            } else {
                (e.timeContext.w() as Number).toDouble() / duration
            }
            // The out ratio is measured against the next node's duration and is set only when
            // there is both a transition item and a next layer; the same width of 1 before a node
            // 2 long gives 0.5.
            var outRatio = 0f
            if ((e.transitionItem() != null && e.nextLayer != null)) {
                outRatio = (e.timeContext.w() as Number).toDouble().toFloat() /
                        e.nextLayer!!.getDuration().toFloat()
            }
            if (oldElement != null) {
                subRegions.add(oldElement)
                oldElement.widthRatio = widthRatio.toFloat()
                oldElement.inRatio = inRatio.toFloat()
                oldElement.outRatio = outRatio
            } else {
                val newElement = SubRegion(e,e.mainLayer)
                newElement.inRatio = inRatio.toFloat()
                newElement.outRatio = outRatio
                newElement.widthRatio = widthRatio.toFloat()
                if (newElement.layer == selectedNode) {
                    newElement.selected = true
                }
                if (newElement.layer == pressedNode) {
                    newElement.pressed = true
                }
                newElement.loadThumbnail(HideListener { invalidateLater() })
                subRegions.add(newElement)
            }
        }
        // view was checked at the top, so the !! holds here; the redraw is requested directly
        // rather than through invalidateLater.
        view!!.invalidate()
    }

    /** 取消选择子图层 */
    fun deselectNode(element: SubRegion) {
        // Clears the region's flag, pops a node menu if one is on top, and then removes this layer
        // from the workspace.
        element.selected = false
        if (workspace.settings.topScreen is TextMenuUI) {
            workspace.settings.pop()
        }
        workspace.removeLayer(layer)
        invalidateLater()
    }

    /**  显示子图层菜单 */
    fun showNodeMenu(movingNode: Layer,layerNode: TransitionNode) {
        // The node counts as current only when the current keyframe time lies in [in point, end
        // time). For a node from 4 to 6, a time of 6 is outside, so the workspace zooms to the
        // node's start converted to timeline time.
        val fromTime = layerNode.mainLayer.getInPoint()
        val toTime = layerNode.mainLayer.getEndTime()
        val currentFrame = this.layer.getCurrentKeyframeTime()
        if (currentFrame < fromTime || currentFrame >= toTime) {
            workspace.setZoom(this.layer.toTimelineTime(fromTime))
        }
        val items = buildMenuItems(movingNode,layerNode)
        val textMenuUI = TextMenuUI(workspace, this.layer, items,false)
        // A node menu already on top is popped before the new one is pushed, so repeated taps
        // replace the menu instead of stacking menus.
        if (workspace.settings.topScreen is TextMenuUI) {
            workspace.settings.pop()
        }
        workspace.settings.push(textMenuUI)
    }

    /** 绘制子图层区块 */
    fun drawSubRegion(canvas: Canvas, contentRc: Rect, element: SubRegion) {
         val icon = element.thumbnail
        if (icon != null) {
            drawTiledPreview(canvas, icon, contentRc)
        }
    }

    /** 绘制交界处的按钮和渐变区域 */
    fun drawRegionContent(canvas: Canvas, element: SubRegion) {
        // A pressed region uses the selected icon. If the chosen icon has not loaded, nothing is
        // drawn for this region, overlap bar included.
        val image: Bitmap? = if (element.pressed) {
            this.selectedBitmap
        } else {
            this.normalBitmap
        }
        if (image == null) {
            return
        }
        canvas.drawRect(element.overlapRect, highlightPaint)
        val content = element.handleRect
        val srcSize: MySize = BitmapUtils.fitSize(
            MySize(image.width, image.height),
            content.width(),
            content.height()
        )
        // The icon is fitted into handleRect, kept at its left edge and centred vertically. This
        // is measured from 0, which matches because handleRect.top is always 0; if fitSize returns
        // 60x60 for a 60x120 handle, top is 30.
        val top = (content.height() - srcSize.height) / 2
        canvas.drawBitmap(image,null, Rect(
            content.left,
            top,
            content.left + srcSize.width,
            top + srcSize.height
        ), BitmapUtils.antiAliasPaint)
    }

    /** 绘制片段内容 */
    fun drawTiledPreview(
        canvas: Canvas, preview: Bitmap,
        contentRc: Rect
    ) {
        // The tile width is the bitmap's width, capped at the content width, and each tile is
        // stretched to the full content height. tileCount is the ceiling of content width over
        // tile width.
        var gap = 0
        val scaledWidth = min(preview.width, contentRc.width()) // 调整预览的宽度，窄的时候最多只显示一张图
        val tileCount = (contentRc.width() + scaledWidth - 1) / scaledWidth
        var visibleTileCount: Int
        if (tileCount < 1) {
            visibleTileCount = 1
        } else if (tileCount > 10) {
            visibleTileCount = 10
            gap = (contentRc.width() / 10 - scaledWidth) / 2
            if (gap < 0) {
                gap = 0
            }
        } else {
            visibleTileCount = tileCount
        }
        val rc = Rect()
        var l = contentRc.left + gap
        val src = Rect()
        src.set(0, 0, preview.width, preview.height)
        for (i in 0 until visibleTileCount) {
            rc.set(
                l, contentRc.top,
                l + scaledWidth, contentRc.bottom
            )
            l = rc.right + gap
            // Tiles are clipped to the content rect, and because src is null a partly visible tile
            // is scaled into the clipped space rather than cropped.
            if (!rc.intersect(contentRc)) {
                rc.setEmpty()
            }
            if (rc.width() <= 0) {
                continue
            }
            canvas.drawBitmap(preview, null, rc, BitmapUtils.antiAliasPaint)
        }
    }

    /**
     * Lays the regions out from x=0, each taking widthRatio of the whole view width. hitRect keeps
     * the unclipped rect, while drawing is clipped to clipRc, which starts at bkRc.left. With a
     * view 1000 wide and ratios 0.2, 0.3 and 0.5, the hitRects are 0–200, 200–500 and 500–1000,
     * with handles centred on 200 and 500.
     */
    override fun drawContent(canvas: Canvas, bkRc: RectF) {
        if (subRegions.size < 1) {
            return
        }
        val viewWidth = if (view != null) view!!.width else canvas.width
        val viewHeight = if (view != null) view!!.height else canvas.height
        if (viewWidth <= 0 || viewHeight <= 0) {
            return
        }
        val rc = Rect()
        val clipRc =
            Rect(bkRc.left.toInt(), 0, viewWidth, viewHeight)
        val contentArea = Rect(
            max(clipRc.left, edgeMargin), 0,
            viewWidth - edgeMargin, viewHeight
        )
        var right = 0
        val lastRegion = subRegions[subRegions.size - 1]

        /** 选中区块 */
        var selectedRegion: SubRegion? = null

        for (e in subRegions) {
            rc.top = 0
            rc.bottom = viewHeight
            if (e.selected) {
                selectedRegion = e
            }
            rc.right = (viewWidth * e.widthRatio + right).toInt()
            rc.left = right
            e.hitRect.set(rc)
            e.handleRect
                .set(
                    rc.right - handleWidth / 2, 0,
                    rc.right + handleWidth / 2,
                    viewHeight
                )
            // The last region never has a handle. Neither does any region whose handle is not
            // fully inside the content area inset by edgeMargin; an empty handle also cannot be
            // tapped in onTap.
            if (e === lastRegion || !contentArea.contains(e.handleRect)) {
                e.handleRect.setEmpty()
            }
            // right carries each truncated pixel edge forward, so regions abut with no gaps, and
            // the last edge may fall short of the view width through truncation.
            right = rc.right
            if (!rc.intersect(clipRc)) {
                rc.setEmpty()
            }
            if (rc.width() <= 0) {
                continue
            }
            drawSubRegion(canvas, rc, e)
        }
        // Drawn after all thumbnails so the tint covers them; if several regions were flagged, the
        // last one wins.
        selectedRegion?.let {
            canvas.drawRect(it.hitRect, selectedPaint)
        }
        var e: SubRegion
        var previous: SubRegion
        // 遍历区块，计算渐变区域
        for (t in 1 until subRegions.size) {
            e = subRegions[t]
            previous = subRegions[t - 1]
            val inWidth = (previous.hitRect.width() * previous.inRatio).toInt()
            val outWidth = (e.hitRect.width() * previous.outRatio).toInt()
            previous.overlapRect.set(previous.hitRect.right - inWidth, 0,
                previous.hitRect.right + outWidth, AppUtils.scaleByDensity(10))
        }

        // Handles and bars are drawn last so they sit on top of the thumbnails, and a region whose
        // handle was emptied also shows no bar.
        for (region in subRegions) {
            if (region.handleRect.isEmpty) {
                continue
            }
            drawRegionContent(canvas, region)
        }
    }

    /** 数据类，存储一个子区域的所有信息 */
    class SubRegion constructor(node: TransitionNode, var layer: Layer) {
        /**
         * Pairs a node with its main layer at the time of the rebuild; rebuildSubRegions compares
         * both to decide whether the region can be reused.
         */
        val node: TransitionNode
        // 与总宽度的比例
        var widthRatio = 0f
        /**
         * selected follows body taps and pressed follows handle taps; onTap, refreshSelection and
         * the rebuild keep at most one of each set.
         */
        var selected = false
        var pressed = false
        /**
         * Written from a worker thread by loadThumbnail or refreshThumbnail and read while
         * drawing; stays null for nodes that are not image layers.
         */
        var thumbnail: Bitmap? = null
        /** 渐变进入比例 */
        var inRatio = 0f
        /** 渐变退出比例 */
        var outRatio = 0f
        /**
         * hitRect and handleRect are rewritten on every drawContent pass and read by onTap for
         * hit-testing.
         */
        val hitRect: Rect = Rect()
        val handleRect: Rect = Rect()
        /** 渐变区域（交叉部分） */
        val overlapRect = Rect()
        init {
            this.node = node
        }

        /** 加载区块的图片，完成后执行 onFinish */
        fun loadThumbnail(onFinish: HideListener) {
            // Only ImageLayer nodes get a thumbnail. It is rendered off the main thread as a
            // trackHeight square from the resource's begin time, and lastVersion records the
            // resource's lastUsedTime so later refreshes can skip unchanged media.
            val node = this.node.mainLayer
            if (node is ImageLayer) {
                ThreadPools.submitNonNetwork {
                    thumbnail = node.getAudioResource().bitmapAtTime(
                        node.getAudioResource().beginTime,
                        LayerTimeLineView.trackHeight,
                        LayerTimeLineView.trackHeight)
                    lastVersion = node.getAudioResource().getResource().lastUsedTime
                    ThreadPools.postOnMain { onFinish.onHide() }
                }
            }
        }

        /** 刷新区块的图片，完成后执行 onFinish */
        fun refreshThumbnail(onFinish: HideListener) {
            // Called for every region on each update. It returns early when the resource is
            // missing or its lastUsedTime equals lastVersion.
            val node = this.node.mainLayer
            if (node is ImageLayer) {
                if (node.getAudioResource() == null) {
                    return
                }
                if (node.getAudioResource().getResource() == null) {
                    return
                }
                if (lastVersion == node.getAudioResource().getResource().lastUsedTime) {
                    return
                }
                // lastVersion is updated before the background render starts, so another update
                // during the render does not start a second one.
                lastVersion = node.getAudioResource().getResource().lastUsedTime
                ThreadPools.submitNonNetwork {
                    thumbnail = node.getAudioResource().bitmapAtTime(
                        node.getAudioResource().beginTime,
                        LayerTimeLineView.trackHeight,
                        LayerTimeLineView.trackHeight)
                    ThreadPools.postOnMain { onFinish.onHide() }
                }
            }
        }
        /**
         * Stays 0 until the first load finishes, so a refresh before then renders again unless
         * lastUsedTime is also 0.
         */
        var lastVersion = 0L
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Coordinates are rounded to ints because the region rects are integer Rects.
        onTap(Math.round(e.x), Math.round(e.y))
        return true
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun isInteractive(): Boolean {
        return true
    }

    /** 选中子图层 */
    fun selectNode(layerNode: TransitionNode) {
        // Posted to the main thread; it replaces a node menu on top of the stack with a
        // TransitionAdjutUI for this node.
        ThreadPools.postOnMain(object : Runnable {
            override fun run() {
                if (workspace.settings.topScreen is TextMenuUI) {
                    workspace.settings.pop()
                }
                val adjust = TransitionAdjutUI(workspace, layerNode, layer as TransitionLayer)
                workspace.settings.push(adjust)
            }
        })
    }

    /**
     * perform looks up the node's index again before removing it, and undo reinserts the same node
     * object only when that index is not negative. perform does nothing when the layer has no
     * nodes, and the old index is kept.
     */
    class NodeDeleteAction(val node: TransitionNode,
                           var index: Int,
                           val layer: TransitionLayer) : UserAction() {
        override fun perform() {
            if (layer.sublayerCount < 1) {
                return
            }
            index = layer.indexOfNode(node)
            layer.removeSublayer(node.mainLayer)
        }

        override fun undo() {
            if (index >= 0) {
                layer.insertNodes(index, ListUtils.listOf(node))
            }
        }
    }

    /**
     * Records a split: perform splits again at the same time and stores the fresh result, and undo
     * reverts it through undoSplit when a result exists.
     */
    class NodeMoveAction(val layer: TransitionLayer,
                         val node: TransitionNode,
                         val time: Double,
                         var restoreState: TransitionLayer.SplitResult?
    ) :  UserAction() {
        override fun perform() {
            restoreState = layer.splitNode(node, time)
        }

        override fun undo() {
            if (restoreState != null) {
                layer.undoSplit(restoreState!!)
            }
        }
    }

    /**
     * Each update asks every region to refresh its thumbnail; the version check inside keeps
     * regions with unchanged media from being rendered again.
     */
    override fun update() {
        super.update()
        for (e in subRegions) {
            e.refreshThumbnail(HideListener { invalidateLater() })
        }
    }

    /**
     * 开始裁切图片
     */
    fun startCrop(node: TransitionNode) {
        // Returns only when the main layer is null; a non-null layer of another type makes the
        // cast throw. Audio-only layers are refused with a toast.
        val imageLayer = node.mainLayer as ImageLayer? ?: return
        if (imageLayer.isMusicLayer()) {
            Toast.makeText(workspace.activity, R.string.tools_onlyaudio, Toast.LENGTH_SHORT).show()
            return
        }
        val loading = LoadingDialog(workspace.activity)
        loading.setStyle(LoadingDialog.STYLE_DEFAULT)
        loading.show()
        // The bitmap is fetched on a worker while the loading dialog shows; the crop screen is
        // built on the main thread after the dialog is dismissed.
        ThreadPools.submitNonNetwork {
            val bitmap = imageLayer.getCurrentBitmap()
            ThreadPools.postOnMain {
                loading.dismiss()
                val drawable = MyBitmapDrawable(bitmap)
                var originalCropRect = imageLayer.getAudioResource().getResource().resource
                    .getCropRect()
                // An existing crop is copied and clipped to the bitmap's size so that it can
                // become the initial crop frame.
                if (originalCropRect != null) {
                    originalCropRect = RectF(originalCropRect)
                }
                var initialCropRect: RectF? = null
                if (originalCropRect != null) {
                    initialCropRect = ImageLayerState.clipRectF(bitmap.width,
                        bitmap.height, originalCropRect)
                }
                val builder = CropImage.builder(drawable,
                    object : CropImage.CropListener {
                        // Only when a crop exists does reset clear it, restoring the base size,
                        // and record a CropAction from the old region and output size to no crop
                        // at the base size. The fragment back stack is popped either way.
                        override fun onCropReset() {
                            val layerSource: ResourceHolder = imageLayer.getAudioResource().getResource()
                            if (layerSource.resource.getCropInfo() != null) {
                                val oldWidth = layerSource.resource.getOutWidth()
                                val oldHeight = layerSource.resource.getOutHeight()
                                val oldRegion = layerSource.resource.getCropInfo()
                                layerSource.applyCrop(null,
                                    layerSource.resource.getBaseWidth(),
                                    layerSource.resource.getBaseHeight(), true)
                                workspace.redoManager
                                    .add(ImageLayerTool.CropAction(
                                        layerSource, oldRegion,
                                        MySize(oldWidth, oldHeight),
                                        null, MySize(
                                            layerSource.resource.getBaseWidth(),
                                            layerSource.resource.getBaseHeight()
                                        )
                                    ))
                            }
                            workspace.activity.supportFragmentManager.popBackStack()
                        }

                        override fun onCropDone(
                            activity: FragmentActivity,
                            croppoints: FloatArray,
                            rotatedegree: Int,
                            mFixAspectRatio: Boolean,
                            mAspectRatioX: Int,
                            mAspectRatioY: Int,
                            mFlipHorizontally: Boolean,
                            mFlipVertically: Boolean,
                            boxHeight: Int, boxWidth: Int
                        ) {
                            // The points are pixels of the picture shown; the crop rect is kept
                            // as fractions of it.
                            val cropRectF = RectF(CropPointsUtil.getRectLeft(croppoints) / bitmap.width,
                                CropPointsUtil.getRectTop(croppoints) / bitmap.height,
                                CropPointsUtil.getRectRight(croppoints) / bitmap.width,
                                CropPointsUtil.getRectBottom(croppoints) / bitmap.height)
                            // The old output size and crop info are captured before updateRect so
                            // CropAction can restore them. For example, a left point of 100 on a
                            // bitmap 400 wide becomes 0.25.
                            val layerSource: ResourceHolder = imageLayer.getAudioResource().getResource()
                            val oldWidth = layerSource.resource.getOutWidth()
                            val oldHeight = layerSource.resource.getOutHeight()
                            val oldRegion = layerSource.resource.getCropInfo()
                            // The fractional rect is clipped against the resource's base size, and
                            // the result's width and height become the new output size passed to
                            // updateRect and CropAction.
                            val newRegion =
                                ImageLayerState.clipRect(layerSource.resource.getBaseWidth(),
                                    layerSource.resource.getBaseHeight(), cropRectF)
                            layerSource.updateRect(cropRectF,
                                newRegion.width(), newRegion.height(), true)
                            workspace.redoManager
                                .add(ImageLayerTool.CropAction(layerSource, oldRegion,
                                    MySize(oldWidth, oldHeight),
                                    layerSource.resource.getCropInfo(),
                                    MySize(newRegion.width(), newRegion.height()
                                    )))
                            workspace.activity.supportFragmentManager.popBackStack()
                        }
                    })
                // The crop screen allows no rotation, flipping, fixed aspect ratio or auto zoom,
                // and allows multi-touch.
                builder.setRotateEnabled(false).setFlipEnabled(false).setFixAspectRatio(false)
                    .setAutoZoomEnabled(false).setMultiTouchEnabled(true)
                if (initialCropRect != null) {
                    builder.setInitialCropRect(RectUtils.toRect(initialCropRect))
                }
                builder.start(workspace.activity, workspace.currentIndex)
            }
        }
    }

    /** 删除节点 */
    fun deleteNode(layerNode: TransitionNode) {
        // Keeps at least one node: a layer with one node or none is left unchanged. The index is
        // taken before removal so undo can reinsert the node there, and an action is recorded only
        // if removeSublayer reports success.
        val layer = this.layer as TransitionLayer
        if (layer.sublayerCount <= 1) {
            return
        }
        val index = layer.indexOfNode(layerNode)
        if (layer.removeSublayer(layerNode.mainLayer)) {
            workspace.redoManager.add(NodeDeleteAction(layerNode, index, layer))
        }
        // The top settings screen is popped even when nothing was removed.
        workspace.settings.pop()
    }

    /**
     * perform and undo both set an absolute out point and then relink the sublayers, so applying
     * either one twice gives the same state.
     */
    class EndFrameAction(val layer: TransitionLayer,
                         var oldEndFrame: Double,
                         var newEndFrame: Double,
                         var targetLayer: Layer
    ) : UserAction() {
        override fun perform() {
            targetLayer.setOutPoint(newEndFrame)
            layer.refreshSublayerLinks()
        }

        override fun undo() {
            targetLayer.setOutPoint(oldEndFrame)
            layer.refreshSublayerLinks()
        }
    }

    /** 为子图层构建菜单项 */
    fun buildMenuItems(movingNode: Layer,layerNode: TransitionNode): ArrayList<MenuItem2> {
        // Move reads the node from the item's userToken, which is the layerNode passed as the
        // fourth argument, while the other items use the captured node. Delete is offered only
        // when the layer has more than one node, matching deleteNode's guard, and crop only for
        // image layers.
        val items: ArrayList<MenuItem2> = ArrayList()
        items.add(MenuItem2(context.getString(R.string.move), false,
            ResultCallback { item, userToken -> openMoveUI(movingNode,item.userToken as TransitionNode) },
            layerNode))
        items.add(MenuItem2(context.getString(R.string.split), false,
            ResultCallback { item, userToken -> splitNode(layerNode)}))
        items.add(MenuItem2(context.getString(R.string.replace), false,
            ResultCallback { item, userToken -> replaceNode(layerNode)}))
        if ((layer as TransitionLayer).getSublayers().size > 1) {
             items.add(MenuItem2(context.getString(R.string.delete), false,
                 ResultCallback { item, userToken -> deleteNode(layerNode)}))
        }
        items.add(
           MenuItem2(context.getString(R.string.setduration), false,
               ResultCallback { item, userToken -> showDurationDialog(layerNode) }))
        if (layerNode.mainLayer is ImageLayer) {
            items.add(
                MenuItem2(context.getString(R.string.cut_image), false,
                    ResultCallback { item, userToken -> startCrop(layerNode) }))
        }
        items.add(
            MenuItem2(context.getString(R.string.`vary`), false,
                ResultCallback { item, userToken -> showCutTool(layerNode) }))
        items.add(
            MenuItem2(context.getString(R.string.special_effect), true,
                ResultCallback { item, userToken -> showSpecialEffect(layerNode) }))
        return items
    }
}
