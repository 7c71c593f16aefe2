/*
 * Reports a template_exposure event for a view whenever a check finds at least half of its area
 * visible on screen. track replaces any earlier watcher for the view. A watcher hooks the view's
 * tree observer only while the view is attached, rechecking on scroll and global layout and once
 * more through a posted call after attaching. Views are held weakly, so neither the map entry nor
 * the watcher keeps a view alive.
 */
package app.analytics

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.elrirel.analytics.ProductAnalytics
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object ExposureTracker {
    private val trackedViews = WeakHashMap<View, ViewExposure>()

    @JvmOverloads
    @JvmStatic
    fun track(view: View, templateId: String?, category: String? = null) {
        // Removing the old watcher first prevents duplicate listeners when a view is rebound; a
        // null or blank id leaves the view untracked.
        trackedViews.remove(view)?.detach()
        if (templateId.isNullOrBlank()) return
        ViewExposure(view, templateId, category).also {
            trackedViews[view] = it
            it.attach()
        }
    }

    private class ViewExposure(
        view: View,
        private val templateId: String,
        private val category: String?,
    ) : View.OnAttachStateChangeListener,
        ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener {
        private val viewRef = WeakReference(view)
        private var observer: ViewTreeObserver? = null

        fun attach() {
            val view = viewRef.get() ?: return
            view.addOnAttachStateChangeListener(this)
            if (view.isAttachedToWindow) observe(view)
        }

        fun detach() {
            removeObserver()
            viewRef.get()?.removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(view: View) = observe(view)

        override fun onViewDetachedFromWindow(view: View) = removeObserver()

        override fun onGlobalLayout() = checkExposure()

        override fun onScrollChanged() = checkExposure()

        private fun observe(view: View) {
            removeObserver()
            // The observer is stored so removeObserver reaches the same instance the listeners
            // were added to.
            observer = view.viewTreeObserver
            observer?.addOnScrollChangedListener(this)
            observer?.addOnGlobalLayoutListener(this)
            view.post(::checkExposureLater)
        }

        private fun removeObserver() {
            observer?.takeIf { it.isAlive }?.apply {
                removeOnScrollChangedListener(this@ViewExposure)
                removeOnGlobalLayoutListener(this@ViewExposure)
            }
            observer = null
        }

        private fun checkExposureLater() = checkExposure()

        private fun checkExposure() {
            val view = viewRef.get() ?: return
            if (!view.isShown || view.windowVisibility != View.VISIBLE ||
                view.width <= 0 || view.height <= 0
            ) return
            val visible = Rect()
            // The areas are multiplied as Long so large sizes do not overflow. For example, a
            // 100x200 view has an area of 20000, so it needs a visible area of at least 10000.
            val visibleEnough = view.getGlobalVisibleRect(visible) &&
                visible.width().toLong() * visible.height() * 2L >=
                view.width.toLong() * view.height.toLong()
            if (visibleEnough) {
                ProductAnalytics.trackTemplate("template_exposure", templateId, category)
            }
        }
    }
}
