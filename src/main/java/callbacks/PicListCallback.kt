/*
 * Receives a loaded ItemIsStringOrVideo list, or the failure exception.
 */
package callbacks

import com.elrirel.data.maker_entity.ItemIsStringOrVideo

interface PicListCallback {
    fun onPicsLoaded(picList: List<ItemIsStringOrVideo>)
    fun onError(ex: Exception)
}
