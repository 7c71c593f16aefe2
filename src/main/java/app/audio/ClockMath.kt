package app.audio

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Side-effect-free clock arithmetic shared by the playback clocks.
 */
object ClockMath {

    /**
     * Clamp a raw audio position to the playable window. Unset positions and
     * positions before the window resolve to fromUs, positions at or past the
     * end resolve to endtimeUs.
     */
    @JvmStatic
    fun clampPosition(positionUs: Long, notSet: Long, fromUs: Long, endtimeUs: Long): Long {
        // notSet marks an unset position, which resolves to fromUs like any position before the
        // window.
        if (positionUs != notSet) {
            // The window is half-open: endtimeUs itself maps to endtimeUs.
            if (positionUs >= fromUs && positionUs < endtimeUs) return positionUs
            if (positionUs >= endtimeUs) return endtimeUs
        }
        return fromUs
    }

    /**
     * Advance the drained-phase synthetic position by real elapsed wall time,
     * clamped to endtime so the clock cannot overshoot the trimmed range.
     */
    @JvmStatic
    fun advanceClock(drainedPosUs: Long, wallDeltaMs: Long, endtimeUs: Long): Long {
        // A negative wall delta, as when the wall clock moves back, is treated as zero.
        return min(endtimeUs, drainedPosUs + max(0L, wallDeltaMs) * 1000L)
    }

    /**
     * True if the next queued audio PTS is beyond the current position plus
     * the look-ahead.
     */
    @JvmStatic
    fun isPtsAhead(nextPtsMs: Double, positionUs: Long, lookaheadUs: Long): Boolean {
        return nextPtsMs * 1000 > positionUs + lookaheadUs
    }

    /**
     * Quantize a render PTS to the grid of display-frame start times.
     */
    @JvmStatic
    fun quantizeToFrame(lastRenderPtsMs: Double, frameDurMs: Double): Double {
        // Example: 105 ms with 33.3 ms frames gives 3 × 33.3 = 99.9 ms.
        return floor(lastRenderPtsMs / frameDurMs) * frameDurMs
    }

    /**
     * The PTS of the frame in [sortedPtsMs] that contains [pts]; otherwise the
     * last frame ending at or before [pts], or NaN if there is none.
     */
    @JvmStatic
    fun findFramePts(sortedPtsMs: DoubleArray, pts: Double, frameDurMs: Double): Double {
        // Assumes ascending PTS; the scan stops at the first frame starting after pts.
        var last = Double.NaN
        for (ms in sortedPtsMs) {
            // Example: frames 0, 40, 80 with duration 40 and pts 50 give 40.
            if (ms + frameDurMs <= pts) last = ms           // at or before the new frame
            else if (ms <= pts && pts < ms + frameDurMs) return ms   // contains pts
            else return last                                // ahead / non-contiguous after a gap
        }
        return last
    }

    /** Average render time, capped at [capMs]. */
    @JvmStatic
    fun averageRenderTimeMs(totalRenderTimeMs: Long, totalRenderCount: Long, capMs: Double): Double {
        if (totalRenderCount <= 0) return 0.0
        // Example: 900 ms over 10 renders is 90, capped to capMs if smaller.
        return min(totalRenderTimeMs.toDouble() / totalRenderCount, capMs)
    }

    /** Clamp a render PTS so it is never below the clip start. */
    @JvmStatic
    fun clampToStart(lastRenderPtsMs: Double, playFromMs: Double): Double {
        return if (lastRenderPtsMs < playFromMs) playFromMs else lastRenderPtsMs
    }

    /**
     * Next monotonic playback position: at least currentMs advanced at floorRate,
     * jumped forward to the frontier (or the clip end once at the end), but
     * never more than the wall delta ahead and never backward.
     */
    @JvmStatic
    fun nextPlaybackPosition(
        currentMs: Double, wallDeltaMs: Long, frontierMs: Double,
        isEnd: Boolean, playEndMs: Double, floorRate: Double,
    ): Double {
        val walld = wallDeltaMs.toDouble()
        // floorRate is the least advance per wall millisecond, for example 0.5 × 20 ms + current.
        val maxSpeed = floorRate * walld + currentMs
        val target = max(frontierMs, maxSpeed)
        val wallClamp = currentMs + walld        // wall-clock ceiling
        val pos = if (isEnd) playEndMs else target          // catch up to the frontier
        // Example: current 100, delta 20, frontier 150 gives min(120, 150) = 120.
        return max(currentMs, min(wallClamp, pos))
    }
}
