package app.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemClickListener
import app.util2.CancelToken
import com.elrirel.data.album.IAlbumMedia
import layout.common.SquareLayout

/**
 * The grid of an album's pictures and videos in the media picker: square thumbnails, videos
 * marked, and a tap handed to the [ItemClickListener]. With select-all every cell shows as
 * selected.
 */
class MediaGridAdapter(
    val context: Context?,
    val recyclerView: RecyclerView,
    private val markVideos: Boolean
) : RecyclerView.Adapter<MediaGridAdapter.MediaHolder>() {

    val items = ArrayList<IAlbumMedia>()
    private var currentAlbumName: String? = null
    private var imagesOnly = false
    private var videosOnly = false
    private var allSelected = false
    private var itemClickListener: ItemClickListener<IAlbumMedia>? = null

    class MediaHolder(val cell: SquareLayout, val thumb: ImageView, val videoMark: TextView) :
        RecyclerView.ViewHolder(cell) {
        var cancelToken: CancelToken? = null
    }

    fun getCurrentAlbumName(): String? = currentAlbumName

    /**
     * Switches to album name; the grid keeps only pictures (imagesOnly) or only videos
     * (videosOnly) of the list given next to [setMediaList].
     */
    fun loadAlbum(name: String, imagesOnly: Boolean, videosOnly: Boolean) {
        currentAlbumName = name
        this.imagesOnly = imagesOnly
        this.videosOnly = videosOnly
    }

    fun setMediaList(list: List<IAlbumMedia>) {
        items.clear()
        for (media in list) {
            if (imagesOnly && media.isVideo()) continue
            if (videosOnly && !media.isVideo()) continue
            items.add(media)
        }
        notifyDataSetChanged()
        recyclerView.scrollToPosition(0)
    }

    fun setSelectAll(allSelected: Boolean) {
        if (this.allSelected != allSelected) {
            this.allSelected = allSelected
            notifyDataSetChanged()
        }
    }

    fun setItemClickListener(listener: ItemClickListener<IAlbumMedia>?) {
        itemClickListener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder {
        val ctx = parent.context
        val cell = SquareLayout(ctx)
        cell.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val padding = (1 * ctx.resources.displayMetrics.density).toInt()
        cell.setPadding(padding, padding, padding, padding)
        val frame = FrameLayout(ctx)
        cell.addView(frame, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val thumb = ImageView(ctx)
        thumb.scaleType = ImageView.ScaleType.CENTER_CROP
        thumb.setBackgroundColor(Color.DKGRAY)
        frame.addView(thumb, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val videoMark = TextView(ctx)
        videoMark.text = "\u25B6"
        videoMark.setTextColor(Color.WHITE)
        frame.addView(videoMark, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.BOTTOM
        ))
        return MediaHolder(cell, thumb, videoMark)
    }

    override fun onBindViewHolder(holder: MediaHolder, position: Int) {
        val media = items[position]
        // A recycled cell stops loading the thumbnail of the item it showed before.
        holder.cancelToken?.cancel()
        val token = CancelToken()
        holder.cancelToken = token
        holder.thumb.setImageDrawable(null)
        media.drawThumb(holder.thumb, token)
        holder.videoMark.visibility = if (markVideos && media.isVideo()) TextView.VISIBLE else TextView.GONE
        holder.cell.isSelected = allSelected
        holder.thumb.alpha = if (allSelected) 0.6f else 1f
        holder.cell.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                itemClickListener?.onItemClick(items[pos])
            }
        }
    }

    override fun onViewRecycled(holder: MediaHolder) {
        holder.cancelToken?.cancel()
        holder.cancelToken = null
    }
}
