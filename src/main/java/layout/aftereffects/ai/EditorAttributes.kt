/*
 * Builds the editable project-level attributes of a composition's 3D scene layer: output size,
 * frame rate, antialiasing and dithering. buildAttributes returns an empty list when the active
 * composite has no 3D scene. Each attribute it makes is alive only while the composition is open,
 * has 3D layers and still has that same scene object. Size and frame rate changes go through the
 * editor activity when one is given, and otherwise go straight to the composition. Toggles write
 * their observable property and mark the layer state modified, and every attribute id has the form
 * layer:<id>/attribute:project/<key>.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.Scene3DLayer
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import layout.ae.ui.EditorActivity

object EditorAttributes {

    fun buildAttributes(comp: LottieComposition, editorActivity: EditorActivity?): List<AnimatedAttribute> {
        val composition = comp.getActiveComposite()
        val target = composition.getScene3D() ?: return emptyList()
        // Each alive check runs this again, so it follows later changes to the composition rather
        // than its state at build time.
        fun isEditable(): Boolean = isEditableLayer(comp, composition, target)

        val attributeSpecFactory = AttributeSpec.FACTORY
        // The frame rate entry passes its arguments by position, in the order valueReader,
        // labelEnabled, valueWriter, which matches createProjectAttribute's parameters.
        return listOf(
            createProjectAttribute(
                target,
                ::isEditable,
                key = "size",
                label = "工程输出分辨率（宽、高）",
                spec = attributeSpecFactory.vectorSpec(2, 10f, 4096f),
                valueReader = { readSize(comp) },
                valueWriter = { raw, commit -> applySize(editorActivity, comp, raw, commit) },
                labelEnabled = { isResolutionEditable(editorActivity) }
            ),
            createProjectAttribute(
                target,
                ::isEditable,
                "frameRate",
                "工程帧率",
                attributeSpecFactory.scaledNumberSpec(1f, 60f, "fps"),
                { readFrameRate(comp) },
                { isFrameRateEditable(editorActivity) },
                { raw, commit -> applyFrameRate(editorActivity, comp, raw, commit) }
            ),
            createToggleAttribute(target, ::isEditable, composition, "antialiasing", "工程全局抗锯齿", composition.kc()),
            createToggleAttribute(target, ::isEditable, composition, "dithering", "工程渲染色彩抖动", composition.ec()),
        )
    }

    /**
     * The identity check fails once the composite's scene is replaced, even by an equal object.
     */
    private fun isEditableLayer(
        comp: LottieComposition,
        composition: CompositionModel,
        target: Scene3DLayer,
    ): Boolean = comp.isOpen() && comp.has3DLayers() && composition.getScene3D() === target

    private fun readSize(comp: LottieComposition): IntArray {
        val size = comp.getSize()
        return intArrayOf(size.width, size.height)
    }

    /**
     * With a null activity, frame rate and resolution both read as not editable.
     */
    private fun isFrameRateEditable(editorActivity: EditorActivity?): Boolean =
        editorActivity?.isFrameRateEditable() ?: false

    private fun isResolutionEditable(editorActivity: EditorActivity?): Boolean =
        editorActivity?.isResolutionEditable() ?: false

    private fun applyFrameRate(editorActivity: EditorActivity?, comp: LottieComposition, raw: Any, commit: Boolean) {
        // raw must be a Float; any other type throws ClassCastException.
        val frameRate = raw as Float
        if (editorActivity != null) {
            editorActivity.changeFrameRate(frameRate, commit)
            return
        }
        // Without an activity the commit flag is ignored and the rate is set directly.
        comp.setFrameRate(frameRate)
    }

    private fun readFrameRate(comp: LottieComposition): Float {
        return comp.getFrameRate()
    }

    private fun applySize(editorActivity: EditorActivity?, comp: LottieComposition, raw: Any, commit: Boolean) {
        // raw must be an IntArray with at least two elements, width first.
        val size = raw as IntArray
        // Odd sizes round up to even, e.g. 1921 x 1081 becomes 1922 x 1082, while 1920 stays 1920.
        val bw = (size[0] + ((size[0] % 2) % 2))
        val bh = (size[1] + ((size[1] % 2) % 2))
        if (editorActivity != null) {
            editorActivity.changeResolution(bw, bh, commit)
            return
        }
        // Without an activity the commit flag is ignored and the composition is resized directly.
        comp.resize(bw, bh)
    }

    private fun createToggleAttribute(
        target: Scene3DLayer,
        isEditable: () -> Boolean,
        composition: CompositionModel,
        key: String,
        label: String,
        setting: ObservableProperty<Boolean>,
    ): AnimatedAttribute {
        val spec = AttributeSpec.FACTORY.booleanSpec()
        // A null property value reads as false.
        val readValue: () -> Boolean = { setting.w() == true }
        // Capture stores spec.read of the current flag as a string, and restore parses it back as
        // a JSON boolean; the changed callback marks the composition's layer state modified.
        return AnimatedAttribute(
            target,
            "layer:${target.getLayerId()}/attribute:project/$key",
            label,
            null,
            spec,
            staticAccess = StateBinding(
                read = { readValue() },
                write = { setting.A(it as Boolean) },
                capture = { spec.read(readValue()).toString() },
                restore = { setting.A(JsonParser.parseString(it).getAsBoolean()) },
            ),
            changed = {composition.getLayerState().setModified(true)},
            alive = isEditable,
        )
    }

    /**
     * Plain writes always commit. Snapshots are a two-element JSON array holding the serialized
     * value and the labelEnabled result.
     */
    private fun createProjectAttribute(
        target: Scene3DLayer,
        isEditable: () -> Boolean,
        key: String,
        label: String,
        spec: AttributeSpec,
        valueReader: () -> Any,
        labelEnabled: () -> Boolean,
        valueWriter: (Any, Boolean) -> Unit,
    ) : AnimatedAttribute {
        return AnimatedAttribute(
            target,
            "layer:${target.getLayerId()}/attribute:project/$key",
            label,
            null,
            spec,
            staticAccess = StateBinding(
                valueReader,
                { valueWriter(it, true) },
                { serializeValuePair(spec, valueReader, labelEnabled) },
                { snapshot ->
                    val array = JsonParser.parseString(snapshot).asJsonArray
                    // spec.write turns the stored JSON element back into a value, given the
                    // current value from valueReader.
                    val value = spec.write(array[0], valueReader())
                    // The second slot, captured from labelEnabled, is passed to valueWriter as its
                    // commit flag.
                    valueWriter(value, array[1].asBoolean)
                },
            ),
            alive = isEditable,
        )
    }

    private fun serializeValuePair(
        spec: AttributeSpec,
        valueReader: () -> Any,
        labelEnabled: () -> Boolean,
    ): String {
        // For a 1920 x 1080 size with resolution editable, the first item is spec.read's JSON for
        // the size and the second is true.
        val array = JsonArray().apply {
            add(spec.read(valueReader()))
            add(labelEnabled())
        }
        return array.toString()
    }

}
