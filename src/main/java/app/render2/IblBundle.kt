package app.render2

import com.google.android.filament.IndirectLight
import com.google.android.filament.Skybox
import com.google.android.filament.Texture

// 把多个 GPU 资源绑成一组的值容器。

data class IblBundle(
    // 环境光
    var indirectLight: IndirectLight,
    // 环境光对应的 texture
    var indirectLightTexture: com.google.android.filament.Texture?,
    // skybox
    var skybox: Skybox?,
)
