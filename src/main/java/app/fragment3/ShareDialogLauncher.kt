/*
 * Implements ShareResourceLauncher by showing a ShareDialog, with its default theme, for the given
 * resource and user in the given context.
 */
package app.fragment3

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.elrirel.data.TYUserPublicInfo
import layout.ae.goods.base.UserBaseResource
import app.goods.ShareResourceLauncher

class ShareDialogLauncher : ShareResourceLauncher {
    override fun showShareResource(
        item: UserBaseResource,
        user: TYUserPublicInfo,
        context: Context,
        fragmentContainerId: Int,
        fragmentManager: FragmentManager,
    ) {
        ShareDialog(item, user, context).show()
    }
}
