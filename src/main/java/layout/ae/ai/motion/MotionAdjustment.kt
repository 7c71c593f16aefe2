package layout.ae.ai.motion

/** A relative change to the last motion: its speed, its amount, or an easing out at the end. */
enum class MotionAdjustment {
    SLOWER,
    FASTER,
    LESS,
    MORE,
    EASE_OUT,
}
