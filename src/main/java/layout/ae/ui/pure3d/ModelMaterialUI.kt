package layout.ae.ui.pure3d

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import ae.melvinor.ResourceHolder
import app.callback.ActionCallback
import app.drawable.DrawableCreator
import app.glb.EditableMaterialSlot
import app.glb.MaterialEditor
import app.glb.MaterialOverrideSnapshot
import app.picker.DialogHelper
import app.publish.AETemplateUseLauncher
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ThreadPools
import callbacks.EditorView
import callbacks.PicListCallback
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.utils.undos.ViewBaseImpl
import layout.ae.resourcemanage.ui.CropInfo

/**
 * Material panel of a 3D model: lists the material slots of [editor] and edits the highlight
 * (strength, colour) and the reflection (on/off, image, crop, cubic or spherical mapping) of every
 * lit-capable slot at once, through [editorSession] so each change is undoable once the renderer
 * has taken it. While the panel is open the model's stage is switched on.
 */
class ModelMaterialUI(
    val editor: MaterialEditor,
    val workspace: EditorView,
    private val dependencies: Dependencies,
) : ViewBaseImpl(workspace.currentActivity) {
    lateinit var editorSession: MaterialEditorSession
        private set
    private val slotList = LinearLayout(context).apply {
        id = R.id.glb_material_slots
        orientation = LinearLayout.VERTICAL
    }
    private val strength = SeekBar(context).apply { max = STRENGTH_STEPS }
    private val colorButton = label(R.string.color)
    private val reflection = CheckBox(context).apply { setText(R.string.glb_material_reflection) }
    private val reflectionImage = label(R.string.glb_material_reflection_image)
    private val reflectionCrop = label(R.string.glb_material_reflection_crop)
    private val cubicMapping = CheckBox(context).apply { setText(R.string.glb_material_mapping_cubic) }
    private val resetButton = label(R.string.glb_material_reset)
    private var savedStage: Boolean? = null
    private var cancelEdit: (() -> Unit)? = null
    private var refreshing = false
    private var destroyed = false
    private val changeToken = editor.addCancellationListener { ThreadPools.postOnMain { refreshControls() } }

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val back = label(dependencies.backString).apply {
            id = R.id.glb_material_back
            setOnClickListener { dependencies.navigateBack() }
        }
        column.addView(back)
        column.addView(slotList)
        column.addView(label(R.string.glb_material_strength))
        column.addView(strength)
        column.addView(colorButton)
        column.addView(reflection)
        column.addView(reflectionImage)
        column.addView(reflectionCrop)
        column.addView(cubicMapping)
        column.addView(resetButton)
        addView(ScrollView(context).apply { addView(column) })

        strength.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val value = strength.progress / STRENGTH_STEPS.toFloat()
                edit { MaterialEditorSession.materialState(it).copy(highlightStrength = value) }
            }
        })
        colorButton.setOnClickListener {
            val current = firstState()?.highlightColor ?: DEFAULT_COLOR
            dependencies.chooseColor(current) { color ->
                edit { MaterialEditorSession.materialState(it).copy(highlightColor = color) }
            }
        }
        reflection.setOnCheckedChangeListener { _, checked ->
            if (refreshing) return@setOnCheckedChangeListener
            edit { state ->
                val base = if (checked) MaterialEditorSession.materialState(state) else state
                val current = base.reflection ?: MaterialEditorSession.defaultReflection()
                base.copy(reflection = current.copy(enabled = checked))
            }
        }
        cubicMapping.setOnCheckedChangeListener { _, checked ->
            if (refreshing) return@setOnCheckedChangeListener
            val mapping = if (checked) ReflectionMapping.CUBIC else ReflectionMapping.SPHERICAL
            edit { state ->
                val current = state.reflection ?: MaterialEditorSession.defaultReflection()
                state.copy(reflection = current.copy(mapping = mapping))
            }
        }
        reflectionImage.setOnClickListener { pickReflectionImage() }
        reflectionCrop.setOnClickListener { cropReflectionImage() }
        resetButton.setOnClickListener { edit { null } }

        editor.subscribeSlots { slots ->
            editorSession = MaterialEditorSession(editor, workspace.undoManage, slots)
            showSlots(slots)
        }
    }

    private fun label(text: Int) = TextView(context).apply {
        setText(text)
        val padding = (8 * AppUtils.getDensity()).toInt()
        setPadding(padding, padding, padding, padding)
    }

    private fun showSlots(slots: List<EditableMaterialSlot>) {
        slotList.removeAllViews()
        slots.forEach { slot ->
            // Slots the model cannot light are listed but not edited.
            slotList.addView(TextView(context).apply {
                text = slot.displayName
                alpha = if (slot.supportedLit) 1f else 0.4f
            })
        }
        refreshControls()
    }

    /** The override the controls show: that of the first editable slot. */
    private fun firstState(): MaterialOverrideSnapshot? {
        if (!::editorSession.isInitialized) return null
        val key = editorSession.editableSlots().firstOrNull() ?: return null
        return editorSession.currentState(key)
    }

    private fun refreshControls() {
        val state = firstState()
        refreshing = true
        strength.progress = ((state?.highlightStrength ?: 0f) * STRENGTH_STEPS).toInt()
        reflection.isChecked = state?.reflection?.enabled == true
        cubicMapping.isChecked = state?.reflection?.mapping == ReflectionMapping.CUBIC
        reflectionCrop.visibility = if (state?.reflection?.resId != null) View.VISIBLE else View.GONE
        refreshing = false
    }

    private fun edit(
        onDone: (MaterialEditorSession.ConfirmedEditResult) -> Unit = {},
        change: (MaterialOverrideSnapshot) -> MaterialOverrideSnapshot?,
    ) {
        if (!::editorSession.isInitialized) return
        val identity = editor.currentIdentity()
        cancelEdit = editorSession.beginEdit(
            change = change,
            isValidTarget = { !destroyed },
            isTargetCurrent = { it == identity && editor.isCurrent(it) },
        ) { result ->
            cancelEdit = null
            when (result) {
                MaterialEditorSession.ConfirmedEditResult.BUSY -> dependencies.showToast(R.string.glb_material_busy)
                MaterialEditorSession.ConfirmedEditResult.REJECTED -> dependencies.showToast(R.string.glb_material_render_failed)
                else -> {}
            }
            refreshControls()
            onDone(result)
        }
    }

    private fun pickReflectionImage() {
        dependencies.pickMedia { resource, temporary, cancelled ->
            if (cancelled || resource == null) return@pickMedia
            edit(onDone = { result ->
                // A resource made for this pick goes again when the edit did not keep it.
                if (temporary && result != MaterialEditorSession.ConfirmedEditResult.APPLIED) {
                    dependencies.discardTemporaryResource(resource)
                }
            }) { state ->
                val current = state.reflection ?: MaterialEditorSession.defaultReflection()
                // The crop is kept only when the same image is chosen again.
                MaterialEditorSession.materialState(state).copy(
                    reflection = current.copy(
                        enabled = true,
                        resId = resource.id,
                        cropInfo = if (current.resId == resource.id) current.cropInfo else null,
                    ),
                )
            }
        }
    }

    private fun cropReflectionImage() {
        val current = firstState()?.reflection ?: return
        val resId = current.resId ?: return
        val resource = dependencies.findResource(resId) ?: return
        dependencies.cropMedia(resource, current.cropInfo ?: CropInfo()) { crop ->
            if (crop == null) return@cropMedia
            edit { state ->
                val reflection = state.reflection ?: return@edit state
                // Only the image the crop was made on takes it.
                if (reflection.resId != resId) state else state.copy(reflection = reflection.copy(cropInfo = crop))
            }
        }
    }

    override fun setActive(initAdd: Boolean) {
        // The stage is switched on while the panel is open; onDestroy puts back what it was.
        if (initAdd && savedStage == null) {
            savedStage = dependencies.isStageEnabled()
            dependencies.setStageEnabled(true)
        }
    }

    override fun onDestroy() {
        if (destroyed) return
        destroyed = true
        cancelEdit?.invoke()
        cancelEdit = null
        editor.releaseToken(changeToken)
        savedStage?.let { dependencies.setStageEnabled(it) }
        savedStage = null
        super.onDestroy()
    }

    data class Dependencies(
        val chooseColor: (Int, (Int) -> Unit) -> Unit,
        /** Hands on the picked resource, whether it was made just for this pick, and whether the pick was cancelled. */
        val pickMedia: ((ResourceHolder?, Boolean, Boolean) -> Unit) -> Unit,
        val cropMedia: (ResourceHolder?, CropInfo, (CropInfo?) -> Unit) -> Unit,
        val showToast: (Int) -> Unit,
        val findResource: (Long) -> ResourceHolder?,
        val discardTemporaryResource: (ResourceHolder?) -> Unit,
        val isStageEnabled: () -> Boolean,
        val setStageEnabled: (Boolean) -> Unit,
        val navigateBack: () -> Unit,
        val backString: Int,
        val moveStage: ((Float, Float) -> Unit)? = null,
    ) {
        /** Builds the dependencies on the editor's own pickers, crop screen and resources. */
        open class Factory {
            open fun create(
                backend: MaterialEditor,
                workspace: EditorView,
                isStageEnabled: () -> Boolean,
                setStageEnabled: (Boolean) -> Unit,
                moveStage: ((Float, Float) -> Unit)? = null,
            ): Dependencies = Dependencies(
                chooseColor = { initial, callback ->
                    DialogHelper.showColorPicker(workspace.currentActivity, initial, ActionCallback<Int> { callback(it!!) })
                },
                pickMedia = { callback -> pickMedia(workspace, callback) },
                cropMedia = { resource, _, callback ->
                    val drawable = resource?.let { DrawableCreator.createDrawable(it.resource.getUri()) }
                    if (drawable == null) {
                        callback(null)
                    } else {
                        AETemplateUseLauncher.cropImageForResult(
                            workspace.currentActivity, workspace.editMode, false, 0, 0, drawable,
                        ) { crop -> callback(crop) }
                    }
                },
                showToast = { text -> ToastUtils.showShortToast(workspace.currentActivity, text) },
                findResource = { id -> backend.findResource(id) },
                discardTemporaryResource = { resource -> resource?.let { workspace.resourceManage.tryRemoveResource(it) } },
                isStageEnabled = isStageEnabled,
                setStageEnabled = setStageEnabled,
                navigateBack = { workspace.rootViewStack.pop() },
                backString = R.string.back,
                moveStage = moveStage,
            )

            private fun pickMedia(workspace: EditorView, callback: (ResourceHolder?, Boolean, Boolean) -> Unit) {
                workspace.setPanelVisible(true, object : PicListCallback {
                    override fun onError(ex: Exception) {
                        callback(null, false, true)
                    }

                    override fun onPicsLoaded(picList: List<ItemIsStringOrVideo>) {
                        if (picList.isEmpty()) {
                            callback(null, false, true)
                            return
                        }
                        // The resource is built off the main thread and handed on back on it.
                        ThreadPools.submitNonNetwork {
                            val resource = workspace.resourceManage.createFromItems(picList)
                            ThreadPools.postOnMain { callback(resource, true, false) }
                        }
                    }
                })
            }
        }

        companion object {
            val instance: Factory = Factory()

            fun create(
                backend: MaterialEditor,
                workspace: EditorView,
                isStageEnabled: () -> Boolean,
                setStageEnabled: (Boolean) -> Unit,
                moveStage: ((Float, Float) -> Unit)? = null,
            ): Dependencies = instance.create(backend, workspace, isStageEnabled, setStageEnabled, moveStage)
        }
    }

    companion object {
        private const val STRENGTH_STEPS = 100
        private const val DEFAULT_COLOR = -0x1
    }
}
