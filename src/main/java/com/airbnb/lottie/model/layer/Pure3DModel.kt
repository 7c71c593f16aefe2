package com.airbnb.lottie.model.layer

import android.graphics.PointF
import android.text.TextUtils

import app.animation.animatable.TransformValue

import app.animation.timeline.Model3DLayer

import app.render.RenderEntityGroup

import animation.keyframe.WorldCoordinates

import com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Pure3DModelState
import com.sellelix.math.Matrix4
import com.elrirel.network.HttpManage
import com.elrirel.utils.FileUtils

import ae.melvinor.ResourceHolder

import app.util2.AppLogger
import app.util2.Md5Utils

import interpolation.Interpolators

/**
 * Base component for a 3D model attached to a [Pure3DLayer]. It holds the model's persisted
 * state, the transform built from that state and the keyframe animation taken from the transform.
 */
abstract class Pure3DModel(
    /** The owning layer. */
    @JvmField val layer: Pure3DLayer,
    @JvmField val modelType: Int
) {
    /** Transform built from the model state. */
    private var modelTransform: TransformValue? = null
    /** Keyframe animation taken from the model transform. */
    private var keyframeAnimation: MultiKeyframeAnimation? = null
    /** Persisted state — stores name, type (modelType) and URLs. */
    private var modelState: Pure3DModelState? = null
    private var modelVisible: Boolean = false

    open fun E(): Boolean = modelVisible

    open fun O(visible: Boolean) {
        // Setting the same value returns early, so no transform invalidation is triggered.
        if (modelVisible == visible) {
            return
        }
        modelVisible = visible

        // Becoming visible zeroes both offsets before the transform is invalidated, so the
        // replace matrix starts unshifted.
        if (visible) {
            // when model visible, reset the offsets
            offsetY = 0f
            offsetX = 0f
        }

        // Any real change to visibility invalidates the layer transform.
        layer.markChanged(true)
    }

    private var replaceMatrix = false
    private var cachedLocalPath: String? = null
    private var offsetX = 0f
    private var offsetY = 0f
    var isActive: Boolean = false
        set(active) {
            // Setting the same value returns early, so filters are only invalidated on a real
            // change.
            if (field == active) {
                return
            }
            field = active

            layer.markChanged(true)
        }

    fun v(): Boolean = isActive

    open fun z(): Boolean {
        return true
    }

    open fun B(state: Pure3DModelState) {
        this.modelState = state
        // The transform is rebuilt from the new state so later keyframes and matrices follow it.
        modelTransform = TransformValue.createFromState(layer, state)
        keyframeAnimation = null
    }

    open fun H() {
    }

    val isCylinderModel: Boolean
        /**
         * True when the model state describes a cylinder model.
         */
        get() = w()!!.isCylinder

    val isGlbModel: Boolean
        /** True when this layer uses a GLB model. */
        get() = w()!!.modelType == Pure3DModelState.kModelType_GLB

    open fun canRender(): Boolean {
        return true
    }

    open fun Q(name: String, modelurl: String, previewUrl: String) {
        // Compare before overwriting so a changed model URL drops the cached local path, while
        // setting the same URL keeps it.
        if (w()!!.relurl != modelurl) {
            cachedLocalPath = null
        }
        w()!!.relurl = modelurl
        w()!!.name = name
        w()!!.previewUrl = previewUrl
    }

    fun cachePreviewUrl() {
        val modelState = w()!!
        // A null or empty preview URL is left untouched.
        if (modelState.previewUrl == null || modelState.previewUrl.length < 1) {
            return
        }
        // Only absolute device paths under /storage/ are rewritten; other values are left as they
        // are.
        if (modelState.previewUrl.startsWith("/storage/")) {
            val composition = layer.composition
            val workDir = composition.rootDir
            val previewUrlStr = modelState.previewUrl
            // A path inside the work dir becomes work-dir relative by dropping the prefix, e.g.
            // workDir "/storage/w/" and "/storage/w/a.png" give "a.png".
            if (previewUrlStr.startsWith(workDir!!)) {
                // already inside the work dir: keep the relative part
                val relUrl = modelState.previewUrl.substring(workDir.length)
                modelState.previewUrl = relUrl
            } else {
                // A path outside the work dir is stored under its content md5 plus the original
                // extension, so equal files share one copy.
                val ext = FileUtils.getFileExt(modelState.previewUrl)
                val md5Str = Md5Utils.fileMd5ForPath(modelState.previewUrl, true)
                val md5Name = "$md5Str.$ext"
                // copy the preview into the work dir under its md5 name
                val previewFileUrl = FileUtils.joinFilePath(workDir, md5Name)
                // The copy is skipped when a readable file with that md5 name already exists.
                if (!FileUtils.isReadableFile(previewFileUrl)) {
                    FileUtils.copyFile(modelState.previewUrl, previewFileUrl)
                }

                // The stored value becomes just the md5 file name, resolved against the work dir
                // by previewPath.
                modelState.previewUrl = md5Name
            }
            AppLogger.error("3dmodel", "old prev url:" + previewUrlStr + ",cur:" + modelState.previewUrl)
        }
    }

    open fun i(worldCoordinate: WorldCoordinates): Point3D {
        val model = getKeyframeAnimation()!!
        // Anchor x and y are fractions of the layer bounds, e.g. x 0.5 on bounds left 100 and
        // width 200 gives 200; z is scaled separately into depth.
        val anchorPos = model.anchor.getCurrentValue().getAnchorPoint()
        val depth = worldCoordinate.scaleY(anchorPos.z)
        val rect = layer.getLayerRect()
        val point = PointF(anchorPos.x * rect.width() + rect.left, anchorPos.y * rect.height() + rect.top)

        return Point3D(point, depth)
    }

    fun computeMatrix(worldCoordinate: WorldCoordinates): Matrix4 {
        var worldMatrix: Matrix4
        // The replace matrix, which applies offsetX and offsetY, is used only when replaceMatrix
        // is set and the composition both allows and can render; otherwise the plain matrix is
        // built and the offsets are ignored.
        if (this.replaceMatrix && !layer.composition.isPreviewCacheOff() && layer.composition.isPreviewing()) {
            worldMatrix = getKeyframeAnimation()!!.getTransformAt(
                    layer,
                    worldCoordinate,
                    layer.getLayerRect(),
                    offsetX,
                    offsetY,
                    layer.getKeyframeContext()
            )
        } else {
            worldMatrix = getKeyframeAnimation()!!.getTransform(
                    layer,
                    worldCoordinate,
                    layer.getLayerRect(),
                    layer.getKeyframeContext()
            )
        }
        return worldMatrix
    }


    fun setReplaceMatrix(replaceMatrix: Boolean) {
        this.replaceMatrix = replaceMatrix
    }

    fun isReplaceMatrix(): Boolean {
        return replaceMatrix
    }


    /**
     * Resolves the local file path for this model's 3D asset.  Returns null if [Pure3DModelState.relurl]
     * is not set.
     *
     * The resolved path is cached in [cachedLocalPath].
     */
    fun q(): String? {
        // An empty or null relurl means there is no asset, and nothing is cached.
        if (TextUtils.isEmpty(w()!!.relurl)) {
            return null
        }

        // The cached path is cleared by Q (setting the model info) whenever relurl changes, so it is rebuilt
        // here from the current work dir on the next read.
        if (cachedLocalPath == null) {
            val localRoot = layer.composition.rootDir
            cachedLocalPath = FileUtils.joinFilePath(localRoot, w()!!.relurl)
        }
        return cachedLocalPath
    }

    open fun d(res: ResourceHolder): Boolean {
        return false
    }

    fun m(): Long {
        return w()!!.id
    }

    fun n(): Pure3DLayer = layer

    fun M(offsetX: Float) {
        this.offsetX = offsetX
    }

    fun N(offsetY: Float) {
        this.offsetY = offsetY
    }

    fun getOffsetX(): Float {
        return offsetX
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun getResolvedPath(): String? {
        return this.q()
    }

    /**
     * @return the model's name from its state.
     */
    fun r(): String = w()!!.name

    val previewPath: String?
        get() {
            val modelState = w()
            // Null or empty preview URL yields null.
            if (modelState!!.previewUrl != null && modelState.previewUrl.length > 0) {
                val localRoot = layer.composition.rootDir
                // Order matters: an existing readable path or a local-file URL is returned
                // unchanged, and only anything else is treated as relative to the work dir.
                if (FileUtils.isReadableFile(w()!!.previewUrl)) {
                    return w()!!.previewUrl
                } else if (HttpManage.isLocalFile(w()!!.previewUrl)) {
                    return w()!!.previewUrl
                } else {
                    return FileUtils.joinFilePath(localRoot, w()!!.previewUrl)
                }
            }
            return null
        }

    abstract fun h(sceneRenderImpl: WorldCoordinates): List<RenderEntityGroup>

    fun w(): Pure3DModelState? {
        // State is created lazily and stamped with this component's modelType, so isGlbModel and
        // other state reads never see a null state or an unset type.
        if (this.modelState == null) {
            modelState = g()
            modelState!!.modelType = modelType
        }
        return modelState
    }

    open fun g(): Pure3DModelState {
        return Pure3DModelState()
    }

    fun getKeyframeAnimation(): MultiKeyframeAnimation? {
        if (keyframeAnimation == null) {
            // The animation is built from the transform once and kept; B (attaching a state) replaces
            // the transform and drops this cached animation so it is rebuilt here.
            keyframeAnimation = MultiKeyframeAnimation(y()!!)
        }

        return keyframeAnimation
    }

    fun y(): TransformValue? {
        // Without an attached state, a transform is built on first use from the lazily created
        // state.
        if (modelTransform == null) {
            modelTransform = TransformValue(layer)
            modelTransform!!.addAnimatableStates(w())
        }
        return modelTransform
    }

    open fun F() {
    }

    abstract fun p(): Point3D?

    abstract fun o(): Point3D?

    /**
     * Adds a keyframe for the position control point; interpolated when the value already animates.
     */
    fun a(npt: Point3D, atTime: Double) {
        val target = y()!!
        val animatable = target.getRotation()
        // An already animating value gets a keyframe with the default interpolator; otherwise the
        // default keyframe path is used.
        if (animatable.isAnimating()) {
            layer.putKeyframe(
                    animatable,
                    npt,
                    atTime,
                    Interpolators.DEFAULT,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    32
            )
        } else {
            layer.setValueAt(
                    animatable,
                    npt,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    atTime,
                    32
            )
        }
    }

    /**
     * Adds keyframe to scale control point
     */
    fun addScaleKeyframe(npt: Point3D, atTime: Double) {
        val target = y()!!

        val animatable = target.getScale()
        if (animatable.isAnimating()) {
            layer.putKeyframe(
                    animatable,
                    npt,
                    atTime,
                    Interpolators.DEFAULT,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    32
            )
        } else {
            layer.setValueAt(
                    animatable,
                    npt,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    atTime,
                    32
            )
        }
    }

    /**
     * Adds keyframe to orientation control point; the point is converted to layer space first
     */
    fun addOrientationKeyframe(pt: Point3D, atTime: Double) {
        val target = y()!!
        val animatable = target.getTranslate()
        // The point is converted to layer space before it is stored, unlike the other keyframe
        // methods, which store the point as given.
        val translate3d = layer.getKeyframeContext().normalizePoint3D(pt)
        if (animatable.isAnimating()) {
            layer.putKeyframe(
                    animatable,
                    translate3d,
                    atTime,
                    Interpolators.DEFAULT,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    32
            )
        } else {
            layer.setValueAt(
                    animatable,
                    translate3d,
                    Layer.g0 as Layer.IKeyframeCreator<Point3D>,
                    atTime,
                    32
            )
        }
    }

    open fun updateAnimationState() {
        // Both calls require the layer's model layer to be a Model3DLayer; the cast throws
        // otherwise.
        getKeyframeAnimation()!!.removeAnimations(layer.getRenderer() as Model3DLayer)
    }

    open fun updateKeyframeAnimation() {
        getKeyframeAnimation()!!.addAnimations(layer.getRenderer() as Model3DLayer)
    }

    abstract fun A(res: ResourceHolder): Boolean

    abstract fun e(layer: Pure3DLayer): Pure3DModel

    open fun L(timeS: Float) {
    }

    open fun onLayerAttached(layer: Pure3DLayer) {
    }

    open fun onLayerUpdated(layer: Pure3DLayer) {
    }
}
