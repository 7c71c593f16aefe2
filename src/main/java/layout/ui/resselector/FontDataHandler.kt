/*
 * Supplies the font side of a resource selector fragment: it scans storage for ttf/otf files,
 * builds a FontUIType for each accepted path, and binds each row with a preview drawn in that
 * font. In upload mode the app's own font directory is searched first and its files are accepted
 * directly; otherwise that directory is excluded from the scan. Selection is single-choice:
 * checking a row clears every other selected row, puts the selected count in the title, and
 * confirms at once when exitOnSelect is set. A row whose file cannot be loaded as a Typeface is
 * marked invalid and removed from the owning fragment while it is being bound.
 */
package layout.ui.resselector

import android.graphics.Typeface
import android.os.Environment
import android.text.TextUtils
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.elrirel.R
import com.elrirel.utils.FileUtils
import com.elrirel.utils.FontManager
import app.config.MakerHub
import layout.ae.goods.data.AECommonResource
import layout.ui.resselector.ResourceSelectorFragment.BaseUIType
import layout.ui.resselector.ResourceSelectorFragment.FileDataHandler
import app.recycler2.CommonViewHolder
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.util2.AppLogger
import app.util2.FontNameReader
import app.util2.ListUtils
import app.util2.Md5Utils

class FontDataHandler(private val forupload: Boolean, private val exitOnSelect: Boolean) : FileDataHandler(ListUtils.asList(
    "ttf", "otf")) {
    private val customDir = FileUtils.getFontsDir(MakerHub.getCurrentActivity())

    init {
        // the custom font dir is only searched when uploading
        if (!forupload && !excludeDirs.contains(customDir)) {
            excludeDirs.add(customDir)
        }
    }

    private var title = ""
    override fun getCacheKey(): String {
        return "fontlist_cache4"
    }

    override fun getSearchRoots(): List<String> {
        val root = Environment.getExternalStorageDirectory().absolutePath
        // In upload mode the custom directory is listed before the storage root.
        return if (forupload) {
            ListUtils.asList(customDir, root)
        } else {
            ListUtils.asList(root)
        }
    }

    override fun getPageSize(): Int {
        return R.layout.enumerate_font_item
    }

    /**
     * The localized title is stored here so onFontChecked can rebuild it later with a count
     * suffix, such as "<title>(1)".
     */
    override fun attach(ff: ResourceSelectorFragment<BaseUIType>) {
        super@FontDataHandler.attach(ff)
        title = ff.getString(R.string.enumerate_fonts)
        ff.binding.title.setText(title)
    }

    companion object {
        /**
         * Example: if font A is selected and the user checks B, A is cleared and its row
         * refreshed, then B becomes selected, so the title gets the suffix (1). If the user
         * unchecks B, no other row changes and the plain title is restored.
         */
        fun onFontChecked(handler: FontDataHandler, type: FontUIType, button: CompoundButton, b: Boolean) {
            // If the fragment has already gone, the check change is ignored and no state is
            // touched.
            val ff = handler.weakOwner?.get() as ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>? ?: return
            if (b) {
                for (p in ff.getAllItems()) {
                    if (p.item != type && p.item!!.selected) {
                        p.item!!.selected = false
                        ff.updateItem(p)
                    }
                }
            }

            // This runs after the other rows are cleared, so getSelectedItems counts at most this
            // one item when b is true.
            type.selected = b
            //只能支持单选
            val selectedItems = ff.getSelectedItems()
            if (selectedItems.size > 0) {
                ff.binding.title.setText(handler.title + "(" + selectedItems.size + ")")
            } else {
                ff.binding.title.setText(handler.title)
            }
            // Only checking a row confirms the selection; unchecking never does.
            if (b && handler.exitOnSelect) {
                //直接确认
                ff.confirmSelection()
            }
        }
    }

    override fun bindItem(holder: CommonViewHolder?, searchitem: TaggedTextList<BaseUIType>, position: Int) {
        if (holder != null) {
            val type = searchitem.item as FontUIType
            // fontName stays empty when createUIType could not resolve a name, and then the file
            // name is shown instead.
            if (TextUtils.isEmpty(type.fontName)) {
                holder.setText2(R.id.maintitle, type.fileName)
            } else {
                holder.setText2(R.id.maintitle, type.fontName)
            }
            holder.setText2(R.id.subtitle, FileUtils.formatFileSize(type.fileSize))
            val text = holder.getView(R.id.svgview) as TextView
            val typeface = loadTypeface(type.path)
            if (typeface != null) {
                text.typeface = typeface
                val checkBox = holder.getView(R.id.radioButton) as CheckBox
                // The listener is removed before isChecked is set, so a recycled holder's old
                // listener is not fired with this row's state.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = type.selected
                checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                    onFontChecked(this, type, compoundButton, b)
                }
            } else {
                // The flag is set before the row is removed, so the type stays marked as unusable
                // even if it is bound again.
                type.invalid = true
                val ff = weakOwner?.get() as ResourceSelectorFragment<BaseUIType>?
                ff?.removeItem(searchitem)
            }
        }
    }

    /**
     * Paths go through the exclusion, acceptance and extension filters in that order. The display
     * name comes from a FontManager record if one exists, otherwise from the file itself, and the
     * extension is always appended: a file "a.ttf" whose internal name reads "Roboto" gets
     * "Roboto.ttf".
     */
    override fun createUIType(path: String): BaseUIType? {
        if (isExcluded(path)) return null
        if (!isAcceptedPath(path)) return null

        val ext = FileUtils.getFileExt(path)
        if (!supportedExts.contains(ext)) return null
        val type = FontUIType(path)
        val item = FontManager.findFontByPath(path)
        if (item != null) {
            type.fontName = item.Name + "." + item.getExt()
        } else {
            val fontName = FontNameReader().readFontName(path)
            if (!TextUtils.isEmpty(fontName)) {
                type.fontName = fontName + "." + FileUtils.getFileExt(path)
            } else {
                AppLogger.error(FontFilePicker.getFontTypeName(),"failed to get fontname ${path}")
            }
        }
        return type
    }

    /**
     * In upload mode any readable file under the custom directory is accepted without the base
     * class checks.
     */
    override fun isAcceptedPath(path: String): Boolean {
        if (!FileUtils.isReadableFile(path)) return false
        if (forupload) {
            if (path.startsWith(customDir)) return true
        }
        return super.isAcceptedPath(path)
    }

    /**
     * Any exception while loading returns null, which bindItem treats as an invalid font.
     */
    fun loadTypeface(path: String): Typeface? {
        return try {
            Typeface.createFromFile(path)
        } catch (ex: Exception) {
            AppLogger.error(FontFilePicker.getFontTypeName(),"failed to load font:$path")
            null
        }
    }


    class FontUIType(path: String) : BaseUIType(path) {
        var fontName = ""
        override fun getSearchTexts(): List<String> {
            // Both the file name and the font name are matched by search.
            return ListUtils.asList(fileName, fontName)
        }

        fun toCommonRes(): AECommonResource {
            val effect = AECommonResource()
            effect.resType = SearchLauncher.fontType
            // The id is the MD5 of the file contents, so identical files map to the same resource
            // id.
            effect.resId = Md5Utils.fileMd5ForPath(path, true);
            val uri = FileUtils.copyFontToFontDirIfNeed(path)
            effect.dataUri = uri
            effect.resCount = 1
            return effect
        }
    }

}
