/*
 * Shows a picker screen that moves one layer between compositions: into a newly built precomp,
 * into an existing precomp chosen from a horizontal list, or out of its current container into the
 * root model. Each choice does the edit at once and then pushes an undoable UserAction onto
 * workspace.redoManager. ReplaceCompAction covers moves into a precomp and MoveLayerAction covers
 * moves out. The direct edit and the action's perform run the same steps: an AdjustmentLayer moves
 * together with the list returned by Qb, and every moved layer is shifted in time by one offset.
 * Undo runs the steps in reverse and shifts by the negated offset.
 */
package layout.ae.ui.precomp

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.MediaFrameCache
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.util2.AppUtils
import app.util2.CancelToken
import app.util2.ListUtils
import callbacks.EditorView
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.Point3D
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.zhy.adapter.recyclerview.CommonAdapter
import layout.common.views.MyImageView
import ui.viewstack.ViewStack

// 把layer加到一个precomp里
class AddLayerToPrecompUI(val layer: Layer, val workspace: EditorView): FrameLayout(workspace.activity), ViewStack.Screen {
    /**
     * Candidate precomps for the list, filled once in init and used directly as the adapter's
     * data, so any change to it needs notifyDataSetChanged.
     */
    val precompitems = ArrayList<CompositionModel>()
    val precompListRV: RecyclerView
    val adapter: PrecompAdapter

