/*
 * Binds highlight and reflection material edits to the parts of a 3D mesh model by writing shader
 * parameters onto a candidate material and then moving every mesh of a part onto it. onPrepare
 * registers the node as a named disposable and calls reconcileState, which reads the runtime's
 * attempts and identity: a change of provider or generation starts a transition, and otherwise
 * syncAttempts rebuilds render states, part name hooks and reflection slots. Each rebuild round
 * runs refresh, which syncs the SlotStateTracker with a StateTargetPolicy built over this node,
 * applies reflection slots and rechecks applied candidates. The key-indexed maps are shared by all
 * these steps, and release clears them once.
 */
package layout.animation.nodes.filament

import app.async.Supplier2
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.ModelPart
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
import app.render.MaterialBinding
import app.render.PureMaterialSignature
import app.render.ReflectionBackendImpl
import app.render.ResourceSource
import app.render.SlotStateTracker
import app.render.StateTargetPolicy
import animation.keyframe.SceneHost

/**
 * When entityBeginUseForTest is given, it replaces the super.rebuildIfNeeded check, and a null
 * materialBoundary falls back to PureMaterialEntities built on this node.
 */
class FiPureModelEntitiesNode internal constructor(
    private val model: Pure3DMeshModel?,
    nodeName: String,
    group: GroupLayer,
    private val runtime: AttemptTracker,
    private val disposableKey: String,
    private val materialCapabilityEpoch: Long,
    materialBoundary: MaterialBinder?,
    private val reflectionBackendFactory: (FiPureModelEntitiesNode, PureMaterialSlotKey) -> ResourceSource,
    private val entityBeginUseForTest: ((Long) -> Boolean)? = null,
) : ModelNode(nodeName, group), Disposable, FrameCallback {
  /**
   * The committed binding of one slot: reconcileApplied rebinds its candidate on every refresh,
   * and canReplace reuses it when the previous state is unchanged.
   */
  internal data class Applied(val materialName: String, val state: PureMaterialRenderState,
                     val candidate: MaterialBinder.Candidate)
  /**
   * Written by recordSuccess so that a repeated call with the same attempt and the same candidate
   * object does not call removeAttempt again.
   */
  internal class Fallback(val attempt: MaterialEditAttempt, val candidate: MaterialBinder.Candidate)
  /**
   * Compared as whole lists during a transition; any difference in one field of one attempt makes
   * reconcileState call clearLastValues.
   */
  data class TransitionAttemptSignature(
      val provider: String,
      val generation: Long,
      val resultEpoch: Long,
      val key: PureMaterialSlotKey,
      val editRevision: Long,
  )

  private val boundary = materialBoundary ?: PureMaterialEntities(this)
  /**
   * Slot bindings are created per key on demand, each with a backend built by the factory from
   * this node and that key.
   */
  private val reflectionSlots = KeyedNodeCache<PureMaterialSlotKey> { key ->
    PureReflectionTextureBinding(key) { reflectionBackendFactory(this, key) }
  }
  /**
   * The tracker receives the runtime's removeAttempt and addAttempt as callbacks, so its decisions
   * add or drop attempts on the runtime directly.
   */
  private val renderer = SlotStateTracker(runtime::removeAttempt, runtime::addAttempt)
  /**
   * Captured at construction so release can restore it if reconcileState never recorded an
   * identity.
   */
  private val initialIdentity = runtime.identity()
  private var lastIdentity: MaterialAssetIdentity? = null
  private var renderStates: List<PureMaterialRenderState> = emptyList()
  private var keyLight: GlbLightDirection = GlbLightDirection.getDefault()
  /**
   * Set only by reconcileState on a provider or generation change and cleared only in refresh,
   * once appliedStates has emptied.
   */
  private var transitioning = false
  private var transitionSignatures: List<TransitionAttemptSignature> = emptyList()
  private var released = false
  /**
   * Filled by the error handler installed in bindParts; while an entry equals a slot's current
   * attempt, the override name is suppressed and isKeyRemovable refuses the key.
   */
  private val failedAttempts = linkedMapOf<PureMaterialSlotKey, MaterialEditAttempt>()
  /**
   * Keys whose pending reflection slot has been resolved in this round; refresh disposes them at
   * its end and syncAttempts clears the set.
   */
  private val settledKeys = linkedSetOf<PureMaterialSlotKey>()
  /**
   * Candidates found but not yet committed as Applied; acceptsState writes parameters onto them
   * and isStateStable promotes them.
   */
  private val pendingCandidates = linkedMapOf<PureMaterialSlotKey, MaterialBinder.Candidate>()
  private val appliedStates = linkedMapOf<PureMaterialSlotKey, Applied>()
  private val fallbacks = linkedMapOf<PureMaterialSlotKey, Fallback>()
  /**
   * Two ids per key, made on first use by nextCandidateSlot; the cursor beside it alternates
   * between them.
   */
  private val candidateSlots = linkedMapOf<PureMaterialSlotKey, LongArray>()
  private val candidateSlotCursor = linkedMapOf<PureMaterialSlotKey, Int>()

  /**
   * Builds every dependency from the model itself, with ReflectionBackendImpl as the reflection
   * backend for each slot.
   */
  constructor(model: Pure3DMeshModel) : this(
      model = model,
      nodeName = "model:${model.r()} raw entities",
      group = model.n().getRenderer().getThickCache(),
      runtime = LottieModelSource(model),
      disposableKey = model.n0(),
      materialCapabilityEpoch = model.l0(),
      materialBoundary = null,
      reflectionBackendFactory = { node, key -> ReflectionBackendImpl(node, model, key) },
  )

  override fun onPrepare(sceneRender: SceneHost, paras: Map<String, Any>) {
    // Handles are registered only with a FilamentRenderer that has a layer manager; state is
    // reconciled in every case before the base class prepares.
    if (sceneRender is FilamentRenderer) {
      sceneRender.layerManager?.let { manager ->
        registerHandles { key, creator -> manager.getOrCreateNamedResource(key) { creator.get() } }
      }
    }
    reconcileState()
    super.onPrepare(sceneRender, paras)
  }

  fun registerHandles(register: (String, Supplier2<Disposable>) -> Disposable) {
    // register is called once, with disposableKey and a supplier that returns this node; its
    // result is discarded.
    register(disposableKey, Supplier2<Disposable> { this })
  }

  /**
   * 把高光、主光方向和反射参数写入候选材质，再把候选材质应用到部件上；
   * 失败时释放传入或新申请的反射事务。
   */
  private fun applyState(part: MaterialBinding, state: PureMaterialRenderState, materialName: String,
                        forcedTexture: Any? = reflectionSlots.get(state.key)?.boundTexture(),
      suppliedTransaction: PureReflectionTextureBinding.Transaction<PureMaterialSlotKey>? = null,
      suppliedCandidate: MaterialBinder.Candidate? = null): Boolean {
    // A supplied candidate is used as is; otherwise findCandidate takes the next candidate slot,
    // and a missing candidate fails before any parameter is written.
    val candidate = suppliedCandidate ?: findCandidate(part, state.key, materialName) ?: return false
    // The && chain stops at the first parameter the boundary rejects, so a failure can leave
    // earlier parameters already written.
    if (boundary.setParameter(candidate, "videoaeHighlightStrength", state.strength01) &&
        boundary.setParameter(candidate, "videoaeHighlightColor",
            floatArrayOf(state.linearColor.red, state.linearColor.green, state.linearColor.blue)) &&
        boundary.setParameter(candidate, "videoaeKeyLightDirection", keyLight.toArray())) {
      val reflection = state.reflection
      val bundle = reflectionSlots.get(state.key)
      // A supplied transaction wins; otherwise one is prepared from the state's reflection, which
      // counts as disabled with SPHERICAL mapping when absent.
      val reflectionClaim = suppliedTransaction ?: bundle?.prepareTransaction(
          reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL, candidate, true)
      // Values from the claim take precedence over the state, so the bound texture and flags match
      // what the transaction will commit.
      val materialObject = reflectionClaim?.texture ?: forcedTexture
      val reflectionEnabled = reflectionClaim?.enabled ?: (reflection?.enabled == true)
      val mapping = reflectionClaim?.mapping ?: reflection?.mapping ?: ReflectionMapping.SPHERICAL
      if (!applyReflection(candidate, materialObject, reflectionEnabled, mapping)) {
        // The claim is handed back through recordPending instead of being applied, because the
        // candidate never got its reflection parameters.
        if (reflectionClaim != null) bundle!!.recordPending(reflectionClaim)
        return false
      }
      val resolved = applyCandidate(part, candidate)
      if (resolved) {
        if (reflectionClaim != null) bundle!!.applyTransaction(reflectionClaim)
        // The key is marked settled only if its slot was waiting in the pending set.
        if (state.key in reflectionSlots.getPendingKeys()) settledKeys += state.key
      } else if (reflectionClaim != null) {
        bundle!!.recordPending(reflectionClaim)
      }
      if (resolved) {
        // The candidate is kept for the tracker's later acceptsState and isStateStable calls.
        pendingCandidates[state.key] = candidate
      }
      return resolved
    }
    // Reached when a highlight parameter failed; only a supplied transaction exists here, since
    // none is prepared before the parameters succeed.
    if (suppliedTransaction != null) {
      reflectionSlots.get(state.key)?.recordPending(suppliedTransaction)
    }
    return false
  }

  private fun syncAttempts(attempts: List<MaterialEditAttempt>) {
    settledKeys.clear()
    // The key light is read before states are built, so every later applyState and signature uses
    // this round's direction.
    keyLight = runtime.layout
    // Attempts for which the factory returns null get no render state.
    renderStates = attempts.mapNotNull(PureMaterialRenderState.FACTORY::fromAttempt)
    val states = renderStates.associateBy(PureMaterialRenderState::key)
    // Failure and fallback records survive only while their slot still has a state holding the
    // same attempt.
    failedAttempts.keys.toList().forEach { if (failedAttempts[it] != states[it]?.attempt) failedAttempts.remove(it) }
    fallbacks.keys.toList().forEach { if (fallbacks[it]?.attempt != states[it]?.attempt) fallbacks.remove(it) }
    bindParts(states)
    // Reflection slots stay active for states with a reflection and a part, plus existing slots
    // whose part is gone but whose key still has a state.
    val activeKeys = renderStates.mapNotNull { state ->
      state.key.takeIf { state.reflection != null && findPart(it) != null }
    }.toMutableSet()
    reflectionSlots.getKeys().forEach { key ->
      if (findPart(key) == null && key in states) activeKeys += key
    }
    reflectionSlots.prepare(activeKeys)
    renderStates.forEach { state ->
      if (findPart(state.key) == null) return@forEach
      state.reflection?.let { reflection ->
        reflectionSlots.get(state.key)?.update(
            reflection, runtime.time, state.attempt.editRevision, true)
      }
    }
    // Each pending slot settles at its state's edit revision, or 0 when the key has no state left.
    reflectionSlots.getPendingKeys().forEach {
      reflectionSlots.get(it)?.settle(states[it]?.attempt?.editRevision ?: 0L)
    }
  }

  /**
   * Each hook captures the state found in this call, so hooks change only when bindParts runs
   * again; with an empty map the transformer always returns null.
   */
  private fun bindParts(states: Map<PureMaterialSlotKey, PureMaterialRenderState>) {
    for (part in getParts()) {
      val key = keyOf(part) ?: continue
      val state = states[key]
      part.setNameTransformer { baseName, visible ->
        if (state != null && state.isHighlighted && failedAttempts[key] != state.attempt) {
          MaterialVariantMap.findOverrideMaterial(baseName, visible)
        } else {
          null
        }
      }
      part.material.setNameProvider {
        // An invisible material gets the suffixed name, for example base name body becomes
        // body_unlit.
        if (part.material.isVisible()) part.baseName() else part.baseName() + "_unlit"
      }
      part.material.setErrorHandler { state?.attempt?.let { failedAttempts[key] = it } }
      part.updateMaterialName()
    }
  }

  /**
   * A slot is applied only when not pending, highlighted, with a visible part, with an earlier
   * applied material name, and when needsApply reports a change.
   */
  private fun applyStatesToSlots(states: Map<PureMaterialSlotKey, PureMaterialRenderState>) {
    reflectionSlots.getValues().forEach { bundle ->
      if (bundle.key in reflectionSlots.getPendingKeys()) return@forEach
      val state = states[bundle.key]
      if (state == null || !state.isHighlighted) return@forEach
      if (findPart(bundle.key)?.material?.isVisible() == false) return@forEach
      val part = findPart(bundle.key) ?: return@forEach
      val materialName = appliedStates[bundle.key]?.materialName ?: return@forEach
      val reflection = state.reflection
      if (!bundle.needsApply(reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL)) return@forEach
      // The same slot index goes to the transaction and to findCandidate, and it never equals the
      // currently applied candidate's cacheId.
      val claimIndex = nextCandidateSlot(state.key)
      val claim = bundle.prepareTransaction(reflection?.enabled == true, reflection?.mapping ?: ReflectionMapping.SPHERICAL, claimIndex, false)
          ?: return@forEach
      val candidate = boundary.findCandidate(part, state.key, materialName, claimIndex)
      // Without a candidate the claim goes back as pending, and the attempt is dropped from the
      // runtime if the slot has a pending controller.
      if (candidate == null) {
        bundle.recordPending(claim)
        if (bundle.hasPendingController()) runtime.removeAttempt(state.attempt)
        return@forEach
      }
      // Stored before applyState so the candidate is recorded even if applying fails.
      pendingCandidates[state.key] = candidate
      val resolved = applyState(part, state, materialName, claim.texture, claim, candidate)
      if (!resolved && bundle.hasPendingController()) runtime.removeAttempt(state.attempt)
      if (resolved) {
        appliedStates[state.key] = Applied(materialName, state, candidate)
        fallbacks.remove(state.key)
      }
    }
  }

  private fun refresh() {
    if (released) return
    // States with a part get a fresh signature from its base name, visibility, key light and
    // material; states without a part keep their old one.
    renderStates = renderStates.map { state ->
      findPart(state.key)?.let { part ->
        state.copy(renderSignature = PureMaterialSignature(
            part.baseName(), part.material.isVisible(), keyLight, part.material.material))
      } ?: state
    }
    // During a transition the tracker syncs to no states; all slot state is torn down only after
    // reconcileApplied has emptied appliedStates.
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
    // A missing part keeps the tracker's last state for the key, dropped if there is none; an
    // invisible part keeps its state with highlight, strength and reflection turned off.
    val effectiveStates = renderStates.mapNotNull { state ->
      val part = findPart(state.key)
      when {
        part == null -> renderer.getState(state.key)
        part.material.isVisible() -> state
        else -> state.copy(
            highlightEnabled = false,
            strength01 = 0f,
            reflection = state.reflection?.copy(enabled = false))
      }
    }
    // Order matters: the tracker runs the handler first, then slots apply, applied candidates are
    // rechecked, and only then settled slots are disposed.
    renderer.sync(effectiveStates, createHandler())
    val states = effectiveStates.associateBy(PureMaterialRenderState::key)
    applyStatesToSlots(states)
    reconcileApplied()
    reflectionSlots.disposeKeys(settledKeys)
  }

  /**
   * Linear scan over the parts; the first part with a matching key wins.
   */
  private fun findPart(key: PureMaterialSlotKey) = getParts().firstOrNull { keyOf(it) == key }

  private fun keyOf(part: MaterialBinding): PureMaterialSlotKey? {
    // Parts whose token is not a ModelPart, or whose r0() gives null, have no key and are skipped
    // by every caller.
    val state = (part.getToken() as? ModelPart)?.r0() ?: return null
    return PureMaterialSlotKey(state.id)
  }

  /**
   * Publishes, per part id, whether an override material exists for its current name and
   * visibility; does nothing without a model.
   */
  fun publishEntityMap() {
    val layer = model ?: return
    layer.b0().setNodeCapabilities(
        this,
        materialCapabilityEpoch,
        getParts().mapNotNull { part ->
          val state = (part.getToken() as? ModelPart)?.r0() ?: return@mapNotNull null
          state.id to
              (MaterialVariantMap.findOverrideMaterial(part.baseName(), part.material.isVisible()) != null)
        }.toMap())
  }

  /** A reflection texture starts being drawn with this node: it is prepared each round from now on. */
  fun startTask(task: SceneNode) {
    addDependency(task)
    setState(NodeStates.MATERIAL_BIT)
  }

  /** The reflection texture is set aside: no longer prepared with this node until started again. */
  fun prepareTask(task: SceneNode) {
    // The state bit is raised only when a dependency was actually removed.
    if (removeDependency(task)) setState(NodeStates.MATERIAL_BIT)
  }

  /**
   * Both paths call release, which runs its body once because of the released flag.
   */
  override fun dispose() { release() }
  override fun onFrame() { release() }

  private fun reconcileApplied() {
    // Iterates over a copy because entries are removed during the loop.
    for (applied in appliedStates.values.toList()) {
      val key = applied.state.key
      // An unusable candidate is recorded as a fallback and forgotten everywhere, including the
      // tracker.
      if (!boundary.isUsable(applied.candidate)) {
        recordSuccess(applied)
        appliedStates.remove(key)
        pendingCandidates.remove(key)
        renderer.removeKey(key)
        continue
      }
      val part = findPart(key)
      // With no part or no meshes the binding is kept as is and only its fallback is dropped.
      if (part == null || part.meshes.isEmpty()) {
        fallbacks.remove(key)
        continue
      }
      // A failed rebind records a fallback but keeps the Applied entry for the next refresh.
      if (!applyCandidate(part, applied.candidate)) {
        recordSuccess(applied)
        continue
      }
      fallbacks.remove(key)
    }
  }

  private fun release() {
    if (released) return
    released = true
    // The last seen identity is restored, or the one captured at construction.
    runtime.setIdentity(lastIdentity ?: initialIdentity)
    reflectionSlots.disposeAll()
    renderer.clearAll()
    pendingCandidates.clear()
    appliedStates.clear()
    fallbacks.clear()
    candidateSlots.clear()
    candidateSlotCursor.clear()
    // Hooks are removed before names are recomputed, so each part goes back to its plain material
    // name.
    getParts().forEach { part ->
      part.setNameTransformer(null)
      part.material.setNameProvider(null)
      part.material.setErrorHandler(null)
      part.updateMaterialName()
    }
    model?.o0(this)
  }

  /**
   * Example: slots are [a, b], the cursor is 0 and the applied cacheId is a; index 0 is skipped,
   * the cursor moves to 1, b is returned and the cursor wraps to 0.
   */
  private fun nextCandidateSlot(key: PureMaterialSlotKey): Long {
    val slots = candidateSlots.getOrPut(key) { longArrayOf(SceneNode.nextId(), SceneNode.nextId()) }
    val applied = appliedStates[key]?.candidate?.cacheId
    repeat(slots.size) {
      val index = candidateSlotCursor.getOrDefault(key, 0)
      candidateSlotCursor[key] = (index + 1) % slots.size
      if (applied == null || slots[index] != applied) return slots[index]
    }
    // Reached only when every slot id equals the applied candidate's cacheId.
    error("No isolated material candidate slot for $key")
  }

  private fun recordSuccess(applied: Applied) {
    val key = applied.state.key
    val current = fallbacks[key]
    // The candidate is compared by identity, so an equal but different candidate object still
    // counts as new.
    if (current?.attempt == applied.state.attempt && current?.candidate === applied.candidate) return
    fallbacks[key] = Fallback(applied.state.attempt, applied.candidate)
    runtime.removeAttempt(applied.state.attempt)
  }

  /**
   * Every call advances the key's slot cursor, even when no candidate is found.
   */
  private fun findCandidate(part: MaterialBinding, key: PureMaterialSlotKey, materialName: String): MaterialBinder.Candidate? =
      boundary.findCandidate(part, key, materialName, nextCandidateSlot(key))

  private fun applyCandidate(part: MaterialBinding, candidate: MaterialBinder.Candidate): Boolean {
    // The return inside the lambda leaves applyCandidate, so a mesh without an identity aborts
    // before any mesh is rebound.
    val previousMaterials = part.meshes.map { mesh -> boundary.getMaterialIdentity(mesh) ?: return false }
    part.meshes.forEachIndexed { index, mesh ->
      if (!boundary.bindMaterial(mesh, candidate.identity)) {
        // Roll back every mesh touched so far, including the one that failed.
        for (restore in 0..index) boundary.bindMaterial(part.meshes[restore], previousMaterials[restore])
        return false
      }
    }
    // The material type changes only after every mesh has accepted the candidate.
    part.material.setMaterialType(candidate.name)
    return true
  }

  /**
   * CUBIC mapping is written as 1 and every other mapping as 0; a missing texture is replaced by a
   * newly created material identity.
   */
  private fun applyReflection(candidate: MaterialBinder.Candidate, texture: Any?, enabled: Boolean,
                              mapping: ReflectionMapping): Boolean =
      boundary.setParameter(candidate, "videoaeReflectionEnabled", enabled) &&
          boundary.setParameter(candidate, "videoaeReflectionMapping", if (mapping == ReflectionMapping.CUBIC) 1 else 0) &&
          boundary.setTexture(candidate, "videoaeReflectionMap", texture ?: boundary.createMaterialIdentity())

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
      // Empty bindings remove every override name, and every slot settles at revision 0.
      bindParts(emptyMap())
      reflectionSlots.getValues().forEach { it.settle(0L) }
      lastIdentity = identity
      return
    }
    lastIdentity = identity
    // While transitioning, attempts only refresh the states and signatures; syncAttempts is not
    // run.
    if (transitioning) {
      val transitions = attempts.toTransitionSignatures()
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

  /**
   * Attempts whose key is not a PureMaterialSlotKey are left out of the signatures.
   */
  private fun List<MaterialEditAttempt>.toTransitionSignatures(): List<TransitionAttemptSignature> =
      mapNotNull { attempt ->
        (attempt.key as? PureMaterialSlotKey)?.let { key ->
          TransitionAttemptSignature(attempt.assetIdentity.provider, attempt.assetIdentity.generation,
              attempt.resultEpoch, key, attempt.editRevision)
        }
      }

  /**
   * A fresh handler is made for each sync; it reads and changes this node's maps directly.
   */
  private fun createHandler() = object : StateTargetPolicy {
    override fun isKeyBlocked(key: PureMaterialSlotKey): Boolean {
      // A key without a part loses its pending, applied and fallback entries, and the handler
      // reports it as blocked.
      val part = findPart(key) ?: run {
        pendingCandidates.remove(key)
        appliedStates.remove(key)
        fallbacks.remove(key)
        if (renderStates.any { it.key == key }) return true
        if (key in reflectionSlots.getPendingKeys()) settledKeys += key
        return true
      }
      // Same naming rule as the provider set in bindParts.
      val materialName = if (!part.material.isVisible()) part.baseName() + "_unlit" else part.baseName()
      val candidate = findCandidate(part, key, materialName) ?: return false
      val applied = applyCandidate(part, candidate)
      if (applied) {
        pendingCandidates.remove(key); appliedStates.remove(key); fallbacks.remove(key)
        // After rebinding, the slot is committed with reflection disabled and SPHERICAL mapping,
        // and settles if it was pending.
        reflectionSlots.get(key)?.let { bundle ->
          val claim = bundle.prepareTransaction(false, ReflectionMapping.SPHERICAL, candidate, true)
          if (claim != null) bundle.applyTransaction(claim)
          if (key in reflectionSlots.getPendingKeys()) settledKeys += key
        }
        setState(NodeStates.MATERIAL_BIT)
      }
      return applied
    }

    override fun isKeyRemovable(key: PureMaterialSlotKey): Boolean {
      // Removal needs a current state whose attempt has not failed and an override material name;
      // a missing part allows removal at once.
      val state = renderStates.firstOrNull { it.key == key } ?: return false
      if (failedAttempts[key] == state.attempt) return false
      val part = findPart(key) ?: return true
      val materialName = MaterialVariantMap.findOverrideMaterial(part.baseName(), part.material.isVisible())
          ?: return false
      // Any throwable from finding a candidate is logged and treated as no candidate.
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
      // Writes the same three highlight parameters as applyState onto the pending candidate.
      return boundary.setParameter(candidate, "videoaeHighlightStrength", state.strength01) &&
          boundary.setParameter(candidate, "videoaeHighlightColor",
              floatArrayOf(state.linearColor.red, state.linearColor.green, state.linearColor.blue)) &&
          boundary.setParameter(candidate, "videoaeKeyLightDirection", keyLight.toArray())
    }

    // Commits in order: reflection parameters, mesh binding, then the transaction; a failure in
    // either of the first two hands the claim back as pending.
    override fun isStateStable(state: PureMaterialRenderState): Boolean {
      val part = findPart(state.key) ?: return true
      val candidate = pendingCandidates[state.key] ?: return false
      val reflection = state.reflection
      val bundle = reflectionSlots.get(state.key)
      val claim = bundle?.prepareTransaction(reflection?.enabled == true,
          reflection?.mapping ?: ReflectionMapping.SPHERICAL, candidate, true)
      val resource = claim?.texture
      val enabled = claim?.enabled ?: (reflection?.enabled == true)
      val mapping = claim?.mapping ?: reflection?.mapping ?: ReflectionMapping.SPHERICAL
      if (!applyReflection(candidate, resource, enabled, mapping)) {
        if (claim != null) bundle!!.recordPending(claim)
        return false
      }
      if (!applyCandidate(part, candidate)) {
        if (claim != null) bundle!!.recordPending(claim)
        return false
      }
      if (claim != null) bundle!!.applyTransaction(claim)
      if (state.key in reflectionSlots.getPendingKeys()) settledKeys += state.key
      appliedStates[state.key] = Applied(candidate.name, state, candidate)
      fallbacks.remove(state.key); pendingCandidates.remove(state.key)
      setState(NodeStates.MATERIAL_BIT)
      return true
    }

    override fun canReplace(previous: PureMaterialRenderState): Boolean {
      val part = findPart(previous.key) ?: return true
      val applied = appliedStates[previous.key]
      // An unchanged applied state is restored by rebinding its existing candidate, without
      // writing parameters again.
      if (applied != null && applied.state == previous) {
        pendingCandidates.remove(previous.key)
        return applyCandidate(part, applied.candidate)
      }
      val materialName = applied?.materialName
          ?: MaterialVariantMap.findOverrideMaterial(part.baseName(), part.material.isVisible())
          ?: return false
      val result = applyState(part, previous, materialName)
      // applyState left its candidate in pendingCandidates on success, and that candidate is
      // recorded as Applied before the entry is cleared.
      if (result) pendingCandidates[previous.key]?.let { appliedStates[previous.key] = Applied(materialName, previous, it) }
      pendingCandidates.remove(previous.key)
      return result
    }
  }

  override fun rebuildIfNeeded(roundId: Long): Boolean {
    // The test hook, when present, decides alone; otherwise the base class must agree before
    // refresh runs.
    if (entityBeginUseForTest?.invoke(roundId) == false ||
        entityBeginUseForTest == null && !super.rebuildIfNeeded(roundId)) return false
    refresh()
    return true
  }

  companion object
}
