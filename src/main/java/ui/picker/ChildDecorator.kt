/*
 * Hook for styling a child view of a picker's RecyclerView according to orientation.
 */
package ui.picker

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.paulrybitskyi.valuepicker.model.Orientation

interface ChildDecorator {

    fun decorateChild(child: View, recyclerView: RecyclerView, orientation: Orientation)
}
