/*
 * Holds one color-key setting: the picked color, an edge flag and four limits, whose defaults are
 * borrowed from MatteLauncher constants.
 */
package app.ixbetix

data class ColorLimit(
    var selectedColor: Int,
    var isEdge: Boolean,
    var colorLimit: Int = MatteLauncher.BRUSH_SIZE_SMALL,
    var intensityLimit: Int = MatteLauncher.BRUSH_SIZE_LARGE,
    var lightLimit: Int = MatteLauncher.ERASE_SIZE,
    var edgeLimit: Int = MatteLauncher.FEATHER_DEFAULT) {

    override fun toString(): String {
        return "MateColorLimit(selectedColor=$selectedColor, isEdge=$isEdge, colorLimit=$colorLimit, intensityLimit=$intensityLimit, lightLimit=$lightLimit, edgeLimit=$edgeLimit)"
    }
}
