/*
 * Adds a WebFragment with a given title and URI to a container in the activity, using fade
 * animations, and puts the addition on the back stack. addFragmentWithResTitle first resolves a
 * string resource into the title. helperAssetUrl builds asset URLs for helper HTML pages.
 */
package app.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity

const val TAG = "Helper"

val tag: String
    get() {
        return TAG
    }

fun helperAssetUrl(
    htmlfilename: String
) = "file:///android_asset/helpers/$htmlfilename"

fun addFragmentWithResTitle(
    @IdRes fragmentContainerId: Int,
    activity: FragmentActivity,
    title: Int, uri: String
): WebFragment = (addFragment(
    fragmentContainerId,
    activity,
    activity.getString(title),
    uri
))

fun addFragment(
    @IdRes fragmentContainerId: Int,
    activity: FragmentActivity,
    title: String,
    uri: String
): WebFragment {
    val fragmentManager = activity.supportFragmentManager
    val transaction = fragmentManager.beginTransaction()
    // The timestamp gives each call its own tag, so back-stack entries can be told apart.
    val tag = "aetemplate${System.currentTimeMillis()}"
    val fragment = WebFragment(title, uri)
    // commit() is asynchronous, so the returned fragment may not be attached yet when the caller
    // receives it.
    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, fragment, tag).addToBackStack(tag).commit()
    return fragment
}
