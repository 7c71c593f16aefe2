/*
 * Builds a flat rectangle mesh from worldRect, producing positions, UVs, normals and triangle
 * indices together whenever setWorldRect gets a different rect or face mode. renderFace 1 and 2
 * give one quad (4 vertices, 2 triangles), and 3 gives two quads one onePixelWorldLen apart (8
 * vertices, 4 triangles). isFront chooses which side of z = 0 the geometry lies on, and which way
 * its normals and winding face. onePixelWorldLen must be positive before any build.
 */
package app.render

import android.graphics.RectF
import animation.keyframe.SceneNode
import app.geom.RectPool
import app.graph.setVector2
import app.graph.setVector3
import com.sellelix.math.Vector2
import com.sellelix.math.Vector3

class FaceQuadMesh(val isFront: Boolean) : SceneNode() {
    /**
     * The buffers are only assigned in buildGeometry, so reading them before the first build
     * throws.
     */
    lateinit var vertexBuffer: FloatArray
    lateinit var indicesBuffer: IntArray
    lateinit var uvsBuffer: FloatArray
    lateinit var normalBuffer: FloatArray

    var worldRect = RectF()

    /** 1: 单面, 2: 单面反向, 3: 双面 */
    var renderFace: Short = 1
    public var onePixelWorldLen: Float = 0.0f

