package layout.ae.ai.motion

/** The motions an AI edit can create: a model spin, a push in, a fade in, or one property's keys. */
enum class MotionRecipe {
    MODEL_SPIN,
    PUSH_IN,
    FADE_IN,
    PROPERTY,
}
