package app.picker

import android.util.Size

/**
 * Layout of the items in a value picker list: every item has the same size in pixels, which the
 * dividers use to place themselves around the middle item.
 */
data class ValueItemConfig(val itemSize: Size)
