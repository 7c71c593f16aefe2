/*
 * Shows a centered dialog with a picker that lists the given strings and preselects selectedKey
 * when it is present. The title of each item the picker reports as selected is passed to onFinish.
 */
package app.picker

import android.content.Context
import android.view.Gravity
import app.callback.ActionCallback
import app.dialog.DialogBuilder
import com.elrirel.R
import com.paulrybitskyi.valuepicker.ValuePickerView
import com.paulrybitskyi.valuepicker.model.Item
import com.paulrybitskyi.valuepicker.model.PickerItem

object ValueSelectorDialog {
    fun show(
            context: Context,
            titleId: Int,
            selectedKey: String?,
            datas: List<String>,
            onFinish: ActionCallback<String>,
            infinite_scroll: Boolean = false
    ) {
        val db = DialogBuilder.newInstance(context, R.layout.string_value_selector_dialog)
        db.setGravity(Gravity.CENTER).setWidthRatio(0.8).setDimAmount(0.5f).setAnimation("right")
            .setCloseViews(R.id.imageView75).setText(R.id.textView266, titleId)

        val pickerItems = ArrayList<PickerItem>()
        var index = 0
        var selectedItem: PickerItem? = null

        // Ids follow list order from 0. If selectedKey occurs more than once, the last match wins;
        // a null or absent key leaves nothing preselected.
        for (item in datas) {
            val pickerItem = PickerItem(index++, item, null)
            pickerItems.add(pickerItem)
            if (item == selectedKey) {
                selectedItem = pickerItem
            }
        }

        val valuePickerView = db.getView(R.id.valuePickerView) as ValuePickerView
        valuePickerView.items = pickerItems
        valuePickerView.isInfiniteScrollEnabled = infinite_scroll

        if (selectedItem != null) {
            valuePickerView.setSelectedItem(selectedItem)
        }

        // 设置监听器调用回调函数
        valuePickerView.setOnItemSelectedListener { event -> notifySelected(onFinish, event) }

        db.show()
    }

    private fun notifySelected(listener: ActionCallback<String>, event: Item) {
        listener.doAction(event.title)
    }
}
