// Stand-in for adapster's BaseItem (com.arthurivanets.adapster): the library is not served by
// Maven Central; persistentsearchview's SuggestionItem extends it. An item holds its model and
// hands it to its view holder when bound.
package com.arthurivanets.adapster.model;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.arthurivanets.adapster.Adapter;
import com.arthurivanets.adapster.markers.ItemResources;

public abstract class BaseItem<IM, VH extends BaseItem.ViewHolder<IM>, R extends ItemResources> implements Item<VH, R> {

    private final IM itemModel;

    public BaseItem(IM itemModel) {
        this.itemModel = itemModel;
    }

    public IM getItemModel() {
        return itemModel;
    }

    /** No id of its own: adapters fall back to the position. */
    @Override
    public long getId() {
        return -1L;
    }

    @Override
    public void bind(Adapter adapter, VH viewHolder, R resources) {
        viewHolder.bindData(itemModel);
    }

    public static class ViewHolder<D> extends RecyclerView.ViewHolder {
        private D boundData;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void bindData(D data) {
            this.boundData = data;
        }

        public D getBoundData() {
            return boundData;
        }
    }
}
