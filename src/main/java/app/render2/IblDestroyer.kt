package app.render2

import com.google.android.filament.Engine

fun destroy(engine: Engine, ibl: Ibl) {
    ibl.skybox?.let { engine.destroySkybox(it) }
    engine.destroyIndirectLight(ibl.indirectLight)
    ibl.indirectLightTexture?.let { engine.destroyTexture(it) }
}
