// Stand-in for adapster's ItemClickListener (com.arthurivanets.adapster): the library is not served
// by Maven Central. A view click listener that reports its item and position.
package com.arthurivanets.adapster.listeners;

import android.view.View;

public class ItemClickListener<IT> implements View.OnClickListener {
    private final IT item;
    private final int position;
    private final OnItemClickListener<IT> listener;

    public ItemClickListener(IT item, int position, OnItemClickListener<IT> listener) {
        this.item = item;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClicked(view, item, position);
        }
    }
}
