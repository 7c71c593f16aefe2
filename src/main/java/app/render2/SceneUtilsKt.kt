/*
 * Converts scene coordinates into world space and builds camera poses and view-projection
 * matrices. Positions scale x and y by half the larger of getLeft and getTop, while z goes through
 * scaleY. buildViewProjectionMatrix turns a CameraInfo, or a default pose when it is null, into a
 * look-at view matrix, multiplies it with a perspective or orthographic projection, and returns
 * the 16 values.
 */
@file:JvmName("SceneUtils")

package app.render2

import android.opengl.Matrix
import animation.keyframe.WorldCoordinates
import app.graph.CameraInfo
import com.airbnb.lottie.persist.Point3D
import com.sellelix.math.Matrix4
import com.sellelix.math.Quaternion
import com.sellelix.math.Vector3
import java.nio.ByteBuffer
import kotlin.math.max

val sceneName = "SceneImpl"


/**
 * Far plane of the default orthographic projection.
 */
val DEFAULT_SCALE = 50.0f

internal fun createCamera(
    info: CameraInfo,
    worldCoords: WorldCoordinates
): CameraPose {
    val position = Vector3()
    writeWorldPosition(info.pos, position, worldCoords)
    val target = Vector3(0f, 0f, -1f)
    val q = Quaternion()
    val m = Matrix4()
    // The direction rotates only the forward vector, which is then normalized; the camera rotation
    // then turns both forward and up, so roll also tilts up.
    applyRotation(m, q, target, info.direction)
    target.nor()
    val up = Vector3(0f, 1f, 0f)
    applyRotation(m, q, target, info.rotation)
    applyRotation(m, q, up, info.rotation)
    // The target lies one unit ahead of the position along the rotated forward vector.
    return CameraPose(position, Vector3(position).add(target), up)
}

/**
 * Rotates `target` in place about X, then Y, then Z, skipping zero angles; `m` and `q` are scratch
 * objects overwritten each step.
 */
fun applyRotation(
    m: Matrix4,
    q: Quaternion,
    target: Vector3,
    rotation: Point3D
) {
    if (rotation.x != 0f) {
        val q = q.setFromAxis(Vector3.X, rotation.x)
        val m4 = m.set(q)
        target.mul(m4)
    }
    if (rotation.y != 0f) {
        val q = q.setFromAxis(Vector3.Y, rotation.y)
        val m4 = m.set(q)
        target.mul(m4)
    }
    if (rotation.z != 0f) {
        val q = q.setFromAxis(Vector3.Z, rotation.z)
        val m4 = m.set(q)
        target.mul(m4)
    }
}

fun scaleDirection(direction: Point3D, worldCoordinate: WorldCoordinates): Point3D {
    // E.g. left 1920 and top 1080 give 960, so direction (0.5, 0, 1) becomes (480, 0, 960); unlike
    // positions, z is scaled the same way.
    val compScale = max(worldCoordinate.getLeft(), worldCoordinate.getTop()) / 2
    return Point3D(
        direction.x * compScale,
        direction.y * compScale,
        direction.z * compScale
    )
}

/*
* convert pos to world pos.
* */
fun toWorldPosition(
    pos: Point3D,
    worldCoords: WorldCoordinates
): Point3D {
    // Only x and y use this factor; z goes through scaleY.
    val compScaleX = max(worldCoords.getLeft(), worldCoords.getTop()) / 2
    return Point3D(
        pos.x * compScaleX,
        pos.y * compScaleX,
        worldCoords.scaleY(pos.z)
    )
}

fun writeWorldPosition(
    pos: Point3D,
    dst: Vector3,
    worldCoords: WorldCoordinates
) {
    // Same mapping as toWorldPosition, but writes into `dst` without allocating.
    val compScaleX = max(worldCoords.getLeft(), worldCoords.getTop()) / 2
    dst.set(
        pos.x * compScaleX,
        pos.y * compScaleX,
        worldCoords.scaleY(pos.z),
    )
}

fun buildViewProjectionMatrix(
    camera: CameraInfo?,
    worldCoords: WorldCoordinates
): FloatArray {
    val projectionMatrix = FloatArray(16)
    val viewMatrix = FloatArray(16)
    val cam = if (camera != null) {
        createCamera(camera, worldCoords)
    } else {
        // With no camera, the default position looks at the origin with +Y up.
        CameraPose(
            Filament3DManager.DEFAULTS.defaultCameraPosition,
            Vector3(),
            Vector3(0f, 1f, 0f)
        )
    }
    val viewPos = cam.position
    val lookAt = cam.target
    Matrix.setLookAtM(
        viewMatrix, 0,
        viewPos.x, viewPos.y, viewPos.z,
        lookAt.x, lookAt.y, lookAt.z,
        cam.up.x, cam.up.y, cam.up.z
    )
    if (camera != null && !camera.isOrth) {
        // Aspect ratio is world width over height; Android perspectiveM takes fov as vertical
        // degrees.
        Matrix.perspectiveM(
            projectionMatrix,
            0,
            camera.fov,
            worldCoords.getWidth() / worldCoords.getHeight(),
            camera.nearPlane.toFloat(),
            camera.farPlane.toFloat()
        )
    } else {
        // The orthographic box is centred on the axis, e.g. width 1920 spans -960 to 960; without
        // a camera near is 1 and far is DEFAULT_SCALE.
        val hFov = if (camera != null) camera.worldWidth else worldCoords.getLeft()
        val vFov = if (camera != null) camera.worldHeight else worldCoords.getTop()

        Matrix.orthoM(
            projectionMatrix, 0,
            -hFov / 2f, hFov / 2f,
            -vFov / 2f, vFov / 2f,
            if (camera != null) camera.nearPlane.toFloat() else 1.0f,
            if (camera != null) camera.farPlane.toFloat() else DEFAULT_SCALE
        )
    }
    val m4Projection = Matrix4(projectionMatrix)
    // Projection times view, so points are transformed by the view first.
    val m4ModelViewMatrix = m4Projection.mul(Matrix4(viewMatrix))
    val outputMatrix = m4ModelViewMatrix.getValues()
    return outputMatrix
}




/**
 * Writes x, y, u, v as four floats in that order, advancing the buffer by 16 bytes.
 */
fun ByteBuffer.putVector4(v: Vertex2D): ByteBuffer {

    putFloat(v.x.toFloat())
    putFloat(v.y.toFloat())
    putFloat(v.u.toFloat())
    putFloat(v.v.toFloat())
    return this
}
