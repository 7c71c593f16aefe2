package restype

import app.dialog3.SearchLauncher

/**
 * The resource type names the resource lists and caches are keyed by; the same names the search
 * uses. Sounds are the audio effects.
 */
object ResTypes {
    @JvmStatic
    fun getStickerType(): String = SearchLauncher.stickerType

    @JvmStatic
    fun getSoundType(): String = SearchLauncher.audioEffectType

    @JvmStatic
    fun getFontType(): String = SearchLauncher.fontType

    @JvmStatic
    fun getTemplateType(): String = SearchLauncher.templateType
}
