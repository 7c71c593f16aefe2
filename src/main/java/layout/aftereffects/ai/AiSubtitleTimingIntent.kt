package layout.aftereffects.ai

import app.animation.wrap.TextMotions2.MotionEffect
import app.animation.wrap.TextMotions2.TimedSpan
import app.animation.wrap.TextSegmenter
import layout.ae.ai.motion.MotionRejected

/**
 * A subtitle cue command in layer seconds: set a cue's time range, its start or its end, split a
 * cue into characters, or merge it with the next cue. The cue is named by its 1-based number or by
 * its full text.
 */
class AiSubtitleTimingIntent(
    val operation: Operation,
    val index: Int?,
    val text: String?,
    val start: Double? = null,
    val end: Double? = null
) {
    enum class Operation { TIME, SPLIT, MERGE }

    /**
     * Resolves the cues of [effect] over the layer text, applies the command and stores the result
     * as the effect's cues. Failures are reported as MotionRejected codes.
     */
    fun applyTo(effect: MotionEffect, sourceText: String, duration: Double) {
        val cues = TextSegmenter.buildSpans(effect, sourceText, duration)
        val position = find(cues)
        effect.cues = when (operation) {
            Operation.TIME -> {
                val cue = cues[position]
                if ((start ?: cue.startTime) == cue.startTime && (end ?: cue.endTime) == cue.endTime) {
                    throw MotionRejected("subtitle_cue_no_change")
                }
                try {
                    TextSegmenter.setTiming(cues, position, start, end, duration)
                } catch (error: IllegalArgumentException) {
                    throw MotionRejected("subtitle_cue_invalid_time")
                }
                cues
            }
            Operation.SPLIT -> {
                val pieces = TextSegmenter.splitSpan(cues[position])
                if (pieces.size < 2) throw MotionRejected("subtitle_cue_cannot_split")
                (cues.subList(0, position) + pieces + cues.subList(position + 1, cues.size)).toMutableList()
            }
            Operation.MERGE -> {
                if (position + 1 >= cues.size) throw MotionRejected("subtitle_cue_cannot_merge")
                TextSegmenter.mergeWithNext(cues, position, sourceText)
            }
        }
    }

    private fun find(cues: List<TimedSpan>): Int {
        if (index != null) {
            if (index < 1 || index > cues.size) throw MotionRejected("subtitle_cue_not_found")
            return index - 1
        }
        val matches = cues.indices.filter { cues[it].text == text }
        if (matches.isEmpty()) throw MotionRejected("subtitle_cue_not_found")
        if (matches.size > 1) throw MotionRejected("subtitle_cue_ambiguous")
        return matches.single()
    }

    companion object {
        private const val CUE = "(?:\u7B2C\\s*(\\d{1,4})\\s*[\u6761\u53E5]?\\s*\u5B57\u5E55|\u5B57\u5E55\\s*[\u300C\u201C\"]([^\u300D\u201D\"]{1,200})[\u300D\u201D\"])"
        private const val SECONDS = "(\\d{1,5}(?:\\.\\d{1,3})?)\\s*(?:\u79D2|s)"
        private const val ACTION = "(?:\u6539\u4E3A|\u6539\u6210|\u8BBE\u4E3A|\u8BBE\u7F6E\u4E3A|\u8C03\u5230|\u8C03\u6574\u4E3A|\u4E3A|[:\uFF1A=])"
        private const val END = "\\s*[\u3002\uFF01!]*\\z"
        private val rangeRegex = Regex("\\A$CUE\\s*\u7684?\\s*\u65F6\u95F4\\s*$ACTION\\s*$SECONDS\\s*(?:\u5230|\u81F3|-|~|\u2014)\\s*$SECONDS$END", RegexOption.IGNORE_CASE)
        private val edgeRegex = Regex("\\A$CUE\\s*\u7684?\\s*(\u5F00\u59CB|\u7ED3\u675F)\u65F6\u95F4\\s*$ACTION\\s*$SECONDS$END", RegexOption.IGNORE_CASE)
        private val splitRegex = Regex("\\A(?:\u62C6\u5206|\u5206\u5F00)\\s*$CUE$END")
        private val mergeRegex = Regex("\\A\u5408\u5E76\\s*$CUE\\s*(?:\u548C|\u4E0E|\u8DDF)\\s*\u4E0B\u4E00\u6761(?:\u5B57\u5E55)?$END")

        /** Null when the text is no subtitle cue command. */
        fun parse(text: String): AiSubtitleTimingIntent? {
            val input = text.trim()
            rangeRegex.find(input)?.let { match ->
                val (index, cueText, start, end) = match.destructured
                return AiSubtitleTimingIntent(Operation.TIME, index.toIntOrNull(), cueText.ifEmpty { null }, start.toDouble(), end.toDouble())
            }
            edgeRegex.find(input)?.let { match ->
                val (index, cueText, edge, seconds) = match.destructured
                val value = seconds.toDouble()
                return if (edge == "\u5F00\u59CB") {
                    AiSubtitleTimingIntent(Operation.TIME, index.toIntOrNull(), cueText.ifEmpty { null }, start = value)
                } else {
                    AiSubtitleTimingIntent(Operation.TIME, index.toIntOrNull(), cueText.ifEmpty { null }, end = value)
                }
            }
            splitRegex.find(input)?.let { match ->
                val (index, cueText) = match.destructured
                return AiSubtitleTimingIntent(Operation.SPLIT, index.toIntOrNull(), cueText.ifEmpty { null })
            }
            mergeRegex.find(input)?.let { match ->
                val (index, cueText) = match.destructured
                return AiSubtitleTimingIntent(Operation.MERGE, index.toIntOrNull(), cueText.ifEmpty { null })
            }
            return null
        }
    }
}
