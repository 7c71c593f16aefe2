package app.render2

import android.graphics.Bitmap
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.android.TextureHelper

/**
 * Filament textures made from bitmaps, the shared samplers, and the array-valued material
 * parameters.
 */
object BitmapTextures {
    private val defaultSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.CLAMP_TO_EDGE
    )
    private val repeatSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.REPEAT
    )
    private val mirrorRepeatSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.MIRRORED_REPEAT
    )

    /** Linear filtering, edges clamped: the texture is stretched over its quad. */
    @JvmStatic
    fun defaultSampler(): TextureSampler = defaultSampler

    @JvmStatic
    fun repeatSampler(): TextureSampler = repeatSampler

    @JvmStatic
    fun mirrorRepeatSampler(): TextureSampler = mirrorRepeatSampler

    /**
     * An empty sampleable texture of the given size; [srgb] picks SRGB8_A8 (colour images)
     * over RGBA8 (masks and data).
     */
    @JvmStatic
    @JvmOverloads
    fun createTexture(width: Int, height: Int, engine: Engine, srgb: Boolean = true): Texture {
        return Texture.Builder()
            .width(width)
            .height(height)
            .levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(if (srgb) Texture.InternalFormat.SRGB8_A8 else Texture.InternalFormat.RGBA8)
            .usage(Texture.Usage.DEFAULT)
            .build(engine)
    }

    /** A texture the size of [bitmap] holding its pixels. */
    @JvmStatic
    @JvmOverloads
    fun createTexture(bitmap: Bitmap, engine: Engine, srgb: Boolean = true): Texture {
        val texture = createTexture(bitmap.width, bitmap.height, engine, srgb)
        upload(engine, texture, bitmap)
        return texture
    }

    /** Replaces the pixels of level 0 of [texture] with those of [bitmap]. */
    @JvmStatic
    fun upload(engine: Engine, texture: Texture, bitmap: Bitmap) {
        TextureHelper.setBitmap(engine, texture, 0, bitmap)
    }

    /** Sets a float[] uniform of any length. */
    @JvmStatic
    fun applyFloatVector(mi: MaterialInstance, name: String, values: FloatArray) {
        mi.setParameter(name, MaterialInstance.FloatElement.FLOAT, values, 0, values.size)
    }

    /** Sets a mat4 uniform from 16 column-major floats. */
    @JvmStatic
    fun applyFloatMatrix(mi: MaterialInstance, name: String, values: FloatArray) {
        mi.setParameter(name, MaterialInstance.FloatElement.MAT4, values, 0, 1)
    }
}
