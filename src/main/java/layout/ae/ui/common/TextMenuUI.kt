/*
 * Shows the given MenuItem2 list as a horizontal RecyclerView of text entries, with an optional
 * back image that returns to the settings main page. MenuAdapter binds each item's label and sign,
 * wires a click to the item's execute callback, and then runs its optional setup callback, each
 * time with a fresh ItemHolder wrapping the view holder.
 */
package layout.ae.ui.common

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.binding.TextMenuBinding
import app.util2.AppUtils
import callbacks.EditorView
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl
import com.zhy.adapter.recyclerview.CommonAdapter

class TextMenuUI(val workspace: EditorView, val userToken: Any?, val items: List<MenuItem2>, val showBack: Boolean = false) :
        ViewBaseImpl(workspace.currentActivity) {
    val ff = TextMenuBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        if (showBack) {
            ff.image.visibility = View.VISIBLE
            ff.image.setOnClickListener {
                workspace.settings.backToMainPage()
            }
        } else {
            ff.image.visibility = View.GONE
        }
        setUpRecyclerView()
    }

    override fun setActive(initAdd: Boolean) {
    }

    class ItemHolder(val viewHolder: CommonViewHolder) {

    }

    inner class MenuAdapter : CommonAdapter<MenuItem2>(context, R.layout.textmenu_item, items) {
        /**
         * Runs on every bind, so setup is called again whenever a row is rebound; because it runs
         * after the click listener is set, setup can replace that listener.
         */
        override fun convert(holder: CommonViewHolder, t: MenuItem2, position: Int) {
            holder.setVisible(R.id.sign, t.showSign)
            holder.setText2(R.id.text, t.text)
            holder.rootView.setOnClickListener {
                t.execute.onResult(t, ItemHolder(holder))
            }
            t.setup?.doAction(ItemHolder(holder))
        }
    }

    lateinit var adapter: MenuAdapter
    fun setUpRecyclerView() {
        val layoutManager = LinearLayoutManager(workspace.currentActivity, RecyclerView.HORIZONTAL, false)
        adapter = MenuAdapter()
        ff.list.adapter = adapter
        // Item animations are turned off, and rows are spaced horizontally by 10 scaled through
        // AppUtils.scaleByDensity.
        ff.list.itemAnimator = null
        ff.list.addItemDecoration(SpacingDecoration(AppUtils.scaleByDensity(10), 0))
        ff.list.layoutManager = layoutManager
    }
}
