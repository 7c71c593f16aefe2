/*
 * Connects a RecyclerView to a list of Item objects. The init block installs a
 * LinearLayoutManager, a spacing decoration and the inner Adapter. For each row, convert calls
 * bindView, then onItemBound, then attaches a click listener that goes to bindItem. Callers change
 * the data through setItems, notifyChanged or refreshItem, and each of these notifies the adapter.
 */
package app.select

import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zhy.adapter.recyclerview.CommonAdapter
import app.recycler2.CommonViewHolder
import app.util2.AppUtils

/**
 * 无需手动设置回调，内部自动为每个item设置点击回调
 * 扩展参数若有需要，直接从Item获取数据内容扩展即可
 */
@SuppressLint("WrongConstant")
open class ItemBinder<T : Item>(
    val layout: Int,
    val context: Context,
    val dataItems: List<T>,
    recyclerView: RecyclerView,
    orientation: Int = RecyclerView.HORIZONTAL,
    hspace: Int = (20 * AppUtils.getDensity()).toInt(),
    vspace: Int = (10 * AppUtils.getDensity()).toInt(),
) {
    val adapter: Adapter

    init {
        val layoutManager = LinearLayoutManager(context, orientation, false)
        recyclerView.layoutManager = layoutManager

        // With no item animator, notifyItemChanged and notifyDataSetChanged redraw rows without
        // change animations.
        recyclerView.itemAnimator = null
        adapter = Adapter()
        recyclerView.adapter = adapter
        // Only one spacing applies: hspace for horizontal lists and vspace otherwise, with 0 on
        // the other axis.
        if (orientation == RecyclerView.HORIZONTAL)
            recyclerView.addItemDecoration(SpacingDecoration(hspace, 0))
        else
            recyclerView.addItemDecoration(SpacingDecoration(0, vspace))
    }

    inner class Adapter : CommonAdapter<T>(context, layout, dataItems) {
        override fun convert(holder: CommonViewHolder?, t: T?, position: Int) {
            // The item is read from dataItems by position rather than from t, and a position
            // outside the list binds nothing.
            if (position >= 0 && position < dataItems.size) {
                dataItems[position].let { di ->
                    di.bindView(holder!!)
                    // This runs after bindView, so a subclass sees the item's own binding already
                    // done.
                    onItemBound(di, holder, position)
                    if (di.clickable) {
                        val hd = holder.rootView
                        // The listener captures di and position as they were at bind time.
                        hd.setOnClickListener {
                            bindItem(di, holder, position)
                        }
                    } else {
                        // Holders are recycled, so without this a non-clickable row could keep the
                        // listener of an item bound earlier.
                        holder.rootView.setOnClickListener(null)
                    }
                }
            }
        }
    }

    // 可被继承扩展，以便进行手动设置回调绑定事件
    open fun bindItem(di: T, holder: CommonViewHolder, position: Int) {
        di.onBind(holder)
    }

    open fun onItemBound(di: T,holder: CommonViewHolder, position: Int){
    }

    fun notifyChanged() {
        adapter.notifyDataSetChanged()
    }

    fun setItems(items:List<T>) {
        // This is an equals comparison, so an equal list or the same instance only triggers a
        // refresh. Clearing the same instance would empty it before addAll.
        if(items == this.dataItems){
            adapter.notifyDataSetChanged()
        }else {
            (this.dataItems as MutableList<T>).clear()
            (this.dataItems).addAll(items)
            adapter.notifyDataSetChanged()
        }
    }

    // 刷新指定的item
    fun refreshItem(di: T) {
        // indexOf matches by equals and takes the first hit. A missing item gives -1, and nothing
        // is refreshed.
        val pos = dataItems.indexOf(di)
        if (pos >= 0)
            adapter.notifyItemChanged(pos)
    }
}
