/*
 * Provides a frame-drawing entry point over a Filament engine, renderer and view; the body only
 * reads RenderDebug.activeMode and uses none of its parameters.
 */
package app.render2

import com.google.android.filament.Engine
import com.google.android.filament.Renderer
import com.google.android.filament.View

object RenderPass {
    fun renderFrame(
        engine: Engine,
        renderer: Renderer,
        view: View,
        width: Int,
        height: Int,
        floating: Boolean,
        tree: Long,
        timeMs: Double,
    ) {
        RenderDebug.activeMode
    }
}
