/*
 * Runs create, duplicate and delete layer commands against the composition's root model as
 * undoable actions that check themselves and roll back on failure. execute validates the intent
 * inside the AiEditExecutor gate, has the bridge build the layer (delete reuses the existing one)
 * and records the layer list, selection, timing and a text fingerprint in a Snapshot held by a
 * LayerEditAction. That action's perform and undo refuse to run unless the fingerprint still
 * matches, restore the expected snapshot if the change throws, and stop the whole session if that
 * restore also fails. ActionRecord links form the chain followed by currentRecord, while redoStack
 * keeps undone actions; undo and redo go through the history manager only for its top entry.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DModel
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.MyUndoManager
import layout.ae.ai.motion.MotionRejected
import ae.melvinor.ResourceHolder
import app.anim.LayerSelection

internal class AiEditSession3(
  val composition: LottieComposition,
  val history: MyUndoManager,
  private val tokenProvider: () -> String,
  private val activeProvider: () -> Boolean,
  private val threadChecker: () -> Unit,
  private val bridge: AiLayerCallback,
) {
  /**
   * One entry per executed command, linked to the record that was current at that time; action is
   * filled in right after the LayerEditAction is built, and previous may later be cut by
   * publishState.
   */
  class ActionRecord(val layer: Layer, val range: Pair<Double, Double>, val operation: AiLayerOperation, var previous: ActionRecord?) {
    var action: UserAction? = null
  }
  private data class Snapshot(val layers: List<Layer>, val selection: List<Layer>, val time: CompositionTime, val fingerprint: String)
  private val scope = composition.getRootModel()
  /**
   * The gate accepts a session token only while the session is active, not stopped, and equal to
   * the token tokenProvider returns now.
   */
  private val commandGate = AiEditExecutor(history, { session -> isActive() && !stopped && session == tokenProvider() }, threadChecker)
  /**
   * Holds undone actions with the newest last: perform pops it when the same action is redone and
   * clears the stack for any other action, so a new edit ends the redo chain.
   */
  private val redoStack = ArrayDeque<UserAction>()
  private var currentRecord: ActionRecord? = null
  var lastError: String? = null
    private set
  private var stopped = false

  /**
   * Copied on every read, so a Snapshot keeps the order as it was and later list comparisons are
   * between separate lists.
   */
  private val layers: List<Layer> get() = scope.getLayerList().toList()
  val currentLayer: Layer? get() = currentRecord?.layer
  val currentRange: Pair<Double, Double>? get() = currentRecord?.range

  /**
   * A cached result for the same command is returned before the active check, so a repeated
   * command gets its first answer even after the context has gone stale.
   */
  fun execute(command: AiEditCommand, intent: AiLayerIntent): AiEditResult {
    threadChecker()
    commandGate.findCached(command)?.let { return it }
    if (!isActive()) return AiEditResult(AiEditStatus.STALE_CONTEXT)
    return commandGate.execute(command, { isActive() }, {
      // These fields only mean something for CREATE, so a DELETE or DUPLICATE that carries any of
      // them, for example a name, is rejected instead of silently ignoring it.
      val hasIgnoredParameter = intent.sourceTargetId != null ||
        intent.type != null || intent.text != null || intent.name != null ||
        intent.color != null || intent.startMs != null || intent.endMs != null
      if (intent.operation != AiLayerOperation.CREATE && hasIgnoredParameter) {
        throw MotionRejected("layer_invalid_parameters")
      }
      if (intent.operation == AiLayerOperation.CREATE && intent.targetId != null) {
        throw MotionRejected("layer_invalid_parameters")
      }
      // CREATE has no target; the other operations must resolve to exactly one layer of this
      // scope.
      val priorLayer = if (intent.operation == AiLayerOperation.CREATE) null else resolveTarget(intent)
      priorLayer?.let { validateLayer(it, layers) }
      val layer = when (intent.operation) {
        // DELETE acts on the existing layer; CREATE and DUPLICATE get a new layer from the bridge,
        // and DUPLICATE passes the source as a "layer:<id>" target.
        AiLayerOperation.DELETE -> priorLayer!!
        else -> {
          // Timing is captured before the bridge runs, and the finally block puts it back if it
          // moved, even when createLayer throws.
          val time = with(CompositionTime) { scope.snapshotOf() }
          try {
            val createIntent = if (intent.operation == AiLayerOperation.DUPLICATE) {
              intent.copy(targetId = "layer:${priorLayer!!.getLayerId()}")
            } else intent
            bridge.createLayer(createIntent)
          } finally {
            if (!time.isUnchanged) releaseTime(time)
          }
        }
      }
      // Compared by identity: a layer that ends up under any other container is rejected.
      if (layer.getContainerParent() !== scope) throw MotionRejected("target_removed")
      validateLayer(layer, layers)
      val snapshot = captureSnapshot(layer)
      // Every current layer plus the edited one is described up front so perform can prove the
      // membership change left their data untouched; distinct drops the second entry when the
      // edited layer is already in the list, as with DELETE.
      val fingerprints = (snapshot.layers + layer).distinct().associateWith { describeLayer(it) }

      // FilteredLayer reports use of exactly the resources the edited layer uses, and the action
      // attaches it to them while applied.
      val layerResources = composition.getResourceManager().getResourcesSorted().filter { layer.usesResource(it) }
      val parent = FilteredLayer(layerResources, composition, scope, Layer.LayerType.Unknown)
      val record = ActionRecord(layer, layer.getInPoint() to layer.getEndTime(), intent.operation, currentRecord)
      LayerEditAction(layerResources, parent, this, layer, snapshot, intent, record, fingerprints)
        .also { record.action = it }
    })
  }

  private class LayerEditAction(
    private val resources: List<ResourceHolder>,
    private val filteredLayer: FilteredLayer,
    private val session: AiEditSession3, private val layer: Layer,
    private val before: Snapshot,
    private val intent: AiLayerIntent,
    private val record: ActionRecord,
    private val fingerprints: Map<Layer, String>,
  ) : UserAction() {
    /**
     * Null until the first successful perform; later performs (redos) restore this snapshot
     * instead of calling the bridge again.
     */
    private var after: Snapshot? = null
    /**
     * Makes attach and detach safe to call more than once, so resources gain or lose the
     * FilteredLayer only once.
     */
    private var resourcesAttached = false
    override fun perform() {
      try {
        // Runs only if the layer's fingerprint still equals the one taken at execute time; a
        // failure inside is rolled back to that snapshot.
        guard(before) {
          attach()
          val applied = after
          if (applied != null) {
            session.restore(layer, applied)
          } else {
            when (intent.operation) {
              AiLayerOperation.DELETE -> {
                session.bridge.onLayerRemoved(layer)
                session.setSelectedLayers(before.selection.filterNot { it === layer })
              }
              else -> {
                // Insertion goes to index 0, which is why the expected list below puts the layer
                // first.
                session.bridge.onLayerInserted(layer, 0)
                session.setSelectedLayers(listOf(layer))
              }
            }
            val expectedLayers = if (intent.operation == AiLayerOperation.DELETE) {
              before.layers.filterNot { it === layer }
            } else listOf(layer) + before.layers
            if (session.layers != expectedLayers) throw IllegalStateException("layer_membership_apply_failed")
            // Each recorded fingerprint must be unchanged, so inserting or removing this layer did
            // not alter any other layer's data.
            for ((key, value) in fingerprints) {
              val current = session.describeLayer(key)
              if (current != value) {
                throw IllegalStateException("layer_data_changed_by_membership layer=${key.getLayerId()} ${session.diffMessage(value, current)}")
              }
            }
            // For an ImageLayer the audio resource must hold the layer after create or duplicate
            // and must not hold it after delete.
            if (layer is ImageLayer && layer.getAudioResource().getResource().containsLayer(layer) != (intent.operation != AiLayerOperation.DELETE)) {
              throw IllegalStateException("layer_resource_apply_failed")
            }
            after = session.captureSnapshot(layer)
          }
        }
      } catch (exception: Exception) {
        // A failed first perform detaches again before rethrowing.
        if (after == null) detach()
        throw exception
      }
      // Only reached on success: the record becomes current, then publishState trims the history
      // chain from it.
      session.currentRecord = record
      if (session.redoStack.lastOrNull() === this) {
        session.redoStack.removeLast()
      } else {
        session.redoStack.clear()
      }
      session.publishState()
    }

    /**
     * Undo is only possible after a successful perform; the layer must still match the after
     * snapshot, is restored to before, and the action moves onto the redo stack.
     */
    override fun undo() {
      val expected = after ?: throw IllegalStateException("Required value was null.")
      guard(expected) { session.restore(layer, before) }
      detach()
      session.currentRecord = record.previous
      session.redoStack.addLast(this)
    }

    /**
     * Throws "layer_changed" without changing anything if the composition is not ready or the
     * layer has changed; if change throws, lastError gets the cause, the expected snapshot is
     * restored, and a failing restore also stops the session and throws AiRollbackFailed.
     */
    private fun guard(expected: Snapshot, change: () -> Unit) {
      if (!session.isReady() || session.fingerprint(layer) != expected.fingerprint) {
        throw IllegalStateException("layer_changed")
      }
      try {
        change()
      } catch (original: Exception) {
        session.lastError = "${original.javaClass.simpleName}: ${original.message}"
        try {
          session.restore(layer, expected)
        } catch (rollback: Exception) {
          session.lastError += "\nrollback: ${rollback.message}"
          session.stop()
          throw AiRollbackFailed(rollback)
        }
        throw original
      }
    }

    private fun attach() {
      if (resourcesAttached) return
      resources.forEach { it.addLayer(filteredLayer) }
      resourcesAttached = true
    }

    private fun detach() {
      if (!resourcesAttached) return
      resources.forEach { it.removeLayer(filteredLayer) }
      resourcesAttached = false
    }
  }

  /**
   * With a targetId the layer whose "layer:<id>" matches is used, otherwise the selection limited
   * to layers in this scope; zero matches give "no_matching_target", two or more
   * "select_one_layer".
   */
  private fun resolveTarget(intent: AiLayerIntent): Layer {
    val candidates = if (intent.targetId != null) {
      layers.filter { "layer:${it.getLayerId()}" == intent.targetId }
    } else {
      LayerSelection.getInstance().getSelectedLayers().filter { selected -> layers.any { it === selected } }
    }
    return candidates.singleOrNull() ?: throw MotionRejected(if (candidates.isEmpty()) "no_matching_target" else "select_one_layer")
  }

  private fun captureSnapshot(tracked: Layer): Snapshot = Snapshot(
    layers,
    LayerSelection.getInstance().getSelectedLayers().toList(), with(CompositionTime) { scope.snapshotOf() },
    fingerprint(tracked)
  )

  /**
   * Combines every layer's identity hash and description in list order, the tracked layer's
   * description, the timing key and the frame rate, so a change to order, any layer's state,
   * timing or frame rate changes the result.
   */
  private fun fingerprint(tracked: Layer): String = buildString {
    append(layers.joinToString("|") { "${System.identityHashCode(it)}${describeLayer(it)}" })
    append('#')
    append(describeLayer(tracked))
    append('#')
    append(CompositionTime.keyOf(scope))
    append('#')
    append(composition.getFrameRate())
  }

  /**
   * Built from the layer state JSON, the five transform property states, the identities of adjust
   * parent and owner, the audio resource identity ("null" text for non-image layers) and each 3D
   * shape's fingerprint.
   */
  private fun describeLayer(layer: Layer): String {
    val animations = listOf(
      layer.f.translate.state, layer.f.scale.state, layer.f.rotation.state,
      layer.f.opacity.state, layer.f.anchor.state
    )
    return buildString {
      val jsonHelper = LayerJsonSerializer
      append(jsonHelper.normalizeJsonString(jsonHelper.toJson2(layer.getLayerState())))
      append('|')
      append(jsonHelper.normalizeJsonString(jsonHelper.toJson2(animations)))
      append('|')
      append(System.identityHashCode(layer.getAdjustParent())).append(':').append(System.identityHashCode(layer.getOwnerLayer()))
      append('|')
      append((layer as? ImageLayer)?.let { System.identityHashCode(it.getAudioResource()?.getResource()) })
      append('|')
      append((layer as? Pure3DLayer)?.ga()?.joinToString("|") { shapeFingerprint(it) } ?: "")
    }
  }

  /**
   * Only the tracked layer's membership is repaired, at its saved index; any other difference in
   * the list still throws, and after selection and timing are reset the fingerprint and resource
   * membership must match the saved state.
   */
  private fun restore(tracked: Layer, saved: Snapshot) {
    val beforeHasLayer = layers.any { it === tracked }
    val savedHasLayer = saved.layers.any { it === tracked }
    if (beforeHasLayer && !savedHasLayer) bridge.onLayerRemoved(tracked)
    if (!beforeHasLayer && savedHasLayer)
      bridge.onLayerInserted(tracked, saved.layers.indexOf(tracked))
    if (layers != saved.layers) throw IllegalStateException("layer_membership_restore_failed")
    setSelectedLayers(saved.selection)
    releaseTime(saved.time)
    val currentFingerprint = fingerprint(tracked)
    if (currentFingerprint != saved.fingerprint) {
      throw IllegalStateException("layer_restore_verification_failed ${diffMessage(saved.fingerprint, currentFingerprint)}")
    }
    if (tracked is ImageLayer && tracked.getAudioResource().getResource().containsLayer(tracked) != savedHasLayer) {
      throw IllegalStateException("layer_resource_restore_failed")
    }
  }

  /**
   * Saved layers that are no longer in this scope are skipped rather than selected.
   */
  private fun setSelectedLayers(selection: List<Layer>) {
    val selectionModel = LayerSelection.getInstance()
    selectionModel.clearSelection()
    selection.filter { selected -> layers.any { it === selected } }.forEach(selectionModel::select)
  }

  /**
   * diffIndex is the first differing position, or expected.length when expected is a prefix of
   * actual; it never exceeds either length, so both excerpts stay in range, e.g. diffIndex 30
   * gives characters 0 until 480 or the string's end.
   */
  private fun diffMessage(expected: String, actual: String): String {
    val diffIndex = expected.indices.firstOrNull { it >= actual.length || expected[it] != actual[it] } ?: expected.length
    fun excerpt(value: String) = value.substring((diffIndex - 100).coerceAtLeast(0), (diffIndex + 450).coerceAtMost(value.length))
    return "at $diffIndex expected=${excerpt(expected)} actual=${excerpt(actual)}"
  }

  /**
   * Frame and range are restored both before and after composition.notifyTimingChanged(scope), so the saved time
   * holds whichever way that call affects them.
   */
  private fun releaseTime(time: CompositionTime) {
    time.restoreAll()
    time.applyAll()
    composition.notifyTimingChanged(scope)
    time.restoreAll()
    time.applyAll()
  }

  /**
   * isReady checks only the composition; isActive also requires activeProvider to report true.
   */
  private fun isReady(): Boolean = composition.isOpen() && composition.isActiveOrContainer(scope)
  private fun isActive(): Boolean = activeProvider() && isReady()

  fun publishState() {
    UndoChainTrimmer.trimUnusedChain(
      oldestSegment = currentRecord,
      history = history,
      action = { it.action },
      previous = { it.previous },
      cut = { it.previous = null },
    )
  }

  // Stand-in layer attached to the resources used by the edited layer while its action is applied.
  class FilteredLayer(
    private val resources: List<ResourceHolder>,
    composition: LottieComposition, scope: CompositionModel, type: Layer.LayerType,
  ) : Layer(composition, scope, type) {
    /**
     * Matches by identity only, so an empty list never reports any resource as used.
     */
    override fun usesResource(resource: ResourceHolder): Boolean =
      resources.isNotEmpty() && resources.any { it === resource }
  }

  /**
   * True only when the current record's action is the latest applied entry in the shared history.
   */
  fun canUndo(): Boolean = currentRecord?.let { record ->
    record.action?.let { history.isLatestAppliedAction(it) }
  } ?: false

  fun canRedo(): Boolean = redoStack.lastOrNull()?.let(history::isRedoTopAction) ?: false

  /**
   * Copies the current record and the redo stack now; the returned lambda puts them back later and
   * leaves the history manager untouched.
   */
  fun captureRestorer(): () -> Unit {
    val record = currentRecord
    val redo = redoStack.toList()
    return {
      currentRecord = record
      redoStack.clear()
      redoStack.addAll(redo)
    }
  }

  fun undo(): AiEditResult {
    threadChecker()
    // A stopped session is reported before a stale context, and an empty chain gives
    // "nothing_to_undo".
    return if (stopped) AiEditResult(AiEditStatus.SESSION_STOPPED) else if (!isActive()) AiEditResult(AiEditStatus.STALE_CONTEXT) else {
      currentRecord?.action?.let { toResult(history.tryUndoTop(it)) }
        ?: AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "nothing_to_undo")
    }
  }

  fun redo(): AiEditResult {
    threadChecker()
    return if (stopped) AiEditResult(AiEditStatus.SESSION_STOPPED) else if (!isActive()) AiEditResult(AiEditStatus.STALE_CONTEXT) else {
      redoStack.lastOrNull()?.let { toResult(history.tryRedoTop(it)) }
        ?: AiEditResult(AiEditStatus.NEEDS_CLARIFICATION, "nothing_to_redo")
    }
  }

  fun isStopped(): Boolean = stopped
  /**
   * Clears the chain and redo stack and tells the gate, so every later execute, undo or redo is
   * refused.
   */
  fun stop() { stopped = true; commandGate.stopSession(); currentRecord = null; redoStack.clear() }
  private fun toResult(result: MyUndoManager.HistoryResult) = AiEditResult(
    if (stopped) AiEditStatus.SESSION_STOPPED else when (result) {
      MyUndoManager.HistoryResult.APPLIED -> AiEditStatus.APPLIED
      MyUndoManager.HistoryResult.GROUP_ACTIVE -> AiEditStatus.GROUP_ACTIVE
      else -> AiEditStatus.CONFLICT
    })

  private companion object {
    // Identity hash plus the shape's w() JSON, followed by the five transform states when y() is
    // present, or the text "null" when it is absent.
    fun shapeFingerprint(shape: Pure3DModel): String {
      val jsonHelper = LayerJsonSerializer
      return buildString {
        append(System.identityHashCode(shape)).append(jsonHelper.normalizeJsonString(jsonHelper.toJson2(shape.w())))
        append(
          shape.y().takeIf { transform ->
            transform != null
          }?.let { transform ->
            jsonHelper.normalizeJsonString(
              jsonHelper.toJson2(
                listOf(
                  transform.translate.state,
                  transform.scale.state,
                  transform.rotation.state, transform.anchor.state, transform.opacity.state
                )
              )
            )
          }
        )
      }
    }
  }
}
