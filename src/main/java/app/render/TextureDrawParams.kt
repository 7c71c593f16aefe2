package app.render

import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler

/**
 *
 * @param texture 需要渲染的纹理
 * @param rawTexture 是否为原始纹理
 * @param transform textureNode的矩阵
 *
 * @param needGama2Linear 是否需要移除伽玛处理
 *  Texture Sampler需要知道当前对应Texture buffer在linear space下还是Gamma空间下
 */
class TextureDrawParams(
    val texture: Texture,
    val rawTexture: Boolean,
    val sampler: TextureSampler, val transform: FloatArray, val needGama2Linear: Boolean = false
) {
    val isNeedGamma2Linear: Boolean get() = needGama2Linear
    val isRawTexture: Boolean get() = rawTexture
}
