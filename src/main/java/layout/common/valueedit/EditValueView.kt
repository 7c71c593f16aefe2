/*
 * Shows a popup editor for one to three float values and sends them through a ValueEditor. Each
 * value has a row configured from a ValueItem. A drag calls onBegin, every change calls setValue,
 * and release calls end. With two or more items a lock button, remembered across instances in
 * lockPreference, makes a drag shift all values by the same difference, each clamped to its item's
 * range. The reset button writes the items' defaults as a single edit. An observer on
 * valueObserver reloads the rows from the ValueEditor until the popup is popped.
 */
package layout.common.valueedit

import android.view.LayoutInflater
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import callbacks.EditorView
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.undos.ViewBaseImpl
import app.ui.binding.TwoValueEditorDialogBinding
import layout.ae.ui.animationassistlayout.ValueChangeListener
import app.picker.ValueItem
import app.ui.DebouncedClickListener
import app.ui.ValueEditor
import app.util2.AppUtils

/**
 * 能编辑1-3个值，锁定时所有值按同一差值一起变化
 */
class EditValueView<T> @JvmOverloads constructor(
    @NonNull val workspace: EditorView,
    @NonNull titleId: String, val items: List<ValueItem>,
    val onValueChange: ValueEditor<FloatArray>,
    val valueObserver: ObservableProperty<T>
) : ViewBaseImpl(workspace.currentActivity) {

    /**
     * Resolves the string resource through the workspace's current activity, then delegates to the
     * primary constructor.
     */
    constructor(
        workspace: EditorView,
        @StringRes
        titleId: Int, items: List<ValueItem>,
        onValueChange: ValueEditor<FloatArray>,
        valueObserver: ObservableProperty<T>
    ) : this(
        workspace, workspace.currentActivity.getString(titleId), items,
        onValueChange, valueObserver
    )

    val ff: TwoValueEditorDialogBinding

    init {
        // Rejects an empty list or one with more than three items before anything is inflated, so
        // item0 always has items[0] behind it.
        if (items.isEmpty() || items.size > 3) {
            throw IllegalStateException("only support max 3 item edit,current:" + items.size)
        }
        ff = TwoValueEditorDialogBinding.inflate(LayoutInflater.from(workspace.currentActivity), this, true)
        ff.textView267.setText(titleId)
        ff.textView274.setOnClickListener(DebouncedClickListener {
            commitValue()
        })
        if (items.size > 1) {
            // Starts from the lock state last chosen in any instance; each click flips it and
            // saves it back to lockPreference.
            setLock(lockPreference)
            ff.imageView85.setOnClickListener(DebouncedClickListener {
                setLock(!isLocked)
                it.isSelected = (isLocked)
                lockPreference = isLocked
            })
        } else {
            // With one value there is nothing to shift together, so the lock button is hidden.
            ff.imageView85.isVisible = false
        }
        ff.item0.setName(items[0].label)
        ff.item0.setUnit(items[0].unit)
        ff.item0.maxValue = items[0].maxValue
        ff.item0.minValue = items[0].minValue
        ff.item0.setValue(items[0].value)
        ff.item0.step = items[0].step
        ff.item0.onChangeListener = (object : ValueChangeListener {
            override fun onDragStart() {
                onValueChange.onBegin()
            }

            // Unlocked, all current slider values are sent. Locked, the difference is measured
            // against the provider's value, not the slider's previous one: with last values [10,
            // 20], dragging item0 to 15 gives diff 5 and sends [15, 25], each clamped to its
            // item's min and max.
            override fun onValueChanged(item: Float) {
                if (!isLocked) {
                    onValueChange.setValue(currentValue)
                } else {
                    val lastValue = onValueChange.getValue()
                    val diff = item - lastValue[0]
                    val v = clampDiff(lastValue, diff)
                    onValueChange.setValue(v)
                }
            }

            override fun onDragEnd(finalValue: Float) {
                onValueChange.end()
            }
        })
        if (items.size >= 2) {
            ff.item1.setName(items[1].label)
            ff.item1.setUnit(items[1].unit)
            ff.item1.maxValue = items[1].maxValue
            ff.item1.minValue = items[1].minValue
            ff.item1.setValue(items[1].value)
            ff.item1.step = items[1].step
            ff.item1.onChangeListener = (object : ValueChangeListener {
                override fun onDragStart() {
                    onValueChange.onBegin()
                }

                // Same as item0, but the locked difference is measured against index 1.
                override fun onValueChanged(item: Float) {
                    if (!isLocked) {
                        onValueChange.setValue(currentValue)
                    } else {
                        val lastValue = onValueChange.getValue()
                        val diff = item - lastValue[1]
                        val v = clampDiff(lastValue, diff)
                        onValueChange.setValue(v)
                    }
                }

                override fun onDragEnd(finalValue: Float) {
                    onValueChange.end()
                }
            })
            if (items.size >= 3) {
                ff.item2.setName(items[2].label)
                ff.item2.setUnit(items[2].unit)
                ff.item2.maxValue = items[2].maxValue
                ff.item2.minValue = items[2].minValue
                ff.item2.setValue(items[2].value)
                ff.item2.step = items[2].step
                ff.item2.onChangeListener = (object : ValueChangeListener {
                    override fun onDragStart() {
                        onValueChange.onBegin()
                    }

                    // Same as item0, but the locked difference is measured against index 2.
                    override fun onValueChanged(item: Float) {
                        if (!isLocked) {
                            onValueChange.setValue(currentValue)
                        } else {
                            val lastValue = onValueChange.getValue()
                            val diff = item - lastValue[2]
                            val v = clampDiff(lastValue, diff)
                            onValueChange.setValue(v)
                        }
                    }

                    override fun onDragEnd(finalValue: Float) {
                        onValueChange.end()
                    }
                })
            } else {
                // Two items: the third row is hidden.
                ff.group3.isVisible = false
            }
        } else {
            // One item: both extra rows are hidden.
            ff.group2.isVisible = false
            ff.group3.isVisible = false
        }
        // The close button hides workspace.settings rather than this view itself.
        ff.imageView76.setOnClickListener {
            workspace.settings.hide()
        }
        // The rows are reloaded from the ValueEditor, not from newValue, so T is never read here;
        // only indices that have an item are touched.
        val disposable = valueObserver.a { oldValue, newValue ->
            val values = onValueChange.getValue()
            ff.item0.setValue(values[0])
            if (items.size >= 2) {
                ff.item1.setValue(values[1])
            }
            if (items.size >= 3) {
                ff.item2.setValue(values[2])
            }
        }
        // Disposing when the popup is popped stops the observer from updating a removed view.
        this.addOnpopCallback {
            disposable.dispose()
        }
    }

    /**
     * Returns one entry per item, in item order, read from the rows; this is what unlocked drags
     * send.
     */
    val currentValue: FloatArray
        get() {
            if (items.size == 1) {
                return floatArrayOf(
                    ff.item0.getValue()
                )
            } else if (items.size == 2) {
                return floatArrayOf(
                    ff.item0.getValue(),
                    ff.item1.getValue()
                )
            } else if (items.size == 3) {
                return floatArrayOf(
                    ff.item0.getValue(),
                    ff.item1.getValue(),
                    ff.item2.getValue()
                )
            } else {
                throw IllegalStateException("unsupport edit out of 3,current:" + items.size)
            }
        }

    val isLocked: Boolean
        get() = ff.imageView85.isSelected


    fun setLock(value: Boolean) {
        ff.imageView85.isSelected = value
    }

    /**
     * Adds the same diff to every entry and clamps each into its own item's range. Example: v
     * [0.9, 0.5], diff 0.3 and ranges 0..1 give [1.0, 0.8], so one value stops at its limit while
     * the other still moves.
     */
    fun clampDiff(v: FloatArray, diff: Float): FloatArray {
        val nv = FloatArray(v.size)
        for (i in nv.indices) {
            nv[i] = AppUtils.clampFloat(v[i] + diff, items[i].minValue, items[i].maxValue)
        }
        return nv
    }

    /**
     * Reads only as many indices as there are items; setActive and commitValue both end here.
     */
    fun syncFromProvider() {
        val values = onValueChange.getValue()
        ff.item0.setValue(values[0])
        if (items.size >= 2) {
            ff.item1.setValue(values[1])
        }
        if (items.size >= 3) {
            ff.item2.setValue(values[2])
        }
    }

    /**
     * Writes every item's defaultValue as one begin/set/end edit. The edit is skipped only when
     * all rows already equal their defaults exactly. Afterwards the rows are reloaded from the
     * provider, so they show its values, not the ones just written.
     */
    fun commitValue() {
        if (items.size == 1) {
            if (ff.item0.getValue() == items[0].defaultValue) {
                return
            }
            onValueChange.onBegin()
            onValueChange.setValue(floatArrayOf(items[0].defaultValue))
            onValueChange.end()
        } else if (items.size == 2) {
            if (ff.item0.getValue() == items[0].defaultValue
                && ff.item1.getValue() == items[1].defaultValue
            ) {
                return
            }
            onValueChange.onBegin()
            onValueChange.setValue(floatArrayOf(items[0].defaultValue, items[1].defaultValue))
            onValueChange.end()
        } else if (items.size == 3) {
            if (ff.item0.getValue() == items[0].defaultValue
                && ff.item1.getValue() == items[1].defaultValue
                && ff.item2.getValue() == items[2].defaultValue
            ) {
                return
            }
            onValueChange.onBegin()
            onValueChange.setValue(
                floatArrayOf(
                    items[0].defaultValue, items[1].defaultValue,
                    items[2].defaultValue
                )
            )
            onValueChange.end()
        }
        syncFromProvider()
    }

    /**
     * Each activation reloads the rows, so values changed elsewhere while the popup was hidden are
     * shown.
     */
    override fun setActive(initAdd: Boolean) {
        syncFromProvider()
    }

    /**
     * Shared by all instances, so the lock choice carries over to the next editor that is opened.
     */
    companion object {
        @JvmField
        var lockPreference: Boolean = false
    }
}
