/*
 * Helpers for water reflection filters: finding them by resource id among a node's filters, and
 * computing the text rect that the reflection output covers.
 */
package app.render

import android.graphics.RectF
import app.graph.FilterNode
import layout.ae.filters.AEFilterItem

/**
 * 水面反射效果辅助类
 */
object WaterReflectionHelper {
    private const val TEXT_HEIGHT_RATIO = 0.36f
    private const val WATER_REFLECTION = "water_reflection"
    private const val BUILTIN_WATER_REFLECTION = "builtin_water_reflection"

    /**
     * 从输入矩形调整输出矩形
     */
    @JvmStatic
    fun adjustTextRect(text: RectF): RectF {
        val height = text.height()

        // Output rect ends one text height below the input rect
        val newBottom = text.bottom + height;
        // The top is placed height / 0.36 above newBottom. For example, a rect with top 100 and
        // bottom 136 (height 36) gives newBottom 172 and top 172 - 100 = 72.
        return RectF(
            text.left,
            newBottom - textHeightRatio(height),
            text.right,
            newBottom
        )
    }

    /**
     * 检查是否有水面反射效果
     */
    @JvmStatic
    fun hasWaterReflection(effects: List<FilterNode>): Boolean {
        // Returns false for an empty list.
        return effects.any {
            isWaterReflectionFilter(it.filterItem)
        }
    }

    /**
     * 文本高度比率
     */
    fun textHeightRatio(textHeight: Float): Float {
        return textHeight / TEXT_HEIGHT_RATIO
    }

    /**
     * 判断是否为水面反射滤镜
     */
    fun isWaterReflectionFilter(filter: AEFilterItem): Boolean {
        return filter.resId == WATER_REFLECTION ||
                filter.resId == BUILTIN_WATER_REFLECTION
    }
}
