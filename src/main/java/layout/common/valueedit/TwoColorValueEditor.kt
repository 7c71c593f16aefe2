/*
 * Edits a pair of gradient colors, shown as two swatches and bound to an ObservableProperty in
 * obj. The obj setter and onAttachedToWindow keep a Disposable from obj.a whose callback reloads
 * value from obj.w(), and refresh paints the swatches from value. A color applied in the dialog
 * goes back through obj.A as a new Pair and is recorded in undoManage. In animation mode only the
 * first swatch shows, and tapping it calls applyAnimation instead of the dialog.
 */
package layout.common.valueedit

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import app.calsario.ChoiceItem
import app.async.Disposable
import app.async.Supplier2
import app.callback.ActionCallback
import app.config.MakerHub
import app.lottie.LayerInfo
import app.picker.DialogHelper
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.ToastUtils
import app.ui.binding.TwoColorValueBinding
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.content.GradientColor
import com.elrirel.R
import com.elrirel.utils.undos.MyUndoManager
import app.editor.valueop.ValueRequester
import view.animation.ViewAnimations

/**
 * 双色编辑器
 * */
class TwoColorValueEditor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CustomViewValueEditor(context, attrs, defStyleAttr) {
    /**
     * 是否支持撤销
     * */
    var undoManage: MyUndoManager? = null
    /**
     * Count of visible swatches, 1 or 2; init sets it to 2 without touching visibility.
     */
    private var colorCount = 0

    /**
     * 动画管理器
     * */
    var curAnimataion: AnimatorSet? = null
        set(value) {
            // A new set cancels the one it replaces, so a fresh highlight stops the previous one.
            if (value != field) {
                field?.cancel()
                field = value
            }
        }

    fun getColorCount(): Int = colorCount