    fun buildGeometry() {
        val needBorder = renderFace == 3.toShort();

        // The check runs before any buffer is replaced, so a failed check (IllegalStateException)
        // leaves the previous geometry in place.
        check(onePixelWorldLen > 0) { "OnePixelWorldLen is not set" }
        if (!needBorder) {
            vertexBuffer = FloatArray(4 * 3)
            indicesBuffer = IntArray(6)
            uvsBuffer = FloatArray(4 * 2)
            normalBuffer = FloatArray(4 * 3)

            // uvRc has top 1 and bottom 0, so the bottom-left vertex gets UV (0, 0) and the
            // top-right vertex gets (1, 1).
            val uvRc = RectPool.instance.obtainRectF(0.0f, 1.0f, 1.0f, 0.0f)

            // The back mesh sits one onePixelWorldLen behind the front mesh, so the two never
            // share a depth. For example, with onePixelWorldLen 0.01 the back mesh is at z =
            // -0.01.
            val z = if (isFront) 0f else -onePixelWorldLen

            val bl = Vector3(worldRect.left, worldRect.bottom, z)

            val br = Vector3(worldRect.right, worldRect.bottom, z)

            val tr = Vector3(worldRect.right, worldRect.top, z)

            val tl = Vector3(worldRect.left, worldRect.top, z)

            vertexBuffer.setVector3(0, bl)
                .setVector3(1, br)
                .setVector3(2, tr)
                .setVector3(3, tl)

            uvsBuffer
                .setVector2(0, Vector2(uvRc.left, uvRc.bottom))
                .setVector2(1, Vector2(uvRc.right, uvRc.bottom))
                .setVector2(2, Vector2(uvRc.right, uvRc.top))
                .setVector2(3, Vector2(uvRc.left, uvRc.top))

            val normal: Vector3

            if (isFront)
                normal = Vector3(0f, 0f, 1f)
            else
                normal = Vector3(0f, 0f, -1f)

            // Mode 2 flips the normal to match the reversed winding chosen in the index step
            // below.
            if (renderFace == 2.toShort())
                normal.z *= -1f

            normalBuffer.setVector3(0, normal)
                .setVector3(1, normal)
                .setVector3(2, normal)
                .setVector3(3, normal)

        } else {
            // Vertices 0-3 form the quad at frontZ and vertices 4-7 the quad at backZ. Both quads
            // reuse the same UV corners.
            vertexBuffer = FloatArray(8 * 3)
            uvsBuffer = FloatArray(8 * 2)
            indicesBuffer = IntArray(12)
            normalBuffer = FloatArray(8 * 3)

            val uvRc = RectF(0.0f, 1.0f, 1.0f, 0.0f)

            val frontZ: Float
            val backZ: Float
            // The front mesh spans z 0 to onePixelWorldLen and the back mesh spans
            // -2·onePixelWorldLen to -onePixelWorldLen. With 0.01 that is [0, 0.01] against
            // [-0.02, -0.01], so the two slabs do not overlap.
            if (isFront) {
                frontZ = onePixelWorldLen
                backZ = 0f
            } else {
                backZ = -onePixelWorldLen
                frontZ = -2.0f * onePixelWorldLen
            }
            var bl = Vector3(worldRect.left, worldRect.bottom, frontZ)

            var br = Vector3(worldRect.right, worldRect.bottom, frontZ)

            var tr = Vector3(worldRect.right, worldRect.top, frontZ)

            var tl = Vector3(worldRect.left, worldRect.top, frontZ)

            vertexBuffer.setVector3(0, bl)
                .setVector3(1, br)
                .setVector3(2, tr)
                .setVector3(3, tl)
            //----------------------------------------
            bl = Vector3(worldRect.left, worldRect.bottom, backZ)

            br = Vector3(worldRect.right, worldRect.bottom, backZ)

            tr = Vector3(worldRect.right, worldRect.top, backZ)

            tl = Vector3(worldRect.left, worldRect.top, backZ)

            vertexBuffer.setVector3(4, bl)
                .setVector3(5, br)
                .setVector3(6, tr)
                .setVector3(7, tl)


            uvsBuffer
                .setVector2(0, Vector2(uvRc.left, uvRc.bottom))
                .setVector2(1, Vector2(uvRc.right, uvRc.bottom))
                .setVector2(2, Vector2(uvRc.right, uvRc.top))
                .setVector2(3, Vector2(uvRc.left, uvRc.top))
                .setVector2(4, Vector2(uvRc.left, uvRc.bottom))
                .setVector2(5, Vector2(uvRc.right, uvRc.bottom))
                .setVector2(6, Vector2(uvRc.right, uvRc.top))
                .setVector2(7, Vector2(uvRc.left, uvRc.top))
            //
            val frontNormal: Vector3
            val backNormal: Vector3

            // Each quad's normal points away from the other quad, that is, outward from the slab
            // on both sides.
            if (isFront) {
                frontNormal = Vector3(0f, 0f, 1f)
                backNormal = Vector3(0f, 0f, -1f)
            } else {
                frontNormal = Vector3(0f, 0f, -1f)
                backNormal = Vector3(0f, 0f, 1f)
            }

            normalBuffer.setVector3(0, frontNormal)
                .setVector3(1, frontNormal)
                .setVector3(2, frontNormal)
                .setVector3(3, frontNormal)

            normalBuffer.setVector3(4, backNormal)
                .setVector3(5, backNormal)
                .setVector3(6, backNormal)
                .setVector3(7, backNormal)
        }


        // Indices 0,1,2 / 2,3,0 run bottom-left, bottom-right, top-right, which is
        // counter-clockwise seen from +z. The other branches reverse this order where the face
        // must point to -z. A renderFace outside 1-3 leaves every index at 0.
        if (isFront) {
            if (renderFace == 1.toShort()) {
                indicesBuffer[0] = 0
                indicesBuffer[1] = 1
                indicesBuffer[2] = 2
                indicesBuffer[3] = 2
                indicesBuffer[4] = 3
                indicesBuffer[5] = 0
            } else if (renderFace == 3.toShort()) {
                indicesBuffer[0] = 0
                indicesBuffer[1] = 1
                indicesBuffer[2] = 2
                indicesBuffer[3] = 2
                indicesBuffer[4] = 3
                indicesBuffer[5] = 0

                // The second quad is wound opposite to the first, so it faces -z, out the back of
                // the slab.
                indicesBuffer[6] = 6
                indicesBuffer[7] = 5
                indicesBuffer[8] = 4
                indicesBuffer[9] = 4
                indicesBuffer[10] = 7
                indicesBuffer[11] = 6
            } else if (renderFace == 2.toShort()) {
                indicesBuffer[0] = 2
                indicesBuffer[1] = 1
                indicesBuffer[2] = 0
                indicesBuffer[3] = 0
                indicesBuffer[4] = 3
                indicesBuffer[5] = 2
            }
        } else {
            // The back mesh uses 0,3,2 / 2,1,0, the mirror of the front order, so its single quad
            // faces -z.
            if (renderFace == 1.toShort()) {
                indicesBuffer[0] = 0
                indicesBuffer[1] = 3
                indicesBuffer[2] = 2
                indicesBuffer[3] = 2
                indicesBuffer[4] = 1
                indicesBuffer[5] = 0
            } else if (renderFace == 3.toShort()) {
                indicesBuffer[0] = 0
                indicesBuffer[1] = 3
                indicesBuffer[2] = 2
                indicesBuffer[3] = 2
                indicesBuffer[4] = 1
                indicesBuffer[5] = 0

                // Here the quad at -onePixelWorldLen is wound counter-clockwise from +z, facing
                // out of the slab toward the front mesh.
                indicesBuffer[6] = 6
                indicesBuffer[7] = 7
                indicesBuffer[8] = 4
                indicesBuffer[9] = 4
                indicesBuffer[10] = 5
                indicesBuffer[11] = 6
            } else if (renderFace == 2.toShort()) {
                indicesBuffer[0] = 2
                indicesBuffer[1] = 3
                indicesBuffer[2] = 0
                indicesBuffer[3] = 0
                indicesBuffer[4] = 1
                indicesBuffer[5] = 2
            }
        }
    }

    override fun getVertices(): FloatArray {
        return normalBuffer
    }

    override fun getColors(): FloatArray {
        return vertexBuffer
    }

    override fun getIndices(): IntArray {
        return indicesBuffer
    }

    override fun getNormals(): FloatArray {
        return uvsBuffer
    }

    override fun release() {
    }

    /**
     * Rebuilds only when the mode or the rect's coordinates differ, since RectF equals compares
     * values. The caller's RectF object itself is stored, not a copy. Later changes to it
     * therefore alter worldRect without a rebuild, and passing the same object again also skips
     * the rebuild because it equals itself.
     */
    fun setWorldRect(worldRc: RectF, renderFace: Short) {
        if (this.renderFace == renderFace && worldRc == this.worldRect) {
            return
        }
        this.worldRect = worldRc
        this.renderFace = renderFace
        buildGeometry()
    }
}
