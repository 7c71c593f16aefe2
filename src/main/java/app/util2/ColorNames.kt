package app.util2

import android.content.Context
import android.graphics.PointF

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
