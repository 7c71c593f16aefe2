/*
 * Chooses the divider implementation for value items. The constructor arguments are passed through
 * unchanged, and @JvmStatic lets Java callers use both methods as static calls.
 */
package divider

import android.graphics.drawable.Drawable

import app.picker.ValueItemConfig

import divider2.HorizontalDivider
import divider2.VerticalDivider

import kotlin.jvm.JvmStatic

/**
 * create ValueItem divider
 */
object DividerFactory {

    /**
     * The default choice is a HorizontalDivider.
     */
    @JvmStatic
    fun create(
        maxVisibleItems: Int,
        dividerDrawable: Drawable,
        valueItemConfigProvider: () -> ValueItemConfig
    ): BaseValueDivider {
        return HorizontalDivider(maxVisibleItems, dividerDrawable, valueItemConfigProvider)
    }

    /**
     * The alternate choice is a VerticalDivider.
     */
    @JvmStatic
    fun createAlternate(
        maxVisibleItems: Int,
        dividerDrawable: Drawable,
        valueItemConfigProvider: () -> ValueItemConfig
    ): BaseValueDivider {
        return VerticalDivider(maxVisibleItems, dividerDrawable, valueItemConfigProvider)
    }
}
