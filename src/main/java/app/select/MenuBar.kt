package app.select

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionCallback
import com.elrirel.R

/**
 * A horizontal row of text menu entries under a frame view. It sets itself and its layout
 * manager on the given recycler view. Up to columnCount entries share the recycler's width;
 * entries beyond columnCount scroll.
 */
@SuppressLint("NotifyDataSetChanged")
class MenuBar(
    val recyclerView: RecyclerView,
    val context: Context,
    val columnCount: Int
) : RecyclerView.Adapter<MenuBar.MenuHolder>() {

    /**
     * One menu entry: its title, the action run on a tap, and whether the entry is shown as
     * selected (the row's sign).
     */
    class MenuAction(val titleRes: Int, val onClick: ActionCallback<MenuAction>) {
        var selected = false
    }

    class MenuHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sign: View = view.findViewById(R.id.sign)
        val text: TextView = view.findViewById(R.id.text)
    }

    var menus: List<MenuAction> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // With no item animator, a tapped row redraws in place.
        recyclerView.itemAnimator = null
        recyclerView.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.textmenu_item, parent, false)
        return MenuHolder(view)
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val action = menus[position]
        // The width is read on each bind, since the recycler has none before its first layout.
        val columns = minOf(columnCount, menus.size)
        val width = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
        if (columns > 0 && width > 0) {
            holder.itemView.layoutParams.width = width / columns
        }
        holder.text.setText(action.titleRes)
        holder.sign.visibility = if (action.selected) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            action.onClick.doAction(action)
            // The action may change its own selected flag.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)
        }
    }

    override fun getItemCount(): Int = menus.size
}
