/*
 * Serializable description of an image resource: uri, file extension, optional crop and name.
 * Equality checks all four fields, while hashing uses only the uri.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

class AEImageResourceState : Serializable {


    var uri = ""

    var fileExt = ""

    var cropInfo: CropInfo? = null

    var name = ""
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEImageResourceState) return false

        if (uri != other.uri) return false
        if (fileExt != other.fileExt) return false
        if (cropInfo != other.cropInfo) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Equal objects share a uri, so hashing on uri alone agrees with equals.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + uri.hashCode()
        return result
    }

}
