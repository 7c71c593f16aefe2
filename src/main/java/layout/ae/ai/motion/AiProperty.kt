package layout.ae.ai.motion

/** A layer property an AI edit can animate; opacity is one value, the others three. */
enum class AiProperty {
    POSITION,
    SCALE,
    ROTATION,
    OPACITY,
}