    fun setColorCount(value: Int) {
        if (value == colorCount) {
            return
        }
        colorCount = value
        // Only 1 and 2 change the layout; other counts are stored but hide or show nothing.
        when (value) {
            1 -> {
                customView.imageView77.visibility = View.GONE
                customView.secondContainer.visibility = View.GONE
            }
            2 -> {
                customView.imageView77.visibility = View.VISIBLE
                customView.secondContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun setAnimatableItem(
        workspace: EditorView,
        keyframeProvider: LayerInfo,
        duringEditAnimation: ObservableProperty<Boolean>,
        objFetch: Supplier2<ChoiceItem>
    ) {
        // In animation mode a single color is shown; otherwise the count chosen through
        // setCurrentColorCount is used, or 2 if none was chosen.
        super.setAnimatableItem(workspace, keyframeProvider, duringEditAnimation, objFetch)
        onAnimationListner = ActionCallback {
            onAnimationChanged(it)
        }
        if (duringAnimation)
            setColorCount(1)
        else
            setColorCount(useSetCount ?: 2)
    }

    /**
     * Reads the pair from value, falling back to GradientColor.createPureColor(0) when value or
     * its part is null.
     */
    fun getFirstColor(): GradientColor = (value as Pair<*, *>?)?.first as GradientColor?
        ?: GradientColor.createPureColor(0)

    fun getSecondColor(): GradientColor = (value as Pair<*, *>?)?.second as GradientColor?
        ?: GradientColor.createPureColor(0)

    /**
     * 绑定的对象
     * */
    var obj: ObservableProperty<Pair<GradientColor,GradientColor>>? = null
        set(newObj) {
            // The old disposable is dropped before a new one is taken from newObj, and value is
            // read at once rather than waiting for the callback.
            if (field != newObj) {
                field = newObj
                token?.dispose()
                token = newObj?.a { _, _ ->
                    value = obj?.w()
                }
                value = newObj?.w()
            }
        }

    /**
     * Held from obj.a while attached. onDetachedFromWindow disposes it and sets it to null so that
     * onAttachedToWindow can take a new one.
     */
    var token: Disposable? = null

    val customView: TwoColorValueBinding

    init {
        customView = TwoColorValueBinding.inflate(LayoutInflater.from(context))
        // The value view is added through post, after the code already queued on this view's
        // handler runs, not during construction.
        post {
            addValueView(customView.getRoot())
        }
        // A request to edit only shows a hint toast and highlights both swatches; the color itself
        // is picked by tapping a swatch.
        onShowEditValue = object : ValueRequester {
            override fun requestValue(currentValue: Any?, onFinish: ActionCallback<Any?>) {
                onShowEdit(currentValue, onFinish)
            }
        }
        customView.firstContainer.setOnClickListener(DebouncedClickListener {
            pickFirstColor()
        })
        customView.secondContainer.setOnClickListener(DebouncedClickListener {
            pickSecondColor()
        })
        setName(R.string.color)
        colorCount = 2
    }

    fun onShowEdit(curValue: Any?, onFinish: ActionCallback<Any?>) {
        ToastUtils.showLongToast(context, R.string.please_click_color_block)
        animateContainers()
    }

    /**
     * 动画显示颜色块
     * */
    private fun animateContainers() {
        curAnimataion = ViewAnimations
            .animateHighlight(customView.firstContainer, customView.secondContainer)
    }

    override fun refresh() {
        val oldColor = value as Pair<GradientColor, GradientColor>?
        customView.first.gradientColor = oldColor?.first ?: GradientColor.createPureColor(0)
        customView.second.gradientColor = oldColor?.second ?: GradientColor.createPureColor(0)
    }

    /**
     * 选择第一个颜色
     * */
    private fun pickFirstColor() {
        if (duringAnimation) {
            applyAnimation()
            return
        }
        DialogHelper.showGradientDialog(MakerHub.getCurrentActivity(),getFirstColor(), null, null,
            object : DialogHelper.GradientApplyCallback {
                override fun onApply(color: GradientColor, start: PointF, end: PointF) {
                    obj?.apply {
                        // Nothing is written or recorded when the chosen color equals the current
                        // first one. PropertyChangeAction gets the old pair, and the swatch
                        // preview is updated either way.
                        val pair = w()!!
                        if (pair.first != color) {
                            A(Pair(color,pair.second!!))
                            undoManage?.add(PropertyChangeAction(pair, this))
                        }
                    }
                    customView.first.gradientColor = color
                }
            })
    }

    /**
     * 选择第二个颜色
     * */
    private fun pickSecondColor() {
        DialogHelper.showGradientDialog(MakerHub.getCurrentActivity(),getSecondColor(), null, null,
            object : DialogHelper.GradientApplyCallback {
                override fun onApply(color: GradientColor, start: PointF, end: PointF) {
                    obj?.apply {
                        // Same as the first swatch, but the new pair keeps first and replaces
                        // second.
                        val pair = w()!!
                        if (pair.second != color) {
                            A(Pair(pair.first,color))
                            undoManage?.add(PropertyChangeAction(pair, this))
                        }
                    }
                    customView.second.gradientColor = color
                }
            })
    }

    /**
     * Count picked by the caller, used whenever animation mode is off; null means 2.
     */
    var useSetCount: Int? = null
    private fun onAnimationChanged(animate: Boolean) {
        if (animate) {
            setColorCount(1)
        } else {
            setColorCount(useSetCount ?: 2)
        }
    }

    /**
     * After setCurrentColorCount(1), leaving animation mode still shows one swatch.
     */
    fun setCurrentColorCount(colorCount: Int) {
        useSetCount = colorCount
        setColorCount(colorCount)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val bound = obj
        // Skips when the obj setter already holds a disposable, and takes a new one after a detach
        // has cleared it.
        if (token == null && bound != null) {
            token = bound.a { _, _ ->
                value = obj?.w()
            }
            value = bound.w()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        token?.dispose()
        token = null
    }
}
