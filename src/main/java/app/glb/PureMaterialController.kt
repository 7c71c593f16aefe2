/*
 * Keeps per-part material overrides of a Pure3DMeshModel editable through MaterialEditor and
 * tracks which reflection resources those overrides reference. Edits made through
 * applyReplacements or removeOverride change the stored state and per-part revisions in
 * slotEpochs, then rebuild visibleIds, trim or fetch resource holders and notify listeners. An
 * edit attempt is stamped with generation, epoch, revision and snapshot, and is confirmed only
 * while all four still match. reset bumps generation and cancelAllEdits bumps epoch, so both make
 * older attempts stale. Shared state is guarded by lock, while observer callbacks and
 * resource-manager lookups run after the lock is released.
 */
package app.glb

import ae.melvinor.ResourceHolder
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.ModelPart
import com.airbnb.lottie.model.pure3d.MaterialEditCancellationScope
import com.airbnb.lottie.model.pure3d.MaterialEditOutcome
import com.airbnb.lottie.model.pure3d.MaterialSlotKey
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.airbnb.lottie.persist.PureMaterialOverrideState
import com.airbnb.lottie.persist.PureMaterialReflectionState
import callback.ResultCallback
import java.util.Collections

class PureMaterialController internal constructor(
    private val model: Pure3DMeshModel,
) : MaterialEditor {
    /**
     * Captures generation, epoch and a copy of the edit observers under the lock, so delivery can
     * run unlocked and each observer can be rechecked against the values seen at capture.
     */
    private data class ResultDispatch(
        val generation: Long,
        val resultEpoch: Long,
        val observers: Map<Any, (MaterialEditResult) -> Unit>,
    )

    private val lock = Any()
    private var active = false
    /**
     * Raised only by reset; it is part of every identity and attempt, so any older identity or
     * attempt fails matchesIdentity after a reset.
     */
    private var generation = 0L
    /**
     * Raised by each cancelAllEdits; attempts created before the rise keep the old value and are
     * rejected by isAttemptValid and cancelEditObservers.
     */
    private var epoch = 0L
    /**
     * Per part id revision: it starts at 0 when first seen and rises by one each time
     * applyReplacements really changes that part's override.
     */
    private val slotEpochs = mutableMapOf<Long, Long>()
    private val editObservers = mutableMapOf<Any, (MaterialEditResult) -> Unit>()
    private val disposeObservers = mutableMapOf<Any, () -> Unit>()
    private val resources = mutableMapOf<Long, ResourceHolder>()
    /**
     * Reflection resource ids referenced by current overrides; rebuildVisibleIds replaces the
     * whole set, and resources is trimmed to it.
     */
    @Volatile
    private var visibleIds: Set<Long> = emptySet()
    private var cachedOwnerToken: Any? = null
    private var currentNode: Any? = null
    /**
     * Starts at Long.MIN_VALUE so the first setNode is accepted whatever its epoch.
     */
    private var nodeEpoch = Long.MIN_VALUE
    /**
     * Null until setNodeCapabilities matches the current node; while a node is set and this is
     * null, buildSlotInfos marks no slot supportedLit.
     */
    private var nodeCapabilities: Map<Long, Boolean>? = null

    /**
     * Any change reported through model.n().C only re-notifies the cancellation listeners; both
     * callback values are ignored.
     */
    private val visibilityObserver = ResultCallback<Boolean, Boolean> { _, _ ->
        notifyDisposeObservers()
    }

    init {
        model.n().C.a(visibilityObserver)
    }

    private fun notifyDisposeObservers() {
        // Listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners without the map changing while it is iterated.
        val callbacks = synchronized(lock) { disposeObservers.values.toList() }
        callbacks.forEach { it() }
    }

    internal fun setNodeCapabilities(
        node: Any,
        nodeEpoch: Long,
        capabilities: Map<Long, Boolean>,
    ) {
        // Accepted only for the node and epoch last set by setNode. The map is copied so later
        // caller changes do not leak in, and listeners fire only when the copy differs in content:
        // sending {7=true} twice notifies once.
        val changed = synchronized(lock) {
            var value = false
            if (currentNode === node && this.nodeEpoch == nodeEpoch) {
                val immutableCapabilities = Collections.unmodifiableMap(LinkedHashMap(capabilities))
                if (nodeCapabilities != immutableCapabilities) {
                    nodeCapabilities = immutableCapabilities
                    value = true
                }
            }
            value
        }
        if (changed) {
            notifyDisposeObservers()
        }
    }

    internal fun setNode(node: Any, nodeEpoch: Long) {
        synchronized(lock) {
            // Older epochs are ignored, and at the same epoch only the node already set is
            // accepted: with node A at epoch 5, setNode(B, 5) and setNode(B, 4) do nothing, while
            // setNode(B, 6) replaces A and drops its capabilities.
            if (nodeEpoch < this.nodeEpoch) return
            if (nodeEpoch == this.nodeEpoch && currentNode !== node) return
            // A new node or epoch invalidates the cached capabilities.
            if (currentNode !== node || this.nodeEpoch != nodeEpoch) {
                currentNode = node
                this.nodeEpoch = nodeEpoch
                nodeCapabilities = null
            }
        }
    }

    /**
     * Clears only when node and epoch still match, so a late clear for an older node cannot remove
     * a newer one; nodeEpoch is kept, so setNode keeps rejecting older epochs.
     */
    internal fun clearNode(node: Any, nodeEpoch: Long) {
        val changed = synchronized(lock) {
            var value = false
            if (currentNode === node && this.nodeEpoch == nodeEpoch) {
                value = currentNode != null || nodeCapabilities != null
                currentNode = null
                nodeCapabilities = null
            }
            value
        }
        if (changed) {
            notifyDisposeObservers()
        }
    }

    /**
     * releaseUnusedResources runs after the lock is released, because its check rejects a held
     * lock and it fetches a holder for every visible id.
     */
    internal fun activate() {
        synchronized(lock) {
            active = true
            rebuildVisibleIds()
        }
        releaseUnusedResources()
    }

    internal fun deactivate() {
        // Cancellation runs first and outside the lock because it calls edit observers; its epoch
        // rise also stales every outstanding attempt.
        cancelAllEditsForAll()
        synchronized(lock) {
            active = false
            releaseAllResources()
        }
    }

    /**
     * Drops every part's override and all revisions so slots restart at 0. Raising generation
     * stales earlier identities and attempts, and clearing the owner token makes the next
     * registerOwner call its factory again.
     */
    internal fun reset() {
        cancelAllEditsForAll()
        val didRemoveMaterials = synchronized(lock) {
            var removed = false
            modelParts().forEach { part ->
                if (part.r0()!!.materialOverrideState != null) {
                    part.r0()!!.materialOverrideState = null
                    removed = true
                }
            }
            slotEpochs.clear()
            generation += 1
            cachedOwnerToken = null
            rebuildVisibleIds()
            releaseAllResources()
            removed
        }
        if (didRemoveMaterials) {
            notifyDisposeObservers()
        }
    }

    internal fun refresh() {
        notifyDisposeObservers()
    }

    /**
     * The attempt is built before the override is cleared, so it carries the old revision and is
     * used to report a key-scoped cancellation. If the part does not exist, the method returns
     * from inside the synchronized block and does nothing.
     */
    internal fun removeOverride(nodeId: Long) {
        var didMutate = false
        val attempts = synchronized(lock) {
            val part = findModelPart(nodeId) ?: return
            val attempt = createAttempt(nodeId).stripSnapshot()
            if (part.r0()!!.materialOverrideState != null) {
                part.r0()!!.materialOverrideState = null
                didMutate = true
            }
            slotEpochs.remove(nodeId)
            if (didMutate) {
                rebuildVisibleIds()
            }
            attempt
        }
        // Resource release, listeners and markChanged run only when an override was actually
        // present.
        if (didMutate) {
            releaseUnusedResources()
            notifyDisposeObservers()
            model.n().markChanged(true)
        }
        cancelEditObservers(attempts)
        // Removed again after the callbacks, because an observer reacting to the cancellation may
        // have re-created the entry through createAttempt or slotVersion.
        synchronized(lock) { slotEpochs.remove(nodeId) }
    }

    private fun rebuildVisibleIds() {
        // Only overrides with a reflection contribute, and its enabled flag is not checked, so a
        // disabled reflection still keeps its resource id visible.
        visibleIds = modelParts().mapNotNull { it.r0()!!.materialOverrideState?.reflection?.resId }.toSet()
    }

    /**
     * Callers hold the lock. The same instance again is a no-op; otherwise the previous holder is
     * removed from model.n() and the new one is added, and null only removes.
     */
    private fun updateResource(id: Long, resolved: ResourceHolder?) {
        val old = resources[id]
        if (old === resolved) return
        old?.removeLayer(model.n())
        resources.remove(id)
        if (resolved != null) {
            resolved.addLayer(model.n())
            resources[id] = resolved
        }
    }

    private fun releaseUnusedResources() {
        check(!Thread.holdsLock(lock)) {
            "Resource-manager lookup must not run while holding PureMaterialController lock"
        }
        val toFetch = synchronized(lock) {
            // When inactive, every holder is dropped and nothing is fetched.
            if (!active) {
                releaseAllResources()
                return
            }
            // Iterates a copy because entries are removed from resources inside the loop.
            resources.toMap().forEach { (id, res) ->
                if (id !in visibleIds) {
                    res.removeLayer(model.n())
                    resources.remove(id)
                }
            }
            visibleIds
        }
        // Each visible id is resolved outside the lock, and each resolveResource call rechecks
        // visibility on its own.
        toFetch.forEach(::resolveResource)
    }

    private fun releaseAllResources() {
        resources.values.toList().forEach { it.removeLayer(model.n()) }
        resources.clear()
    }

    internal fun getAttempts(): List<MaterialEditAttempt> = synchronized(lock) {
        modelParts().map { createAttempt(it.r0()!!.id) }
    }

    /**
     * Returns null when inactive or when the id is not referenced by an override. The set seen
     * before the lookup must equal visibleIds inside the callback, so a holder arriving after an
     * edit is discarded even if its id is still visible: requested with {3}, but now {3, 4}, gives
     * null. A holder is returned only if withResource runs its callback before it returns.
     */
    internal fun resolveResource(resId: Long): ResourceHolder? {
        check(!Thread.holdsLock(lock)) {
            "Resource-manager lookup must not run while holding PureMaterialController lock"
        }
        val requestVisibleIds = synchronized(lock) {
            if (!active || resId !in visibleIds) return null
            visibleIds
        }
        var result: ResourceHolder? = null
        model.n().getComposition().getResourceManager().withResource(resId) { res ->
            synchronized(lock) {
                if (active && resId in visibleIds && requestVisibleIds == visibleIds) {
                    updateResource(resId, res)
                    result = resources[resId]
                }
            }
        }
        return result
    }

    private fun PureMaterialOverrideState?.toSlotOverride(): MaterialOverrideSnapshot? {
        // mappingMode 1 becomes CUBIC and any other value becomes SPHERICAL, so a stored 2 reads
        // back as SPHERICAL and toPersistedState writes it back as 0.
        return this?.let {
            MaterialOverrideSnapshot(
                highlightStrength = it.highlightStrength,
                highlightColor = it.highlightColor,
                reflection = it.reflection?.let { refl ->
                    MaterialReflectionSnapshot(
                        refl.enabled,
                        refl.resId,
                        refl.cropInfo?.deepCopy(),
                        if (refl.mappingMode == 1) ReflectionMapping.CUBIC else ReflectionMapping.SPHERICAL,
                    )
                },
            )
        }
    }

    /**
     * CUBIC is stored as 1 and any other mapping as 0, which inverts toSlotOverride only for
     * stored values 0 and 1.
     */
    private fun MaterialOverrideSnapshot?.toPersistedState(): PureMaterialOverrideState? {
        return this?.let {
            PureMaterialOverrideState(
                highlightStrength = it.highlightStrength,
                highlightColor = it.highlightColor,
                reflection = it.reflection?.let { refl ->
                    PureMaterialReflectionState(
                        refl.enabled,
                        refl.resId,
                        refl.cropInfo?.deepCopy(),
                        if (refl.mapping == ReflectionMapping.CUBIC) 1 else 0,
                    )
                },
            )
        }
    }

    override fun findResource(id: Long): ResourceHolder? {
        return resolveResource(id)
    }

    /**
     * Keys that are not PureMaterialSlotKey, unknown part ids and parts without an override all
     * give null.
     */
    override fun getOverride(key: MaterialSlotKey): MaterialOverrideSnapshot? {
        return synchronized(lock) {
            val partId = (key as? PureMaterialSlotKey)?.partStateId ?: return null
            val part = modelParts().find { it.r0()!!.id == partId } ?: return null
            part.r0()?.materialOverrideState?.toSlotOverride()
        }
    }

    /**
     * Keys that are not PureMaterialSlotKey, or that name no current part, are skipped and appear
     * in neither returned map. A revision rises only when the new override differs from the stored
     * one: revision 3 becomes 4 on a change and stays 3 for an equal override. Attempts are
     * created after the write, so they carry the new revision and snapshot, while beforeOverrides
     * holds the previous values.
     */
    override fun applyReplacements(
        changes: LinkedHashMap<MaterialSlotKey, MaterialOverrideSnapshot?>,
    ): MaterialMutation {
        val beforeOverrides = linkedMapOf<MaterialSlotKey, MaterialOverrideSnapshot?>()
        val attempts = linkedMapOf<MaterialSlotKey, MaterialEditAttempt>()
        var didMutate = false
        synchronized(lock) {
            changes.forEach { (key, override) ->
                val partId = (key as? PureMaterialSlotKey)?.partStateId ?: return@forEach
                val part = modelParts().find { it.r0()!!.id == partId } ?: return@forEach
                val beforeSnapshot = part.r0()!!.materialOverrideState.toSlotOverride()
                val beforeCopy = beforeSnapshot?.deepCopy()
                val afterCopy = override?.deepCopy()
                if (beforeSnapshot != afterCopy) {
                    part.r0()!!.materialOverrideState = afterCopy.toPersistedState()
                    slotEpochs[partId] = slotEpochs.getOrDefault(partId, 0) + 1
                    didMutate = true
                } else {
                    slotEpochs.putIfAbsent(partId, 0)
                }
                beforeOverrides[key] = beforeCopy
                attempts[key] = createAttempt(partId)
            }
            if (didMutate) rebuildVisibleIds()
        }
        // Resource release, listeners and markChanged run unlocked and only if at least one part
        // changed.
        if (didMutate) {
            releaseUnusedResources()
            notifyDisposeObservers()
            model.n().markChanged(true)
        }
        return MaterialMutation(beforeOverrides, attempts)
    }

    internal fun containsResource(resource: ResourceHolder): Boolean = synchronized(lock) {
        resource.id in visibleIds
    }

    /**
     * The factory runs only while no token is cached, so repeated calls return the same object
     * until reset clears it.
     */
    override fun registerOwner(factory: () -> Any): Any = synchronized(lock) {
        cachedOwnerToken ?: factory().also { cachedOwnerToken = it }
    }

    override fun currentIdentity(): MaterialAssetIdentity = synchronized(lock) {
        MaterialAssetIdentity("pure", generation, epoch)
    }

    override fun tryCommit(attempt: MaterialEditAttempt): Boolean = synchronized(lock) {
        isAttemptValid(attempt)
    }

    override fun slotVersion(key: MaterialSlotKey): Long = synchronized(lock) {
        // A non-Pure key gives 0, a part that no longer exists gives Long.MIN_VALUE, and a known
        // part without a recorded revision gives 0.
        val partId = (key as? PureMaterialSlotKey)?.partStateId ?: return@synchronized 0L
        (if (findModelPart(partId) == null) Long.MIN_VALUE else slotEpochs[partId]) ?: 0L
    }

    /**
     * Calls the observer once, synchronously, with the current slots; the observer is not stored.
     */
    override fun subscribeSlots(observer: (List<EditableMaterialSlot>) -> Unit) {
        observer(buildSlotInfos())
    }

    override fun unsubscribeSlots(observer: (List<EditableMaterialSlot>) -> Unit) {
        observer(buildSlotInfos().filter { it.supportedLit })
    }

    /**
     * The first part is named Model and the others take part.n0(). supportedLit needs
     * model.n().C.w() to be true and, while a node is set, a true capability for the part id: with
     * {7=true}, part 7 is supported and part 8 is not. Unseen parts get revision 0.
     */
    private fun buildSlotInfos(): List<EditableMaterialSlot> {
        return synchronized(lock) {
            val supportedByNode = model.n().C.w() == true
            modelParts().mapIndexed { index, part ->
                val id = part.r0()!!.id
                slotEpochs.putIfAbsent(id, 0L)
                val key = PureMaterialSlotKey(id)
                EditableMaterialSlot(
                    key = key,
                    displayName = if (index == 0) "Model" else part.n0(),
                    supportedLit = supportedByNode && (currentNode == null || nodeCapabilities?.get(id) == true),
                )
            }
        }
    }

    /**
     * The returned token identifies the observer for retainToken, which removes it; cancelAllEdits
     * also removes all observers after notifying them.
     */
    override fun observeEvents(observer: (MaterialEditResult) -> Unit): Any = synchronized(lock) {
        Any().also { editObservers[it] = observer }
    }

    /**
     * The returned token is what releaseToken takes to remove this listener.
     */
    override fun addCancellationListener(listener: () -> Unit): Any = synchronized(lock) {
        Any().also { disposeObservers[it] = listener }
    }

    override fun retainToken(token: Any?) {
        if (token == null) return
        synchronized(lock) { editObservers.remove(token) }
    }

    override fun releaseToken(token: Any?) {
        if (token == null) return
        synchronized(lock) { disposeObservers.remove(token) }
    }

    override fun isCurrent(identity: MaterialAssetIdentity): Boolean = synchronized(lock) {
        matchesIdentity(identity)
    }

    /**
     * Matches only provider pure with the current generation and epoch, so any reset or
     * cancelAllEdits since the identity was issued makes it stale.
     */
    private fun matchesIdentity(identity: MaterialAssetIdentity): Boolean {
        return identity.provider == "pure"
            && identity.generation == generation
            && identity.token == epoch
    }

    /**
     * Beyond the identity, the key's part must still exist, its revision must equal editRevision
     * and its current override must equal the snapshot; an attempt made before a change that
     * raised revision 3 to 4 fails.
     */
    private fun isAttemptValid(attempt: MaterialEditAttempt): Boolean {
        if (!matchesIdentity(attempt.assetIdentity) || attempt.resultEpoch != epoch) return false
        val key = attempt.key as? PureMaterialSlotKey ?: return false
        val part = findModelPart(key.partStateId) ?: return false
        return slotEpochs[key.partStateId] == attempt.editRevision
            && part.r0()!!.materialOverrideState.toSlotOverride() == attempt.snapshot
    }

    internal fun succeedAttempt(attempt: MaterialEditAttempt) {
        finishAttempt(attempt, MaterialEditOutcome.SUCCESS)
    }

    internal fun failAttempt(attempt: MaterialEditAttempt) {
        finishAttempt(attempt, MaterialEditOutcome.FAILURE)
    }

    /**
     * Stale attempts are dropped. Each observer is rechecked under the lock right before delivery,
     * so if a callback cancels edits, edits the slot or removes an observer, the affected later
     * observers are skipped. Observers receive the attempt without its snapshot.
     */
    private fun finishAttempt(attempt: MaterialEditAttempt, outcome: MaterialEditOutcome) {
        val dispatch = synchronized(lock) {
            if (!isAttemptValid(attempt)) return
            ResultDispatch(generation, epoch, editObservers.toMap())
        }
        dispatch.observers.forEach { (token, observer) ->
            val delivered = synchronized(lock) {
                generation == dispatch.generation &&
                    epoch == dispatch.resultEpoch &&
                    isAttemptValid(attempt) &&
                    editObservers[token] === observer
            }
            if (delivered) {
                observer(MaterialEditResult(attempt.stripSnapshot(), outcome))
            }
        }
    }

    /**
     * Callers hold the lock and pass ids of parts they just found, so the exception marks a part
     * that has gone. A part without a revision gets 0 here.
     */
    private fun createAttempt(nodeId: Long): MaterialEditAttempt {
        val part = findModelPart(nodeId)
            ?: throw IllegalStateException("Material slot $nodeId is no longer current")
        slotEpochs.putIfAbsent(nodeId, 0L)
        return MaterialEditAttempt(
            assetIdentity = MaterialAssetIdentity("pure", generation, epoch),
            resultEpoch = epoch,
            key = PureMaterialSlotKey(nodeId),
            editRevision = slotEpochs.getValue(nodeId),
            snapshot = part.r0()!!.materialOverrideState.toSlotOverride(),
        )
    }

    /**
     * Unlike finishAttempt, this skips isAttemptValid because it runs right after the slot
     * changed; it checks only identity and epoch, then rechecks each observer before sending a
     * KEY-scoped cancellation.
     */
    private fun cancelEditObservers(attempt: MaterialEditAttempt) {
        val dispatch = synchronized(lock) {
            if (!matchesIdentity(attempt.assetIdentity) || attempt.resultEpoch != epoch) return
            ResultDispatch(generation, epoch, editObservers.toMap())
        }
        dispatch.observers.forEach { (token, observer) ->
            val delivered = synchronized(lock) {
                generation == dispatch.generation &&
                    epoch == dispatch.resultEpoch &&
                    editObservers[token] === observer
            }
            if (delivered) {
                observer(
                    MaterialEditResult(
                        attempt = attempt.stripSnapshot(),
                        outcome = MaterialEditOutcome.CANCELED,
                        cancellationScope = MaterialEditCancellationScope.KEY,
                    ),
                )
            }
        }
    }

    /**
     * With a non-null identity, nothing happens unless that identity is still current. Attempts
     * are built before epoch rises, so they carry the canceled epoch. All observers are removed,
     * then each one receives, outside the lock, one CANCELED result per part: two parts and three
     * observers give six calls.
     */
    private fun cancelAllEdits(expectedIdentity: MaterialAssetIdentity?) {
        val attempts: List<MaterialEditAttempt>
        val observers: List<(MaterialEditResult) -> Unit>
        synchronized(lock) {
            if (expectedIdentity != null && !matchesIdentity(expectedIdentity)) return
            attempts = modelParts().map { createAttempt(it.r0()!!.id) }
            epoch += 1
            observers = editObservers.values.toList()
            editObservers.clear()
        }
        attempts.forEach { attempt ->
            observers.forEach { observer ->
                observer(MaterialEditResult(attempt, MaterialEditOutcome.CANCELED))
            }
        }
    }

    fun cancelAllEditsForAll() {
        cancelAllEdits(null)
    }

    internal fun cancelEditsFor(identity: MaterialAssetIdentity) {
        cancelAllEdits(identity)
    }

    /**
     * The part from h0(), if any, comes first and is followed by all parts from f0(); that first
     * entry is the one buildSlotInfos names Model.
     */
    private fun modelParts(): List<ModelPart> {
        return buildList {
            model.h0()?.let(::add)
            addAll(model.f0())
        }
    }

    private fun findModelPart(nodeId: Long): ModelPart? {
        return modelParts().firstOrNull { it.r0()!!.id == nodeId }
    }
}
