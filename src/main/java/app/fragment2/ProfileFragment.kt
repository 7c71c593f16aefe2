/*
 * A profile page fragment. The logged-in action opens a coupon-code dialog only when the shared
 * user info and its userId are present; the settings click opens SettingsFragment.
 */
package app.fragment2

import com.elrirel.data.TYUserPublicInfo
import app.apprentice.UserPageFragment
import coupon.CouponCodeDialog

class ProfileFragment(fragId: Int):UserPageFragment(fragId){
    constructor() : this(0)

    override fun onLoggedInAction() {
        val info: TYUserPublicInfo? = com.elrirel.mode.EmojiDataLayer.getInstance().userInfo
        if (info == null || info.userId == null) {
            return
        }

        CouponCodeDialog(context!!).show()
    }
    /**
     * setting fragment
     */
    override fun onSettingClick() {
        SettingsFragment.showSettings(activity, fragmentId)
    }
}
