// Stand-in for adapster's Item (com.arthurivanets.adapster): the library is not served by Maven
// Central. An item knows its layout, creates its view holder and binds it.
package com.arthurivanets.adapster.model;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.arthurivanets.adapster.Adapter;
import com.arthurivanets.adapster.markers.ItemResources;

public interface Item<VH extends RecyclerView.ViewHolder, R extends ItemResources> {

    long getId();

    int getLayout();

    VH init(Adapter adapter, ViewGroup parent, LayoutInflater inflater, R resources);

    void bind(Adapter adapter, VH viewHolder, R resources);
}
