package app.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ModeSelectListener
import app.util2.CancelToken
import com.elrirel.data.album.IAlbumMedia

/**
 * The media picked so far, in pick order, each with a remove button; the remove listener gets
 * the position of the tapped entry. The owner changes the list and refreshes the adapter.
 */
class SelectedMediaAdapter(
    val context: Context?,
    val mediaList: List<IAlbumMedia>?
) : RecyclerView.Adapter<SelectedMediaAdapter.SelectedHolder>() {

    private var removeListener: ModeSelectListener? = null

    class SelectedHolder(val frame: FrameLayout, val thumb: ImageView, val remove: TextView) :
        RecyclerView.ViewHolder(frame) {
        var cancelToken: CancelToken? = null
    }

    fun setOnRemoveListener(listener: ModeSelectListener?) {
        removeListener = listener
    }

    override fun getItemCount(): Int = mediaList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedHolder {
        val ctx = parent.context
        val density = ctx.resources.displayMetrics.density
        val size = (64 * density).toInt()
        val frame = FrameLayout(ctx)
        val params = RecyclerView.LayoutParams(size, size)
        val margin = (2 * density).toInt()
        params.setMargins(margin, margin, margin, margin)
        frame.layoutParams = params
        val thumb = ImageView(ctx)
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        thumb.setBackgroundColor(Color.DKGRAY)
        frame.addView(thumb, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val remove = TextView(ctx)
        remove.text = "\u00D7"
        remove.setTextColor(Color.WHITE)
        remove.setBackgroundColor(0x99000000.toInt())
        remove.gravity = Gravity.CENTER
        val removeSize = (20 * density).toInt()
        frame.addView(remove, FrameLayout.LayoutParams(removeSize, removeSize, Gravity.END or Gravity.TOP))
        return SelectedHolder(frame, thumb, remove)
    }

    override fun onBindViewHolder(holder: SelectedHolder, position: Int) {
        val media = mediaList!![position]
        holder.cancelToken?.cancel()
        val token = CancelToken()
        holder.cancelToken = token
        holder.thumb.setImageDrawable(null)
        media.drawThumb(holder.thumb, token)
        holder.remove.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                removeListener?.onModeSelected(pos)
            }
        }
    }

    override fun onViewRecycled(holder: SelectedHolder) {
        holder.cancelToken?.cancel()
        holder.cancelToken = null
    }
}
