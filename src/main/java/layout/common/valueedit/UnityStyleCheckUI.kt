/*
 * A collapsible row whose header holds a title, a checkbox and icon images, above a hidden
 * container that animates open and shut. Checkbox changes made by the user go through
 * onCheckListener to onCheckChanged. That method expands or collapses the container, updates the
 * detail icons and the mask, and calls onCheckCallback; setChecked changes the box without going
 * through that path. Expanding and collapsing tell onHideViewListener at once and tell runOnExpend
 * when the height animation ends. Runnables in runsOnDetach run once when the view leaves the
 * window.
 */
package layout.common.valueedit

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import app.lottie.LayerInfo
import app.ui.DebouncedClickListener
import app.ui.binding.UnityStyleValueEditorBinding
import app.util2.AppLogger
import callbacks.EditorView
import com.elrirel.R
import app.callback.ActionCallback
import callback.ResultCallback
import notify.AnimateCreator
import app.editor.valueop.ToggleableView
import app.editor.valueop.UnitCheckUiConfig
import view.animation.ViewAnimations

open class UnityStyleCheckUI : FrameLayout, ToggleableView {
    val ff: UnityStyleValueEditorBinding
    var runOnExpend: ActionCallback<Boolean?>? = null
    var onCheckCallback: ActionCallback<Boolean>? = null
    /**
     * Becomes true when expand starts and false when collapse starts, not when their animations
     * finish.
     */
    var expended = false
    var onHideViewListener: ResultCallback<ToggleableView, Boolean>? = null
    //允许编辑AnimatableItem
    var canEditAnimation = false
    var workspace: EditorView? = null
    var registerToken = false

    // Only reads the check state; the detail views are updated by updateDetailViews
    fun refreshCheckState() {
        isSwitchChecked
    }

