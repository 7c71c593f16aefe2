package app.view3

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import app.async.Supplier2
import app.callback.ActionCallback

inline fun <T> View.runBackgroundTask(
    bkgroundTask: Supplier2< T?>, uitaskOnSucc : ActionCallback<T?>){
    TaskRunner.execute(this, bkgroundTask, uitaskOnSucc)
}

/**
 * Returns the vertical scroll needed to bring rect, in this view's content coordinates, into view.
 * It is 0 when the view has no child or the rect already fits.
 */
fun ScrollView.computeScrollDelta(rect:Rect):Int{
    if (childCount == 0) {
        // Nothing to do.
        return 0;
    }
    val height = height;
    var screenTop = scrollY;
    var screenBottom = screenTop + height;

    val fadingEdge = verticalFadingEdgeLength;
    // The fading edge is only reserved at the top when the rect does not start at the very top of
    // the content, so the first item can sit flush with the edge.
    if (rect.top > 0) {
        screenTop += fadingEdge;
    }

    // Likewise, the bottom fading edge is only reserved when the rect ends before the child's
    // bottom.
    if (rect.bottom < getChildAt(0).height) {
        screenBottom -= fadingEdge;
    }

    var scrollYDelta = 0;
    // Rects taller than the viewport align their top with the screen top, so the first
    // screen-sized chunk shows. Example: a 500-tall rect in a 400-tall view scrolls by top -
    // screenTop.
    if (rect.bottom > screenBottom && rect.top > screenTop) {
        // need to move down to get it in view: move down just enough so
        // that the entire rectangle is in view (or at least the first
        // screen size chunk).
        scrollYDelta = if (rect.height() > height) {
            // just enough to get screen size chunk on
            rect.top - screenTop;
        } else {
            // get entire rect at bottom of screen
            rect.bottom - screenBottom;
        }
        // make sure we aren't scrolling beyond the end of our content
        var bottom = getChildAt(0).bottom;
        val distanceToBottom = bottom - screenBottom;
        // Clamp so scrolling never passes the child's bottom. With child bottom 1000 and
        // screenBottom 900, a wanted delta of 150 becomes 100.
        scrollYDelta = distanceToBottom.coerceAtMost(scrollYDelta);
    } else if (rect.top < screenTop && rect.bottom < screenBottom) {
        // need to move up to get it in view: move up just enough so that
        // entire rectangle is in view (or at least the first screen
        // size chunk of it).

        scrollYDelta -= if (rect.height() > height) {
            // screen size chunk
            screenBottom - rect.bottom;
        } else {
            // entire rect at top
            screenTop - rect.top;
        }
        // make sure we aren't scrolling any further than the top our content
        scrollYDelta = Math.max(scrollYDelta, -scrollY);
    }
    // Positive scrolls down, negative scrolls up. The upward case is clamped to -scrollY so it
    // never goes above the content top.
    return scrollYDelta;
}

/**
 * Only vertical scrolling is done; the horizontal delta is always 0.
 */
fun ScrollView.scrollChildIntoView(child:View) {
    val tmp = Rect();
    child.getDrawingRect(tmp);
    // getDrawingRect gives the child's own coordinates, so it is mapped into this ScrollView's
    // coordinates before computing the delta.
    offsetDescendantRectToMyCoords(child, tmp);
    val scrollXDelta = 0
    val scrollYDelta = computeScrollDelta(tmp)
    // OR-ing the two deltas tests whether either one is non-zero.
    if ((scrollXDelta or scrollYDelta) != 0) {
        smoothScrollBy(scrollXDelta,scrollYDelta)
    }
}

/**
 * The same helpers for callers that pass the view as the first argument.
 */
object ScrollUtils {
    @JvmStatic
    fun <T> runBackgroundTask(view: View, bkgroundTask: Supplier2<T?>, uitaskOnSucc: ActionCallback<T?>) =
        view.runBackgroundTask(bkgroundTask, uitaskOnSucc)

    @JvmStatic
    fun scrollChildIntoView(scrollView: ScrollView, child: View) = scrollView.scrollChildIntoView(child)
}
