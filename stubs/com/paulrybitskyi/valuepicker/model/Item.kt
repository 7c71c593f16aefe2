// Stand-in for ValuePicker's Item (com.paulrybitskyi.valuepicker.model): the library is not
// served by Maven Central.
package com.paulrybitskyi.valuepicker.model

interface Item {
    val id: Int
    val title: String
    val payload: Any?
}
