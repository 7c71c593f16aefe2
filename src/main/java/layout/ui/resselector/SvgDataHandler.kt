package layout.ui.resselector

import android.widget.CheckBox
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import app.ui.ToastUtils
import app.util2.ListUtils
import com.elrirel.R
import com.elrirel.utils.FileUtils

/**
 * Scans for .svg files; up to maxCount of them may be checked, the next button confirms. When
 * uploading, the app's own svg folder is searched first; otherwise it is skipped.
 */
class SvgDataHandler(private val forUpload: Boolean, private val maxCount: Int) :
    ResourceSelectorFragment.FileDataHandler(ListUtils.asList("svg")) {
    private val customDir = FileUtils.getSvgsDir()
    private var title = ""

    init {
        if (!forUpload) {
            excludeDirs.add(customDir)
        }
    }

    override fun getCacheKey(): String {
        return "svg_find_cachekey"
    }

    override fun getSearchRoots(): List<String> {
        val roots = super.getSearchRoots()
        val res = ArrayList<String>(roots.size + 1)
        if (forUpload) {
            res.add(customDir)
        }
        res.addAll(roots)
        return res
    }

    /**
     * The row layout of the list.
     */
    override fun getPageSize(): Int {
        return R.layout.enumerate_effect_item
    }

    override fun attach(ff: ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>) {
        super.attach(ff)
        title = ff.getString(R.string.enumerate_svgs)
        ff.binding.title.text = title
    }

    override fun bindItem(holder: CommonViewHolder?, item: TaggedTextList<ResourceSelectorFragment.BaseUIType>, position: Int) {
        if (holder == null) {
            return
        }
        holder.setText2(R.id.maintitle, item.item.fileName)
        holder.setText2(R.id.subtitle, FileUtils.formatFileSize(item.item.fileSize))
        if (item.item.invalid) {
            weakOwner?.get()?.removeItem(item)
            return
        }
        val cb = holder.getView(R.id.radioButton) as CheckBox
        // cleared first, so setting the state of a recycled row fires nothing
        cb.setOnCheckedChangeListener(null)
        cb.isChecked = item.item.selected
        cb.setOnCheckedChangeListener { _, checked ->
            val owner = weakOwner?.get()
            if (checked && owner != null && owner.getSelectedItems().size >= maxCount) {
                // unchecking calls back here with false, which leaves the item unselected
                cb.isChecked = false
                ToastUtils.showShortToast(cb.context, R.string.outofmaxnumber)
                return@setOnCheckedChangeListener
            }
            item.item.selected = checked
            if (owner != null) {
                val count = owner.getSelectedItems().size
                owner.binding.title.text = if (count > 0) "$title($count)" else title
            }
        }
    }

    override fun isAcceptedPath(path: String): Boolean {
        if (!FileUtils.isReadableFile(path)) {
            return false
        }
        if (forUpload && path.startsWith(customDir)) {
            return true
        }
        return super.isAcceptedPath(path)
    }
}
