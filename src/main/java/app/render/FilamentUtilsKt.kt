/*
 * Helpers that convert between integer mapping modes and ReflectionMapping, deep-copy crop info
 * and cast an untyped value to a Filament Texture.
 */
package app.render

import android.graphics.RectF
import com.airbnb.lottie.model.pure3d.ReflectionMapping
import com.google.android.filament.Texture
import layout.ae.resourcemanage.ui.CropInfo

fun mappingFromMode(mode: Int): ReflectionMapping = mode.toReflectionMapping()

fun copyCropInfo(
    source: CropInfo?
): CropInfo? = source.deepCopy()

/**
 * Only 1 maps to CUBIC; every other value, such as 0, 2 or -1, falls back to SPHERICAL.
 */
fun Int.toReflectionMapping(): ReflectionMapping =
    if (this == 1) ReflectionMapping.CUBIC else ReflectionMapping.SPHERICAL

/**
 * The crop points array is duplicated with copyOf so edits to the copy do not reach the source;
 * the clip rect is copied through a new RectF only when the source has one.
 */
fun CropInfo?.deepCopy(): CropInfo? {
    if (this == null) return null
    return CropInfo(
        croppoints.copyOf(),
        rotatedegree,
        fixAspectRatio,
        aspectRatioX,
        aspectRatioY,
        flipHorizontally,
        flipVertically,
    ).also { copy ->
        if (hasClipRect()) {
            copy.setClipRectF(RectF(getClipRect()))
        }
    }
}

/**
 * Returns null for null or any non-Texture value instead of throwing.
 */
fun Any?.asTexture(): Texture? = this as? Texture

/**
 * The persisted mapping mode: 1 for CUBIC and 0 for SPHERICAL, the inverse of toReflectionMapping.
 */
val ReflectionMapping.persistedValue: Int
    get() = if (this == ReflectionMapping.CUBIC) 1 else 0
