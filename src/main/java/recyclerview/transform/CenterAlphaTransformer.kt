/*
 * Fades picker children by their distance from the recycler's center along the orientation.
 * decorateChild measures both centers, takes their distance and sets the child's alpha from
 * calculateAlpha.
 */
package recyclerview.transform

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.paulrybitskyi.valuepicker.model.Orientation
import kotlin.math.abs
import ui.picker.ChildDecorator

class CenterAlphaTransformer : ChildDecorator {

    override fun decorateChild(child: View, recyclerView: RecyclerView, orientation: Orientation) {
        val rvCenter = getRecyclerCenter(recyclerView, orientation)
        // A child's center comes from its top or left, which are relative to the parent, so it
        // shares coordinates with the recycler center, which is computed from the recycler's own
        // size alone.
        val childCenter = getChildCenter(child, orientation)
        val distanceFromCenter = abs(rvCenter - childCenter)
        val rvDimension = getRecyclerDimension(recyclerView, orientation)
        val alpha = calculateAlpha(distanceFromCenter, rvDimension)

        child.alpha = alpha
    }

    fun getRecyclerCenter(recyclerView: RecyclerView, orientation: Orientation): Float {
        return getRecyclerDimension(recyclerView, orientation) / 2F
    }

    /**
     * Alpha falls linearly from 1 at the recycler's center to 0 at half
     * the recycler's size away from it.
     */
    fun calculateAlpha(rvDistanceFrmChildCenter: Float, rvDimension: Int): Float {
        // Example: a height of 400 gives a half of 200; a child with top 250 and height 100 has
        // its center at 300, a distance of 100 and an alpha of 1 - 100/200 = 0.5.
        return 1 - rvDistanceFrmChildCenter / (rvDimension / 2F)
    }

    fun getChildCenter(child: View, orientation: Orientation): Int {
        return when (orientation) {
            Orientation.VERTICAL -> {
                child.top + (child.height / 2)
            }
            Orientation.HORIZONTAL -> {
                child.left + (child.width / 2)
            }
        }
    }

    fun getRecyclerDimension(recyclerView: RecyclerView, orientation: Orientation): Int {
        return when (orientation) {
            Orientation.VERTICAL -> recyclerView.height
            Orientation.HORIZONTAL -> recyclerView.width
        }
    }

}
