/*
 * Shows the entities of a GLB model as a single sideways-scrolling row and lets the user select
 * one, give it a base colour, clear that colour, or open a material panel for it. The entity list
 * loads asynchronously from the model and is copied into a list that the adapter reads. The
 * selection lives in selectedEntity and is also sent to the model with setSelectedIndex. Colour
 * edits go through model.setBaseColor and are stored as ColorAction entries on the workspace redo
 * manager. setActive(true) turns on replace-matrix mode and attaches the drag controller, and
 * onDestroy undoes both.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import callbacks.EditorView
import com.airbnb.lottie.persist.EntityInfo
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import com.zhy.adapter.recyclerview.CommonAdapter
import app.ui.binding.NodesUiBinding
import app.select.SpacingDecoration
import app.picker.DialogHelper
import com.airbnb.lottie.model.pure3d.GlbModel
import app.recycler2.CommonViewHolder
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ThreadPools

class NodesUI(
    context: Context,
    val model: GlbModel,
    val workspace: EditorView
) : ViewBaseImpl(context) {
    /**
     * Assigned in setupRecycler, which the init block calls, so the adapter must not be used
     * before init has run.
     */
    lateinit var adapter: NodeAdapter
    /**
     * Compared with == in selectEntity and in the adapter's convert, so equality decides which row
     * is highlighted.
     */
    var selectedEntity: EntityInfo? = null
    /**
     * The same list object backs NodeAdapter, so filling it and then calling a notify method
     * updates the rows without building a new adapter.
     */
    val allEntities = ArrayList<EntityInfo>()
    /**
     * Drag deltas are passed to rotateModel, but only between attach in setActive(true) and detach
     * in onDestroy.
     */
    val cameraRotate = SuckerGestureController(this.workspace) { dx, dy ->
        rotateModel(dx, dy)
    }

    /**
     * The token is kept so onDestroy can remove this observer; any color change refreshes the list
     * and the buttons.
     */
    // Set while this panel changes a colour itself, so its own change does not refresh twice.
    var colorNotifyMuted = false
    val observerToken = model.baseColorObservable.a { new, old -> if (!colorNotifyMuted) refresh() }
    val ff: NodesUiBinding = NodesUiBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below ff, which it uses.
     */
    init {
        ff.hideImage.setOnClickListener { this.workspace.settings.remove(this) }
        setupRecycler()
        updateMaterialButton()
    }

    private fun setupRecycler() {
        // A span count of 1 with HORIZONTAL orientation gives one row that scrolls sideways.
        val count = 1
        // Converts 4dp to pixels; for example, a density of 2.75 gives 11.
        val spacing = (4 * AppUtils.getDensity()).toInt()
        adapter = NodeAdapter(allEntities)
        val layoutManager = GridLayoutManager(context, count, GridLayoutManager.HORIZONTAL, false)
        ff.nodesList.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            // With no item animator, notifyItemChanged rebinds a row without the cross-fade
            // animation.
            itemAnimator = null
            addItemDecoration(SpacingDecoration(spacing, spacing))
            adapter = this@NodesUI.adapter
        }
        // The list is posted to the main thread before the adapter-backed list is changed, and the
        // old contents are replaced rather than appended to.
        model.fetchEntityInfos { list ->
            ThreadPools.postOnMain{
                allEntities.clear()
                allEntities.addAll(list)
                adapter.notifyDataSetChanged()
            }
        }
        ff.textView261.setOnClickListener {
            val ent = selectedEntity
            if (ent == null) {
                ToastUtils.showShortToast(context, R.string.selectnodefirst)
            } else {
                openColorPicker(ent)
            }
        }

        // getValidEntityIndex returns null when the selection has no usable index, and in that
        // case no material panel is pushed.
        ff.glbMaterialText.setOnClickListener {
            val index = EntityIndexUtils.getValidEntityIndex(selectedEntity)
            if (index == null) {
                ToastUtils.showShortToast(context, R.string.selectnodefirst)
                return@setOnClickListener
            }
            workspace.settings.push(GlbEntityMaterialUI(model, workspace, index))
        }

        // Clearing stores null as the colour and keeps the previous colour in ColorAction, so undo
        // can put it back; only the affected row is redrawn.
        ff.textView262.setOnClickListener {
            selectedEntity?.let { ent ->
                colorNotifyMuted = true
                val old = ent.baseColor
                model.setBaseColor(ent.entityIndex, null)
                ff.textView262.setVisibility(View.GONE)
                val pos = allEntities.indexOf(ent)
                if (pos >= 0) adapter.notifyItemChanged(pos)
                workspace.redoManager.add(
                    ColorAction(
                        null,
                        old,
                        ent.entityIndex,
                        model
                    )
                )
                colorNotifyMuted = false
            }
        }
    }
    private fun rotateModel(dx: Float, dy: Float) {
        // Adds each drag delta to the current offsets read back from the model.
        model.M(model.getOffsetX() + dx)
        model.N(model.getOffsetY() + dy)
        model.layer.markChanged(true, 32)
    }

    fun openColorPicker(entityInfo: EntityInfo) {
        // An entity with no colour opens the picker at grey.
        val currentColor =entityInfo.baseColor?: Color.GRAY
        DialogHelper.showColorPicker(this.workspace.activity, currentColor) {
                    newColor: Int? ->
            colorNotifyMuted = true
            val old = entityInfo.baseColor
            // The picker callback assumes a non-null color; a null here throws before
            // notifications are enabled again, which leaves the colour observer muted.
            model.setBaseColor(entityInfo.entityIndex, newColor!!)
            val pos = allEntities.indexOf(entityInfo)
            if (pos >= 0) adapter.notifyItemChanged(pos)
            ff.textView262.setVisibility(View.VISIBLE)
            // Recorded after the change has been applied; a redo calls perform, which sets
            // newColor again.
            workspace.redoManager.add(ColorAction(newColor, old, entityInfo.entityIndex, model))
            colorNotifyMuted = false
        }
    }

    fun selectEntity(t: EntityInfo?) {
        // Choosing the row that is already selected changes nothing and skips the redraw.
        if (selectedEntity == t) return
        val prev = selectedEntity
        selectedEntity = t
        // When the previous entity is no longer in the list, for example after a reload, a full
        // rebind clears its highlight.
        if(prev!=null) {
            val prevPos = allEntities.indexOf(prev)
            if (prevPos >= 0) adapter.notifyItemChanged(prevPos)
            else {
                adapter.notifyDataSetChanged()
            }
        }
        val newPos = allEntities.indexOf(t)
        if (newPos >= 0) adapter.notifyItemChanged(newPos)
        else {
            adapter.notifyDataSetChanged()
        }
        model.setSelectedIndex(selectedEntity!!.entityIndex)
        updateMaterialButton()
        // The clear-colour button is shown only while the selected entity has a base colour.
        if(selectedEntity?.baseColor!=null) {
            ff.textView262.setVisibility(View.VISIBLE)
        } else {
            ff.textView262.setVisibility(View.GONE)
        }
    }

    fun refresh(){
        // A full rebind is used because the observer does not say which entity changed.
        adapter.notifyDataSetChanged()
        updateMaterialButton()
        if(selectedEntity?.baseColor!=null) {
            ff.textView262.setVisibility(View.VISIBLE)
        } else {
            ff.textView262.setVisibility(View.GONE)
        }
    }

    private fun updateMaterialButton() {
        // The button always stays visible; only its enabled and selected states and its spoken
        // label follow whether the selection has an entity index.
        val hasEntity = EntityIndexUtils.hasEntityIndex(selectedEntity)
        ff.glbMaterialText.visibility = View.VISIBLE
        ff.glbMaterialText.isEnabled = hasEntity
        ff.glbMaterialText.isSelected = hasEntity
        ff.glbMaterialText.contentDescription = context.getString(
            if (hasEntity) R.string.glb_material_entry else R.string.glb_material_entry_select_node
        )
    }

    override fun setActive(initAdd: Boolean) {
        // Nothing is done when initAdd is false.
        if (initAdd) {
            model.setReplaceMatrix(true)
            cameraRotate.attach()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        model.setReplaceMatrix(false)
        cameraRotate.detach()
        model.setSelectedIndex(-2) //Restore initial state model
        // The observer is removed here and not in setActive, so a panel shown again after onDestroy gets
        // no more color refreshes.
        observerToken.dispose()
    }

    inner class NodeAdapter(data: List<EntityInfo>) :
        CommonAdapter<EntityInfo>(context, R.layout.node_item, data) {

        override fun convert(holder: CommonViewHolder?, t: EntityInfo?, position: Int) {
            if (t == null || holder == null) return
            // For example, entityIndex 0 produces the node string followed by "_1".
            val name = "${context.getString(R.string.node)}_${t.entityIndex + 1}"
            holder.setText2(R.id.textView262, name)

            if (selectedEntity == t) {
                holder.rootView.setSelected(true)
            } else {
                holder.rootView.setSelected(false)
            }
            val imageView: View = holder.getView(R.id.imageView73)
            // A null colour becomes 0, which draws a transparent swatch.
            imageView.setBackgroundColor(t.baseColor?: 0)
            // The listener is set again on every bind because view holders are reused for other
            // entities.
            holder.rootView.setOnClickListener { selectEntity(t) }
        }
    }

    /**
     * Stores the new and previous colours for one entity; perform applies the new one and undo the
     * previous one, and null on either side means no colour.
     */
    class ColorAction(
        private val curcolor: Int?,
        private val old: Int?,
        private val entityIdx: Int,
        private val model: GlbModel
    ) : UserAction() {
        override fun perform() {
            model.setBaseColor(entityIdx, curcolor)
        }

        override fun undo() {
            model.setBaseColor(entityIdx, old)
        }
    }
}
