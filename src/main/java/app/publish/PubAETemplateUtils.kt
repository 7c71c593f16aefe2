/*
 * Top-level helpers for publishing an AE template: a zoom scale chosen from a duration in
 * milliseconds, and two ways to build a TemplateUploadTask, either from serialized state bytes or
 * from a template item. Both builders take the upload manager from GoodsManageLocator.
 */
package app.publish

import android.content.Context
import android.text.format.DateUtils
import app.goods.GoodsManageLocator
import app.util2.ObjectSerializer
import com.elrirel.network.UploadFileManage
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.PubAETemplateState

val TAG = "PubAETemplate"
val largeRatio = 0.5f
val smallRatio = 0.4f
val maxTrackCount = 800

/**
 * Examples: 5000 ms gives 5, 30000 ms gives 1, 120000 ms gives 60000/120000 = 0.5, and 1200000 ms
 * gives 0.05, which is raised to the 0.1 floor.
 */
fun scaleForDuration(totalDuration: Double): Float {
    var scale = 0.1f
    if (totalDuration <= DateUtils.SECOND_IN_MILLIS*10) {
        //10s
        scale = 5f
    } else if (totalDuration <= DateUtils.SECOND_IN_MILLIS*60) {
        //60s
        scale = 1f
    } else {
        scale = Math.max(scale, (DateUtils.MINUTE_IN_MILLIS/totalDuration).toFloat())
    }
    return scale
}

fun createFromBytes(context: Context, data: ByteArray): TemplateUploadTask {
    // The !! on this line and the next throws if the bytes deserialize to null or there is no
    // upload manager.
    val state = ObjectSerializer.deserialize(data) as PubAETemplateState?
    val manage: UploadFileManage = GoodsManageLocator.getGoodsManage().uploadManager!!
    return TemplateUploadTask(context, manage, state!!)
}

fun createFromItem(
    context: Context,
    templateItem: AETemplateItem
): TemplateUploadTask {
    val aeprojPath = TemplateUseHelper.getTemplateLocalPath(templateItem)
    val manage: UploadFileManage = GoodsManageLocator.getGoodsManage().uploadManager!!
    return TemplateUploadTask(
        context,
        templateItem,
        manage,
        aeprojPath,
        templateItem.resId,
        false
    )
}

fun getPreviewVideoDir(): String {
    return "previewvideo"
}
