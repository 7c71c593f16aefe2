/*
 * Contract for a source with a lifecycle, a settable source and time, mapping from layer time to
 * source time, and texture creation from resolved resources.
 */
package app.render

import layout.ae.resourcemanage.ui.CropInfo

interface ResourceSource {
    fun prepare()
    fun dispose()
    fun getOutput(): Any?
    fun start()
    fun setSource(source: Any, timeMs: Long)
    fun toSourceTime(resourceDurationMs: Double, layerTimeMs: Double): Long
    fun createTexture(resource: ResolvedReflectionResource, cropInfo: CropInfo?): Any
    fun getResource(resId: Long): ResolvedReflectionResource?
}
