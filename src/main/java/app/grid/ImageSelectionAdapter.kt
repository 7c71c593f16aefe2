/*
 * Specialises SelectGrid for ImageSelectableItem rows inflated from the selectable image layout,
 * passing singleChoose through.
 */
package app.grid

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.elrirel.R

class ImageSelectionAdapter(context: Context, recyclerView: RecyclerView, singleChoose: Boolean) :
    SelectGrid<ImageSelectableItem>(context, recyclerView, R.layout.selectable_image_view_item, singleChoose)
