/*
 * Specialises SelectGrid for TextSelectableItem rows inflated from the selectable text layout,
 * passing singleChoose through.
 */
package app.grid

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.elrirel.R

class TextSelectionAdapter(context: Context, recyclerView: RecyclerView, singleChoose: Boolean) :
    SelectGrid<TextSelectableItem>(context, recyclerView, R.layout.selectable_text_view_item, singleChoose)
