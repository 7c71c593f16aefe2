/*
 * Turns one requested property change into one or two frame-aligned keyframes for a target that is
 * not yet animated. planAnimation checks the property, values, times and frame rate against the
 * visible range, rejecting with MotionRejected codes. It then snaps times to frame boundaries and
 * returns a MotionPlan holding the keys and a normalized intent.
 */
package ai.edit

import layout.ae.ai.motion.AiProperty
import layout.ae.ai.motion.MotionRejected
import kotlin.math.ceil
import kotlin.math.floor

object KeyframePlanner {
    fun planAnimation(input: MotionInput, intent: MotionIntent): MotionPlan {
        if (input.hasAnimation) reject("existing_animation")
        val property = intent.property ?: reject("invalid_parameters")
        // Opacity is a scalar; every other property is treated as an x/y/z vector.
        val dimensions = if (property == AiProperty.OPACITY) 1 else 3
        val requested = intent.value ?: reject("invalid_parameters")
        val values = validateValues(dimensions, property, requested)
        val current = if (dimensions == 1) listOf(input.opacityPercent) else listOf(input.vector.x, input.vector.y, input.vector.z)
        // Without an explicit fromValue, the start key holds the target's current value.
        val start = validateValues(dimensions, property, intent.fromValue ?: current)
        val startMs = intent.startMs ?: input.visibleStartMs
        val durationMs = intent.durationMs
        if (!startMs.isFinite() || startMs < input.visibleStartMs || startMs >= input.visibleEndMs ||
            !input.frameRate.isFinite() || input.frameRate !in 1.0..240.0
        ) reject("outside_visible_range")
        if (durationMs != null && (!durationMs.isFinite() || durationMs <= 0.0)) reject("invalid_parameters")
        // A start value needs a duration, because a plan without one has no start key.
        if (durationMs == null && intent.fromValue != null) reject("invalid_parameters")
        val endRequested = durationMs?.let { startMs + it } ?: startMs
        if (!endRequested.isFinite() || endRequested > input.visibleEndMs + 0.000001) reject("outside_visible_range")
        val frameMs = 1000.0 / input.frameRate
        // Start of the last whole frame before the visible end.
        val activeEnd = (ceil(input.visibleEndMs / frameMs - 0.0000001) - 1) * frameMs
        // First frame boundary at or after the visible start: at 25 fps (40 ms frames) with
        // visible range 1000..2000 this is 1000, and activeEnd is 1960.
        val firstLegal = ceil(input.visibleStartMs / frameMs - 0.0000001) * frameMs
        // Example at 40 ms frames: a startMs of 1010 snaps to 1000, and an end of 1510 snaps to
        // 1520.
        val snappedStart = snapToFrame(frameMs, startMs).coerceAtMost(activeEnd).coerceAtLeast(firstLegal)
        val snappedEnd = snapToFrame(frameMs, endRequested).coerceAtMost(activeEnd)
        // A duration shorter than about a frame can snap both keys to the same time, which is
        // rejected.
        if (durationMs != null && snappedEnd <= snappedStart) reject("insufficient_distinct_key_times")
        val keys = if (durationMs == null) {
            listOf(toKeyframe(dimensions, snappedStart, values))
        } else {
            listOf(toKeyframe(dimensions, snappedStart, start), toKeyframe(dimensions, snappedEnd, values))
        }
        // A single-key plan reports an end one second after the start, capped at the visible end.
        val plannedEnd = if (durationMs == null) (startMs + 1000).coerceAtMost(input.visibleEndMs) else endRequested
        // The returned intent keeps the unsnapped start time, while the keys use snapped times.
        val nextStart = startMs
        return MotionPlan(
            target = input.target,
            intent = intent.copy(startMs = nextStart, value = values, fromValue = if (durationMs == null) null else start),
            requestedEndMs = plannedEnd,
            keys = keys,
        )
    }

    private fun validateValues(dimensions: Int, property: AiProperty, values: List<Float>): List<Float> {
        // Each value must be finite with magnitude at most one million; opacity and scale then get
        // tighter ranges.
        if (values.size != dimensions || values.any { !it.isFinite() || kotlin.math.abs(it) > 1_000_000f }) reject("invalid_parameters")
        if (property == AiProperty.OPACITY && values[0] !in 0f..100f) reject("invalid_parameters")
        if (property == AiProperty.SCALE && values.any { it <= 0f || it > 10_000f }) reject("invalid_parameters")
        return values.toList()
    }

    private fun toKeyframe(dimensions: Int, timeMs: Double, values: List<Float>) =
        if (dimensions == 1) MotionKey(timeMs, scalar = values[0]) else MotionKey(timeMs, vector = Vec3(values[0], values[1], values[2]))

    // Snaps down to a frame boundary unless the time lies in the last third of the frame.
    private fun snapToFrame(frameMs: Double, timeMs: Double): Double = floor((timeMs + frameMs / 3.0) / frameMs) * frameMs
    private fun reject(code: String): Nothing = throw MotionRejected(code)
}
