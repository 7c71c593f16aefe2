/*
 * Hands out Rect and RectF objects, reusing instances from two SimplePool pools of capacity five
 * and allocating new ones when a pool returns null. Callers share one instance through the
 * companion, and recycleRect returns a Rect to its pool.
 */
package app.geom

import android.graphics.Rect
import android.graphics.RectF
import util.pool.SimplePool

/**
 * Pool of reusable Rect and RectF objects.
 */
class RectPool {
    private val rectPool = SimplePool<Rect?>(5)
    private val rectFPool = SimplePool<RectF?>(5)

    companion object {
        private val INSTANCE = RectPool()

        val instance: RectPool
            get() = INSTANCE
    }

    fun obtainRect(left: Int, top: Int, right: Int, bottom: Int): Rect {
        val o = rectPool.acquire()
        if (o != null) {
            // All four edges are overwritten, so a reused Rect keeps none of its old bounds.
            o.set(left, top, right, bottom)
            return o
        }
        return Rect(left, top, right, bottom)
    }

    fun obtainRectF(left: Float = 0f, top: Float = 0f, right: Float = 0f, bottom: Float = 0f): RectF {
        val o = rectFPool.acquire()
        if (o != null) {
            o.set(left, top, right, bottom)
            return o
        }
        return RectF(left, top, right, bottom)
    }

    fun recycleRect(rc:Rect){
        rectPool.release(rc)
    }
}
