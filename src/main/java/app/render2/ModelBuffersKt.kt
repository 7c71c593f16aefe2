/*
 * Packs vertex data into native-byte-order ByteBuffers for Filament: positions, UVs, 32-bit
 * indices and per-vertex line colors, plus normals turned into tangent-frame quaternions through
 * SurfaceOrientation. Every builder allocates a buffer, writes through a typed view, rewinds and
 * returns it, so callers read from position 0. The mesh builders derive the vertex count from the
 * normal array and send it through toQuatBuffer, while buildLineBuffers converts packed sRGB color
 * ints to linear RGBA floats. The constants and getters at the end expose fixed slot numbers, the
 * float size and face indices.
 */
@file:JvmName("ModelBuffersKt")

package app.render2

import android.graphics.Color
import app.util2.AppLogger
import com.airbnb.lottie.persist.Point3D
import com.google.android.filament.Colors
import com.google.android.filament.SurfaceOrientation
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Fixed slot numbers, returned unchanged by the getters further down.
 */
const val NORMAL_SLOT = 1
const val POSITION_SLOT = 0
const val UV_SLOT = 2
const val COLOR_SLOT = 3
/**
 * Size of one float in bytes, used for every buffer size computed here.
 */
const val FLOAT_BYTES = 4
const val INDEX_SLOT = 5
const val TAG = "Fi3DModel"
const val TANGENT_SLOT = 4

/**
 * Builds one quaternion (four floats, 16 bytes) per vertex from tightly packed xyz normals;
 * callers must pass a buffer holding exactly vertcount normals.
 */
