/*
 * Click handler for an action button. It runs the button's action on the currently selected item,
 * then re-evaluates checkFunc on that item to update the button's selected state. It does nothing
 * while no item is selected.
 */
package layout.common;

import android.view.View;

import app.recycler2.CommonViewHolder;

import com.elrirel.R;

class ItemClickListener implements View.OnClickListener {
    private final TextItemAdapter adapter;
    private final BaseAddDeleteUIFrame.MenuItem2 menuItem;
    private final CommonViewHolder holder;

    public ItemClickListener(TextItemAdapter adapter, BaseAddDeleteUIFrame.MenuItem2 menuItem, CommonViewHolder holder) {
        this.adapter = adapter;
        this.menuItem = menuItem;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.frame.selectedIndex >= 0 && adapter.frame.selectedIndex < adapter.frame.items.size()) {
            Object item = adapter.frame.items.get(adapter.frame.selectedIndex);
            // The action runs first, so checkFunc sees the item's state after the action.
            menuItem.action.doAction(item);
            if (menuItem.checkFunc != null) {
                boolean ret = (boolean) menuItem.checkFunc.Func1(item);
                holder.getView(R.id.textview).setSelected(ret);
            }
        }
    }
}
