/*
 * Adapts a GlbModel to the MaterialEditor contract by translating between GLB part records (entity
 * and primitive index, highlight, reflection with an integer mapping mode) and the neutral slot,
 * snapshot and attempt types. Slot keys of any other type are skipped or yield null, false or
 * zero. Identity is read from a fresh model snapshot, and tryCommit, isCurrent and observed
 * results are checked or stamped against it. applyReplacements records prior snapshots, writes the
 * new part states, then re-reads the stored parts to build attempts. Reflection mapping uses mode
 * 1 for CUBIC and 0 for anything else in both directions.
 */
package app.glb


import com.airbnb.lottie.model.pure3d.GlbModel
import com.airbnb.lottie.model.pure3d.GlbMaterialSlotKey
import com.airbnb.lottie.model.pure3d.MaterialEditOutcome
import com.airbnb.lottie.model.pure3d.MaterialSlotKey
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.airbnb.lottie.model.pure3d.GlbMaterialOverrideOutcome
import com.airbnb.lottie.persist.GlbMaterialPartState
import com.airbnb.lottie.persist.GlbReflectionState
import app.render.copyCropInfo
import callback.ResultCallback
import ae.melvinor.ResourceHolder
import com.airbnb.lottie.model.SubscriptionHandle

/**
 * GLB backend for the neutral [MaterialEditor] contract: a typed view over the
 * material slots of a [GlbModel], with the slot list captured at construction.
 */
