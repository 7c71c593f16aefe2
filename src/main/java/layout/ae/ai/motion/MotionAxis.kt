package layout.ae.ai.motion

/** Axis a model spins about. */
enum class MotionAxis {
    X,
    Y,
    Z,
}
