/*
 * Adds a new CategoryPage into containerId with fade animations and a back-stack entry, which lets
 * the page's back and result handlers pop it again.
 */
package template

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback

object TemplateLauncher {

    @JvmStatic
    fun launch(containerId: Int, activity: FragmentActivity, onFinish: ActionCallback<String>): CategoryPage? {
        val fm = activity.supportFragmentManager
        // The timestamp suffix gives each launch its own tag and back-stack name.
        val key = "aetemplate" + System.currentTimeMillis()
        val formatPicker = CategoryPage(containerId, onFinish)
        fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(containerId, formatPicker, key)
            .addToBackStack(key)
            .commit()
        // commit is asynchronous, so the returned page may not be attached yet.
        return formatPicker
    }
}
