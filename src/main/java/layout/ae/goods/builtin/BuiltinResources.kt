/*
 * Copies bundled effect and transition assets out of the APK into the download resource
 * directories and wraps each entry as an AECommonResource. Each loader reads its manifest,
 * extracts every listed subdirectory, builds a resource, tags it with the entry's cata and caches
 * it, so later calls only return copies of the cache. Extraction is skipped when
 * builtin_version.txt already matches the manifest version, and the preview image is renamed to
 * carry that version. Both loaders are synchronized on the object, and a failing entry is logged
 * and skipped without stopping the others.
 */
package layout.ae.goods.builtin

import android.content.Context
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.util2.AppLogger
import app.util2.ObjectSerializer
import com.elrirel.utils.FileUtils
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.AETransitionItem
import layout.ui.resselector.ResourceFactory

/**
 * App内置资源加载器。
 *
 * 从 `assets/builtineffects/<name>/` 和 `assets/builtintransitions/<name>/` 读取
 * 随包分发的动效与转场资源，转换为 `AECommonResource` 并缓存。
 *
 * 每个内置子目录中用到的约定文件：
 * - `preview.webp` — 预览图（仅 webp 格式）
 * - `builtintransitions/<name>/config.json` — `AETransitionItem` 序列化数据
 *
 * 同目录下的 `manifest.json` 列出要加载的子目录与面板分类，运行时按清单遍历。
 */
object BuiltinResources {
    /**
     * `<assetRoot>/manifest.json` 的数据结构。
     */
    private class Manifest {
        /**
         * The same number is compared with builtin_version.txt and built into the preview file
         * name, so raising it forces a fresh copy and yields a new preview path.
         */
        var version = 1 //内置资源版本号,手动更新后可以自动更新到客户的设备上

        var items = ArrayList<ManifestItem>()
    }

    private class ManifestItem {
        var name: String = "" //子目录名

        /**
         * Copied onto each resource through setOtherData("cata").
         */
        var cata: String = "" //面板分类代码
    }

    /**
     * 内置动效的 AECommonResource 缓存列表。
     */
    private val builtinEffects = ArrayList<AECommonResource>()

    /**
     * 内置转场的 AECommonResource 缓存列表。
     */
    private val builtinTransitions = ArrayList<AECommonResource>()

    /**
     * 加载（带缓存）内置动效列表。
     *
     * @return 内置动效 `AECommonResource` 列表（可能为空）。
     */
    @Synchronized
    fun loadBuiltinEffects(): List<AECommonResource> {
        // Returns a copy so callers cannot change the cache; if every entry failed, the cache
        // stays empty and the next call retries from the manifest.
        if (builtinEffects.isNotEmpty()) {
            return ArrayList(builtinEffects)
        }
        val manifest: Manifest? = readManifest("builtineffects")
        if (manifest == null) {
            return emptyList()
        }
        for (item in manifest.items) {
            try {
                // Lands in getDownloadResDir(effectType)/builtin_<name>, the same directory a
                // downloaded resource with this id uses.
                val dstdir: String = extractBuiltinAssets("builtineffects", item.name,
                    SearchLauncher.effectType, manifest.version)
                //订制的动效，id是 builtin_ 开头的，这样下载后用同样的id就能覆盖内置的
                val res: AECommonResource = ResourceFactory.createFromDirectory(dstdir,
                    "builtin_" + item.name, item.name)
                res.setOtherData("cata", item.cata)
                //预览图(仅 webp)已在 extractBuiltinAssets 中解压到目标目录,这里用带版本号的全路径
                val previewUri: String? = findPreviewUri(dstdir, manifest.version)
                // When no versioned preview exists, the preview set by createFromDirectory is
                // kept.
                if (previewUri != null) {
                    res.previewUri = previewUri
                }
                builtinEffects.add(res)
            } catch (e: Exception) {
                AppLogger.error("BuiltinRes", "skip builtin effect:" + item.name, e)
            }
        }
        return ArrayList(builtinEffects)
    }

    /**
     * 加载（带缓存）内置转场列表。
     *
     * @return 内置转场 `AECommonResource` 列表（可能为空）。
     */
    @Synchronized
    fun loadBuiltinTransitions(): List<AECommonResource> {
        // Same caching rule as the effects: only a non-empty cache short-circuits.
        if (builtinTransitions.isNotEmpty()) {
            return ArrayList(builtinTransitions)
        }
        val manifest: Manifest? = readManifest("builtintransitions")
        if (manifest == null) {
            return emptyList()
        }
        for (item in manifest.items) {
            try {
                val dstdir: String = extractBuiltinAssets("builtintransitions", item.name,
                    SearchLauncher.transitionType, manifest.version)
                // Throws when config.json is missing or unparseable, which lands in the catch
                // below and skips only this entry.
                val res: AECommonResource = buildTransition(dstdir, item.name, manifest.version)
                res.setOtherData("cata", item.cata)
                builtinTransitions.add(res)
            } catch (e: Exception) {
                AppLogger.error("BuiltinRes", "skip builtin transition:" + item.name, e)
            }
        }
        return ArrayList(builtinTransitions)
    }

