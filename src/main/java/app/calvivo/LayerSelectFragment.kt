/*
 * Shows a grid of thumbnails for resource holders and transition layers tied to a Lottie
 * composition, and reports what the user picks through the two callbacks. Each setter filters the
 * resource list and rebuilds two parallel lists: items, which wrap the objects, and dataItems,
 * which are the grid's selectable cells at the same indices. It then hands dataItems to the
 * adapter. Selection changes from the adapter come back through applySelection, which maps each
 * selected cell to its object by index. For type-5 resources whose composite model is found, one
 * shared listener mirrors loading start, progress, finish and error onto the matching cell, and
 * unregisterListeners detaches it before each rebuild and when the view is destroyed.
 */
package app.calvivo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.async.Predicate
import app.callback.ActionCallback
import app.grid.ImageSelectableItem
import app.grid.ImageSelectionAdapter
import app.ui.binding.ImageSelectBinding
import app.util2.AppUtils
import app.util2.ListUtils
import ae.melvinor.ResourceHolder
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.TransitionLayer
import com.airbnb.lottie.model.layer.CompositionModel
import layout.common.views.MyImageView

/**
 * itemType defaults to aeLayerKind and is read only by isAeLayerMode and isTransitionMode, while
 * the two callbacks are optional and are simply skipped when null.
 */
