/*
 * Builds the quad for one of six box faces from a rectangle in x and y and two thickness offsets
 * along z. It keeps the result in four arrays that the scene node's geometry getters read. Callers
 * push parameters through update, which stores whatever changed and only then runs the one builder
 * chosen by comparing the face index with the six slot getters. Each builder writes four corners,
 * one UV and one normal per corner, and an index array whose length and corner order come from
 * hasBackSide. The flipped flag only changes the UVs of the four side faces.
 */
package app.render

import android.graphics.RectF
import animation.keyframe.SceneNode
import app.graph.setTriangleIndices
import app.graph.setVector2
import app.graph.setVector3
import app.graph.setXyz
import app.render2.getColorSlot
import app.render2.getIndexSlot
import app.render2.getNormalSlot
import app.render2.getPositionSlot
import app.render2.getTangentSlot
import app.render2.getUvSlot
import app.util2.AppLogger
import app.util2.DebugFlags
import com.sellelix.math.Vector2
import com.sellelix.math.Vector3

/**
 * One face of a cube mesh; rebuilds its positions, normals, uvs and indices
 * whenever its parameters change.
 */
class CubeFace(faceIndex: Int) : SceneNode() {
    /**
     * Fixed at construction to a value in 0..5; update maps it to a builder by equality with
     * getPositionSlot and the other five slot getters.
     */
    private val faceIndex: Int
    /**
     * Stays false for the faces matched by getPositionSlot and getNormalSlot, because update never
     * copies textureStatus into it for them.
     */
    private var flipped = false
    /**
     * Z of the front quad; side faces run from minus negativeThickness up to this value. With 0.2
     * here and 0.1 below, the box is 0.3 deep.
     */
    private var positiveThickness = 0f
    /**
     * Stored as a positive amount and negated where used, so the back quad sits at z =
     * -negativeThickness.
     */
    private var negativeThickness = 0f
    /**
     * The four geometry arrays are null until the first rebuild, and every later rebuild replaces
     * them with new arrays instead of editing them in place.
     */
    private var positions: FloatArray? = null
    private var indices: IntArray? = null
    private var normals: FloatArray? = null
    private var uvs: FloatArray? = null
    private var hasBackSide: Short = 3 //1 or 2: one winding only; 3: both windings

    /**
     * Private copy of the last worldrc; update copies the values in, so later changes to the
     * caller's rectangle have no effect until the next update.
     */
    private val bounds = RectF()

    /**
     * Indices outside 0..5 throw IllegalStateException from error before the field is assigned.
     */
    init {
        if (faceIndex < 0 || faceIndex >= 6) {
            error("invalid face index:$faceIndex")
        }
        this.faceIndex = faceIndex
    }

