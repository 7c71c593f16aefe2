/*
 * Destroys an IblBundle's engine resources: the skybox and texture only when present, and always
 * the indirect light, before its texture.
 */
package app.render2

import com.google.android.filament.Engine

object IblDestroyer {
    fun destroy(engine: Engine, ibl: IblBundle) {
        ibl.skybox?.let { engine.destroySkybox(it) }
        engine.destroyIndirectLight(ibl.indirectLight)
        ibl.indirectLightTexture?.let { engine.destroyTexture(it) }
    }
}
