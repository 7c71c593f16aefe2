/*
 * Configures ResourceSelectorFragment for browsing 3D model files. The init block fills
 * excludeDirs, getSearchRoots and isAcceptedPath decide what is scanned, and createUIType turns
 * accepted paths into items. bindItem wires each row's checkbox to onItemChecked, which allows at
 * most one selected item and confirms the selection on the fragment as soon as one is checked.
 */
package layout.ui.resselector

import android.widget.CheckBox
import android.widget.CompoundButton
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.dialog3.TaggedTextList
import app.recycler2.CommonViewHolder
import app.ui.ToastUtils
import com.elrirel.R
import com.elrirel.utils.FileUtils
import kotlin.jvm.internal.Ref

class ModelDataHandler(private val forUpload:Boolean ) : ResourceSelectorFragment.FileDataHandler(ModelFilePicker.getBasicModelExtensions()) {
    private val customDir: String
    private var title=""
    init {
        // Needs an active activity at construction; the models root is added only when not
        // uploading, because the upload flow searches it on purpose.
        MakerHub.getActiveActivity().externalCacheDir?.absolutePath?.let { excludeDirs.add(it) }
        if(!forUpload)
            excludeDirs.add(FileUtils.getModelsRootDir())
        excludeDirs.add(FileUtils.getWorkspaceRootDir())
        excludeDirs.add(FileUtils.getLogsDir())
        excludeDirs.add(FileUtils.getBaseCacheDir(MakerHub.getActiveActivity()))
        excludeDirs.add(FileUtils.getWorkspacesDirNoCreate(MakerHub.getActiveActivity()))
        excludeDirs.add(FileUtils.getCacheDirPath(MakerHub.getActiveActivity()))
        excludeDirs.add(FileUtils.getDownloadResDir(SearchLauncher.model3dType))
        excludeDirs.add(FileUtils.getUploadResDir(SearchLauncher.model3dType))
        customDir= FileUtils.getModelsRootDir()
    }

    override fun createUIType(path: String): ResourceSelectorFragment.BaseUIType? {
       // A path is checked first by isAcceptedPath, then by extension against supportedExts;
       // failing either returns null, and that path yields no item.
       if(!isAcceptedPath(path)){
            return null
        }
        if(supportedExts.contains(FileUtils.getFileExt(path)))
            return ResourceSelectorFragment.BaseUIType(path)
        return null
    }

    override fun getCacheKey(): String {
        return "model_find_cachekey4"
    }

    override fun getSearchRoots(): List<String> {
        val rootPaths = super.getSearchRoots()
        val res=ArrayList<String>(rootPaths.size+1)
        // For uploads the models root is put ahead of the base roots, which pairs with the
        // isAcceptedPath shortcut for customDir.
        if(forUpload)
            res.add(FileUtils.getModelsRootDir())
        res.addAll(rootPaths)
        return  res
    }

    override fun getPageSize(): Int {
        return R.layout.enumerate_effect_item
    }

    override fun attach(fragment: ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType>) {
        super.attach(fragment)
        title= fragment.getString(R.string.findmodels)
        fragment.binding.title.text=title
    }

    override fun bindItem(holder: CommonViewHolder?, item: TaggedTextList<ResourceSelectorFragment.BaseUIType>, position: Int) {
        if (holder != null) {
            holder.setText2(R.id.maintitle, item.item.fileName)
            holder.setText2(R.id.subtitle, FileUtils.formatFileSize(item.item.fileSize))
            // Invalid entries are removed from the owning fragment and get no checkbox listener.
            if(item.item.invalid ){
                weakOwner?.get()?.removeItem(item)
                return
            }

            val cb= holder.getView(R.id.radioButton) as CheckBox
            // The old listener is cleared before isChecked is set, so restoring a recycled row's
            // state does not fire a listener bound to a different item.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked=item.item.selected
            val flag= Ref.BooleanRef()
            cb.setOnCheckedChangeListener { compoundButton, b ->
                onItemChecked(flag,this,cb,item,compoundButton,b)
            }
        }
    }

    override fun isAcceptedPath(path: String): Boolean {
        if(!FileUtils.isReadableFile(path))
            return  false
        if(forUpload){
            // For uploads, any readable file under the models root is accepted without the base
            // class check.
            if(path.startsWith(customDir))
                return true
        }
        return super.isAcceptedPath(path)
    }

    private fun hasSelectedItems():Boolean{
        // Returns false once the fragment has been released; otherwise true as soon as any item in
        // originalItems is selected.
        val items=this.weakOwner?.get()?.originalItems ?: return  false
        var c=0
        for(item in items){
            if(item.item.selected)
                c++
        }
        return  c>=1
    }

    companion object{
        private fun onItemChecked(flag: Ref.BooleanRef, handler: ModelDataHandler,  cb:CheckBox, item:TaggedTextList<ResourceSelectorFragment.BaseUIType>, compoundButton: CompoundButton?,  b: Boolean){
            // guards against re-entry when the check state is reset below
            if(flag.element)
                return
            flag.element=true
            try{
            // This runs before the item is marked, so checking a second item while one is already
            // selected unticks it and shows a toast; the flag swallows the nested listener call
            // that cb.isChecked=false triggers.
            if(b&&handler.hasSelectedItems()){
                cb.isChecked=false
                ToastUtils.showShortToast(cb.context, R.string.outofmaxnumber)
                return
            }
            item.item.selected=b
            val owner=handler.weakOwner?.get()
            if(owner!=null){
                val count=owner.getSelectedItems().size
                // With one item selected the header reads, for example, title(1); with none it
                // falls back to the plain title.
                if(count>0)
                    owner.binding.title.text = "${handler.title}($count)"
                else
                    owner.binding.title.text = "${handler.title}"

                // Here hasSelectedItems is true whenever b is, since the item was just marked, so
                // every accepted check confirms the selection at once.
                if( b&&handler.hasSelectedItems())
                    owner.confirmSelection()
            }
            }
            finally {
                flag.element=false
            }

        }
    }
}
