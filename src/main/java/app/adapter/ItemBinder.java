/*
 * Binds one data item to its item view, given the item's position index.
 */
package app.adapter;

import android.view.View;

public interface ItemBinder<V extends View,E> {
    void bind(V itemView,E item,int index);
}
