/*
 * Shows a horizontal strip of text tabs and reports taps. The constructor sets a horizontal linear
 * layout, a TabAdapter over the tabs list, and a 20 dp gap between tabs. setTabs replaces the
 * list's contents and redraws. Each bound tab's click calls onTabSelected, which runs the previous
 * tab's onDeselect, records the new tab and view, then runs its onSelect.
 */
package app.select;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

import app.recycler2.CommonViewHolder;

import app.async.Supplier2;

import app.callback.ActionCallback;

public class TextTabList {
    public static  class TabItem{
        public String text;
        /**
         * Asked on each bind whether the tab is drawn selected; null means it is drawn unselected.
         */
        public Supplier2<Boolean> selectedState;
        public ActionCallback<TextView> onSelect;
        public ActionCallback<TextView> onDeselect;

        public TabItem(){

        }

        public TabItem(String text, ActionCallback<TextView> onSelect) {
            this.text = text;
            this.onSelect = onSelect;
        }
    }
    public final com.zhy.adapter.recyclerview.CommonAdapter<TabItem> adapter;
    public final List<TabItem> tabs = new ArrayList<>();
    /**
     * The last tapped tab and its view. setTabs clears the tab but keeps the view, so the next tap
     * calls no onDeselect.
     */
    public TabItem selectedTab = null;
    public TextView selectedView = null;


    public TextTabList(RecyclerView recyclerView, Context context) {
        // 20 dp in pixels, for example 40 at density 2; used as each tab's left gap and the last
        // tab's right gap.
        int space = (int) (AppUtils.getDensity() * 20);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(null);
        adapter = new TabAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingDecoration(space,0));
    }

    public void onTabSelected(TabItem item, int position, TextView view){
        // The previous tab's onDeselect gets the view that tab was selected with; reselecting the
        // same tab skips deselect.
        if(selectedTab != null && selectedTab != item){//取消前一个的选中状态
            if(selectedTab.onDeselect != null){
                selectedTab.onDeselect.doAction(selectedView);
            }
        }
        selectedTab = item;
        selectedView = view;
        // onSelect must be non-null for any tab that can be tapped.
        selectedTab.onSelect.doAction(view); //回调
    }

    public void setTabs(List<TabItem> tabs) {
        this.tabs.clear();
        this.tabs.addAll(tabs);
        selectedTab = null;
        this.adapter.notifyDataSetChanged();
    }

    public class TabAdapter extends com.zhy.adapter.recyclerview.CommonAdapter<TabItem> {

        public TabAdapter(Context context) {
            super(context, R.layout.recycleview_text_item, tabs);
        }

        @Override
        public void convert(CommonViewHolder holder, final TabItem item, final int position) {
            holder.setText2(R.id.textview, item.text);
            final TabItem tab = tabs.get(position);
            final  TextView textView = (TextView) holder.getView(R.id.textview);
            // The highlight comes only from selectedState, not from selectedTab, so a tap alone
            // does not redraw it.
            boolean selected = item.selectedState != null && tab != null ? item.selectedState.get() : false;
            textView.setSelected(selected);
            // The listener is replaced on each bind and captures this bind's item, position and
            // view.
            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabSelected(item, position, textView);
                }
            });
        }
    }
}
