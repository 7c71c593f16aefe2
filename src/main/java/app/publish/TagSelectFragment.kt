/*
 * Shows a grid of selectable text tags, each built from a label and value pair, and reports the
 * chosen pairs through selectAction. setItems fills the backing list, restoreSelection re-marks
 * pairs as selected, and onCreateView builds the adapter over that same list, so data set before
 * the view exists appears once it is created. Each selection change from the adapter calls
 * emitSelection, which reports either the first chosen entry or every selected item.
 */
package app.publish

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.grid.TextSelectableItem
import app.grid.TextSelectionAdapter
import app.ui.binding.TextResourceListBinding
import app.util2.AppUtils
import app.util2.ListUtils
import app.callback.ActionCallback

//标签选择用的fragment
class TagSelectFragment(private val singleSelect: Boolean, val selectAction: ActionCallback<MutableList<Pair<String,Any>>> ) : Fragment() {
    // 使用可空类型来表示 recyclerAdapter
    private var recyclerAdapter: TextSelectionAdapter? = null

    // items 初始化为空列表，但数据来自外部
    val items = ArrayList<TextSelectableItem>()

    // 设置 RecyclerView
    private fun setupRecycler(binding: TextResourceListBinding) {
        // 上下文必须存在
        val context: Context = getContext()!!
        // A new adapter is made each time the view is created; each cell's width is 64 scaled by
        // screen density.
        recyclerAdapter = TextSelectionAdapter(context, binding.gridview, false)
        // 使用可空类型时，确保安全调用，避免空引用
        recyclerAdapter?.let { adapter ->
            adapter.initWithFixWidth(AppUtils.scaleByDensity(64))
            adapter.setOnDataChanged { selectedItems ->
                emitSelection(selectedItems!!.toMutableList())
            }
            adapter.setItems(items)
        }
    }

    fun emitSelection(dis: MutableList<TextSelectableItem>) {
        // In single mode only the first entry passed in is reported, and an empty change reports
        // nothing at all.
        if (singleSelect) {
            if (dis.size > 0) {
                selectAction.doAction(ListUtils.listOf(dis[0].getTag() as Pair<String, Any>))
            }
            return
        }

        // In multi mode the passed list is ignored and the selection is rebuilt from items, so an
        // empty list is still reported when nothing is selected.
        val selected = items
            .filter { it.isSelected2() }
            .map { it.getTag() as Pair<String, Any> }
            .toMutableList()
        selectAction.doAction(selected)
    }

    fun restoreSelection(values: List<Pair<String, Any>>) {
        // An item matches when both its label and its value equal one of the given pairs; flags
        // are set even while no adapter exists, and the adapter is told only once the view has
        // been created.
        val restored = items.filter { item ->
            val tag = item.getTag() as Pair<String, Any>
            values.any { pair -> pair.first == tag.first && pair.second == tag.second }
        }.onEach { it.setSelected2(true) }
        recyclerAdapter?.selectItems(restored)
    }

    // 外部设置数据并更新 Adapter
    fun setItems(values: List<Pair<String, Any>>) {
        // Replacing the items drops any earlier selection flags, so restoreSelection must run
        // after setItems. Each pair is stored as its item's tag, which the casts in emitSelection
        // and restoreSelection rely on.
        items.clear()
        for (value in values) {
            val item = TextSelectableItem(true, value.first).apply {
                setTag(value)
            }
            items.add(item)
        }
        recyclerAdapter?.setItems(items)
    }

    // 视图创建
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 使用 ViewBinding 来代替部分findViewById
        val binding = TextResourceListBinding.inflate(inflater, container, false)
        setupRecycler(binding)
        return binding.root
    }
}
