/*
 * Joins an effect root directory with a filter's resId to find that filter's files, and exposes
 * the render log tag.
 */
package app.render

import com.elrirel.utils.FileUtils
import layout.ae.filters.AEFilterItem

//图片滤镜名称
object ImageEffectUtils {
    private const val TAG = "ImageEffectRender"
    fun combineEffectDir(effectRootDir:String,  filter: AEFilterItem):String {
        return FileUtils.combineDir(effectRootDir, filter.resId)
    }
    val tag:String get() = TAG
}
