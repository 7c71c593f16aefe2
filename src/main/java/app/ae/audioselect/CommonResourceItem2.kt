/*
 * Binds one editor resource into a recycled list holder, picking a bind method by resource type:
 * font, shape mask, sticker, 3D model, particle or IBL. Each bind method shows the holder's
 * preview image, title text or SVG view. The setters only store flags and callbacks, and
 * bindHolder reads them on each bind, so a setter takes effect on the next bind. Taps go through
 * the companion's handleClick, which chooses one of three callbacks by primaryMode, then
 * importPending. The progress bar is taken from the holder in bindHolder and dropped in onRefresh.
 * setProgress and setProgressVisible do nothing while no holder is bound.
 */
package app.ae.audioselect

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.async.HideListener
import app.callback.ActionCallback
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.model3d.Model3DThumbnails
import app.recycler2.CommonViewHolder
import app.resource2.CommonResourceHelper
import app.resource2.ResourceItemBase
import app.util2.AppLogger
import app.util2.ObjectSerializer
import app.view3.ScrollUtils
import com.caverock.androidsvg.SVGImageView
import com.dinuscxj.progressbar.CircleProgressBar
import com.elrirel.R
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.utils.FileUtils
import layout.ae.goods.data.AECommonResource
import layout.common.views.MyImageView
import java.io.FileInputStream

