package layout.animation.nodes.filament

import app.async.Supplier2
import com.airbnb.lottie.model.layer.n_2
import com.airbnb.lottie.model.layer.q_2
import com.airbnb.lottie.model.pure3d.PureMaterialSlotKey
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import app.render2.FilamentRenderer
import app.render2.FrameCallback
import app.glb.MaterialAssetIdentity
import app.glb.MaterialEditAttempt
import app.graph.NodeStates
import app.graph.SceneNode
import app.async.Disposable
import app.util2.AppLogger
import app.render.AttemptTracker
import app.render.GroupLayer
import app.render.KeyedNodeCache
import app.render.MaterialVariantMap
import app.render.ModelNode
import render.ModelPart
import app.render.PureMaterialSignature
import app.render.ReflectionBackendImpl
import app.render.ResourceSource
import app.render.SlotStateTracker
import app.render.StateTargetPolicy
import animation.keyframe.SceneHost
import app.animation.timeline.Model3DLayer

class FiPureModelEntitiesNode(
    private val model: n_2?,
    nodeName: String,
    group: GroupLayer,
    private val runtime: AttemptTracker,
    private val disposableKey: String,
    private val materialCapabilityEpoch: Long,
    materialBoundary: MaterialBinder?,
    private val reflectionBackendFactory: (FiPureModelEntitiesNode, PureMaterialSlotKey) -> ResourceSource,
    private val entityBeginUseForTest: ((Long) -> Boolean)? = null,
) : ModelNode(nodeName, group), Disposable, FrameCallback {
  data class Applied(val materialName: String, val state: PureMaterialRenderState,
                     val candidate: MaterialBinder.Candidate)
  class Fallback(val attempt: MaterialEditAttempt, val candidate: MaterialBinder.Candidate)
  data class TransitionAttemptSignature(
      val provider: String,
      val generation: Long,
      val resultEpoch: Long,
      val key: PureMaterialSlotKey,
      val editRevision: Long,
  )

  private val boundary = materialBoundary ?: DefaultMaterialBinder(this)
  private val reflectionSlots = KeyedNodeCache<PureMaterialSlotKey> { key ->
    MaterialBinding(key) { reflectionBackendFactory(this, key) }
  }
  private val renderer = SlotStateTracker(runtime::notifyFailure, runtime::notifySuccess)
  private val initialIdentity = runtime.identity()
  private var lastIdentity: MaterialAssetIdentity? = null
  private var renderStates: List<PureMaterialRenderState> = emptyList()
  private var keyLight: GlbLightDirection = GlbLightDirection.defaultDirection()
  private var transitioning = false
  private var transitionSignatures: List<TransitionAttemptSignature> = emptyList()
  private var released = false
  private val failedAttempts = linkedMapOf<PureMaterialSlotKey, MaterialEditAttempt>()
  private val settledKeys = linkedSetOf<PureMaterialSlotKey>()
  private val pendingCandidates = linkedMapOf<PureMaterialSlotKey, MaterialBinder.Candidate>()
  private val appliedStates = linkedMapOf<PureMaterialSlotKey, Applied>()
  private val fallbacks = linkedMapOf<PureMaterialSlotKey, Fallback>()
  private val candidateSlots = linkedMapOf<PureMaterialSlotKey, LongArray>()
  private val candidateSlotCursor = linkedMapOf<PureMaterialSlotKey, Int>()

  constructor(model: n_2) : this(
      model = model,
      nodeName = "model:${model.r()} raw entities",
      group = (model.n().n4() as Model3DLayer).get3DThickEntityGroup(),
      runtime = PureModelAttemptTracker(model),
      disposableKey = model.n0(),
      materialCapabilityEpoch = model.l0(),
      materialBoundary = null,
      reflectionBackendFactory = { node, key -> ReflectionBackendImpl(node, model, key) },
  )

  override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
    if (sceneRender is FilamentRenderer) {
      sceneRender.layerManager?.let { manager ->
        registerHandles { key, creator -> manager.getOrCreateNamedResource(key, creator) }
      }
    }
    reconcileState()
    super.onPrepare(sceneRender, paras)
  }

  fun registerHandles(register: (String, Supplier2<Disposable>) -> Disposable) {
    register(disposableKey, Supplier2<Disposable> { this })
  }

  /**
   * 把高光、主光方向和反射参数写入候选材质，再把候选材质应用到部件上；
   * 失败时释放传入或新申请的反射事务。
   */
  private fun applyState(part: ModelPart, state: PureMaterialRenderState, materialName: String,
                        forcedTexture: Any? = reflectionSlots.get(state.key)?.meshes,
      suppliedTransaction: MaterialBinding.Transaction<PureMaterialSlotKey>? = null,
      suppliedCandidate: MaterialBinder.Candidate? = null): Boolean {
    // A supplied candidate skips the lookup; without one, a fresh slot id is taken from
    // nextCandidateSlot, which advances that key's cursor.
    val candidate = suppliedCandidate ?: findCandidate(part, state.key, materialName) ?: return false
    if (boundary.setParameter(candidate, "videoaeHighlightStrength", state.strength01) &&
        boundary.setParameter(candidate, "videoaeHighlightColor",
            floatArrayOf(state.linearColor.red, state.linearColor.green, state.linearColor.blue)) &&
        boundary.setParameter(candidate, "videoaeKeyLightDirection", keyLight.toArray())) {
      val reflection = state.reflection
      val bundle = reflectionSlots.get(state.key)
      // A supplied transaction is used as is; otherwise a claim is taken from the key's bundle,
      // and it must end in either commit or release on every path below.
      val reflectionClaim = suppliedTransaction ?: bundle?.acquire(
          reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL, candidate, true)
      val materialObject = reflectionClaim?.value ?: forcedTexture
      val reflectionEnabled = reflectionClaim?.enabled ?: (reflection?.enabled == true)
      val mapping = reflectionClaim?.mapping ?: reflection?.mapping ?: ReflectionMapping.SPHERICAL
      if (!applyReflection(candidate, materialObject, reflectionEnabled, mapping)) {
        // The claim came from this bundle or was supplied for it, so the bundle is non-null
        // whenever the claim is.
        if (reflectionClaim != null) bundle!!.release(reflectionClaim)
        return false
      }
      val resolved = applyCandidate(part, candidate)
      if (resolved) {
        // Commit only after the meshes hold the candidate, so a failed assignment leaves the
        // bundle's committed resource unchanged.
        if (reflectionClaim != null) bundle!!.commit(reflectionClaim)
        if (state.key in reflectionSlots.pendingKeys) settledKeys += state.key
      } else if (reflectionClaim != null) {
        bundle!!.release(reflectionClaim)
      }
      if (resolved) {
        pendingCandidates[state.key] = candidate
      }
      return resolved
    }
    // Highlight parameters failed before any claim was taken here, so only a transaction handed in
    // by the caller needs releasing.
    if (suppliedTransaction != null) {
      reflectionSlots.get(state.key)?.release(suppliedTransaction)
    }
    return false
  }

  private fun syncAttempts(attempts: List<MaterialEditAttempt>) {
    // Settled keys are rebuilt from scratch for each sync and filled again while states are
    // applied.
    settledKeys.clear()
    keyLight = runtime.currentLayout
    renderStates = attempts.mapNotNull(PureMaterialRenderState.FACTORY::fromAttempt)
    val states = renderStates.associateBy(PureMaterialRenderState::key)
    // A recorded failure or fallback is kept only while it still refers to the same attempt for
    // that key; a new attempt clears it.
    failedAttempts.keys.toList().forEach { if (failedAttempts[it] != states[it]?.attempt) failedAttempts.remove(it) }
    fallbacks.keys.toList().forEach { if (fallbacks[it]?.attempt != states[it]?.attempt) fallbacks.remove(it) }
    bindParts(states)
    val activeKeys = renderStates.mapNotNull { state ->
      state.key.takeIf { state.reflection != null && findPart(it) != null }
    }.toMutableSet()
    // Slots whose part is gone are still kept active while their key has a state, so a part that
    // is briefly missing does not lose its reflection slot.
    reflectionSlots.keys.forEach { key ->
      if (findPart(key) == null && key in states) activeKeys += key
    }
    reflectionSlots.prepare(activeKeys)
    renderStates.forEach { state ->
      if (findPart(state.key) == null) return@forEach
      state.reflection?.let { reflection ->
        reflectionSlots.get(state.key)?.update(
            reflection, runtime.currentTime, state.attempt.editRevision, true)
      }
    }
    // Pending slots with no current attempt settle to revision 0.
    reflectionSlots.pendingKeys.forEach {
      reflectionSlots.get(it)?.settle(states[it]?.attempt?.editRevision ?: 0L)
    }
  }

  private fun bindParts(states: Map<PureMaterialSlotKey, PureMaterialRenderState>) {
    for (part in parts()) {
      val key = keyOf(part) ?: continue
      val state = states[key]
      // The override material is chosen only for a highlighted state whose attempt has not been
      // recorded as failed through the error handler.
      part.setNameTransformer { baseName, visible ->
        if (state != null && state.highlighted && failedAttempts[key] != state.attempt) {
          MaterialVariantMap.findOverrideMaterial(baseName, visible)
        } else {
          null
        }
      }
      part.material.nameProvider = {
        if (part.material.isVisible) part.baseName else part.baseName + "_unlit"
      }
      // A material error marks the current attempt as failed, which turns off the override above
      // for that key.
      part.material.errorHandler = { state?.attempt?.let { failedAttempts[key] = it } }
      part.updateMaterialName()
    }
  }

  private fun applyStatesToSlots(states: Map<PureMaterialSlotKey, PureMaterialRenderState>) {
    reflectionSlots.values.forEach { bundle ->
      if (bundle.key in reflectionSlots.pendingKeys) return@forEach
      val state = states[bundle.key]
      if (state == null || !state.highlighted) return@forEach
      if (findPart(bundle.key)?.material?.isVisible == false) return@forEach
      val part = findPart(bundle.key) ?: return@forEach
      val materialName = appliedStates[bundle.key]?.materialName ?: return@forEach
      val reflection = state.reflection
      // Checked before acquiring so that no claim is taken when the bundle cannot supply it.
      if (!bundle.canAcquire(reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL)) return@forEach
      val claimIndex = nextCandidateSlot(state.key)
      val claim = bundle.acquire(reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL, claimIndex, false)
          ?: return@forEach
      val candidate = boundary.findCandidate(part, state.key, materialName, claimIndex)
      if (candidate == null) {
        bundle.release(claim)
        // Failure is reported only when the bundle says so through resolveName.
        if (bundle.resolveName()) runtime.notifyFailure(state.attempt)
        return@forEach
      }
      pendingCandidates[state.key] = candidate
      val resolved = applyState(part, state, materialName, claim.value, claim, candidate)
      if (!resolved && bundle.resolveName()) runtime.notifyFailure(state.attempt)
      if (resolved) {
        appliedStates[state.key] = Applied(materialName, state, candidate)
        fallbacks.remove(state.key)
      }
    }
  }

  /**
   * While transitioning, the renderer is synced with no states so it tears down what it holds; the
   * transition ends only once no applied state remains, and then every cache is cleared.
   */
  private fun refresh() {
    if (released) return
    renderStates = renderStates.map { state ->
      findPart(state.key)?.let { part ->
        state.copy(renderSignature = PureMaterialSignature(
            part.baseName, part.material.isVisible, keyLight, part.material.snapshot))
      } ?: state
    }
    if (transitioning) {
      renderer.sync(emptyList(), createHandler())
      if (appliedStates.isNotEmpty()) {
        reconcileApplied()
      } else {
        reflectionSlots.disposeAll()
        renderer.clearAll()
        pendingCandidates.clear()
        appliedStates.clear()
        fallbacks.clear()
        candidateSlots.clear()
        candidateSlotCursor.clear()
        transitioning = false
        transitionSignatures = emptyList()
      }
      return
    }
    val effectiveStates = renderStates.mapNotNull { state ->
      val part = findPart(state.key)
      when {
        // A state whose part is missing keeps whatever state the renderer already holds for that
        // key, or is dropped if it holds none.
        part == null -> renderer.getState(state.key)
        part.material.isVisible -> state
        else -> state.copy(
            highlighted = false,
            strength01 = 0f,
            reflection = state.reflection?.copy(enabled = false))
      }
    }
    renderer.sync(effectiveStates, createHandler())
    val states = effectiveStates.associateBy(PureMaterialRenderState::key)
    applyStatesToSlots(states)
    reconcileApplied()
    // Slots are marked settled only after the renderer callbacks and slot application have both
    // added their keys for this frame.
    reflectionSlots.markSettled(settledKeys)
  }

  private fun findPart(key: PureMaterialSlotKey) = parts().firstOrNull { keyOf(it) == key }

  private fun keyOf(part: ModelPart): PureMaterialSlotKey? {
    val state = (part.token as? q_2)?.r0() ?: return null
    return PureMaterialSlotKey(state.id)
  }

  fun publishEntityMap() {
    val layer = model ?: return
    layer.b0().G(
        this,
        materialCapabilityEpoch,
        parts().mapNotNull { part ->
          val state = (part.token as? q_2)?.r0() ?: return@mapNotNull null
          state.id to
              (MaterialVariantMap.findOverrideMaterial(part.baseName, part.material.isVisible) != null)
        }.toMap())
  }

  override fun dispose() { release() }
  override fun onFrame() { release() }

  private fun reconcileApplied() {
    for (applied in appliedStates.values.toList()) {
      val key = applied.state.key
      // A candidate the binder no longer accepts is reported once through recordSuccess and
      // dropped from every map for that key.
      if (!boundary.isUsable(applied.candidate)) {
        recordSuccess(applied)
        appliedStates.remove(key)
        pendingCandidates.remove(key)
        renderer.removeKey(key)
        continue
      }
      val part = findPart(key)
      // A part with no meshes has nothing to restore, so only its fallback is cleared and the
      // applied entry stays.
      if (part == null || part.meshes.isEmpty()) {
        fallbacks.remove(key)
        continue
      }
      if (!applyCandidate(part, applied.candidate)) {
        recordSuccess(applied)
        continue
      }
      fallbacks.remove(key)
    }
  }

  /**
   * Runs once; restores the last seen identity, or the initial one if none was seen, before
   * clearing caches and unhooking each part's name transformer, name provider and error handler.
   */
  private fun release() {
    if (released) return
    released = true
    runtime.setIdentity(lastIdentity ?: initialIdentity)
    reflectionSlots.disposeAll()
    renderer.clearAll()
    pendingCandidates.clear()
    appliedStates.clear()
    fallbacks.clear()
    candidateSlots.clear()
    candidateSlotCursor.clear()
    parts().forEach { part ->
      part.setNameTransformer(null)
      part.material.nameProvider = null
      part.material.errorHandler = null
      part.updateMaterialName()
    }
    model?.o0(this)
  }

  /**
   * Each key owns two candidate ids that alternate through a cursor, so a new candidate never
   * reuses the id the applied candidate holds; with two ids and one applied, the loop returns
   * within two steps.
   */
  private fun nextCandidateSlot(key: PureMaterialSlotKey): Long {
    val slots = candidateSlots.getOrPut(key) { longArrayOf(SceneNode.nextId(), SceneNode.nextId()) }
    val applied = appliedStates[key]?.candidate?.identity
    repeat(slots.size) {
      val index = candidateSlotCursor.getOrDefault(key, 0)
      candidateSlotCursor[key] = (index + 1) % slots.size
      if (applied == null || slots[index] != applied) return slots[index]
    }
    // Reached only if every id in the key's slot array equals the applied candidate's identity.
    error("No isolated material candidate slot for $key")
  }

  private fun recordSuccess(applied: Applied) {
    val key = applied.state.key
    val current = fallbacks[key]
    // The same attempt with the same candidate object is reported only once, so repeated
    // reconciles do not send repeated failure notices.
    if (current?.attempt == applied.state.attempt && current?.candidate === applied.candidate) return
    fallbacks[key] = Fallback(applied.state.attempt, applied.candidate)
    runtime.notifyFailure(applied.state.attempt)
  }

  private fun findCandidate(part: ModelPart, key: PureMaterialSlotKey, materialName: String): MaterialBinder.Candidate? =
      boundary.findCandidate(part, key, materialName, nextCandidateSlot(key))

  private fun applyCandidate(part: ModelPart, candidate: MaterialBinder.Candidate): Boolean {
    // Snapshot every mesh's current material before touching any; if one mesh has no current
    // material the whole apply aborts with nothing changed, so the rollback below always has a
    // value to restore.
    val previousMaterials = part.meshes.map { mesh -> boundary.currentMaterial(mesh) ?: return false }
    // Meshes are assigned in order, so on the first failed assignment the meshes from 0 up to that
    // index are put back to their snapshot; meshes after it were never touched.
    part.meshes.forEachIndexed { index, mesh ->
      if (!boundary.assignMaterial(mesh, candidate.material)) {
        // Roll back every mesh touched so far, including the one that failed.
        for (restore in 0..index) boundary.assignMaterial(part.meshes[restore], previousMaterials[restore])
        return false
      }
    }
    part.material.setActiveMaterial(candidate.name)
    return true
  }

  private fun applyReflection(candidate: MaterialBinder.Candidate, texture: Any?, enabled: Boolean,
                              mapping: ReflectionMapping): Boolean =
      boundary.setParameter(candidate, "videoaeReflectionEnabled", enabled) &&
          boundary.setParameter(candidate, "videoaeReflectionMapping", if (mapping == ReflectionMapping.CUBIC) 1 else 0) &&
          boundary.setTexture(candidate, "videoaeReflectionMap", texture ?: boundary.defaultTexture)

  /**
   * A change of provider or generation against the last seen identity starts a transition:
   * bindings are cleared and slots settled to revision 0, and normal syncing waits until refresh
   * has drained every applied state.
   */
  private fun reconcileState() {
    if (released) return
    val identity = runtime.identity()
    val previous = lastIdentity
    val attempts = runtime.attempts
    // The first call has no previous identity, so it never starts a transition.
    if (previous != null &&
        (previous.provider != identity.provider || previous.generation != identity.generation)) {
      transitioning = true
      renderStates = attempts.mapNotNull(PureMaterialRenderState.FACTORY::fromAttempt)
      transitionSignatures = attempts.toTransitionSignatures()
      bindParts(emptyMap())
      reflectionSlots.values.forEach { it.settle(0L) }
      lastIdentity = identity
      return
    }
    lastIdentity = identity
    if (transitioning) {
      val transitions = attempts.toTransitionSignatures()
      // During a transition the renderer's remembered values are dropped only when the attempt
      // signatures actually change, so repeated prepares with the same attempts keep them.
      if (transitions != transitionSignatures) {
        renderer.clearLastValues()
        transitionSignatures = transitions
      }
      renderStates = attempts.mapNotNull(PureMaterialRenderState.FACTORY::fromAttempt)
      bindParts(emptyMap())
      return
    }
    syncAttempts(attempts)
  }

  private fun List<MaterialEditAttempt>.toTransitionSignatures(): List<TransitionAttemptSignature> =
      mapNotNull { attempt ->
        (attempt.key as? PureMaterialSlotKey)?.let { key ->
          TransitionAttemptSignature(attempt.assetIdentity.provider, attempt.assetIdentity.generation,
              attempt.resultEpoch, key, attempt.editRevision)
        }
      }

  private fun createHandler() = object : StateTargetPolicy {
    // Without a part the key's entries are dropped and it is reported blocked in both branches;
    // the settled mark is added only when no render state refers to the key.
    override fun isKeyBlocked(key: PureMaterialSlotKey): Boolean {
      val part = findPart(key) ?: run {
        pendingCandidates.remove(key)
        appliedStates.remove(key)
        fallbacks.remove(key)
        if (renderStates.any { it.key == key }) return true
        if (key in reflectionSlots.pendingKeys) settledKeys += key
        return true
      }
      val materialName = if (!part.material.isVisible) part.baseName + "_unlit" else part.baseName
      // On a successful reassignment the base material is back in place, so a disabled spherical
      // reflection claim is committed and the key's applied entries are cleared.
      val candidate = findCandidate(part, key, materialName) ?: return false
      val applied = applyCandidate(part, candidate)
      if (applied) {
        pendingCandidates.remove(key); appliedStates.remove(key); fallbacks.remove(key)
        reflectionSlots.get(key)?.let { bundle ->
          val claim = bundle.acquire(false, ReflectionMapping.SPHERICAL, candidate, true)
          if (claim != null) bundle.commit(claim)
          if (key in reflectionSlots.pendingKeys) settledKeys += key
        }
        setState(NodeStates.MATERIAL_BIT)
      }
      return applied
    }

    override fun isKeyRemovable(key: PureMaterialSlotKey): Boolean {
      val state = renderStates.firstOrNull { it.key == key } ?: return false
      // An attempt already recorded as failed is never offered again for removal.
      if (failedAttempts[key] == state.attempt) return false
      val part = findPart(key) ?: return true
      val materialName = MaterialVariantMap.findOverrideMaterial(part.baseName, part.material.isVisible)
          ?: return false
      // Errors from the candidate lookup are logged and treated as not removable, rather than
      // being thrown into the renderer sync.
      val candidate = try {
        findCandidate(part, key, materialName)
      } catch (t: Throwable) {
        AppLogger.e("PureMaterialEntities", t)
        null
      } ?: return false
      pendingCandidates[key] = candidate
      return true
    }

    override fun acceptsState(state: PureMaterialRenderState): Boolean {
      val candidate = pendingCandidates[state.key] ?: return false
      return boundary.setParameter(candidate, "videoaeHighlightStrength", state.strength01) &&
          boundary.setParameter(candidate, "videoaeHighlightColor",
              floatArrayOf(state.linearColor.red, state.linearColor.green, state.linearColor.blue)) &&
          boundary.setParameter(candidate, "videoaeKeyLightDirection", keyLight.toArray())
    }

    override fun isStateStable(state: PureMaterialRenderState): Boolean {
      val part = findPart(state.key) ?: return true
      val candidate = pendingCandidates[state.key] ?: return false
      val reflection = state.reflection
      val bundle = reflectionSlots.get(state.key)
      val claim = bundle?.acquire(reflection?.enabled == true,
          reflection?.mapping ?: ReflectionMapping.SPHERICAL, candidate, true)
      val resource = claim?.value
      val enabled = claim?.enabled ?: (reflection?.enabled == true)
      val mapping = claim?.mapping ?: reflection?.mapping ?: ReflectionMapping.SPHERICAL
      if (!applyReflection(candidate, resource, enabled, mapping)) {
        if (claim != null) bundle!!.release(claim)
        return false
      }
      if (!applyCandidate(part, candidate)) {
        if (claim != null) bundle!!.release(claim)
        return false
      }
      if (claim != null) bundle!!.commit(claim)
      if (state.key in reflectionSlots.pendingKeys) settledKeys += state.key
      appliedStates[state.key] = Applied(candidate.name, state, candidate)
      fallbacks.remove(state.key); pendingCandidates.remove(state.key)
      setState(NodeStates.MATERIAL_BIT)
      return true
    }

    override fun canReplace(previous: PureMaterialRenderState): Boolean {
      val part = findPart(previous.key) ?: return true
      val applied = appliedStates[previous.key]
      // An applied entry with an equal state is simply reassigned; otherwise the full state is
      // applied again under the applied or override material name.
      if (applied != null && applied.state == previous) {
        pendingCandidates.remove(previous.key)
        return applyCandidate(part, applied.candidate)
      }
      val materialName = applied?.materialName
          ?: MaterialVariantMap.findOverrideMaterial(part.baseName, part.material.isVisible)
          ?: return false
      val result = applyState(part, previous, materialName)
      if (result) pendingCandidates[previous.key]?.let { appliedStates[previous.key] = Applied(materialName, previous, it) }
      pendingCandidates.remove(previous.key)
      return result
    }
  }

  override fun rebuildIfNeeded(roundId: Long): Boolean {
    // A test hook, when present, replaces the superclass check; only when it is absent does the
    // superclass decide whether a refresh runs.
    if (entityBeginUseForTest?.invoke(roundId) == false ||
        entityBeginUseForTest == null && !super.rebuildIfNeeded(roundId)) return false
    refresh()
    return true
  }

  companion object
}
