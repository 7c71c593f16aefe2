/*
 * Adds a PublishTagsFragment over the given container with fade animations. It is tagged and
 * back-stacked under a name made unique by the current time, which the fragment's close and
 * confirm buttons later pop. commit is asynchronous, so the returned fragment is not yet attached.
 */
package app.publish

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback

fun showPublishTags(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    tagFetch: PublishTagsFragment.TagFetcher,
    predefinedtags: List<String>,
    onFinish: ActionCallback<List<String>>
): PublishTagsFragment? {
    val manager = activity.supportFragmentManager
    val tag = "AETemplatePublishInfoFragment"+System.currentTimeMillis()
    val addFragment = PublishTagsFragment(tagFetch, predefinedtags, onFinish)
    manager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, addFragment, tag)
        .addToBackStack(tag)
        .commit()
    return addFragment
}
