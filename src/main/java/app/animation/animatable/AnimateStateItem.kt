/*
 * Describes one animatable value kind by its Java class, a short name and a reflection Type, and
 * gives items value equality so they can be matched or kept in hashed collections.
 */
package app.animation.animatable

import java.lang.reflect.Type

class AnimateStateItem<T> {
    val cls: Class<T>
    val shortName: String
    val type: Type

    constructor(cls: Class<T>, shortName: String, type: Type) {
        this.cls = cls
        this.shortName = shortName
        this.type = type
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AnimateStateItem<*>) {
            return false
        }
        val item = other as AnimateStateItem<*>
        if (cls != item.cls)
        {
            return false
        }
        if (shortName != item.shortName)
        {
            return false
        }
        if (type != item.type)
        {
            return false
        }
        return true
    }

    /**
     * Combines the same three fields that equals compares, using the usual multiply-by-31 scheme,
     * so equal items always hash alike.
     */
    override fun hashCode(): Int {
        var result = cls.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnimateStateItem(cls=$cls, shortname='$shortName', type=$type)"
    }
}
