/*
 * Tracks views weakly along with the visibility each takes when hidden; restoreVisibility shows
 * the given view and hides every other live one.
 */
package app.view3

import android.view.View
import java.lang.ref.WeakReference

class ViewVisibilityGroup {
    @JvmField
    val views = ArrayList<Pair<WeakReference<View>, Int>>()

    fun addView(group: View,  invisibleMethod : Int = View.GONE) {
        views += WeakReference(group) to invisibleMethod
    }

    fun restoreVisibility(group : View){
        for(item in views){
            item.first.get()?.let {
                // Views already collected are skipped, and the given view is made VISIBLE even if
                // it was never added.
                if(it != group){
                    it.visibility = item.second
                }
            }
        }
        group.visibility = View.VISIBLE
    }
}
