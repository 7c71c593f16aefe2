/*
 * Recognises a fixed-form Chinese instruction that both scales and rotates a title layer, and
 * turns it into a batch of two set_property requests. parse matches the whole text against two
 * regexes, one for each spoken order, and returns null for anything else. plan then picks exactly
 * one title target from the context, validates its current scale and rotation values, and builds
 * the requests in the order they were spoken.
 */
package layout.aftereffects.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import ai.edit.EditAction
import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetKind
import kotlin.math.abs

internal class ScaleRotateCommand private constructor(
    val targetName: String?,
    val requireSelection: Boolean,
    val scale: Float,
    val rotation: Float,
    val absoluteRotation: Boolean,
    val scaleFirst: Boolean
) {
    fun plan(context: AiEditContext): EditAction.BatchAction {
        // Having more than one target selected is rejected before any name matching happens.
        val selected = context.targets.filter { it.selected }
        if (selected.size > 1) throw MotionRejected("select_one_layer")
        // An explicit selection word limits matching to the selected targets. With no quoted name,
        // one selected target also narrows the search; otherwise all targets are searched. For
        // example, with no name and nothing selected, two titles lead to select_one_layer.
        val candidates = if (requireSelection || (targetName == null && selected.isNotEmpty())) selected else context.targets
        val matches = candidates.filter { target ->
            target.target.kind == TargetKind.TITLE && (targetName == null || target.name == targetName)
        }
        val target = matches.singleOrNull() ?: throw MotionRejected(
            if (matches.isEmpty()) "no_matching_target" else "select_one_layer"
        )
        // Each value list has three components, and index 2 of the rotation list is the angle that
        // gets changed.
        val scaleValues = validateValues(target, AiProperty.SCALE, 0f, 10_000f)
        val rotationValues = validateValues(target, AiProperty.ROTATION, -1_000_000f, 1_000_000f)
        // Relative rotation adds to the current angle: a current 30 with a counterclockwise 45
        // (parsed as -45) gives -15. A setting verb replaces the angle instead.
        val nextRotation = if (absoluteRotation) rotation else rotationValues[2] + rotation
        // The current scale components must be positive, even though validateValues admits 0. The
        // summed rotation is checked again because a relative sum can leave the range.
        if (scaleValues.any { it <= 0f } || abs(nextRotation) > 1_000_000f) {
            throw MotionRejected("invalid_parameters")
        }
        val scaleRequest = buildSetPropertyRequest(
            target,
            AiProperty.SCALE,
            listOf(scale, scale, scaleValues[2])
        )
        val rotationRequest = buildSetPropertyRequest(
            target,
            AiProperty.ROTATION,
            listOf(rotationValues[0], rotationValues[1], nextRotation)
        )
        return EditAction.BatchAction(
            listOf(
                if (scaleFirst) scaleRequest else rotationRequest,
                if (scaleFirst) rotationRequest else scaleRequest
            )
        )
    }

    private fun buildSetPropertyRequest(
        target: AiTargetSummary,
        property: AiProperty,
        values: List<Float>
    ): AiBatchStep {
        val request = JsonObject().apply {
            addProperty("action", "set_property")
            addProperty("property", property.name)
            addProperty("targetId", target.target.id)
            add("value", JsonArray().apply { values.forEach { add(it) } })
        }
        // Each step carries only its JSON request.
        return AiBatchStep(request, null)
    }

    private fun validateValues(
        target: AiTargetSummary,
        property: AiProperty,
        min: Float,
        max: Float
    ): List<Float> {
        val values = target.values[property]
        // Rejects a missing list, a property the target does not list, a size other than three,
        // and non-finite or out-of-range components.
        if (values == null ||
            property !in target.properties ||
            values.size != 3 ||
            values.any { !it.isFinite() || it !in min..max }
        ) {
            throw MotionRejected("invalid_parameters")
        }
        return values
    }

    internal companion object {
        /**
         * Allows up to five integer digits and up to three decimals, so at most 99999.999; parse
         * applies tighter limits.
         */
        private val numberPattern = "[0-9]{1,5}(?:\\.[0-9]{1,3})?"
        private val directionPattern = "(?:顺时针|逆时针)"
        private val actionVerbPattern = "(?:设置为|设为|改为|改成|调到|到|至|为|成)"
        /**
         * Anchored at the start. It takes an optional polite prefix, an optional selection word,
         * and then either a name in curly or corner quotes (1 to 96 characters, no line breaks)
         * with an optional layer noun, or a layer noun on its own.
         */
        private val targetPattern =
            "\\A(?:(?:请帮我|请你|请|帮我|麻烦你|麻烦)\\s*)?(?:把|将|让)?\\s*" +
                "(?:(?<selected>选中|当前|所选)的?\\s*)?" +
                "(?:(?:“(?<curly>[^“”\\r\\n]{1,96})”|「(?<corner>[^「」\\r\\n]{1,96})」)\\s*" +
                "(?:的?(?:文字|文本|标题|字幕)(?:图层|层)?)?|" +
                "(?:文字|文本|标题|字幕)(?:图层|层)?)\\s*的?\\s*"
        /**
         * absolute is set whenever a verb comes before the angle, and the angle needs a degree
         * sign or unit.
         */
        private val valuePattern =
            "(?:\\s*(?<absolute>$actionVerbPattern)\\s*)?" +
                "(?:(?<directionAfter>$directionPattern)\\s*)?" +
                "(?<angle>$numberPattern)\\s*(?:度|°)"

        // Scale and rotation may be given in either order; both patterns share the group names.
        private val scaleFirstPattern = Regex(
            "$targetPattern(?:整体|等比)?\\s*" +
                "(?:缩放(?:比例)?|放大|缩小)\\s*$actionVerbPattern\\s*" +
                "(?<scale>$numberPattern)\\s*[%％]\\s*[,，、;；]?\\s*" +
                "(?:然后|接着|再|并且|并|同时|且)?\\s*(?:把|将)?\\s*(?:它的?\\s*)?" +
                "(?:(?<directionBefore>$directionPattern)\\s*)?" +
                "(?:旋转(?:角度)?|转动|转)\\s*$valuePattern\\s*[。！!]*\\z"
        )
        private val rotateFirstPattern = Regex(
            "$targetPattern(?:(?<directionBefore>$directionPattern)\\s*)?" +
                "(?:旋转(?:角度)?|转动|转)\\s*$valuePattern\\s*[,，、;；]?\\s*" +
                "(?:然后|接着|再|并且|并|同时|且)?\\s*(?:把|将)?\\s*(?:它的?\\s*)?" +
                "(?:整体|等比)?\\s*(?:缩放(?:比例)?|放大|缩小)\\s*$actionVerbPattern\\s*" +
                "(?<scale>$numberPattern)\\s*[%％]\\s*[。！!]*\\z"
        )

        fun parse(text: String): ScaleRotateCommand? {
            val scaleFirstMatch = scaleFirstPattern.matchEntire(text)
            // The scale-first pattern is tried first, and scaleFirst records whether it was the
            // one that matched.
            val match = scaleFirstMatch ?: rotateFirstPattern.matchEntire(text) ?: return null
            val beforeDirection = match.groups["directionBefore"]?.value
            val afterDirection = match.groups["directionAfter"]?.value
            // A direction given both before the verb and before the number returns null, even if
            // the two agree.
            if (beforeDirection != null && afterDirection != null) return null
            val scale = match.groups["scale"]!!.value.toFloat()
            val angle = match.groups["angle"]!!.value.toFloat()
            // A zero value is rejected, and so are values over the limits: for example, 20000% or
            // 40000 degrees returns null.
            if (scale <= 0f || scale > 10_000f || angle <= 0f || angle > 36_000f) return null
            val direction = beforeDirection ?: afterDirection
            // Counterclockwise negates the angle, while clockwise or no direction keeps it
            // positive.
            val rotation = if (direction == "逆时针") -angle else angle
            return ScaleRotateCommand(
                targetName = match.groups["curly"]?.value ?: match.groups["corner"]?.value,
                requireSelection = match.groups["selected"]?.value != null,
                scale = scale,
                rotation = rotation,
                absoluteRotation = match.groups["absolute"]?.value != null,
                scaleFirst = scaleFirstMatch != null
            )
        }
    }
}
