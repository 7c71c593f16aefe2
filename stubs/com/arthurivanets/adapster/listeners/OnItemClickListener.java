// Stand-in for adapster's OnItemClickListener (com.arthurivanets.adapster): the library is not
// served by Maven Central. Told which item of a list was clicked.
package com.arthurivanets.adapster.listeners;

import android.view.View;

public interface OnItemClickListener<IT> {

    void onItemClicked(View view, IT item, int position);
}
