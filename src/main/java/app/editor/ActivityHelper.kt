/*
 * Pops the top fragment off an activity's back stack unless the last added fragment is an
 * EditorActivity, and hides the soft keyboard for whatever view holds focus. Both helpers are
 * stateless and return early on a null activity.
 */
package app.editor

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import app.util2.AppLogger
import layout.ae.ui.EditorActivity

fun popFragmentIfNeeded(activity : FragmentActivity?){
    if(activity == null){
        AppLogger.error("fragmentback","activity is null")
        return
    }
    val mgr = activity.supportFragmentManager
    val fragments = mgr.fragments
    if(fragments.size < 1){
        return
    }
    val f = fragments.last()
    if(f is EditorActivity){
        //已经pop过了
        AppLogger.error("fragmentback","current fragmetn:$f,current is destroy,so don't pop again")
        return
    }
    // The pop runs synchronously, so the fragment list is already updated when this function
    // returns.
    mgr.popBackStackImmediate()
}

object ActivityHelper {
    /** Hides the soft keyboard of the view that has the focus; does nothing for a null activity. */
    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
