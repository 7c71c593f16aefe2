package app.editor.valueop

import app.convert.FloatConverter

/**
 * Pass-through converter for float values: both directions return the value unchanged.
 */
class IdentityValueTransform : FloatConverter<Float> {
    override fun toFloat(p: Float): Float {
        return identity(p)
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
