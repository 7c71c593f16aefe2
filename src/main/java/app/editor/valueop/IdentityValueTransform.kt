package app.editor.valueop

import app.convert.FloatConverter

/**
 * Pass-through converter; toFloat accepts any Number, e.g. Int 5 becomes 5.0, and throws for
 * non-numbers.
 */
class IdentityValueTransform : FloatConverter<Any> {
    override fun toFloat(p: Any): Float {
        return identity((p as Number).toFloat())
    }

    fun identity(value: Float): Float {
        return value
    }

    /**
     * Returns the float itself, so values read back are always Float whatever type was stored.
     */
    override fun fromFloat(value: Float): Float {
        return value
    }

}
