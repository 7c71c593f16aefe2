package app.userprofile

import androidx.fragment.app.FragmentActivity
import com.elrirel.data.TYUserPublicInfo

/**
 * Opens another user's public page (their published templates and resources) over the given
 * container.
 */
object UserNavigator {
    @JvmStatic
    fun logTag(): String = "UserPublic"

    @JvmStatic
    fun showUserProfile(fragmentContainerId: Int, activity: FragmentActivity, userInfo: TYUserPublicInfo): UserPublicFragment {
        val fragment = UserPublicFragment()
        fragment.userInfo = userInfo
        fragment.containerId = fragmentContainerId
        // A time-stamped tag gives every opened page its own back-stack entry.
        val tag = "userpublic" + System.currentTimeMillis()
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentContainerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
        return fragment
    }
}
