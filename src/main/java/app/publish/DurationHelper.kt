package app.publish

object DurationHelper {
    /** Milliseconds as (fractional) seconds. */
    @JvmStatic
    fun msToSeconds(durationInMs: Long): Float = durationInMs / 1000f
}