    /**
     * *Back Face.
     */
    private fun buildBackFace() {
        // RectF keeps its arguments unsorted, so this gives left 0, top 1, right 1, bottom 0, and
        // the UVs below run (0,0), (1,0), (1,1), (0,1) around corners 0 to 3.
        val boder = RectF(0f, 1f, 1f, 0f)

        val ps = FloatArray(12)
        // Corners go left-bottom, right-bottom, right-top, left-top in the plane z =
        // -negativeThickness, the same x/y order as the front quad.
        ps.setVector3(0, Vector3(bounds.left, bounds.bottom, -negativeThickness))
        ps.setVector3(1, Vector3(bounds.right, bounds.bottom, -negativeThickness))
        ps.setVector3(2, Vector3(bounds.right, bounds.top, -negativeThickness))
        ps.setVector3(3, Vector3(bounds.left, bounds.top, -negativeThickness))
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        // All four corners share the -z normal, so the quad is shaded as one flat plane.
        val backVec = Vector3(0f, 0f, -1f)
        normal.setVector3(0, backVec)
        normal.setVector3(1, backVec)
        normal.setVector3(2, backVec)
        normal.setVector3(3, backVec)
        normals = normal

        // Value 1 gives corner triples 1-0-3 and 3-2-1, the reverse of the front face's order for
        // 1. Value 2 gives 3-0-1 and 1-2-3. Value 3 writes both pairs into a 12-entry array, and
        // any other value throws.
        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,1, 0,3)
            index.setTriangleIndices(1,3, 2,1)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,3, 0,1)
            index.setTriangleIndices(1,1, 2,3)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,1, 0,3)
            index.setTriangleIndices(1,3, 2,1)
            index.setTriangleIndices(2,3, 0,1)
            index.setTriangleIndices(3,1, 2,3)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * *Front Face.
     */
    private fun buildFrontFace() {
        // Front UVs always span the whole texture, whatever flipped holds.
        val boder = RectF(0f, 1f, 1f, 0f)

        val ps = FloatArray(12)
        // Same corner order as the back quad, moved to z = positiveThickness; with bounds left -1,
        // right 1, bottom -1, top 1 and thickness 0.2, corner 2 is (1, 1, 0.2).
        ps.setVector3(0, Vector3(bounds.left, bounds.bottom, positiveThickness))
        ps.setVector3(1, Vector3(bounds.right, bounds.bottom, positiveThickness))
        ps.setVector3(2, Vector3(bounds.right, bounds.top, positiveThickness))
        ps.setVector3(3, Vector3(bounds.left, bounds.top, positiveThickness))
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        val frontVec = Vector3(0f, 0f, 1f)
        normal.setVector3(0, frontVec)
        normal.setVector3(1, frontVec)
        normal.setVector3(2, frontVec)
        normal.setVector3(3, frontVec)
        normals = normal

        // Value 1 writes triples 0-1-2 and 2-3-0, value 2 the reversed 2-1-0 and 0-3-2, and value
        // 3 both pairs in that order, doubling the array to 12 entries.
        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,2, 1,0)
            index.setTriangleIndices(1,0, 3,2)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            index.setTriangleIndices(2,2, 1,0)
            index.setTriangleIndices(3,0, 3,2)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * *Left Face.
     */
    private fun buildLeftFace() {
        // Flipped maps the full texture. Otherwise set(0, 1, 0, 0) leaves left and right both 0,
        // so every corner gets u = 0 and this face samples one texture column, with v running 0 to
        // 1.
        val boder = RectF()
        if (flipped) {
            boder.set(0f, 1f, 1f, 0f)
        } else {
            boder.set(0f, 1f, 0f, 0f)
        }

        val ps = FloatArray(12)
        // The quad lies in the plane x = bounds.left and spans z from -negativeThickness to
        // positiveThickness; corner 0 is bottom-back and corner 1 is bottom-front.
        ps.setXyz(0, bounds.left, bounds.bottom, -negativeThickness)
        ps.setXyz(1, bounds.left, bounds.bottom, positiveThickness)
        ps.setXyz(2, bounds.left, bounds.top, positiveThickness)
        ps.setXyz(3, bounds.left, bounds.top, -negativeThickness)
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        val leftVec = Vector3(-1f, 0f, 0f)
        normal.setVector3(0, leftVec)
        normal.setVector3(1, leftVec)
        normal.setVector3(2, leftVec)
        normal.setVector3(3, leftVec)
        normals = normal

        // For each hasBackSide value the index layout is the same as the front face's; only the
        // corner positions differ.
        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,2, 1,0)
            index.setTriangleIndices(1,0, 3,2)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            index.setTriangleIndices(2,2, 1,0)
            index.setTriangleIndices(3,0, 3,2)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * *Right Face.
     */
    private fun buildRightFace() {
        // Unflipped, set(1, 1, 1, 0) puts u = 1 on every corner, the opposite edge column to the
        // left face's u = 0.
        val boder = RectF()
        if (flipped) {
            boder.set(0f, 1f, 1f, 0f)
        } else {
            boder.set(1f, 1f, 1f, 0f)
        }

        val ps = FloatArray(12)
        // Corners start at the front (positiveThickness) and go back, the reverse z order of the
        // left face, on the plane x = bounds.right.
        ps.setXyz(0, bounds.right, bounds.bottom, positiveThickness)
        ps.setXyz(1, bounds.right, bounds.bottom, -negativeThickness)
        ps.setXyz(2, bounds.right, bounds.top, -negativeThickness)
        ps.setXyz(3, bounds.right, bounds.top, positiveThickness)
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        val rightVec = Vector3(1f, 0f, 0f)
        normal.setVector3(0, rightVec)
        normal.setVector3(1, rightVec)
        normal.setVector3(2, rightVec)
        normal.setVector3(3, rightVec)
        normals = normal

        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,2, 1,0)
            index.setTriangleIndices(1,0, 3,2)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            index.setTriangleIndices(2,2, 1,0)
            index.setTriangleIndices(3,0, 3,2)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * *Top Face.
     */
    private fun buildTopFace() {
        // Unflipped, top and bottom are both 1, so every corner gets v = 1 while u runs 0 to 1,
        // and the texture's v = 1 row is stretched over this face.
        val boder = RectF()
        if (flipped) {
            boder.set(0f, 1f, 1f, 0f)
        } else {
            boder.set(0f, 1f, 1f, 1f)
        }

        val ps = FloatArray(12)
        // The quad lies at y = bounds.top with the +y normal below, spanning x across the bounds
        // and z from front to back.
        ps.setXyz(0, bounds.left, bounds.top, positiveThickness)
        ps.setXyz(1, bounds.right, bounds.top, positiveThickness)
        ps.setXyz(2, bounds.right, bounds.top, -negativeThickness)
        ps.setXyz(3, bounds.left, bounds.top, -negativeThickness)
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        val topVec = Vector3(0f, 1f, 0f)
        normal.setVector3(0, topVec)
        normal.setVector3(1, topVec)
        normal.setVector3(2, topVec)
        normal.setVector3(3, topVec)
        normals = normal

        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,2, 1,0)
            index.setTriangleIndices(1,0, 3,2)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            index.setTriangleIndices(2,2, 1,0)
            index.setTriangleIndices(3,0, 3,2)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * *Bottom Face.
     */
    private fun buildBottomFace() {
        // Unflipped, set(0, 0, 1, 0) gives v = 0 on every corner, the row opposite the top face's
        // v = 1.
        val boder = RectF()
        if (flipped) {
            boder.set(0f, 1f, 1f, 0f)
        } else {
            boder.set(0f, 0f, 1f, 0f)
        }

        val ps = FloatArray(12)
        // Corners run back to front at y = bounds.bottom, the reverse z order of the top quad.
        ps.setXyz(0, bounds.left, bounds.bottom, -negativeThickness)
        ps.setXyz(1, bounds.right, bounds.bottom, -negativeThickness)
        ps.setXyz(2, bounds.right, bounds.bottom, positiveThickness)
        ps.setXyz(3, bounds.left, bounds.bottom, positiveThickness)
        positions = ps

        val uv = FloatArray(8)
        uv.setVector2(0, Vector2(boder.left, boder.bottom))
        uv.setVector2(1, Vector2(boder.right, boder.bottom))
        uv.setVector2(2, Vector2(boder.right, boder.top))
        uv.setVector2(3, Vector2(boder.left, boder.top))
        uvs = uv

        val normal = FloatArray(12)
        val bottomVec = Vector3(0f, -1f, 0f)
        normal.setVector3(0, bottomVec)
        normal.setVector3(1, bottomVec)
        normal.setVector3(2, bottomVec)
        normal.setVector3(3, bottomVec)
        normals = normal

        val hs = hasBackSide.toInt()
        if (hs == 1) {
            val index = IntArray(6)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            indices = index
        } else if (hs == 2) {
            val index = IntArray(6)
            index.setTriangleIndices(0,2, 1,0)
            index.setTriangleIndices(1,0, 3,2)
            indices = index
        } else if (hs == 3) {
            val index = IntArray(12)
            index.setTriangleIndices(0,0, 1,2)
            index.setTriangleIndices(1,2, 3,0)
            index.setTriangleIndices(2,2, 1,0)
            index.setTriangleIndices(3,0, 3,2)
            indices = index
        } else {
            error("invalid hasbackside:$hasBackSide")
        }
    }

    /**
     * Does nothing; the geometry arrays are plain heap arrays held by this object.
     */
    override fun release() {
    }

    /**
     * The four getters use !!, so they throw NullPointerException until update has rebuilt once.
     * An update whose values all equal the initial state (false, 3, 0, 0, empty rect) rebuilds
     * nothing.
     */
    override fun getIndices(): IntArray {
        return indices!!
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

    /**
     * Every changed value is stored before any rebuild, so one call carrying several changes
     * rebuilds once with all the new values.
     */
    fun update(
        textureStatus: Boolean,
        hasBackSide: Short,
        posthick: Float,
        negthick: Float,
        worldrc: RectF,
    ) {
        var needUpdate = false

        // On the front and back faces a textureStatus change neither updates flipped nor forces a
        // rebuild, so the same difference is seen again on every call.
        if (flipped != textureStatus) {
            // the front and back faces ignore the texture flip
            if (faceIndex != getPositionSlot() && faceIndex != getNormalSlot()) {
                flipped = textureStatus
                needUpdate = true

                if (DebugFlags.enabled) {
                    AppLogger.error(
                        CubeMeshTokenHolder.cubeMeshToken,
                        "texturestatus change,$textureStatus"
                    )
                }
            }
        }

        // An invalid value is stored before the builder rejects it. The old arrays then stay in
        // place, and any later rebuild throws until a valid value arrives.
        if (this.hasBackSide != hasBackSide) {
            this.hasBackSide = hasBackSide
            needUpdate = true
            if (DebugFlags.enabled) {
                AppLogger.error(CubeMeshTokenHolder.cubeMeshToken, "hasBackSide change,$hasBackSide")
            }
        }

        // Plain float inequality: a NaN thickness never equals the stored NaN, so it forces a
        // rebuild on every call.
        if (positiveThickness != posthick) {
            positiveThickness = posthick
            needUpdate = true
            if (DebugFlags.enabled) {
                AppLogger.error(
                    CubeMeshTokenHolder.cubeMeshToken,
                    "positive_thickness change,$positiveThickness"
                )
            }
        }

        if (negativeThickness != negthick) {
            negativeThickness = negthick
            needUpdate = true
            if (DebugFlags.enabled) {
                AppLogger.error(
                    CubeMeshTokenHolder.cubeMeshToken,
                    "negtive_thickness change,$negativeThickness"
                )
            }
        }

        // RectF equality compares the four edges, so a new rect object holding the same values
        // causes no rebuild.
        if (bounds != worldrc) {
            bounds.set(worldrc)
            needUpdate = true
            if (DebugFlags.enabled) {
                AppLogger.error(CubeMeshTokenHolder.cubeMeshToken, "worldBound change,$bounds")
            }
        }

        // At most one builder runs. A face index in 0..5 that matches none of the six slot getters
        // throws here, even though it passed the constructor check.
        if (needUpdate) {
            //update this face
            if (faceIndex == getPositionSlot()) {
                buildFrontFace()
            } else if (faceIndex == getNormalSlot()) {
                buildBackFace()
            } else if (faceIndex == getUvSlot()) {
                buildLeftFace()
            } else if (faceIndex == getTangentSlot()) {
                buildTopFace()
            } else if (faceIndex == getColorSlot()) {
                buildRightFace()
            } else if (faceIndex == getIndexSlot()) {
                buildBottomFace()
            } else {
                error("invalid faceidx:$faceIndex")
            }
        }
    }
}
