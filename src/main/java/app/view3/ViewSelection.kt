/*
 * Keeps at most one view selected: select clears the previous view's selected state and marks the
 * new one, holding it weakly so the view can still be garbage-collected.
 */
package app.view3

import android.view.View
import java.lang.ref.WeakReference

class ViewSelection {
    @JvmField
    var selectedRef : WeakReference<View>?= null
    @JvmField
    var token : Any?= null
    fun select(nextSelected : View?, token: Any){
        val preSelected = selectedRef?.get()
        when{
            // With the same token, picking the already selected view does nothing; a collected
            // view reads as null, so selecting null then also returns early.
            token == this.token -> {
                when(nextSelected){
                    preSelected -> {
                        return
                    }
                    else ->{
                        preSelected?.isSelected = false
                        when(nextSelected){
                            null -> {
                                selectedRef = null
                            }
                            else -> {
                                nextSelected.isSelected = true
                                selectedRef = WeakReference(nextSelected)
                            }
                        }
                    }
                }
            }
            else -> {
                // A different token always clears the old view's selection; the token is stored
                // only when a non-null view is selected.
                preSelected?.isSelected = false
                when(nextSelected){
                    null -> {
                        selectedRef = null
                    }
                    else -> {
                        nextSelected.isSelected = true
                        selectedRef = WeakReference(nextSelected)
                        this.token = token
                    }
                }
            }
        }
    }
}
