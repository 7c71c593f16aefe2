/*
 * Holds process-wide render settings as mutable fields on one Kotlin object. Kotlin code reads and
 * writes them directly, and through @JvmField Java sees them as plain static fields. Most fields
 * are @Volatile, so a write on one thread is seen by later reads on other threads. pickWidth,
 * pickHeight and pickDepth put an override in place of the caller's value whenever that override
 * is non-negative. reset() returns the fields to their declared initial values and also clears the
 * ImageCacheManager cache.
 */
package app.render2

import ae.melvinor.ImageCacheManager

/** 全局渲染配置单例 */
object RenderConfig {
    /**
     * Read by isActive(); reset() sets it back to false.
     */
    @Volatile @JvmField var active: Boolean = false
    @JvmField var fallbackEnabled: Boolean = true

    @JvmField var reflectionsOn: Boolean = false

                @Volatile @JvmField var samplesOverride: Int = 0
                @Volatile @JvmField var shadowEnabled: Boolean = true
                @Volatile @JvmField var shadowMapSize: Int = 0

                @Volatile @JvmField var bloomEnabled: Boolean = true
                @Volatile @JvmField var lightingEnabled: Boolean = true

                // 以下两项不随 reset() 重置
                @Volatile @JvmField var persistentEnabled: Boolean = true
                @Volatile @JvmField var persistentOverride: Boolean = false

                /**
                 * Like the width, height and depth overrides, these start at -1, and reset()
                 * restores -1.
                 */
                @Volatile @JvmField var exposureBias: Float = -1.0f
                @Volatile @JvmField var gammaOverride: Float = -1.0f
                @Volatile @JvmField var contrastOverride: Float = -1.0f
                /**
                 * Starts at NaN rather than -1. NaN compares false against every number, itself
                 * included, so test it with isNaN() rather than ==.
                 */
                @Volatile @JvmField var fogDistance: Float = Float.NaN
                @Volatile @JvmField var fogStart: Float = -1.0f
                @Volatile @JvmField var fogEnd: Float = -1.0f

                 /**
                  * Null until assigned; reset() only drops the reference back to null.
                  */
                 @Volatile @JvmField
                var overrideMatrix: FloatArray? = null
                @Volatile @JvmField var cacheValid: Boolean = false
                @Volatile @JvmField var lastTag: String? = null

    /**
     * A negative override counts as unset. With widthOverride = -1 and v = 720f the result is
     * 720f; with widthOverride = 0f the result is 0f, since zero already counts as an override.
     */
    @JvmStatic
    fun pickWidth(v: Float): Float = if (widthOverride >= 0f) widthOverride else v
    @JvmStatic
    fun pickHeight(v: Float): Float = if (heightOverride >= 0f) heightOverride else v
    @JvmStatic
    fun pickDepth(v: Float): Float = if (depthOverride >= 0f) depthOverride else v

    fun isActive(): Boolean = active

    /**
     * Assigns each field in turn the same value its declaration starts with. After a call the
     * object matches a fresh start, apart from the two persistent flags.
     */
    fun reset() {
        fallbackEnabled = true
        enabledDefault = true
        shadowEnabled = true
        legacyMode = false
        // Side effect beyond this object: every reset also drops the images held by
        // ImageCacheManager.
        ImageCacheManager.clearCache()
        clearEnabled = true
        debugLines = false
        reflectionsOn = false
        forceSync = false
        noCulling = false
        noShadows = false
        noBloom = false
        frameCounter = 0
        bloomEnabled = true
        lightingEnabled = true
        bufferMode = 0
        qualityLevel = 0
        taaEnabled = false
        ssaoEnabled = false
        dofEnabled = false
        vsyncEnabled = false
        active = false
        renderScale = 1.0f
        debugOverlay = false
        sharpness = -1.0f
        overrideMatrix = null
        cacheValid = false
        exposureOverride = -1.0f
        lastTag = null
        depthOverride = -1.0f
        widthOverride = -1.0f
        heightOverride = -1.0f
        forceNoSync = false
        jitterEnabled = false
        ambientOverride = -1.0f
        samplesOverride = 0
        fovOverride = -1.0f
        flipX = false
        flipY = false
        exposureBias = -1.0f
        gammaOverride = -1.0f
        contrastOverride = -1.0f
        shadowMapSize = 0
        fogDistance = Float.NaN
        fogStart = -1.0f
        fogEnd = -1.0f
        dirty = false
        blendWeight = 0f
        earlyFlush = false
        forceLightingEnabled = false
        glintWidth = -1.0f
        iblIntensityOverride = -1.0f
        iblPathOverride = null
        shareGlbMaterials = true
        trackTextureRetention = false
        usePooledTextures = true
    }

    // ── 可覆盖的宽度/高度/深度 ──
    @Volatile @JvmField var widthOverride: Float = -1.0f
                @Volatile @JvmField var heightOverride: Float = -1.0f
                @Volatile @JvmField var depthOverride: Float = -1.0f
    @Volatile @JvmField var enabledDefault: Boolean = true
    @JvmField var clearEnabled: Boolean = true
                @Volatile @JvmField var legacyMode: Boolean = false

    @JvmField var debugLines: Boolean = false
                @JvmField var forceSync: Boolean = false
                @JvmField var noCulling: Boolean = false
                @JvmField var noShadows: Boolean = false
                @JvmField var noBloom: Boolean = false

                /**
                 * Set back to 0 by reset(); no other code in this object changes it.
                 */
                @Volatile @JvmField var frameCounter: Int = 0

    // ── 全局配置 ──
                @Volatile @JvmField var bufferMode: Int = 0
                @Volatile @JvmField var qualityLevel: Int = 0
                @Volatile @JvmField var taaEnabled: Boolean = false
                @Volatile @JvmField var ssaoEnabled: Boolean = false
                @Volatile @JvmField var dofEnabled: Boolean = false
                @Volatile @JvmField var vsyncEnabled: Boolean = false

    @Volatile @JvmField var debugOverlay: Boolean = false

    /**
     * Starts at 1.0f, unlike the -1 defaults of the neighbouring float settings, and reset()
     * restores 1.0f.
     */
    @Volatile @JvmField var renderScale: Float = 1.0f
                @Volatile @JvmField var sharpness: Float = -1.0f
                @Volatile @JvmField var exposureOverride: Float = -1.0f
                @Volatile @JvmField var forceNoSync: Boolean = false
                @Volatile @JvmField var jitterEnabled: Boolean = false
                @Volatile @JvmField var ambientOverride: Float = -1.0f
                @Volatile @JvmField var fovOverride: Float = -1.0f
                @Volatile @JvmField var flipX: Boolean = false
                @Volatile @JvmField var flipY: Boolean = false

    @Volatile @JvmField var blendWeight: Float = 0.0f
    @Volatile @JvmField var earlyFlush: Boolean = false
    @Volatile @JvmField var forceLightingEnabled: Boolean = false
    @Volatile @JvmField var glintWidth: Float = -1.0f
    @Volatile @JvmField var iblIntensityOverride: Float = -1.0f
    @Volatile @JvmField var iblPathOverride: String? = null
    @Volatile @JvmField var shareGlbMaterials: Boolean = true
    @Volatile @JvmField var trackTextureRetention: Boolean = false
    @Volatile @JvmField var usePooledTextures: Boolean = true
                @Volatile @JvmField var dirty: Boolean = false
}
