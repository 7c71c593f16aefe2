// Stand-in for ValuePicker's PickerItem (com.paulrybitskyi.valuepicker.model), under the
// obfuscated package and name (e9.e_2) that the caller uses: the library is not served by Maven
// Central.
package e9

data class e_2(
    override val id: Int,
    override val title: String,
    override val payload: Any? = null
) : c_2
