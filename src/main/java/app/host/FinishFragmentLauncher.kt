/*
 * Contract for opening a custom finish fragment for a MyEmojiItem in a container id, with a
 * nullable FragmentManager and a watermark flag.
 */
package app.host

import androidx.fragment.app.FragmentManager
import com.elrirel.data.MyEmojiItem

interface FinishFragmentLauncher {

    fun startCustomFinishFragment(item: MyEmojiItem, fragmentManager: FragmentManager?, containerViewId: Int, showRemoveWaterMark: Boolean)

}
