// Stand-in for adapster's TrackableRecyclerViewAdapter (com.arthurivanets.adapster): the library is
// not served by Maven Central; persistentsearchview's suggestion adapter extends it. A RecyclerView
// adapter over items that create and bind their own view holders; the view type is the item's
// layout, and subclasses attach their click listeners in assignListeners.
package com.arthurivanets.adapster.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.arthurivanets.adapster.Adapter;
import com.arthurivanets.adapster.markers.ItemResources;
import com.arthurivanets.adapster.model.BaseItem;
import com.arthurivanets.adapster.model.markers.Trackable;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackableRecyclerViewAdapter<K, IT extends BaseItem & Trackable<K>, VH extends BaseItem.ViewHolder<?>>
        extends RecyclerView.Adapter<VH> implements Adapter<IT> {

    private final LayoutInflater inflater;
    private List<IT> items;

    public TrackableRecyclerViewAdapter(Context context, List<IT> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public List<IT> getItems() {
        return items;
    }

    public IT getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<IT> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void deleteItem(IT item) {
        int position = indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Position of the item with the same track key, or -1. */
    public int indexOf(IT item) {
        K key = item.getTrackKey();
        for (int i = 0; i < items.size(); i++) {
            K other = items.get(i).getTrackKey();
            if (key == null ? other == null : key.equals(other)) {
                return i;
            }
        }
        return -1;
    }

    public ItemResources getResources() {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayout();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (IT item : items) {
            if (item.getLayout() == viewType) {
                return (VH) item.init(this, parent, inflater, getResources());
            }
        }
        throw new IllegalStateException("no item with layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull VH holder, int position) {
        IT item = getItem(position);
        item.bind(this, holder, getResources());
        assignListeners(holder, position, item);
    }

    protected void assignListeners(VH holder, int position, IT item) {
    }
}
