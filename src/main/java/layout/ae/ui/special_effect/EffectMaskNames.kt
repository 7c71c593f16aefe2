/*
 * Builds the mask tag from the filter's en property and state id.
 */
package layout.ae.ui.special_effect

import app.anim.ScaledTimeEffect

fun buildMaskTag(filter: ScaledTimeEffect): String {
    return "effectmask_" + filter.getProperty("en") + "_" + filter.filterState.id
}