class LayerSelectFragment(val composition: LottieComposition,

                          private val singleSelect: Boolean,
                          private val clickTwiceDeselect: Boolean,
                          private val selectAction: ActionCallback<List<ResourceHolder>>?,
                          private val selectLayerAction: ActionCallback<List<TransitionLayer>>? = null,
                          private val itemType: String = aeLayerKind) : Fragment() {
    /**
     * Stays null until onCreateView runs setupGrid, so the setters and releaseGrid reach it
     * through ?. and can run before the view exists.
     */
    var gridAdapter: ImageSelectionAdapter? = null
        private set
    /**
     * dataItems and items must keep the same length and order, because applySelection, the select
     * methods and findItemForLayer use an index from one list to read the other.
     */
    private val dataItems = ArrayList<ImageSelectableItem>()
    private val items = ArrayList<ListItem>()
    /**
     * 60 dp in pixels, for example 180 at density 3.0, used as both width and height of each
     * thumbnail bitmap; the grid cells themselves are sized to 64 dp in setupGrid.
     */
    private val itemWidth = (AppUtils.getDensity() * 60).toInt()
    /**
     * Created on the first type-5 resource with a model and then reused, so the same instance can
     * be removed from every model by reference.
     */
    private var layerListener: CompositionModel.Listener? = null

    /**
     * Looks up the grid item by matching the model returned by composition.findCompositeByClipId for each type-5
     * resource, and returns null when no such resource is listed.
     */
    private fun findItemForLayer(model: CompositionModel): ImageSelectableItem? {
        // The index found in items is used on dataItems; if several resources resolve to the same
        // model, the first match wins.
        val index = items.indexOfFirst { item ->
            val obj = item.obj
            if (obj is ResourceHolder && obj.resource.getType() == 5) {
                composition.findCompositeByClipId(obj.resource.getSource().getId()) == model
            } else {
                false
            }
        }
        if (index >= 0) {
            return dataItems[index]
        }
        return null
    }

    /**
     * Keeps the order of resList so each wrapped item lines up with the cell built for it.
     */
    fun createResourceItems(resList: List<ResourceHolder>): List<ListItem> {
        return resList.mapTo(ArrayList<ListItem>(resList.size)) { AeLayerItem(it, itemWidth) }
    }

    fun releaseGrid() {
        gridAdapter?.clearSelection()
    }

    /**
     * Called from onCreateView, so getContext()!! throws if the fragment is not attached; passing
     * dataItems here shows lists that were set before the view existed.
     */
    private fun setupGrid(vv: ImageSelectBinding) {
        val context = getContext()!!
        gridAdapter = ImageSelectionAdapter(context, vv.gridview, singleSelect)
        gridAdapter!!.initWithFixWidth(AppUtils.dpFloat(64f).toInt())
        // Every selection change in the grid is routed to applySelection.
        gridAdapter!!.setOnDataChanged(ActionCallback<List<ImageSelectableItem>> { dis -> applySelection(dis) })
        gridAdapter!!.setItems(dataItems)
    }

    fun isAeLayerMode() = itemType == aeLayerKind
    fun isTransitionMode() = itemType == transitionKind

    fun createTransitionItems(layers: List<TransitionLayer>): List<ListItem> {
        return layers.map { layer -> TransitionLayerItem(layer, itemWidth) }
    }


    /**
     * Cells that are no longer in dataItems, such as ones from a replaced list, are ignored.
     */
    private fun refreshItem(dataItem: ImageSelectableItem) {
        val index = dataItems.indexOf(dataItem)
        if (index < 0) {
            return
        }
        gridAdapter?.refreshItem(dataItem)
    }

    /**
     * In single-select mode only the first cell in dis is used, and one callback fires depending
     * on the object's type; in multi-select mode dis is ignored and every cell is rescanned.
     */
    fun applySelection(dis: List<ImageSelectableItem>) {
        if (singleSelect) {
            if (dis.size > 0) {
                val dataItem = dis[0]
                val index = dataItems.indexOf(dataItem)
                if (index >= 0) {
                    val item = items[index]
                    val obj = item.obj
                    if (obj is ResourceHolder) {
                        selectAction?.doAction(ListUtils.listOf(obj))
                    }
                    if (obj is TransitionLayer) {
                        selectLayerAction?.doAction(ListUtils.listOf(obj))
                    }
                }
            }
        } else {
            // Both callbacks are always invoked here, even with empty lists; for example, with
            // cell 0 a selected resource, cell 1 an unselected layer and cell 2 a selected layer,
            // selectAction gets [res0] and selectLayerAction gets [layer2].
            val resList = ArrayList<ResourceHolder>()
            val layerList = ArrayList<TransitionLayer>()
            for (x in dataItems.indices) {
                val newSel = dataItems[x].isSelected2()
                if (newSel) {
                    val item = items[x]
                    val res = item.obj
                    if (res is ResourceHolder) {
                        resList.add(res)
                    } else if (res is TransitionLayer) {
                        layerList.add(res)
                    }

                }
            }
            selectAction?.doAction(resList)
            selectLayerAction?.doAction(layerList)

        }
    }

    /**
     * Clears the adapter's selection, then marks every listed resource's cell. It returns true if
     * any resource was found in items, even one already selected, and it never calls the select
     * callbacks.
     */
    fun selectResources(reses: List<ResourceHolder>): Boolean {
        val selects = ArrayList<ImageSelectableItem>(reses.size)
        releaseGrid()
        var any = false
        for (res in reses) {
            val dataItem: ImageSelectableItem?
            val index = items.indexOfFirst { res == it.obj }
            if (index < 0) {
                continue
            }
            any = true
            dataItem = dataItems[index]
            if (dataItem.isSelected2()) {
                continue
            }
            dataItem.setSelected2(true)
            selects.add(dataItem)
            refreshItem(dataItem)


        }
        return any
    }

    /**
     * Same steps as selectResources, matching transition layers instead of resources.
     */
    fun selectTransitions(reses: List<TransitionLayer>): Boolean {
        val selects = ArrayList<ImageSelectableItem>(reses.size)
        releaseGrid()
        var any = false
        for (res in reses) {
            val dataItem: ImageSelectableItem?
            val index = items.indexOfFirst { res == it.obj }
            if (index < 0) {
                continue
            }
            any = true
            dataItem = dataItems[index]
            if (dataItem.isSelected2()) {
                continue
            }
            dataItem.setSelected2(true)
            selects.add(dataItem)
            refreshItem(dataItem)


        }
        return any
    }

    fun setResources(resList: List<ResourceHolder>) {
        // Drops null entries and type-5 resources that have no model yet and whose key is not 100.
        ListUtils.removeIf(resList, object : Predicate<Boolean, ResourceHolder> {
            override fun Func1(t: ResourceHolder?): Boolean {
                if (t == null) {
                    return true
                }
                if (t.resource.getType() == 5) {

                    val clip = t.resource.getSource()
                    val model = composition.findCompositeByClipId(clip.getId())
                    if (model == null) {
                        val resourceManager = composition.getResourceManager()
                        if (clip.getKey(resourceManager) != 100) {
                            return true
                        }
                    }
                }
                return false
            }
        })
        // Must run before items.clear(), because unregisterListeners finds the old models through
        // items; clearing first would leave the listener attached to them.
        unregisterListeners()
        dataItems.clear()

        items.clear()

        // Only resources are listed here, so any transition items from an earlier
        // setResourcesAndLayers call are dropped.
        items.addAll(createResourceItems(resList))

        for (item in items) {
            // Each cell draws its thumbnail through the ListItem at the same index.
            val dataItem = ImageSelectableItem(clickTwiceDeselect, { v -> item.bindImage(v) })
            dataItems.add(dataItem)
        }
        // Before the view exists the adapter is null; setupGrid passes the same dataItems later.
        gridAdapter?.setItems(dataItems)

        // Looks each model up by clip id again after the filter; type-5 resources kept only
        // because their key is 100 have no model and get no listener.
        if (resList.isNotEmpty()) {
            for (res in resList) {
                if (res.resource.getType() == 5) {
                    val clip = res.resource.getSource()
                    val model = composition.findCompositeByClipId(clip.getId())
                    if (model != null) {
                        // One shared listener mirrors each model's loading state onto its grid item.
                        var listener = layerListener
                        if (listener == null) {
                            listener = object : CompositionModel.Listener {
                                override fun onStart(model: CompositionModel) {
                                    val dataItem = findItemForLayer(model)
                                    dataItem?.setProgressVisible(true)
                                }

                                override fun onError(model: CompositionModel, ex: Exception) {
                                    val dataItem = findItemForLayer(model)
                                    dataItem?.setProgressVisible(false)
                                }

                                override fun onFinished(model: CompositionModel) {
                                    val dataItem = findItemForLayer(model)
                                    if (dataItem != null) {
                                        dataItem.setProgressVisible(false)
                                        // Only finish and progress refresh the cell; start and
                                        // error only toggle the progress indicator.
                                        gridAdapter!!.refreshItem(dataItem)
                                    }
                                }

                                override fun onProgress(model: CompositionModel, progress: Float) {
                                    val dataItem = findItemForLayer(model)
                                    if (dataItem != null) {
                                        dataItem.setProgress(progress)
                                        gridAdapter!!.refreshItem(dataItem)
                                    }

                                }
                            }
                            // Stored so later rebuilds and unregisterListeners add and remove this
                            // same instance.
                            layerListener = listener
                        }
                        // Listeners on the previous list's models are removed before this runs
                        // again.
                        model.Vb().add(listener)
                    }
                }
            }
        }
    }

    /**
     * Same filter and listener setup as setResources, but transition layers are appended after the
     * resources, so indices below resList.size are resources and the rest are layers.
     */
    fun setResourcesAndLayers(resList: List<ResourceHolder>, layers: List<TransitionLayer>) {
        ListUtils.removeIf(resList, object : Predicate<Boolean, ResourceHolder>{
            override fun Func1(t: ResourceHolder?): Boolean {
                if (t == null) {
                    return true
                }
                if (t.resource.getType() == 5) {

                    val clip = t.resource.getSource()
                    val model = composition.findCompositeByClipId(clip.getId())
                    if (model == null) {
                        val resourceManager = composition.getResourceManager()
                        if (clip.getKey(resourceManager) != 100) {
                            return true
                        }
                    }
                }
                return false
            }
        })
        // Runs before items.clear() for the same reason as in setResources.
        unregisterListeners()
        dataItems.clear()
        items.clear()

        items.addAll(createResourceItems(resList))
        items.addAll(createTransitionItems(layers))

        for (item in items) {
            val dataItem = ImageSelectableItem(clickTwiceDeselect, { v -> item.bindImage(v) })
            dataItems.add(dataItem)
        }

        gridAdapter?.setItems(dataItems)

        // Only resources get loading listeners; transition layers are not watched.
        if(resList.isNotEmpty()) {
            for (res in resList) {
                if (res.resource.getType() == 5) {
                    val clip = res.resource.getSource()
                    val model = composition.findCompositeByClipId(clip.getId())
                    if (model != null) {
                        var listener = layerListener
                        if (listener == null) {
                            listener = object : CompositionModel.Listener {
                                override fun onStart(model: CompositionModel) {
                                    val dataItem = findItemForLayer(model)
                                    dataItem?.setProgressVisible(true)
                                }

                                override fun onError(model: CompositionModel, ex: Exception) {
                                    val dataItem = findItemForLayer(model)
                                    dataItem?.setProgressVisible(false)
                                }

                                override fun onFinished(model: CompositionModel) {
                                    val dataItem = findItemForLayer(model)
                                    if (dataItem != null) {
                                        dataItem.setProgressVisible(false)
                                        gridAdapter!!.refreshItem(dataItem)
                                    }
                                }

                                override fun onProgress(model: CompositionModel, progress: Float) {
                                    val dataItem = findItemForLayer(model)
                                    if (dataItem != null) {
                                        dataItem.setProgress(progress)
                                        gridAdapter!!.refreshItem(dataItem)
                                    }

                                }
                            }
                            layerListener = listener
                        }
                        // Adds the one shared listener instance to this model.
                        model.Vb().add(listener)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds the grid over whatever dataItems already holds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vv = ImageSelectBinding.inflate(inflater, container, false)
        setupGrid(vv)
        return vv.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches from the models still listed in items. Models from lists that were replaced
        // earlier were detached when they were replaced.
        unregisterListeners()
    }

    /**
     * Resolves each model again by clip id, so a model that can no longer be found keeps the
     * listener; nothing is removed if layerListener was never created.
     */
    private fun unregisterListeners() {
        for (item in items) {
            val obj = item.obj
            if (obj is ResourceHolder) {
                if (obj.resource.getType() == 5) {
                    val lottieLayer = obj.resource.getSource()
                    val model = composition.findCompositeByClipId(lottieLayer.getId())
                    if (model != null && layerListener != null) {
                        model.Vb().remove(layerListener)
                    }
                }
            }
        }
    }

    /**
     * Equality and hashing depend only on obj, so imageWidth is ignored and two items wrapping
     * equal objects are equal.
     */
    abstract class ListItem(val obj: Any, val imageWidth: Int) {
        abstract fun bindImage(im: ImageView)


        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ListItem) return false

            if (obj != other.obj) return false

            return true
        }

        override fun hashCode(): Int {
            return obj.hashCode()
        }


    }

    class AeLayerItem(res: ResourceHolder, imageWidth: Int) : ListItem(res, imageWidth) {

        override fun bindImage(im: ImageView) {
            // Loads the resource's frame at time 0.0 as a square bitmap of imageWidth pixels.
            MyImageView.loadBitmap(im) {
                (obj as ResourceHolder).getBitmapAt(0.0, imageWidth, imageWidth)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AeLayerItem) return false
            // Besides the obj check, the other item must also be an AeLayerItem.
            if (!super.equals(other)) return false

            return true
        }
    }

    class TransitionLayerItem(transitionLayer: TransitionLayer, imageWidth: Int) : ListItem(transitionLayer, imageWidth) {

        override fun bindImage(im: ImageView) {
            // Returns null without building a thumbnail once the load token reports it was
            // cancelled.
            MyImageView.loadBitmap(im) { token ->
                if (token.checkCancelled()) {
                    return@loadBitmap null
                }
                (obj as TransitionLayer).createThumbnail(imageWidth)
            }
        }
    }
}