class GlbMaterialEditorBackend(
    private val model: GlbModel,
    slots: List<GlbMaterialSlot>,
    private val displaySlotsOverride: List<EditableMaterialSlot>? = null,
    private val loadAllSlotsOverride: (((List<EditableMaterialSlot>) -> Unit) -> Unit)? = null,
    private val reportInactiveAttempts: Boolean = false
) : MaterialEditor {

    /**
     * Adapts a no-argument callback to ResultCallback and ignores both the previous and current
     * model passed to it.
     */
    private class Observer(
        private val observer: () -> Unit
    ) : ResultCallback<GlbModel, GlbModel> {

        override fun onResult(
            previous: GlbModel,
            current: GlbModel
        ) {
            observer()
        }
    }

    /**
     * Holds the value produced by the owner factory in registerOwner, which casts the cached
     * result back to this type and returns its value.
     */
    class GlbCoordinator(val value: Any)

    /**
     * Keyed by entity and primitive index, so when two slots share both indices associateBy keeps
     * the later one. The map is built once and supplies slot names to toPartState.
     */
    private val slotsByKey: Map<GlbMaterialSlotKey, GlbMaterialSlot> =
        slots.associateBy { GlbMaterialSlotKey(it.entityIndex, it.primitiveIndex) }

    /**
     * Provider is always "glb"; generation and token come from a new snapshot on every call, so
     * two calls can differ if the model changed in between.
     */
    override fun currentIdentity(): MaterialAssetIdentity {
        val identity = model.captureSnapshot()
        return MaterialAssetIdentity(
            provider = "glb",
            generation = identity.generation,
            token = identity.token
        )
    }

    /**
     * Delivers once and synchronously: the override list if one was given, otherwise the slots
     * captured at construction in the map's insertion order.
     */
    override fun subscribeSlots(callback: (List<EditableMaterialSlot>) -> Unit) {
        callback(displaySlotsOverride ?: slotsByKey.values.map(::toSlotInfo))
    }

    /**
     * Loads all scene slots, through [loadAllSlotsOverride] when one was given.
     */
    override fun unsubscribeSlots(callback: (List<EditableMaterialSlot>) -> Unit) {
        val explicitLoad = loadAllSlotsOverride
        if (explicitLoad != null) {
            explicitLoad(callback)
            return
        }
        // Without an override the model's own slot enumeration is used, with each slot mapped
        // through toSlotInfo.
        model.collectMaterialSlots { slots ->
            callback(slots.map(::toSlotInfo))
        }
    }

    override fun getOverride(key: MaterialSlotKey): MaterialOverrideSnapshot? {
        // Non-GLB keys have no override; a stored part in its default state also yields null
        // through toPartOverride.
        val glbKey = key as? GlbMaterialSlotKey ?: return null
        val part = model.findMaterialPart(glbKey.entityIndex, glbKey.primitiveIndex)
        return part?.let(::toPartOverride)
    }

    override fun findResource(id: Long): ResourceHolder? =
        model.findResolvedResource(id)

    override fun slotVersion(key: MaterialSlotKey): Long {
        val glbKey = key as? GlbMaterialSlotKey ?: return 0L
        // Scans the current part snapshot for the first record matching both indices; a missing
        // record and a non-GLB key both give revision 0, so callers cannot tell them apart.
        return model
            .snapshotMaterialParts()
            .firstOrNull {
                it.state.entityIndex == glbKey.entityIndex &&
                    it.state.primitiveIndex == glbKey.primitiveIndex
            }
            ?.editRevision ?: 0L
    }

    /**
     * Passes only when all three checks hold: the attempt's identity is current, its resultEpoch
     * equals the token of a fresh identity (a non-Long token gives null and fails), and the model
     * accepts the converted part attempt. A non-GLB key fails before any identity is read.
     */
    override fun tryCommit(attempt: MaterialEditAttempt): Boolean {
        val partAttempt = toPartAttempt(attempt) ?: return false
        val identity = currentIdentity()
        return isCurrent(attempt.assetIdentity) &&
            attempt.resultEpoch == identity.token as? Long &&
            model.isAttemptCurrent(partAttempt)
    }

    override fun isCurrent(identity: MaterialAssetIdentity): Boolean {
        if (identity.provider != "glb") {
            return false
        }
        val generation = identity.generation
        // Tokens are compared only as Long, and any other token type counts as stale. Example:
        // generation 3 with token 7L is checked as GlbModelVersion(3, 7).
        val token = identity.token as? Long ?: return false
        return model.isCurrentVersion(GlbModelVersion(generation, token))
    }

    override fun addCancellationListener(observer: () -> Unit): Any =
        model.materialChanges.a(Observer(observer))

    override fun retainToken(token: Any?) {
        model.removeObserver(token)
    }

    override fun releaseToken(token: Any?) {
        // Tokens that are not handles from addCancellationListener are ignored.
        val listener = token as? SubscriptionHandle ?: return
        listener.dispose()
    }

    /**
     * The owner factory is invoked inside the lambda, so it runs only when the model calls that
     * factory.
     */
    override fun registerOwner(owner: () -> Any): Any =
        (model.getOrCreateCached { GlbCoordinator(owner()) } as GlbCoordinator).value

    override fun applyReplacements(
        replacements: LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>
    ): MaterialMutation {
        // Non-GLB keys are dropped. A null snapshot becomes a part state with no highlight or
        // reflection that still carries the slot's entity and material names when the slot was
        // captured.
        val glbReplacements = replacements.mapNotNull { (key, snapshot) ->
            val glbKey = key as? GlbMaterialSlotKey ?: return@mapNotNull null
            glbKey to toPartState(snapshot, glbKey, slotsByKey[glbKey])
        }

        // The values before the replacement, in the caller's key order and for GLB keys only; a
        // slot with no stored part, or one in its default state, maps to null.
        val previous = LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>()
        replacements.keys.forEach { key ->
            val glbKey = key as? GlbMaterialSlotKey ?: return@forEach
            // Read before replaceMaterialParts so that this map holds the values from before the
            // write.
            previous[key] = model.findMaterialPart(glbKey.entityIndex, glbKey.primitiveIndex)
                ?.let(::toPartOverride)
        }
        model.replaceMaterialParts(glbReplacements.map { it.second })

        // Re-read after the write so that each attempt carries the stored record's revision as it
        // stands after replacement.
        val byKey = model.snapshotMaterialParts().associateBy {
            GlbMaterialSlotKey(it.state.entityIndex, it.state.primitiveIndex)
        }
        val attempts = LinkedHashMap<MaterialSlotKey, MaterialEditAttempt>()
        replacements.keys.forEach { key ->
            val glbKey = key as? GlbMaterialSlotKey ?: return@forEach
            // A key with no stored part after the write gets no attempt, whatever was requested.
            val stored = byKey[glbKey] ?: return@forEach
            val storedSnapshot = toPartOverride(stored.state)
            // A fresh identity is read for each key, after the write.
            val storedAttempt = toEditAttempt(stored, currentIdentity())
            val requestedSnapshot = replacements[key]
            // The slot is active when either the stored or the requested snapshot has a highlight;
            // a null snapshot makes the safe call yield null, which counts as false.
            val activeAttempt = storedSnapshot?.hasHighlight() == true ||
                requestedSnapshot?.hasHighlight() == true
            // Attempts that are inactive both stored and requested are only reported on request.
            if (reportInactiveAttempts || activeAttempt) {
                attempts[key] = storedAttempt
            }
        }
        return MaterialMutation(previous, attempts)
    }

    /**
     * Each model result is converted with an identity read when it is delivered, not when the
     * observer was registered.
     */
    override fun observeEvents(observer: (MaterialEditResult) -> Unit): Any =
        model.addObserver { result ->
            observer(result.toEditResult(currentIdentity()))
        }

    fun GlbMaterialOverrideResult.toEditResult(identity: MaterialAssetIdentity): MaterialEditResult {
        // A result without an attempt keeps a null attempt.
        val editAttempt = attempt?.let { toMaterialEditAttempt(it, identity) }
        val editOutcome = when (outcome) {
            GlbMaterialOverrideOutcome.SUCCESS -> MaterialEditOutcome.SUCCESS
            GlbMaterialOverrideOutcome.FAILURE -> MaterialEditOutcome.FAILURE
            GlbMaterialOverrideOutcome.CANCELED -> MaterialEditOutcome.CANCELED
        }
        return MaterialEditResult(
            attempt = editAttempt,
            outcome = editOutcome,
            reflectionMediaReady = reflectionMediaReady
        )
    }

    fun toPartOverride(state: GlbMaterialPartState): MaterialOverrideSnapshot? {
        // A default state maps to null, so callers see no override rather than an empty one.
        if (state.isDefault()) {
            return null
        }
        val reflection = state.reflection
        return MaterialOverrideSnapshot(
            state.highlightStrength,
            state.highlightColor,
            reflection?.let {
                // Crop info is copied through copyCropInfo. Mode 1 reads as CUBIC and any other
                // mode as SPHERICAL, so mode 2 reads back as SPHERICAL and toPartState later
                // writes it as 0.
                MaterialReflectionSnapshot(
                    it.enabled,
                    it.resId,
                    it.cropInfo?.let(::copyCropInfo),
                    if (it.mappingMode == 1) ReflectionMapping.CUBIC else ReflectionMapping.SPHERICAL
                )
            }
        )
    }

    fun toEditAttempt(record: GlbMaterialPartRecord, identity: MaterialAssetIdentity): MaterialEditAttempt {
        val key = GlbMaterialSlotKey(record.state.entityIndex, record.state.primitiveIndex)
        // The epoch is the identity token itself, which tryCommit later compares with the token of
        // a fresh identity.
        val resultEpoch = identity.token as Long
        val editRevision = record.editRevision
        // Built without crop, matching the snapshot that toMaterialEditAttempt rebuilds from a
        // part attempt.
        val snapshot = toAttemptSnapshot(record.state)
        return MaterialEditAttempt(identity, resultEpoch, key, editRevision, snapshot)
    }

    /** Attempt snapshots carry the reflection without its crop. */
    fun toAttemptSnapshot(state: GlbMaterialPartState): MaterialOverrideSnapshot? =
        toPartOverride(state)?.let { snapshot ->
            snapshot.copy(reflection = snapshot.reflection?.copy(cropInfo = null))
        }

    fun toSlotInfo(slot: GlbMaterialSlot): EditableMaterialSlot {
        val key = GlbMaterialSlotKey(slot.entityIndex, slot.primitiveIndex)
        // A blank or missing name falls back to one-based indices: entity 0 with primitive 2 gives
        // "Node 1 / Material 3".
        val label = slot.materialName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Node ${slot.entityIndex + 1} / Material ${slot.primitiveIndex + 1}"
        return EditableMaterialSlot(key, label, slot.supportedLit)
    }

    /**
     * Does for a neutral snapshot what fromPartState does for a stored state. Crop info is not
     * carried, and reflectionEnabled is false whenever there is no reflection.
     */
    fun toPartAttempt(attempt: MaterialEditAttempt): GlbMaterialOverrideAttempt? {
        val glbKey = attempt.key as? GlbMaterialSlotKey ?: return null
        val reflection = attempt.snapshot?.reflection
        return GlbMaterialOverrideAttempt(
            entityIndex = glbKey.entityIndex,
            primitiveIndex = glbKey.primitiveIndex,
            editRevision = attempt.editRevision,
            highlightStrength = attempt.snapshot?.highlightStrength,
            highlightColor = attempt.snapshot?.highlightColor,
            reflectionPresent = reflection != null,
            reflectionEnabled = reflection != null && reflection.enabled,
            reflectionResourceId = reflection?.resId,
            reflectionMappingMode = if (reflection?.mapping == ReflectionMapping.CUBIC) 1 else 0
        )
    }

    fun toPartState(
        snapshot: MaterialOverrideSnapshot?,
        key: GlbMaterialSlotKey,
        slot: GlbMaterialSlot?
    ): GlbMaterialPartState {
        val reflection = snapshot?.reflection
        return GlbMaterialPartState(
            key.entityIndex,
            key.primitiveIndex,
            slot?.entityName,
            slot?.materialName,
            snapshot?.highlightStrength,
            snapshot?.highlightColor,
            reflection?.let {
                GlbReflectionState(
                    it.enabled,
                    it.resId,
                    it.cropInfo?.let(::copyCropInfo),
                    if (it.mapping == ReflectionMapping.CUBIC) 1 else 0
                )
            }
        )
    }

    fun toMaterialEditAttempt(
        attempt: GlbMaterialOverrideAttempt,
        identity: MaterialAssetIdentity
    ): MaterialEditAttempt {
        val resultEpoch = identity.token as Long
        val key = GlbMaterialSlotKey(attempt.entityIndex, attempt.primitiveIndex)
        val reflection = if (attempt.reflectionPresent) {
            GlbReflectionState(
                attempt.reflectionEnabled,
                attempt.reflectionResourceId,
                null,
                attempt.reflectionMappingMode
            )
        } else {
            null
        }
        // Rebuilds the snapshot through a temporary part state with no names, so an attempt whose
        // state counts as default yields a null snapshot, and any reflection in it has no crop.
        val snapshot = toPartOverride(
            GlbMaterialPartState(
                entityIndex = attempt.entityIndex,
                primitiveIndex = attempt.primitiveIndex,
                highlightStrength = attempt.highlightStrength,
                highlightColor = attempt.highlightColor,
                reflection = reflection
            )
        )
        return MaterialEditAttempt(identity, resultEpoch, key, attempt.editRevision, snapshot)
    }
}
