/*
 * Reads, writes and edits transition links between image layers of a composition, each link being
 * a JSON object kept in a layer's static properties under one key. Helper functions turn a
 * composition into a TransitionPlanner snapshot, decide whether a layer may take part, write a
 * planned result back onto layer states, and capture or restore raw layer times and ancestor
 * composition end times. EditSession records the state at construction; each commit checks that
 * the live composition still matches what the session last saw, applies the plan, verifies the
 * outcome and keeps one undo action that swaps between the latest verified values and the initial
 * ones. A weak map of pending plans per composition feeds resolvePlan and hasTransitions, and
 * commit and clearTransition drop its entry.
 */
package layout.ae.transitions

import callbacks.EditorView
import com.airbnb.lottie.model.layer.CompositionModeState
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.AdjustmentLayer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.persist.LayerState
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elrirel.R
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import java.util.WeakHashMap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object ImageLayerTransitions {

    /**
     * Property key that holds the link JSON; every read and write of a link goes through it.
     */
    private const val TRANSITION_KEY = "image_transition_v1"

    /**
     * Raw layer values exactly as stored, without the base normalisation that snapshots apply;
     * mapWasNull records whether the property map itself was null, so applyLayerValues can restore
     * null instead of leaving an empty map.
     */
    data class RawLayer(
        val start: Double,
        val end: Double?,
        val base: Double?,
        val json: String?,
        val mapWasNull: Boolean,
    )

    /**
     * End and resource end of one composition's state, captured for the composition and each of
     * its ancestors.
     */
    data class RawComposition(
        val end: Double?,
        val resourceEnd: Double,
    )

    /**
     * Live edit over one composition that must be created before any edit it covers, since every
     * commit compares the composition against the values captured here and undo returns to them.
     */
    class EditSession(
        val workspace: EditorView,
        val comp: CompositionModel,
    ) {
        /**
         * A layer not yet in the composition, its target slot, and the snapshot with it inserted,
         * which commitPlan expects as the plan's before.
         */
        internal class AddedLayer(
            val layer: ImageLayer,
            val index: Int,
            val expanded: TransitionPlanner.Snapshot,
        )

        val initialPlan = snapshotTimeline(comp)
        var plan = initialPlan
            private set
        /**
         * Ids come from the initial plan, so undo restores exactly the layers present at
         * construction and none added later.
         */
        private val initialTimes = collectTimes(comp, initialPlan.images.map { it.id }.toSet())
        private val initialModes = collectCompositionModes(comp)
        /**
         * Captured once and never refreshed; commitPlan refuses to run if any ancestor's
         * user-moved flag differs from these values.
         */
        private val userMovedFlags = initialModes.keys.associateWith {
            (it.getLayerState() as CompositionModeState).isUserMoved
        }
        /**
         * times, modes and layers hold what the composition should look like after the last
         * successful commit; commitPlan compares against them and rolls back to them on failure.
         */
        private var times = initialTimes
        private var modes = initialModes
        private var layers = comp.models.toList()
        private var pendingAdded: AddedLayer? = null
        /**
         * Ids whose times or links some commit changed; applyRawValues touches only these, so undo
         * and redo leave other layers alone.
         */
        private var addedIds = emptySet<Long>()
        private var addedLinkIds = emptySet<Long>()
        /**
         * Values verified after the latest commit; undoAction's perform reapplies them.
         */
        private var timesSnapshot = initialTimes
        private var modesSnapshot = initialModes
        /**
         * Set after the first successful commit, after which undoAction is already registered and
         * is reused rather than added again.
         */
        private var committed = false
        private var closed = false

        /**
         * pendingAdded stays set after a successful insert, so a session can add at most one layer
         * and is no longer live afterwards.
         */
        val isLive: Boolean
            get() = !closed && pendingAdded == null

        /**
         * Both directions go through applyAndSave, which also closes the session, so any undo or
         * redo ends live editing.
         */
        private val undoAction = object : UserAction() {
            override fun perform() {
                applyAndSave(timesSnapshot, modesSnapshot)
            }

            override fun undo() {
                applyAndSave(initialTimes, initialModes)
            }
        }

        /**
         * Checks under the undo manager's lock that the session is open and that the manager still
         * allows continuing the edit (passing undoAction once it is registered), then runs
         * commitPlan in an edit transaction; the pending plan is removed and the view reset only
         * after success.
         */
        fun commit(plan: TransitionPlanner.PlanResult) {
            val undoManager = workspace.undoManage!!
            synchronized(undoManager) {
                if (closed || !undoManager.canContinueLiveEdit(if (committed) undoAction else null)) {
                    throw IllegalStateException("Stale image transition session")
                }
                workspace.workspaceState.runEditTransaction {
                    commitPlan(plan, undoManager)
                }
            }
            synchronized(sessions) { sessions.remove(comp) }
            finishComposition(comp, workspace)
        }

        /**
         * Adds created as a new layer right after source with a transition from source into it,
         * planned and committed in one step; created must belong to this composition but not yet
         * be in its model list or the plan.
         */
        fun insertTransition(source: Layer, created: ImageLayer) {
            val undoManager = workspace.undoManage
            synchronized(undoManager) {
                if (!isLive || !workspace.undoManage.canContinueLiveEdit(if (committed) undoAction else null)) {
                    throw IllegalStateException("Stale image transition session")
                }
                val sourceIndex = layers.indexOf(source)
                if (sourceIndex < 0 ||
                    created.getContainerParent() !== comp ||
                    comp.models.any { it === created } ||
                    this.plan.getImage(created.getLayerId()) != null
                ) {
                    throw IllegalStateException("Invalid new transition layer")
                }
                val sourceImage = plan.getImage(source.getLayerId())
                    ?: throw IllegalStateException("Required value was null.")
                val createdState = created.getLayerState()
                require(findLink(createdState) == null) { "New media already has a transition" }
                // The base falls back to the start when null or Double.MIN_VALUE, the same rule
                // snapshotTimeline uses, so this entry compares equal to the later live snapshot.
                val createdImage = TransitionPlanner.Image2(
                    created.getLayerId(),
                    TransitionPlanner.TimeRange(
                        createdState.fStartTime,
                        created.getOutPointInOwner(),
                        createdState.fBaseTime
                            ?.takeIf { it != Double.MIN_VALUE }
                            ?: createdState.fStartTime,
                    ),
                    null,
                    requirementOf(created) == 0,
                )
                val expanded = TransitionPlanner.Snapshot(
                    plan.images.toMutableList().also { it.add(sourceIndex + 1, createdImage) },
                    plan.frameDuration,
                )
                // Sums durations of transitions from other images that already end on source,
                // which consume part of source's time.
                val usedPreviousDuration = plan.images
                    .filter { it.transition?.targetId == source.getLayerId() }
                    .sumOf { it.transition!!.duration }
                // Example with frameDuration 40: source 0..2000 with an incoming 400 ms transition
                // leaves 1600; created spanning 3000 gives min(1600, min(3000, 500)) = 500, then
                // floor(12.5) * 40 = 480. With only 30 remaining, floor(0.75) = 0 and the require
                // below fails.
                val remaining = sourceImage.times.end - sourceImage.times.start - usedPreviousDuration
                val safeDuration = min(
                    remaining,
                    min(createdImage.times.end - createdImage.times.start, max(500.0, plan.frameDuration)),
                )
                // The small epsilon keeps a quotient such as 12 computed as 11.9999999 from
                // dropping a whole frame.
                val duration = floor(safeDuration / plan.frameDuration + 1e-7) * plan.frameDuration
                require(duration >= plan.frameDuration) { "Media is too short for a transition" }
                // Reuses source's existing outgoing effect and catalog when it has one, otherwise
                // effect 0 without catalog.
                val result = TransitionPlanner.planTransition(
                    expanded,
                    source.getLayerId(),
                    created.getLayerId(),
                    sourceImage.transition?.effect ?: 0,
                    duration,
                    sourceImage.transition?.catalog,
                )
                // Set before commit so commitPlan finds the layer to insert and uses expanded as
                // the expected before snapshot.
                pendingAdded = AddedLayer(created, sourceIndex + 1, expanded)
                try {
                    commit(result)
                } catch (error: Throwable) {
                    // Drop the pending layer only when the commit never recorded it in the plan.
                    if (plan.getImage(created.getLayerId()) == null) {
                        pendingAdded = null
                    }
                    throw error
                }
            }
        }

        /**
         * Only marks the session closed; nothing is restored, and later commits or inserts throw.
         */
        fun close() {
            closed = true
        }

        /**
         * Inserts at the recorded slot, and registers the layer with the video edit view only when
         * this composition is the root model.
         */
        private fun addLayer(added: AddedLayer) {
            check(comp.models.none { it.getLayerId() == added.layer.getLayerId() }) {
                "New transition layer already exists"
            }
            comp.insertLayer(added.layer, added.index)
            if (comp.getComposition().getRootModel() === comp) {
                workspace.videoEditView?.addLayer(added.layer, false)
            }
        }

        /**
         * The finally block keeps the view's layer info removed even when removing it from the
         * composition throws.
         */
        private fun removeLayer(added: AddedLayer) {
            try {
                comp.removeLayerList(listOf(added.layer))
            } finally {
                workspace.videoEditView?.removeLayerInfo(added.layer)
            }
        }

        /**
         * Writes back only ids that a commit changed and that raw contains: times for addedIds,
         * link JSON for addedLinkIds; unlike applyLayerValues it never resets the property map to
         * null.
         */
        private fun applyRawValues(raw: Map<Long, RawLayer>) {
            val added = addedIds + addedLinkIds
            val ids = added.filterTo(mutableSetOf()) { raw.containsKey(it) }
            val byId = comp.models.associateBy { it.getLayerId() }
            if (ids.any { !byId.containsKey(it) }) {
                throw IllegalStateException("Transition layer no longer exists")
            }
            for (id in ids) {
                val state = byId.getValue(id).getLayerState()
                val value = raw.getValue(id)
                if (id in addedIds) {
                    state.fStartTime = value.start
                    state.fEndTime = value.end
                    state.fBaseTime = value.base
                }
                if (id in addedLinkIds) {
                    if (value.json == null) state.removeStaticProperty(TRANSITION_KEY)
                    else state.addStaticProperty(TRANSITION_KEY, value.json)
                }
                state.setModified(true)
            }
        }

        /**
         * Undo and redo entry point; it closes the session first so no live edit continues
         * afterwards. On redo, raw contains the added layer's id and the layer is reinserted if
         * missing; on undo, initialTimes lacks that id and the layer is removed.
         */
        private fun applyAndSave(
            raw: Map<Long, RawLayer>,
            ancestors: Map<CompositionModel, RawComposition>,
        ) {
            closed = true
            workspace.workspaceState.runEditTransaction {
                val added = pendingAdded
                val previewedAddedLayer = added != null && raw.containsKey(added.layer.getLayerId())
                if (added != null && previewedAddedLayer &&
                    comp.models.none { it === added.layer }
                ) {
                    addLayer(added)
                }
                // Runs after addLayer so a reinserted layer is found in comp.models by id.
                applyRawValues(raw)
                // When the added layer is already absent, only composition modes and timing are
                // restored.
                if (added != null && !previewedAddedLayer && comp.models.isNotEmpty()) {
                    if (comp.models.any { it === added.layer }) {
                        removeLayer(added)
                    } else {
                        applyCompositionModes(ancestors)
                        restoreSelection(comp, ancestors)
                        return@runEditTransaction
                    }
                }
                applyCompositionModes(ancestors)
                restoreSelection(comp, ancestors)
            }
            finishComposition(comp, workspace)
        }

        /**
         * Applies one plan result: verifies the composition is unchanged since the last commit,
         * validates new catalogs, optionally inserts the pending layer, writes the plan and checks
         * the outcome before updating session state; any failure restores the previous state.
         */
        private fun commitPlan(
            result: TransitionPlanner.PlanResult,
            undoManager: MyUndoManager,
        ) {
            // The pending layer counts as added only until a commit has put it into plan; later
            // commits treat it as an ordinary layer.
            val added = pendingAdded?.takeIf { plan.getImage(it.layer.getLayerId()) == null }
            val expectedBefore = added?.expanded ?: plan
            // The plan must start from what the session expects, and the live layer order, times,
            // link values, ancestor modes and user-moved flags must all still match.
            val currentMatchesInitial = result.before == expectedBefore &&
                snapshotTimeline(comp) == plan &&
                comp.models.size == layers.size &&
                comp.models.indices.all { comp.models[it] === layers[it] } &&
                collectTimes(comp, times.keys) == times &&
                collectCompositionModes(comp) == modes &&
                userMovedFlags.all { (composition, movedByUser) ->
                    (composition.getLayerState() as CompositionModeState).isUserMoved == movedByUser
                }
            check(currentMatchesInitial) { "Stale image transition session" }
            // A plan that changes nothing returns without registering undo or touching layers.
            if (result.after == plan) return

            // A newly inserted layer has no entry in plan, so its times always count as changed.
            val newTimeIds = result.after.images
                .filter { it.times != plan.getImage(it.id)?.times }
                .mapTo(mutableSetOf()) { it.id }
            // The new layer is included even when its link matches, so undo and redo also rewrite
            // or clear its link.
            val newLinkIds = result.after.images
                .filter { next ->
                    next.transition != plan.getImage(next.id)?.transition ||
                        (added != null && next.id == added.layer.getLayerId())
                }
                .mapTo(mutableSetOf()) { it.id }

            // Schema 2 catalogs are parsed before any mutation, so an invalid one throws while the
            // composition is still untouched.
            result.after.images
                .filter { it.id in newLinkIds && it.transition?.schema == 2 }
                .forEach { TransitionSpec.parse(it.transition?.catalog ?: error("Required value was null.")) }

            // Only the first commit registers undoAction; later ones pass null and reuse it.
            val rollbackable = if (committed) null else undoManager.addRollbackable(undoAction)
            try {
                added?.let {
                    // Inserting the layer must not change its neighbours' eligibility, otherwise
                    // the plan was computed from a different timeline.
                    addLayer(it)
                    check(snapshotTimeline(comp) == result.before) {
                        "New transition layer changed its neighbours' support"
                    }
                }
                // Ancestor modes are reset to their initial values before the plan is written, and
                // restoreSelection then notifies the root composition if it is among them.
                applyCompositionModes(initialModes)
                applyPlan(comp, result)
                restoreSelection(comp, initialModes)
                val verified = snapshotTimeline(comp)
                check(verified == result.after) { "Transition commit did not match its plan" }
                val verifiedTimes = collectTimes(comp, verified.images.map { it.id }.toSet())
                val verifiedModes = collectCompositionModes(comp)
                // The id sets accumulate over commits so undo and redo cover every layer any
                // commit touched.
                addedIds = addedIds + newTimeIds
                addedLinkIds = addedLinkIds + newLinkIds
                timesSnapshot = verifiedTimes
                modesSnapshot = verifiedModes
                plan = verified
                times = verifiedTimes
                modes = verifiedModes
                layers = comp.models.toList()
                committed = true
            } catch (error: Throwable) {
                try {
                    closed = true
                    fun runSuppressed(block: () -> Unit) {
                        try {
                            block()
                        } catch (closeError: Throwable) {
                            if (closeError !== error) {
                                error.addSuppressed(closeError)
                            }
                        }
                    }
                    runSuppressed { applyLayerValues(comp, times) }
                    added?.let {
                        if (comp.models.any { layer -> layer === it.layer }) {
                            runSuppressed { removeLayer(it) }
                        }
                    }
                    runSuppressed { applyCompositionModes(modes) }
                    runSuppressed { restoreSelection(comp, modes) }
                } finally {
                    rollbackable?.let { undoManager.rollbackAddedAction(it) }
                }
                throw error
            } finally {
                // Runs on both success and failure, after any rollback.
                rollbackable?.let { undoManager.releaseRollbackableAdd(it) }
            }
        }
    }

    @JvmStatic
    fun parse(raw: String): TransitionPlanner.Transition = try {
        val root = JSON.parse(raw) as? JSONObject
            ?: error("Missing transition object")
        fun number(name: String): Number =
            root[name] as? Number ?: error("Missing $name")
        val schema = number("schemaVersion").toDouble()
        check(schema == 1.0 || schema == 2.0) {
            "Unsupported image transition schema. Please upgrade to 3.9.8 or newer."
        }
        val targetRaw = number("targetId")
        // targetId must be finite and integral: 12.5 fails because toLong gives 12.
        check(targetRaw.toDouble().isFinite() && targetRaw.toDouble() == targetRaw.toLong().toDouble())
        val effectRaw = number("effect").toDouble()
        val duration = number("durationMs").toDouble()
        // toInt truncates, so the check below rejects a fractional value such as 2.5, which would
        // become 2.
        val effect = effectRaw.toInt()
        // Schema 1 only knows the built-in effects 0..4; schema 2 refers to a catalog effect.
        check(effectRaw == effect.toDouble() && (schema == 2.0 || effectRaw in 0.0..4.0))
        // Duration must be finite and strictly positive.
        check(duration.isFinite() && duration > 0)
        // The catalog is parsed only to validate it; the raw string is what gets stored.
        val catalog = if (schema == 2.0) {
            ((root["effectJson"] as? String) ?: error("Missing catalog effect"))
                .also { TransitionSpec.parse(it) }
        } else null
        TransitionPlanner.Transition(schema.toInt(), targetRaw.toLong(), effect, duration, catalog)
    } catch (error: Exception) {
        throw ImageTransitionFormatException(error)
    }

    @JvmStatic
    fun writeLink(state: LayerState, link: TransitionPlanner.Transition?) {
        if (link == null) {
            state.removeStaticProperty(TRANSITION_KEY)
            return
        }
        val value = JSONObject()
        value["schemaVersion"] = link.schema
        value["targetId"] = link.targetId
        value["effect"] = link.effect
        value["durationMs"] = link.duration
        if (link.schema == 2) {
            TransitionSpec.parse(link.catalog ?: error("Required value was null."))
            value["effectJson"] = link.catalog
        }
        state.addStaticProperty(TRANSITION_KEY, value.toJSONString())
    }

    @JvmStatic
    fun findLink(state: LayerState): TransitionPlanner.Transition? {
        // Returns null when the property map or key is absent; a malformed value throws from
        // parse.
        val raw = state.name2value?.get(TRANSITION_KEY) ?: return null
        return parse(raw)
    }

    /** Throws [ImageTransitionFormatException] if the stored transition cannot be parsed. */
    @JvmStatic
    fun validateLink(state: LayerState) {
        findLink(state)
    }

    @JvmStatic
    fun effectLabelRes(effect: Int): Int = when (effect) {
        1 -> R.string.image_transition_left
        2 -> R.string.image_transition_right
        3 -> R.string.image_transition_up
        4 -> R.string.image_transition_down
        else -> R.string.image_transition_fade
    }

    @JvmStatic
    fun requirementOf(layer: Layer): Int {
        val image = layer as? ImageLayer ?: return R.string.image_transition_requires_2d
        if (image.isMusicLayer() || image.is3D() || image.hasVolume() ||
            image.getOwnerLayer() != null || image.shouldUseEdgeConstruct3D() || image.hasRibbon()
        ) {
            return R.string.image_transition_requires_2d
        }
        val state = image.getLayerState()
        val comp = image.getContainerParent()
        // indexOf gives -1 when the layer is not listed, and the following-matte check is then
        // skipped.
        val index = comp.models.indexOf(layer)
        // A matte on the next visible layer, skipping AdjustmentLayer layers, counts against plainness,
        // because that matte would apply to this image.
        val followedByCompositeMatte = index >= 0 && comp.models.drop(index + 1)
            .firstOrNull { it.isVisible() && it !is AdjustmentLayer }
            ?.getMatteType().let { it != null && it != Layer.MatteType.None }
        val plain = image.isVisible() &&
            image.getAdjustParent() == null &&
            layer.getMatteLayer() == null &&
            state.maskIds.isEmpty() &&
            state.matteType == Layer.MatteType.None &&
            !layer.g_2 &&
            !followedByCompositeMatte &&
            state.compositeMode == null
        if (!plain) return R.string.image_transition_requires_plain
        if (layer.hasTimeEffects()) return R.string.image_transition_requires_time
        return 0
    }

    @JvmStatic
    fun snapshotTimeline(comp: CompositionModel): TransitionPlanner.Snapshot {
        val images = comp.models.map { layer ->
            val state = layer.getLayerState()
            TransitionPlanner.Image2(
                layer.getLayerId(),
                TransitionPlanner.TimeRange(
                    state.fStartTime,
                    layer.getOutPointInOwner(),
                    state.fBaseTime?.takeIf { it != Double.MIN_VALUE } ?: state.fStartTime,
                ),
                findLink(state),
                requirementOf(layer) == 0,
            )
        }
        return TransitionPlanner.Snapshot(images, comp.getComposition().getFrameDuration())
    }

    /**
     * Raw values for exactly the requested ids; fails if any requested layer is no longer in the
     * composition.
     */
    fun collectTimes(comp: CompositionModel, ids: Set<Long>): Map<Long, RawLayer> {
        val found = comp.models
            .filter { it.getLayerId() in ids }
            .associate { layer ->
                val state = layer.getLayerState()
                val raw = state.name2value
                layer.getLayerId() to RawLayer(
                    state.fStartTime,
                    state.fEndTime,
                    state.fBaseTime,
                    raw?.get(TRANSITION_KEY),
                    raw == null,
                )
            }
        check(found.size == ids.size) { "Transition layer no longer exists" }
        return found
    }

    /**
     * Writes only fields that differ from the plan's before snapshot, so unchanged layers keep
     * their values and their modified flag.
     */
    fun applyPlan(comp: CompositionModel, plan: TransitionPlanner.PlanResult) {
        val byId = comp.models.associateBy { it.getLayerId() }
        val afterIds = plan.after.images.map { it.id }.toSet()
        check(afterIds.all(byId::containsKey)) { "Transition layer no longer exists" }

        for (next in plan.after.images) {
            val state = byId.getValue(next.id).getLayerState()
            val previous = plan.before.getImage(next.id)
            if (next.times != previous.times) {
                state.fStartTime = next.times.start
                state.fEndTime = next.times.end
                state.setfBaseTime(next.times.base)
                state.setModified(true)
            }
            if (next.transition != previous.transition) {
                writeLink(state, next.transition)
            }
        }
    }

    /**
     * Refreshes timing and notifies the root composition only when it is among restored's keys;
     * the default empty map never notifies.
     */
    fun restoreSelection(
        comp: CompositionModel,
        restored: Map<CompositionModel, RawComposition> = emptyMap(),
    ) {
        comp.refreshTiming()
        comp.sd()
        val current = comp.getComposition().getRootModel()
        if (restored.containsKey(current)) {
            comp.getComposition().notifyTimingChanged(current)
        }
    }

    /**
     * Restores raw values for all given ids, with timeIds and linkIds narrowing which parts are
     * written. A map that was null when captured and is now empty is set back to null, so a later
     * collectTimes compares equal.
     */
    fun applyLayerValues(
        comp: CompositionModel,
        values: Map<Long, RawLayer>,
        timeIds: Set<Long> = values.keys,
        linkIds: Set<Long> = values.keys,
    ) {
        val byId = comp.models.associateBy { it.getLayerId() }
        check(values.keys.all(byId::containsKey)) { "Transition layer no longer exists" }
        for ((id, value) in values) {
            val state = byId.getValue(id).getLayerState()
            if (id in timeIds) {
                state.fStartTime = value.start
                state.fEndTime = value.end
                state.fBaseTime = value.base
            }
            if (id in linkIds) {
                if (value.json == null) state.removeStaticProperty(TRANSITION_KEY)
                else state.addStaticProperty(TRANSITION_KEY, value.json)
                if (value.mapWasNull && state.name2value.isNullOrEmpty()) {
                    state.name2value = null
                }
            }
            state.setModified(true)
        }
    }

    /**
     * Walks from comp up through container parents until there is none, comp first; each state
     * must be a CompositionModeState or the cast throws.
     */
    fun collectCompositionModes(comp: CompositionModel): Map<CompositionModel, RawComposition> {
        val modes = linkedMapOf<CompositionModel, RawComposition>()
        generateSequence(comp) { it.getContainerParent() }.forEach { composition ->
            val state = composition.getLayerState() as CompositionModeState
            modes[composition] = RawComposition(state.fEndTime, state.fResEndTime)
        }
        return modes
    }

    /**
     * Writes captured end times back onto each composition in the map.
     */
    fun applyCompositionModes(values: Map<CompositionModel, RawComposition>) {
        for ((composition, raw) in values) {
            val state = composition.getLayerState() as CompositionModeState
            state.fEndTime = raw.end
            state.fResEndTime = raw.resourceEnd
            state.setModified(true)
        }
    }

    private fun finishComposition(comp: CompositionModel, workspace: EditorView) {
        comp.markChanged(true)
        workspace.resetView()
    }

    /**
     * Weak keys let pending plans vanish with their composition; every access locks the map.
     */
    private val sessions = WeakHashMap<CompositionModel, TransitionPlanner.PlanResult>()

    /** Returns the pending result for [comp] if it was planned from [committed], else [committed]. */
    @JvmStatic
    fun resolvePlan(comp: CompositionModel, committed: TransitionPlanner.Snapshot): TransitionPlanner.Snapshot =
        synchronized(sessions) { sessions[comp] }?.takeIf { it.before == committed }?.after ?: committed

    @JvmStatic
    fun hasTransitions(comp: CompositionModel): Boolean =
        synchronized(sessions) { sessions.containsKey(comp) } ||
            comp.models.any { it.getLayerState().name2value?.containsKey(TRANSITION_KEY) == true }

    @JvmStatic
    fun collectRemovedLinks(removed: List<Layer>): Map<Layer, TransitionPlanner.Transition> {
        val removedIds = removed.mapTo(mutableSetOf()) { it.getLayerId() }
        val links = linkedMapOf<Layer, TransitionPlanner.Transition>()
        for (comp in removed.map { it.getContainerParent() }.distinct()) {
            for (layer in (comp.models + removed.filter { it.getContainerParent() === comp }).distinct()) {
                val link = findLink(layer.getLayerState()) ?: continue
                if (layer.getLayerId() in removedIds || link.targetId in removedIds) {
                    links[layer] = link
                }
            }
        }
        for (layer in links.keys) writeLink(layer.getLayerState(), null)
        return links
    }

    @JvmStatic
    fun applyLinks(links: Map<Layer, TransitionPlanner.Transition>) {
        for ((layer, link) in links) writeLink(layer.getLayerState(), link)
    }

    @JvmStatic
    fun remapTargets(originals: List<LayerState>, clones: List<LayerState>) {
        check(originals.size == clones.size)
        val ids = originals.indices.associate { originals[it].id to clones[it].id }
        for (i in originals.indices) {
            val link = findLink(originals[i])
            val cloneId = link?.let { ids[it.targetId] }
            val cloneLink = link?.takeIf { cloneId != null }?.let {
                TransitionPlanner.Transition(it.schema, cloneId!!, it.effect, it.duration, it.catalog)
            }
            writeLink(clones[i], cloneLink)
        }
    }

    @JvmStatic
    fun clearTransition(comp: CompositionModel) {
        synchronized(sessions) { sessions.remove(comp) }
        comp.markChanged(true)
    }
}
