// Stand-in for adapster's BaseItem (com.arthurivanets.adapster): the library is not served by
// Maven Central. Only the members the app's item adapters call: an item knows its id and layout,
// creates its view holder and binds it.
package com.arthurivanets.adapster.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface BaseItem<IM, VH extends BaseItem.ViewHolder<IM>, R> {

    long getId();

    int getLayout();

    VH init(RecyclerView.Adapter<?> adapter, ViewGroup parent, LayoutInflater inflater, R resources);

    void bind(RecyclerView.Adapter<?> adapter, VH viewHolder, R resources);

    class ViewHolder<IM> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
