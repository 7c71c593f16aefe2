/*
 * Builds a fade transition item with the fade effect material under the asset prefix, English and
 * Chinese filter names, and the fade resource id. The current app version is its minimum version,
 * and it carries a preview image.
 */
package app.animation.timeline

import app.render2.AppInfo
import com.elrirel.utils.FileUtils
import layout.ae.goods.transition.AETransitionItem

fun createFadeItem(): AETransitionItem {
    val item = AETransitionItem()

    item.material = FileUtils.addAssetPrefix("materials/fade.eff")
    item.lang2filtername.add(Pair("en" , "Fade"))
    item.lang2filtername.add(Pair("zh" , "渐隐"))
    item.resId = "fade" ;
    item.minVer = AppInfo.versionCode ;

    item.previewUri = "http://media.example/qnres/5f4dbc5db97d210a181691bc/3AC95CE088DC2DCB7E74E613E7826B64.webp"

    return item
}
