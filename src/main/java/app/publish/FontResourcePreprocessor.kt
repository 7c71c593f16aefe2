/*
 * Prepares the custom fonts used by a composition's text layers for publishing with a template
 * item. preprocessFonts collects the fonts, drops system and asset fonts, resolves each to a
 * readable local file or a stored MD5, and groups them by the lowercase MD5 of the raw font bytes.
 * Each group either reuses a remote ZIP upload already in item.md5ToUrl with the same raw MD5, or
 * is packed into a new ZIP under the publish directory's Fonts folder by the injected copier and
 * then checked by verifyZip. On any error the temporary ZIPs are deleted and one exception lists
 * every message; otherwise the font entries in md5ToUrl are replaced under a lock on that list.
 */
package app.publish

import android.app.Application
import app.config.MakerHub
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.data.maker_entity.FontNameAndPath
import com.elrirel.utils.FileUtils
import layout.ae.goods.base.UploadItem
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.TemplateFontPreprocessException
import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * archiveCreator returns the ZIP it produced; that returned file, not the requested destination,
 * is the one verified, hashed and uploaded.
 */
internal class FontResourcePreprocessor internal constructor(
    private val archiveCreator: ChecksumFileCopier
) {
    constructor() : this(
        ChecksumFileCopier { source, destination, rawMd5 ->
            FontInstaller.installFont(source, destination, rawMd5)
        }
    )
    /**
     * Results of the two traversals are concatenated without deduplication; repeated fonts are
     * merged later when preprocessFonts groups them by MD5.
     */
    internal fun collectTextFonts(root: CompositionModel): List<FontNameAndPath> {
        val result = ArrayList<FontNameAndPath>()
        // The unchecked cast throws ClassCastException for any non-TextLayer returned here, unlike
        // the safe cast in the second pass.
        root.zc<Layer>(Layer.LayerType.Text).forEach { layer ->
            result += (layer as TextLayer).Uc()
        }
        root.getRenderedLayersOfType(Layer.LayerType.Text).forEach { layer ->
            (layer as? TextLayer)?.let { result += it.Uc() }
        }
        return result
    }

    private fun createFontsDirectory(publishDir: String): File {
        val dir = File(publishDir, "Fonts")
        // Accepts an existing directory or a newly created one, then also requires write access; a
        // plain file named Fonts fails isDirectory and leads to the IOException.
        if ((dir.isDirectory || dir.mkdirs()) && dir.isDirectory && dir.canWrite()) {
            return dir
        } else {
            throw IOException("目录不可写：${dir.absolutePath}")
        }
    }

    /**
     * Fallback order: a non-blank name, then the file name of a non-blank path (path
     * "/a/b/Foo.ttf" gives "Foo.ttf"), then a fixed placeholder.
     */
    private fun fontDisplayName(font: FontNameAndPath): String =
        font.name?.takeIf { it.isNotBlank() }
            ?: font.path?.takeIf { it.isNotBlank() }?.let { File(it).name }
            ?: "未命名字体"

    /**
     * Searches the app font directory for a readable ttf/otf file whose base name equals the
     * font's stored MD5; returns null when that MD5 is malformed, no Application is available or
     * listing fails.
     */
    private fun findLocalFontFile(font: FontNameAndPath): File? {
        val md5 = font.fileMd5?.normalizeMd5() ?: return null
        val application: Application = MakerHub.getApplication() ?: return null
        val candidates = try {
            (File(FileUtils.getFontDir(application)).listFiles() ?: emptyArray()).filter {
                it.nameWithoutExtension.equals(md5, ignoreCase = true) &&
                    isFontFileName(it.name) && it.isFile && it.canRead()
            }
        } catch (failure: Exception) {
            return null
        }
        // A candidate that cannot be read counts as a mismatch, so the next candidate is tried
        // instead of failing the lookup.
        return candidates.firstOrNull { candidate ->
            try {
                // Files larger than 10 MiB may also match on the digest of their first 10 MiB
                candidate.md5Hash() == md5 || (candidate.length() > 10L * 1024 * 1024 &&
                    candidate.inputStream().buffered().use { it.digestStream(10L * 1024 * 1024) } == md5)
            } catch (failure: IOException) {
                false
            } catch (failure: SecurityException) {
                false
            }
        }
    }

    private fun isFontFileName(value: String): Boolean {
        val extension = value.substringAfterLast('.', "")
        return extension.equals("ttf", true) || extension.equals("otf", true)
    }

    private fun isFontUpload(item: UploadItem): Boolean = isFontFileName(item.fileName)

    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("http://", true) || value.startsWith("https://", true)

    private fun File.md5Hash(): String = inputStream().buffered().use { it.digestStream() }

    /**
     * Hashes at most limit bytes in 8 KiB chunks; with a 10 MiB limit (10485760 bytes) that is
     * 1280 full reads before the loop stops.
     */
    private fun InputStream.digestStream(limit: Long = Long.MAX_VALUE): String {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(8192)
        var remaining = limit
        while (remaining > 0L) {
            // minOf keeps the last read from passing the limit, and the result never exceeds 8192,
            // so toInt cannot overflow.
            val read = read(buffer, 0, minOf(8192L, remaining).toInt())
            if (read < 0) {
                break
            }
            if (read > 0) {
                digest.update(buffer, 0, read)
            }
            remaining -= read
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters that match MD5_REGEX
        // and compare equal to normalized values.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * " ABCD…" with 32 hex digits becomes its trimmed lowercase form; anything else, including 31
     * or 33 characters, yields null.
     */
    private fun String.normalizeMd5(): String? {
        val normalized = trim().lowercase(Locale.ROOT)
        return if (MD5_REGEX.matches(normalized)) normalized else null
    }

    @Throws(TemplateFontPreprocessException::class)
    fun preprocessFonts(
        root: CompositionModel,
        item: AETemplateItem,
        publishDir: String
    ) {
        // Snapshots the list under its lock, then maps raw MD5 to reusable upload; distinctBy
        // keeps the first upload listed for each raw MD5.
        val existingByRawMd5 = synchronized(item.md5ToUrl) {
            item.md5ToUrl.toList()
        }.mapNotNull { upload ->
            upload.toReusableFont()?.let { it.rawMd5 to it }
        }.distinctBy { it.first }.associate { it }
        val handledFonts = ArrayList<UploadItem>()
        val reusedFonts = ArrayList<ReusableFont>()
        val fontGroups = LinkedHashMap<String, FontGroup>()
        val errors = LinkedHashSet<String>()
        val temporaryFiles = LinkedHashSet<File>()
        collectTextFonts(root).filterNot { x ->
            x.isSystemFont() || x.isAssets
        }.forEach { font ->
            val displayName = fontDisplayName(font)
            // An explicit readable path wins; otherwise the cached copy found by MD5 is used and
            // its path is written back into the font.
            val file = font.path?.takeIf { it.isNotBlank() }?.let(::File)
                ?.takeIf { it.isFile && it.canRead() } ?: findLocalFontFile(font)?.also {
                font.path = it.absolutePath
            }
            // With a file, the MD5 is recomputed from its bytes and stored; without one, the
            // stored MD5 is used only if it is well formed.
            val fontMd5 = if (file != null) {
                try {
                    file.md5Hash().also { font.fileMd5 = it }
                } catch (failure: Exception) {
                    errors += "$displayName：计算字体 MD5 失败（${errorMessage(failure)}）"
                    return@forEach
                }
            } else {
                font.fileMd5?.normalizeMd5()
            }
            if (fontMd5 == null) {
                errors += "$displayName：本地字体文件缺失且没有可用 MD5"
                return@forEach
            }
            font.fileMd5 = fontMd5
            // Fonts with equal MD5 share one group, whose display name comes from the first font
            // seen.
            val group = fontGroups.getOrPut(fontMd5) { FontGroup(fontMd5, displayName) }
            file?.let {
                // Only a ttf/otf file becomes the source; another extension only sets a flag that
                // chooses the error message when no valid source exists.
                if (!isFontFileName(it.name)) {
                    group.hasReadableInvalidExtension = true
                } else if (group.source == null) {
                    group.source = it
                }
            }
        }
        var publishedDirectory: File? = null
        var directoryFailure: Exception? = null
        fontGroups.values.forEach { group ->
            val reusedFont = existingByRawMd5[group.rawMd5]
            // An existing remote ZIP takes precedence even when a local source file is available.
            if (reusedFont != null) {
                handledFonts += reusedFont.upload
                reusedFonts += reusedFont
                return@forEach
            }
            val source = group.source
            if (source == null) {
                errors += if (group.hasReadableInvalidExtension) {
                    "${group.displayName}：字体文件扩展名必须是 ttf 或 otf"
                } else {
                    "${group.displayName}：本地字体文件缺失且没有可复用的远程 ZIP"
                }
                return@forEach
            }
            // The Fonts directory is created at most once, lazily, only when some group must be
            // packed; later groups reuse publishedDirectory.
            val target = try {
                // A failed directory creation is reported again for every remaining font
                directoryFailure?.let { throw it }
                publishedDirectory ?: createFontsDirectory(publishDir)
            } catch (failure: Exception) {
                errors += "${group.displayName}：创建字体目录失败（${errorMessage(failure)}）"
                directoryFailure = failure
                return@forEach
            }
            publishedDirectory = target
            val archiveFile = try {
                // The temporary ZIP lives inside the Fonts directory and is tracked so it can be
                // removed if the run fails.
                File.createTempFile("font-", ".zip", target).also {
                    temporaryFiles += it
                }
            } catch (failure: Exception) {
                errors += "${group.displayName}：创建字体 ZIP 路径失败（${errorMessage(failure)}）"
                return@forEach
            }
            try {
                val archive = archiveCreator.copyChecked(source, archiveFile, group.rawMd5)
                temporaryFiles += archive
                verifyZip(archive, group.rawMd5)
                // fileMd5 is the ZIP's digest and zippedInterFileMd5 the raw font digest;
                // downloadUrl is a local path here, while reused uploads keep their http URL.
                val upload = UploadItem().apply {
                    fileMd5 = archive.md5Hash()
                    zippedInterFileMd5 = group.rawMd5
                    fileName = source.name
                    downloadUrl = archive.absolutePath
                    fileSize = archive.length()
                }
                handledFonts += upload
            } catch (failure: Exception) {
                errors += "${group.displayName}：压缩字体失败（${errorMessage(failure)}）"
            }
        }
        // Any error removes every tracked ZIP, including ones packed successfully; cleanup
        // failures are added to the same message.
        if (errors.isNotEmpty()) {
            temporaryFiles.forEach { file ->
                try {
                    if (file.exists() && !file.delete()) {
                        errors += "${file.name}：清理字体 ZIP 失败"
                    }
                } catch (failure: SecurityException) {
                    errors += "${file.name}：清理字体 ZIP 失败（${errorMessage(failure)}）"
                }
            }
            throw TemplateFontPreprocessException(errors.joinToString("\n", "字体资源处理失败：\n"))
        }
        // Reused uploads get their normalized MD5s written back, and every font entry not in
        // handledFonts is dropped while non-font entries keep their order.
        synchronized(item.md5ToUrl) {
            val nonFontUploads = item.md5ToUrl.filterNot { isFontUpload(it) }
            reusedFonts.forEach { font ->
                font.upload.zippedInterFileMd5 = font.rawMd5
                font.upload.fileMd5 = font.zipMd5
            }
            item.md5ToUrl.clear()
            item.md5ToUrl.addAll(nonFontUploads)
            item.md5ToUrl.addAll(handledFonts)
        }
    }

    private fun errorMessage(failure: Exception): String =
        failure.message?.takeIf { it.isNotBlank() } ?: failure.javaClass.simpleName

    /**
     * Reusable only with two well-formed MD5s, an http or https downloadUrl whose extension
     * FileUtils reports as "zip", and a ttf/otf file name.
     */
    private fun UploadItem.toReusableFont(): ReusableFont? {
        val rawMd5 = zippedInterFileMd5.normalizeMd5() ?: return null
        val zipMd5 = fileMd5.normalizeMd5() ?: return null
        if (!isHttpUrl(downloadUrl) || FileUtils.getFileExt(downloadUrl) != "zip" || !isFontFileName(fileName)) {
            return null
        }
        return ReusableFont(this, rawMd5, zipMd5)
    }

    /**
     * The ZIP must be a readable, non-empty, valid archive with exactly one entry named
     * "<rawMd5>.font" whose content hashes back to rawMd5.
     */
    private fun verifyZip(archive: File, rawMd5: String) {
        check(archive.isFile && archive.canRead() && archive.length() > 0) { "字体 ZIP 不存在、不可读或为空" }
        ZipFile(archive).use { zip ->
            check(zip.isValidZipFile) { "字体产物不是有效 ZIP" }
            val expectedPath = "${rawMd5}.font"
            val header = zip.fileHeaders.singleOrNull()
            check(header?.fileName == expectedPath) { "字体 ZIP 必须只包含 $expectedPath" }
            val rawFontMd5 = zip.getInputStream(header).use { it.digestStream() }
            check(rawFontMd5 == rawMd5) { "字体 ZIP 内容 MD5 与 $rawMd5 不一致" }
        }
    }

    /**
     * source and hasReadableInvalidExtension are filled in while fonts are scanned, before the
     * packing pass reads them.
     */
    data class FontGroup(
        val rawMd5: String,
        val displayName: String,
        var source: File? = null,
        var hasReadableInvalidExtension: Boolean = false
    )

    data class ReusableFont(
        val upload: UploadItem,
        val rawMd5: String,
        val zipMd5: String
    )

    companion object {
        /**
         * Accepts lowercase hex only, so values pass through normalizeMd5 before comparison.
         */
        private val MD5_REGEX = Regex("^[0-9a-f]{32}$")
    }

}
