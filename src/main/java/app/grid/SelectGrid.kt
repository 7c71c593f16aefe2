/*
 * Drives a RecyclerView grid of selectable items in single or multiple choice mode.
 * initWithFixWidth must run first to install the auto-fitting layout manager, the spacing and the
 * adapter. setItems fills the shared items list, and the adapter binds each row from that list. A
 * click goes through toggleItem, which resets other selected items in single mode and lets the
 * clicked item react. It then reports the selected items to the callback set with
 * setOnDataChanged.
 */
package app.grid

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.util2.AppUtils
import app.util2.ListUtils
import app.callback.ActionCallback
import com.zhy.adapter.recyclerview.CommonAdapter
import layout.common.grid.GridAutofitLayoutManager

/**
 * 网格多选
 */
open class SelectGrid<T : SelectableItem>(val context: Context, private val recyclerView: RecyclerView,
                                     val layoutId: Int, private val singleChoose: Boolean) {
    /**
     * The list is changed in place and never replaced, because the adapter is built around it and
     * convert indexes into it.
     */
    val items = ArrayList<T>()

    /**
     * Declared after items so that the list is already initialized when it is passed to the
     * adapter's constructor.
     */
    private val adapter = GridAdapter()

    /**
     * Passing an empty list to selectItems deselects every selected item and notifies only those
     * rows.
     */
    fun clearSelection() {
        selectItems(ListUtils.emptyList())
    }

    /**
     * @param fixWidth 网格单个宽度
     * @param orientation 网格的方向
     */
    open fun initWithFixWidth(fixWidth: Int, orientation: Int = GridLayoutManager.VERTICAL) {
        // The same density-scaled 4 is used for the column spacing and for both decoration
        // arguments.
        val space = AppUtils.scaleByDensity(4)
        val layoutManager = GridAutofitLayoutManager(context, fixWidth, orientation, false)
        layoutManager.setColumnSpacing(space)
        recyclerView.layoutManager = layoutManager
        // addItemDecoration appends, so a second call to this method would stack another spacing
        // decoration.
        recyclerView.addItemDecoration(SpacingDecoration(space, space))
        recyclerView.adapter = adapter
    }

    fun setOnDataChanged(callback: ActionCallback<List<T>>?) {
        this.dataCallback = callback
    }

    /**
     * Optional, and when it is null, clicks still change the selection but nothing is reported.
     */
    private var dataCallback: ActionCallback<List<T>>? = null

    /**
     * @param data 点击的事件携带的数据,可以取到所有相关信息
     */
    private fun toggleItem(data: T, view: View) {
        // Action 1 means the item was unselected before the click and 2 means it was selected, and
        // onItemClick decides what each means.
        var action = 1
        if (data.isSelected2()) action = 2

        // In single mode, every other selected item is reset before the clicked item handles the
        // click.
        if (singleChoose) {
            items.forEach {
                if (it != data && it.isSelected2()) it.onReset()
            }
        }
        data.onItemClick(view,action)

        // Rebuilt after the click, so the callback receives the current selection in grid order,
        // and the list may be empty.
        val list = arrayListOf<T>()
        items.forEach {
            if (it.isSelected2()) list.add(it)
        }
       dataCallback?.doAction(list)
    }

    fun setItems(dataItems: List<T>) {
        // Equal sizes with pairwise-equal items mean nothing changed, so the method returns
        // without a refresh. For example, replacing [a,b] with [a,b] returns early, while [a,c] or
        // [a] clears and reloads.
        if (this.items.size == dataItems.size) {
            var different = false
            for (i in dataItems.indices) {
                if (this.items[i] != dataItems[i]) {
                    different = true
                    break
                }
            }

            if (!different) {
                return
            }
        }
        // addAll copies the elements, so later changes to the caller's list do not reach the grid.
        this.items.clear()
        items.addAll(dataItems)
        adapter.notifyDataSetChanged()
    }

    fun selectItems(dis: List<T>) {
        // Every item in dis is set selected and its row is notified even if it was already
        // selected, while other rows are notified only if they were selected before.
        var index = 0
        items.forEach {
            if (dis.contains(it)) {
                it.setSelected2(true)
                adapter.notifyItemChanged(index)
            } else if (it.isSelected2()) {
                it.setSelected2(false)
                adapter.notifyItemChanged(index)
            }
            index++
        }
    }

    /**
     * 已经存在时,刷新某一个itemData
     */
    fun refreshItem(di: T) {
        // indexOf uses equals. A found item is redrawn only if it is selectable, and an item not
        // in the list triggers a full refresh.
        val index = items.indexOf(di)
        if (index >= 0) {
            if (di.isSelectable()) {
                adapter.notifyItemChanged(index)
            }
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    inner class GridAdapter : CommonAdapter<T>(context, layoutId, items) {
        override fun convert(holder: CommonViewHolder?, t: T, position: Int) {
            // Null holders and out-of-range positions are skipped. The listener is set again on
            // every bind, so it captures the item now at this position.
            if (holder != null && position >= 0 && position < items.size) {
                val di = items[position]
                holder.rootView.setOnClickListener {
                    toggleItem(di,it)
                }
                di.onBind(holder.rootView)
            }
        }
    }

}
