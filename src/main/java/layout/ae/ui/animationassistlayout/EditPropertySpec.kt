package layout.ae.ui.animationassistlayout

/**
 * What one value editor (EditOnePropertiesLayout) shows: its title, subtitle and unit, and its
 * range. With isInt the range is centred and runs from -absMax to absMax, otherwise from 0 to
 * absMax; absMin is the value that "reset to default" sets. A "%" unit is shown as a percentage
 * while listeners get the fraction, unless enabled is cleared; scale is the step of the +/- buttons.
 */
class EditPropertySpec(
    valueTag: String?,
    subtitleText: String?,
    unit: String,
    isInt: Boolean,
    absMin: Float,
    absMax: Float,
) {
    @JvmField
    var title: String? = valueTag

    @JvmField
    var subtitle: String? = subtitleText

    @JvmField
    var unit: String = unit

    @JvmField
    var integerValue: Boolean = isInt

    @JvmField
    var minValue: Float = absMin

    @JvmField
    var maxValue: Float = absMax

    @JvmField
    var enabled: Boolean = true

    @JvmField
    var scale: Float = 1f
}
