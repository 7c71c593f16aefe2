/*
 * Defines the type strings that tag searchable resources, with static getters for Java callers,
 * and opens the search screen as a fragment. show builds a SearchFragment with the caller's
 * prefetcher and callback. It adds the fragment to the given container with a fade and puts it on
 * the back stack, so back navigation, or popBackStack from the fragment, removes it. The selected
 * type list passed in becomes the fragment's initial panel selection.
 */
package app.dialog3

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

/**
 * Opens the search screen; the type strings are the values placed in the selected type lists
 * (constants; Java and the callers that ask for getters read them through the static getters
 * below, e.g. SearchLauncher.getStickerType()).
 */
object SearchLauncher {

    val TAG = "AESearch"

    const val model3dType = "pure3dmodel"
    const val templateType = "aetemplate"
    const val animationEffectType = "animation_effect"
    const val audioEffectType = "audioeffect"
    const val effectType = "effect"
    const val filterType = "filter"
    const val fontType = "font"
    const val iblType = "ibl"
    const val particleType = "particle"
    const val shapeMaskType = "shape_mask"
    const val stickerType = "sticker"
    const val svgType = "svg"
    const val transitionType = "transition"
    const val greenScreenType = "green_screen"

    @JvmStatic
    fun getModel3dType(): String = model3dType
    @JvmStatic
    fun getTemplateType(): String = templateType
    @JvmStatic
    fun getAnimationEffectType(): String = animationEffectType
    @JvmStatic
    fun getAudioEffectType(): String = audioEffectType
    @JvmStatic
    fun getEffectType(): String = effectType
    @JvmStatic
    fun getFilterType(): String = filterType
    @JvmStatic
    fun getFontType(): String = fontType
    @JvmStatic
    fun getIblType(): String = iblType
    @JvmStatic
    fun getParticleType(): String = particleType
    @JvmStatic
    fun getShapeMaskType(): String = shapeMaskType
    @JvmStatic
    fun getStickerType(): String = stickerType
    @JvmStatic
    fun getTransitionType(): String = transitionType
    @JvmStatic
    fun getGreenScreenType(): String = greenScreenType

    /**
     * supportMultileTypes is only stored by the fragment, which always builds a single-select
     * panel.
     */
    fun show(
        fragmentContainerId: Int,
        activity: FragmentActivity,
        selectedResTypes: List<String>,
        prefetcher: Prefetcher,
        searchHandler: SearchFragment.SearchCallback,
        supportMultileTypes: Boolean = false
    ): SearchFragment {
        val fm = (activity as FragmentActivity).supportFragmentManager

        // Appending the current time gives each opening its own tag and back-stack entry name.
        val tag = "aesearc" + System.currentTimeMillis()
        val view = SearchFragment(prefetcher, searchHandler, selectedResTypes, supportMultileTypes)

        val ft: FragmentTransaction = fm.beginTransaction().setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )

        // Adding, rather than replacing, keeps the content underneath in place, so popping this
        // entry shows it again. The fragment is returned so the caller can keep a reference to it.
        ft.add(fragmentContainerId, view, tag).addToBackStack(tag).commit()
        return view
    }

}
