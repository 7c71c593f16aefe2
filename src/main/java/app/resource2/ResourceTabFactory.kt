/*
 * Builds a ResourceTabFragment for a resource type and adds it to the container with a fade. The
 * transaction goes on the back stack, and the function returns the new fragment.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.catalog.ResourceFragmentFactory
import app.catalog.ResourceTabFragment
import com.elrirel.R

/** Opens the "my works" tab of a resource type over the activity's fragment container. */
object ResourceTabFactory {
    fun createMyWorksTab(
        fragmentContainerId: Int,
        activity: FragmentActivity,
        resType: String
    ): ResourceTabFragment? {

        val tabTitle = activity.getString(R.string.tab_myworks)
        return addTabFragment(
            fragmentContainerId, activity, resType,
            tabTitle
        )
    }

    fun addTabFragment(
        fragmentContainerId: Int, activity: FragmentActivity,
        resType: String, tabName: String
    ): ResourceTabFragment? {
        val fm = activity.supportFragmentManager
        // The timestamp makes each tag distinct, so repeated opens add separate fragments and
        // back-stack entries instead of sharing one name.
        val tabTag = "MyPublishsFragment" + System.currentTimeMillis()
        val fragment = ResourceTabFragment(
            fragmentContainerId,  tabName,
            ResourceFragmentFactory(),resType
        )
        // add keeps whatever is already in the container underneath. commit is asynchronous, so
        // the returned fragment may not be attached yet.
        fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentContainerId, fragment, tabTag)
            .addToBackStack(tabTag).commit()
        return fragment
    }
}
