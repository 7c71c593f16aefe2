/*
 * Shows a one-column list of the files in a directory, each with a thumbnail, and reports the file
 * the user taps to a callback. At construction, every non-hidden file that is not a directory and
 * not a txt file is collected into fileslists. The list loader asks for pages, which are cut from
 * fileslists, hashed to MD5 ids on a background pool and handed back on the main thread.
 * selectItem holds the chosen id, so rows that are bound again get their highlight back. The hide
 * button pops the view stack.
 */
package layout.ae.goods.aeeditor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import callback.ResultCallback
import app.ui.binding.CommonResPackageBinding
import app.login.ResListUtils
import app.recycler2.CommonViewHolder
import app.view3.ViewSelection
import app.apprentice.UserDataLayer
import app.util2.Md5Utils
import app.util2.ThreadPools

import com.caverock.androidsvg.SVGImageView
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.utils.FileUtils
import com.elrirel.utils.undos.ViewBaseImpl

import java.io.File
import java.io.FileInputStream

import layout.common.recycleview.MyLoadItemList
import layout.common.views.MyImageView

import ui.viewstack.ViewStack

class CommonResPackageUI(
    context: Context,
    val title: String,
    val dir: String,
    var selectItem: String,
    val viewStack: ViewStack,
    val onSelect: ResultCallback<String, String>
) :ViewBaseImpl(context){

    val ff = CommonResPackageBinding.inflate(LayoutInflater.from(context),this,true)
    private val selector = ViewSelection()
    val fileslists = ArrayList<String>()
    init {

        // The paths are gathered only once, here, so files added to the directory later do not
        // appear in this view.
        for (f in File(dir).listFiles()) {
            if (!f.isHidden && !f.isDirectory && FileUtils.getFileExt(f.absolutePath) != "txt") {
                fileslists.add(f.absolutePath)
            }
        }
        ff.shopView.text = title
        setupList()
    }
    /**
     * Equality uses both the id and the path, so two files with the same content (same MD5) but
     * different paths are still separate items.
     */
    class ResourceItem(val resId:String,val path:String){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ResourceItem) return false

            if (resId != other.resId) return false
            if (path != other.path) return false

            return true
        }

        override fun hashCode(): Int {
            var result = resId.hashCode()
            result = 31 * result + path.hashCode()
            return result
        }
    }
    override fun setActive(initAdd: Boolean) {

    }

    lateinit var loadList: MyLoadItemList<ResourceItem>
    fun setupList() {
        val lineCount = 1
        // The row size is the dp_70 dimension in pixels, with the fraction dropped by toInt.
        val itemSize = context.resources.getDimension(R.dimen.dp_70).toInt()
        loadList = MyLoadItemList(
            context,
            ff.list,
            R.layout.res_editor_common_imageitem,
            lineCount,
            itemSize,
            true,
            object : MyLoadItemList.ItemCallback<ResourceItem> {
                // Highlights the tapped row under its id and stores the id in selectItem so later
                // binds can highlight it again. It then passes both the id and the path to
                // onSelect.
                private fun selectResource(item: ResourceItem, view: View) {
                    selector.select(view, item.resId)
                    selectItem = item.resId
                    onSelect.onResult(item.resId, item.path)
                }

                private fun deliverResult(callback: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ResourceItem>>>?, value: MyHttpReturnValue<List<ResourceItem>>) {
                    callback?.onSuccess(value)
                }
                // Runs on the background pool because hashing reads each file's whole content. A
                // null slice still produces an empty page, so the loader always gets a reply,
                // which is posted to the main thread.
                private fun buildResults(list: ArrayList<String>?, callback: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ResourceItem>>>) {
                    val totalInfo = MyHttpReturnValue<List<ResourceItem>>()
                    val items = ArrayList<ResourceItem>()
                    totalInfo.value = items
                    list?.forEach {
                        // the file's md5 serves as the resource id
                        val md5=Md5Utils.getFileMd5(it,true)
                        val item=ResourceItem(md5,it)
                        items.add(item)
                    }
                    ThreadPools.postOnMain {
                         deliverResult(callback,totalInfo)
                    }

                }
                override fun requestPage(
                    forceRefresh: Boolean,
                    from: Int,
                    requestCount: Int,
                    onTaskListener: UserDataLayer.ResultCallback<MyHttpReturnValue<List<ResourceItem>>>
                ) {
                    // The slice is cut on the caller's thread and only the hashing is moved to the
                    // non-network pool. For example, from=20 with requestCount=20 asks for the
                    // next twenty paths after the first page.
                    val list= ResListUtils.subList(fileslists,from,requestCount)
                    ThreadPools.submitNonNetwork {
                            buildResults(list,onTaskListener)
                    }
                }

                // Does nothing if the holder or the record is null. An unreadable file hides all
                // three views and gets no click listener, so it cannot be selected.
                override fun bindItem(holder: CommonViewHolder?, accountRecord: ResourceItem?, position: Int) {
                    if (holder != null && accountRecord != null) {
                        val imageView = holder.getView(R.id.imageView63) as ImageView
                        val textView = holder.getView(R.id.textView142) as TextView
                        val svgView = holder.getView(R.id.svgview) as SVGImageView
                        if (FileUtils.isReadableFile(accountRecord.path)) {
                            // Only the exact extension "svg" goes to the SVG view. Every other
                            // readable file is loaded as a bitmap into the ImageView.
                            if (FileUtils.getFileExt(accountRecord.path) == "svg") {
                                imageView.visibility = View.INVISIBLE
                                textView.visibility = View.GONE
                                svgView.visibility = View.VISIBLE
                                MyImageView.loadSvg(svgView, FileInputStream(accountRecord.path))

                            } else {
                                imageView.visibility = View.VISIBLE
                                textView.visibility = View.GONE
                                svgView.visibility = View.INVISIBLE
                                MyImageView.loadImageUrl(imageView, accountRecord.path)
                            }
                            holder.rootView.setOnClickListener { view ->
                                selectResource(
                                    accountRecord, view
                                )
                            }
                            // Restores the highlight when a row for the stored id is bound again,
                            // for example after scrolling. It applies only while a selection
                            // exists.
                            if (selectItem.isNotEmpty() && selectItem== accountRecord.resId) {
                                selector.select(holder.rootView, accountRecord.resId)
                            }
                        } else {
                            imageView.visibility=View.INVISIBLE
                            textView.visibility=View.GONE
                            svgView.visibility=View.INVISIBLE
                        }
                    }
                }
            }
        )
        // The hide button closes this panel by popping it off the shared view stack.
        ff.hideButton.setOnClickListener { v ->
            onBackClick(v)
        }
    }

    private fun onBackClick(v: View) {
        viewStack.pop()
    }
}
