/*
 * Opens the share record detail page by adding a new fragment over the given container with a
 * fade. The fragment goes on the back stack under a time-based tag and is returned to the caller.
 */
package app.catalog

import androidx.fragment.app.FragmentActivity
import layout.ae.goods.modes.ResourceShareRecord

object ShareRecordDetailLauncher {

fun showShareRecordDetail(fragmentContainerId: Int, activity: FragmentActivity,
                          shareRecordItem: ResourceShareRecord
): ShareRecordDetailFragment {
    val fragmentManager = activity.supportFragmentManager
    val tag = "aetemplate" + System.currentTimeMillis()
    val fragment = ShareRecordDetailFragment(shareRecordItem)
    fragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, fragment, tag)
        .addToBackStack(tag)
        .commit()
    return fragment
}
}
