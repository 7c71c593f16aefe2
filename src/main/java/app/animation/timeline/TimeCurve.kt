package app.animation.timeline

interface TimeCurve {
    val startTime: Double
    val endTime: Double
    /**
     * Each implementation supplies its own scale.
     */
    val scale: Float
    /**
     * Value at particular point on the time line.
     */
    fun valueAt(time: Double): Float
}
