package com.airbnb.lottie.model.layer

import app.async.Supplier2
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Pure3DModelState
import app.glb.ModelConverter
import app.glb.PureMaterialController
import java.util.concurrent.CopyOnWriteArrayList
import layout.animation.nodes.filament.FiPureModelEntitiesNode
import app.render.ModelIndicatorNode
import app.render.ModelNode
import app.render.RenderEntityGroup
import ae.melvinor.ResourceHolder
import animation.keyframe.WorldCoordinates
import app.animation.timeline.Model3DLayer
import app.ui.TextLayoutUtils

open class Pure3DMeshModel(
    layer: Pure3DLayer,
    modelType: Int = Pure3DModelState.kModelType_Common
) : Pure3DModel(layer, modelType) {

    var n: ModelPart? = null
    var p: ModelNode? = null
    /**
     * Node version: it is passed to setNode and clearNode and is part of the n0 key.
     */
    var q: Long = 0L
    var o: Boolean = false
    var r: NativeModel? = null
    var u: ModelIndicatorNode? = null
    /**
     * A copy-on-write list, so the forEach loops below iterate a snapshot and do not fail if parts
     * are added or removed meanwhile.
     */
    val m = CopyOnWriteArrayList<ModelPart>()
    val l: Lazy<PureMaterialController> = lazy { PureMaterialController(this) }
    val t = com.airbnb.lottie.model.SwitchableChangeSource<Int>()
    /**
     * The setter must receive a non-null value. The getter reads subdivisionIter straight from the
     * stored state.
     */
    val s = com.airbnb.lottie.model.ObservableProperty<Int>(
        { value ->
            // Negative iteration counts are clamped to zero
            val clamped = if (value!! > 0) value else 0
            // Only a real change updates the stored value and the native model; setting 0 when it
            // is already 0 does nothing.
            if (clamped != w()!!.subdivisionIter) {
                w()!!.subdivisionIter = clamped
                q0(null)
            }
            clamped
        },
        { w()!!.subdivisionIter }
    )

    /**
     * The native model is built once through the overridable Z and cached in r.
     */
    fun c0(): NativeModel {
        val existing = r
        if (existing != null) {
            return existing
        }
        val created = Z()
        r = created
        return created
    }

    open fun Z(): NativeModel {
        return NativeModel(this)
    }

    fun b0(): PureMaterialController {
        return l.value
    }

    override fun z(): Boolean = true

    /**
     * Checks the controller, then the root part, then each extra part, and stops at the first
     * match.
     */
    override fun A(res: ResourceHolder): Boolean {
        if (b0().containsResource(res)) {
            return true
        }
        if (h0()?.B0(res) == true) {
            return true
        }
        return m.any { it.B0(res) }
    }

    override fun d(res: ResourceHolder): Boolean {
        return super.d(res) || b0().containsResource(res)
    }

    /**
     * The root part is rebuilt only when a root state is stored. Stored extra parts are appended
     * in their stored order.
     */
    override fun B(state: Pure3DModelState) {
        super.B(state)
        state.getRootPartState()?.let { partState ->
            n = ModelPart.C.b(partState, this)
            h0()!!.Z0(true)
        }
        state.partStates?.takeIf { it.size > 0 }?.forEach { partState ->
            m.add(ModelPart.C.b(partState, this))
        }
        Y()
    }

    override fun e(layer: Pure3DLayer): Pure3DModel {
        val copiedState = g()
        w()!!.copyTo(copiedState)
        // A copy gets a numeric suffix one above any trailing number, e.g. "chair_2" becomes
        // "chair_3" and "chair" becomes "chair_1".
        val trailingIndex = TextLayoutUtils.parseTrailingInt(copiedState.name)
        copiedState.name = if (trailingIndex == null) {
            copiedState.name + "_1"
        } else {
            // Drops the trailing digits and one underscore before adding the new index, so the
            // name keeps a single "_N" suffix.
            copiedState.name.dropLastWhile { it.isDigit() }.removeSuffix("_") + "_" + (trailingIndex + 1)
        }
        // The copy is a new model on the target layer, and its parts are rebuilt from the copied
        // state by B.
        return Pure3DMeshModel(layer).also { copied ->
            copied.B(copiedState)
        }
    }

    override fun F() {
        super.F()
        b0().activate()
        m.forEach { it.I0() }
    }

    /**
     * The controller is deactivated and the node dropped before super.H; then each part is
     * deactivated and reset, then the root.
     */
    override fun H() {
        b0().deactivate()
        s0()
        super.H()
        m.forEach {
            it.J0()
            it.Y()
        }
        h0()!!.Y()
        c0().z()
    }

    /**
     * Unlike G, this cancels every pending edit instead of deactivating, and ends with r() rather
     * than z().
     */
    fun I() {
        b0().cancelAllEditsForAll()
        s0()
        m.forEach { it.Y() }
        h0()!!.Y()
        c0().r()
    }

    fun G() {
        b0().deactivate()
        s0()
        m.forEach {
            it.J0()
            it.Y()
        }
        h0()!!.Y()
        c0().z()
    }

    override fun L(f: Float) {
        h0()!!.Y0(f)
        m.forEach { it.Y0(f) }
    }

    /**
     * The root maps to 0, and so does the first extra part. A part that is not in the list gives
     * -1.
     */
    fun d0(p: ModelPart): Int {
        return if (p == h0()) 0 else m.indexOf(p)
    }

    // The root part is created on first access
    fun h0(): ModelPart? {
        if (n == null) {
            val created = ModelPart.C.a(this)
            n = created
            created!!.Z0(true)
            // Saves the new root part's state into the model state so that it is persisted.
            w()!!.setRootPartState(n!!.r0())
        }
        return n
    }

    fun e0(): List<ModelPart> {
        return m
    }

    fun f0(): CopyOnWriteArrayList<ModelPart> {
        return m
    }

    fun g0(): com.airbnb.lottie.model.SwitchableChangeSource<Int> {
        return t
    }

    override fun E(): Boolean = o

    /**
     * Enabling resets N and M to 0; disabling clears every part's flag through w0(null).
     */
    override fun O(value: Boolean) {
        if (o == value) {
            return
        }
        o = value
        if (value) {
            N(0f)
            M(0f)
        }
        if (!value) {
            w0(null)
        }
    }

    override fun Q(name: String, modelurl: String, previewUrl: String) {
        // A new model URL invalidates the controller and the entity node, so the next h rebuilds
        // them.
        if (w()!!.relurl != modelurl) {
            b0().reset()
            s0()
        }
        super.Q(name, modelurl, previewUrl)
        Y()
    }

    fun addPart(part: ModelPart, idx: Int = -1) {
        val oldCount = m.size
        // An index of -1 or one out of range appends. With 3 parts, idx 3 appends and t reports 3
        // to 4.
        if (idx >= 0 && idx < m.size) {
            m.add(idx, part)
            w()!!.addPart(part.r0()!!, idx)
        } else {
            m.add(part)
            w()!!.addPart(part.r0()!!)
        }
        part.I0()
        c0().C(part)
        b0().refresh()
        t.o(oldCount, m.size)
        n().markChanged(true)
    }

    fun q0(part: ModelPart?) {
        c0().C(part)
    }

    fun r0(p: ModelPart) {
        b0().removeOverride(p.r0()!!.id)
        m.remove(p)
        p.J0()
        p.Y()
        c0().D()
        w()!!.removePart(p.r0()!!)
        b0().refresh()
        // Reports the old count as one more than the new one, for example 4 to 3.
        t.o(m.size + 1, m.size)
        n().markChanged(true)
    }

    /**
     * Clears every part's flag, and the root's flag unless the root is the target, then sets the
     * flag on part. null clears all of them.
     */
    fun w0(part: ModelPart?) {
        m.forEach { it.a1(false) }
        if (part != h0()) {
            h0()!!.a1(false)
        }
        part?.a1(true)
    }

    fun Y() {
        q()?.let { modelPath ->
            ModelConverter.convertModelIfNeeded(modelPath)
        }
    }

    fun k0(): Boolean {
        return w()!!.isSetTextureMethod
    }

    /**
     * The model is marked modified only when the flag actually changes.
     */
    fun x0(enabled: Boolean) {
        if (w()!!.isSetTextureMethod != enabled) {
            w()!!.isSetTextureMethod = enabled
            w()!!.setModified(true)
        }
    }

    open fun p0() {
        m.forEach { it.releaseNative() }
        h0()!!.releaseNative()
        c0().A()
    }

    /**
     * The native model is updated against this node before the visibility check. When x() is
     * false, an empty list is returned.
     */
    override fun h(sceneRenderImpl: WorldCoordinates): List<RenderEntityGroup> {
        val renderItems = ArrayList<RenderEntityGroup>(3)
        if (p == null) {
            val localNode = FiPureModelEntitiesNode(this)
            b0().setNode(localNode, q)
            p = localNode
        }
        c0().j(sceneRenderImpl, p!!)
        (p as? FiPureModelEntitiesNode)?.publishEntityMap()
        if (!c0().x()) {
            return renderItems
        }
        renderItems.add(p!!)
        // The indicator is added only when E() is set and the composition is previewing with its
        // preview cache on. At this point the list holds only p, so only p is highlighted or
        // unhighlighted.
        if (E() && !n().composition.isPreviewCacheOff() && n().composition.isPreviewing()) {
            if (v()) {
                renderItems.forEach { item ->
                    if (item is ModelNode) {
                        item.setHighlighted(true)
                    }
                }
            } else {
                renderItems.forEach { item ->
                    if (item is ModelNode) {
                        item.setHighlighted(false)
                    }
                }
            }
            renderItems.add(a0(sceneRenderImpl))
        }
        // Shadow flags are reapplied on every call that reaches this point.
        p!!.setShadowFlags(n().castsShadow(), n().receivesShadow())
        return renderItems
    }

    fun <T> u0(task: Supplier2<T>): T? {
        return c0().I(task)
    }

    fun <T> v0(task: Supplier2<T>): T? {
        return c0().G(task)
    }

    fun l0(): Long = q

    /**
     * The key changes whenever s0 raises q.
     */
    fun n0(): String = "pure-material-node:${m()}:$q"

    /**
     * Needs p to be set, as h ensures. The indicator is made once per node version, because s0
     * clears u.
     */
    fun a0(sceneRenderImpl: WorldCoordinates): ModelIndicatorNode {
        if (u == null) {
            val entityGroup = (n().getRenderer() as Model3DLayer).getThickCache()
            u = ModelIndicatorNode(entityGroup, p!!)
        }
        val boxMin = c0().v()!!
        val boxMax = c0().u()!!
        u!!.setIndicatorBounds(
            boxMin,
            v(),
            boxMax,
            i(sceneRenderImpl),
            sceneRenderImpl
        )
        return u!!
    }

    /**
     * Returns the raised count, for example 5 becomes 6, and marks the model modified.
     */
    fun j0(): Long {
        w()!!.partCount += 1
        w()!!.setModified(true)
        return w()!!.partCount
    }

    /**
     * Only the current node triggers a reset, so disposing an old node leaves a newer one in
     * place.
     */
    fun o0(disposedNode: FiPureModelEntitiesNode) {
        if (p === disposedNode) {
            s0()
        }
    }

    // Releases the current entity node and advances the node version
    fun s0() {
        val localNode = p
        if (localNode is FiPureModelEntitiesNode) {
            b0().clearNode(localNode, q)
        }
        p = null
        u = null
        // After this, the next h registers a new node under the new version.
        q += 1L
    }

    /**
     * Returns the same corner that a0 treats as the maximum; p returns the minimum.
     */
    override fun o(): Point3D? {
        return c0().u()
    }

    override fun p(): Point3D? {
        return c0().v()
    }

    fun i0(): com.airbnb.lottie.model.ObservableProperty<Int> {
        return s
    }

    fun t0(task: Runnable) {
        c0().E(task)
    }
}
