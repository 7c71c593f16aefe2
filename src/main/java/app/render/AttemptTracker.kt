/*
 * Declares a layer, a time, a replaceable identity set through setIdentity, and a list of material
 * edit attempts that can be added to or removed.
 */
package app.render

import app.glb.MaterialAssetIdentity
import app.glb.MaterialEditAttempt
import layout.animation.nodes.filament.GlbLightDirection

internal interface AttemptTracker {
    val layout: GlbLightDirection
    fun identity(): MaterialAssetIdentity
    val time: Double
    val attempts: List<MaterialEditAttempt>

    fun setIdentity(identity: MaterialAssetIdentity)
    fun addAttempt(attempt: MaterialEditAttempt)
    fun removeAttempt(attempt: MaterialEditAttempt)
}
