package app.audio

import kotlin.math.max
import kotlin.math.min

/**
 * Limits how fast a reported position can advance compared with wall time.
 */
class RateLimitedClock(val maxRate: Double) {

    /**
     * MIN_VALUE means no position seen yet, so the first raw value is taken as it is.
     */
    var lastPositionUs: Long = Long.MIN_VALUE
    var lastUpdateMs: Long = 0L

    fun resetTo(positionUs: Long) {
        lastPositionUs = positionUs
        // Zero marks no wall time yet, so the next update is not rate-limited.
        lastUpdateMs = 0L
    }

    /**
     * Clamp [rawUs] so it advances by at most maxRate × wall-clock since the
     * last call. Backward jitter is absorbed up to the last-seen position.
     */
    fun update(rawUs: Long, nowMs: Long): Long {
        // A position that goes backwards is held at the last one, so the output never decreases.
        val posUs= max(rawUs, lastPositionUs)

        val lu=lastUpdateMs
        lastPositionUs = if (lu > 0 && posUs > lastPositionUs) {
            // Example: 20 ms at maxRate 1.5 allows 30,000 us of advance.
            val maxAdvance = ((nowMs - lu) * 1000.0 * maxRate).toLong()
            val lp=lastPositionUs

            min(posUs, lp + maxAdvance)
        } else {
            posUs
        }

        lastUpdateMs = nowMs
        return lastPositionUs
    }
}
