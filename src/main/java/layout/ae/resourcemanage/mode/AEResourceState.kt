/*
 * Serializable record for one resource: id, type, version, reference count, render data, a string
 * map, and the size, duration, fps and resize type of its output. The defaults of -1 for id, type
 * and version and 0 for refCount mark a record that has not been filled in. Equality compares
 * every field, and the hash covers all of them except the resize type and the pure-audio flag.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

import org.nustaq.serialization.annotations.Version

class AEResourceState : Serializable {

    var id: Long = -1

    var type = -1

    var version = -1

    var refCount = 0

    var renderData: String = ""

    /**
     * Compared by content in equals, so two maps with the same entries in any order are equal.
     */
    var key2value = HashMap<String, String>()

    @ResizeType
    var out_resizeType = 0

    var out_with = 0

    var out_height = 0

    var out_duration = 0

    var out_fps = 0f

    @Version(22)
    var isPureAudio = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEResourceState) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (version != other.version) return false
        if (refCount != other.refCount) return false
        if (renderData != other.renderData) return false
        if (out_with != other.out_with) return false
        if (out_height != other.out_height) return false
        if (out_duration != other.out_duration) return false
        if (out_fps != other.out_fps) return false
        if (key2value != other.key2value) return false
        if (out_resizeType != other.out_resizeType) return false
        if (isPureAudio != other.isPureAudio) return false
        return true
    }

    /**
     * Leaving out out_resizeType and isPureAudio still agrees with equals, because equal records
     * share every hashed field.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type
        result = 31 * result + version
        result = 31 * result + refCount
        result = 31 * result + renderData.hashCode()
        result = 31 * result + out_with
        result = 31 * result + out_height
        result = 31 * result + out_duration
        result = 31 * result + out_fps.hashCode()
        result = 31 * result + key2value.hashCode()
        return result
    }

    override fun toString(): String {
        return "AEResourceState(id=$id, type=$type, version=$version, refCount=$refCount, renderData=${renderData.toString()}, " +
                " init_with=$out_with, init_height=$out_height,pureAudio:$isPureAudio)"
    }
}
