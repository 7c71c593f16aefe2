/*
 * Contract for showing a user resource, together with its owner's public info, inside a given
 * fragment container through the given FragmentManager.
 */
package app.goods

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.elrirel.data.TYUserPublicInfo
import layout.ae.goods.base.UserBaseResource

interface ShareResourceLauncher {
    fun showShareResource(
        item: UserBaseResource,
        user: TYUserPublicInfo,
        context: Context,
        fragmentContainerId: Int,
        fragmentManager: FragmentManager
    )
}
