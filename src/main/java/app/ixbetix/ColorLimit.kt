package app.ixbetix

data class ColorLimit(
    var selectedColor: Int,
    var isEdge: Boolean,
    var colorLimit: Int = MatteLauncher.brushSmall,
    var intensityLimit: Int = MatteLauncher.brushLarge,
    var lightLimit: Int = MatteLauncher.eraseSize,
    var edgeLimit: Int = MatteLauncher.featherDefault) {

    override fun toString(): String {
        return "MateColorLimit(selectedColor=$selectedColor, isEdge=$isEdge, colorLimit=$colorLimit, intensityLimit=$intensityLimit, lightLimit=$lightLimit, edgeLimit=$edgeLimit)"
    }
}
