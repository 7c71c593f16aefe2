/*
 * Edits the surface material of a 3D layer through five float channels of a MaterialObject:
 * metalic, reflectance, roughness, clearCoat and clearCoatRoughness. The init block registers each
 * channel under a localized key. createControl turns the chosen key back into its FloatAnimatable
 * and pairs it with the matching keyframe animation, strings and default value. It hands these to
 * an AnimatableFloatProperty and returns that property's editor. Channels are stored as fractions
 * and edited as percentages, and Material3DField does the conversion.
 */
package app.calsario

import app.animation.animatable.AnimatableValue
import android.content.Context
import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.PropertyDelegate
import app.animation.valueeditor.TextValueSetter
import app.data.Model3DLayer
import app.util2.AppLogger
import callbacks.EditorView
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import app.animation.animatable.FloatAnimatable
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.persist.MaterialObject
import com.elrirel.R
import ui.viewstack.ViewStack

class Material3DProperty(context: Context,
        layer: Layer,
                         private val material3DModel: MaterialObject,
                         workspace: EditorView
) : BaseLayerPanel(context, layer, workspace) {
    /**
     * Looks up the material for one face of a 3D model layer and passes it to the primary
     * constructor; faceIdx goes straight to getMaterialObject.
     */
    constructor(context: Context,
                layer: Layer,
                workspace: EditorView,
                animatable3DModel: Model3DLayer,
                faceIdx: Int): this(
            context,
            layer,
                    animatable3DModel.getMaterialObject(faceIdx), workspace)

    /**
     * Describes one channel to the float editor, whose values are percentages over a stored
     * fraction: valueAtPercent divides by 100 and valueToPercent multiplies, so 65 percent maps to
     * 0.65 and back.
     */
    class Material3DField(private val fieldTitle: String, private val fieldLabel: String, private val animation: FloatKeyframeAnimation) : PropertyDelegate<Float, Float> {
        private fun toPercent(value: Float) : Float
        {
            return value * 100
        }

        override val title: String get() {
            return fieldTitle
        }

        override val label: String get() {
            return fieldLabel
        }

        override val hint: String get() {
            return ""
        }


        // This default is in percent units, so valueAtPercent turns it into the fraction 1.
        override val defaultValue: Float get() {
            return 100f
        }


        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() {
            return Layer.g0 as Layer.IKeyframeCreator<Float>
        }

        override fun valueAtPercent(percentage: Float): Float {
            return percentage / 100
        }

        override fun valueToPercent(value: Float): Float {

            return toPercent(value)
        }

        override val isEditable: Boolean get() {
            return false
        }
    }

    /**
     * Serves as the log tag when a requested key matches none of the five channels.
     */
    val name = "Material3DModel"

    override fun createControl(text: String?, curTime: Double): ViewStack.Screen? {
        // The non-null cast throws if the lookup yields null or anything other than a
        // FloatAnimatable, so the else branch below only handles a FloatAnimatable that is none of
        // the five channels.
        val obj = getValueAt(text) as FloatAnimatable
        val relatedAnimation: FloatKeyframeAnimation
        val title: String
        val label: String
        // Default value as a fraction, shown as a percentage
        var defaultScale = 0f
        // Channels are matched by equality against the material's fields. metalic and clearCoat
        // keep the default of 0, reflectance starts at 0.65, and both roughness channels start at
        // 1.
        when (obj) {
            material3DModel.metalic -> {
                relatedAnimation = material3DModel.metalicAnimation
                title = context.getString(R.string.material_metallictitle)
                label = context.getString(R.string.material_metallic)
            }
            material3DModel.reflectance -> {
                relatedAnimation = material3DModel.reflectAnimation
                title = context.getString(R.string.material_reflecttitle)
                label = context.getString(R.string.material_reflect)
                defaultScale = 0.65f
            }
            material3DModel.roughness -> {
                relatedAnimation = material3DModel.roughnessAnimation
                title = context.getString(R.string.material_roughtitle)
                label = context.getString(R.string.material_rough)
                defaultScale = 1f
            }
            material3DModel.clearCoat -> {
                relatedAnimation = material3DModel.clearCoatAnimation
                title = context.getString(R.string.material_clearcoattitle)
                label = context.getString(R.string.material_clearcoat)
            }
            material3DModel.clearCoatRoughness -> {
                relatedAnimation = material3DModel.clearcoatRoughnessAnimation
                title = context.getString(R.string.material_clearcoatroughnesstitle)
                label = context.getString(R.string.material_clearcoatroughnesspname)
                defaultScale = 1f
            }
            else -> {
                AppLogger.error(name, "text:$text not found obj")
                return null
            }
        }
        val field = Material3DField(title, label, relatedAnimation)
        // The fractional default is scaled to the editor's percent units here, so reflectance
        // passes 65 and the roughness channels pass 100.
        val prp = AnimatableFloatProperty(obj, context, layer, 64, host, defaultScale * 100, field)
        // The text is ignored. Every bind calls setModified(true) on the layer whichever channel is being
        // edited.
        prp.setValueListener(object : TextValueSetter<Float, Float>{
            override fun bindText(text: String, obj: AnimatableValue<Float, Float>) {
                layer.setModified(true)
            }
        })
        // The editor opens for the same key and time that selected the channel.
        return prp.showEditor(text!!, curTime)
    }

    override fun getTitle2(): String {
        return context.getString(R.string.texture_surface)
    }

    public override fun close() {
        super.close()
    }

    /**
     * Each key registered here arrives later as the text argument of createControl, so every key
     * needs a channel that the when block handles.
     */
    init {
        addKeyValue(context.getString(R.string.metelic_type), material3DModel.metalic)
        addKeyValue(context.getString(R.string.material_reflect), material3DModel.reflectance)
        addKeyValue(context.getString(R.string.material_rough), material3DModel.roughness)
        addKeyValue(context.getString(R.string.material_clearcoat), material3DModel.clearCoat)
        addKeyValue(context.getString(R.string.material_clearcoatroughness), material3DModel.clearCoatRoughness)
    }
}
