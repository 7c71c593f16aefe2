/*
 * Lists the parts of a 3D mesh model as a selectable, add/delete list and opens per-part editors
 * from each part's menu. The part from h0() always sits first, named with index 0, followed by the
 * parts from e0(). The first setActive(true) call does the setup: a gesture overlay that turns
 * drags into model rotation, a sucker-mode observer that hides or shows that overlay, and a g0()
 * callback that rebuilds the list. Adding, cloning and deleting change the model first, then
 * record an AddPartAction or RemovePartAction with the workspace redo manager. onDestroy releases
 * what setActive attached.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.View
import callback.ResultCallback
import app.callback.ActionCallback
import analytics.NotificationCenter
import callbacks.EditorView
import app.util2.ListUtils
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.R
import com.elrirel.utils.UserAction
import layout.ae.ui.modeltexture.Model3DGestureUI
import layout.common.BaseAddDeleteUIFrame
import app.calsario.Material3DProperty

class PartTextureUI(context: Context, val model : Pure3DMeshModel, val workspace: EditorView)
    : BaseAddDeleteUIFrame<ModelPart>(context, context.getString(R.string.meshpart))
{
    /**
     * Kept for rotateModel, which marks this layer changed after every drag step.
     */
    val layer = model.n()
    init{
        // Lets the selection be cleared; selectItem then passes a null selectedItem to model.w0
        // and leaves the angles alone.
        allowDeselect = true
    }

    /**
     * Created lazily by ensureGestureUI inside workspace.trackContainer, and removed and nulled
     * again in onDestroy.
     */
    var model3DGestureUI : Model3DGestureUI? = null

    /**
     * The "isSucker" extra must be present and Boolean, or the cast throws.
     */
    var suckerModeChange = NotificationCenter.NamedObserver { _, extras ->
        val isSucker = extras["isSucker"] as Boolean
        if(isSucker){
            model3DGestureUI?.visibility = View.INVISIBLE
        }else{
            model3DGestureUI?.visibility = View.VISIBLE
        }
    }

    /**
     * Handle returned by model.g0().a; onDestroy passes it to g0().b to detach the list refresh.
     */
    var partToken : ResultCallback<Int, Int>? = null
    override fun onPause() {
    }

    override fun setActive(init: Boolean) {
        // Only the initial activation builds the list and attaches listeners; calls with init
        // false do nothing.
        if(init) {
            model.setReplaceMatrix(true)
            // the root part is always listed first
            val list = ArrayList(model.e0())
            // The first part is always labelled with index 0, while other parts take the j0()
            // value current when they were created.
            model.h0()!!.r0()!!.name = context.getString(R.string.partnameprefix) + 0
            list.add(0, model.h0()!!)
            setItems(list)
            workspace.removePlaybackListener {
                if(model3DGestureUI != null){
                    if(workspace.hasChanges()){
                        model3DGestureUI!!.visibility = View.INVISIBLE
                    }else{
                        model3DGestureUI!!.visibility = View.VISIBLE
                    }
                }
            }

            // The overlay must exist before bringChildToFront is handed the field, which would
            // otherwise be null.
            ensureGestureUI()
            workspace.trackContainer.bringChildToFront(model3DGestureUI)
            // Applies the same visibility rule as the playback listener right away, without
            // waiting for a playback event.
            if(workspace.hasChanges()){
                model3DGestureUI!!.visibility = View.INVISIBLE
            }else{
                model3DGestureUI!!.visibility = View.VISIBLE
            }
            NotificationCenter.observe("AnimationSuckerModeChange", suckerModeChange)

            partToken = model.g0().a { _, _ ->
                refreshPartList()
            }
        }
    }

    private fun ensureGestureUI(){
        if(model3DGestureUI == null) {
            // Drag axes are swapped and negated: a drag of x = 5, y = -3 calls rotateModel(3, -5).
            model3DGestureUI = Model3DGestureUI(context, workspace.trackContainer, { x, y ->
                rotateModel(-y, -x)
            }, workspace)
        }
    }

    override fun buildMenuItems(item: ModelPart?): List<MenuItem2<ModelPart>> {
        // A null item gets an empty menu. Parts where D0() is true get four entries, because
        // "select part" and "clone" are left out; other parts get six.
        if(item == null){
            return ListUtils.emptyList()
        }
        val list = ArrayList<MenuItem2<ModelPart>>()

        if(!item.D0()) {
            val selectPartItem = MenuItem2<ModelPart>()
            selectPartItem.label = context!!.getString(R.string.selectpart)
            selectPartItem.action = ActionCallback<ModelPart> {
                openPositionEditor(it!!)
            }
            list.add(selectPartItem)
        }

        val uvMethodItem = MenuItem2<ModelPart>()
        uvMethodItem.label = context!!.getString(R.string.uvmethod)
        uvMethodItem.action = ActionCallback<ModelPart> {
            openUvMethodsEditor(it!!)
        }
        list.add(uvMethodItem)

        val addImageItem = MenuItem2<ModelPart>()
        addImageItem.label = context!!.getString(R.string.addimage)
        addImageItem.action = ActionCallback<ModelPart> {
            openAddImageEditor(it!!)
        }
        list.add(addImageItem)

        if(!item.D0()) {
            val cloneItem = MenuItem2<ModelPart>()
            cloneItem.label = context!!.getString(R.string.clone)
            cloneItem.action = ActionCallback<ModelPart> {
                addClonedPart(it!!)
            }
            list.add(cloneItem)
        }

        val materialTypeItem = MenuItem2<ModelPart>()
        materialTypeItem.label = context!!.getString(R.string.material_type)
        materialTypeItem.action = ActionCallback<ModelPart> {
            openMaterialEditor(it!!)
        }
        list.add(materialTypeItem)

        val renderFaceItem = MenuItem2<ModelPart>()
        renderFaceItem.label = context!!.getString(R.string.texture_renderface)
        renderFaceItem.action = ActionCallback<ModelPart> {
            openRenderFaceEditor(it!!)
        }
        list.add(renderFaceItem)

        val textureSurfaceItem = MenuItem2<ModelPart>()
        textureSurfaceItem.label = context!!.getString(R.string.texture_surface)
        textureSurfaceItem.action = ActionCallback<ModelPart> {
            openTextureEditor(it!!)
        }
        list.add(textureSurfaceItem)

        return list

    }

    override fun getItemLabel(value: ModelPart?): String {
        // Both value and its r0() state must be non-null here.
        return value!!.r0()!!.name
    }

    override fun isTextOnly(value: ModelPart?): Boolean {
        return true
    }

    private fun rotateModel(x : Float, y : Float){
        // Angles accumulate relative to the current values from getOffsetX() and getOffsetY(), for example 10 + (-3)
        // = 7.
        model.M(model.getOffsetX() + x)
        model.N(model.getOffsetY() + y)
        layer.markChanged(true, 32)
    }

    private fun addClonedPart(part : ModelPart){

        // The copy starts from r0().clone() of the source part, and the new part takes the name
        // prefix plus j0().
        val newState = part.r0()!!.clone()

        val newPart = ModelPart.C.b(newState, model)
        newPart.r0()!!.name = context.getString(R.string.partnameprefix) + model.j0()
        // Listeners on g0() are switched off around addPart() so that refreshPartList doesn't rebuild
        // the list while addItem appends the same part.
        model.g0().v(false)
        // added at the default position
        model.addPart(newPart)
        model.g0().v(true)
        addItem(newPart)
        // AddPartAction reads the part's index when it is constructed, so it has to be built after
        // addPart.
        workspace.getRedoManager().add(AddPartAction(model, newPart))
    }

    override fun canDelete(item: ModelPart?): Boolean {
        // Deletion happens here instead of after the base class asks. The part is removed and
        // recorded, and true is returned. Parts where D0() is true are refused.
        val part = item!!
        if (part.D0()) {
            return false
        }
        // Built before r0(part) so its captured index is the position the part held before
        // removal.
        val action = RemovePartAction(part, model)
        model.g0().v(false)
        model.r0(part)
        model.g0().v(true)
        workspace.getRedoManager().add(action)
        return true
    }

    /**
     * Same list rule as setActive; runs from the g0() callback when the model's parts change
     * outside this screen.
     */
    private fun refreshPartList(){
        val list = ArrayList(model.e0())
        model.h0()!!.r0()!!.name = context.getString(R.string.partnameprefix) + 0
        list.add(0, model.h0()!!)
        setItems(list)
    }

    fun openPositionEditor(item : ModelPart){
        val ui = PartTexturePosUI(context, item, workspace)
        workspace.settingsStack.push(ui)
    }

    /**
     * Resets both angles and the replace matrix, clears the selection and detaches every listener and view that
     * setActive added, in reverse order.
     */
    override fun onDestroy() {
        model.g0().b(partToken)
        model.M(0f)
        model.N(0f)
        model.setReplaceMatrix(false)
        model.w0(null)
        workspace.removePlaybackListener(null)

        if(model3DGestureUI != null){
            workspace.trackContainer.removeView(model3DGestureUI)
            model3DGestureUI = null
        }

        NotificationCenter.removeObserver(suckerModeChange)

    }


    override fun selectItem(shape: ModelPart?) {
        super.selectItem(shape)
        // Read back after super, because with deselection allowed the selection can be null even
        // when shape isn't.
        val part = selectedItem
        model.w0(part)
        if(part != null) {
            model.M(0f)
            // For example, A0().w() equal to 30 gives N(-30f).
            model.N(-part.A0().w()!!.toFloat())
            model.M(-part.z0().w()!!.toFloat())
        }
    }

    override fun isEditable(value: ModelPart?): Boolean {
        // Parts where D0() is true are never editable; every other part defers to the base class.
        val part = value!!
        if(part.D0()){
            return false
        }else{
            return super.isEditable(value)
        }
    }

    private fun openAddImageEditor(part: ModelPart){
        val ui = AddImageOrColorUI(context, workspace.getCurrentIndex(), part, workspace)
        workspace.settingsStack.push(ui)

    }

    fun openMaterialEditor(item: ModelPart){
        val materialObject = item.l0()!!
        val pure3DLayer = model.n()
        val ui = PartMaterialUI(context, materialObject, item, pure3DLayer, workspace)
        workspace.settingsStack.push(ui)
    }

    private fun openRenderFaceEditor(part: ModelPart){
        // Uses the part's own m0() model, which shadows this screen's model property.
        val model = part.m0()
        val pure3DLayer = model.n()
        val ui = PurePartRenderFaceUI(context, part, pure3DLayer, workspace)
        workspace.settingsStack.push(ui)
    }

    private fun openTextureEditor(part: ModelPart){
        val model = part.m0()
        val pure3DLayer = model.n()
        val ui = Material3DProperty(context!!, pure3DLayer, part.l0()!!, workspace)
        // Unlike the other editors, this one is not pushed onto settingsStack; it is bound to the
        // part's layer.
        workspace.bindLayerView(ui, part.m0().n())
    }

    private fun openUvMethodsEditor(part: ModelPart){
        val ui = UVMethodsUI(context, part.x0(), workspace)
        workspace.settingsStack.push(ui)
    }

    override fun isReadyToPop(): Boolean {
        return true
    }

    override fun onAddClick() {
        // If j0() returns 3 at this point, the new part is named with the prefix followed by 3.
        val part = ModelPart.C.a(model)
        part.r0()!!.name = context.getString(R.string.partnameprefix) + model.j0()
        model.g0().v(false)
        // added at the default position
        model.addPart(part)
        model.g0().v(true)
        // Built after addPart for the same index reason as in addClonedPart.
        val action = AddPartAction(model, part)
        workspace.getRedoManager().add(action)
        addItem(part)
    }



    override fun onHideClick() {
        workspace.settingsStack.pop()
    }

    override fun onResume() {

    }

    /**
     * Records a removal; undo puts the part back at the f0() index captured when the action was
     * created.
     */
    class RemovePartAction(private val delitem : ModelPart, private val model: Pure3DMeshModel) : UserAction() {
        // position before removal, used to put the part back on undo
        private val index = model.f0().indexOf(delitem)
        override fun perform() {
            model.r0(delitem)
        }

        override fun undo() {
            model.addPart(delitem, index)
        }
    }

    /**
     * Records an addition; redo re-inserts at the f0() index captured right after the part was
     * first added.
     */
    class AddPartAction(private val model: Pure3DMeshModel, private val item: ModelPart) : UserAction() {
        // position of the already added part, used again on redo
        private val index = model.f0().indexOf(item)
        override fun perform() {
            model.addPart(item, index)
        }

        override fun undo() {
            model.r0(item)
        }
    }
}