    /**
     * 读取 `<assetRoot>/manifest.json`；不存在、为空或解析失败返回 null（不影响其它内置资源）。
     */
    private fun readManifest(assetRoot: String): Manifest? {
        try {
            // A missing application yields null instead of throwing, so both loaders simply return
            // empty lists.
            val app: Context? = MakerHub.getApplication()
            if (app == null) {
                return null
            }
            app.getAssets().open("$assetRoot/manifest.json").use { `is` ->
                val json: String = String(`is`.readBytes(), Charsets.UTF_8)
                val manifest: Manifest? = ObjectSerializer.fromJson2<Manifest?>(json,
                    Manifest::class.java)
                // A manifest with no items is treated the same as a missing one.
                if (manifest == null || manifest.items.isEmpty()) {
                    AppLogger.error("BuiltinRes", "empty manifest:$assetRoot")
                    return null
                }
                return manifest
            }
        } catch (e: Exception) {
            // Any failure, including a missing manifest.json asset or bad JSON, is logged and
            // reported as null.
            AppLogger.error("BuiltinRes", "no manifest for:$assetRoot")
            return null
        }
    }

    /**
     * 把 `assets/<assetRoot>/<name>/` 下的所有文件拷贝到
     * `FileUtils.getDownloadResDir(resType)/builtin_<name>/`，已落地且版本一致则跳过。
     *
     * @param assetRoot “资产根目录”相对路径。
     * @param name      内置条目所在子目录名称。
     * @param resType   资源类型。
     * @param version   内置资源版本号。
     * @return 落地后的本地目录路径。
     */
    @Throws(Exception::class)
    fun extractBuiltinAssets(
        assetRoot: String, name: String, resType: String,
        version: Int,
    ): String {
        // Unlike readManifest, this requires the application to exist and throws if it does not;
        // the loaders catch that per entry.
        val app: Context = MakerHub.getApplication()!!
        //和下载资源落在同一父目录
        val downloadBase: String = FileUtils.getDownloadResDir(resType)
        val dstdir: String? = FileUtils.getOrCreateSubDir(downloadBase, "builtin_" + name)
        val versionFile: String? = FileUtils.combinePath(dstdir, "builtin_version.txt")
        //判断有没有已经存在了内置资源
        if (FileUtils.isDirectoryPath(dstdir) && FileUtils.isReadableFile(versionFile)) {
            val localVersion: String? = FileUtils.readUrlTextUtf8(versionFile)
            if (localVersion?.trim()?.toString() == version.toString()) {
                return dstdir!!
            }
        }
        // On a missing or mismatched version, the directory is wiped and recreated so files from
        // an older bundle do not linger.
        FileUtils.deleteDirPath(dstdir, false)
        FileUtils.ensureDirectoryPath(dstdir)
        val assetDir = "$assetRoot/$name"
        val files: Array<String?>? = app.getAssets().list(assetDir)
        // An empty or unlisted asset folder aborts this entry instead of leaving an empty
        // directory that looks extracted.
        if (files == null || files.size == 0) {
            throw IllegalStateException("empty asset dir:$assetDir")
        }
        for (fileName in files) {
            FileUtils.copyAssetToFile(
                assetDir + "/" + fileName,
                FileUtils.combinePath(dstdir, fileName)
            )
        }
        val previewTemp: String? = FileUtils.combinePath(dstdir, "preview.webp")
        if (FileUtils.isReadableFile(previewTemp)) {
            // For example, version 2 renames preview.webp to preview_v2.webp, which is the exact
            // name findPreviewUri looks for.
            FileUtils.renameFileTo(previewTemp,
                FileUtils.combinePath(dstdir, "preview_v" + version + ".webp")
            )
        }
        // Written only after every copy and the rename succeed, so a run that throws partway does
        // not record the new version and the next load extracts again.
        FileUtils.writeStringToFile(versionFile, version.toString())
        return dstdir!!
    }

    /**
     * 由落地后的转场目录构造 `AETransitionItem` 并包装成 `AECommonResource`，
     * `resId` 固定为 `builtin_<name>`。
     */
    private fun buildTransition(
        dstdir: String,
        name: String,
        version: Int,
    ): AECommonResource {
        val configJson = FileUtils.combinePath(dstdir, "config.json")
        val json: String? = FileUtils.readUrlTextUtf8(configJson)
        if (json == null) {
            throw IllegalStateException("config.json is empty:$configJson")
        }
        val item: AETransitionItem? = ObjectSerializer.fromJson2<AETransitionItem?>(json,
            AETransitionItem::class.java)
        if (item == null) {
            throw IllegalStateException("invalid config.json:$configJson")
        }
        //resId 覆盖为 builtin_<name>
        val resId = "builtin_$name"
        // Whatever resId the JSON carried is replaced, so the id always follows the directory
        // name.
        item.resId = resId
        //预览图已经在 extractBuiltinAssets 中解压到目标目录,这里把带版本号的完整路径记到条目里
        val previewPath: String? = findPreviewUri(dstdir, version)
        if (previewPath != null) {
            item.previewUri = previewPath
        }
        // The wrapper shares resId and previewUri with the inner item, and its dataUri points at
        // the extracted directory.
        val res: AECommonResource = AECommonResource()
        res.resId = resId
        res.resType = SearchLauncher.transitionType
        res.title = name
        res.dataUri = dstdir
        if (previewPath != null) {
            res.previewUri = previewPath
        }
        res.setTransition(item)
        return res
    }

    /**
     * 查找落地目录下带版本号的预览图(webp),不存在返回 null.
     */
    private fun findPreviewUri(dstdir: String, version: Int): String? {
        // Looks up only the current version's file, so a preview left over from another version is
        // never returned.
        val f: String? = FileUtils.combinePath(dstdir, "preview_v" + version + ".webp")
        return if (FileUtils.isReadableFile(f)) f else null
    }
}