fun toQuatBuffer(normbuffer: ByteBuffer, vertcount: Int): ByteBuffer {
    // Integer division drops trailing bytes: a 30-byte buffer gives 30/4/3 = 2, so it passes for
    // vertcount 2; a mismatch throws IllegalStateException through error().
    if(normbuffer.limit() / FLOAT_BYTES / 3 != vertcount){
        error("normbuffer.limit:${normbuffer.limit() / FLOAT_BYTES / 3},vertcount:$vertcount")
    }
    val orientation  = SurfaceOrientation.Builder().normals(normbuffer).vertexCount(vertcount).build()
    // Two vertices need 2 * 4 * 4 = 32 bytes.
    val slotBuffer = ByteBuffer.allocateDirect(vertcount * (3+1) * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    orientation.getQuatsAsFloat(slotBuffer)
    slotBuffer.rewind()
    return slotBuffer
}

/**
 * The float view keeps its own position, so the byte buffer keeps position 0 and its limit spans
 * all size * 4 bytes.
 */
fun FloatArray.toFloatBuffer(): ByteBuffer {
    val buffer = ByteBuffer.allocate(this.size * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    buffer.asFloatBuffer().put(this)
    buffer.rewind()
    return buffer
}

/**
 * Indices are stored as 32-bit ints, four bytes each.
 */
fun toIndexBuffer(indice: IntArray): ByteBuffer {
    val slotBuffer = ByteBuffer.allocate(indice.size * Int.SIZE_BYTES).order(ByteOrder.nativeOrder())
    slotBuffer.asIntBuffer().put(indice)
    slotBuffer.rewind()
    return slotBuffer
}

/**
 * Returns positions (3 floats per point) and linear RGBA colors (4 floats per point); both lists
 * must be non-empty or error() throws.
 */
fun buildLineBuffers(
    pos: List<Point3D>,
    colors: List<Int>
): Pair<ByteBuffer, ByteBuffer> {
    if (colors.size <= 0) {
        error("colorsize <= 0")
    }
    if (pos.size <= 0) {
        error("line size <= 0")
    }
    val posBuffer = ByteBuffer.allocate(pos.size * 3 * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    val vertex = posBuffer.asFloatBuffer()
    for (v in pos) {
        vertex.put(v.x)
        vertex.put(v.y)
        vertex.put(v.z)
    }
    posBuffer.rewind()

    //four float for color
    val colorBuffer =
        ByteBuffer.allocate(FLOAT_BYTES * pos.size * 4).order(ByteOrder.nativeOrder())
    val colorFloat = colorBuffer.asFloatBuffer()
    // With one color per point each is converted in order; otherwise the branch below pairs colors
    // with points by index.
    if (colors.size == pos.size) {
        colors.forEach {
            val fValue = Colors.toLinear(
                Colors.RgbaType.SRGB,
                Color.red(it) / 255.0f,
                Color.green(it) / 255.0f,
                Color.blue(it) / 255.0f,
                Color.alpha(it) / 255.0f
            )
            colorFloat.put(fValue)
        }
    } else {
        // Points beyond the color list reuse the last color, and extra colors are ignored: 4
        // points with [A, B] give A, B, B, B. Because colors is non-empty, index 0 always sets
        // prev.
        var prev: Int? = null
        for (i in 0 until pos.size) {
            if (i < colors.size) {
                prev = colors[i]
            } else {
                // The elvis check also smart-casts prev to non-null for the Color calls below.
                prev ?: error("prev is null")
            }
            val fValue = Colors.toLinear(
                Colors.RgbaType.SRGB,
                Color.red(prev) / 255.0f,
                Color.green(prev) / 255.0f,
                Color.blue(prev) / 255.0f,
                Color.alpha(prev) / 255.0f
            )
            colorFloat.put(fValue)
        }
    }
    colorBuffer.rewind()

    return Pair(posBuffer, colorBuffer)
}

/**
 * Returns raw positions and per-vertex quaternions; the vertex count comes from the normals alone,
 * so 9 normal floats give 3 vertices and a 48-byte quaternion buffer.
 */
fun buildPosNormBuffers(pos: FloatArray, norm: FloatArray): Pair<ByteBuffer, ByteBuffer> {
    val bb = ByteBuffer.allocate(norm.size * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    bb.asFloatBuffer().put(norm)
    bb.rewind()

    val bb2 = ByteBuffer.allocate(pos.size * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    bb2.asFloatBuffer().put(pos)
    bb2.rewind()

    val size: Int = norm.size / 3
    val bb3 : ByteBuffer
    // An empty normal array skips SurfaceOrientation and returns a zero-capacity buffer after
    // logging.
    if (size > 0) {
        bb3 = toQuatBuffer(bb, size)
    } else {
        AppLogger.error(TAG, "vertex count < 1")
        bb3 = ByteBuffer.allocate(size * (3+1) * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    }
    return Pair(bb2, bb3)
}

/**
 * Like buildPosNormBuffers but also returns the UV floats; the result order is positions, UVs,
 * quaternions.
 */
fun buildPosUvNormBuffers(
    pos: FloatArray,
    uv: FloatArray,
    norm: FloatArray
): Triple<ByteBuffer, ByteBuffer, ByteBuffer> {
    // Holds the raw normals; toQuatBuffer turns them into quaternions below.
    val bnormquaternion = ByteBuffer.allocate(norm.size * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    bnormquaternion.asFloatBuffer().put(norm)
    bnormquaternion.rewind()

    val buffer1 = ByteBuffer
        .allocate(pos.size * FLOAT_BYTES)
        .order(ByteOrder.nativeOrder())
    buffer1.asFloatBuffer().put(pos)
    buffer1.rewind()

    val buffer2 = ByteBuffer
        .allocate(uv.size * FLOAT_BYTES)
        .order(ByteOrder.nativeOrder())
    buffer2.asFloatBuffer().put(uv)
    buffer2.rewind()

    val size: Int = norm.size / 3
    // As in buildPosNormBuffers, zero normals give an empty quaternion buffer instead of a
    // SurfaceOrientation call.
    val buffer3 = if (size > 0) {
        toQuatBuffer(bnormquaternion, size)
    } else {
        AppLogger.error(TAG, "vertex count < 1")
        ByteBuffer.allocate(size * (3+1) * FLOAT_BYTES).order(ByteOrder.nativeOrder())
    }
    return Triple(buffer1, buffer2, buffer3)
}

// Index of each of the six faces of a cuboid mesh in the per-face arrays (front is the position slot, back the normal slot).
fun getPositionSlot(): Int = POSITION_SLOT
fun getNormalSlot(): Int = NORMAL_SLOT
fun getUvSlot(): Int = UV_SLOT
fun getColorSlot(): Int = COLOR_SLOT
fun getTangentSlot(): Int = TANGENT_SLOT
fun getIndexSlot(): Int = INDEX_SLOT
/**
 * Bytes per float, the same value used in every buffer size above.
 */
fun getFloatBytes(): Int = FLOAT_BYTES

// The four side faces follow the front (0) and back (1) faces: 2 left, 3 right, 4 top, 5 bottom.
fun getLeftFaceIndex(): Int = 2
fun getRightFaceIndex(): Int = 3
fun getTopFaceIndex(): Int = 4
fun getBottomFaceIndex(): Int = 5
