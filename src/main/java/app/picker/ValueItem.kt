package app.picker

/**
 * 数值选择项，用于参数化数值选择
 */
data class ValueItem(
    val label: String,
    val value: Float,
    val minValue: Float,
    val maxValue: Float,
    val step: Float,
    val defaultValue: Float,
    val unit: String
)
