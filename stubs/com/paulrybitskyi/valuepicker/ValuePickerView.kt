// Stand-in for ValuePickerView (com.paulrybitskyi.valuepicker): the library is not served by Maven
// Central. A vertical list of item titles that snaps to the middle row; the row that settles there
// is the selected item and is reported to the listener. With infinite scroll the items repeat.
package com.paulrybitskyi.valuepicker

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.paulrybitskyi.valuepicker.model.Item

class ValuePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val snapHelper = LinearSnapHelper()
    private val rowHeight = (40 * resources.displayMetrics.density).toInt()
    private var onItemSelectedListener: ((Item) -> Unit)? = null
    private var selectedPosition = NO_POSITION

    var items: List<Item> = emptyList()
        set(value) {
            field = value
            adapter?.notifyDataSetChanged()
        }

    var isInfiniteScrollEnabled: Boolean = false
        set(value) {
            field = value
            adapter?.notifyDataSetChanged()
        }

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = ItemAdapter()
        snapHelper.attachToRecyclerView(this)
        clipToPadding = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // room above and below, so the first and the last row can reach the middle
        val pad = ((h - rowHeight) / 2).coerceAtLeast(0)
        setPadding(paddingLeft, pad, paddingRight, pad)
    }

    fun setSelectedItem(item: Item) {
        val index = items.indexOf(item)
        if (index < 0) return
        val position = if (isInfiniteScrollEnabled) middleStart() + index else index
        selectedPosition = position
        scrollToPosition(position)
    }

    fun setOnItemSelectedListener(listener: (Item) -> Unit) {
        onItemSelectedListener = listener
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        val snapView = snapHelper.findSnapView(layoutManager) ?: return
        val position = getChildAdapterPosition(snapView)
        if (position == NO_POSITION || position == selectedPosition || items.isEmpty()) return
        selectedPosition = position
        onItemSelectedListener?.invoke(items[position % items.size])
    }

    private fun middleStart(): Int {
        val half = Int.MAX_VALUE / 2
        return half - half % items.size.coerceAtLeast(1)
    }

    private inner class ItemAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int =
            if (isInfiniteScrollEnabled && items.isNotEmpty()) Int.MAX_VALUE else items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val text = TextView(parent.context)
            text.gravity = Gravity.CENTER
            text.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)
            return object : ViewHolder(text) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position % items.size].title
        }
    }
}
