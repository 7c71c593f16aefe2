/*
 * Open subclass of CameraNode that passes its name and camera info through unchanged.
 */
package app.render

import app.graph.CameraInfo
import app.graph.CameraNode

open class CameraLayer(name: String, cameraInfo: CameraInfo): CameraNode( name, cameraInfo)
