// Stand-in for ValuePicker's Orientation (com.paulrybitskyi.valuepicker.model): the library is
// not served by Maven Central.
package com.paulrybitskyi.valuepicker.model

enum class Orientation {
    VERTICAL,
    HORIZONTAL
}
