package animation.content3d

/**
 * What one drawn content of a shape layer shows at one frame, as plain values. The 3D side keeps
 * the last one it built meshes and textures from and rebuilds only when a new one differs, so
 * subclasses compare all their values in equals.
 */
open class ContentRender(@JvmField val id: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return id == (other as ContentRender).id
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(id=$id)"
}
