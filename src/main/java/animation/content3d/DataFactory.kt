/*
 * Defines how world coordinates become a ContentRender; each implementation picks the concrete
 * render.
 */
package animation.content3d

import animation.keyframe.WorldCoordinates

interface DataFactory {
    fun create(worldCoordinate: WorldCoordinates): ContentRender
}
