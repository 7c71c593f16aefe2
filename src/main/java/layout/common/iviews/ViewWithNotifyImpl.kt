/*
 * Shows the current value in a centre label, with its left and right neighbours in side labels,
 * inside a binding inflated into the workspace's preview container. onValueChanged sets the labels
 * directly. When the centre value changes and animation is wanted, onMove slides the centre label
 * in from a side label's position as it grows from side size and colour to centre size and colour,
 * fading that side label in. Sizes and colours captured in init are the targets that
 * resetViewState restores after each animation. Popping the screen hides and empties the preview
 * container.
 */
package layout.common.iviews

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import app.editor.valueop.ValueEditCallback
import app.ui.binding.NotifyTextSegmentsBinding
import callbacks.EditorView

/**
 * 在编辑区上方显示当前值以及左右相邻值的提示视图。
 */
abstract class ViewWithNotifyImpl(val workspace: EditorView) : ViewWithParentTouchCapture(workspace.getCurrentActivity()),
    ValueEditCallback {

    val notifyView: NotifyTextSegmentsBinding
    /**
     * Side and centre sizes (px) and default colours are read from the inflated labels in init, so
     * the layout defines both ends of every animation.
     */
    val not_focus_font_size: Float
    val not_focus_text_color: Int
    val focus_font_size: Float
    val focus_text_color: Int
    /**
     * One duration in milliseconds shared by every sub-animator, so size, colour, movement and
     * fade finish together.
     */
    val animationDuration = 300L


    init {
        // 插入到editor view里去显示
        notifyView = NotifyTextSegmentsBinding.inflate(
            android.view.LayoutInflater.from(workspace.getCurrentActivity()),
            workspace.getPreviewContainer(),
            false
        )
        // INVISIBLE rather than GONE keeps the labels laid out, so their x positions are valid
        // before the first value arrives.
        notifyView.root.visibility = View.INVISIBLE
        workspace.getPreviewContainer().addView(notifyView.root)
        workspace.getPreviewContainer().visibility = VISIBLE

        // On pop the container is hidden and cleared, which also detaches notifyView.root from it.
        addOnpopCallback {
            hideWorkspace()
        }

        // 初始化内部，动画使用
        not_focus_font_size = notifyView.left.textSize
        // The unfocused size comes from the left label but the unfocused colour from the right;
        // resetViewState applies both values to both side labels.
        focus_font_size = notifyView.centerText.textSize
        not_focus_text_color = notifyView.right.textColors.defaultColor
        focus_text_color = notifyView.centerText.textColors.defaultColor
    }

    override fun setActive(initAdd: Boolean) {
        // do nothing
    }

    /**
     * Removes every child of the shared preview container, not only this view's labels.
     */
    private fun hideWorkspace() {
        workspace.getPreviewContainer().visibility = View.INVISIBLE
        workspace.getPreviewContainer().removeAllViews()
    }

    /**
     * Updates without animation; a side equal to cur is shown empty, e.g. cur "5", left "5", right
     * "6" leaves left blank and right showing "6".
     */
    override fun onValueChanged(cur: String, left: String, right: String) {
        if (notifyView.root.visibility != View.VISIBLE) {
            notifyView.root.visibility = View.VISIBLE
        }
        // 只在文字变化时更新中间的文字
        if (
            notifyView.centerText.text != cur
        ) {
            notifyView.centerText.setText(cur)
        }
        if (cur != left) {
            notifyView.left.setText(left)
        } else {
            notifyView.left.setText("")
        }
        if (cur != right) {
            notifyView.right.setText(right)
        } else {
            notifyView.right.setText("")
        }
    }

    /**
     * Hides the labels without clearing their text.
     */
    override fun onReset() {
        this.notifyView.root.visibility = View.INVISIBLE
    }

    /**
     * The set started by the latest animate call, or null once it has ended, been cancelled or
     * been replaced.
     */
    var currentAnimator: AnimatorSet? = null

    /**
     * 中间文本从左侧文本的位置滑入中心，同时左侧文本淡入
     * 当动画结束或被取消时，会执行传入的 Runnable
     *
     * @param runOnFinish 动画结束或取消时要执行的任务
     * @return 返回该动画的实例
     */
    fun animateLeftSlide(runOnFinish: Runnable): AnimatorSet {
        // 如果已有动画在运行，先取消它
        currentAnimator?.cancel()
        // Cancelling fires the old set's listener, whose resetViewState zeroes the centre label's
        // translation before createSlideAnimator reads its x.
        currentAnimator = null

        val slideLeft = ValueAnimator.ofFloat(0f, 1f)
        slideLeft.duration = animationDuration
        // Fades the left label from transparent to opaque while the centre slides in from its
        // position.
        slideLeft.addUpdateListener { ApplyLeftAlpha(slideLeft) }

        val set = AnimatorSet()
        // play().with() starts the slide set and the fade together.
        set.play(
            createSlideAnimator(
                animationDuration,
                notifyView.left
            )
        )
            .with(slideLeft)

        set.start()

        // 设置动画监听器以确保在动画结束或取消后执行回调
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                resetViewState()
                // In onMove this callback is what clears a side label that matches the new value.
                runOnFinish.run()
            }

            override fun onAnimationCancel(animation: Animator) {
                resetViewState()
                // 即使动画被取消，也需要执行 runOnFinish 中的逻辑
                runOnFinish.run()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        currentAnimator = set
        return set
    }

    /**
     * 中间文本从右侧文本的位置滑入中心，同时右侧文本淡入
     * 当动画结束或被取消时，会执行传入的 Runnable
     *
     * @param runOnFinish 动画结束或取消时要执行的任务
     * @return 返回该动画的实例
     */
    fun animateRightSlide(runOnFinish: Runnable): AnimatorSet {
        // 如果已有动画在运行，先取消它
        currentAnimator?.cancel()
        currentAnimator = null

        // Mirror of animateLeftSlide: the right label fades in and the centre starts at the right
        // label's x.
        val slideRight = ValueAnimator.ofFloat(0f, 1f)
        slideRight.duration = animationDuration
        slideRight.addUpdateListener { ApplyRightAlpha(slideRight) }

        val set = AnimatorSet()
        set.play(
            createSlideAnimator(
                animationDuration,
                notifyView.right
            )
        )
            .with(slideRight)

        set.start()

        // 设置动画监听器以确保在动画结束或取消后执行回调
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                resetViewState()
                runOnFinish.run()
            }

            override fun onAnimationCancel(animation: Animator) {
                resetViewState()
                // 即使动画被取消，也需要执行 runOnFinish 中的逻辑
                runOnFinish.run()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        currentAnimator = set
        return set
    }

    /**
     * 重置所有受动画影响的视图的状态
     */
    fun resetViewState() {
        // Returns every label to no offset, full opacity and the sizes and colours captured in
        // init; both animation listeners call this on end and on cancel.
        notifyView.left.translationX = 0f
        notifyView.right.translationX = 0f
        notifyView.centerText.translationX = 0f
        notifyView.left.alpha = 1f
        notifyView.right.alpha = 1f
        notifyView.centerText.alpha = 1f

        notifyView.centerText.setTextColor(focus_text_color)
        notifyView.left.setTextColor(not_focus_text_color)
        notifyView.right.setTextColor(not_focus_text_color)

        // textSize is read in px, so it is set back in px as well.
        notifyView.centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, focus_font_size)
        notifyView.left.setTextSize(TypedValue.COMPLEX_UNIT_PX, not_focus_font_size)
        notifyView.right.setTextSize(TypedValue.COMPLEX_UNIT_PX, not_focus_font_size)
        // 清空引用，因为动画已经结束
        currentAnimator = null
    }

    /**
     * Animates only when the centre text actually changes: moveProgress above 0 slides it in from
     * the right label, 0 or below from the left. E.g. moveProgress 0.3, a new value and
     * withAnimation pick animateRightSlide.
     */
    override fun onMove(withAnimation: Boolean, moveProgress: Float, cur: String, left: String, right: String) {
        if (notifyView.centerText.text != cur) {
            // Set before animating so the new value is the one that slides in.
            notifyView.centerText.text = cur
            // 居中文字进行动画
            if (moveProgress > 0f) {
                // 更新本地的显示
                if (withAnimation) {
                    animateRightSlide {
                        // 与当前值相同的一侧清空显示
                        if (cur == left) {
                            notifyView.left.setText("")
                        }
                        if (cur == right) {
                            notifyView.right.setText("")
                        }
                    }
                } else {
                    // 与当前值相同的一侧清空显示
                    if (cur == left) {
                        notifyView.left.setText("")
                    }
                    if (cur == right) {
                        notifyView.right.setText("")
                    }
                }
            } else {
                if (withAnimation) {
                    animateLeftSlide {
                        // 与当前值相同的一侧清空显示
                        if (cur == left) {
                            notifyView.left.setText("")
                        }
                        if (cur == right) {
                            notifyView.right.setText("")
                        }
                    }
                } else {
                    // 与当前值相同的一侧清空显示
                    if (cur == left) {
                        notifyView.left.setText("")
                    }
                    if (cur == right) {
                        notifyView.right.setText("")
                    }
                }
            }
        }
        // Side labels that differ from cur are updated at once; a side equal to cur keeps its old
        // text until the animation finishes or the non-animated branch above clears it.
        if (cur != left) {
            notifyView.left.setText(left)
        }
        if (cur != right) {
            notifyView.right.setText(right)
        }
    }

    // 定义一个从 from 移动到 center 的动画
    fun createSlideAnimator(duration: Long, fromTextView: TextView): AnimatorSet {
        // Sets the centre label's starting size, colour and offset immediately, so the first frame
        // already shows it unfocused at the source label's place; the returned set still has to be
        // started by the caller.
        val animatorSet = AnimatorSet()

        // 1. 字体大小变化
        notifyView.centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, not_focus_font_size)
        val fontSizeAnimator = ValueAnimator.ofFloat(not_focus_font_size, focus_font_size)
        fontSizeAnimator.duration = duration
        fontSizeAnimator.addUpdateListener { ApplyFocusFontSize(fontSizeAnimator) }

        // 2. 文字颜色变化
        notifyView.centerText.setTextColor(not_focus_text_color)
        // ofArgb interpolates each colour channel separately instead of the raw int value.
        val colorAnimator = ValueAnimator.ofArgb(not_focus_text_color, focus_text_color)
        colorAnimator.duration = duration
        colorAnimator.addUpdateListener { ApplyFocusTextColor(colorAnimator) }

        // 3. 位移动画：从另一个视图的位置移动到中心
        val startX = fromTextView.x - notifyView.centerText.x
        notifyView.centerText.translationX = startX
        val translationAnimator = ValueAnimator.ofFloat(startX, 0f)
        translationAnimator.duration = duration
        translationAnimator.addUpdateListener { ApplyFocusTranslationX(translationAnimator) }

        // 将所有动画组合在一起同时播放
        animatorSet.play(fontSizeAnimator)
            .with(colorAnimator)
            .with(translationAnimator)

        return animatorSet
    }

    // 应用字体大小变化的动画监听器
    private fun ApplyFocusFontSize(animator: ValueAnimator) {
        // The casts match the animator types: ofFloat yields Float and ofArgb yields Int.
        val animatedValue = animator.animatedValue as Float
        // 恒定使用px
        notifyView.centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue)
    }

    // 应用文字颜色变化的动画监听器
    private fun ApplyFocusTextColor(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Int
        notifyView.centerText.setTextColor(animatedValue)
    }

    // 应用位移变化的动画监听器
    private fun ApplyFocusTranslationX(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Float
        notifyView.centerText.translationX = animatedValue
    }

    // 应用透明度变化的动画监听器
    private fun ApplyLeftAlpha(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Float
        notifyView.left.alpha = animatedValue
    }

    // 应用透明度变化的动画监听器
    private fun ApplyRightAlpha(animator: ValueAnimator) {
        val animatedValue = animator.animatedValue as Float
        notifyView.right.alpha = animatedValue
    }
}
