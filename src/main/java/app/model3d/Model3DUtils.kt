package app.model3d

import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import layout.ae.goods.model3dgen.Model3DPendingSubmission
import layout.ae.goods.model3dgen.Model3DQuote
import layout.ae.goods.model3dgen.Model3DTier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * Checks and paths shared by the 3D model generation pages, the service and the download tracker.
 */
object Model3DUtils {

    private val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,64}")
    private val TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")

    /** 'glTF' read as a little-endian int: the first four bytes of every GLB file. */
    private const val GLB_MAGIC = 0x46546C67

    /** The generation feature is served only outside the Google Play build. */
    fun isNotGPlay(isGooglePlay: Boolean): Boolean = !isGooglePlay

    fun isAvailable(isGooglePlay: Boolean): Boolean = isNotGPlay(isGooglePlay)

    /** An order id is also used as a directory and file name, so only safe characters pass. */
    fun isValidOrderId(orderId: String?): Boolean = orderId != null && ID_PATTERN.matches(orderId)

    /** A client request id as newRandomId makes them. */
    fun isValidToken(token: String?): Boolean = token != null && TOKEN_PATTERN.matches(token)

    fun newRandomId(): String = UUID.randomUUID().toString().replace("-", "")

    /** Only https addresses are downloaded from or handed on. */
    fun isTrustedUrl(url: String?): Boolean = normalizeUrl(url) != null

    /** The trimmed address when it is an https URL with a host, else null. */
    fun normalizeUrl(url: String?): String? {
        val trimmed = url?.trim() ?: return null
        if (!trimmed.startsWith("https://", ignoreCase = true)) {
            return null
        }
        val host = trimmed.substring("https://".length).substringBefore('/')
        return if (host.isEmpty()) null else trimmed
    }

    /** The tier with the given id, or the first tier when none matches. */
    fun findTier(tiers: List<Model3DTier>?, tierId: String?): Model3DTier? {
        if (tiers.isNullOrEmpty()) {
            return null
        }
        return tiers.firstOrNull { tierId != null && it.tierId == tierId } ?: tiers.first()
    }

    /** True when no submission is waiting to be resumed. */
    fun isPendingClear(pending: () -> Model3DPendingSubmission?): Boolean = pending() == null

    /** The pending submission was made from the same prompt, local image and tier, and its image is uploaded. */
    fun matchesPending(pending: Model3DPendingSubmission, prompt: String, sourceImagePath: String?, tierId: String): Boolean {
        if (pending.imageUrl.isNullOrBlank()) {
            return false
        }
        if ((pending.sourceImagePath ?: "").trim() != (sourceImagePath ?: "").trim()) {
            return false
        }
        return pending.hasSamePayload(prompt, pending.imageUrl, tierId)
    }

    /** The order must be paid before it is generated. */
    fun isAwaitingPayment(quote: Model3DQuote): Boolean =
        quote.paymentRequired || quote.status == "pendingpayment"

    /** Writes a value and reads it back; true only when the stored value is the one written. */
    fun verifyRoundTrip(value: String, write: (String) -> Unit, read: () -> String?): Boolean {
        return try {
            write(value)
            (read() ?: "") == value
        } catch (e: Exception) {
            false
        }
    }

    /** Name of the cached list that holds the generated models. */
    fun commonResListName(): String =
        GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.model3dType)

    fun cacheKey(orderId: String): String = "model3dgen_$orderId"

    fun orderDir(orderId: String): String =
        File(File(MakerHub.getApplication().filesDir, "model3dgen"), orderId).path

    fun glbPath(orderId: String): String = File(orderDir(orderId), "$orderId.glb").path

    fun hasCachedGlb(orderId: String): Boolean = isValidOrderId(orderId) && isValidGlb(glbPath(orderId))

    /** A binary glTF file: the magic, version 2, and a stored length equal to the file's length. */
    fun isValidGlb(path: String?): Boolean {
        if (path == null) {
            return false
        }
        val file = File(path)
        if (!file.isFile || file.length() < 12) {
            return false
        }
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(12)
                raf.readFully(header)
                val magic = readIntLE(header, 0)
                val version = readIntLE(header, 4)
                val length = readIntLE(header, 8).toLong() and 0xffffffffL
                magic == GLB_MAGIC && version == 2 && length == file.length()
            }
        } catch (e: IOException) {
            false
        }
    }

    /** Copies a downloaded GLB into place through a temporary file, so no half file is left at the target. */
    @Throws(IOException::class)
    fun installGlb(srcPath: String, dstPath: String) {
        val dst = File(dstPath)
        val tmp = File(dst.parentFile, dst.name + ".tmp")
        copyLimited(File(srcPath), tmp, Long.MAX_VALUE)
        if (dst.exists() && !dst.delete()) {
            tmp.delete()
            throw IOException("cannot replace $dstPath")
        }
        if (!tmp.renameTo(dst)) {
            tmp.delete()
            throw IOException("cannot move model into $dstPath")
        }
    }

    /** Copies at most maxBytes; a larger source fails and leaves no partial copy. */
    @Throws(IOException::class)
    fun copyLimited(src: File, dst: File, maxBytes: Long) {
        if (src.length() > maxBytes) {
            throw IOException("file too large: ${src.length()} > $maxBytes")
        }
        var copied = 0L
        try {
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n
                        if (copied > maxBytes) {
                            throw IOException("file too large: more than $maxBytes")
                        }
                        output.write(buf, 0, n)
                    }
                }
            }
        } catch (e: IOException) {
            dst.delete()
            throw e
        }
    }

    private fun readIntLE(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or
            ((b[off + 3].toInt() and 0xff) shl 24)
}
