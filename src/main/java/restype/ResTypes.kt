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

    @JvmStatic
    fun getAnimationType(): String = SearchLauncher.animationEffectType

    /** Video material: the green screen clips. */
    @JvmStatic
    fun getVideoType(): String = SearchLauncher.greenScreenType

    @JvmStatic
    fun getEffectType(): String = SearchLauncher.effectType

    @JvmStatic
    fun getTransitionType(): String = SearchLauncher.transitionType

    @JvmStatic
    fun getModelType(): String = SearchLauncher.model3dType

    @JvmStatic
    fun getParticleType(): String = SearchLauncher.particleType

    /** Scenes: the environment lights (IBL) the 3D layers are lit by. */
    @JvmStatic
    fun getSceneType(): String = SearchLauncher.iblType
}
