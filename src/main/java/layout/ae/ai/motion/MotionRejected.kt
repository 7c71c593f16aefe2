package layout.ae.ai.motion

/** Rejection carrying a [code] that is also used as the exception message. */
class MotionRejected(val code: String) : IllegalArgumentException(code)
