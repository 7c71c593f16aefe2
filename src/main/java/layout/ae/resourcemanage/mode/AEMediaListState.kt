/*
 * Serializable list of media items with an optional crop and a name. Equality compares the list
 * element by element, using each item's own equals.
 */
package layout.ae.resourcemanage.mode

import com.elrirel.data.maker_entity.VideoToGifItem

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

/**
 * 视频列表
 */
class AEMediaListState : Serializable {
    var mediaList: List<VideoToGifItem> = mutableListOf()
    var cropInfo: CropInfo? = null
    var name = ""
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEMediaListState) return false

        if (mediaList != other.mediaList) return false
        if (cropInfo != other.cropInfo) return false
        if (name != other.name) return false
        return true
    }

    /**
     * Only the list is hashed. crop and name affect equals but not the hash, which stays
     * consistent.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + mediaList.hashCode()
        return result
    }
}
