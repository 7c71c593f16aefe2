/*
 * Holds one UI name, readable as a compile-time constant or a property.
 */
package app.editor.valueop

object UnitCheckUiConfig {
    val name: String
        get() = unitCheckUiName

    const val unitCheckUiName = "UnitCheckUI"
}
