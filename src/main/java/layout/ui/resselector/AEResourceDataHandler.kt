/*
 * Supplies the resource selector with transition effect files. The transitions directory is
 * searched first, only readable files are accepted, and items are made only for paths whose
 * extension is in supportedExts. bindItem fills each row with name and size and wires its check
 * box, and invalid items are removed from the owning fragment as they bind. Checking a box when
 * nothing is selected marks the item, updates the title count and confirms the selection at once.
 * Checking while another item is selected is undone with a toast.
 */
package layout.ui.resselector

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import com.elrirel.R
import com.elrirel.utils.FileUtils
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import app.util2.ListUtils
import app.ui.ToastUtils

class AEResourceDataHandler: ResourceSelectorFragment.FileDataHandler(ListUtils.asList("teff")) {
    private var enumerateTitle = ""

    /**
     * The transitions directory goes ahead of the base class's roots.
     */
    override fun getSearchRoots(): List<String> {
        val originalPaths = super.getSearchRoots()
        var ret = ArrayList<String>(originalPaths.size + 1)
        ret.add(FileUtils.getTransitionsDir())
        ret.addAll(originalPaths)
        return ret
    }

    override fun getPageSize(): Int {
        return R.layout.enumerate_effect_item
    }

    /**
     * Keeps the plain title so the listener can later append a count to it.
     */
    override fun attach(fragment: ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>) {
        super.attach(fragment)
        enumerateTitle = fragment.getString(R.string.enumerate_effects)
        fragment.binding.title.setText(enumerateTitle)
    }

    override fun bindItem(holder: CommonViewHolder?, item: TaggedTextList<ResourceSelectorFragment.BaseUIType>, pos: Int) {
        if (holder != null) {
            holder.setText2(R.id.maintitle, item.item.fileName)
            holder.setText2(R.id.subtitle, FileUtils.formatFileSize(item.item.fileSize))

            // The listener is cleared before isChecked is set, so restoring a recycled row's state
            // does not fire the previous item's listener.
            if (!item.item.invalid) {
                // guards against re-entry when the listener unchecks the box itself
                var stopRecursive = false
                (holder.getView(R.id.radioButton) as CheckBox).setOnCheckedChangeListener(null)

                (holder.getView(R.id.radioButton) as CheckBox).isChecked = item.item.selected
                (holder.getView(R.id.radioButton) as CheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        if (stopRecursive) return
                        stopRecursive = true

                        try {
                            // hasSelectedItems counts selections before this item is marked, so
                            // true means another item is already selected. Setting isChecked to
                            // false here calls back into this listener, which returns at once
                            // because stopRecursive is set. The finally block still clears the
                            // flag after this return.
                            if (isChecked && hasSelectedItems()) {
                                (holder.getView(R.id.radioButton) as CheckBox).isChecked = false
                                ToastUtils.showShortToast(holder.getView<View>(R.id.radioButton).context, R.string.outofmaxnumber)
                                return
                            }
                            item.item.selected = isChecked

                            var frag = weakOwner?.get() as? ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>
                            if (frag != null) {
                                val selected = frag.getSelectedItems().size
                                if (selected > 0) {
                                    frag.binding.title.setText(enumerateTitle + "(" + selected + ")")
                                } else {
                                    frag.binding.title.setText(enumerateTitle)
                                }
                                // Now that this item is marked it is counted, so checking an item
                                // leads straight to confirmSelection.
                                if (isChecked && hasSelectedItems()) {
                                    frag.confirmSelection()
                                }
                            }
                        } finally {
                            stopRecursive = false
                        }
                    }
                })
            } else {
                // Invalid items are dropped from the fragment when bound instead of being shown.
                val owner = weakOwner
                if (owner != null) {
                    val frag = owner.get() as? ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>
                    if (frag != null) {
                        frag.removeItem(item);
                    }
                }
            }
        }
    }

    override fun isAcceptedPath(path: String): Boolean {
        return FileUtils.isReadableFile(path)
    }

    // only one item may be selected at a time
    fun hasSelectedItems(): Boolean {
        // Without a live owning fragment, this reports no selection.
        val originalItems = (weakOwner?.get() as? ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>)?.originalItems ?: return false
        var selectedCount = 0
        for (item in originalItems) {
            if (item.item.selected) {
                selectedCount++
            }
        }
        // True when any item is selected, one included, which is what limits the selection to a
        // single item.
        return selectedCount >= 1
    }

    override fun getCacheKey(): String {
        return "transitioncachelist"
    }

    /**
     * Returns null for other extensions, so those paths produce no item.
     */
    override fun createUIType(path: String): ResourceSelectorFragment.BaseUIType? {
        val ext = FileUtils.getFileExt(path)
        if (supportedExts.contains(ext)) {
            return ResourceSelectorFragment.BaseUIType(path)
        }
        return null
    }

}
