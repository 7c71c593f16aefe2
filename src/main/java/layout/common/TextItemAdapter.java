/*
 * Binds each action button to its label, and sets its selected state from checkFunc applied to the
 * frame's selected item. With no check or no selection the button is shown unselected.
 */
package layout.common;

import android.content.Context;

import app.recycler2.CommonViewHolder;

import com.elrirel.R;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.List;

public class TextItemAdapter<T> extends CommonAdapter<BaseAddDeleteUIFrame.MenuItem2<T>> {
    final BaseAddDeleteUIFrame<T> frame;

    public TextItemAdapter(BaseAddDeleteUIFrame<T> frame, Context context, int layoutId, List<BaseAddDeleteUIFrame.MenuItem2<T>> datas) {
        super(context, layoutId, datas);
        this.frame = frame;
    }

    @Override
    public void convert(final CommonViewHolder holder, final BaseAddDeleteUIFrame.MenuItem2<T> item, int position) {
        holder.setText2(R.id.textview, item.label);
        if (item.checkFunc != null) {
            int idx = frame.selectedIndex;
            if (idx >= 0 && idx < frame.items.size()) {
                T hitem = frame.items.get(frame.selectedIndex);
                boolean ret = (boolean) item.checkFunc.Func1(hitem);
                holder.getView(R.id.textview).setSelected(ret);
            } else {
                holder.getView(R.id.textview).setSelected(false);
            }
        } else {
            holder.getView(R.id.textview).setSelected(false);
        }
        if (item.refresher == null) {
            // A refresher is created only once per MenuItem2, so a button that is rebound keeps
            // the refresher it was first given.
            item.refresher = new RefreshCallback(this);
        }
        // The listener is replaced on each bind, so clicks always use the item and holder from the
        // most recent bind.
        holder.getRootView().setOnClickListener(new ItemClickListener(this, item, holder));
    }
}
