package app.util2

import android.content.Context
import android.graphics.PointF
import com.elrirel.R

/**
 * Each element must be a string resource id; the result keeps the same order.
 */
fun IntArray.resolveStrings(context: Context):Array<String> {
    return Array(size){
        context.getString(this[it])
    }
}
fun PointF.toFloatArray():FloatArray{
    return floatArrayOf(x,y)
}
fun FloatArray.toDegrees():FloatArray{
    // Builds a new array; the receiver stays unchanged.
    return FloatArray(size){Math.toDegrees(get(it).toDouble()).toFloat()}
}
fun FloatArray.toRadians():FloatArray{
    return FloatArray(size){Math.toRadians(get(it).toDouble()).toFloat()}
}

/**
 * Row labels for the fields of a particle modifier value, as its editor shows them.
 */
object ColorNames {
    /**
     * One label per field: a single field needs none, two or three fields are the axes, longer
     * values are numbered from 1.
     */
    @JvmStatic
    fun getNames(count: Int, context: Context): Array<String> {
        val axes = intArrayOf(R.string.x_axis, R.string.y_axis, R.string.z_axis)
        return when {
            count == 1 -> arrayOf("")
            count <= axes.size -> axes.copyOf(count).resolveStrings(context)
            else -> Array(count) { (it + 1).toString() }
        }
    }
}
