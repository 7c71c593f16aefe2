/*
 * Declares a manager that hands out scene leases by pixel size or by world coordinates and takes
 * them back by size token. It also attaches, detaches, flushes, finishes and destroys scenes.
 */
package animation.keyframe

import dratetec.DrateTecValue

interface SceneManager {

    fun createLeaseSized(width: Int, height: Int): SceneLease

    fun createLease(worldCoordinate: WorldCoordinates): SceneLease

    fun releaseLease(token: SceneSizeToken, scene: SceneHost)

    fun setColorGroup(colorG: DrateTecValue?)

    fun flush()

    fun finish(userCancel: Boolean)

    fun attachScene(scene: SceneHost)

    fun detachScene(scene: SceneHost, userCancel: Boolean)

    fun destroy()
}
