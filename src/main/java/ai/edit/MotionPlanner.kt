/*
 * Turns a motion request into frame-aligned keys for one of three preset recipes, or passes
 * property animations to KeyframePlanner. plan checks the target kind, any existing animation and
 * every numeric input, then resolves start and duration inside the visible range. It snaps both to
 * the frame grid, splits the span into segments and builds one key per segment boundary. Any
 * failed check throws MotionRejected through reject, so callers get either a complete plan or a
 * short reason code.
 */
package ai.edit

import layout.ae.ai.motion.MotionAxis
import layout.ae.ai.motion.MotionRecipe
import layout.ae.ai.motion.MotionRejected
import layout.ae.ai.motion.TargetKind
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/** Pure quantization and recipe planning, with no AE renderer dependency. */
object MotionPlanner {
    /**
     * Snaps to a multiple of stepMs, rounding up only when raw lies within a third of a step below
     * the next boundary: with stepMs 40, raw 70 gives 80 but raw 50 gives 40.
     */
    fun quantize(stepMs: Double, raw: Double) = floor((raw + stepMs / 3.0) / stepMs) * stepMs
    fun reject(reason: String): Nothing = throw MotionRejected(reason)

    fun plan(input: MotionInput, intent: MotionIntent): MotionPlan {
        if (intent.recipe == MotionRecipe.PROPERTY) return KeyframePlanner.planAnimation(input, intent)
        val expected = when (intent.recipe) {
            MotionRecipe.PUSH_IN -> TargetKind.IMAGE
            MotionRecipe.FADE_IN -> TargetKind.TITLE
            MotionRecipe.MODEL_SPIN -> TargetKind.MODEL
            MotionRecipe.PROPERTY -> error("handled_above")
        }
        if (input.target.kind != expected) reject("wrong_target_type")
        if (input.hasAnimation) reject("existing_animation")
        if (listOf(input.vector.x, input.vector.y, input.vector.z, input.opacityPercent, intent.factor, intent.turns).any { !it.isFinite() } || !input.frameRate.isFinite() || input.frameRate !in 1.0..240.0 || !input.visibleStartMs.isFinite() || !input.visibleEndMs.isFinite() || input.visibleStartMs < 0 || input.visibleEndMs <= input.visibleStartMs || intent.factor <= 0f || abs(intent.turns) > 20f) reject("invalid_parameters")
        if (intent.recipe == MotionRecipe.MODEL_SPIN && intent.turns == 0f) reject("invalid_parameters")
        if (intent.recipe == MotionRecipe.FADE_IN && input.opacityPercent <= 0f) reject("invisible_target")
        if (input.opacityPercent !in 0f..100f) reject("invalid_parameters")
        val start = intent.startMs ?: input.visibleStartMs
        // Without an explicit duration, fades last at most 800 ms and the other recipes run to the
        // end of the visible range.
        val duration = intent.durationMs ?: if (intent.recipe == MotionRecipe.FADE_IN) min(800.0, input.visibleEndMs - start) else input.visibleEndMs - start
        if (!start.isFinite() || !duration.isFinite() || duration <= 0) reject("invalid_parameters")
        val end = start + duration
        if (start < input.visibleStartMs || start >= input.visibleEndMs || !end.isFinite() || end > input.visibleEndMs + 1e-6) reject("outside_visible_range")
        val stepMs = 1000.0 / input.frameRate
        // A small epsilon keeps times that sit exactly on a frame boundary from rounding up to the next frame.
        val firstFrame = ceil(input.visibleStartMs / stepMs - 1e-7)
        // The last whole frame strictly before the visible end: at 25 fps (40 ms steps), an end of
        // 1000 ms gives frame 24, so hardEnd is 960.
        val lastFrame = ceil(input.visibleEndMs / stepMs - 1e-7) - 1
        val hardStart = firstFrame * stepMs
        val hardEnd = lastFrame * stepMs
        var snappedStart = quantize(stepMs, start).coerceAtLeast(hardStart)
        var snappedEnd = quantize(stepMs, end).coerceAtMost(hardEnd)
        // Spins get one segment per quarter turn, so 1.5 turns gives 6 segments and 7 keys; the
        // other recipes use one segment with two keys.
        val segments = if (intent.recipe == MotionRecipe.MODEL_SPIN) kotlin.math.ceil(abs(intent.turns) * 4.0).toInt() else 1
        val times = (0..segments).map { quantize(stepMs, snappedStart + (snappedEnd - snappedStart) * it / segments).coerceAtMost(hardEnd) }
        // Quantizing segment times can collapse neighbouring keys: 2 turns from 0 to 200 ms at 25
        // fps puts the second key at 25 ms, which snaps back to 0, so the plan is rejected.
        if (snappedEnd <= snappedStart || times.zipWithNext().any { (a, b) -> b <= a }) reject("insufficient_distinct_key_times")
        val keys = times.mapIndexed { index, t ->
            val p = index.toFloat() / segments
            when (intent.recipe) {
                MotionRecipe.PUSH_IN -> { val s = 1f + p * (intent.factor - 1f); Vec3(input.vector.x * s, input.vector.y * s, input.vector.z).also { if (!it.x.isFinite() || !it.y.isFinite()) reject("invalid_parameters") }.let { MotionKey(t, vector = it) } }
                MotionRecipe.FADE_IN -> MotionKey(t, scalar = input.opacityPercent * p)
                MotionRecipe.MODEL_SPIN -> { val d = intent.turns * 360f * p; val v = when (intent.axis) { MotionAxis.X -> input.vector.copy(x = input.vector.x + d); MotionAxis.Y -> input.vector.copy(y = input.vector.y + d); MotionAxis.Z -> input.vector.copy(z = input.vector.z + d) }; MotionKey(t, vector = v) }
                MotionRecipe.PROPERTY -> error("handled_above")
            }
        }
        // The returned intent and end keep the unsnapped start and duration, while the keys carry
        // the snapped times.
        return MotionPlan(input.target, intent.copy(startMs = start, durationMs = duration), end, keys)
    }
}
