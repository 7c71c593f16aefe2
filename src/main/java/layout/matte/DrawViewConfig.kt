/*
 * Supplies matte_draw_view with a fixed pen size of 10 and a color value of 0.
 */
package layout.matte

class DrawViewConfig : matte_draw_view.DrawPathProvider {

    override fun getPenSize(): Float {
        return 10f
    }

    override fun getColor(): Int {
        return 0
    }
}
