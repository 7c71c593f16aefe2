/*
 * Builds a named value row on a FrameLayout. Tapping the first image asks onShowEditValue for a
 * new value and stores it, which calls refresh. Tapping the back container opens or closes the
 * hidden content with a 300 ms height animation and an arrow rotation, and reports each change to
 * onHideViewListener. After setAnimatableItem binds a workspace, a layer source, an observable
 * flag and an item supplier, the third image flips duringAnimation and records the change for
 * undo. While that flag is on, the first image opens a layer editor instead of requesting a value.
 */
package layout.common.valueedit

import app.callback.ActionCallback
import callback.ResultCallback
import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import app.calsario.ChoiceItem
import app.calsario.ChoiceProperty
import view.animation.ViewAnimations
import app.async.Supplier2
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import app.ui.binding.CustomViewValueEditorBinding
import app.lottie.LayerInfo
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.util2.ListUtils
import app.editor.valueop.ToggleableView
import app.editor.valueop.ValueRequester

/**
 * 带名称的数值编辑行，可展开隐藏的视图，并可切换动画编辑状态
 */
open class CustomViewValueEditor @JvmOverloads constructor(@NonNull context: Context, attrs: AttributeSet? = null, defstyle: Int = 0) :
        FrameLayout(context, attrs, defstyle), ToggleableView {
    val ff: CustomViewValueEditorBinding = CustomViewValueEditorBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * When false the container is made INVISIBLE, not GONE, so it keeps its space in the row;
     * setShown does nothing while this is false.
     */
    var showDownArrow = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    ff.backContainer.visibility = View.VISIBLE
                } else {
                    ff.backContainer.visibility = View.INVISIBLE
                }
            }
        }
    /**
     * Only expand and collapse change this, and each returns early when it already holds the
     * wanted state.
     */
    var downExpend = false
    /**
     * Assigning a different value calls refresh; assigning an equal one, including null over null,
     * does nothing.
     */
    var value: Any? = null
        set(value) {
            if (value != field) {
                field = value
                refresh()
            }
        }
    var onShowEditValue: ValueRequester? = null
    /**
     * Keeps the running expand or collapse animator so the next toggle can cancel it before
     * starting the opposite one.
     */
    var heightAnimator: Animator? = null
    var onHideViewListener: ResultCallback<ToggleableView, Boolean>? = null
    var onAnimationListner: ActionCallback<Boolean>? = null


    init {
        if (attrs != null) {
            val a = getContext().obtainStyledAttributes(attrs, R.styleable.SlideValueEditor)
            val name = a.getString(R.styleable.SlideValueEditor_item_name)
            if (name != null) {
                setName(name)
            }
            a.recycle()
        }
        ff.firstImage.setOnClickListener(DebouncedClickListener {
            // While duringAnimation is on, the same tap goes to applyAnimation instead of
            // requesting a value.
            if (!duringAnimation) {
                onShowEditValue?.requestValue(value) { newValue: Any? ->
                    value = newValue
                }
            } else {
                applyAnimation()
            }
        })
        ff.backContainer.setOnClickListener(DebouncedClickListener {
            if (!downExpend) {
                expand()
            } else {
                collapse()
            }
        })
        ff.thirdImage.setOnClickListener {
            toggleDuringAnimation()
        }
    }


    fun setName(str: String) {
        ff.name.text = str
    }

    fun setName(@StringRes id: Int) {
        ff.name.setText(id)
    }

    /**
     * Goes through performClick so the debounced back-container listener does the work; a request
     * that matches downExpend is ignored, e.g. setShown(true) on an open row does nothing.
     */
    override fun setShown(shown: Boolean) {
        if (!showDownArrow) return
        if (shown) {
            //toggle
            if (!downExpend) {
                ff.backContainer.performClick()
            }
        } else {
            if (downExpend) {
                ff.backContainer.performClick()
            }
        }
    }

    override fun isExpanded(): Boolean {
        return downExpend
    }

    fun addValueView(view: View) {
        ff.valueContainer.addView(view)
    }

    fun collapse() {
        if (downExpend) {
            downExpend = false
            // The arrow rests at -90 degrees when collapsed and at 0 when expanded.
            ff.secondImage.animate().rotation(-90f).setDuration(300).start()
            if (heightAnimator != null) {
                heightAnimator?.cancel()
            }
            // Cancelling first keeps a half-finished expand from running against this collapse on
            // the same container.
            heightAnimator = ViewAnimations.collapseView(ff.hideContentContainer, 300)
            heightAnimator!!.start()
            onHideViewListener?.onResult(this, false)
        }
    }

    fun expand() {
        if (!downExpend) {
            downExpend = true
            ff.secondImage.animate().rotation(0f).setDuration(300).start()
            if (heightAnimator != null) {
                heightAnimator?.cancel()
            }
            heightAnimator = ViewAnimations.expandView(ff.hideContentContainer, 300)
            heightAnimator!!.start()
            onHideViewListener?.onResult(this, true)
        }
    }

    var workspace: EditorView? = null
    var objFetch: Supplier2<ChoiceItem>? = null
    var duringEditAnimation: ObservableProperty<Boolean>? = null

    /**
     * Returns silently until setAnimatableItem has set workspace. The old flag is captured before
     * the flip so that the PropertyChangeAction built from it, together with the observable, has
     * the earlier value.
     */
    fun toggleDuringAnimation() {
        val ws = workspace ?: return
        val oldValue = duringAnimation
        duringAnimation = !duringAnimation
        duringEditAnimation!!.A(duringAnimation)
        ws.redoManager!!.add(PropertyChangeAction(oldValue, duringEditAnimation!!))
    }

    /**
     * Runs and then clears every pending disposal, so the observer registered by setAnimatableItem
     * does not outlive the view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        heightAnimator?.cancel()
        heightAnimator = null
        onHideViewListener = null
        for (runnable in runOnDetach) {
            runnable.run()
        }
        runOnDetach.clear()
    }

    open fun refresh() {
        requestLayout()
    }

    var keyframeProvider: LayerInfo? = null
    val runOnDetach = ArrayList<Runnable>()

    /**
     * Takes the item from objFetch and the layer from keyframeProvider; for a Lottie Layer it
     * binds a ChoiceProperty named after this row's label and holding only that item.
     */
    open fun applyAnimation() {
        val it = objFetch!!.get()
        val layer = keyframeProvider!!.getLayer()
        if (layer is Layer) {
            workspace!!.bindLayerView(ChoiceProperty(ff.name.text.toString(), ListUtils.asList(it!!),
                    layer, workspace!!), layer)
        } else {
            TODO("impl common animation editor")
        }
    }

    var canEditAnimation: Boolean
        get() = ff.thirdImage.isVisible
        set(value) {
            if (value) {
                ff.thirdImage.isVisible = true
            } else {
                ff.thirdImage.isVisible = false
            }
        }
    /**
     * Kept as the selected state of the third image; onAnimationListner fires only on a real
     * change, so writing the current value is silent.
     */
    var duringAnimation: Boolean
        get() = ff.thirdImage.isSelected
        set(value) {
            if (ff.thirdImage.isSelected != value) {
                ff.thirdImage.isSelected = value
                onAnimationListner?.doAction(duringAnimation)
            }
        }
    val name: String
        get() = ff.name.text.toString()

    open fun setAnimatableItem(workspace: EditorView, keyframeProvider: LayerInfo,
                          duringEditAnimation: ObservableProperty<Boolean>, objFetch: Supplier2<ChoiceItem>) {
        this.keyframeProvider = keyframeProvider
        this.workspace = workspace
        this.objFetch = objFetch
        this.canEditAnimation = true
        this.duringEditAnimation = duringEditAnimation
        // Copies the observable's current value first, which may fire onAnimationListner if it
        // differs from the image's state.
        this.duringAnimation = duringEditAnimation.w()!!
        // Disposals from an earlier item run before the new observer is added; the new one runs
        // on detach or on the next call.
        for (runnable in runOnDetach) {
            runnable.run()
        }
        runOnDetach.clear()
        // Each change of the observable is mirrored into duringAnimation, which updates the third
        // image and onAnimationListner.
        val listener = duringEditAnimation.a { oldValue, newValue ->
            this.duringAnimation = newValue!!
        }
        runOnDetach.add(Runnable {
            listener?.dispose()
        })
    }

    /**
     * Replaces any earlier hidden content and turns on showDownArrow, which setShown and the arrow
     * container depend on.
     */
    fun setHideView(view: View) {
        showDownArrow = true
        ff.hideContentContainer.removeAllViews()
        ff.hideContentContainer.addView(view)
    }

    override fun setOnHideViewVisibleListener(callback: ResultCallback<ToggleableView, Boolean>?) {
        onHideViewListener = callback
    }
}
