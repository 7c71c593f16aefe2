/*
 * Editor panel for two animatable float values of a layer, listed as intensity and rotate.
 * createControl matches the requested name against the same localized strings used in init, builds
 * a MappingPropertyDescriptor with display conversions, wraps it in an AnimatableFloatProperty,
 * hooks a listener that marks the layer modified, and shows the editor screen. The companion holds
 * the unit conversions, and the descriptor serves them through the PropertyDelegate interface.
 */
package app.calsario

import app.animation.valueeditor.AnimatableFloatProperty
import app.animation.valueeditor.BaseLayerPanel
import app.animation.valueeditor.PropertyDelegate
import app.animation.valueeditor.TextValueSetter
import app.async.Predicate
import app.util2.AppLogger
import callbacks.EditorView
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation
import app.animation.animatable.FloatAnimatable
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.R
import ui.viewstack.ViewStack

class MappingLayerProperties(
    private val layer: CompositionModel,
    workspace: EditorView
) : BaseLayerPanel(workspace.activity, layer, workspace) {
    init {
         addKeyValue(workspace.activity.getString(R.string.intensity), layer.mc().value)
        addKeyValue(workspace.activity.getString(R.string.rotate), layer.nc().value)

    }

    override fun getTitle2(): String {
        return context.getString(R.string.mapping_properties)
    }

    override fun createControl(name: String?, time: Double): ViewStack.Screen? {
        // The cast throws if the stored value is not a FloatAnimatable.
        val obj = getValueAt(name) as FloatAnimatable
        // Matching uses localized text, so name must equal the string passed to addKeyValue in
        // init.
        val deleteFloat = when(name) {
             context.getString(R.string.intensity) -> {
                 // Intensity is kept in milliseconds and shown in seconds, e.g. 1500 becomes 1.5.
                 val deleteType = MappingPropertyDescriptor(context.getString(R.string.intensity),
                     context.getString(R.string.intensity),
                     hintText = "", editableFlag = false,
                     defaultNumber = 100f,toDisplay = {msToSeconds(it)}, fromDisplay = { secondsToMs(it) },
                     animation = obj.getValueAnimation<FloatKeyframeAnimation>())
                 // msToSeconds(30000f) gives 30f.
                 AnimatableFloatProperty(obj, context, layer, 64, host, msToSeconds(30000f), deleteType)
             }
            context.getString(R.string.rotate) -> {
                // Rotation is kept in radians and shown in degrees, e.g. π becomes 180.
                val deleteType = MappingPropertyDescriptor(context.getString(R.string.rotate),
                    context.getString(R.string.rotate),
                    hintText = context.getString(R.string.degree), editableFlag = false,
                    defaultNumber = 360f,toDisplay = {radiansToDegrees(it)}, fromDisplay = { degreesToRadians(it)},
                    animation = obj.getValueAnimation<FloatKeyframeAnimation>())
                AnimatableFloatProperty(obj, context, layer, 64, host, radiansToDegrees(0f), deleteType)
            }
            else -> {
                // Unknown or null names log and return null, so no screen is shown.
                AppLogger.error(TAG, "text:$name not found obj")
                return null
            }
        }
        // Any text edit calls setModified(true) on the layer; the value itself is left to the property.
        deleteFloat.setValueListener(object : TextValueSetter<Float, Float> {
            override fun bindText(text: String, value: AnimatableValue<Float, Float>) {
                layer.setModified(true)
            }
        }
        )
        // name cannot be null here, because a null name falls through to the else branch and
        // returns first.
        return deleteFloat.showEditor(name!!, time)
    }

    override fun close() {
        super.close()
    }
    companion object {
        /**
         * Conversions used by the descriptors; each pair is inverse, e.g.
         * secondsToMs(msToSeconds(2000f)) is 2000f.
         */
        fun msToSeconds(x: Float) = x / 1000
        fun secondsToMs(x: Float) = x * 1000
        fun radiansToDegrees(x: Float) = Math.toDegrees(x.toDouble()).toFloat()
        fun degreesToRadians(x: Float) = Math.toRadians(x.toDouble()).toFloat()

    }

    class MappingPropertyDescriptor(
        private val titleText: String,
        private val labelText: String,
        private val hintText: String,
        private val editableFlag: Boolean,
        private val defaultNumber: Float,
        private val toDisplay: Predicate<Float, Float>,
        private val fromDisplay: Predicate<Float, Float>,
        private val animation: FloatKeyframeAnimation
    ) : PropertyDelegate<Float, Float> {
        override val keyframeCreator: Layer.IKeyframeCreator<Float> get() = Layer.g0 as Layer.IKeyframeCreator<Float>
        override val isEditable: Boolean get() {
            return editableFlag
        }
        override val title: String get() = titleText
        override val label: String get() = labelText
        override val hint: String get() =hintText
        override val defaultValue: Float get() = defaultNumber
        /**
         * Returns the display-unit value from toDisplay, not a percentage; valueAtPercent maps it
         * back with fromDisplay.
         */
        override fun valueToPercent(value: Float): Float {
           return toDisplay.Func1(value)

        }

        override fun valueAtPercent(percentage: Float) = this.fromDisplay.Func1(percentage)

    }
}
