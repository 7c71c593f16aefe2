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
 * Editor panel with three keyed properties: white balance, contrast and saturation. Each is looked
 * up by its localized string, so the keys passed to createControl must match the resources
 * registered in init.
 */
class DrateTecEditor(
    workspace: EditorView,
    private val drateTec: DrateTecController
) :
    BaseLayerPanel(
        workspace.currentActivity,
        workspace.composition.layer,
        workspace
    ) {
    private var pointProperty: TwoPropertiesEditor<PointF, PointF>? = null
    private var contrastProperty: AnimatableFloatProperty<Float, Float>? = null
    private var saturationProperty: AnimatableFloatProperty<Float, Float>? = null

    /**
     * The animations are force-unwrapped here and again when each editor is built, so a controller
     * with any of them null fails at construction.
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

    override fun getDimensions(k: String?): Int {
        return 2
    }

    /**
     * Builds the two-axis editor once and reuses it on later calls, so repeated selections keep
     * the same editor instead of stacking new ones.
     */
    private fun getWhiteBalanceKeyframe(k: String, time: Double): ViewStack.Screen {
        pointProperty?.apply {
            return showEditor(k, time)
        }
        val prop = TwoPropertiesEditor(
            drateTec.whiteBalanceAnimation!!,
            mContext,
            mLayer,
            2,
            workspace,
            50,
            50,
            object : TwoValueDelegate<PointF, PointF> {
                override fun getTitle(): String = mContext.getString(R.string.white_balance)

                override fun getUnitText(): String = mContext.getString(R.string.temperature)

                override fun getDecimals(): Int {
                    return 100
                }

                override fun getMaxValue(): Int {
                    return 100
                }

                override fun isEditable(): Boolean {
                    return false
                }

                // Slider percentages (0..100) map to the [-1, 1] range.
                override fun fromPair(first: Float, second: Float): PointF {
                    // Inverse of toPair: 0 gives -1, 50 gives 0, 100 gives 1. Values outside
                    // 0..100 are clamped to the range ends.
                    val x = MathUtils.clamp(first * 2 / 100 - 1f, -1f, 1f)
                    val y = MathUtils.clamp(second * 2 / 100 - 1f, -1f, 1f)
                    return PointF(x, y)
                }

                override fun toPair(value: PointF): Pair<Float, Float> {
                    val fixedX = MathUtils.clamp(value.x, -1f, 1f)
                    val fixedY = MathUtils.clamp(value.y, -1f, 1f)
                    // Maps -1..1 onto 0..100. For example x = 0.5 gives (1.5) * 100 / 2 = 75,
                    // matching fromPair(75) = 0.5.
                    val x = (fixedX + 1) * 100 / 2
                    val y = (fixedY + 1) * 100 / 2
                    return Pair(x, y)
                }

                override fun getHintText(): String {
                    return mContext.getString(R.string.tint)
                }

                override fun getKeyframeCreator(): Layer.IKeyframeCreator<PointF> {
                    return Layer.g0 as Layer.IKeyframeCreator<PointF>
                }

                override fun getLabelText(): String? = ""
                override fun getSuffixText(): String? = ""
                override fun valueAt(mValue: AnimatableValue<PointF, PointF>, time: Double): PointF {
                    return super.valueAt(mValue, time)
                }
            })
        pointProperty = prop
        return prop.showEditor(k, time)
    }

    /**
     * Cached like the white balance editor: the first call creates it and later calls only reopen
     * it.
     */
    private fun getContrastKeyframe(k: String, time: Double): ViewStack.Screen {
        contrastProperty?.apply {
            return showEditor(k, time)
        }
        class ContrastDelegate : PropertyDelegate {
            override fun getTitle(): String = mContext.getString(R.string.contrast)

            override fun getLabel(): String = mContext.getString(R.string.contrast)
            override fun getHint(): String? = ""
            /**
             * The default is given as a percent. 100 maps back through valueAtPercent to 2, the
             * top of the 0..2 range.
             */
            override fun getDefaultValue(): Float = 100f
            private fun percentOf(value: Float): Float {
                // Value range 0..2 maps to 0..100 percent, so 1 shows as 50 and 2 shows as 100.
                return MathUtils.clamp(value, 0f, 2f) * 100 / 2
            }

            override fun valueToPercent(v: Any): Float = percentOf((v as Number).toFloat())


            override fun valueAtPercent(p: Float): Float {
                return MathUtils.clamp(p * 2 / 100, 0f, 2f)
            }

            override fun getKeyframeCreator(): Layer.IKeyframeCreator<Float> {
                return Layer.g0 as Layer.IKeyframeCreator<Float>
            }

            override fun isEditable(): Boolean {
                return false
            }
        }

        val maker = AnimatableFloatProperty(
            drateTec.contrastAnimation!!,
            mContext,
            mLayer,
            2,
            workspace,
            50f,
            ContrastDelegate()
        )
        contrastProperty = maker
        return maker.showEditor(k, time)
    }

    /**
     * Same mapping and caching as contrast, applied to the saturation animation.
     */
    private fun getSaturationKeyframe(k: String, time: Double): ViewStack.Screen {
        saturationProperty?.apply {
            return showEditor(k, time)
        }
        class SaturationDelegate : PropertyDelegate {
            override fun getTitle(): String = mContext.getString(R.string.saturation)

            override fun getLabel(): String = mContext.getString(R.string.saturation)
            override fun getHint(): String? = ""
            override fun getDefaultValue(): Float {
                return 100f
            }

            private fun percentOf(value: Float): Float {
                return MathUtils.clamp(value, 0f, 2f) * 100 / 2
            }

            override fun valueToPercent(v: Any): Float {
                return percentOf((v as Number).toFloat())
            }

            override fun valueAtPercent(p: Float): Float {
                return MathUtils.clamp(p * 2 / 100, 0f, 2f)
            }

            override fun getKeyframeCreator(): Layer.IKeyframeCreator<Float> {
                return Layer.g0 as Layer.IKeyframeCreator<Float>
            }

            override fun isEditable(): Boolean {
                return false
            }
        }

        val maker = AnimatableFloatProperty(
            drateTec.saturationAnimation!!,
            mContext,
            mLayer,
            2,
            workspace,
            50f,
            SaturationDelegate()
        )
        saturationProperty = maker
        return maker.showEditor(k, time)
    }

    /**
     * TextUtils.equals accepts a null key. A null key matches no branch and reaches the throw, so
     * the k!! unwraps only run on matched, non-null keys.
     */
    override fun createControl(k: String?, time: Double): ViewStack.Screen {
        when {
            TextUtils.equals(k, mContext.getString(R.string.white_balance)) -> {
                return getWhiteBalanceKeyframe(k!!, time)
            }
            TextUtils.equals(k, mContext.getString(R.string.contrast)) -> {
                return getContrastKeyframe(k!!, time)
            }
            TextUtils.equals(k, mContext.getString(R.string.saturation)) -> {
                return getSaturationKeyframe(k!!, time)
            }
            else -> {
                throw IllegalStateException("invalid text,$k")
            }
        }
    }

    override fun getTitle2(): String {
        return mContext.getString(R.string.scene_intensy)
    }
}
