/*
 * Shows a numbered list in which at most one item is marked selected, each row drawn as either
 * text or an image. bindItem updates the shared selected field, refreshes the old and new rows
 * through the adapter, then reports the change to selectAction. onItemBound redraws a row from
 * that same field, so the mask shows only on the row holding the selected instance.
 */
package app.catalog

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.async.Predicate
import app.recycler2.CommonViewHolder
import app.select.Item
import app.select.ItemBinder
import app.util2.CancelToken
import callback.ResultCallback
import com.elrirel.R
import layout.common.views.MyImageView

/**
 * Single-selection list of text or image items; reports each selection change as (old, new).
 */
class ItemList<T:ItemList.SelectItem>(context: Context,items: ArrayList<T>,rv:RecyclerView,private val selectAction:ResultCallback<T,T>)
    :ItemBinder<T>(R.layout.select_edit_item,context,items,rv) {
    /**
     * Compared by identity (===), not equals, so an equal but distinct item is not treated as
     * selected.
     */
    var selected:T? = null
    open class SelectItem(val isImage:Boolean):Item() {
        var tag:Any? = null
        open fun bindImage(imageView: ImageView) {
            imageView.setImageBitmap(null);
        }
    }

    open class TextSelectItem(var text:String):SelectItem(false){

    }

    open class ImageSelectItem(private var loader: Predicate<Bitmap,CancelToken>) :SelectItem(true){
        override fun bindImage(imageView: ImageView) {
            MyImageView.loadBitmap(imageView,loader)
        }
    }

    override fun bindItem(di: T, holder: CommonViewHolder, position: Int) {
        super.bindItem(di, holder, position)
        val f=selected
        if(f===di){
            // The current item again: report it as both old and new selection
            selectAction.onResult(di,f)
        }else{
            // Refresh the previously selected row
            if(f!=null) {
                // indexOf matches by equals, not identity; -1 means the old item is gone from
                // dataItems, so no row is refreshed.
                val fp = dataItems.indexOf(f)
                if (fp >= 0)
                    adapter.notifyItemChanged(fp)
            }

            selected=di;
            val pos=dataItems.indexOf(di)
            if(pos>=0){
                adapter.notifyItemChanged(pos)
            }

            // f is null on the first selection, so the callback then receives (null, item).
            selectAction.onResult(f,selected);

        }
    }

    override fun onItemBound(di: T, holder: CommonViewHolder, position: Int) {
        super.onItemBound(di, holder, position)
        val tv = holder.getView(R.id.text) as TextView
        val imgView=holder.getView(R.id.image) as ImageView
        val itemSelectedMask=holder.getView(R.id.mask) as ImageView
        val pos=dataItems.indexOf(di)
        // The order label is one-based: the item at index 2 shows "3", and an item missing from
        // dataItems shows "0".
        holder.setText2(R.id.order,"${pos+1}")
        if(di.isImage){
            tv.visibility=View.GONE
            imgView.visibility=View.VISIBLE
            di.bindImage(imgView)
        }else{
            tv.visibility=View.VISIBLE
            imgView.visibility=View.GONE
            // A non-image item that is not a TextSelectItem gets empty text.
            if(di is TextSelectItem) {
                tv.setText(di.text)
            }else{
                tv.setText("")
            }
        }

        val f=selected
        if(f!=null&&di===f){
            itemSelectedMask.visibility=View.VISIBLE
        }else{
            itemSelectedMask.visibility=View.GONE
        }
    }
}
