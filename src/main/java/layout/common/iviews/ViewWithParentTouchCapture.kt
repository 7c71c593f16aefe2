/*
 * Routes touches to registered editors. On each ACTION_DOWN the intercept hook hit-tests every
 * visible editor's touchView, mapped into this view's coordinates, and the first match becomes
 * currentTouchView. That editor's handleTouch result decides whether the gesture is intercepted.
 * Later onTouchEvent calls go to the same editor until the next down event picks again.
 */
package layout.common.iviews

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.elrirel.utils.undos.ViewBaseImpl
import globalregister.GlobalRegister
import globalregister.TouchEditor
import app.view3.TaskRunner

abstract class ViewWithParentTouchCapture(context: Context) : ViewBaseImpl(context), GlobalRegister {

    /**
     * Registration order is hit-test order, so earlier editors win where areas overlap. register
     * skips duplicates, and the pop callback empties the list.
     */
    val onTouches = ArrayList<TouchEditor>()
    var currentTouchView: TouchEditor? = null

    init {
        addOnpopCallback {
            clearOnTouches()
        }
    }

    override fun register(editor: TouchEditor) {
        if (!onTouches.contains(editor)) {
            onTouches.add(editor)
        }
    }

    open fun clearOnTouches() {
        onTouches.clear()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if(ev!!.action == MotionEvent.ACTION_DOWN) {
            val rawx = ev.rawX
            val rawy = ev.rawY
            val point = PointF(rawx, rawy)
            val transformPoint = TaskRunner.mapPoint(point, this)
            val rtemp = Rect()
            val temp = Rect()
            // This is reset on every down event, so a gesture never reuses the editor matched by
            // an earlier one.
            currentTouchView = null
            for(editor in onTouches) {
                val touchView = editor.touchView
                if(touchView != null && touchView.visibility == View.VISIBLE) {
                    touchView.getHitRect(temp)
                    val parentView = touchView.parent as View
                    // The hit rect is in the parent's coordinates, so it is mapped from the parent
                    // into this view before it is compared with the mapped touch point.
                    TaskRunner.mapRect(temp, parentView, this, rtemp)
                    if(rtemp.contains(transformPoint.x.toInt(), transformPoint.y.toInt())) {
                        // touch在这个区域内
                        currentTouchView = editor
                        break
                    }
                }
            }
            // 触摸
            if(currentTouchView != null) {
                return currentTouchView!!.handleTouch(ev)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if(currentTouchView != null) {
            currentTouchView!!.handleTouch(event)
        } else {
            super.onTouchEvent(event)
        }
    }
}
