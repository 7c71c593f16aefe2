/*
 * Lets registered touch editors claim a gesture inside a scroll view. On each ACTION_DOWN, the
 * touch point and each visible editor's hit rectangle are mapped through TaskRunner into this
 * view's coordinates. The first editor, in registration order, whose rectangle contains the point
 * becomes currentTouchView. That editor's handleTouch result decides whether the gesture is
 * intercepted, and later onTouchEvent calls go to it while it stays set; otherwise normal
 * scrolling applies.
 */
package layout.common.iviews

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

import globalregister.GlobalRegister
import globalregister.TouchEditor

import app.view3.TaskRunner

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A ScrollView that hands the touch stream to the first registered view
 * that contains the point where a touch starts.
 */
open class ScrollViewWithTouchManage @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ScrollView(context, attrs, defStyleAttr, defStyleRes), GlobalRegister {


    /**
     * Copy-on-write list, so registering an editor while the hit-test loop runs cannot break the
     * iteration.
     */
    val onTouches = CopyOnWriteArrayList<TouchEditor>()
    var currentTouchView: TouchEditor? = null

    override fun register(view: TouchEditor) {
        if (!onTouches.contains(view)) {
            onTouches.add(view)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev!!.action == MotionEvent.ACTION_DOWN) {
            var point = PointF(ev.rawX, ev.rawY)
            point = TaskRunner.mapPoint(point, this)
            var rect = Rect()
            var rectD = Rect()
            // Cleared on every down event so an editor from the previous gesture never receives a
            // new one unless it is hit again.
            currentTouchView = null
            for (touch in onTouches) {
                var view = touch.touchView
                if (view != null && view.visibility == View.VISIBLE) {
                    // 它应该属于这个范围
                    view.getHitRect(rect)
                    // getHitRect is in the parent's coordinates, hence the mapping from parent to
                    // this view; a parent that is not a View makes the cast throw.
                    var parent = (view.parent as View)
                    TaskRunner.mapRect(rect, parent, this, rectD)
                    if (rectD.contains(point.x.toInt(), point.y.toInt())) {
                        // 是我们范围内的view
                        currentTouchView = touch
                        break
                    }
                }
            }
            if (currentTouchView != null) {
                return currentTouchView!!.handleTouch(ev)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (currentTouchView != null) {
            return currentTouchView!!.handleTouch(event)
        }
        return super.onTouchEvent(event)
    }
}
