/*
 * Ties one part of a 3D mesh model to a native part object and to two texture slots, background
 * and foreground, each of which fills the part with nothing, a layer, a solid colour or a
 * gradient. Persistent settings live in a ModelPartState reached through r0(), which creates a
 * blank one on demand. The angle, rotation, centre and UV method properties write that state and
 * then call model.q0 with this part. Native work goes through runOnNative or callOnNative, which
 * capture the current handle and run a task only if that handle is still current when it executes,
 * so createNative must run before mesh, UV range or selection queries return data. Each
 * TextureSlot keeps its draw type in the state, keeps its keyframe animations in step with one
 * shared progress value, and renders a bitmap on request. getRenderer wraps the part in a
 * PurePartComposerTexture sized by computeSize.
 */
package com.airbnb.lottie.model.layer

import com.airbnb.lottie.persist.AnimatableState

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import analytics.BitmapPool
import analytics.PerfRegistry
import app.animation.animatable.GradientColorAnimatable
import app.animation.animatable.IntegerAnimatable
import app.animation.animatable.PointFAnimatable
import app.async.Predicate
import app.async.Supplier2
import app.util2.BitmapUtils
import app.callback.ActionCallback
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.SwitchableChangeSource
import com.airbnb.lottie.model.content.GradientColor
import com.airbnb.lottie.persist.MaterialObject
import com.airbnb.lottie.persist.MaterialObjectState
import com.airbnb.lottie.persist.ModelPartState
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.TextureTransform
import com.elrirel.data.MySize
import com.elrirel.natives.NativeMethods
import app.animation.timeline.partName
import app.render.PartTexture
import app.render.PurePartComposerTexture
import ae.melvinor.ResourceHolder
import animation.keyframe.SceneNode
import animation.keyframe.WorldCoordinates
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.render2.getFloatBytes
import app.util2.CancelToken

/**
 * isRoot only seeds root, which Z0 can change later; createNative passes whatever value root holds
 * at that moment to the native side.
 */
