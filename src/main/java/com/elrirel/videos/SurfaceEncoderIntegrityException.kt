package com.elrirel.videos

/**
 * The Surface encoder's output does not hold the frames drawn into it: some were never
 * confirmed, dropped, or came out at other times.
 */
class SurfaceEncoderIntegrityException(message: String) : IllegalStateException(message) {
    companion object {
        /**
         * Compares the submitted and the encoded sample times (both in microseconds) and the count
         * of frames still waiting for confirmation; returns the first mismatch, or null.
         */
        @JvmStatic
        fun inspect(submittedPts: List<Long>, encodedPts: List<Long>, pendingFrames: Int): SurfaceEncoderIntegrityException? {
            if (pendingFrames > 0) {
                return SurfaceEncoderIntegrityException("$pendingFrames submitted frames were never confirmed")
            }
            if (encodedPts.size != submittedPts.size) {
                return SurfaceEncoderIntegrityException(
                    "encoded ${encodedPts.size} frames of ${submittedPts.size} submitted"
                )
            }
            val missing = submittedPts.toSortedSet()
            missing.removeAll(encodedPts.toSet())
            if (missing.isNotEmpty()) {
                return SurfaceEncoderIntegrityException(
                    "frames at ${missing.take(8)} us were not encoded at their times"
                )
            }
            return null
        }
    }
}
