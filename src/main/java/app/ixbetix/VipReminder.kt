package app.ixbetix

import androidx.fragment.app.FragmentActivity
import app.apprentice.UserDataLayer
import app.config.MakerHub
import app.picker.DialogHelper
import com.elrirel.R
import app.host.VipHost

object VipReminder {

    /**
     * Shows the prompt to buy VIP.
     *
     * @param activity Host activity
     * @param vipModel Value passed on to the buy-VIP flow
     */
    fun showVipReminder(activity: FragmentActivity?, vipModel: Int) {
        // Skips the prompt when the host cannot show a dialog, or when its fragment manager's state is
        // already saved.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        if (activity.supportFragmentManager.isStateSaved()) return
        // Members who already have cached membership are never prompted.
        if (UserDataLayer.hasCachedMembership()) return
        DialogHelper.showConfirmDialog(
            activity, true,
            activity.getString(R.string.buyvip),
            activity.getString(R.string.tool_export_vip_reminder),
            activity.getString(R.string.ok),
            activity.getString(R.string.cancel),
            object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    (MakerHub.getApplication() as VipHost).provideBuyVip().showVipPage(activity, vipModel)
                }
                override fun onCancel() { /* user declined */ }
            }
        )
    }
}
