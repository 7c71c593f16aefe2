package app.view3

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import app.async.Supplier2
import app.callback.ActionCallback
import app.util2.ThreadPools
import java.util.WeakHashMap

/**
 * View helpers: selection state of tab-like groups, coordinates mapped between views, and
 * background work whose result goes to a view.
 */
object TaskRunner {
    private val pending = WeakHashMap<View, Any>()

    /**
     * Selected state; a group passes it on to its children so their drawables and text colours
     * follow.
     */
    @JvmStatic
    fun setTabSelected(view: View?, selected: Boolean) {
        view?.isSelected = selected
    }

    @JvmStatic
    fun setSelectedState(view: View?, selected: Boolean) {
        view?.isSelected = selected
    }

    @JvmStatic
    fun setActivated(view: View?, activated: Boolean) {
        view?.isActivated = activated
    }

    /**
     * Maps point, in from's coordinates, into to's coordinates and writes it to out (which may be
     * point itself).
     */
    @JvmStatic
    fun convertPoint(point: PointF, from: View, to: View, out: PointF) {
        val offset = offsetBetween(from, to)
        out.set(point.x + offset[0], point.y + offset[1])
    }

    @JvmStatic
    fun convertPoint(point: Point, from: View, to: View, out: Point) {
        val offset = offsetBetween(from, to)
        out.set(point.x + offset[0], point.y + offset[1])
    }

    @JvmStatic
    fun mapTouchPoint(point: PointF, from: View, to: View, out: PointF) {
        convertPoint(point, from, to, out)
    }

    /**
     * Maps a point in screen coordinates (a raw touch position) into view's coordinates.
     */
    @JvmStatic
    fun mapPoint(screenPoint: PointF, view: View): PointF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return PointF(screenPoint.x - location[0], screenPoint.y - location[1])
    }

    /**
     * Maps rect, in from's coordinates, into to's coordinates and writes it to out.
     */
    @JvmStatic
    fun mapRect(rect: Rect, from: View, to: View, out: Rect) {
        val offset = offsetBetween(from, to)
        out.set(rect)
        out.offset(offset[0], offset[1])
    }

    /**
     * Runs task off the main thread, then hands its result to onResult on the main thread. Only
     * the last task started for a view delivers, so a recycled list row never shows the result
     * of the item it held before.
     */
    @JvmStatic
    fun <T> execute(view: View, task: Supplier2<T>, onResult: ActionCallback<T>) {
        val token = Any()
        synchronized(pending) { pending[view] = token }
        ThreadPools.submitNonNetwork {
            val result = task.get()
            ThreadPools.runOnUiThread {
                val current = synchronized(pending) {
                    if (pending[view] === token) pending.remove(view) else null
                }
                if (current === token) {
                    onResult.doAction(result)
                }
            }
        }
    }

    private fun offsetBetween(from: View, to: View): IntArray {
        val fromLocation = IntArray(2)
        val toLocation = IntArray(2)
        from.getLocationOnScreen(fromLocation)
        to.getLocationOnScreen(toLocation)
        return intArrayOf(fromLocation[0] - toLocation[0], fromLocation[1] - toLocation[1])
    }
}
