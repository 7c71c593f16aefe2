/*
 * Slides, resizes and outlines Android views with ValueAnimator-based animations. collapseView and
 * expandView change layoutParams.height on each frame and return an Animator that they do not
 * start. Its listener puts the stored layout height back once the animation stops. animateShow,
 * animateAddAndHide and animateSwap build float animators that move translationY between zero and
 * a distance taken from the view's height or the container's height. They start these together in
 * an AnimatorSet and attach a listener whose shared Ref.BooleanRef flag lets only the first end or
 * cancel finish the work. animateHighlight replaces each view's background with a stroke drawable,
 * restyles the stroke on every frame, and restores the background and layer type when the set
 * stops.
 */
package view.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import app.geometry.MiscUtils
import app.util2.AppLogger
import app.util2.AppUtils
import com.elrirel.R
import kotlin.jvm.internal.Ref

object ViewAnimations {


    /**
     * 默认动画时长
     */
    private const val DURATION = 300L

    /**
     * 高亮动画参数
     */
    private const val HIGHLIGHT_DURATION = 700L
    /**
     * Dash gap range in dp, scaled to pixels in animateHighlight; the gap moves from the minimum
     * toward the maximum over HIGHLIGHT_DURATION.
     */
    private const val HIGHLIGHT_DASH_GAP_MIN_DP = 3
    private const val HIGHLIGHT_DASH_GAP_MAX_DP = 6


    /**
     * 根据容器和视图高度计算起始偏移距离。
     */
    private fun computeStartTranslation(container: ViewGroup, view: View): Float {
        // A view that has not been laid out reports height 0, so the container's height is used
        // instead; e.g. an unmeasured view in an 800px container gets an offset of 800px.
        val h = if (view.height > 0) view.height else container.height
        return h.toFloat()
    }
    /**
     * The show, add and remove variants all return the same value: the view's own height, or the
     * container's height as the fallback.
     */
    private fun computeShowTranslation(container: ViewGroup, viewToShow: View): Float {
        return computeStartTranslation(container, viewToShow)
    }
    private fun computeAddTranslation(container: ViewGroup, viewToAdd: View): Float {
        return computeStartTranslation(container, viewToAdd)
    }
    private fun computeRemoveTranslation(container: ViewGroup, viewToRemove: View): Float {
        return computeStartTranslation(container, viewToRemove)
    }

    /**
     * 用动画的当前值设置 view 的 translationY。
     */
    private fun setTranslationFromAnimation(view: View, animator: ValueAnimator) {
        // The cast holds only for animators built with ValueAnimator.ofFloat, as
        // createIncomingAnimator and createOutgoingAnimator build them.
        view.translationY = animator.animatedValue as Float
    }

    /**
     * 将视图移到扩展起始高度并设置为可见。
     */
    private fun prepareExpandedView(container: ViewGroup, view: View) {
        view.visibility = View.VISIBLE
        // Sets the same offset that the incoming animator starts from, so the view already sits
        // below its resting place before the first frame.
        view.translationY = computeStartTranslation(container, view)
    }

