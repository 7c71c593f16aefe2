/*
 * Builds the material-editing panel for one entity of a GLB model. At construction it asks for
 * that entity's material slots and drops the reply if the view is already disposed or the model
 * changed since construction. Otherwise it sorts the slots and wires one shared backend, a
 * ModelMaterialUI child view and a MaterialEditorController. setActive turns the model's
 * replace-matrix flag on at the first activation and remembers the prior value, which onDestroy
 * restores once. Dependencies holds the loaders and pickers, so they can be swapped; real() builds
 * them from the model and workspace.
 */
package layout.ae.ui.pure3d

import android.view.View
import android.widget.FrameLayout

import app.glb.GlbMaterialEditorBackend
import app.glb.GlbMaterialSlot
import com.airbnb.lottie.model.pure3d.GlbModel
import app.glb.EditableMaterialSlot

import callbacks.EditorView

import ae.melvinor.ResourceHolder

import com.airbnb.lottie.model.pure3d.GlbMaterialSlotKey
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl

import layout.ae.resourcemanage.ui.CropInfo

class GlbEntityMaterialUI(
    private val model: GlbModel,
    private val workspace: EditorView,
    private val entityIndex: Int,
    private val dependencies: Dependencies = Dependencies.real(model, workspace),
) : ViewBaseImpl(workspace.currentActivity) {
    private var materialUi: ModelMaterialUI? = null
    /**
     * Assigned only inside the slot-load callback, so reading it before slots arrive, or after the
     * callback returned early, throws UninitializedPropertyAccessException.
     */
    internal lateinit var editorSession: MaterialEditorController
    private var disposed = false
    /**
     * Null means setActive has not overridden the flag yet; otherwise it holds the value onDestroy
     * puts back.
     */
    private var savedEditState: Boolean? = null
    /**
     * Taken once at construction; the load callback checks it with isCurrentVersion to detect a
     * replaced model.
     */
    private val modelState = model.captureSnapshot()

    init {
        dependencies.loadSlots(entityIndex) { loaded ->
            // Slots may arrive after this view was destroyed or the model was replaced.
            if (disposed || !model.isCurrentVersion(modelState)) {
                return@loadSlots
            }
            // Orders by primitive index only; sortedWith is stable, so equal indices keep load
            // order, e.g. primitives 2, 0, 1 become 0, 1, 2.
            val allSlots = loaded.sortedWith(SlotComparator())
            val items = MaterialEditorController.buildEntries(
                entityIndex = entityIndex,
                slots = allSlots,
                fallbackName = { entity, primitive -> context.getString(R.string.glb_material_fallback, entity, primitive) },
            ).map {
                // Each key pairs the entry's entity and primitive index, with its display name and
                // enabled flag.
                EditableMaterialSlot(GlbMaterialSlotKey(it.slot.entityIndex, it.slot.primitiveIndex), it.displayName, it.enabled)
            }
            val backend = GlbMaterialEditorBackend(
                model = model,
                slots = allSlots,
                displaySlotsOverride = items,
                loadAllSlotsOverride = { callback ->
                    dependencies.loadAllSupportedSlots { all ->
                        callback(all.map {
                            // A null material name becomes an empty string, and the slot counts as
                            // enabled when supportedLit is true.
                            EditableMaterialSlot(GlbMaterialSlotKey(it.entityIndex, it.primitiveIndex), it.materialName ?: "", it.supportedLit)
                        })
                    }
                },
            )
            // navigateBack removes this panel from workspace.settings, and the stage toggle reads
            // and writes the model's replace-matrix flag directly.
            val strings = ModelMaterialUI.Dependencies(
                chooseColor = dependencies.chooseColor,
                pickMedia = dependencies.pickMedia,
                cropMedia = dependencies.cropMedia,
                showToast = dependencies.showToast,
                findResource = dependencies.findResource,
                discardTemporaryResource = dependencies.discardTemporaryResource,
                isStageEnabled = { model.isReplaceMatrix() },
                setStageEnabled = { enabled -> model.setReplaceMatrix(enabled) },
                navigateBack = { workspace.settings.remove(this) },
                backString = R.string.glb_material_back,
            )
            // The child fills the frame, and the controller reuses the child's editor session and
            // the same backend, so edits from both paths reach one backend.
            materialUi = ModelMaterialUI(backend, workspace, strings).also { ui ->
                addView(ui, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                ui.findViewById<View>(R.id.glb_material_back).contentDescription = context.getString(R.string.glb_material_back)
                ui.findViewById<View>(R.id.glb_material_slots).contentDescription = context.getString(R.string.glb_material_slots)
                editorSession = MaterialEditorController(
                    model = model,
                    undoManager = workspace.undoManage,
                    entityIndex = entityIndex,
                    slots = allSlots,
                    fallbackName = { entity, primitive -> context.getString(R.string.glb_material_fallback, entity, primitive) },
                    sharedDelegate = ui.editorSession,
                    sharedBackend = backend,
                )
            }
        }
    }

    override fun setActive(initAdd: Boolean) {
        // Records only on the first activation with initAdd; later calls would otherwise save the
        // forced true and lose the original value.
        if (initAdd && savedEditState == null) {
            savedEditState = model.isReplaceMatrix()
            model.setReplaceMatrix(true)
        }
    }

    override fun onDestroy() {
        // Makes repeated calls harmless; disposed also makes a slot reply that arrives late return
        // early.
        if (disposed) return
        materialUi?.onDestroy()
        disposed = true
        savedEditState?.let { model.setReplaceMatrix(it) }
        savedEditState = null
        super.onDestroy()
    }

    data class Dependencies(
        val loadSlots: (Int, (List<GlbMaterialSlot>) -> Unit) -> Unit,
        val loadAllSupportedSlots: ((List<GlbMaterialSlot>) -> Unit) -> Unit,
        val chooseColor: (Int, (Int) -> Unit) -> Unit,
        val pickMedia: ((ResourceHolder?, Boolean, Boolean) -> Unit) -> Unit,
        val cropMedia: (ResourceHolder?, CropInfo, (CropInfo?) -> Unit) -> Unit,
        val showToast: (Int) -> Unit,
        val findResource: (Long) -> ResourceHolder?,
        val discardTemporaryResource: (ResourceHolder?) -> Unit,
    ) {
        companion object {
            /**
             * The base set comes from a backend with no slots and is used only for its picker,
             * toast and resource functions. loadSlots keeps the given entity's slots;
             * loadAllSupportedSlots keeps every entity's slots where supportedLit is true.
             */
            fun real(model: GlbModel, workspace: EditorView): Dependencies {
                val base = ModelMaterialUI.Dependencies.create(
                    backend = GlbMaterialEditorBackend(model, emptyList()),
                    workspace = workspace,
                    isStageEnabled = { model.isReplaceMatrix() },
                    setStageEnabled = { enabled -> model.setReplaceMatrix(enabled) },
                )
                return Dependencies(
                    loadSlots = { index, callback ->
                        model.collectMaterialSlots { all -> callback(all.filter { it.entityIndex == index }) }
                    },
                    loadAllSupportedSlots = { callback ->
                        model.collectMaterialSlots { all -> callback(all.filter { it.supportedLit }) }
                    },
                    chooseColor = base.chooseColor,
                    pickMedia = base.pickMedia,
                    cropMedia = base.cropMedia,
                    showToast = base.showToast,
                    findResource = base.findResource,
                    discardTemporaryResource = base.discardTemporaryResource,
                )
            }
        }
    }

    companion object {
        /**
         * Compares primitiveIndex alone and ignores entityIndex.
         */
        private class SlotComparator : Comparator<GlbMaterialSlot> {
            override fun compare(a: GlbMaterialSlot, b: GlbMaterialSlot): Int {
                return compareValues(a.primitiveIndex, b.primitiveIndex)
            }
        }
    }
}
