/*
 * A cache key made of an ordered list of child keys and a map of named attributes. Equality and
 * hashing use both, so structurally equal groups compare and hash alike.
 */
package app.render

import java.util.ArrayList
import java.util.HashMap

/**
 *
 * 场景子树
 *
 */
class NodeGroup : CacheKey2() {
    /** 子节点 / child nodes */
    val children = ArrayList<CacheKey2>()

    /** 自定义属性 / custom attributes */
    val attributes = HashMap<String, Any>()

    fun addChild(d: CacheKey2) {
        this.children.add(d)
    }

    fun <T> putAttribute(key: String, value: T) {
        // A null value fails the cast to Any and throws.
        this.attributes.put(key, value as Any)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        val compareClass = other?.javaClass
        // Requires an exact class match, so an instance of any subclass never equals a NodeGroup.
        if (NodeGroup::class.java != compareClass) return false

        val group2 = other as NodeGroup
        if (this.children != group2.children) return false
        if (this.attributes != group2.attributes) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * children.hashCode() + attributes.hashCode()
    }
}
