/*
 * Shares one pool of up to 10 reusable Point3D objects. obtain resets a released point to the
 * requested coordinates or allocates a new one, and recycle hands a point back for reuse.
 */
package com.airbnb.lottie.persist

import androidx.core.util.Pools

class Point3DPool {
    companion object {
        val obj: Point3DPool = Point3DPool()
        fun I(): Point3DPool = obj
    }
    private val sPool= Pools.SimplePool<Point3D>(10)

    fun obtain(x: Float = 0f, y: Float = 0f, z: Float = 0f): Point3D {
        val acquire = sPool.acquire()
        if (acquire != null) {
            acquire.set(x, y, z)
            return acquire
        }
        return Point3D(x, y, z)
    }


    fun obtain(x:Int, y:Int, z:Int) = obtain(x.toFloat(), y.toFloat(), z.toFloat())

    fun recycle(v: Point3D) {
        sPool.release(v)
    }
}
