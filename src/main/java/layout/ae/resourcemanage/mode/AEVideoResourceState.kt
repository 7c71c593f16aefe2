/*
 * Serializable description of a video resource: uri, file extension, audio flags, optional crop
 * and name. Equality compares all six fields. The hash covers everything except name, using 0 for
 * a missing crop, so states that differ only in name fall into the same hash bucket.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

class AEVideoResourceState : Serializable {
    var uri: String = ""

    var fileExt = ""

    var hasAudio = false

    var pureAudio = false

    var cropInfo: CropInfo? = null

    var name = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEVideoResourceState) return false

        if (uri != other.uri) return false
        if (fileExt != other.fileExt) return false
        if (hasAudio != other.hasAudio) return false
        if (pureAudio != other.pureAudio) return false
        if (cropInfo != other.cropInfo) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in by multiplying by 31; a null cropInfo contributes 0.
        var result = uri.hashCode()
        result = 31 * result + fileExt.hashCode()
        result = 31 * result + hasAudio.hashCode()
        result = 31 * result + pureAudio.hashCode()
        result = 31 * result + (cropInfo?.hashCode() ?: 0)
        return result
    }
}
