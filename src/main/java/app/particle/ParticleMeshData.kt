/*
 * Pulls one particle mesh out of native memory and checks that its per-vertex arrays agree in
 * size. The constructor fetches a native vertex handle and then reads positions, indices, uvs,
 * normals, a bounding box, colors and per-particle values through it. It packs rotation, opacity
 * and size into attributes. release and finalize both free the handle, and release clears it so
 * the native call runs at most once.
 */
package app.particle

import animation.keyframe.SceneNode
import com.airbnb.lottie.persist.Point3D
import com.elrirel.natives.RustNatives

/**
 * The native handle must stay live while the arrays are read, so every read happens in the
 * constructor.
 */
class ParticleMeshData : SceneNode {
    var vertexHandle: Long? = null
    private var positions: FloatArray?
    @JvmField
    val indices: IntArray?
    private var uvs: FloatArray?
    @JvmField
    val normals: FloatArray?
    val boxMin: Point3D
    val boxMax: Point3D

    @JvmField
    // 4 floats per color
    var colors: FloatArray?

    // 4 floats per particle: rotation, opacity, size
    @JvmField
    var attributes: FloatArray?

    constructor(particleNative: Long, idx: Int, shapeType: Int) : super() {
        vertexHandle = RustNatives.getPartcileMeshVertex(particleNative, idx)
        val nativePtr = vertexHandle!!
        positions = RustNatives.getPartcileMeshPos(nativePtr)
        indices = RustNatives.getPartcileMeshIndex(nativePtr)
        uvs = RustNatives.getPartcileMeshUV(nativePtr)
        normals = RustNatives.getPartcileMeshNorm(nativePtr)
        val coord = RustNatives.getParticleMeshBox(nativePtr)
        // The box arrives as six floats, min xyz then max xyz; any other length leaves both
        // corners at the default Point3D.
        if (coord.size == 6) {
            boxMin = Point3D(coord[0], coord[1], coord[2])
            boxMax = Point3D(coord[3], coord[4], coord[5])
        } else {
            boxMin = Point3D()
            boxMax = Point3D()
        }

        colors = RustNatives.getPartcileMeshColor(nativePtr)
        val colorCount = colors!!.size / 4

        // A mesh with 10 vertices must give 30 position floats, 40 color floats, 10 rotations, 10
        // opacities and 20 uv floats, and any mismatch throws before attributes is used.
        if (colorCount == positions!!.size / 3) {
            val sizeAll = RustNatives.getPartcileMeshSize(nativePtr)
            val rotationAll = RustNatives.getPartcileMeshRotation(nativePtr)
            val opacityAll = RustNatives.getPartcileMeshOpaque(nativePtr)
            if (positions!!.size / 3 == rotationAll!!.size) {
                if (opacityAll.size != rotationAll.size) {
                    throw IllegalStateException("opacity.size:" + opacityAll.size + " != ratation.size:" + rotationAll.size)
                }

                // Four slots per particle: slot 0 takes the rotation, slot 1 the opacity and slot
                // 2 the size, while slot 3 keeps the zero it was created with; 10 particles give
                // 40 floats.
                attributes = FloatArray(rotationAll.size * 4)
                if (uvs!!.size / 2 == positions!!.size / 3) {
                    for (i in rotationAll.indices) {
                        val r = rotationAll[i]
                        val s = sizeAll!![i]
                        val index = i * 4
                        attributes!![index] = r
                        attributes!![index + 1] = opacityAll[i] // opacity

                        attributes!![index + 2] = s
                    }
                } else {
                    throw IllegalStateException("invalid uvs:" + uvs!!.size / 2 + " != vertex:" + positions!!.size / 3)
                }
            } else {
                throw IllegalStateException("rotation size:" + rotationAll.size + " != vertex.size:" + positions!!.size / 3)
            }
        } else {
            throw IllegalStateException(
                "vertex size:" + positions!!.size / 3 + " != colors.size:" + colors!!.size / 4
            )
        }
    }

    /**
     * Clearing the handle afterwards keeps finalize from freeing the same native mesh again.
     */
    override fun release() {
        if (vertexHandle != null) {
            RustNatives.releaseParticleMeshVertex(vertexHandle!!)
        }
        vertexHandle = null
    }

    override fun getIndices(): IntArray {
        return indices!!
    }

    override fun getPoint3D(): Point3D? {
        return this.boxMax
    }

    override fun getPoint3DAlt(): Point3D? {
        return boxMin
    }

    override fun getVertices(): FloatArray {
        return normals!!
    }

    override fun getNormals(): FloatArray {
        return uvs!!
    }

    override fun getColors(): FloatArray {
        return positions!!
    }

    fun getColors2(): FloatArray? {
        return colors
    }

    protected fun finalize() {
        if (vertexHandle != null) {
            RustNatives.releaseParticleMeshVertex(vertexHandle!!)
        }
    }

    fun getAttributes(): FloatArray? {
        return this.attributes
    }
}
