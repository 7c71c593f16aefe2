/*
 * A scene node holding camera parameters; only an assigned CameraInfo that differs by value sets
 * CAMERA_BIT.
 */
package app.graph

open class CameraNode(
    name: String,
    cameraInfo: CameraInfo
) : SceneNode(SceneNode.nextId(), name) {
    var cameraInfo = cameraInfo
        set(value) {
            if (field != value) {
                field = value
                setState(NodeStates.CAMERA_BIT)
            }
        }

}
