package money

import androidx.fragment.app.FragmentManager
import com.elrirel.data.TYUserPublicInfo

/**
 * Opens the signed-in user's money page (balance, account changes, withdrawal) over the given
 * container; back returns to the page below.
 */
object MoneyPageNavigator {
    @JvmStatic
    fun open(fragmentManager: FragmentManager, containerId: Int, userInfo: TYUserPublicInfo?): MoneyFragment {
        val fragment = MoneyFragment(userInfo)
        // A time-stamped tag gives every opened page its own back-stack entry.
        val tag = "MoneyPage" + System.currentTimeMillis()
        fragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
        return fragment
    }
}
