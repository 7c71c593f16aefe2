package app.publish

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdViewManager
import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager
import app.album.ImagePicker
import app.async.HideListener
import app.drawable.DrawableCreator
import app.editor.TextBuilder
import app.editor.popFragmentIfNeeded
import app.config.MakerHub
import app.ui.binding.FragmentAeTemplateUseBinding
import app.util2.AppLogger
import app.util2.ThreadPools
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TextLayer
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import fragments.FragmentCallbacks
import layout.ae.goods.template.AETemplateItem
import layout.ae.persist.WorkspaceForTemplate
import pl.droidsonroids.gif.FrameSource

/**
 * The use-template screen: the template's replaceable media (templateItem.replacedResIds) are listed
 * as slots; each can be replaced from the album (cropped to the slot's size), cropped again or reset
 * to the template's own media. Its replaceable texts (templateItem.replacedTextLayerIds) can be
 * typed over on the texts tab. "Use" saves the filled template as a work and opens it; the edit
 * button opens the full editor instead (hidden for non-editable projects).
 *
 * loaded: the template's workspace and composition when the caller already loaded them; otherwise
 * they are loaded from the downloaded template folder when the screen opens. autoPlay starts the
 * template's preview video at once. onExport runs after "Use" has started saving. isAdmin tells
 * whether an admin opened the template; its download and decoding have already used it.
 */
