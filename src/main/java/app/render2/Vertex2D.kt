/*
 * Holds a 2D position with texture coordinates. Two vertices are equal when all four floats match,
 * and the hash combines the fields in the same order.
 */
package app.render2

class Vertex2D(val x: Float, val y: Float, val u: Float, val v: Float) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true; if (javaClass != other?.javaClass) return false
        other as Vertex2D
        return x == other.x && y == other.y && u == other.u && v == other.v
    }

    override fun hashCode(): Int = ((x.hashCode() * 31 + y.hashCode()) * 31 + u.hashCode()) * 31 + v.hashCode()
    override fun toString(): String = "Vertex2D(x=$x, y=$y, u=$u, v=$v)"
}
