// Stand-in for ValuePicker's Item (com.paulrybitskyi.valuepicker.model), under the obfuscated
// package and name (e9.c_2) that the caller uses: the library is not served by Maven Central.
package e9

interface c_2 {
    val id: Int
    val title: String
    val payload: Any?
}
