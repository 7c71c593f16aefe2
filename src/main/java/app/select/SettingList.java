/*
 * Builds a vertical settings list from SettingItem rows on a given RecyclerView. The constructor
 * stores the context, view and item list, then initList sets a vertical linear layout, the
 * decorations, and a SettingAdapter over that same list. convert fills each row's title, value,
 * icon, detail mark and click action from its item. The list is shared with the adapter, so later
 * changes to it show only after the adapter is notified.
 */
package app.select;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.List;

import app.util2.AppUtils;

import app.recycler2.CommonViewHolder;

public class SettingList {
    /**
     * One row's content; the flags and textSize are read on every bind, so changing them and
     * notifying the adapter updates the row.
     */
    public static class SettingItem{
        public String title;
        public int icon;
        public Runnable onClick;
        public ValueBinder binder;
        public boolean showIcon = true;
        public boolean showDetail = true;
        public boolean hasDivider = true;
        /**
         * Applied to the title only when above zero; zero leaves the layout's size.
         */
        public float textSize;

        public SettingItem(String title, int icon, Runnable onClick, ValueBinder binder) {
            this.title = title;
            this.icon = icon;
            this.onClick = onClick;
            this.binder = binder;
        }
    }

    /**
     * Fills the row's value text; it is called on every bind, so it should set the text each time
     * rather than rely on what a recycled view held.
     */
    public interface ValueBinder{
        void bindValue(SettingItem item, TextView view);
    }

    public Context context;
    public RecyclerView recyclerView;
    public List<SettingItem> items;
    public com.zhy.adapter.recyclerview.CommonAdapter adapter;

    public SettingList(Context context, RecyclerView recyclerView, List<SettingItem> items) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = items;
        // Runs at once, so context, recyclerView and items must be non-null when constructing.
        initList();
    }

    public void initList(){
        adapter = new SettingAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, rebound rows change in place without animations.
        recyclerView.setItemAnimator(null);
        // Divider and spacing are added on each initList call, so calling it twice stacks
        // decorations.
        // The divider decoration is shared by all rows, so it is left out only when no item asks
        // for one.
        boolean anyDivider = false;
        for (SettingItem item : items) {
            anyDivider |= item.hasDivider;
        }
        if (anyDivider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
        // Adds 1 dp above each row and below the last one; for example density 3 gives 3 px. Left
        // and right stay zero.
        recyclerView.addItemDecoration(new SpacingDecoration(0, (int) (AppUtils.getDensity() * 1)));
        recyclerView.setAdapter(adapter);
    }

    public class SettingAdapter extends com.zhy.adapter.recyclerview.CommonAdapter<SettingItem> {
        public SettingAdapter() {
            super(context, R.layout.user_page_setting_item, items);
        }

        @Override
        public void convert(CommonViewHolder holder, final SettingItem item, int position) {
            if(item.textSize > 0){
                ((TextView)holder.getView(R.id.title)).setTextSize(item.textSize);
            }
            holder.setText2(R.id.title, item.title);
            // Without a binder the value text is cleared, so a recycled row shows no stale value.
            if(item.binder != null){
                item.binder.bindValue(item, (TextView) holder.getView(R.id.data));
            }else{
                holder.setText2(R.id.data, "");
            }
            // A hidden icon uses GONE, so it takes no space in the row.
            if(item.showIcon){
                holder.getView(R.id.image).setVisibility(View.VISIBLE);
                holder.setImageResource2(R.id.image, item.icon);
            }else{
                holder.getView(R.id.image).setVisibility(View.GONE);
            }
            if(item.showDetail){
                holder.getView(R.id.detail).setVisibility(View.VISIBLE);
            }else{
                holder.getView(R.id.detail).setVisibility(View.GONE);
            }
            // With no onClick the listener is cleared, so a recycled row keeps no previous
            // item's listener.
            if(item.onClick != null){
                holder.setOnClickListener2(R.id.parentview, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.onClick.run();
                    }
                });
            }else{
                holder.getView(R.id.parentview).setOnClickListener(null);
            }
        }
    }
}
