/*
 * Exposes a cylinder mesh's animatable top radius, bottom radius, height and sector count, along
 * with a plain stack count and smooth flag, all stored through the object returned by w(). Each
 * animatable is built lazily on first request. It either wraps a stored state or creates one with
 * a default and adds that state to w(). Its keyframe animation is then created from it and
 * registered with n().getRenderer() once. The stack and smooth setters call
 * n().rebuildGeometry(true) after a change, and Z() hands this model to CylinderNativeModel, which
 * reads the current keyframe values.
 */
package app.glb

import app.animation.animatable.OpacityAnimatable
import app.ui.TextLayoutUtils
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.Pure3DModel
import com.airbnb.lottie.model.layer.NativeModel
import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.Pure3DModelState

class CylinderModel(layer: Pure3DLayer) : Pure3DMeshModel(layer, Pure3DModelState.kModelType_Cylinder) {

    /**
     * These eight fields are caches filled on the first getter call; because they stay non-null
     * afterwards, no second state is added to w() and no second keyframe is registered.
     */
    private var topRadius: OpacityAnimatable? = null
    private var topRadiusKeyframe: com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? = null
    private var bottomRadius: OpacityAnimatable? = null
    private var bottomRadiusKeyframe: com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? = null
    private var cylinderHeight: OpacityAnimatable? = null
    private var cylinderHeightKeyframe: com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? = null
    private var cylinderSector: OpacityAnimatable? = null
    private var cylinderSectorKeyframe: com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? = null

    /**
     * Builds a copy for the given layer: w()'s data is copied into the object from g(), the name
     * gets a new numeric suffix, and the result is passed to B() on a fresh CylinderModel.
     */
    override fun e(layer: Pure3DLayer): Pure3DModel {
        var newModelState = g()
        w()!!.copyTo(newModelState)

        var text = TextLayoutUtils.parseTrailingInt(newModelState.name)
        // When no trailing number is found, a name like "Cyl" becomes "Cyl_1".
        if (text == null) {
            newModelState.name = "${newModelState.name}_1"
        } else {
            // Trailing digits and one underscore are dropped before the incremented number is
            // appended, so if parseTrailingInt returns 3 for "Cyl_3", the copy is named "Cyl_4".
            newModelState.name = "${newModelState.name.dropLastWhile { it.isDigit() }.removeSuffix("_")}_${text + 1}"
        }

        val newModel = CylinderModel(layer)
        newModel.B(newModelState)
        return newModel
    }

    fun getTopRadius(): OpacityAnimatable? {
        if (topRadius == null) {
            val topRadiusState = w()!!.findTopRadius()
            if (topRadiusState == null) {
                // With no stored top radius, the value starts at 100 and the new state is added to
                // w() so it is kept with the model.
                topRadius = OpacityAnimatable(n().a, 100)
                w()!!.addTopRadius(topRadius!!.getState() as AnimatableState<Int>)
            } else {
                topRadius = OpacityAnimatable(n().a, topRadiusState)
            }
        }
        return topRadius
    }

    /**
     * Created once from getTopRadius() and registered with the renderer; later calls return the
     * same animation, whose current value CylinderNativeModel reads.
     */
    fun getTopRadiusKeyframe(): com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? {
        if (topRadiusKeyframe == null) {
            topRadiusKeyframe = getTopRadius()!!.createAnimation() as com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation
            n().getRenderer().addKeyframe(topRadiusKeyframe!!)
        }
        return topRadiusKeyframe
    }

    fun getBottomRadius(): OpacityAnimatable? {
        if (bottomRadius == null) {
            val bottomRadiusState = w()!!.findBottomRadius()
            if (bottomRadiusState == null) {
                bottomRadius = OpacityAnimatable(n().a, 100)
                w()!!.addBottomRadius(bottomRadius!!.getState() as AnimatableState<Int>)
            } else {
                bottomRadius = OpacityAnimatable(n().a, bottomRadiusState)
            }
        }
        return bottomRadius
    }

    fun getBottomRadiusKeyframe(): com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? {
        if (bottomRadiusKeyframe == null) {
            bottomRadiusKeyframe = getBottomRadius()!!.createAnimation() as com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation
            n().getRenderer().addKeyframe(bottomRadiusKeyframe!!)
        }
        return bottomRadiusKeyframe
    }

    fun getCylinderHeight(): OpacityAnimatable? {
        if (cylinderHeight == null) {
            val cylinderHeightState = w()!!.findCylinderHeight()
            if (cylinderHeightState == null) {
                // The height default is 200, twice the default radii.
                cylinderHeight = OpacityAnimatable(n().a, 200)
                w()!!.addCylinderHeight(cylinderHeight!!.getState() as AnimatableState<Int>)
            } else {
                cylinderHeight = OpacityAnimatable(n().a, cylinderHeightState)
            }
        }
        return cylinderHeight
    }

    fun getCylinderHeightKeyframe(): com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? {
        if (cylinderHeightKeyframe == null) {
            cylinderHeightKeyframe = getCylinderHeight()!!.createAnimation() as com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation
            n().getRenderer().addKeyframe(cylinderHeightKeyframe!!)
        }
        return cylinderHeightKeyframe
    }

    fun getCylinderSector(): OpacityAnimatable? {
        if (cylinderSector == null) {
            val cylinderSectorState = w()!!.findCylinderSector()
            if (cylinderSectorState == null) {
                // The sector default is 36; CylinderNativeModel raises any value of 0 or less to
                // 1.
                cylinderSector = OpacityAnimatable(n().a, 36)
                w()!!.addCylinderSector(cylinderSector!!.getState() as AnimatableState<Int>)
            } else {
                cylinderSector = OpacityAnimatable(n().a, cylinderSectorState)
            }
        }
        return cylinderSector
    }

    fun getCylinderSectorKeyframe(): com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation? {
        if (cylinderSectorKeyframe == null) {
            cylinderSectorKeyframe = getCylinderSector()!!.createAnimation() as com.airbnb.lottie.animation.keyframe.IntKeyframeAnimation
            n().getRenderer().addKeyframe(cylinderSectorKeyframe!!)
        }
        return cylinderSectorKeyframe
    }

    /**
     * The stack count is stored directly in w() and is not animatable; values of 0 or less are
     * raised to 1 only when native geometry is built.
     */
    fun getStack(): Int {
        return w()!!.cylinderStack
    }

    fun isSmooth(): Boolean {
        return w()!!.isCylinderSmooth
    }

    fun setSmooth(smooth: Boolean) {
        // Nothing happens unless setCylinderSmooth returns true; then n().ea().o is called with
        // n().ga() as both arguments before geometry is rebuilt.
        if (w()!!.setCylinderSmooth(smooth)) {
            n().ea().o(n().ga(), n().ga())
            n().rebuildGeometry(true)
        }
    }

    fun setStack(stack: Int) {
        val oldStack = w()!!.setCylinderStack(stack)
        // The value returned by setCylinderStack is compared with the request, and geometry is
        // rebuilt only when they differ.
        if (oldStack != stack) {
            n().rebuildGeometry(true)
        }
    }

    override fun z(): Boolean {
        return false
    }

    override fun Z(): NativeModel {
        // Each call returns a new CylinderNativeModel bound to this model.
        return CylinderNativeModel(this)
    }
}
