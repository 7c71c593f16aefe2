/*
 * Opens the share-record list over the given container with a fade, and adds it to the back stack
 * so Back removes it.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity

object ShareNavigator {

@JvmStatic
fun open(fragmentContainerId: Int, activity: FragmentActivity): ShareRecordFragment {
    val fm = activity.supportFragmentManager
    val name = "aetemplate" + System.currentTimeMillis()
    // The container id is passed on so the page can open details in the same container.
    val fragment = ShareRecordFragment(fragmentContainerId)
    fm.run {
        beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(fragmentContainerId, fragment, name).addToBackStack(name).commit()
    }
    return fragment
}
}
