/*
 * Carries the picker settings together with the callback that receives the chosen items.
 * finishAction is @Transient, so it is left out when the config is serialized. A maxSelectCount of
 * Int.MAX_VALUE stands for no upper limit.
 */
package app.album

import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import app.callback.ActionCallback

open class ImagePickerConfig(
    val title: String,
    val nextText: String,
    val selectVideo: Boolean,
    val selectPicture: Boolean,
    val showPictureFirst: Boolean,
    val showVideoFirst: Boolean,
    @Transient val finishAction: ActionCallback<List<ItemIsStringOrVideo>>,
    val minSelectCount: Int,
    val maxSelectCount: Int,
    val trimVideo: Boolean,
) : java.io.Serializable {
    fun hasMaxSelectCount(): Boolean {
        return maxSelectCount != Int.MAX_VALUE
    }

    fun deliverItems(items: List<ItemIsStringOrVideo>) {
        finishAction.doAction(items)
    }
}
