/*
 * Shows key/value pairs as a vertical list of inflated rows. The list sits inside a scroll view
 * that the constructor adds to the given container, and showValues replaces all rows each time it
 * is called.
 */
package keyvalue

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util2.AppUtils
import com.elrirel.R

class KeyValueTable(val context: Context,container:FrameLayout) {
    val itemsLayout:LinearLayout
    /**
     * Holds a copy of the list last passed to showValues.
     */
    val items=ArrayList<Pair<String,String>>()
    init {
        val scroll= ScrollView(context)
        scroll.isFillViewport=true
        scroll.layoutParams=FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        container.addView(scroll)
        itemsLayout=LinearLayout(context)
        itemsLayout.orientation=LinearLayout.VERTICAL
        itemsLayout.gravity= Gravity.CENTER_VERTICAL
        itemsLayout.layoutParams=FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        scroll.addView(itemsLayout)
    }

    /**
     * 显示键值列表
     */
    fun showValues(vals:List<Pair<String,String>>){
        items.clear()
        items.addAll(vals)
        itemsLayout.removeAllViews()
        val inflater=LayoutInflater.from(context)
        val margin= AppUtils.scaleIntDp(2)
        for (item in items) {
            // Inflated without attaching so that the row's layout params can be replaced before it
            // is added.
            val view=inflater.inflate(R.layout.key_value_item,itemsLayout,false)
            val keyView=view.findViewById<TextView>(R.id.textView29)
            val valView=view.findViewById<TextView>(R.id.textView63)
            keyView.text= item.first
            valView.text= item.second
            val layout=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Margins go on the left, right and bottom only, leaving a 2dp gap under each row.
            layout.setMargins(margin,0,margin,margin)
            view.layoutParams=layout
            itemsLayout.addView(view)
        }
    }
}
