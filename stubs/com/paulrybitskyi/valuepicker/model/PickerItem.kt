// Stand-in for ValuePicker's PickerItem (com.paulrybitskyi.valuepicker.model): the library is not
// served by Maven Central.
package com.paulrybitskyi.valuepicker.model

data class PickerItem(
    override val id: Int,
    override val title: String,
    override val payload: Any? = null
) : Item
