/*
 * Fills itself with one full-size child view whose background is a top-to-bottom gradient. It
 * starts white to black, and assigning gradientColor rebuilds the drawable from the new colors.
 */
package layout.common.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.airbnb.lottie.model.content.GradientColor

class LinearGradientView : FrameLayout {
    val gradientView: View
    var gradientColor: GradientColor = GradientColor(null, intArrayOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()))
        set(value) {
            // An equal value skips rebuilding; only the colors reach the drawable, and the
            // positions in GradientColor are not passed.
            if (value != field) {
                field = value
                gradientView.background =
                    GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, value.colors)
            }
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        gradientView = View(context)
        gradientView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(gradientView)
        // Sets the starting colors directly, because the property setter does not run for its
        // initial value.
        gradientView.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()))
    }


}