    /**
     * 同时播放给定的动画并返回 AnimatorSet。
     */
    private fun playAnimators(vararg animators: Animator): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(*animators)
        set.start()
        return set
    }

    /**
     * Listener for collapseView: once the height animation stops, it puts params.height back to
     * its value from before the animation and sets the view to GONE, so the view takes no space
     * but lays out at its old size when shown again.
     */
    class CollapseListener(
        private val params: ViewGroup.LayoutParams,
        private val originalHeight: Int,
        private val view: View,
        private val runOnFinish: Runnable?
    ) : Animator.AnimatorListener {

        private var finished = false

        /**
         * 将高度重置为原值，隐藏视图并回调。
         */
        private fun resetAndHide() {
            // Runs on both end and cancel. An AnimatorSet or ValueAnimator that is cancelled calls
            // onAnimationCancel and then onAnimationEnd, so the finished flag keeps runOnFinish
            // to a single call.
            if (finished) return
            finished = true
            params.height = originalHeight
            view.layoutParams = params
            view.visibility = View.GONE
            runOnFinish?.run()
        }

        override fun onAnimationEnd(animation: Animator) {
            resetAndHide()
        }

        override fun onAnimationRepeat(animation: Animator) {}

        /**
         * Clearing the flag lets the same animator be started again and still reach runOnFinish
         * when it next ends.
         */
        override fun onAnimationStart(animation: Animator) {
            finished = false
        }

        override fun onAnimationCancel(animation: Animator) {
            resetAndHide()
        }
    }

    /**
     * Listener for expandView: once the animation stops, it swaps the animated pixel height back
     * to the stored layout height, such as WRAP_CONTENT, so later content changes resize the view
     * normally.
     */
    class ExpandListener(
        private val params: ViewGroup.LayoutParams,
        private val originalHeight: Int,
        private val view: View,
        private val runOnFinish: Runnable?
    ) : Animator.AnimatorListener {

        private var finished = false

        /**
         * 将高度恢复到原始值并回调。
         */
        private fun resetAndFinish() {
            // Like CollapseListener, the finished flag keeps a cancel followed by end from
            // calling runOnFinish twice.
            if (finished) return
            finished = true
            params.height = originalHeight
            view.layoutParams = params
            runOnFinish?.run()
        }

        override fun onAnimationEnd(animation: Animator) {
            resetAndFinish()
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {
            finished = false
        }

        override fun onAnimationCancel(animation: Animator) {
            resetAndFinish()
        }
    }

    /**
     * 更新折叠高度值并刷新布局参数。
     */
    private fun onCollapseHeightUpdate(params: ViewGroup.LayoutParams, view: View, animator: ValueAnimator) {
        // The cast holds because collapseView builds this animator with ValueAnimator.ofInt;
        // reassigning layoutParams requests a new layout with this frame's height.
        params.height = animator.animatedValue as Int
        view.layoutParams = params
    }

    fun collapseView(view: View, animationDuration: Long, runOnFinish: Runnable? = null): Animator {
        // measure(0, 0) passes UNSPECIFIED for both axes, so startHeight is the height the view
        // wants with no width limit, not necessarily its current on-screen height.
        view.measure(0, 0)
        val startHeight = view.measuredHeight
        // The collapse ends at 1px rather than 0; CollapseListener then switches the view to GONE
        // and restores the original height.
        val initialHeight = 1  // 折叠结束高度

        val params = view.layoutParams
        // This value must be read before any frame runs, because the update listener writes into
        // this same params object.
        val originalHeight = params.height

        val anim = ValueAnimator.ofInt(startHeight, initialHeight)
        anim.duration = animationDuration
        anim.addUpdateListener {
            onCollapseHeightUpdate(params, view, it)
        }

        anim.addListener(CollapseListener(params, originalHeight, view, runOnFinish))

        // The animator is not started here; the caller starts it or adds it to a set.
        return anim
    }

    /**
     * 更新展开高度值并刷新布局参数。
     */
    private fun onExpandHeightUpdate(params: ViewGroup.LayoutParams, view: View, animator: ValueAnimator) {
        params.height = animator.animatedValue as Int
        view.layoutParams = params
    }

    /**
     * Makes the view VISIBLE at 1px right away, then returns an animator, not yet started, that
     * grows the view to its measured content height.
     */
    fun expandView(view: View, animationDuration: Long, runOnFinish: Runnable? = null): Animator {
        // Target height is the content height measured against the parent's inner width when the
        // parent has been laid out, so width-dependent content such as wrapping text is sized right.
        val parentView = view.parent as? View
        val widthSpec = if (parentView != null && parentView.width > 0) {
            // Example: a parent 1080px wide with 16px padding on each side gives an AT_MOST spec
            // of 1048px; without a laid-out parent the spec is 0, which means UNSPECIFIED.
            View.MeasureSpec.makeMeasureSpec(parentView.width - parentView.paddingLeft - parentView.paddingRight, View.MeasureSpec.AT_MOST)
        } else 0
        // A height spec of 0 is UNSPECIFIED, so targetHeight is the full content height for the
        // chosen width.
        view.measure(widthSpec, 0)
        val targetHeight = view.measuredHeight
        val initialHeight = 1  // 展开起始高度

        val params = view.layoutParams
        val originalHeight = params.height

        // The view is shrunk to 1px before it becomes visible, so it does not appear at full
        // height before the first frame.
        params.height = initialHeight
        view.layoutParams = params
        view.visibility = View.VISIBLE

        val anim = ValueAnimator.ofInt(initialHeight, targetHeight)
        anim.duration = animationDuration
        anim.addUpdateListener {
            onExpandHeightUpdate(params, view, it)
        }

        anim.addListener(ExpandListener(params, originalHeight, view, runOnFinish))

        return anim
    }


    /**
     * animateAddAndHide 在同时隐藏另一视图时使用的监听器。
     */
    private class ShowHideListener(
        private val view: View,
        private val finished: Ref.BooleanRef,
        private val onFinish: Runnable
    ) : Animator.AnimatorListener {
        /**
         * Shares the finished flag created in animateAddAndHide, so whichever of end or cancel
         * arrives first runs onFinish and the other does nothing.
         */
        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!finished.element) {
                view.visibility = View.VISIBLE
                onFinish.run()
                finished.element = true
            }
        }

        /**
         * A cancelled set can leave the incoming view partway through its slide; zeroing
         * translationY puts it at its resting place before onFinish runs.
         */
        override fun onAnimationCancel(animation: Animator) {
            if (!finished.element) {
                view.visibility = View.VISIBLE
                view.translationY = 0f
                onFinish.run()
                finished.element = true
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * animateAddAndHide 只添加视图时使用的监听器。
     */
    private class ShowEndListener(
        private val view: View,
        private val finished: Ref.BooleanRef,
        private val onFinish: Runnable
    ) : Animator.AnimatorListener {
        /**
         * Behaves the same as ShowHideListener; animateAddAndHide attaches this one when
         * viewToHide is null.
         */
        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!finished.element) {
                view.visibility = View.VISIBLE
                onFinish.run()
                finished.element = true
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            if (!finished.element) {
                view.visibility = View.VISIBLE
                view.translationY = 0f
                onFinish.run()
                finished.element = true
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * 辅助方法：更新待显示视图的 translationY。
     */
    private fun updateShowingTranslation(view: View, animator: ValueAnimator) {
        setTranslationFromAnimation(view, animator)
    }

    /**
     * 辅助方法：更新待添加视图的 translationY。
     */
    private fun updateAddingTranslation(view: View, animator: ValueAnimator) {
        setTranslationFromAnimation(view, animator)
    }

    /**
     * 辅助方法：更新待隐藏视图的 translationY。
     */
    private fun updateHidingTranslation(view: View, animator: ValueAnimator) {
        setTranslationFromAnimation(view, animator)
    }

    /**
     * 当动画取消或结束时复位视图并回调。
     */
    private fun finishShow(view: View, onFinish: Runnable) {
        // A cancelled slide stops partway, so the offset is cleared here instead of relying on the
        // animator reaching its final value of 0.
        view.translationY = 0f
        onFinish.run()
    }

    /**
     * 为已展开的视图设置最终状态并回调。
     */
    private fun finishExpandedView(view: View, onFinish: Runnable) {
        finishShow(view, onFinish)
    }

    /**
     * 展示视图时对取消和结束的处理逻辑。
     */
    private class ShowFinishListener(
        private val finished: Ref.BooleanRef,
        private val viewToShow: View,
        private val onFinish: Runnable
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        /**
         * The flag is set before finishExpandedView, so an end or cancel that is triggered from
         * inside onFinish is ignored.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                finishExpandedView(viewToShow, onFinish)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                finishExpandedView(viewToShow, onFinish)
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * 移除视图与显示视图同时动画时的处理逻辑。
     */
    private class SwapListener(
        private val finished: Ref.BooleanRef,
        private val viewToRemove: View,
        private val container: ViewGroup,
        private val viewToShow: View,
        private val onFinish: Runnable
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        /**
         * Whichever of end or cancel comes first removes the old view from the container and
         * settles the new view at offset 0 through endSwap.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                endSwap(viewToRemove, container, viewToShow, onFinish)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                endSwap(viewToRemove, container, viewToShow, onFinish)
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * Slides viewToShow up from one height below into its resting place; the view is not added to
     * container here, only its visibility and translationY change.
     */
    fun animateShow(container: ViewGroup, viewToShow: View, onFinish: Runnable): AnimatorSet {
        val translationStart = computeShowTranslation(container, viewToShow)
        // The animator is built before prepareExpandedView runs, but both read the same height, so
        // the start offset and the preset translationY agree.
        val inAnimator = createIncomingAnimator(translationStart, ::updateShowingTranslation, viewToShow)
        prepareExpandedView(container, viewToShow)
        val finished = Ref.BooleanRef()
        val set = playAnimators(inAnimator)
        set.addListener(ShowFinishListener(finished, viewToShow, onFinish))
        return set
    }

    /**
     * Moves viewToAdd into container above its siblings and slides it up; when viewToHide is
     * given, that view slides down by its own height at the same time, and only its translationY
     * changes.
     */
    fun animateAddAndHide(container: ViewGroup, viewToAdd: View, viewToHide: View?, onFinish: Runnable): AnimatorSet {
        val translationStart = computeAddTranslation(container, viewToAdd)

        // Prepare for animation
        val inAnimator = createIncomingAnimator(translationStart, ::updateAddingTranslation, viewToAdd)
        viewToAdd.visibility = View.VISIBLE
        // A view can have only one parent, so it is detached first; addViewSafely can then add it
        // to container even if it was already there or elsewhere.
        if (viewToAdd.parent != null) {
            val parent = viewToAdd.parent as ViewGroup
            parent.removeView(viewToAdd)
        }
        addViewSafely(container, viewToAdd)
        // bringToFront moves the view last in drawing order, so it slides over the view being
        // hidden.
        viewToAdd.bringToFront()
        // The view is placed at the same offset the incoming animator begins with, so the first
        // frame shows no jump.
        viewToAdd.translationY = translationStart

        // Define the end listener logic
        val finished = Ref.BooleanRef()

        if (viewToHide == null) {
            val set = playAnimators(inAnimator)
            set.addListener(
                ShowEndListener(
                    viewToAdd,
                    finished,
                    onFinish
                )
            )
            return set
        } else {
            val outAnimator = createOutgoingAnimator(computeRemoveTranslation(container, viewToHide), ::updateHidingTranslation, viewToHide)
            val set = playAnimators(inAnimator, outAnimator)
            set.addListener(
                ShowHideListener(viewToAdd, finished, onFinish)
            )
            return set
        }
    }

    /**
     * Slides viewToRemove down by its height and, if viewToShow is given, slides that view up into
     * place; when the set stops, the old view is removed from container, and viewToShow is made
     * visible but not added.
     */
    fun animateSwap(container: ViewGroup, viewToRemove: View, viewToShow: View?, onFinish: Runnable): AnimatorSet {
        val removeTranslation = computeRemoveTranslation(container, viewToRemove)
        val outAnimator = createOutgoingAnimator(removeTranslation, ::updateRemovingTranslation, viewToRemove)

        // With no view to show, only the outgoing slide runs, and RemoveListener detaches the old
        // view when it stops.
        if (viewToShow == null) {
            val finished = Ref.BooleanRef()
            val set = playAnimators(outAnimator)
            set.addListener(RemoveListener(finished, container, viewToRemove, onFinish))
            return set
        }

        val showTranslation = computeShowTranslation(container, viewToShow)
        // updateIncomingTranslation and updateRemovingTranslation act like the other update
        // helpers: each writes the animator's value to translationY.
        val inAnimator = createIncomingAnimator(showTranslation, ::updateIncomingTranslation, viewToShow)
        viewToShow.visibility = View.VISIBLE
        viewToShow.translationY = showTranslation

        val finished = Ref.BooleanRef()
        val set = playAnimators(outAnimator, inAnimator)
        set.addListener(
            SwapListener(finished, viewToRemove, container, viewToShow, onFinish)
        )
        return set
    }

    private fun endSwap(viewToRemove: View, container: ViewGroup, viewToShow: View, onFinish: Runnable) {
        hideRemoveAndReset(viewToRemove, container, viewToShow, onFinish)
    }

    private fun endRemove(container: ViewGroup, view: View, onFinish: Runnable) {
        removeAndRun(container, view, onFinish)
    }

    /**
     * onFinish runs only after the view has left container, so the callback sees the final child
     * list.
     */
    private fun removeAndRun(container: ViewGroup, view: View, onFinish: Runnable) {
        container.removeView(view)
        onFinish.run()
    }

    private class RemoveListener(
        private val finished: Ref.BooleanRef,
        private val container: ViewGroup,
        private val viewToRemove: View,
        private val onFinish: Runnable
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                endRemove(container, viewToRemove, onFinish)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            if (!finished.element) {
                finished.element = true
                endRemove(container, viewToRemove, onFinish)
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * 隐藏旧视图，将其从父容器移除并复位。
     */
    private fun hideRemoveAndReset(viewToRemove: View, container: ViewGroup, viewToShow: View, onFinish: Runnable) {
        // The old view is marked INVISIBLE before it is detached, so it stays hidden if it is
        // added somewhere again; viewToShow is zeroed here to cover the cancel case.
        viewToRemove.visibility = View.INVISIBLE
        container.removeView(viewToRemove)
        viewToShow.translationY = 0f
        onFinish.run()
    }

    /** ============= 辅助函数 ============ */
    private fun updateRemovingTranslation(view: View, animator: ValueAnimator) {
        view.translationY = animator.animatedValue as Float
    }

    private fun updateIncomingTranslation(view: View, animator: ValueAnimator) {
        view.translationY = animator.animatedValue as Float
    }

    /**
     * Runs from 0 to a non-negative distance, so the view slides downward by its height over
     * DURATION ms.
     */
    private fun createOutgoingAnimator(distance: Float, updateTranslation: (View, ValueAnimator) -> Unit, view: View): ValueAnimator {
        val animator = ValueAnimator.ofFloat(0f, distance)
        animator.duration = DURATION
        animator.addUpdateListener { updateTranslation(view, it) }
        return animator
    }

    /**
     * Runs from start back to 0, so on a normal end the view rests exactly at its layout position.
     */
    private fun createIncomingAnimator(start: Float, updateTranslation: (View, ValueAnimator) -> Unit, view: View): ValueAnimator {
        val animator = ValueAnimator.ofFloat(start, 0f)
        animator.duration = DURATION
        animator.addUpdateListener { updateTranslation(view, it) }
        return animator
    }

    /**
     * 以描边动画高亮一组视图。
     *
     * 动画期间每个视图的背景临时替换为虚线描边 Drawable（使用软件图层），
     * 虚线间隔在 3dp 与 6dp 之间插值，颜色由绿色渐变为红色。
     * 动画结束或取消后执行回调，并恢复原背景和图层类型。
     */
    fun animateHighlight(
        vararg views: ViewGroup,
        onFinish: Runnable? = null
    ): AnimatorSet? {
        val animators = mutableListOf<Animator>()

        // 计算动作相关的像素尺寸
        val strokeMin = AppUtils.scaleByDensity(1)
        val strokeMax = AppUtils.scaleByDensity(1)
        val dashMin = AppUtils.scaleByDensity(1)
        val dashMax = AppUtils.scaleByDensity(1)
        val dashGapMin = AppUtils.scaleByDensity(HIGHLIGHT_DASH_GAP_MIN_DP)
        val dashGapMax = AppUtils.scaleByDensity(HIGHLIGHT_DASH_GAP_MAX_DP)

        val colorGreen = Color.GREEN
        val colorRed = Color.RED

        // 为每个视图安排背景和描边变化
        // 准备恢复背景的runnable列表，动画结束时依次执行
        val restores = ArrayList<Runnable>(views.size)

        // Each view's background and layer type are saved before they are replaced, and a restore
        // Runnable captures them; the restores run after onFinish in the set listener.
        for (view in views) {
            val originalBg = view.background
            // This must happen before the animator starts, because animateStroke casts every
            // background to GradientDrawable on each frame.
            view.background = createStrokeDrawable(view.context)
            val originalLayerType = view.getLayerType()
            // The software layer stays in place for the whole highlight and is put back by the
            // restore Runnable.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // prepare restore
            restores.add(Runnable {
                AppLogger.error("animation", "restore background,oldType:${originalLayerType}")
                view.background = originalBg
                view.setLayerType(originalLayerType, null)
            })
        }

        // 动画进度从0到1表示过渡过程
        val progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Progress runs from 0 to 1 over 700ms; on each frame animateStroke maps it onto the
            // stroke values for every view.
            duration = HIGHLIGHT_DURATION
            addUpdateListener {
                animateStroke(
                    views,
                    strokeMin,
                    strokeMax,
                    dashMin,
                    dashMax,
                    colorGreen,
                    colorRed,
                    dashGapMin,
                    dashGapMax,
                    it
                )
            }
        }

        animators.add(progressAnimator)

        val set = AnimatorSet().apply {
            playTogether(animators)
            start()
        }

        // 结束后恢复背景并执行回调
        val listener = object : Animator.AnimatorListener {
            private var finished = false
            override fun onAnimationStart(animation: Animator) {}
            // onFinish runs before the backgrounds are restored, so during the callback the views
            // still show the stroke drawable.
            override fun onAnimationEnd(animation: Animator) {
                if (!finished) {
                    finished = true
                    onFinish?.run()
                    // 逐个恢复背景
                    for (r in restores) r.run()
                    // Clearing the list, on top of the finished flag, keeps a second end or cancel
                    // from restoring anything again.
                    restores.clear()
                }
            }
            override fun onAnimationCancel(animation: Animator) {
                if (!finished) {
                    finished = true
                    onFinish?.run()
                    for (r in restores) r.run()
                    restores.clear()
                }
            }
            override fun onAnimationRepeat(animation: Animator) {}
        }

        set.addListener(listener)

        return set
    }

    private fun animateStroke(
        viewsData: Array<out ViewGroup>,
        minStroke: Int,
        maxStroke: Int,
        minDash: Int,
        maxDash: Int,
        colorStart: Int,
        colorEnd: Int,
        minDashGap: Int,
        maxDashGap: Int,
        animator: ValueAnimator
    ) {
        // progress is read inside the loop but has the same value for every view within one frame.
        viewsData.forEach { viewData ->
            val progress = animator.animatedValue as Float

            // 描边宽度按进度插值
            val currentStrokeWidth = MiscUtils.interpolate(minStroke, maxStroke, progress)

            // 虚线长度与间隔按进度插值
            val currentDashWidth = MiscUtils.interpolate(minDash, maxDash, progress).toFloat()
            val currentDashGap = MiscUtils.interpolate(minDashGap, maxDashGap, progress).toFloat()

            // 颜色从起始色渐变至结束色
            val redColor = MiscUtils.interpolateColor(colorStart, colorEnd, progress)

            // The cast holds only while the drawable installed by animateHighlight is the
            // background; it is set before the set starts and replaced only after the set stops.
            val drawable = viewData.background as GradientDrawable
            // Passing a dash width and gap to setStroke turns the solid gray stroke from
            // createStrokeDrawable into a dashed one in the interpolated color.
            drawable.setStroke(currentStrokeWidth, redColor, currentDashWidth, currentDashGap)

            // Requests a redraw so the new stroke appears on this frame.
            viewData.invalidate()
        }
    }

    /**
     * Builds a rounded rectangle with 3dp corners, a transparent fill and a solid 1dp stroke in
     * R.color.gray; animateStroke replaces this stroke on each frame.
     */
    fun createStrokeDrawable(context: Context): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.setCornerRadius(AppUtils.scaleByDensity(3).toFloat())
        gradientDrawable.setColor(Color.TRANSPARENT)
        gradientDrawable.setStroke(AppUtils.scaleByDensity(1), context.resources.getColor(R.color.gray))
        return gradientDrawable
    }

    /**
     * 向容器添加视图；失败时先把视图从当前父视图移除再重试，最多重试 3 次。
     */
    fun addViewSafely(container: ViewGroup, view: View) {
        // This allows at most four addView calls: the first attempt plus maxRetries retries.
        var retryCount = 0
        val maxRetries = 3
        while (true) {
            try {
                container.addView(view)
                break
            } catch (e: Exception) {
                // After a failure the view is detached from whatever parent it has, which removes
                // the cause of an already-has-a-parent error on the next try; the exception itself
                // is dropped.
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
            }
            // The check is reached only after a failure: with retryCount at 0, 1 and 2 the loop
            // goes on, and on the fourth failure retryCount is 3, so the loop ends and the view
            // can remain unattached.
            if (retryCount++ >= maxRetries) {
                break
            }
        }
    }
}