class CommonResourceItem2(context: Context, item: CommonResourceItem) :
    ResourceItemBase<AECommonResource>(context, item) {

    /**
     * Starts true, so bindFontItem shows only the preview image until setPreviewOnly(false) makes
     * it draw the sample text in the font itself.
     */
    private var previewOnly = true
    /**
     * When true, every bind method except bindImageOnlyItem shows an import prompt on the import
     * background color. handleClick then calls onImportAction instead of onTapAction, unless
     * primaryMode is set.
     */
    private var importPending = false
    /**
     * Checked first in handleClick, so it overrides importPending: with both true, only
     * onPrimaryAction runs.
     */
    private var primaryMode = false
    /**
     * Only bindSvgItem reads this. It chooses between drawing the SVG from dataUri and loading the
     * previewUri image.
     */
    private var localFile = false
    private var onTapAction: ActionCallback<CommonResourceItem2>? = null
    private var onPrimaryAction: ActionCallback<CommonResourceItem2>? = null
    private var onImportAction: HideListener? = null
    /**
     * Copied to the root view's isSelected on each bindHolder, which is where the background
     * selector drawable gets its selected state.
     */
    private var selected = false
    /**
     * Only bindImageResource reads this, to show the title next to the preview image.
     */
    private var showLabel = false

    /**
     * Taken from the holder in bindHolder and set back to null in onRefresh. While it is null, the
     * progress methods do nothing.
     */
    private var progressBar: CircleProgressBar? = null

    /**
     * Used for 3D models. With a non-empty previewUri it shows the image, plus the title when
     * showLabel is set. Without one it shows the title, or the file name from dataUri when the
     * title is empty.
     */
    fun bindImageResource(holder: CommonViewHolder) {
        val imageView = holder.getView<ImageView>(R.id.imageView63)
        val mtextView = holder.getView<TextView>(R.id.textView142)
        val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
        if (importPending) {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            // The import color replaces the background. Holders are recycled, so the normal path
            // must set the selector drawable again on the next line, or the import color would
            // carry over.
            holder.rootView.setBackgroundColor(context.resources.getColor(R.color.import_common_res_item_color))
            mtextView.setText(R.string.importmodels)
            return
        }
        holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
        // A null or empty previewUri goes to the text-only branch below.
        if (item.resource.previewUri != null && item.resource.previewUri!!.length > 0) {
            imageView.visibility = View.VISIBLE
            // With the label on, the title is shown beside the preview.
            mtextView.visibility = if (showLabel && !TextUtils.isEmpty(item.resource.title)) View.VISIBLE else View.GONE
            // The text is set only when the label is visible. A hidden label may keep old text,
            // but it is never shown.
            if (mtextView.visibility == View.VISIBLE) mtextView.text = item.resource.title
            svgcusomView.visibility = View.GONE


            // For generated 3D models, previewUri is a filesystem path
            // Generate thumbnail from local file instead of treating it as URL
            val resId = item.resource.resId
            // Both checks must pass. For example, an id starting with "m3dgen_" and a preview
            // starting with "/" uses the thumbnail path. The same id with a preview starting with
            // "https" goes to URL loading.
            if (resId != null && resId.startsWith("m3dgen_") && item.resource.previewUri!!.startsWith("/")) {
                Model3DThumbnails.showThumbnail(imageView, item.resource.previewUri!!);
            } else {
                // For regular 3D models, use standard image loading
                MyImageView.loadImageUrl(imageView, item.resource.previewUri)
            }
        } else {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            // For example, an empty title makes the text the file name taken from dataUri.
            mtextView.text = if (TextUtils.isEmpty(item.resource.title)) FileUtils.getFileNameFromPath(item.resource.dataUri) else item.resource.title
        }
    }

    /**
     * The previewOnly branch returns before importPending is checked, so the import prompt never
     * appears in preview-only mode. Otherwise the typeface is built off the main thread, either
     * straight from a local font or after a download.
     */
    fun bindFontItem(holder: CommonViewHolder) {
        if (previewOnly) {
            val imageView = holder.getView<ImageView>(R.id.imageView63)
            val mtextView = holder.getView<TextView>(R.id.textView142)
            val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
            imageView.visibility = View.VISIBLE
            mtextView.visibility = View.GONE
            svgcusomView.visibility = View.GONE
            MyImageView.loadImageUrl(imageView, item.resource.previewUri)
            return
        }
        val fontTextview = holder.getView<TextView>(R.id.textView134)
        if (importPending) {
            fontTextview.typeface = Typeface.DEFAULT
            fontTextview.setText(R.string.importfont)
            holder.rootView.setBackgroundColor(context.resources.getColor(R.color.import_common_res_item_color))
        } else {
            holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
            if (item.resource.isLocalORDefaultOrAssetFont()) {
                // no need to download
                holder.rootView.setTag(System.nanoTime())
                // Building the typeface runs as a background task, and the typeface and preview
                // text are applied in the completion callback.
                ScrollUtils.runBackgroundTask(fontTextview, {
                    item.resource.toFontAndName().getTypeFace(context)
                }) { typeface ->
                    fontTextview.setTypeface(typeface)
                    fontTextview.text = item.resource.previewText
                }
            } else {
                // the tag lets a late download result recognise a recycled holder
                val nanoTime = System.nanoTime()
                holder.rootView.setTag(nanoTime)
                // Cleared so a recycled holder does not keep showing the previous item's preview
                // text while the download runs.
                fontTextview.text = ""
                CommonResourceHelper.downloadResource(
                    item.resource,
                    "",
                    context,
                    false,
                    null,
                    ActionCallback { onresult ->
                        val localPath = ResourceUtils.firstCachedFile(item.resource)
                        if (localPath == null || !FileUtils.isReadableFile(localPath)) {
                            AppLogger.error(
                                EditorUiTag.getEditorUiTag(),
                                "failed to find font for :${item.resource.title},localpath:$localPath"
                            )
                            // A missing or unreadable cached font is logged and reported through
                            // the item listener instead of being applied.
                            itemListener?.removeItem(this)
                        } else {
                            val tgn = holder.rootView.getTag()
                            if (tgn is Long) {
                                // Worked case: the holder is bound at time T1 and rebound at time
                                // T2 before the download ends. The tag is now T2 while the
                                // captured value is still T1, so the font is not applied to a view
                                // now showing another item.
                                if (nanoTime == tgn) {
                                    ScrollUtils.runBackgroundTask(fontTextview, {
                                        // The typeface is built with the current activity from
                                        // MakerHub, not the item's context, from the cached file
                                        // path.
                                        FontNameAndPath(item.resource.title, localPath, false).getTypeFace(MakerHub.getCurrentActivity())
                                    }) {
                                        fontTextview.setTypeface(it)
                                        fontTextview.text = item.resource.previewText
                                    }
                                }
                            }
                        }
                    }
                )
                holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
            }
        }
    }

    /**
     * bindHolder calls this for iblType. It shows only the preview image, with no label or 3D
     * thumbnail handling, or the title or file name when there is no preview.
     */
    fun bindParticleItem(holder: CommonViewHolder) {
        val imageView = holder.getView<ImageView>(R.id.imageView63)
        val mtextView = holder.getView<TextView>(R.id.textView142)
        val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
        if (importPending) {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            holder.rootView.setBackgroundColor(context.resources.getColor(R.color.import_common_res_item_color))
            mtextView.setText(R.string.import_particle)
            return
        }
        holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
        if (item.resource.previewUri != null && item.resource.previewUri!!.length > 0) {
            imageView.visibility = View.VISIBLE
            mtextView.visibility = View.GONE
            svgcusomView.visibility = View.GONE
            MyImageView.loadImageUrl(imageView, item.resource.previewUri)
        } else {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            mtextView.text = if (TextUtils.isEmpty(item.resource.title)) FileUtils.getFileNameFromPath(item.resource.dataUri) else item.resource.title
        }
    }

    /**
     * bindHolder calls this for particleType. Its display logic matches bindParticleItem.
     */
    fun bindSpriteItem(holder: CommonViewHolder) {
        val imageView = holder.getView<ImageView>(R.id.imageView63)
        val mtextView = holder.getView<TextView>(R.id.textView142)
        val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
        if (importPending) {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            holder.rootView.setBackgroundColor(context.resources.getColor(R.color.import_common_res_item_color))
            mtextView.setText(R.string.import_particle)
            return
        }
        holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
        if (item.resource.previewUri != null && item.resource.previewUri!!.length > 0) {
            imageView.visibility = View.VISIBLE
            mtextView.visibility = View.GONE
            svgcusomView.visibility = View.GONE
            MyImageView.loadImageUrl(imageView, item.resource.previewUri)
        } else {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            mtextView.text = if (TextUtils.isEmpty(item.resource.title)) FileUtils.getFileNameFromPath(item.resource.dataUri) else item.resource.title
        }
    }

    /**
     * With localFile set, the SVG is drawn from the data file itself. Otherwise only the
     * previewUri image is loaded.
     */
    fun bindSvgItem(holder: CommonViewHolder) {
        val imageView = holder.getView<ImageView>(R.id.imageView63)
        val mtextView = holder.getView<TextView>(R.id.textView142)
        val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
        if (importPending) {
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.VISIBLE
            svgcusomView.visibility = View.GONE
            holder.rootView.setBackgroundColor(context.resources.getColor(R.color.import_common_res_item_color))
            mtextView.setText(R.string.importsvgs)
            return
        }
        if (localFile) {
            // Each branch sets the selector background again, which clears an import color left on
            // a recycled holder.
            holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
            imageView.visibility = View.INVISIBLE
            mtextView.visibility = View.GONE
            svgcusomView.visibility = View.VISIBLE
            try {
                // A null dataUri throws here through the non-null assertion, and the catch below
                // handles it. Asset URIs are opened from assets after conversion to an asset path;
                // any other value is opened as a filesystem path.
                if (isLocalFile(item.resource.dataUri!!)) {
                    MyImageView.loadSvg(
                        svgcusomView,
                        FileUtils.openAsset(FileUtils.toAssetsPath(item.resource.dataUri), context)
                    )
                } else {
                    MyImageView.loadSvg(svgcusomView, FileInputStream(item.resource.dataUri))
                }
            } catch (e: Exception) {
                // Any failure to open or parse the SVG is logged and swallowed. bindHolder still
                // attaches the click listener and selection state, and the SVG view stays visible.
                AppLogger.logException(EditorUiTag.getEditorUiTag(), e)
            }
        } else {
            holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
            imageView.visibility = View.VISIBLE
            mtextView.visibility = View.GONE
            svgcusomView.visibility = View.GONE
            MyImageView.loadImageUrl(imageView, item.resource.previewUri)
        }
    }

    /**
     * Returns true only for values that FileUtils.isAssetsUri accepts as asset URIs. Plain
     * filesystem paths give false.
     */
    fun isLocalFile(path: String): Boolean {
        return FileUtils.isAssetsUri(path)
    }

    /**
     * Used for stickers. It ignores importPending and never checks whether previewUri is empty; it
     * always shows the image view loaded from previewUri.
     */
    fun bindImageOnlyItem(holder: CommonViewHolder) {
        val imageView = holder.getView<ImageView>(R.id.imageView63)
        val mtextView = holder.getView<TextView>(R.id.textView142)
        val svgcusomView = holder.getView<SVGImageView>(R.id.svgview)
        holder.rootView.setBackgroundResource(R.drawable.editor_common_res_item_bkground_selector)
        imageView.visibility = View.VISIBLE
        mtextView.visibility = View.GONE
        svgcusomView.visibility = View.GONE
        MyImageView.loadImageUrl(imageView, item.resource.previewUri)
    }

    fun setPreviewOnly(fontPreviewOnly: Boolean) {
        previewOnly = fontPreviewOnly
    }

    fun setShowLabel(show: Boolean) {
        showLabel = show
    }

    fun setImportPending(importPending: Boolean) {
        this.importPending = importPending
    }

    fun setPrimaryMode(flag: Boolean) {
        primaryMode = flag
    }

    fun setOnTapAction(action: ActionCallback<CommonResourceItem2>?) {
        onTapAction = action
    }

    fun setOnPrimaryAction(action: ActionCallback<CommonResourceItem2>?) {
        onPrimaryAction = action
    }

    fun setOnImportAction(listener: HideListener?) {
        onImportAction = listener
    }

    /**
     * Makes the bar visible first if it is hidden, then sets the value. Before the first bind or
     * after onRefresh, progressBar is null and the call has no effect.
     */
    fun setProgress(prog: Int) {
        val progress = progressBar
        if (progress == null || progress.getVisibility() != View.VISIBLE) {
            setProgressVisible(true)
        }
        progressBar?.setProgress(prog)
    }

    /**
     * Only stored here; it reaches the root view on the next bindHolder.
     */
    fun setSelected5(selected: Boolean) {
        this.selected = selected
    }

    fun setLocalFile(localFile: Boolean) {
        this.localFile = localFile
    }

    /**
     * Hiding uses GONE, not INVISIBLE, so the hidden bar takes no layout space.
     */
    fun setProgressVisible(show: Boolean) {
        if (show) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    override fun bindHolder(holder: CommonViewHolder) {
        super.bindHolder(holder)
        try {
            // Read again on each bind so that progress updates reach the view currently showing
            // this item.
            progressBar = holder.getView<CircleProgressBar>(R.id.circleprogress)
            // A resType that matches none of these branches gets no content binding, but the click
            // listener and selection state are still set.
            when (item.resource.resType) {
                SearchLauncher.fontType -> bindFontItem(holder)
                SearchLauncher.shapeMaskType -> bindSvgItem(holder)
                SearchLauncher.stickerType -> bindImageOnlyItem(holder)
                SearchLauncher.model3dType -> bindImageResource(holder)
                SearchLauncher.particleType -> bindSpriteItem(holder)
                SearchLauncher.iblType -> bindParticleItem(holder)
            }
            // The listener is replaced on every bind, so taps on a recycled holder reach this item
            // and not the one it showed before.
            holder.rootView.setOnClickListener { handleClick(this, it) }
            holder.rootView.isSelected = selected
        } catch (e: Exception) {
            // The resource is logged as JSON so the failing item can be identified. If the
            // exception came earlier in the try, the click listener and selection state were not
            // set.
            AppLogger.error(EditorUiTag.getEditorUiTag(), "item:" + ObjectSerializer.toJson3(item.resource))
            AppLogger.logException(EditorUiTag.getEditorUiTag(), e)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        // Until the next bindHolder, setProgress and setProgressVisible do nothing.
        progressBar = null
    }

    companion object {

        /**
         * The order of checks decides which callback runs. With primaryMode set, onPrimaryAction
         * runs. Otherwise, with importPending clear, onTapAction runs. Otherwise
         * onImportAction.onHide is called. A null callback at the chosen step means nothing
         * happens.
         */
        private fun handleClick(resourceItem: CommonResourceItem2, view: View) {
            if (resourceItem.primaryMode) {
                val action = resourceItem.onPrimaryAction
                invokeAction(action, resourceItem)
                return
            }
            if (!resourceItem.importPending) {
                val tap = resourceItem.onTapAction
                invokeAction(tap, resourceItem)
                return
            }
            val imp = resourceItem.onImportAction
            if (imp != null) {
                imp.onHide()
            }
        }

        /**
         * A null callback is skipped without error.
         */
        private fun <T> invokeAction(callback: ActionCallback<T>?,arg:T) {
            if (callback != null) {
                callback.doAction(arg)
            }
        }
    }
}
