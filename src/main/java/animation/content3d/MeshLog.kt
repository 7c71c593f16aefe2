/*
 * Log tag used by StrokeMeshContent's mesh messages.
 */
package animation.content3d

object MeshLog {
    const val TAG = "ContentGroupMesh"
}
