/*
 * Holds one cached entry of curve geometry in a Serializable class: an id, a stamp, a count, two
 * integer widths and a list of pairs, each pairing two lists of point lists.
 */
package com.airbnb.lottie.model.layer

import android.graphics.PointF
import android.util.Pair
import java.io.Serializable

class CurveCacheItem : Serializable {
    var id: String
    var stamp: Long
    var count = 0
    val aug_width: Int
    val deflate_width: Int
    val curves: List<Pair<List<List<PointF>>, List<List<PointF>>>>


    /**
     * id, stamp and count can change after construction; the widths and curves cannot.
     */
    constructor(
        id: String,
        stamp: Long,
        count: Int,
        aug_width: Int,
        deflate_width: Int,
        curves: List<Pair<List<List<PointF>>, List<List<PointF>>>>
    ) {
        this.id = id
        this.stamp = stamp

        this.count = count
        this.aug_width = aug_width
        this.deflate_width = deflate_width
        this.curves = curves
    }

    fun count(): Int {
        return count
    }

}
