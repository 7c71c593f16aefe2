package app.maker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Writes a GIF89a file frame by frame. Each frame gets its own palette of at most 255 colours
 * (exact when the frame has no more, else median cut, optionally with Floyd-Steinberg dithering);
 * one more index is transparent. Frames with transparent pixels show what is under them: the
 * background colour when it is opaque, else nothing.
 *
 * @param loop how often the animation repeats; negative repeats forever
 * @param backgroundColor colour laid under every frame; 0 keeps transparent pixels transparent
 * @param similarityReduce 0..100: a pixel whose colour differs from the one already shown by at
 * most this percent is left transparent, so the earlier colour stays and the frame compresses
 * better; 0 turns this off
 */
class GifFileMaker(
    private val width: Int,
    private val height: Int,
    private val loop: Int,
    private val backgroundColor: Int,
    private val path: String,
    private val dither: Boolean,
    private val similarityReduce: Int
) : GifMaker {

    private var out: OutputStream? = null
    private var failed = false
    private var frameCount = 0

    /** What a viewer shows after the frames written so far; 0 where nothing is. */
    private val shown = IntArray(width * height)

    /** The last frame's image data, written once the next frame tells how it must be disposed. */
    private var pending: ByteArray? = null
    private var pendingDelayCs = 0
    private var pendingTransparent = 0

    /** Delays are kept in hundredths of a second; the rest carries on so the total time stays. */
    private var totalMs = 0L
    private var writtenCs = 0L

    init {
        try {
            File(path).parentFile?.mkdirs()
            out = BufferedOutputStream(FileOutputStream(path))
        } catch (e: IOException) {
            failed = true
        }
    }

    override fun addFrame(bitmap: Bitmap, delayMs: Int): Boolean {
        val stream = out
        if (failed || stream == null) {
            return false
        }
        try {
            val pixels = readPixels(bitmap)
            if (frameCount == 0) {
                writeHeader(stream)
            }
            // A pixel that turns transparent over a shown one needs the canvas cleared first.
            var clear = false
            for (i in pixels.indices) {
                if (isTransparent(pixels[i]) && !isTransparent(shown[i])) {
                    clear = true
                    break
                }
            }
            flushPending(stream, if (clear) DISPOSE_TO_BACKGROUND else DISPOSE_NONE)
            if (clear) {
                shown.fill(0)
            }
            // Indices of the pixels to draw; -1 where the frame leaves the pixel transparent.
            val keep = BooleanArray(pixels.size)
            val limit = similarityReduce.coerceIn(0, 100) * 255 / 100
            for (i in pixels.indices) {
                val c = pixels[i]
                keep[i] = isTransparent(c) ||
                        (similarityReduce > 0 && !isTransparent(shown[i]) && distance(c, shown[i]) <= limit)
            }
            val palette = Palette.build(pixels, keep, MAX_COLORS)
            val indices = if (dither && !palette.exact) {
                palette.mapDithered(pixels, keep, width, height)
            } else {
                palette.map(pixels, keep)
            }
            val transparentIndex = palette.size
            for (i in indices.indices) {
                val index = indices[i].toInt() and 0xff
                if (keep[i]) {
                    indices[i] = transparentIndex.toByte()
                } else {
                    shown[i] = palette.colors[index]
                }
            }
            pending = encodeImage(palette, indices, transparentIndex)
            pendingTransparent = transparentIndex
            totalMs += delayMs.coerceAtLeast(0)
            pendingDelayCs = ((totalMs + 5) / 10 - writtenCs).toInt().coerceAtLeast(1)
            writtenCs += pendingDelayCs
            frameCount++
            return true
        } catch (e: IOException) {
            failed = true
            return false
        }
    }

    override fun finish(): Boolean {
        val stream = out ?: return false
        out = null
        try {
            if (!failed && frameCount > 0) {
                flushPending(stream, DISPOSE_NONE)
                stream.write(0x3b)
            }
            stream.close()
        } catch (e: IOException) {
            failed = true
        }
        if (failed || frameCount == 0) {
            File(path).delete()
            return false
        }
        return true
    }

    private fun readPixels(bitmap: Bitmap): IntArray {
        var source = bitmap
        if (bitmap.width != width || bitmap.height != height || backgroundColor != 0) {
            // Frames of another size are scaled to the file's size, over the background colour.
            source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(source)
            canvas.drawColor(backgroundColor)
            canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), null)
        }
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        if (source !== bitmap) {
            source.recycle()
        }
        return pixels
    }

    private fun writeHeader(stream: OutputStream) {
        stream.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(stream, width)
        writeShort(stream, height)
        // No global colour table: every frame carries its own.
        stream.write(0)
        stream.write(0)
        stream.write(0)
        if (loop == 0) return
        // NETSCAPE2.0 application extension: the repeat count, 0 meaning forever.
        stream.write(byteArrayOf(0x21, 0xff.toByte(), 11))
        stream.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        stream.write(byteArrayOf(3, 1))
        writeShort(stream, if (loop < 0) 0 else loop)
        stream.write(0)
    }

    private fun flushPending(stream: OutputStream, disposal: Int) {
        val image = pending ?: return
        // Graphic control extension: disposal, transparent index and delay of the frame.
        stream.write(byteArrayOf(0x21, 0xf9.toByte(), 4))
        stream.write((disposal shl 2) or 1)
        writeShort(stream, pendingDelayCs)
        stream.write(pendingTransparent)
        stream.write(0)
        stream.write(image)
        pending = null
    }

    private fun encodeImage(palette: Palette, indices: ByteArray, transparentIndex: Int): ByteArray {
        var bits = 1
        while ((1 shl bits) < transparentIndex + 1) {
            bits++
        }
        val bytes = ByteArrayOutputStream(indices.size / 2 + 1024)
        bytes.write(0x2c)
        writeShort(bytes, 0)
        writeShort(bytes, 0)
        writeShort(bytes, width)
        writeShort(bytes, height)
        bytes.write(0x80 or (bits - 1))
        for (i in 0 until (1 shl bits)) {
            val c = if (i < palette.size) palette.colors[i] else 0
            bytes.write(Color.red(c))
            bytes.write(Color.green(c))
            bytes.write(Color.blue(c))
        }
        Lzw.encode(bytes, indices, maxOf(2, bits))
        return bytes.toByteArray()
    }

    /** A palette of at most maxColors opaque colours and the way pixels map onto it. */
    private class Palette(val colors: IntArray, val size: Int, val exact: Boolean) {
        private val exactIndex = HashMap<Int, Int>()
        private val nearestCache = IntArray(32768) { -1 }

        fun map(pixels: IntArray, keep: BooleanArray): ByteArray {
            val indices = ByteArray(pixels.size)
            for (i in pixels.indices) {
                if (!keep[i]) {
                    indices[i] = indexOf(pixels[i]).toByte()
                }
            }
            return indices
        }

        fun mapDithered(pixels: IntArray, keep: BooleanArray, width: Int, height: Int): ByteArray {
            val indices = ByteArray(pixels.size)
            // Errors of this row and the next, three channels each.
            var row = IntArray((width + 2) * 3)
            var next = IntArray((width + 2) * 3)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val i = y * width + x
                    if (keep[i]) {
                        continue
                    }
                    val e = (x + 1) * 3
                    val r = (Color.red(pixels[i]) + row[e] / 16).coerceIn(0, 255)
                    val g = (Color.green(pixels[i]) + row[e + 1] / 16).coerceIn(0, 255)
                    val b = (Color.blue(pixels[i]) + row[e + 2] / 16).coerceIn(0, 255)
                    val index = nearest(r, g, b)
                    indices[i] = index.toByte()
                    val errors = intArrayOf(r - Color.red(colors[index]), g - Color.green(colors[index]), b - Color.blue(colors[index]))
                    for (ch in 0 until 3) {
                        row[e + 3 + ch] += errors[ch] * 7
                        next[e - 3 + ch] += errors[ch] * 3
                        next[e + ch] += errors[ch] * 5
                        next[e + 3 + ch] += errors[ch]
                    }
                }
                val done = row
                row = next
                next = done
                next.fill(0)
            }
            return indices
        }

        private fun indexOf(c: Int): Int {
            if (exact) {
                return exactIndex[c and 0xffffff] ?: 0
            }
            return nearest(Color.red(c), Color.green(c), Color.blue(c))
        }

        /** Nearest palette colour to the centre of the 5-bit cell the colour falls in. */
        private fun nearest(r: Int, g: Int, b: Int): Int {
            val cell = (r shr 3 shl 10) or (g shr 3 shl 5) or (b shr 3)
            var found = nearestCache[cell]
            if (found < 0) {
                val cr = (r shr 3 shl 3) + 4
                val cg = (g shr 3 shl 3) + 4
                val cb = (b shr 3 shl 3) + 4
                var best = Int.MAX_VALUE
                for (k in 0 until size) {
                    val dr = Color.red(colors[k]) - cr
                    val dg = Color.green(colors[k]) - cg
                    val db = Color.blue(colors[k]) - cb
                    val d = dr * dr + dg * dg + db * db
                    if (d < best) {
                        best = d
                        found = k
                    }
                }
                nearestCache[cell] = found
            }
            return found
        }

        companion object {
            fun build(pixels: IntArray, keep: BooleanArray, maxColors: Int): Palette {
                val distinct = LinkedHashMap<Int, Int>()
                for (i in pixels.indices) {
                    if (keep[i]) {
                        continue
                    }
                    val rgb = pixels[i] and 0xffffff
                    if (!distinct.containsKey(rgb)) {
                        if (distinct.size == maxColors) {
                            return medianCut(pixels, keep, maxColors)
                        }
                        distinct[rgb] = distinct.size
                    }
                }
                val colors = IntArray(maxOf(1, distinct.size))
                for ((rgb, index) in distinct) {
                    colors[index] = rgb or (0xff shl 24)
                }
                val palette = Palette(colors, distinct.size, true)
                palette.exactIndex.putAll(distinct)
                return palette
            }

            /** Splits the colour cube at the median of its widest side until maxColors boxes. */
            private fun medianCut(pixels: IntArray, keep: BooleanArray, maxColors: Int): Palette {
                val count = IntArray(32768)
                val sums = LongArray(32768 * 3)
                for (i in pixels.indices) {
                    if (keep[i]) {
                        continue
                    }
                    val c = pixels[i]
                    val cell = (Color.red(c) shr 3 shl 10) or (Color.green(c) shr 3 shl 5) or (Color.blue(c) shr 3)
                    count[cell]++
                    sums[cell * 3] += Color.red(c).toLong()
                    sums[cell * 3 + 1] += Color.green(c).toLong()
                    sums[cell * 3 + 2] += Color.blue(c).toLong()
                }
                val cells = (0 until 32768).filter { count[it] > 0 }.toIntArray()
                val boxes = ArrayList<IntArray>()
                boxes.add(cells)
                while (boxes.size < maxColors) {
                    var widest = -1
                    var widestRange = 0
                    var widestChannel = 0
                    for (k in boxes.indices) {
                        if (boxes[k].size < 2) {
                            continue
                        }
                        for (ch in 0 until 3) {
                            var lo = 31
                            var hi = 0
                            for (cell in boxes[k]) {
                                val v = cell shr (10 - ch * 5) and 31
                                lo = minOf(lo, v)
                                hi = maxOf(hi, v)
                            }
                            if (hi - lo > widestRange) {
                                widestRange = hi - lo
                                widest = k
                                widestChannel = ch
                            }
                        }
                    }
                    if (widest < 0) {
                        break
                    }
                    val shift = 10 - widestChannel * 5
                    val sorted = boxes[widest].sortedBy { it shr shift and 31 }
                    val total = sorted.sumOf { count[it] }
                    var half = 0
                    var split = 0
                    while (split < sorted.size - 1 && half + count[sorted[split]] <= total / 2) {
                        half += count[sorted[split]]
                        split++
                    }
                    split = split.coerceIn(1, sorted.size - 1)
                    boxes[widest] = sorted.subList(0, split).toIntArray()
                    boxes.add(sorted.subList(split, sorted.size).toIntArray())
                }
                val colors = IntArray(boxes.size)
                for (k in boxes.indices) {
                    var n = 0L
                    var r = 0L
                    var g = 0L
                    var b = 0L
                    for (cell in boxes[k]) {
                        n += count[cell]
                        r += sums[cell * 3]
                        g += sums[cell * 3 + 1]
                        b += sums[cell * 3 + 2]
                    }
                    colors[k] = Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
                }
                return Palette(colors, colors.size, false)
            }
        }
    }

    /** GIF's variable-width LZW, written in sub-blocks of at most 255 bytes. */
    private object Lzw {
        fun encode(out: ByteArrayOutputStream, indices: ByteArray, minCodeSize: Int) {
            out.write(minCodeSize)
            val block = ByteArray(255)
            var blockSize = 0
            var bitBuffer = 0
            var bitCount = 0
            fun emit(code: Int, size: Int) {
                bitBuffer = bitBuffer or (code shl bitCount)
                bitCount += size
                while (bitCount >= 8) {
                    block[blockSize++] = bitBuffer.toByte()
                    bitBuffer = bitBuffer ushr 8
                    bitCount -= 8
                    if (blockSize == 255) {
                        out.write(255)
                        out.write(block, 0, 255)
                        blockSize = 0
                    }
                }
            }
            val clear = 1 shl minCodeSize
            val end = clear + 1
            var codeSize = minCodeSize + 1
            var nextCode = end + 1
            val table = HashMap<Int, Int>()
            emit(clear, codeSize)
            var current = indices[0].toInt() and 0xff
            for (i in 1 until indices.size) {
                val k = indices[i].toInt() and 0xff
                val key = (current shl 8) or k
                val code = table[key]
                if (code != null) {
                    current = code
                    continue
                }
                emit(current, codeSize)
                if (nextCode == 4096) {
                    emit(clear, codeSize)
                    codeSize = minCodeSize + 1
                    nextCode = end + 1
                    table.clear()
                } else {
                    if (nextCode >= (1 shl codeSize)) {
                        codeSize++
                    }
                    table[key] = nextCode++
                }
                current = k
            }
            emit(current, codeSize)
            emit(end, codeSize)
            if (bitCount > 0) {
                emit(0, 8 - bitCount)
            }
            if (blockSize > 0) {
                out.write(blockSize)
                out.write(block, 0, blockSize)
            }
            out.write(0)
        }
    }

    companion object {
        private const val MAX_COLORS = 255
        private const val DISPOSE_NONE = 1
        private const val DISPOSE_TO_BACKGROUND = 2

        private fun isTransparent(c: Int) = (c ushr 24) < 128

        private fun distance(a: Int, b: Int): Int {
            return maxOf(
                Math.abs(Color.red(a) - Color.red(b)),
                Math.abs(Color.green(a) - Color.green(b)),
                Math.abs(Color.blue(a) - Color.blue(b))
            )
        }

        private fun writeShort(out: OutputStream, value: Int) {
            out.write(value and 0xff)
            out.write(value shr 8 and 0xff)
        }
    }
}
