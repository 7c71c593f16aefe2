/*
 * Applies one AI-requested material edit to a GLB model, from the main thread. It first records
 * the model state, identity and variant index. Each later asynchronous step, including slot
 * discovery, the task's validity check and the timeout, compares against that baseline through
 * isStillValid and ends as STALE_CONTEXT if anything has changed. Matching slots and an optional
 * reflection resource are chosen, then a MaterialEditTask runs applyEdit on each slot's override.
 * A local completion guard reports exactly one result, cancels the 30-second timeout and stops any
 * running task.
 */
package layout.aftereffects.ai

import android.os.Handler
import android.os.Looper
import glb.EditorModel
import app.glb.GlbMaterialEditorBackend
import app.glb.GlbMaterialSlot
import glb.MaterialOverride
import app.glb.ModelIdentity
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.airbnb.lottie.persist.Pure3DModelState
import com.elrirel.utils.undos.MyUndoManager
import layout.ae.ui.pure3d.MaterialEditTask
import layout.ae.ui.pure3d.MaterialEditorSession

internal object GlbMaterialEditExecutor {
    /**
     * Returns a cancel function that reports STALE_CONTEXT if the edit is still pending. The
     * complete callback receives at most one result, either synchronously for early rejections or
     * later from the task or the timeout.
     */
    fun execute(
        intent: AiGlbMaterialIntent,
        model: EditorModel,
        history: MyUndoManager,
        alive: () -> Boolean,
        complete: (AiEditResult) -> Unit,
    ): () -> Unit {
        // The handler, the finished flag and cancelCurrent are shared without locking, so every
        // path has to run on the main looper.
        check(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
        // Rejected before any snapshot is taken, because applyEdit raises an error for Invalid.
        if (intent.edit == AiGlbMaterialIntent.Edit.Invalid) {
            complete(AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "glb_material_value"))
            return {}
        }
        val handler = Handler(Looper.getMainLooper())
        // This baseline stays fixed for the whole edit; isStillValid compares state by reference
        // and the variant by value.
        val originalPart = model.captureSnapshot()
        val originalState = model.getModelState()
        val originalVariant = model.getVariantIndex()
        var finished = false
        var cancelCurrent: (() -> Unit)? = null
        val staleResult = AiEditResult(AiEditStatus.STALE_CONTEXT, "glb_material_target")
        // lateinit is needed because the guard below removes the timeout while the timeout in turn
        // calls the guard.
        lateinit var timeout: Runnable
        // Inside execute, plain complete(...) calls resolve to this guard, while complete.invoke
        // reaches the caller's callback; a second call returns at once.
        fun complete(result: AiEditResult) {
            if (finished) return
            finished = true
            handler.removeCallbacks(timeout)
            // Stops a task that is still running when completion comes from the timeout or the
            // returned cancel function.
            cancelCurrent?.invoke()
            cancelCurrent = null
            complete.invoke(result)
        }
        // finished is still false here, because completing removes this callback, so the outcome
        // depends only on whether the context drifted: FAILED if it is unchanged, stale if it
        // changed.
        timeout = Runnable {
            val currentState = isStillValid(
                finished = finished,
                alive = alive,
                model = model,
                originalState = originalState,
                originalPart = originalPart,
                intent = intent,
                originalVariant = originalVariant,
            )
            complete(if (currentState) AiEditResult(AiEditStatus.FAILED, "glb_material_timeout") else staleResult)
        }
        // Checked before the timeout is posted, so an immediately stale context never leaves a
        // pending callback.
        if (!isStillValid(finished, alive, model, originalState, originalPart, intent, originalVariant)) {
            complete(staleResult)
            return {}
        }
        handler.postDelayed(timeout, 30_000L)
        // Slot discovery may finish later, so the context and the finished flag are checked again
        // on arrival.
        model.collectMaterialSlots { discoveredSlots ->
            if (!isStillValid(finished, alive, model, originalState, originalPart, intent, originalVariant)) {
                complete(staleResult)
                return@collectMaterialSlots
            }
            val slots = filterSlots(intent.slot, discoveredSlots, originalVariant)
            // Example: Index(node = 2, material = null) on a node with three primitives gives
            // three slots, so the user is asked to pick one; only All may edit several slots.
            // Current with a negative variant keeps every slot and falls into the same branch when
            // there is more than one.
            if (slots.isEmpty() || intent.slot != AiGlbMaterialIntent.Slot.All && slots.size > 1) {
                val clarificationKey =
                    if (slots.isEmpty()) {
                        "glb_material_no_slot"
                    } else {
                        "glb_material_select_slot"
                    }
                complete(AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, clarificationKey))
                return@collectMaterialSlots
            }
            val resourceSnapshot = model.getEditorView().getComposition().captureSnapshot()
            val selectedResource = when (val mediaEdit = intent.edit) {
                is AiGlbMaterialIntent.Edit.ReflectionMedia -> {
                    // A candidate must match the name exactly, be writable, and be either a
                    // special type or have resource type 2.
                    val matches =
                        resourceSnapshot.resourcesSorted.filter { resource ->
                            resource.name == mediaEdit.name &&
                                !resource.isReadOnly &&
                                (
                                    resource.isSpecialType ||
                                        resource.resource.type == 2
                                )
                        }
                    // Both no match and several same-named matches end in a clarification and skip
                    // the edit.
                    matches.singleOrNull() ?: run {
                        complete(AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "glb_material_resource"))
                        return@collectMaterialSlots
                    }
                }

                else -> null
            }
            // Copies entity and material names from the model part when one is found, otherwise
            // the discovered slot is kept unchanged.
            val bindings =
                slots.map { slot ->
                    val part = model.findMaterialPart(slot.entityIndex, slot.primitiveIndex)
                    part?.let {
                        slot.copy(entityName = it.entityName, materialName = it.materialName)
                    } ?: slot
                }
            val backend =
                GlbMaterialEditorBackend(
                    model = model,
                    editBindings = bindings,
                    useOriginalEntityIndices = true,
                )
            // bindings.first() cannot fail, because the clarification check above guarantees at
            // least one slot.
            val cancelTask =
                MaterialEditTask(
                    model = model,
                    historyManager = history,
                    currentPartIndex = bindings.first().entityIndex,
                    allParts = bindings,
                    editorBackend = backend,
                ).start(
                    doWork = {
                        applyEdit(intent.edit, it, selectedResource?.id)
                    },
                    isTaskValid = {
                        isStillValid(finished, alive, model, originalState, originalPart, intent, originalVariant) &&
                            (
                                selectedResource == null ||
                                    model.getEditorView().getComposition().captureSnapshot()
                                        .findResourceById(selectedResource.id) === selectedResource &&
                                    !selectedResource.isReadOnly
                            )
                    },
                    onComplete = { outcome ->
                        complete(
                            when (outcome) {
                                MaterialEditorSession.ConfirmedEditResult.APPLIED -> AiEditResult(AiEditStatus.APPLIED)
                                MaterialEditorSession.ConfirmedEditResult.NO_CHANGE -> AiEditResult(AiEditStatus.NO_CHANGE)
                                MaterialEditorSession.ConfirmedEditResult.BUSY ->
                                    AiEditResult(
                                        AiEditStatus.CONFLICT,
                                        "glb_material_busy",
                                    )
                                MaterialEditorSession.ConfirmedEditResult.REJECTED ->
                                    AiEditResult(
                                        AiEditStatus.FAILED,
                                        "glb_material_render_failed",
                                    )
                                // A canceled task is reported the same way as a context change.
                                MaterialEditorSession.ConfirmedEditResult.CANCELED -> staleResult
                            },
                        )
                    },
                )
            // Keep the cancel hook only while the edit is still pending.
            if (!finished) {
                cancelCurrent = cancelTask
            }
        }
        // After completion this call does nothing, because the guard has already set finished.
        return { complete(staleResult) }
    }

    /**
     * finished is passed as a value, so callers read its current state each time they call. The
     * variant only matters for the Current slot; All and Index edits survive a variant switch.
     */
    private fun isStillValid(
        finished: Boolean,
        alive: () -> Boolean,
        model: EditorModel,
        originalState: Pure3DModelState,
        originalPart: ModelIdentity,
        intent: AiGlbMaterialIntent,
        originalVariant: Int,
    ): Boolean =
        !finished &&
            alive() &&
            model.getModelState() === originalState &&
            model.matchesIdentity(originalPart) &&
            (intent.slot != AiGlbMaterialIntent.Slot.Current || originalVariant == model.getVariantIndex())

    private fun filterSlots(
        target: AiGlbMaterialIntent.Slot,
        slots: List<GlbMaterialSlot>,
        originalVariant: Int,
    ): List<GlbMaterialSlot> =
        when (target) {
            AiGlbMaterialIntent.Slot.Current ->
                slots.filter { originalVariant < 0 || it.entityIndex == originalVariant }
            AiGlbMaterialIntent.Slot.All -> slots
            is AiGlbMaterialIntent.Slot.Index ->
                slots.filter { slot ->
                    (target.node == null || slot.entityIndex == target.node - 1) &&
                        (target.material == null || slot.primitiveIndex == target.material - 1)
                }
        }

    /**
     * Returns the new override for one slot, or null for Reset. Strength, Color, CustomHighlight,
     * enabled Reflection and ReflectionMedia build on MaterialEditorSession.materialState(state);
     * ModelOriginal, Mapping, RemoveMedia and disabled Reflection copy state directly.
     */
    private fun applyEdit(edit: AiGlbMaterialIntent.Edit, state: MaterialOverride, resourceId: Long?): MaterialOverride? =
        when (edit) {
            is AiGlbMaterialIntent.Edit.Strength -> MaterialEditorSession.materialState(state).copy(highlightStrength = edit.value)
            is AiGlbMaterialIntent.Edit.Color -> MaterialEditorSession.materialState(state).copy(highlightColor = edit.argb)
            // Sets highlightStrength to null and leaves every other field as it was.
            AiGlbMaterialIntent.Edit.ModelOriginal -> state.copy(highlightStrength = null)
            AiGlbMaterialIntent.Edit.CustomHighlight -> MaterialEditorSession.materialState(state)
            is AiGlbMaterialIntent.Edit.Reflection -> {
                val base = if (edit.enabled) MaterialEditorSession.materialState(state) else state
                // A missing reflection is replaced by the session default before the enabled flag
                // is set.
                val reflection = base.reflection ?: MaterialEditorSession.defaultReflection()
                base.copy(reflection = reflection.copy(enabled = edit.enabled))
            }
            is AiGlbMaterialIntent.Edit.Mapping -> {
                // Only the texture mapping changes; the enabled flag and the media stay as they
                // were.
                val base = state.reflection ?: MaterialEditorSession.defaultReflection()
                state.copy(
                    reflection =
                        base.copy(
                            textureMapping =
                                if (edit.cubic) {
                                    ReflectionMapping.CUBIC
                                } else {
                                    ReflectionMapping.SPHERICAL
                                },
                        ),
                )
            }
            is AiGlbMaterialIntent.Edit.ReflectionMedia -> {
                val base = state.reflection ?: MaterialEditorSession.defaultReflection()
                // The crop survives only when the same resource is chosen again: resId 5 to 5
                // keeps it, 5 to 7 drops it.
                val crop = base.cropRectInNormalizeOriginalImage
                MaterialEditorSession.materialState(state).copy(
                    reflection =
                        base.copy(
                            enabled = true,
                            resId = checkNotNull(resourceId),
                            cropRectInNormalizeOriginalImage =
                                if (base.resId == resourceId) crop else null,
                        ),
                )
            }
            // A model without a reflection stays without one; otherwise only the media and its
            // crop are cleared.
            AiGlbMaterialIntent.Edit.RemoveMedia ->
                state.copy(
                    reflection = state.reflection?.copy(resId = null, cropRectInNormalizeOriginalImage = null),
                )
            AiGlbMaterialIntent.Edit.Reset -> null
            // execute rejects Invalid at entry, so this branch is reached only when applyEdit is
            // called another way.
            AiGlbMaterialIntent.Edit.Invalid -> error("Invalid GLB material edit")
        }
}