class ModelPart(
        isRoot: Boolean = false,
        val model: Pure3DMeshModel) {

    private var root = isRoot

    /**
     * Background slot; fgTexture below is the foreground one. Both are inner objects that read and
     * write this part's ModelPartState through r0().
     */
    var bkTexture = TextureSlot(true)
        private set
    var fgTexture = TextureSlot(false)
        private set
    /**
     * After changing what a slot draws, the apply, clear and reset methods of TextureSlot call
     * o(null, slot) here; s0 exposes it.
     */
    private val slotListeners = SwitchableChangeSource<TextureSlot>()

    private var initialized = true
    /**
     * Created by the first getRenderer call that finds a slot drawing something, then reused and
     * only resized.
     */
    private var renderer: PurePartComposerTexture? = null
    /**
     * Changing it through setNeedsRedraw also calls setResourcesDirty on the owner; setting the
     * same value does nothing.
     */
    private var needsRedraw = false
    private var material: MaterialObject? = null
    /**
     * One MeshData per native mesh index. getMeshs rebuilds it only when the native count differs
     * from its size, and clearMeshes empties it.
     */
    private val meshes = ArrayList<MeshData>()
    /**
     * Set by setState, or created blank by r0 on first access; every angle, centre, UV and texture
     * setting below is stored here.
     */
    private var state: ModelPartState? = null
    /**
     * Set once by createNative and cleared by destroyNativePart. The run and call helpers compare
     * it with the handle they captured when the task was queued.
     */
    private var nativeHandle: Long? = null
    /**
     * Cached result of getUvRange; it stays null, and is asked for again, while the native side
     * returns null.
     */
    private var uvRange: FloatArray? = null
    /**
     * Id of the first thread that ran a native task or destruction for this part; 0 means no
     * thread has done so yet.
     */
    private var ownerThreadId: Long = 0
    private var visible = false

    /**
     * When renderBitmap is called with fireListener set, it dispatches doAction with the rendering
     * slot to each callback here.
     */
    private var actionQueue = ActionDispatcher<ActionCallback<TextureSlot>>()

    // The model, the two texture slots and the angle, centre, rotation and UV properties under the
    // names their callers use.
    fun m0(): Pure3DMeshModel = model
    fun d0(): TextureSlot = bkTexture
    fun i0(): TextureSlot = fgTexture
    fun v0(): ObservableProperty<Float> = topAngleProp
    fun e0(): ObservableProperty<Float> = bottomAngleProp
    fun k0(): ObservableProperty<Float> = leftAngleProp
    fun q0(): ObservableProperty<Float> = rightAngleProp
    fun f0(): ObservableProperty<Float> = centerXProp
    fun g0(): ObservableProperty<Float> = centerYProp
    fun x0(): ObservableProperty<Int> = uvMethodProp
    fun z0(): ObservableProperty<Float> = xAxisRotationProp
    fun A0(): ObservableProperty<Float> = tbRotationProp

    fun s0(): SwitchableChangeSource<TextureSlot> {
        return slotListeners
    }

    /**
     * Only layer-drawing slots are detached, to be balanced by I0; slots of other types
     * never hold an attachment.
     */
    fun J0() {
        if (bkTexture.isLayerDraw()) {
            model.n().getContainerParent().Cd(bkTexture.layer!!.getRenderer())
        }
        if (fgTexture.isLayerDraw()) {
            model.n().getContainerParent().Cd(fgTexture.layer!!.getRenderer())
        }
    }

    fun I0() {
        // Counterpart of J0: each layer-drawing slot that has a layer passes its renderer to Sa
        // instead of Cd.
        if (bkTexture.layer != null && bkTexture.isLayerDraw()) {
            model.n().getContainerParent().Sa(bkTexture.layer!!.getRenderer())
        }
        if (fgTexture.isLayerDraw() && fgTexture.layer != null) {
            model.n().getContainerParent().Sa(fgTexture.layer!!.getRenderer())
        }
    }

    fun D0(): Boolean {
        return root
    }

    fun getVisible(): Boolean {
        return visible
    }

    /**
     * True when the layer renderer of either slot reports that it uses r. The background slot is
     * checked first, and slots without a layer are skipped.
     */
    fun B0(r: ResourceHolder): Boolean {
        if (bkTexture.getLayerModel() != null && bkTexture.getLayerModel()!!.layer.usesResource(
                        r)) {
            return true
        }
        if (fgTexture.getLayerModel() != null && fgTexture.getLayerModel()!!.layer.usesResource(
                        r)) {
            return true
        }
        return false
    }

    /**
     * Needs the part state, so it must follow setState. It takes the saved material state, or a
     * new MaterialObjectState when none was saved, and then restores both slots from their saved
     * draw types.
     */
    fun initMaterial() {
        material = MaterialObject()
        material!!.setState(model.n(),
                r0()!!.materialObjectState ?: MaterialObjectState())
        bkTexture.restoreFromState()
        fgTexture.restoreFromState()
    }

    /**
     * Calls o with a null first argument for each slot, foreground first, the same call the slot
     * methods make after a change.
     */
    fun resetSlotListeners() {
        slotListeners.o(null, fgTexture)
        slotListeners.o(null, bkTexture)
    }

    /**
     * Queues native destruction through destroyNative, then empties the mesh list right away.
     */
    fun Y() {

        destroyNative()
        clearMeshes()
    }

    /**
     * Returns false and skips model.q0 when the value equals the stored one. The left, right and
     * top angle setters below follow the same pattern.
     */
    fun setBottomAngle(newv: Float): Boolean {
        if (newv == r0()!!.bottomAngle) {
            return false
        }
        r0()!!.bottomAngle = newv
        model.q0(this)
        return true
    }

    fun setLeftAngle(newv: Float): Boolean {

        if (newv == r0()!!.leftAngle) {
            return false
        }
        r0()!!.leftAngle = newv
        model.q0(this)
        return true
    }

    fun setRightAngle(newv: Float): Boolean {

        if (newv == r0()!!.rightAngle) {
            return false
        }
        r0()!!.rightAngle = newv
        model.q0(this)
        return true
    }

    fun setTopAngle(newv: Float): Boolean {

        if (newv == r0()!!.topAngle) {
            return false
        }
        r0()!!.topAngle = newv
        model.q0(this)
        return true
    }

    /**
     * Does nothing without a native part. The handle is captured now and compared again when
     * model.t0 runs the block, so a task queued before the part was destroyed or recreated is
     * dropped with a log line instead of running against another handle.
     */
    fun runOnNative(task: Runnable) {
        val handle = nativeHandle ?: return

        model.t0 {
            runIfHandleMatches(handle, task)
        }
    }

    private fun runIfHandleMatches(handle: Long, task: Runnable) {

        if (ownerThreadId != 0L) {
            ownerThreadId.compareTo(Thread.currentThread().id)
        }
        // The first thread to run a native task here becomes the recorded owner, and later calls
        // leave the value alone.
        if (ownerThreadId == 0L) {
            ownerThreadId = Thread.currentThread().id
        }
        if (nativeHandle == handle) {
            task.run()
        } else {
            AppLogger.log(partName, "nativeResult is different")
        }
    }

    /**
     * Returns null when there is no native part, or when the handle changed before model.v0 ran
     * the block; callers must treat null as no data.
     */
    fun <T> callOnNative(task: Supplier2<T>): T? {
        val handle = nativeHandle ?: return null
        return model.v0<T?> { callIfHandleMatches(handle, task) }
    }

    private fun <T> callIfHandleMatches(handle: Long, task: Supplier2<T>): T? {
        if (ownerThreadId != 0L) {
            ownerThreadId.compareTo(Thread.currentThread().id)
        }
        if (ownerThreadId == 0L) {
            ownerThreadId = Thread.currentThread().id
        }
        return if (handle == nativeHandle) {
            task.get()
        } else {
            AppLogger.log(partName, "nativeResult is different")
            null
        }
    }

    fun clearMeshes() {
        meshes.clear()

    }

    fun isSelected(): Boolean {
        return checkSelectedState()
    }

    /**
     * Creates the native part only once; a second call while a handle exists is ignored. Uses the
     * current root flag, so Z0 must come first.
     */
    fun createNative(modelNative: Long) {

        if (nativeHandle == null) {
            // The value model.v0 returns becomes the handle; partCreate receives modelNative
            // together with the current root flag.
            nativeHandle = model.v0<Long> {
                createNativePart(modelNative)
            }
        }
    }

    fun setMaterial(m: MaterialObject?) {
        material = m
    }

    fun l0(): MaterialObject? {
        return material
    }

    /**
     * Writes only when the name differs; it does not mark the state modified.
     */
    fun setName(value: String) {
        if (value != r0()!!.name) {
            r0()!!.name = value
        }
    }

    fun n0(): String {
        return r0()!!.name
    }

    /**
     * Uses the same guard as destroyNative: destruction is queued only while a handle exists.
     */
    fun releaseNative() {
        if (nativeHandle != null) {
            destroyNative()
        }
    }

    /**
     * Sends one progress value to both slots and to the material, if there is one, so all their
     * animations follow the same timeline.
     */
    fun Y0(p: Float) {
        bkTexture.setProgress(p)
        fgTexture.setProgress(p)
        material?.setProgress(p)

    }

    /**
     * Destruction goes through runOnNative, so it happens only if the handle captured now is still
     * current. destroyNativePart then clears the handle, which makes later calls do nothing.
     */
    fun destroyNative() {
        nativeHandle ?: return
        runOnNative {
            destroyNativePart()
        }
    }

    /**
     * Only a native part created after this call sees the new flag, because createNativePart reads
     * root at creation time.
     */
    fun Z0(isRoot: Boolean) {
        root = isRoot
    }

    /**
     * Calls markChanged on the owner only when visibility actually flips.
     */
    fun a1(value: Boolean) {
        if (visible != value) {
            visible = value
            model.n().markChanged(true)
        }
    }

    /**
     * The part is drawn see-through while its texture position is edited (PartTexturePosUI turns it
     * on when it opens and off when it closes); the renderer reads it for the part's highlight.
     */
    var isTransparent = false
        private set

    fun c1(value: Boolean) {
        if (isTransparent != value) {
            isTransparent = value
            model.n().markChanged(true)
        }
    }

    /**
     * A missing native part or a changed handle makes callOnNative return null, which is reported
     * as not selected.
     */
    fun checkSelectedState(): Boolean {
        val selected = callOnNative<Boolean?>(Supplier2<Boolean?> { checkSelected() })
        if (selected != null) {
            return selected
        }
        return false
    }

    /**
     * Replaces the state object without reloading the slots; factory b follows it with
     * initMaterial, which restores them from the new state.
     */
    fun setState(value: ModelPartState?) {
        state = value
    }

    fun setNeedsRedraw(value: Boolean) {
        if (needsRedraw != value) {
            needsRedraw = value
            model.n().setResourcesDirty(true)
        }
    }

    fun getNeedsRedraw(): Boolean {
        return needsRedraw
    }

    /**
     * Lazy view of one native mesh of this part. Each array is fetched through callOnNative on
     * first use and then cached. A null result leaves its cache empty, so the next call asks
     * again; once filled, a cache keeps its array for the life of the object.
     */
    inner class MeshData(meshIndex: Int) : SceneNode() {

        private val meshIndex: Int

        /**
         * An empty array stands in for a null result here and in the other overrides.
         */
        override fun getIndices(): IntArray = getIndexArray() ?: IntArray(0)
        /**
         * Uses entries 3 to 5 of the six-value box array; any other length, or no array at all,
         * falls back to SceneNode's own value.
         */
        override fun getPoint3D(): Point3D? {
            getBoxArray()?.takeIf { it.size == 6 }?.let {
                return Point3D(it[3], it[4], it[5])
            }
            return super.getPoint3D()
        }
        /**
         * Uses entries 0 to 2 of the same six-value box array, with the same fallback.
         */
        override fun getPoint3DAlt(): Point3D? {
            getBoxArray()?.takeIf { it.size == 6 }?.let {
                return Point3D(it[0], it[1], it[2])
            }
            return super.getPoint3DAlt()
        }
        // The mesh source reads positions through getColors, normals through getVertices and
        // uvs through getNormals.
        override fun getVertices(): FloatArray = getNormalArray() ?: FloatArray(0)
        override fun getNormals(): FloatArray = getUvArray() ?: FloatArray(0)
        /**
         * Compares uvMethodProp.w() with c(), which is 4, and g(), which is 3. For example, a UV
         * method of 3 gives 4 and a UV method of 1 gives 2.
         */
        override fun getDimension(): Int {
            if (uvMethodProp.w() == c()
                    || uvMethodProp.w() == g()) {
                return 4
            } else {
                return 2
            }
        }
        override fun getColors(): FloatArray = getVertexArray() ?: FloatArray(0)

        private var vertexCache: FloatArray? = null
        private var indexCache: IntArray? = null
        private var normalCache: FloatArray? = null
        private var uvCache: FloatArray? = null
        private var boxCache: FloatArray? = null
        override fun release() {


        }

        init {
            this.meshIndex = meshIndex
        }

        fun getBoxArray(): FloatArray? {
            if (boxCache == null) {
                boxCache = callOnNative<FloatArray?>(Supplier2<FloatArray?> { queryBox() })
            }
            return boxCache
        }

        fun getIndexArray(): IntArray? {
            if (indexCache == null) {
                indexCache = callOnNative<IntArray?>(Supplier2<IntArray?> { queryIndices() })
            }
            return indexCache
        }

        fun getNormalArray(): FloatArray? {
            if (normalCache == null) {
                normalCache = callOnNative<FloatArray?>(Supplier2<FloatArray?> { queryNormals() })
            }
            return normalCache
        }

        fun getUvArray(): FloatArray? {
            if (uvCache == null) {
                uvCache = callOnNative<FloatArray?>(Supplier2<FloatArray?> { queryUvs() })
            }
            return uvCache
        }

        fun getVertexArray(): FloatArray? {
            if (vertexCache == null) {
                vertexCache = callOnNative<FloatArray?>(Supplier2<FloatArray?> { queryVertices() })
            }
            return vertexCache
        }

        /**
         * Each of these five queries reads nativeHandle at call time and passes this mesh's index.
         * They run inside callOnNative, which has already compared the handle.
         */
        private fun queryBox(): FloatArray? {
            return NativeMethods.partGetBox(meshIndex, nativeHandle!!)
        }

        private fun queryIndices(): IntArray? {
            return NativeMethods.partGetIndices(meshIndex, nativeHandle!!)
        }

        private fun queryNormals(): FloatArray? {
            return NativeMethods.partGetNormals(meshIndex, nativeHandle!!)
        }

        private fun queryUvs(): FloatArray? {
            return NativeMethods.partGetUvs(meshIndex, nativeHandle!!)
        }

        private fun queryVertices(): FloatArray? {
            return NativeMethods.partGetVertexs(meshIndex, nativeHandle!!)
        }

    }

    fun getActionQueue(): ActionDispatcher<ActionCallback<TextureSlot>> {
        return actionQueue
    }

    /**
     * Fill for one side of the part, background or foreground. The draw type lives in
     * ModelPartState: 0 none, 1 layer, 2 color, 3 gradient. The setters and loaders below keep
     * that type in line with the matching animatable, or the layer attached through getContainerParent().Sa.
     */
    inner class TextureSlot(
            val background: Boolean
    ) {
        /**
         * Setting a new layer first calls setOwnerLayer with the owner layer; setting the same layer again
         * does nothing.
         */
        var layer: Layer? = null
            set(value) {
                if (field != value) {
                    value?.setOwnerLayer(model.n())
                    field = value
                }
            }
        /**
         * Last value given to setProgress. Each animatable setter below applies it to a newly
         * created animation, so a fresh animation starts at the current time instead of at 0.
         */
        private var progress: Float = 0f

        /**
         * Inputs and output of the last createLinearGradient call, kept so the shader can be
         * reused.
         */
        private var gradientColorCache: GradientColor? = null
        private var gradientStartCache: PointF? = null
        private var gradientEndCache: PointF? = null
        private var linearGradientCache: LinearGradient? = null

        // for color:
        var color: IntegerAnimatable? = null
            set(value) {
                // Assigning the same animatable keeps the existing animation. A new one gets a
                // freshly created keyframe animation set to the stored progress, and null drops
                // the animation. The gradient, start and end setters below work the same way.
                if (field != value) {
                    field = value
                    if (value != null) {
                        colorAnim = value.createAnimation() as IntegerKeyframeAnimation
                        colorAnim!!.progress = progress
                        return
                    }
                    colorAnim = null
                }
            }
        var colorAnim: IntegerKeyframeAnimation? = null
            private set

        //for gradient:
        var gradient: GradientColorAnimatable? = null
            set(value) {
                if (field != value) {
                    field = value
                    if (value != null) {
                        gradientAnim = value.createAnimation() as GradientColorKeyframeAnimation
                        gradientAnim!!.setProgress(progress)
                        return
                    }
                    gradientAnim = null
                }
            }
        private var gradientAnim: GradientColorKeyframeAnimation? = null

        var gradientStart: PointFAnimatable? = null
            set(value) {
                if (value != field) {
                    field = value
                    if (value != null) {
                        gradientStartAnim = value.createAnimation() as PointFKeyframeAnimation
                        gradientStartAnim!!.progress = progress
                        return
                    }
                    gradientStartAnim = null
                }
            }
        private var gradientStartAnim: PointFKeyframeAnimation? = null

        var gradientEnd: PointFAnimatable? = null
            set(value) {
                if (value != field) {
                    field = value
                    if (value != null) {
                        gradientEndAnim = value.createAnimation() as PointFKeyframeAnimation
                        gradientEndAnim!!.progress = progress
                        return
                    }
                    gradientEndAnim = null
                }
            }
        private var gradientEndAnim: PointFKeyframeAnimation? = null

        /**
         * The first lambda stores a non-null factor on this slot's side and calls
         * setResourcesDirty even when the value is unchanged, then returns what it was given. The
         * trailing lambda reads the stored factor for the same side.
         */
        var textureScaleProp = ObservableProperty<Float>(
                Predicate<Float?, Float?> { value ->
                    if (value != null) {

                        if (background) {
                            r0()!!.bkTextureScaleFactor = value
                        } else {
                            r0()!!.fgTextureScaleFactor = value

                        }
                        model.n().setResourcesDirty(true)

                    }
                    value
                }
        ) {
            if (background) {
                r0()!!.bkTextureScaleFactor
            } else {
                r0()!!.fgTextureScaleFactor
            }
        }
            private set

        /**
         * Writes go through setTranslateValue, so an unchanged point marks nothing. The lambda
         * returns the stored translate, which is the new point after a change and the old one when
         * the input is null.
         */
        var translateProp = ObservableProperty<PointF>(
                Predicate<PointF?, PointF?> { value ->
                    if (value != null) {
                        setTranslateValue(value.x, value.y)
                    }
                    if (background) {
                        r0()!!.bkTextureTransform!!.translate
                    } else {
                        r0()!!.fgTextureTransform!!.translate

                    }
                }
        ) {
            if (background) {
                r0()!!.bkTextureTransform!!.translate
            } else {
                r0()!!.fgTextureTransform!!.translate
            }
        }
            private set

        /**
         * setScaleValue stores a zero component as 0.00001, so the point this lambda returns can
         * differ from the one passed in.
         */
        var scaleProp = ObservableProperty<PointF>(
                Predicate<PointF?, PointF?> { value ->
                    if (value != null) {
                        setScaleValue(value.x, value.y)
                    }
                    textureTransform().scale
                }
        ) {
            textureTransform().scale
        }
            private set

        var rotateProp = ObservableProperty<Float>(
                Predicate<Float?, Float?> { value ->
                    if (value != null) {
                        setRotationValue(value)
                    }
                    textureTransform().rotate
                }
        ) {
            textureTransform().rotate
        }
            private set

        /**
         * Requires this side's TextureTransform to exist in the state; a missing one throws at the
         * !!.
         */
        fun textureTransform(): TextureTransform {
            return if (background) {
                r0()!!.bkTextureTransform!!
            } else {
                r0()!!.fgTextureTransform!!
            }
        }

        fun isNoneDraw(): Boolean {
            return getDrawType() == 0
        }

        fun isLayerDraw(): Boolean {
            return getDrawType() == 1
        }

        fun isColorDraw(): Boolean {
            return getDrawType() == 2
        }

        fun isGradientDraw(): Boolean {
            return getDrawType() == 3
        }

        /**
         * Types 0 and 1 count as fit and every other value as scaled. Among the scaled types only
         * 3 is fill, so types 2 and 4 scale to fit inside the target; renderBitmap branches on
         * these tests.
         */
        fun isResizeFit(): Boolean {
            return getResizeType() == 0 || getResizeType() == 1
        }

        fun isResizeScaled(): Boolean {
            return !isResizeFit()
        }

        fun isResizeFill(): Boolean {
            return getResizeType() == 3
        }

        fun getDrawType(): Int {
            val drawType =
                    if (background) r0()!!.bkDrawType else r0()!!.fgDrawType

            return drawType
        }

        fun getResizeType(): Int {
            val resizeType =
                    if (background) r0()!!.bkResizeType else r0()!!.fgResizeType

            return resizeType
        }

        /**
         * Marks resources dirty only on a change. The early return on the background side has the
         * same effect as falling through.
         */
        fun setResizeType(value: Int) {
            if (background) {
                if (r0()!!.bkResizeType != value) {
                    r0()!!.bkResizeType = value
                    model.n().setResourcesDirty(true)
                    return
                }
            } else {
                if (r0()!!.fgResizeType != value) {
                    r0()!!.fgResizeType = value
                    model.n().setResourcesDirty(true)
                }
            }
        }

        /**
         * Stores p even for type 0, then advances only the animation or layer renderer that
         * matches the current draw type; the animations of the other types keep their last
         * progress.
         */
        fun setProgress(p: Float) {
            progress = p
            if (getDrawType() == 0) {
                return
            }
            if (getDrawType() == 2) {
                colorAnim?.progress = p
            } else if (getDrawType() == 3) {
                gradientAnim?.setProgress(p)
                gradientStartAnim?.progress = p
                gradientEndAnim?.progress = p
            } else if (getDrawType() == 1) {
                layer?.getRenderer()?.setProgress(p)
            }
        }

        /**
         * Performs the same steps as resetToNone. It passes any layer's renderer to Cd before
         * dropping the layer, writes draw type 0 for this side, calls o on the listeners, dirties
         * resources and marks the state modified. The colour and gradient animatables stay in
         * their fields.
         */
        fun clearSlotIfNeeded() {
            if (layer != null) {
                model.n().getContainerParent().Cd(layer!!.getRenderer())
                layer = null
            }
            if (background) {
                r0()!!.bkDrawType = 0
            } else {
                r0()!!.fgDrawType = 0
            }
            s0().o(null, this)
            model.n().setResourcesDirty(true)
            r0()!!.setModified(true)
        }

        /**
         * applyDrawInfo falls back to this for type 0 and for any type it does not recognise.
         */
        fun resetToNone() {
            if (layer != null) {
                model.n().getContainerParent().Cd(layer!!.getRenderer())
                layer = null
            }
            if (background) {
                r0()!!.bkDrawType = 0
            } else {
                r0()!!.fgDrawType = 0
            }
            s0().o(null, this)
            model.n().setResourcesDirty(true)
            r0()!!.setModified(true)
        }

        /**
         * Rebuilds the runtime objects from the saved draw type: 2 loads a colour, 3 a gradient
         * and 1 a layer. Type 0, or any other value, leaves the slot as it is.
         */
        fun restoreFromState() {
            if (background) {
                if (r0()!!.bkDrawType != 0) {
                    if (r0()!!.bkDrawType == 2) {
                        loadColorFromState()
                        return
                    }
                    if (r0()!!.bkDrawType == 3) {
                        loadGradientFromState()
                        return
                    }
                    if (r0()!!.bkDrawType == 1) {
                        loadLayerFromState()
                        return
                    }
                }
            } else {
                if (r0()!!.fgDrawType != 0) {
                    if (r0()!!.fgDrawType == 2) {
                        loadColorFromState()
                        return
                    }
                    if (r0()!!.fgDrawType == 3) {
                        loadGradientFromState()
                        return
                    }
                    if (r0()!!.fgDrawType == 1) {
                        loadLayerFromState()
                    }
                }
            }
        }

        /**
         * Reads the same key that applyColor saves under. When nothing is saved, a constant
         * animatable of -1 is used and is not written back to the state.
         */
        fun loadColorFromState() {
            val key = if (background) "bk_colortexture" else "fg_colortexture"
            val colorState = r0()!!.findAnimatableState(key)
            if (colorState != null) {
                color = IntegerAnimatable(model.n().a, colorState as AnimatableState<Int>)
                return
            }
            AppLogger.log(partName, "color state is null,so create a new one")
            color = IntegerAnimatable(model.n().a, -1)
        }

        /**
         * Without the colour state, the whole slot is cleared to type 0. A missing start or end
         * falls back to (0,0) or (0,1), the same defaults renderBitmap uses when an animation is
         * absent, and these fallbacks are not saved.
         */
        fun loadGradientFromState() {
            val key = if (background) "grad_color_bk" else "grad_color_fg"
            val colorState = r0()!!.findAnimatableState(key)
            if (colorState == null) {
                AppLogger.log(partName, "failed to load gradient color state for mesh,isBk:$background ")
                clearSlotIfNeeded()
                return
            }
            val ownerLayer = model.n()
            gradient = GradientColorAnimatable(ownerLayer.a, colorState as AnimatableState<GradientColor>)
            val startKey = if (background) "grad_start_bk" else "grad_start_fg"
            val startState = r0()!!.findAnimatableState(startKey)
            if (startState != null) {
                gradientStart = PointFAnimatable(ownerLayer.a, startState as AnimatableState<PointF>)
            } else {
                gradientStart = PointFAnimatable(ownerLayer.a, PointF())
                AppLogger.log(partName, "failed to load start state for mesh,isBk:$background")
            }
            val endKey = if (background) "grad_end_bk" else "grad_end_fg"
            val endState = r0()!!.findAnimatableState(endKey)
            if (endState != null) {
                gradientEnd = PointFAnimatable(ownerLayer.a, endState as AnimatableState<PointF>)
                return
            }
            gradientEnd = PointFAnimatable(ownerLayer.a, PointF(0.0f, 1.0f))
            AppLogger.log(partName, "failed to load end state for mesh,isBk:$background")
        }

        /**
         * Creates the layer from this side's saved layer state, stores it back as bkLayer or
         * fgLayer, and passes its renderer to Sa. With no saved state, the draw type becomes 0,
         * the state is marked modified and nothing is attached.
         */
        fun loadLayerFromState() {
            val ownerLayer = model.n()
            if (background) {
                if (r0()!!.bkLayerState != null) {
                    layer = ownerLayer.composition.createLayer(ownerLayer.getContainerParent(), r0()!!.bkLayerState)
                    r0()!!.bkLayer = layer
                } else {
                    AppLogger.log(partName, "current background layer state is null,so reset texture to nothing")
                    r0()!!.bkDrawType = 0
                    r0()!!.setModified(true)
                }
            } else {
                if (r0()!!.fgLayerState != null) {
                    layer = ownerLayer.composition.createLayer(ownerLayer.getContainerParent(), r0()!!.fgLayerState)
                    r0()!!.fgLayer = layer
                } else {
                    AppLogger.log(partName, "current foreground layer state is null,so reset texture to nothing")
                    r0()!!.fgDrawType = 0
                    r0()!!.setModified(true)
                }
            }
            if (layer != null) {
                model.n().getContainerParent().Sa(layer!!.getRenderer())
            }
        }

        /**
         * Writes the draw type to the state first, then applies the matching content. Type 2 needs
         * color, type 3 needs gradientColor, gradientStart and gradientEnd, and type 1 needs
         * layer, or the !! throws. For example, a DrawInfo of type 5 is stored as 5 and then
         * resetToNone overwrites it with 0.
         */
        fun applyDrawInfo(cti: DrawInfo) {
            if (background) {
                r0()!!.bkDrawType = cti.drawType
                if (cti.drawType == 2) {
                    applyColor(cti.color!!)
                    return
                }
                if (cti.drawType == 3) {
                    applyGradient(cti.gradientColor!!, cti.gradientStart!!, cti.gradientEnd!!)
                    return
                }
                if (cti.drawType == 1) {
                    applyLayer(cti.layer!!)
                    return
                }
                resetToNone()
                return
            }
            r0()!!.fgDrawType = cti.drawType
            if (cti.drawType == 2) {
                applyColor(cti.color!!)
                return
            }
            if (cti.drawType == 3) {
                applyGradient(cti.gradientColor!!, cti.gradientStart!!, cti.gradientEnd!!)
                return
            }
            if (cti.drawType == 1) {
                applyLayer(cti.layer!!)
                return
            }
            resetToNone()
        }

        /**
         * Sizes are raised to at least getFloatBytes() on each axis. Returns null when the
         * active animation or layer yields nothing. When fireListener is set, the action queue is
         * notified on every path that reaches the end, even when null is returned.
         */
        fun renderBitmap(uiw: Int, uih: Int, fireListener: Boolean): Bitmap? {
            var width = uiw
            var height = uih
            // Each axis is raised on its own. For example, with a minimum of m, a request of 0 by
            // 2m renders at m by 2m.
            val minSize = getFloatBytes()
            if (width < minSize || height < minSize) {
                if (width < minSize) {
                    width = minSize
                }
                if (height < minSize) {
                    height = minSize
                }
            }
            // Fills the whole bitmap with the current colour. With no colour animation it returns
            // null without notifying the action queue.
            if (isColorDraw()) {
                val colorValue = colorAnim?.getCurrentValue() ?: return null
                val result = BitmapPool.obtainArgb8888(width, height)!!
                Canvas(result).drawColor(colorValue)
                if (fireListener) {
                    getActionQueue().dispatch { it.doAction(this@TextureSlot) }
                }
                return result
            }
            // Start and end are fractions of the bitmap size. For example, start (0,0) and end
            // (0,1) on a 300x200 bitmap give a vertical gradient from (0,0) to (0,200). A null
            // current gradient returns null without notifying.
            if (isGradientDraw()) {
                val gradientColor = gradientAnim?.getCurrentValue()
                if (gradientColor != null) {
                    val result = BitmapPool.obtainArgb8888(width, height)!!
                    val canvas = Canvas(result)
                    val start = gradientStartAnim?.getCurrentValue() ?: PointF(0.0f, 0.0f)
                    val end = gradientEndAnim?.getCurrentValue() ?: PointF(0.0f, 1.0f)
                    val w = width.toFloat()
                    val h = height.toFloat()
                    val startPt = PointF(start.x * w, start.y * h)
                    val linearGradient = createLinearGradient(gradientColor, startPt, PointF(end.x * w, end.y * h))
                    val paint = Paint()
                    paint.style = Paint.Style.FILL
                    paint.shader = linearGradient
                    canvas.drawRect(RectF(0.0f, 0.0f, w, h), paint)
                    if (fireListener) {
                        getActionQueue().dispatch { it.doAction(this@TextureSlot) }
                    }
                    return result
                }
                return null
            }
            // Layer path; the trace section opened here is closed before every return below.
            if (layer != null && isLayerDraw()) {
                val trace = PerfRegistry.currentTracker
                trace.startSection("drawMeshLayer")
                // Asks the layer renderer for a bitmap with 255 and the default cancel token; a
                // null bitmap ends the trace and returns null without notifying.
                val source = layer!!.getRenderer().createPartBitmap(255, CancelToken.DEFAULT) ?: run {
                    trace.endSection()
                    return null
                }
                var bitmap: Bitmap? = null
                val bounds = RectF(0.0f, 0.0f, source.width.toFloat(), source.height.toFloat())
                // Centres the source, then scales it about its own centre. Fill (type 3) uses the
                // larger ratio and crops, while the other scaled types use the smaller ratio and
                // leave borders; both multiply by the scale factor. For example, a 200x100 source
                // in a 400x400 target with factor 1 gets the translate (100,150); fill scales by
                // max(2,4)=4 to 800x400, fit scales by min(2,4)=2 to 400x200, and both end up
                // centred on (200,200).
                if (isResizeScaled()) {
                    val matrix = Matrix()
                    val centerX = bounds.centerX()
                    val centerY = bounds.centerY()
                    val w = width.toFloat()
                    val h = height.toFloat()
                    matrix.setTranslate((w - bounds.width()) / 2, (h - bounds.height()) / 2)
                    val scaleFactor = textureScaleProp.w()!!
                    if (isResizeFill()) {
                        val scale = scaleFactor * Math.max(w / bounds.width(), h / bounds.height())
                        matrix.preScale(scale, scale, centerX, centerY)
                    } else {
                        val scale = scaleFactor * Math.min(w / bounds.width(), h / bounds.height())
                        matrix.preScale(scale, scale, centerX, centerY)
                    }
                    val scaled = BitmapPool.obtainArgb8888(width, height)
                    Canvas(scaled).drawBitmap(source, matrix, BitmapUtils.antiAliasPaint)
                    bitmap = scaled
                } else {
                    // Fit modes (types 0 and 1) draw at the source size times the scale factor. A
                    // factor that rounds either side down to zero returns null. When the factor is
                    // exactly 1, the source bitmap is used as it is.
                    val scaleFactor = textureScaleProp.w()!!
                    if (scaleFactor != 1.0f) {
                        val scaledWidth = (bounds.width() * scaleFactor).toInt()
                        val scaledHeight = (bounds.height() * scaleFactor).toInt()
                        if (scaledWidth <= 0 || scaledHeight <= 0) {
                            trace.endSection()
                            return null
                        }
                        val matrix = Matrix()
                        val centerX = bounds.centerX()
                        val centerY = bounds.centerY()
                        // For example, factor 0.5 on a 200x100 source gives a 100x50 bitmap.
                        // Scaling about (100,50) puts the content at 50..150 by 25..75, and the
                        // translate (-50,-25) moves it exactly into the new bitmap.
                        matrix.setTranslate((scaledWidth - bounds.width()) / 2, (scaledHeight - bounds.height()) / 2)
                        matrix.preScale(scaleFactor, scaleFactor, centerX, centerY)
                        val scaled = BitmapPool.obtainArgb8888(scaledWidth, scaledHeight)
                        Canvas(scaled).drawBitmap(source, matrix, BitmapUtils.antiAliasPaint)
                        bitmap = scaled
                    } else {
                        bitmap = source
                    }
                    // A result smaller than the target on either axis goes to
                    // BitmapUtils.applyScaleMode with the resize type and the target size; in this
                    // branch the type is already 0 or 1, so it passes through unchanged. A result
                    // at least as large as the target on both axes is returned as it is.
                    if (bitmap.width < width || bitmap.height < height) {
                        bitmap = BitmapUtils.applyScaleMode(bitmap,
                                if (getResizeType() != 1 && getResizeType() != 0) 0 else getResizeType(),
                                width, height)
                    }
                }
                trace.endSection()
                if (fireListener) {
                    getActionQueue().dispatch { it.doAction(this@TextureSlot) }
                }
                return bitmap
            }
            // Reached for type 0, unknown types, or type 1 with no layer; this is the only null
            // return that still notifies the action queue.
            if (fireListener) {
                getActionQueue().dispatch { it.doAction(this@TextureSlot) }
            }
            return null
        }

        /**
         * A zero component becomes 0.00001 before the comparison, so a stored scale is never
         * exactly zero. For example, setting (0,2) twice stores (0.00001,2) once and returns false
         * the second time.
         */
        fun setScaleValue(x: Float, y: Float): Boolean {

            val scaleX = if (x == 0f) {
                0.00001f
            } else {
                x
            }

            val scaleY = if (y == 0f) {
                0.00001f
            } else {
                y
            }

            val transform = textureTransform()
            if (transform.scale.x == scaleX && transform.scale.y == scaleY) {
                return false
            }
            transform.scale = PointF(scaleX, scaleY)
            AppLogger.log("uvtest", "scale,x:%f,y:%f", scaleX, scaleY)

            r0()!!.setModified(true)
            model.n().markChanged(true, 256)
            return true
        }

        /**
         * Returns false when both components match. Otherwise it stores a new PointF, marks the
         * state modified and calls markChanged on the owner with 256; setScaleValue and
         * setRotationValue end the same way.
         */
        fun setTranslateValue(x: Float, y: Float): Boolean {
            val transform = textureTransform()

            if (transform.translate.x == x && transform.translate.y == y) {
                return false
            }
            transform.translate = PointF(x, y)
            AppLogger.log("uvtest", "translate,x:%f,y:%f", x, y)

            r0()!!.setModified(true)
            model.n().markChanged(true, 256)
            return true
        }

        fun setRotationValue(z: Float): Boolean {
            val transform = textureTransform()
            if (transform.rotate == z) {
                return false
            }
            transform.rotate = z
            AppLogger.log("uvtest", "rotate,z:%f", z)

            model.n().markChanged(true, 256)
            r0()!!.setModified(true)

            return true
        }

        /**
         * Wraps a plain colour in a constant animatable and goes through applyColor, so the value
         * is saved and the slot switches to type 2.
         */
        fun setColorValue(color: Int) {
            applyColor(IntegerAnimatable(model.n().a, color))
        }

        /**
         * Drops any layer first, passing its renderer to Cd, because a colour slot holds no layer.
         * It then saves the animatable under the key loadColorFromState reads, sets type 2, calls
         * o on the listeners and marks resources dirty and the state modified.
         */
        fun applyColor(cc: IntegerAnimatable) {
            if (layer != null) {
                model.n().getContainerParent().Cd(layer!!.getRenderer())
                layer = null
            }
            color = cc
            val key = if (background) "bk_colortexture" else "fg_colortexture"
            r0()!!.addAnimatableState(key, color!!)
            if (background) {
                r0()!!.bkDrawType = 2
            } else {
                r0()!!.fgDrawType = 2
            }
            s0().o(null, this)
            model.n().setResourcesDirty(true)
            r0()!!.setModified(true)
        }

        /**
         * Only animatables that differ from the current ones are replaced and saved, so passing
         * the same objects again just rewrites type 3 and repeats the listener call and the dirty
         * and modified marks.
         */
        fun applyGradient(gc: GradientColorAnimatable, start: PointFAnimatable, end: PointFAnimatable) {
            if (layer != null) {
                model.n().getContainerParent().Cd(layer!!.getRenderer())
                layer = null
            }
            if (gradient != gc) {
                gradient = gc
                val key = if (background) "grad_color_bk" else "grad_color_fg"
                r0()!!.addAnimatableState(key, gc)
            }
            if (start != gradientStart) {
                gradientStart = start
                val key = if (background) "grad_start_bk" else "grad_start_fg"
                r0()!!.addAnimatableState(key, start)
            }
            if (end != gradientEnd) {
                gradientEnd = end
                val key = if (background) "grad_end_bk" else "grad_end_fg"
                r0()!!.addAnimatableState(key, end)
            }
            if (background) {
                r0()!!.bkDrawType = 3
            } else {
                r0()!!.fgDrawType = 3
            }
            s0().o(null, this)
            model.n().setResourcesDirty(true)
            r0()!!.setModified(true)
        }

        /**
         * Returns -1 when no colour animation exists, the same value loadColorFromState uses as
         * its default.
         */
        fun getColorValue(): Int {
            val anim = colorAnim
            if (anim != null) {
                return anim.getCurrentValue()
            }
            AppLogger.log(partName, "color animation is null")
            return -1
        }

        /**
         * Wraps plain values in constant animatables built on the owner's a and hands all three to
         * applyGradient.
         */
        fun setGradientValue(gradientColor: GradientColor, start: PointF, end: PointF) {
            val ownerLayer = model.n()
            applyGradient(GradientColorAnimatable(ownerLayer.a, gradientColor),
                    PointFAnimatable(ownerLayer.a, start),
                    PointFAnimatable(ownerLayer.a, end))
        }

        fun getGradientColorValue(): GradientColor? {
            return gradientAnim?.getCurrentValue()
        }

        /**
         * Sa receives the new renderer before the old one goes to Cd. No animatable state is saved
         * here; the layer object itself is stored as bkLayer or fgLayer.
         */
        fun applyLayer(newlayer: Layer) {
            val oldLayer = layer
            layer = newlayer
            if (background) {
                r0()!!.bkDrawType = 1
                r0()!!.bkLayer = newlayer
            } else {
                r0()!!.fgDrawType = 1
                r0()!!.fgLayer = newlayer
            }
            model.n().getContainerParent().Sa(newlayer.getRenderer())
            if (oldLayer != null) {
                model.n().getContainerParent().Cd(oldLayer.getRenderer())
            }
            s0().o(null, this)
            model.n().setResourcesDirty(true)
            r0()!!.setModified(true)
        }

        fun getGradientEndValue(): PointF? {
            return gradientEndAnim?.getCurrentValue()
        }

        fun getGradientStartValue(): PointF? {
            return gradientStartAnim?.getCurrentValue()
        }

        /**
         * Snapshot that applyDrawInfo can apply later, to this slot or another one; it also reads
         * the translate, scale, rotation, resize type and scale factor.
         */
        fun toDrawInfo(): DrawInfo {
            return DrawInfo(getDrawType(), this)
        }

        fun getLayerModel(): BaseLayer? {
            return layer?.getRenderer()
        }

        /**
         * Reuses the last shader when the colour, start and end equal those of the previous call.
         * renderBitmap passes new PointF objects each time, so a match depends on PointF comparing
         * coordinates. CLAMP keeps the edge colours beyond the end points.
         */
        fun createLinearGradient(gradientColor: GradientColor, startpt: PointF, endpt: PointF): LinearGradient {
            if (linearGradientCache != null && gradientColor == gradientColorCache
                    && startpt == gradientStartCache && endpt == gradientEndCache) {
                return linearGradientCache!!
            }
            gradientColorCache = gradientColor
            gradientStartCache = startpt
            gradientEndCache = endpt
            val linearGradient = LinearGradient(startpt.x, startpt.y, endpt.x, endpt.y,
                    gradientColor.colors, gradientColor.positions, Shader.TileMode.CLAMP)
            linearGradientCache = linearGradient
            return linearGradient
        }

        fun getPart(): ModelPart {
            return this@ModelPart
        }

    }

    /**
     * The constants 0 to 3 match the draw types TextureSlot stores. c and g, which getDimension
     * compares with the UV method, return 4 and 3.
     */
    companion object C {
        private val TYPE_NONE: Int = 0
        private val TYPE_LAYER: Int = 1
        private val TYPE_COLOR: Int = 2
        private val TYPE_GRADIENT = 3
        private val TYPE_TILE: Int = 4
        private val TYPE_FREE: Int = 5

        /**
         * Builds a part for new content. It gives the part a fresh material with a blank
         * MaterialObjectState and stores that material state into the part state, which r0 creates
         * on the spot.
         */
        fun a(model: Pure3DMeshModel): ModelPart {
            val part = ModelPart(model = model)
            part.setMaterial(MaterialObject())
            part.l0()!!.setState(model.n(), MaterialObjectState())
            part.r0()!!.materialObjectState = part.l0()!!.state
            return part
        }

        /**
         * Restores a part from saved state; setState has to come before initMaterial, which reads
         * the material state and both slot draw types from it.
         */
        fun b(state: ModelPartState, model: Pure3DMeshModel): ModelPart {
            val part = ModelPart(model = model)
            part.setState(state)
            part.initMaterial()
            return part
        }

        fun c(): Int {
            return TYPE_TILE
        }

        fun d(): Int {
            return TYPE_NONE
        }

        fun e(): Int {
            return TYPE_LAYER
        }

        fun f(): Int {
            return TYPE_COLOR
        }

        fun g(): Int {
            return TYPE_GRADIENT
        }

        fun h(): Int {
            return TYPE_FREE
        }

    }

    /**
     * What a slot draws at one moment, plus its transform values. The content animatables and
     * layer are the slot's own objects, so later changes to them show through.
     */
    class DrawInfo(val drawType: Int,
                   val color: IntegerAnimatable?,
                   val layer: Layer?,
                   val gradientColor: GradientColorAnimatable?,
                   val gradientStart: PointFAnimatable?,
                   val gradientEnd: PointFAnimatable?,
                   private val uvTrans: PointF,
                   private val uvScale: PointF,
                   private val uvRotation: Float,
                   private val resizeType: Int,
                   private val textureScaleFactor: Float
    ) {
        constructor(drawType: Int, ti: TextureSlot) : this(
                drawType,
                ti.color,
                ti.layer,
                ti.gradient,
                ti.gradientStart,
                ti.gradientEnd,
                ti.translateProp.w()!!,
                ti.scaleProp.w()!!,
                ti.rotateProp.w()!!,
                ti.getResizeType(),
                ti.textureScaleProp.w()!!
        )
    }

    /**
     * Never returns null: a blank ModelPartState is created on first access, so the !! uses on
     * r0() are safe.
     */
    fun r0(): ModelPartState? {
        if (state == null) {
            state = ModelPartState()
        }
        return state!!
    }

    /**
     * Cached like the mesh arrays: a null result is asked for again on the next call, and a filled
     * cache is kept.
     */
    fun getUvRange(): FloatArray? {
        if (uvRange == null) {
            uvRange = callOnNative<FloatArray?>(Supplier2<FloatArray?> { queryUvRange() })
        }
        return uvRange
    }

    /**
     * Returns null while neither slot draws anything. Otherwise it creates the renderer once and
     * resizes it on every call, so changes to the slot content reach it the next time this runs.
     */
    fun getRenderer(sceneRenderImpl: WorldCoordinates): PartTexture? {
        if (bkTexture.isNoneDraw() && fgTexture.isNoneDraw()) {
            return null
        }
        if (renderer == null) {
            renderer = PurePartComposerTexture(this)
        }
        val size: MySize = computeSize()
        val width: Int = size.width
        val height = size.height

        renderer!!.updateSize(sceneRenderImpl, width, height)
        return renderer
    }

    /**
     * Layer slots size the texture from the layer bounds, with the left/top offset added on both
     * sides so content stays centred; TextLayer layers are doubled. Example: bounds left 10, top 5,
     * 100x50 gives 120x60, or 240x120 for TextLayer. With both slots drawing a layer, each axis takes
     * the larger of the two.
     */
    fun computeSize(): MySize {

        var maxBounds: MySize? = null
        if (bkTexture.isLayerDraw()) {
            val bounds = bkTexture.layer!!.getLayerRect()

            maxBounds = MySize(Math.round(bounds.width()), Math.round(bounds.height()))
            maxBounds.width += Math.round(bounds.left) * 2
            maxBounds.height += Math.round(bounds.top) * 2
            if (bkTexture.layer is TextLayer) {
                maxBounds.width *= 2
                maxBounds.height *= 2
            }
        }
        var maxBounds2: MySize? = null
        if (fgTexture.isLayerDraw()) {
            val bounds = fgTexture.layer!!.getLayerRect()
            maxBounds2 = MySize(Math.round(bounds.width()), Math.round(bounds.height()))
            maxBounds2.width += Math.round(bounds.left) * 2
            maxBounds2.height += Math.round(bounds.top) * 2

            if (fgTexture.layer is TextLayer) {
                maxBounds2.width *= 2
                maxBounds2.height *= 2
            }

        }
        if (maxBounds != null && maxBounds2 != null) {
            return MySize(Math.max(maxBounds.width, maxBounds2.width),
                    Math.max(maxBounds.height, maxBounds2.height))
        }
        if (maxBounds != null) {
            return maxBounds
        }
        if (maxBounds2 != null) {
            return maxBounds2
        }

        // Reached when no slot draws a layer. A gradient on either side, or any type other than 0,
        // 1 and 2, gets 800x800; colour or empty slots get a square of getFloatBytes() on each
        // side.
        if (!bkTexture.isColorDraw() && !bkTexture.isNoneDraw() || !fgTexture.isColorDraw() && !fgTexture.isNoneDraw()) {
            return MySize(800, 800)
        }

        return MySize(getFloatBytes(), getFloatBytes())

    }

    private fun queryUvRange(): FloatArray? {
        return NativeMethods.partGetUVRange(nativeHandle!!)
    }

    private fun getMeshCount(): Int {
        return NativeMethods.partGetMeshCount(nativeHandle!!)
    }

    /**
     * Reads root at the moment of creation; a later Z0 call does not reach an existing native
     * part.
     */
    private fun createNativePart(handle: Long): Long {
        return NativeMethods.partCreate(handle, root)
    }

    /**
     * Runs on the native task path and checks the handle again, so a second queued destruction
     * finds null and returns without calling partDestroy.
     */
    private fun destroyNativePart() {
        if (ownerThreadId != 0L) {
            ownerThreadId.compareTo(Thread.currentThread().id)
        }
        if (ownerThreadId == 0L) {
            ownerThreadId = Thread.currentThread().id
        }
        if (nativeHandle == null) {
            return
        }
        AppLogger.log(partName, "destroy part rootpart:$root")

        NativeMethods.partDestroy(nativeHandle!!)
        nativeHandle = null
    }

    /**
     * Requires a material. It passes the UV method, render face, the four angles, both rotations
     * and the three centre coordinates to partSelect.
     */
    private fun checkSelected(): Boolean? {
        return NativeMethods.partSelect(nativeHandle!!,
                r0()!!.uvMethod, material!!.renderFace.toInt(),
                r0()!!.leftAngle, r0()!!.rightAngle,
                r0()!!.topAngle, r0()!!.bottomAngle,
                xAxisRotationProp.w()!!, tbRotationProp.w()!!,
                r0()!!.centerTranslate.x, r0()!!.centerTranslate.y, r0()!!.centerTranslate.z)
    }

    /**
     * Needs a native part: without one, callOnNative returns null and the !! throws. For example,
     * a native count of 3 with 3 cached entries returns the same list and keeps their caches,
     * while a count of 2 replaces them with two fresh entries.
     */
    fun getMeshs(): List<MeshData> {
        val count = callOnNative<Int?>(Supplier2<Int?> { getMeshCount() })!!
        if (count == meshes.size) {
            return meshes
        }
        meshes.clear()
        for (i in 0 until count) {
            meshes.add(MeshData(i))
        }
        return meshes

    }

    /**
     * setTextureWidth and setTextureHeight mark resources dirty only on a change and return their
     * input.
     */
    private val textureWidthProp = ObservableProperty<Int>(
            Predicate<Int?, Int?> { setTextureWidth(it) }) { r0()!!.textureWidth }

    private val textureHeightProp = ObservableProperty<Int>(
            Predicate<Int?, Int?> { setTextureHeight(it) }) { r0()!!.textureHeight }

    /**
     * Each angle lambda forwards to its setter and returns the input, so the property gets back
     * what was passed whether or not the value changed.
     */
    val topAngleProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> {
                setTopAngle(it!!)
                it
            }) { r0()!!.topAngle }

    val bottomAngleProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> {
                setBottomAngle(it!!)
                it
            }) { r0()!!.bottomAngle }

    val leftAngleProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> {
                setLeftAngle(it!!)
                it
            }) { r0()!!.leftAngle }

    val rightAngleProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> {
                setRightAngle(it!!)
                it
            }) { r0()!!.rightAngle }

    /**
     * Unlike the angle lambdas, this and tbRotationProp return the normalised angle from their
     * setter rather than the input.
     */
    val xAxisRotationProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> { setXAxisRotation(it!!) }) {
        r0()!!.xAixRotateAngle
    }

    val tbRotationProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> { setTbRotation(it!!) }) {
        r0()!!.tbRotation
    }

    /**
     * The centre setters return the input in every case and call model.q0 only on a change.
     */
    val centerXProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> { setCenterX(it!!) }) { r0()!!.centerTranslate.x }

    val centerYProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> { setCenterY(it!!) }) { r0()!!.centerTranslate.y }

    val centerZProp = ObservableProperty<Float>(
            Predicate<Float?, Float?> { setCenterZ(it!!) }) { r0()!!.centerTranslate.z }

    /**
     * Changing the UV method calls model.q0 and also changes the value MeshData.getDimension
     * compares, which switches between 4 and 2.
     */
    val uvMethodProp = ObservableProperty<Int>(
            Predicate<Int?, Int?> { setUvMethod(it) }) { r0()!!.uvMethod }

    /**
     * A null input is never equal to the stored Int, so it always reaches the !!; callers must
     * pass a value.
     */
    private fun setTextureWidth(value: Int?): Int? {
        if (r0()!!.textureWidth != value) {
            r0()!!.textureWidth = value!!
            model.n().setResourcesDirty(true)

        }
        return value
    }

    private fun setTextureHeight(value: Int?): Int? {
        if (r0()!!.textureHeight != value!!) {
            r0()!!.textureHeight = value

            model.n().setResourcesDirty(true)
        }
        return value
    }

    private fun setUvMethod(value: Int?): Int? {
        if (r0()!!.uvMethod != value) {
            r0()!!.uvMethod = value!!
            model.q0(this)
        }
        return value
    }

    /**
     * Kotlin's % keeps the sign of z: 370 becomes 10, -370 becomes -10 and 720 becomes 0. On a
     * change, model.M receives the negated angle before model.q0 runs.
     */
    private fun setTbRotation(z: Float): Float {
        val newRotation = z % 360

        if (r0()!!.tbRotation != newRotation) {
            r0()!!.tbRotation = newRotation
            model.M(-newRotation)
            model.q0(this)
        }
        return newRotation
    }

    /**
     * Normalised the same way as setTbRotation, but model.N receives the negated angle.
     */
    private fun setXAxisRotation(z: Float): Float {
        val newRotation = z % 360

        if (r0()!!.xAixRotateAngle != newRotation) {
            r0()!!.xAixRotateAngle = newRotation
            model.N(-newRotation)
            model.q0(this)
        }
        return newRotation
    }

    /**
     * On a change, each centre setter marks the state modified and calls model.q0; X calls q0
     * before setModified, while Y and Z call it after.
     */
    private fun setCenterX(value: Float): Float {
        if (r0()!!.centerTranslate.x == value) {
            return value
        }
        r0()!!.centerTranslate.x = value
        model.q0(this)
        r0()!!.setModified(true)

        return value
    }

    private fun setCenterY(value: Float): Float {
        if (r0()!!.centerTranslate.y == value) {
            return value
        }
        r0()!!.centerTranslate.y = value
        r0()!!.setModified(true)
        model.q0(this)

        return value
    }

    private fun setCenterZ(value: Float): Float {
        if (r0()!!.centerTranslate.z == value) {
            return value
        }
        r0()!!.centerTranslate.z = value
        r0()!!.setModified(true)
        model.q0(this)
        return value
    }

}