    init {

        // Inflates into this FrameLayout itself, so the findViewById calls below find its
        // children.
        View.inflate(workspace.activity, R.layout.add_layer_to_precomp, this)
        precompListRV = findViewById(R.id.precomp_list)
        val newLayerButton = findViewById<TextView>(R.id.new_layer)
        newLayerButton.setOnClickListener(object: OnClickListener {
            override fun onClick(p0: View?) {
                createNewPrecomp()
            }
        })
        val removeLayerButton = findViewById<TextView>(R.id.remove_layer)
        // When the layer's container is not the active composite, the remove action is wired up
        // and the new-precomp button gets the alternative label; otherwise the remove button is
        // hidden.
        if (!workspace.composition.isActiveComposite(layer.containerParent)) {
            removeLayerButton.setOnClickListener(object: OnClickListener {
                override fun onClick(p0: View?) {
                    removeLayerFromComp()
                }
            })
            newLayerButton.setText(R.string.remove_add_new_precomp_layer)
        } else {
            newLayerButton.setText(R.string.add_new_precomp_layer)
            removeLayerButton.visibility = View.GONE
        }
        val group = findViewById<Group>(R.id.precomp_list_group)
        val hideBt = findViewById<View>(R.id.hide_bt)
        hideBt.setOnClickListener(object: OnClickListener {
            override fun onClick(p0: View?) {
                // Closes this screen by popping the settings stack through popUntil with this
                // screen.
                workspace.settings.popUntil(this@AddLayerToPrecompUI)
            }
        })
        // Starts from every composite the composition reports; the layer's own container is
        // dropped when it is not the active composite, so it cannot be picked as a target.
        precompitems.addAll(workspace.composition.getComposites())
        if (!workspace.composition.isActiveComposite(layer.containerParent)) {
            ListUtils.removeIf(precompitems) { layer.containerParent == it }
        }
        // Created even when the list is empty, because the select button's listener refers to it;
        // it is attached to the RecyclerView only in the non-empty branch.
        adapter = PrecompAdapter()
        val selectExistButton = findViewById<View>(R.id.select_exist_precomp)
        selectExistButton.setOnClickListener(object: OnClickListener {
            override fun onClick(p0: View?) {
                // Swaps the three action buttons for the precomp list; the list group is made
                // visible and refreshed only here.
                newLayerButton.visibility = View.GONE
                removeLayerButton.visibility = View.GONE
                selectExistButton.visibility = View.GONE
                group.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
            }
        })
        // With no candidates, the list and the select button are hidden, leaving the create button
        // and, outside the active composite, the remove button.
        if (precompitems.size < 1) {
            group.visibility = View.GONE
            selectExistButton.visibility = View.GONE
            newLayerButton.visibility = View.VISIBLE
            removeLayerButton.visibility = if (workspace.composition.isActiveComposite(layer.containerParent)) View.GONE else View.VISIBLE
        } else {
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            precompListRV.setLayoutManager(layoutManager)
            precompListRV.setAdapter(adapter)
            // No item animator, and 10 dp of horizontal spacing between thumbnails.
            precompListRV.setItemAnimator(null)
            val decoration = SpacingDecoration(AppUtils.dpToPxInt(workspace.activity, 10), 0)
            precompListRV.addItemDecoration(decoration)
        }
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onDestroy() {
    }

    override fun setActive(initAdd: Boolean) {
    }

    /**
     * The screen fills its parent's height.
     */
    override fun getViewLayoutHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * The view stack may always pop this screen without a check.
     */
    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun getView(): View {
        return this
    }

    override fun getIdentifier(): Any? {
        return null
    }

    /**
     * Binds each CompositionModel in precompitems to a thumbnail and its layer name; tapping an
     * item moves the layer into that precomp.
     */
    inner class PrecompAdapter(): CommonAdapter<CompositionModel>(workspace.activity, R.layout.image_and_text_below, precompitems) {
        override fun convert(holder: CommonViewHolder?, t: CompositionModel?, position: Int) {
            // A null item binds nothing.
            if (t == null) {
                return
            }
            val img: ImageView = holder!!.getView(R.id.image)
            // Loader for MyImageView.loadBitmap: fetches frame 0 of t.Yb() from MediaFrameCache at
            // thumbSpec size.
            val call = { token: CancelToken ->
                MediaFrameCache.getInstance().loadFrameLocked(t.Yb(), 0, MediaFrameCache.thumbSpec)
            }
            MyImageView.loadBitmap(img, call)
            holder.setText2(R.id.text, t.getLayerName())
            holder.getRootView().setOnClickListener(object: OnClickListener {
                override fun onClick(p0: View?) {
                    selectPrecomp(t)
                }
            })
        }
    }

    /**
     * Builds an empty CompositionModel under the root, sized like the root composition, and moves
     * the layer into it with newadded true, so moveLayerToComp also inserts it into the root
     * model.
     */
    fun createNewPrecomp() {
        val root = workspace.composition
        val rootModel = root.getRootModel()
        val newcomp = CompositionModel(root, rootModel)
        newcomp.setLayerSize(root.getSize(), false)
        moveLayerToComp(newcomp, true)
    }

    /**
     * Moves the layer, or an AdjustmentLayer with its Qb list, out of its container into the root
     * model just after the container's position, then records a MoveLayerAction.
     */
    fun removeLayerFromComp() {
        val oldComp = layer.containerParent
        val root = layer.composition
        // The container's in point is added to each moved layer's time, e.g. a precomp starting at
        // 2.0 shifts the layer by 2.0.
        val offsetTime = oldComp.getInPoint()
        val oldIdx = oldComp.indexOfLayer(layer)
        // Read before anything is removed, so it is the container's root position before the move;
        // a negative result is clamped to 0 below, which puts the layer at index 1.
        var oldCompIdx = root.getRootModel().indexOfLayer(oldComp)
        if (layer !is AdjustmentLayer) {
            oldComp.removeLayer(layer, true)
            if (oldCompIdx < 0) oldCompIdx = 0
            root.getRootModel().insertLayer(layer, oldCompIdx + 1)
            // When the container is left empty and nd() is false, the container itself is removed
            // from the root model; if ld() is then true, the workspace listener is attached to the
            // root model again.
            if (!oldComp.nd() && oldComp.getLayerCount() < 1) {
                root.getRootModel().removeLayer(oldComp, false)
                if (oldComp.ld()) {
                    workspace.attachLayerListener(root.getRootModel())
                }
            }
            layer.shiftTime(offsetTime)
        } else {
            // An AdjustmentLayer layer carries the list from Qb with it. The layer is prepended so the
            // whole group moves as one block, keeping its order.
            val list = oldComp.Qb(layer)
            list.add(0, layer)
            oldComp.removeLayerList(list)
            if (oldCompIdx < 0) oldCompIdx = 0
            root.getRootModel().ed(list, oldCompIdx + 1)
            for (child in list) {
                child.shiftTime(offsetTime)
            }
            if (!oldComp.nd() && oldComp.getLayerCount() < 1) {
                root.getRootModel().removeLayer(oldComp, false)
                if (oldComp.ld()) {
                    workspace.attachLayerListener(root.getRootModel())
                }
            }
        }
        // Stores the pre-move indices and the offset so undo can put the layer back.
        workspace.redoManager.add(MoveLayerAction(oldIdx, oldComp, oldCompIdx, offsetTime, layer, workspace))
    }


    fun selectPrecomp(model: CompositionModel) {
        // Picking the layer's current container does nothing.
        if (layer.containerParent != model) {
            moveLayerToComp(model, false)
        }
    }

    /**
     * Moves this screen's layer (or an AdjustmentLayer layer with its group) from its current container
     * into newcomp. newadded means newcomp was just created and must also be inserted into the
     * root. Records a ReplaceCompAction so the move can be undone.
     */
    fun moveLayerToComp(newcomp: CompositionModel, newadded: Boolean) {
        val oldComp = layer.containerParent
        // result comp相对于comp的偏移
        val offT: Double;
        // 在老的composition里的位置
        val oldIdx: Int
        // 在root comp里的位置
        var oldCompIdx: Int = if (!oldComp.nd()) layer.composition.getRootModel().indexOfLayer(oldComp) else -1
        layer.getAdjustParent()
        val startTime: Double
        // The timing case depends on the container. In the active composite the layer's in point
        // is used as is: in point 3.0 gives startTime 3.0 and offT -3.0. Otherwise the container's
        // in point is added: a layer at 3.0 in a container starting at 2.0 gives startTime 5.0 and
        // offT -3.0.
        if (layer.composition.isActiveComposite(oldComp)) {  // 移到旁边
            oldIdx = oldComp.indexOfLayer(layer)
            startTime = layer.getInPoint()
            offT = -startTime
        } else { // 移入
            // In this case oldIdx holds the container's root index, so a new precomp is inserted
            // where the old container sits.
            oldIdx = oldCompIdx
            val compStart: Double = oldComp.getInPoint()
            startTime = layer.getInPoint() + compStart
            offT = -layer.getInPoint()
        }
        // Shifts newcomp by the gap between startTime and its own in point, e.g. in point 1.0 and
        // startTime 5.0 shift it by 4.0.
        newcomp.shiftTime(startTime - newcomp.getInPoint())
        // 放到最近位置
        if (newadded) {
            // Only a newly created precomp is inserted into the root model, at oldIdx.
            workspace.composition.getRootModel().insertLayer(newcomp, oldIdx)
        }
        // The add into newcomp sits between newcomp.Wa() and newcomp.Fb(true); the moved layer is
        // shifted by offT after it is added.
        if (layer !is AdjustmentLayer) {
            oldComp.removeLayer(layer, true)
            newcomp.Wa()
            newcomp.addLayer(layer)
            layer.shiftTime(offT)
            newcomp.Fb(true)
        } else {
            // For an AdjustmentLayer layer, the list from Qb gets the layer prepended. Then the layer
            // and everything in that list move together and are all shifted by the same offset.
            val list = oldComp.Qb(layer)
            list.add(0, layer)
            oldComp.removeLayerList(list)
            newcomp.Wa()
            newcomp.addLayerList(list)
            for (child in list) {
                child.shiftTime(offT)
            }
            newcomp.Fb(true)
        }

        newcomp.setAnchor(Point3D(0.5, 0.5, 0.0), 0.0, Layer.LayerChangedFrom.Other)
        // Locks newcomp in the workspace and closes the screen before the action is recorded.
        workspace.setLayerLocked(newcomp, true)
        workspace.settings.popUntil(this)
        // The action keeps newadded, both indices and offT, so perform can repeat the same move
        // and undo can reverse it.
        workspace.redoManager.add(ReplaceCompAction(newadded, oldIdx, oldComp, oldCompIdx, layer, newcomp, offT, workspace))
    }

    // 把layer移进另一个precomp的可撤销操作
    class ReplaceCompAction(val newadded: Boolean, val oldIdx: Int, val oldComp: CompositionModel, var oldCompIdx: Int, val layer: Layer, val newcomp: CompositionModel, val offsettime: Double, val workspace: EditorView): UserAction() {
        /**
         * Redo recomputes the indices from the current state rather than using the stored ones;
         * oldCompIdx is refreshed only when nd() is false.
         */
        override fun perform() {
            if (!oldComp.nd()) {
                oldCompIdx = layer.composition.getRootModel().indexOfLayer(oldComp)
            }
            // Same choice as in moveLayerToComp: the layer's index inside an active container, or
            // else the container's index in the root model, which is where a new precomp goes.
            var idx: Int
            if (layer.composition.isActiveComposite(oldComp)) {
                idx = oldComp.indexOfLayer(layer)
            } else {
                idx = layer.composition.getRootModel().indexOfLayer(oldComp)
            }
            if (newadded) {
                workspace.composition.getRootModel().insertLayer(newcomp, idx)
            }
            if (layer !is AdjustmentLayer) {
                oldComp.removeLayer(layer, true)
                newcomp.Wa()
                newcomp.addLayer(layer)
                layer.shiftTime(offsettime)
                newcomp.Fb(true)
            } else {
                val list = oldComp.Qb(layer)
                list.add(0, layer)
                oldComp.removeLayerList(list)
                newcomp.Wa()
                newcomp.addLayerList(list)
                for (child in list) {
                    child.shiftTime(offsettime)
                }
                newcomp.Fb(true)
            }
            workspace.setLayerLocked(newcomp, true)
        }

        /**
         * Reverses perform: takes the layer, or the AdjustmentLayer with newcomp's Qb list, out of
         * newcomp, puts it back into oldComp at oldIdx and shifts it by -offsettime, so an offset
         * of -3.0 is undone by +3.0.
         */
        override fun undo() {
            if (layer !is AdjustmentLayer) {
                newcomp.Wa()
                newcomp.removeLayer(layer, true)
                newcomp.Fb(true)
                // The insert back into oldComp sits between Wa() and Fb(true) only when both nd()
                // and ld() are false.
                if (!oldComp.nd() && !oldComp.ld()) {
                    oldComp.Wa()
                    oldComp.insertLayer(layer, oldIdx)
                    layer.shiftTime(-offsettime)
                    oldComp.Fb(true)
                } else {
                    oldComp.insertLayer(layer, oldIdx)
                    layer.shiftTime(-offsettime)
                }
            } else {
                val list = newcomp.Qb(layer)
                list.add(0, layer)
                newcomp.removeLayerList(list)
                if (!oldComp.nd() && !oldComp.ld()) {
                    oldComp.Wa()
                    oldComp.ed(list, oldIdx)
                    for (child in list) {
                        child.shiftTime(-offsettime)
                    }
                    oldComp.Fb(true)
                } else {
                    oldComp.ed(list, oldIdx)
                    for (child in list) {
                        child.shiftTime(-offsettime)
                    }
                }
            }
            // A precomp the action created is removed from the root model last, after its contents
            // have been moved out.
            if (newadded) {
                workspace.composition.getRootModel().removeLayer(newcomp, true)
            }
        }
    }

    // 把layer从precomp移到root comp的可撤销操作
    class MoveLayerAction(var oldIdx: Int, var oldcomp: CompositionModel, var oldcompidx: Int, var offsettime: Double, var layer: Layer, val workspace: EditorView): UserAction() {
        /**
         * Redo reads the container, its in point and both indices again from the current state and
         * overwrites the fields, so undo uses the values from this run.
         */
        override fun perform() {
            val parent = layer.containerParent
            oldcomp = parent
            offsettime = oldcomp.getInPoint()
            val root = layer.composition
            oldIdx = oldcomp.indexOfLayer(layer)
            oldcompidx = root.getRootModel().indexOfLayer(oldcomp)
            if (layer !is AdjustmentLayer) {
                oldcomp.removeLayer(layer, true)
                // A negative root index is clamped to 0, so the layer goes in at index 1.
                if (oldcompidx < 0) oldcompidx = 0
                root.getRootModel().insertLayer(layer, oldcompidx + 1)
                if (!oldcomp.nd() && oldcomp.getLayerCount() < 1) {
                    root.getRootModel().removeLayer(oldcomp, false)
                    if (oldcomp.ld()) {
                        workspace.attachLayerListener(root.getRootModel())
                    }
                }
                // Shifted after insertion by the container's in point.
                layer.shiftTime(offsettime)
            } else {
                val list = oldcomp.Qb(layer as AdjustmentLayer)
                list.add(0, layer)
                oldcomp.removeLayerList(list)
                if (oldcompidx < 0) oldcompidx = 0
                root.getRootModel().ed(list, oldcompidx + 1)
                for (child in list) {
                    child.shiftTime(offsettime)
                }
                if (!oldcomp.nd() && oldcomp.getLayerCount() < 1) {
                    root.getRootModel().removeLayer(oldcomp, false)
                    if (oldcomp.ld()) {
                        workspace.attachLayerListener(root.getRootModel())
                    }
                }
            }
        }

        /**
         * Undo branches on oldcomp.ld(). When it is false, the container is put back into the root
         * model at oldcompidx if tb() returns false, and the layer move sits between oldcomp.Wa()
         * and Fb(true). When it is true, only the layer move runs.
         */
        override fun undo() {
            if (!oldcomp.ld()) {
                if (!workspace.composition.getRootModel().tb(oldcomp)) {
                    workspace.composition.getRootModel().insertLayer(oldcomp, oldcompidx)
                }
                oldcomp.Wa()
                if (layer !is AdjustmentLayer) {
                    // The layer leaves the root model, returns to oldIdx in oldcomp and is shifted
                    // by -offsettime, e.g. a container in point of 2.0 recorded in perform moves
                    // it back by 2.0.
                    workspace.composition.getRootModel().removeLayer(layer, true)
                    oldcomp.insertLayer(layer, oldIdx)
                    layer.shiftTime(-offsettime)
                } else {
                    val list = oldcomp.Qb(layer as AdjustmentLayer)
                    list.add(0, layer)
                    workspace.composition.getRootModel().removeLayerList(list)
                    oldcomp.ed(list, oldIdx)
                    for (child in list) {
                        child.shiftTime(-offsettime)
                    }
                }
                oldcomp.Fb(true)
            } else {
                // Same layer move as above, without reinserting the container and without the Wa()
                // and Fb(true) calls.
                if (layer !is AdjustmentLayer) {
                    workspace.composition.getRootModel().removeLayer(layer, true)
                    oldcomp.insertLayer(layer, oldIdx)
                    layer.shiftTime(-offsettime)
                } else {
                    val list = oldcomp.Qb(layer as AdjustmentLayer)
                    list.add(0, layer)
                    workspace.composition.getRootModel().removeLayerList(list)
                    oldcomp.ed(list, oldIdx)
                    for (child in list) {
                        child.shiftTime(-offsettime)
                    }
                }
            }
        }
    }
}
