@file:JvmName("GPUFilterAEItems")

package layout.ae.filters

import app.dialog3.SearchLauncher
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import layout.ae.goods.data.AECommonResource

/**
 * A GPUImage filter as a built-in effect resource: its id is the class name without the
 * "GPUImage" prefix, lower-cased (GPUImageGlassSphereFilter -> "glassspherefilter"), and it
 * has one pass whose material is the effect file of that id among the app's assets.
 */
fun GPUImageFilter.toAEItem(): AECommonResource {
    val className = javaClass.simpleName.removePrefix("GPUImage")
    val id = className.lowercase()
    // "GlassSphereFilter" -> "Glass Sphere"
    val name = className.removeSuffix("Filter").replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
    val pass = AEPassItem("main", "assets://materials/$id.eff")
    if (id == "glassspherefilter") {
        // The layer animates these three opacities; each starts fully opaque.
        for ((key, label) in listOf("rimOpacity" to "Rim Opacity",
                "highlightOpacity" to "Highlight Opacity", "baseOpacity" to "Base Opacity")) {
            val names = mutableListOf(Pair("en", label))
            pass.contiousIntProperties.add(AEContinousIntFilterProperty(key, names,
                listOf(AEPropertyItem(0, names)), IntValueRange(100, 100)))
        }
    }
    val filter = AEFilterItem(resId = id, lang2filtername = mutableListOf(Pair("en", name)),
        passes = mutableListOf(pass))
    return AECommonResource().apply {
        resId = id
        title = name
        resType = SearchLauncher.effectType
        setAEFilter(filter)
    }
}
