/*
 * RecyclerView extensions: one removes the item animator, and the other sets the current adapter
 * again after first setting it to null.
 */
package app.recycler

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.clearItemAnimator(){
    val itemAnimator  = itemAnimator
    if(itemAnimator != null)
        setItemAnimator(null)
}
fun RecyclerView.resetAdapter(){
    val adapter = adapter
    setAdapter(null)
    setAdapter(adapter)
}
