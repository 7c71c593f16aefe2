/*
 * Provides a layer panel that edits three animated scene properties of a DrateTecController: white
 * balance as a two-axis point, and contrast and saturation as single floats. The init block
 * registers one entry per property. createControl maps the chosen entry's localized label back to
 * a builder method. Each builder creates its editor on the first request, stores it in a field and
 * reuses it after that, so one panel holds at most one editor per property. Delegates translate
 * between stored values and slider percentages.
 */
package app.camera

import android.graphics.PointF
import android.text.TextUtils
import app.animation.animatable.AnimatableValue
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.PropertyDelegate
import app.animation.valueeditor.TwoPropertiesEditor
import app.animation.valueeditor.TwoValueDelegate
import callbacks.EditorView
import dratetec.DrateTecController
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import app.geometry.MathUtils
import ui.viewstack.ViewStack

/**
 * Passes the workspace's activity and its composition's 3D scene to BaseLayerPanel, which ties the
 * panel to the workspace given here.
 */
class DrateTecEditor(
    workspace: EditorView,
    private val drateTec: DrateTecController
) :
    BaseLayerPanel(
        workspace.currentActivity,
        workspace.composition.getScene3D(),
        workspace
    ) {
    /**
     * Cached editors stay null until the matching get...Keyframe call first builds them, and they
     * live as long as this panel.
     */
    private var pointProperty: TwoPropertiesEditor<PointF, PointF>? = null
    private var contrastProperty: AnimatableFloatProperty<Float, Float>? = null
    private var saturationProperty: AnimatableFloatProperty<Float, Float>? = null

    /**
     * Each `!!` throws NullPointerException if that animation is null, so all three animations
     * must exist before the panel is built. These resource labels are the keys that createControl
     * later matches.
     */
    init {
        addStringResource(R.string.white_balance, drateTec.whiteBalanceAnimation!!)
        addStringResource(
            R.string.contrast,
            drateTec.contrastAnimation!!
        )
        addStringResource(
            R.string.saturation,
            drateTec.saturationAnimation!!
        )
    }

    /**
     * Returns 2 for every key, including null.
     */
    override fun getDimensions(k: String?): Int {
        return 2
    }

    private fun getWhiteBalanceKeyframe(k: String, time: Double): ViewStack.Screen {
        // The return inside apply leaves getWhiteBalanceKeyframe itself, so a cached editor is
        // shown again and nothing below runs.
        pointProperty?.apply {
            return showEditor(k, time)
        }
        val prop = TwoPropertiesEditor(
            drateTec.whiteBalanceAnimation!!,
            context,
            layer,
            2,
            host,
            50,
            50,
            object : TwoValueDelegate<PointF, PointF> {
                override val title: String get() = context.getString(R.string.white_balance)

                override val unitText: String get() = context.getString(R.string.temperature)

                override val decimals: Int get() {
                    return 100
                }

                override fun getMaxValue(): Int {
                    return 100
                }

                override val isEditable: Boolean get() {
                    return false
                }

                // Slider percentages (0..100) map to the [-1, 1] range.
                override fun fromPair(first: Float, second: Float): PointF {
                    // Worked example: first = 75 gives 75 * 2 / 100 - 1 = 0.5, and first = 150
                    // gives 2, which is clamped to 1.
                    val x = MathUtils.clamp(first * 2 / 100 - 1f, -1f, 1f)
                    val y = MathUtils.clamp(second * 2 / 100 - 1f, -1f, 1f)
                    return PointF(x, y)
                }

                // This is the inverse of fromPair. x = 0.5 gives (0.5 + 1) * 100 / 2 = 75, and x =
                // -1 gives 0. Inputs are clamped first, so results stay within 0..100.
                override fun toPair(value: PointF): Pair<Float, Float> {
                    val fixedX = MathUtils.clamp(value.x, -1f, 1f)
                    val fixedY = MathUtils.clamp(value.y, -1f, 1f)
                    val x = (fixedX + 1) * 100 / 2
                    val y = (fixedY + 1) * 100 / 2
                    return Pair(x, y)
                }

                override val hintText: String get() {
                    return context.getString(R.string.tint)
                }

                override val keyframeCreator: Layer.IKeyframeCreator<PointF> get() {
                    return Layer.g0 as Layer.IKeyframeCreator<PointF>
                }

                override val labelText: String get() = ""
                override val suffixText: String get() = ""
                override fun valueAt(mValue: AnimatableValue<PointF, PointF>, time: Double): PointF {
                    return super.valueAt(mValue, time)
                }
            })
        pointProperty = prop
        return prop.showEditor(k, time)
    }

    private fun getContrastKeyframe(k: String, time: Double): ViewStack.Screen {
        // Same early return as in getWhiteBalanceKeyframe: a cached contrast editor is reused.
        contrastProperty?.apply {
            return showEditor(k, time)
        }
        class ContrastDelegate : PropertyDelegate<Float, Float> {
            override val title: String get() = context.getString(R.string.contrast)

            override val label: String get() = context.getString(R.string.contrast)
            override val hint: String get() = ""
            override val defaultValue: Float get() = 100f
            /**
             * Maps the value range 0..2 onto 0..100 percent. A value of 1.0 gives 50, and 2.5 is
             * clamped to 2 and gives 100.
             */
            private fun percentOf(value: Float): Float {
                return MathUtils.clamp(value, 0f, 2f) * 100 / 2
            }

            override fun valueToPercent(v: Float): Float = percentOf(v)


            /**
             * This is the inverse of percentOf. A percent of 50 gives 1.0, and 150 gives 3, which
             * is clamped to 2.
             */
            override fun valueAtPercent(p: Float): Float {
                return MathUtils.clamp(p * 2 / 100, 0f, 2f)
            }

            override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                return Layer.g0 as Layer.IKeyframeCreator<Float>
            }

            override val isEditable: Boolean get() {
                return false
            }
        }

        val maker = AnimatableFloatProperty(
            drateTec.contrastAnimation!!,
            context,
            layer,
            2,
            host,
            50f,
            ContrastDelegate()
        )
        contrastProperty = maker
        return maker.showEditor(k, time)
    }

    private fun getSaturationKeyframe(k: String, time: Double): ViewStack.Screen {
        saturationProperty?.apply {
            return showEditor(k, time)
        }
        // Uses the same 0..2 to 0..100 mapping as ContrastDelegate; only the labels differ.
        class SaturationDelegate : PropertyDelegate<Float, Float> {
            override val title: String get() = context.getString(R.string.saturation)

            override val label: String get() = context.getString(R.string.saturation)
            override val hint: String get() = ""
            override val defaultValue: Float get() {
                return 100f
            }

            private fun percentOf(value: Float): Float {
                return MathUtils.clamp(value, 0f, 2f) * 100 / 2
            }

            override fun valueToPercent(v: Float): Float {
                return percentOf(v)
            }

            override fun valueAtPercent(p: Float): Float {
                return MathUtils.clamp(p * 2 / 100, 0f, 2f)
            }

            override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
                return Layer.g0 as Layer.IKeyframeCreator<Float>
            }

            override val isEditable: Boolean get() {
                return false
            }
        }

        val maker = AnimatableFloatProperty(
            drateTec.saturationAnimation!!,
            context,
            layer,
            2,
            host,
            50f,
            SaturationDelegate()
        )
        saturationProperty = maker
        return maker.showEditor(k, time)
    }

    /**
     * Dispatches on the label text read from R.string, so the keys must be the localized strings
     * registered in init. A null or unmatched key reaches the else branch and throws
     * IllegalStateException. k!! cannot fail in a matched branch, because TextUtils.equals matches
     * null only with null and getString returns non-null.
     */
    override fun createControl(k: String?, time: Double): ViewStack.Screen {
        when {
            TextUtils.equals(k, context.getString(R.string.white_balance)) -> {
                return getWhiteBalanceKeyframe(k!!, time)
            }
            TextUtils.equals(k, context.getString(R.string.contrast)) -> {
                return getContrastKeyframe(k!!, time)
            }
            TextUtils.equals(k, context.getString(R.string.saturation)) -> {
                return getSaturationKeyframe(k!!, time)
            }
            else -> {
                throw IllegalStateException("invalid text,$k")
            }
        }
    }

    /**
     * The panel title uses the same scene_intensy string as the menu item that opens this panel in
     * Scene3DMenuController.
     */
    override fun getTitle2(): String {
        return context.getString(R.string.scene_intensy)
    }
}
