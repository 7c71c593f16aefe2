package layout.ae.ai.motion

/** Easing of the keys an AI edit makes. */
enum class MotionEasing {
    LINEAR,
    ACCELERATE,
    DECELERATE,
    SMOOTH,
}
