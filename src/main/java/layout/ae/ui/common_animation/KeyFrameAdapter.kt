/*
 * Shows one row per animated property name, each row a KeyFrameItemView that draws that property's
 * keyframes as markers on a ruler. Callers turn an AnimatableValue into entries with
 * bindKeyFrames, which calls createEntry for each keyframe and then setKeyFrames; entries are
 * stored per row index in keyFramesByRow. onBindViewHolder sizes each row, fills its view with the
 * row's entries and passes drag, select and release events to OnKeyFrameChangeListener along with
 * the row's name. Highlighting uses one selectedKeyframe shared by all rows. setNames must be
 * called whenever the name list changes, so that row-keyed entries follow their names.
 */
package layout.ae.ui.common_animation

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.animation.animatable.AnimatableValue
import com.airbnb.lottie.value.Keyframe
import app.lottie.Timeline
import layout.ae.ui.view.KeyFrameItemView
import app.util2.AppUtils

class KeyFrameAdapter(
    private val context: Context,
    private val editorProvider: Timeline,
    private val rateConverter: RateConverter,
    list: List<String>,
    private var viewWidth: Int,
    var rulerPaddingLeft: Int,
    var rulerPaddingRight: Int
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Returned as the view type for every position, so all rows share a single view type.
     */
    private var selectedPosition = 0
    /**
     * Compared by reference (===) with each entry's keyframe during binding. It is set by
     * confirmSelection and setSelectedKeyframe, and cleared by clearSelection and by an
     * out-of-range confirmSelection.
     */
    private var selectedKeyframe: Keyframe<*>? = null
    private var keyFrameChangeListener: OnKeyFrameChangeListener? = null
    var selectedRow = -1
    private val names: MutableList<String> = ArrayList()
    /**
     * Keys are row indices into names, not names, so setNames moves each entry to the new row
     * of its name when it reorders or resizes the list.
     */
    private val keyFramesByRow: HashMap<Int?, MutableList<KeyFrameEntry<*>>?> = HashMap()

    init {
        names.addAll(list)
    }

    override fun getItemCount() = names.size
    override fun getItemViewType(position: Int) = selectedPosition

    /**
     * Empties the row's list in place rather than removing its key, so the row keeps an empty
     * list. It rebinds only when something was removed; unknown names are ignored.
     */
    fun clearValues(name: String) {
        val index = names.indexOf(name)
        if (index >= 0) {
            val hasValKeys = keyFramesByRow[index]
            if (hasValKeys != null && hasValKeys.size > 0) {
                hasValKeys.clear()
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Drops the shared selection only when the named row has an entry list, then rebinds just that
     * row.
     */
    fun clearSelection(name: String?) {
        val index = names.indexOf(name)
        if (index >= 0) {
            val hasValKeys = keyFramesByRow[index]
            if (hasValKeys != null) {
                selectedKeyframe = null
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The base value is the keyframe start time, mapped to frame time by the Timeline and then
     * through convertEditTime.
     */
    fun <T> createEntry(keyframe: Keyframe<*>, animatableValue: AnimatableValue<T, *>): KeyFrameEntry<*> {
        val start = editorProvider.toFrameTime(keyframe.getStartTime().toDouble())
        val rel = rateConverter.convertEditTime(start)
        return KeyFrameEntry<T>(keyframe, animatableValue, rel)
    }

    /**
     * Exposes the live map, not a copy; changes made through it send no notify calls.
     */
    val keyFrameMap: HashMap<Int?, MutableList<KeyFrameEntry<*>>?>
        get() = keyFramesByRow

    fun getRateConverter() = rateConverter

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is KeyFrameViewHolder) {
            // The row is 50dp high, and the keyframe view is 35dp high and centred in it. The
            // marker pixel range runs from the left padding to viewWidth minus the right padding;
            // for example, width 1000 with paddings 40 and 60 gives 40..940.
            holder.itemView.layoutParams =
                RelativeLayout.LayoutParams(viewWidth, AppUtils.dpToPxWithContext(50, context))
            val p1 = RelativeLayout.LayoutParams(viewWidth, AppUtils.dpToPxWithContext(35, context))
            p1.addRule(RelativeLayout.CENTER_VERTICAL)
            holder.getKeyFrameView()!!.layoutParams = p1
            holder.getKeyFrameView()!!.setmViewWidth(viewWidth)
            holder.getKeyFrameView()!!.setRulerViewPadding(rulerPaddingLeft.toFloat(), rulerPaddingRight.toFloat())
            holder.getKeyFrameView()!!.setmPixelRangeMin(rulerPaddingLeft.toFloat())
            holder.getKeyFrameView()!!.setmPixelRangeMax(
                (viewWidth - rulerPaddingRight).toFloat()
            )
            val p2 = RelativeLayout.LayoutParams(viewWidth, AppUtils.dpToPxWithContext(1, context))
            p2.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            holder.getDividerView()!!.layoutParams = p2
            // The callbacks below capture this same list object. setKeyFrames refills it in place,
            // so their index lookups see the current entries.
            val hasValKeys = keyFramesByRow[position]
            if (hasValKeys != null) {
                // Clearing first stops a recycled view from keeping markers from the row it showed
                // before.
                holder.getKeyFrameView()!!.clearItems()
                for (onKeyFrame in hasValKeys) {
                    holder.getKeyFrameView()!!.addItem(
                        onKeyFrame,
                        selectedKeyframe === onKeyFrame.getKeyframe()
                    )
                }
                holder.getKeyFrameView()!!.invalidate()
            } else {
                holder.getKeyFrameView()!!.clearItems()
            }
            holder.getKeyFrameView()!!.setOnRhombusChangeListener(object :
                KeyFrameItemView.OnRhombusChangeListener {
                override fun onItemClicked(view: KeyFrameItemView) {}
                // The reported value is newVal / 100, rounded to float precision; for example,
                // 250.0 becomes 2.5. The entry's stored base value is not changed here. The name
                // comes from the current adapter position, and the entry from the list captured at
                // bind time.
                override fun onItemMoved(index: Int, newVal: Double) {
                    if (keyFrameChangeListener != null) {
                        val adapterPosition = holder.adapterPosition
                        if (adapterPosition in 0..<names.size) {
                            val name = names[adapterPosition]
                            val hasValKey = hasValKeys!![index]
                            keyFrameChangeListener!!.onValueChanged(
                                name,
                                hasValKey,
                                (newVal / 100.0f).toFloat().toDouble()
                            )
                        }
                    }
                }

                // The list is read fresh for the current adapter position. A valid index becomes
                // the shared selection and the listener decides the result. An invalid index
                // clears the selection and returns false. With no listener or a stale position,
                // select is returned unchanged.
                override fun confirmSelection(index: Int, select: Boolean): Boolean {
                    if (keyFrameChangeListener != null) {
                        val adapterPosition = holder.adapterPosition
                        if (adapterPosition in 0..<names.size) {
                            val name = names[adapterPosition]
                            val hasValKeys = keyFrameMap[adapterPosition]
                            if (hasValKeys!!.size > index && index >= 0) {
                                val hasValKey = hasValKeys[index]
                                selectedKeyframe = hasValKey.getKeyframe()
                                return keyFrameChangeListener!!.onSelect(name, hasValKey, select)
                            } else {
                                selectedKeyframe = null
                                return false
                            }
                        }
                    }
                    return select
                }

                // This uses the bind-time position rather than adapterPosition. The old value is
                // read before the base value is overwritten with newVal / 100 (250 becomes 2.5),
                // so the listener receives both the previous value and the updated entry. Nothing
                // is stored when no listener is set.
                override fun onItemReleased(index: Int, newVal: Double) {
                    if (keyFrameChangeListener != null) {
                        if (position in 0..<names.size) {
                            val name = names[position]
                            val hasValKey = hasValKeys!![index]
                            val oldVal = hasValKey.getBaseValue()
                            hasValKey.setBaseValue(newVal / 100f)
                            keyFrameChangeListener!!.onValueEdited(name, oldVal.toFloat(), hasValKey)
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds each row in code. The divider is added after the keyframe view, so it draws on top.
     * Sizes are applied at bind time, not here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootLayout = RelativeLayout(context)
        val keyFrameView = KeyFrameItemView(context)
        val dividerView = View(context)
        dividerView.setBackgroundColor(Color.GRAY)
        rootLayout.addView(keyFrameView)
        rootLayout.addView(dividerView)
        val holder = KeyFrameViewHolder(rootLayout)
        holder.setKeyFrameView(keyFrameView)
        holder.setDividerView(dividerView)
        return holder
    }

    /**
     * Rebinds every row so that each one picks up the new width and pixel range.
     */
    fun setViewWidth(w: Int) {
        viewWidth = w
        notifyDataSetChanged()
    }

    /**
     * Lists that are equal element by element (TextUtils.equals) cause no change and no notify. On
     * a change, entry lists are remapped through their names. Example: with names [a, b] and
     * entries at row 1 (b), the new list [b, c] moves b's list to row 0 and drops a's list. With
     * duplicate names, one of the lists is kept, and every new row with that name shares it.
     */
    fun setNames(tmp: List<String>) {
        var modified = false
        if (names.size == tmp.size) {
            val len = names.size
            for (i in 0..<len) {
                if (!TextUtils.equals(names[i], tmp[i])) {
                    modified = true
                    break
                }
            }
        } else {
            modified = true
        }
        if (modified) {
            val byName = HashMap<String, MutableList<KeyFrameEntry<*>>?>()
            for ((row, entries) in keyFramesByRow) {
                if (row != null && row in 0..<names.size) byName[names[row]] = entries
            }
            keyFramesByRow.clear()
            names.clear()
            names.addAll(tmp)
            for (i in names.indices) {
                val entries = byName[names[i]]
                if (entries != null) keyFramesByRow[i] = entries
            }
            notifyDataSetChanged()
        }
    }

    /**
     * On first use, an empty list is created for the row even if no entries arrive; this case
     * sends no notify. Entries count as changed when the size differs or when any keyframe
     * reference or base value differs. Contents are replaced in place, so callbacks bound earlier
     * keep working on the same list object. Unknown names are ignored.
     */
    fun setKeyFrames(name: String, hasValKeys: List<KeyFrameEntry<*>>) {
        val index = names.indexOf(name)
        if (index >= 0) {
            var keyFrames = keyFramesByRow[index]
            if (keyFrames == null) {
                keyFrames = ArrayList()
                keyFramesByRow[index] = keyFrames
            }
            var modified = false
            if (keyFrames.size == hasValKeys.size) {
                val size = hasValKeys.size
                for (i in 0..<size) {
                    val oldKey = keyFrames[i]
                    val newKey = hasValKeys[i]
                    if (oldKey.getKeyframe() !== newKey.getKeyframe() || oldKey.getBaseValue() != newKey.getBaseValue()) {
                        modified = true
                        break
                    }
                }
            } else {
                modified = true
            }
            if (modified) {
                keyFrames.clear()
                keyFrames.addAll(hasValKeys)
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Produces one entry per keyframe, in the animatable value's keyframe order.
     */
    fun <T> bindKeyFrames(name: String, animatableValue: AnimatableValue<T, *>) {
        val keyFrames =
            animatableValue.keyframes
        val hasValKeys = ArrayList<KeyFrameEntry<*>>()
        for (keyframe in keyFrames) {
            val hasValKey = createEntry<T>(keyframe, animatableValue)
            hasValKeys.add(hasValKey)
        }
        setKeyFrames(name, hasValKeys)
    }

    fun setKeyFrameChangeListener(listener: OnKeyFrameChangeListener?) {
        this.keyFrameChangeListener = listener
    }

    /**
     * Sends no notify call, so the highlight changes only when rows are next rebound.
     */
    fun setSelectedKeyframe(k: Keyframe<*>?) {
        selectedKeyframe = k
    }

    /**
     * Updates width and paddings together, then rebinds all rows once.
     */
    fun updateLayout(w: Int, leftPadding: Int, rightPadding: Int) {
        viewWidth = w
        rulerPaddingRight = rightPadding
        rulerPaddingLeft = leftPadding
        notifyDataSetChanged()
    }

    /**
     * convertEditTime maps frame time to an entry's base value. convertRate maps a base value to
     * the scaled value that entries report to the view.
     */
    interface RateConverter {
        fun convertRate(rate: Double): Double
        fun convertEditTime(editTime: Double): Double
    }

    interface OnKeyFrameChangeListener {
        fun onValueChanged(name: String?, hasValKey: KeyFrameItemView.KeyframeHolder, newVal: Double)
        fun onValueEdited(name: String?, oldVal: Float, hasValKey: KeyFrameItemView.KeyframeHolder)
        fun onSelect(name: String?, hasValKey: KeyFrameItemView.KeyframeHolder, select: Boolean): Boolean
    }

    /**
     * Declared inner so that entries can use the adapter's rateConverter. getValue and
     * getBaseValue return the same field, and getScaledValue and valueToPixel both go through
     * convertRate.
     */
    inner class KeyFrameEntry<T>(
        private val keyframe: Keyframe<*>,
        private val animatableValue: AnimatableValue<T, *>,
        private var baseValue: Double
    ) : KeyFrameItemView.KeyframeHolder {
        override fun getKeyframe() = keyframe
        override fun getValue() = baseValue
        override fun getAnimatableValue() = animatableValue
        override fun getScaledValue() = rateConverter.convertRate(baseValue)
        fun getBaseValue() = baseValue
        fun setBaseValue(baseValue: Double) {
            this.baseValue = baseValue
        }

        override fun valueToPixel(value: Double) = rateConverter.convertRate(value)
    }

    /**
     * Both views are set right after construction in onCreateViewHolder. onBindViewHolder
     * dereferences them with !!, so they must be set before any bind.
     */
    class KeyFrameViewHolder(itemView: View) : ViewHolder(itemView) {
        private var keyFrameView: KeyFrameItemView? = null
        private var dividerView: View? = null
        fun getKeyFrameView() = keyFrameView
        fun getDividerView() = dividerView
        fun setKeyFrameView(keyFrameView: KeyFrameItemView?) {
            this.keyFrameView = keyFrameView
        }

        fun setDividerView(dividerView: View?) {
            this.dividerView = dividerView
        }
    }
}
