package app.dialog3

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

/**
 * Opens the search screen; the type strings are the values placed in the selected type lists
 * (static, so Java reads them as SearchLauncher.getStickerType() ...).
 */
object SearchLauncher {

    val TAG = "AESearch"

    @JvmStatic
    val model3dType = "pure3dmodel"
    @JvmStatic
    val templateType = "aetemplate"
    @JvmStatic
    val animationEffectType = "animation_effect"
    @JvmStatic
    val audioEffectType = "audioeffect"
    @JvmStatic
    val effectType = "effect"
    @JvmStatic
    val filterType = "filter"
    @JvmStatic
    val fontType = "font"
    @JvmStatic
    val iblType = "ibl"
    @JvmStatic
    val particleType = "particle"
    @JvmStatic
    val shapeMaskType = "shape_mask"
    @JvmStatic
    val stickerType = "sticker"
    @JvmStatic
    val svgType = "svg"
    @JvmStatic
    val transitionType = "transition"
    @JvmStatic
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
