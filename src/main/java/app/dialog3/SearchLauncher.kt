package app.dialog3

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

/**
 * Opens the search screen; the type strings are the values placed in the selected type lists.
 */
object SearchLauncher {

    val TAG = "AESearch"

    val model3dType = "pure3dmodel"
    val templateType = "aetemplate"
    val animationEffectType = "animation_effect"
    val audioEffectType = "audioeffect"
    val effectType = "effect"
    val filterType = "filter"
    val fontType = "font"
    val iblType = "ibl"
    val particleType = "particle"
    val shapeMaskType = "shape_mask"
    val stickerType = "sticker"
    val transitionType = "transition"
    val greenScreenType = "green_screen"

    fun show(
        fragmentContainerId: Int,
        activity: FragmentActivity,
        selectedResTypes: List<String>,
        prefetcher: Prefetcher,
        searchHandler: SearchFragment.SearchCallback,
        supportMultileTypes: Boolean = false
    ): SearchFragment {
        val fm = (activity as FragmentActivity).supportFragmentManager

        // The time-based tag makes each shown instance a separate back stack entry.
        val tag = "aesearc" + System.currentTimeMillis()
        val view = SearchFragment(prefetcher, searchHandler, selectedResTypes, supportMultileTypes)

        val ft: FragmentTransaction = fm.beginTransaction().setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )

        // Added to the back stack, so popBackStack in the fragment closes only this search screen.
        ft.add(fragmentContainerId, view, tag).addToBackStack(tag).commit()
        return view
    }

}