class TemplateFragment(
    val containerId: Int,
    val isAdmin: Boolean,
    val templateItem: AETemplateItem,
    private var loaded: Pair<WorkspaceForTemplate, LottieComposition>? = null,
    val autoPlay: Boolean = false,
    val onExport: HideListener? = null
) : Fragment(), FragmentCallbacks {

    /** One replaceable media of the template; original is taken before its first replacement. */
    class Slot(val holder: ResourceHolder) {
        var original: ResourceHolder.RenderSnapshot? = null
        var picked: List<ItemIsStringOrVideo>? = null
        var thumb: Bitmap? = null
    }

    private var binding: FragmentAeTemplateUseBinding? = null
    private val slots = ArrayList<Slot>()
    /** The texts tab's fields, by the id of the text layer each replaces. */
    private val textFields = ArrayList<Pair<Long, EditText>>()
    private var selected = -1
    private var player: SimpleExoPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentAeTemplateUseBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding!!
        b.back.setOnClickListener { popFragmentIfNeeded(activity) }
        AdViewManager().showAd(activity, b.bannerContainer)
        b.image.text = getString(R.string.image)
        b.texts.text = getString(R.string.text)
        b.next.setText(R.string.use)
        b.editProj.setText(R.string.template_use_edit_proj)
        addLabel(b.replace, R.string.replaceimage)
        addLabel(b.reset, R.string.reset_layer_toraw)
        addLabel(b.crop, R.string.template_use_crop)
        // Trimming a video slot has no path on this screen; the row stays hidden.
        b.trim.visibility = View.GONE
        b.editProj.visibility = if (templateItem.nonEditableProj) View.GONE else View.VISIBLE
        b.imagelist.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        b.imagelist.adapter = SlotAdapter()
        b.image.setOnClickListener { showTab(true) }
        b.texts.setOnClickListener { showTab(false) }
        b.replace.setOnClickListener { selectedSlot()?.let { pickMedia(it) } }
        b.crop.setOnClickListener { selectedSlot()?.let { slot -> slot.picked?.let { cropAndReplace(slot, it) } } }
        b.reset.setOnClickListener { selectedSlot()?.let { resetSlot(it) } }
        b.next.setOnClickListener { useTemplate() }
        b.editProj.setOnClickListener { editProject() }
        b.playvideo.setOnClickListener { playPreview() }
        b.videoView.visibility = View.INVISIBLE
        b.progressBar3.visibility = View.VISIBLE
        val ready = loaded
        if (ready != null) {
            onLoaded(ready)
        } else {
            val ctx = requireContext().applicationContext
            ThreadPools.runInBackground {
                // A null result has already shown its toast (too new or invalid template).
                val pair = AETemplateFlow.loadTemplateComposition(ctx, templateItem)
                ThreadPools.postOnMain {
                    if (pair == null) popFragmentIfNeeded(activity) else if (binding != null) onLoaded(pair)
                }
            }
        }
        if (autoPlay) playPreview()
    }

    override fun onPause() {
        super.onPause()
        player?.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.release()
        player = null
        binding = null
    }

    private fun addLabel(row: LinearLayout, text: Int) {
        val label = TextView(row.context)
        label.setText(text)
        row.addView(label)
    }

    private fun onLoaded(pair: Pair<WorkspaceForTemplate, LottieComposition>) {
        loaded = pair
        val b = binding ?: return
        val resources: ResourceManager = pair.second.getResourceManager()
        slots.clear()
        for (id in templateItem.replacedResIds) {
            val holder = resources.findResourceById(id)
            if (holder != null) slots.add(Slot(holder))
            else AppLogger.error(AETemplateFlow.tag, "replaceable resource not in template:$id")
        }
        selected = if (slots.isEmpty()) -1 else 0
        b.imagelist.adapter?.notifyDataSetChanged()
        b.texts.visibility = if (templateItem.replacedTextLayerIds.isEmpty()) View.GONE else View.VISIBLE
        // The texts tab shows the template's replaceable texts (content, layer id), each in a field.
        val textRows = LinearLayout(b.itemlist.context)
        textRows.orientation = LinearLayout.VERTICAL
        b.itemlist.removeAllViews()
        b.itemlist.addView(textRows)
        textFields.clear()
        for (text in templateItem.replacedTextLayerIds) {
            val row = EditText(textRows.context)
            row.setText(text.first)
            textRows.addView(row)
            textFields.add(Pair(text.second, row))
        }
        showTab(true)
        b.progressBar3.visibility = View.GONE
        slots.forEach { loadThumb(it) }
    }

    private fun showTab(images: Boolean) {
        val b = binding ?: return
        b.image.isSelected = images
        b.texts.isSelected = !images
        b.imagelist.visibility = if (images) View.VISIBLE else View.GONE
        b.itemlist.visibility = if (images) View.GONE else View.VISIBLE
        b.actionItems.visibility = if (images && slots.isNotEmpty()) View.VISIBLE else View.GONE
        updateActions()
    }

    private fun selectedSlot(): Slot? = slots.getOrNull(selected)

    private fun updateActions() {
        val b = binding ?: return
        val slot = selectedSlot()
        b.replace.isEnabled = slot != null
        b.reset.isEnabled = slot?.original != null
        b.crop.visibility = if (slot?.picked != null) View.VISIBLE else View.GONE
    }

    private fun loadThumb(slot: Slot) {
        ThreadPools.submitNonNetwork {
            val bmp = slot.holder.resource.getFrameAt(0.0)
            ThreadPools.postOnMain {
                slot.thumb = bmp
                binding?.imagelist?.adapter?.notifyItemChanged(slots.indexOf(slot))
            }
        }
    }

    private fun pickMedia(slot: Slot) {
        val activity = activity ?: return
        ImagePicker.openPickerWithOptions(containerId, activity, getString(R.string.choosepic), { list ->
            if (list.isNotEmpty()) cropAndReplace(slot, list)
        }, R.string.custom_add, 1, 1, true, true, true)
    }

    /**
     * The picked media are cropped to the slot's size, then become the slot's source. The drawable
     * is built off the main thread; the crop screen opens after the picker has popped itself.
     */
    private fun cropAndReplace(slot: Slot, picked: List<ItemIsStringOrVideo>) {
        ThreadPools.submitNonNetwork {
            val drawable = DrawableCreator.createFromItems(picked)
            if (drawable != null) ThreadPools.postOnMain { openCrop(slot, picked, drawable) }
        }
    }

    private fun openCrop(slot: Slot, picked: List<ItemIsStringOrVideo>, drawable: FrameSource) {
        val activity = activity ?: return
        val clip = slot.holder.resource
        AETemplateUseLauncher.cropImageForResult(activity, containerId, true,
            clip.getBaseWidth(), clip.getBaseHeight(), drawable) { info ->
            val resources = loaded?.second?.getResourceManager() ?: return@cropImageForResult
            ThreadPools.submitNonNetwork {
                val source = resources.createFromMedias(picked.map { it.toImageVideoToGifItem() })
                ThreadPools.postOnMain {
                    if (info != null) source.setCropInfo(info)
                    if (slot.original == null) slot.original = slot.holder.createSnapshot()
                    slot.holder.replaceRender(source)
                    slot.picked = picked
                    updateActions()
                    loadThumb(slot)
                }
            }
        }
    }

    private fun resetSlot(slot: Slot) {
        val original = slot.original ?: return
        slot.holder.restoreSnapshot(original)
        slot.original = null
        slot.picked = null
        updateActions()
        loadThumb(slot)
    }

    /** The texts typed on the texts tab go into their text layers. */
    private fun applyTexts(composition: LottieComposition) {
        for ((id, field) in textFields) {
            val layer = composition.getActiveComposite().zc<TextLayer>(Layer.LayerType.Text).find { it.getLayerId() == id } ?: continue
            val typed = field.text.toString()
            if (typed == layer.kc().text) continue
            val data = layer.kc().clone()
            data.setText(typed)
            TextBuilder.getInstance().layoutText(data)
            layer.La(data)
        }
    }

    private fun useTemplate() {
        val pair = loaded ?: return
        val activity = activity ?: return
        applyTexts(pair.second)
        AETemplateFlow.saveTemplateWorkspace(templateItem, activity, pair.first, pair.second)
        onExport?.onHide()
    }

    private fun editProject() {
        val pair = loaded ?: return
        val activity = activity ?: return
        applyTexts(pair.second)
        AETemplateFlow.startEditingComposition(templateItem, activity, Pair(pair.first, pair.second))
    }

    private fun playPreview() {
        val b = binding ?: return
        val ctx = requireContext()
        val meter = DefaultBandwidthMeter()
        val p = player ?: ExoPlayerFactory.newSimpleInstance(ctx,
            DefaultTrackSelector(AdaptiveTrackSelection.Factory(meter)), DefaultLoadControl()).also {
            player = it
            b.videoView.setPlayer(it)
        }
        // The preview is played through the disk cache proxy, as on the template's detail page.
        val url = MakerHub.getDiskCache().getProxyUrl(templateItem.videoUri)
        val factory = DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "VideoAE"), meter)
        b.playvideo.visibility = View.INVISIBLE
        b.videoView.visibility = View.VISIBLE
        p.prepare(ExtractorMediaSource(Uri.parse(url), factory, DefaultExtractorsFactory(), null, null))
        p.setPlayWhenReady(true)
    }

    private inner class SlotAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val size = (parent.resources.displayMetrics.density * 64).toInt()
            val view = ImageView(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(size, size)
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView as ImageView
            view.setImageBitmap(slots[position].thumb)
            // The selected slot is drawn fully opaque, the others dimmed.
            view.alpha = if (position == selected) 1f else 0.5f
            view.setOnClickListener {
                val old = selected
                selected = holder.adapterPosition
                notifyItemChanged(old)
                notifyItemChanged(selected)
                updateActions()
            }
        }

        override fun getItemCount(): Int = slots.size
    }
}