    /**
     * Toggles only when the requested state differs from the current one, so repeated calls with
     * the same value do nothing.
     */
    override fun setShown(show: Boolean) {
        if (show) {
            if (!expended) {
                toggle()
            }
        } else {
            if (expended) {
                toggle()
            }
        }
    }
    /**
     * Stored as the selected state of secondImage; setting it also shows or hides thirdImage.
     */
    var durationAnimation: Boolean
        get() = ff.secondImage.isSelected
        set(value) {
            ff.secondImage.isSelected = value
            if (value) {
                ff.thirdImage.visibility = VISIBLE
            } else {
                ff.thirdImage.visibility = GONE
            }
        }
    /**
     * Created by a property initializer, which runs before the constructor body, so it is already
     * set when the constructor and setChecked install it.
     */
    val onCheckListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(isChecked) }

    var animateCreator: AnimateCreator?
        get() = null
        set(creator) {}

    val isSwitchChecked: Boolean
        get() = ff.checkBox.isChecked

    /**
     * Runs only for check changes that reach onCheckListener. Checking expands the container and
     * hides the mask; unchecking collapses it and shows the mask.
     */
    fun onCheckChanged(isChecked: Boolean) {
        if (isChecked) {
            setShown(true)
        } else {
            setShown(false)
        }
        updateDetailViews(isChecked)
        if (onCheckCallback != null) {
            onCheckCallback!!.doAction(isChecked)
        }
        refreshCheckState()
        if (isChecked) {
            ff.mask.visibility = GONE
        } else {
            ff.mask.visibility = VISIBLE
        }
    }

    fun collapse() {
        if (expended) {
            expended = false
            ff.firstImage.animate().setDuration(300L).rotation(-90f).start()
            // Cancels any height animation still running, so only one animator drives
            // hidenContainer at a time.
            if (heightAnimator != null) {
                heightAnimator!!.cancel()
            }
            // runOnExpend gets false only from this animation's end callback, while
            // onHideViewListener below is told immediately.
            heightAnimator = ViewAnimations.collapseView(
                ff.hidenContainer,
                300L
            ) { notifyHidden(this@UnityStyleCheckUI) }
            heightAnimator!!.start()
            if (onHideViewListener != null) {
                onHideViewListener!!.onResult(this, false)
            }
        }
    }

    var heightAnimator: Animator? = null

    fun expand() {
        if (!expended) {
            expended = true
            ff.firstImage.animate().setDuration(300L).rotation(0f).start()
            if (heightAnimator != null) {
                heightAnimator!!.cancel()
            }
            // runOnExpend gets true only when this expand animation reaches its end callback.
            heightAnimator = ViewAnimations.expandView(
                ff.hidenContainer,
                300L
            ) { notifyShown(this@UnityStyleCheckUI) }
            heightAnimator!!.start()
            if (onHideViewListener != null) {
                onHideViewListener!!.onResult(this, true)
            }
        }
    }

    var keyframeProvider: LayerInfo? = null

    fun setChecked(value: Boolean) {
        // Removes onCheckListener while setting the box, so onCheckChanged, onCheckCallback and
        // expand or collapse do not run; only the detail icons are updated. The mask is set even
        // when the state did not change.
        if (ff.checkBox.isChecked != value) {
            ff.checkBox.setOnCheckedChangeListener(null)
            ff.checkBox.isChecked = value
            updateDetailViews(value)
            ff.checkBox.setOnCheckedChangeListener(onCheckListener)
        }
        if (value) {
            ff.mask.visibility = GONE
        } else {
            ff.mask.visibility = VISIBLE
        }
    }

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout.
        ff = UnityStyleValueEditorBinding.inflate(LayoutInflater.from(context), this, true)
        ff.titleContainer.setOnClickListener(DebouncedClickListener { view: View? -> toggle() })
        ff.checkBox.setOnCheckedChangeListener(onCheckListener)
        // The ui_name attribute from XML sets the title only when it is present, and the typed
        // array is recycled after reading.
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.UnityStyleCheckUI)
            val name = typedArray.getString(R.styleable.UnityStyleCheckUI_ui_name)
            if (name != null) {
                setName(name)
            }
            typedArray.recycle()
        }
        runsOnDetach = ArrayList()
        ff.secondImage.setOnClickListener(DebouncedClickListener { view: View? -> warnMissingWorkspace() })
        ff.thirdImage.setOnClickListener(DebouncedClickListener { v: View? -> durationAnimation })
    }

    private fun warnMissingWorkspace() {
        AppLogger.error(UnitCheckUiConfig.name, "workspace or animateItem is null")
    }

    /**
     * secondImage shows only when the box is checked and canEditAnimation is set, and thirdImage
     * also needs durationAnimation. When durationAnimation is false, thirdImage keeps whatever
     * visibility the durationAnimation setter last gave it.
     */
    fun updateDetailViews(isChecked: Boolean) {
        if (isChecked) {
            if (canEditAnimation) {
                ff.secondImage.visibility = VISIBLE
                if (durationAnimation) {
                    ff.thirdImage.visibility = VISIBLE
                }
            } else {
                ff.secondImage.visibility = GONE
                ff.thirdImage.visibility = GONE
            }
        } else {
            ff.secondImage.visibility = GONE
            ff.thirdImage.visibility = GONE
        }
    }

    val runsOnDetach: ArrayList<Runnable>

    /**
     * Sets canEditAnimation, but icon visibility changes only on the next updateDetailViews call,
     * which comes from a check change or setChecked.
     */
    open fun setAnimatableItem(
        workspace: EditorView,
        keyframeProvider: LayerInfo,
        animateCreator: AnimateCreator
    ) {
        this.keyframeProvider = keyframeProvider
        this.workspace = workspace
        canEditAnimation = true
        refreshCheckState()
    }

    /**
     * Clears the container first, so it holds one view at a time.
     */
    fun setHideView(view: View) {
        ff.hideContentContainer.removeAllViews()
        ff.hideContentContainer.addView(view)
    }

    val name: String
        get() = ff.name.text.toString()

    fun setName(id: Int) {
        ff.name.setText(id)
    }

    fun setName(str: String) {
        ff.name.text = str
    }

    override fun isExpanded(): Boolean = expended

    override fun setOnHideViewVisibleListener(callback: ResultCallback<ToggleableView, Boolean>?) {
        onHideViewListener = callback
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Each runnable runs once; the list is then cleared so a later detach does not run them
        // again.
        for (runnable in runsOnDetach) {
            runnable.run()
        }
        runsOnDetach.clear()
    }

    fun toggle() {
        if (!expended) {
            expand()
        } else {
            collapse()
        }
    }
}

/**
 * Called as the end action of the collapse animation.
 */
private fun notifyHidden(ui: UnityStyleCheckUI) {
    if (ui.runOnExpend != null) {
        ui.runOnExpend!!.doAction(false)
    }
}

/**
 * Called as the end action of the expand animation.
 */
private fun notifyShown(ui: UnityStyleCheckUI) {
    if (ui.runOnExpend != null) {
        ui.runOnExpend!!.doAction(true)
    }
}
