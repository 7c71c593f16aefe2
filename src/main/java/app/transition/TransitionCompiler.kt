/*
 * Turns one transition item into a compiled material path and draws it between two textures.
 * compiledPath resolves the material file and compiles it once, or picks a precompiled asset, and
 * caches the result in the instance. renderTransition then builds a LayerRender from that path. It
 * fills shader parameters from the given variables, checked against the item's declared uniforms,
 * and binds the from and to textures. It returns the output texture wrapped in a TextureSlot.
 */
package app.transition

import app.config.MakerHub
import app.data.createTextureBinding
import app.filament.MaterialConfig
import app.render2.AppInfo
import app.render2.FilamentRenderer
import app.render2.LayerRender
import app.render2.TextureSlot
import app.util2.CancelToken
import animation.keyframe.Nullable2
import animation.keyframe.RenderFlagOne
import animation.keyframe.SceneHost
import com.airbnb.lottie.persist.AEVariable
import com.google.android.filament.Texture
import com.elrirel.utils.FileUtils
import java.io.FileNotFoundException
import java.security.MessageDigest
import layout.ae.filters.AEUniformItem
import layout.ae.goods.transition.AETransitionItem

class TransitionCompiler(
    val transItem: AETransitionItem,
    val unifors: Map<String, AEVariable>,
    val transitionRootDir: String,
) {

    /**
     * When the item's minVer is at least the app versionCode, the item's own material is used.
     * That is an asset URI as-is, or otherwise a path joined to transitionRootDir. For any lower
     * minVer the path comes from AETransitionItem.getEffectFile.
     */
    fun resolveMaterialPath(item: AETransitionItem): String {
        val minVer = item.minVer
        val version = AppInfo.versionCode
        if (minVer >= version) {
            return if (FileUtils.isAssetsUri(item.material)) {
                item.material
            } else {
                FileUtils.combinePath(transitionRootDir, item.material)
            }
        } else {
            return AETransitionItem.getEffectFile(item)
        }
    }

    /**
     * Only material-extension files are compiled; any other path is returned unchanged. A
     * precompiled asset wins if one exists. Otherwise an asset source is copied out and compiled
     * into the "compiledmat" disk cache, and the compile is skipped when its output is already
     * readable.
     */
    fun compileToCache(item: AETransitionItem): String {
        var path = resolveMaterialPath(item)
        val extName = FileUtils.getFileExt(path)
        // The asset name is the lowercase two-digit hex SHA-256 of the source with CRLF turned
        // into LF. A missing app context, unreadable source or FileNotFoundException falls through
        // to local compilation.
        if (extName == MaterialConfig.getMatPrefix()) {
            // 优先使用 APK 内按源码 SHA-256 命名的预编译产物
            MakerHub.getApplication()
                ?.let { appCtx ->
                    FileUtils.readUrlTextUtf8(path)?.let { source ->
                        MessageDigest.getInstance("SHA-256")
                            .digest(source.replace("\r\n", "\n").toByteArray())
                            .joinToString("") { byte -> "%02x".format(byte) }
                            .let { digestHex -> "precompiled_transitions/$digestHex.eff" }
                    }
                        ?.let { subpath ->
                            try {
                                appCtx.getAssets().open(subpath).close()
                                return FileUtils.addAssetPrefix(subpath)
                            } catch (e: FileNotFoundException) {
                                null
                            }
                        }
                }
            // assets 中的源文件先复制到转场目录再编译
            if (FileUtils.isAssetsUri(path)) {
                // Copying happens once. An existing readable copy under the root directory is
                // reused and never refreshed.
                val cacheFile = FileUtils.combinePath(
                    rootDirFor(item),
                    FileUtils.getFileNameFromPath(path)
                )
                if (!FileUtils.isReadableFile(cacheFile)) {
                    // 仅文件不存在时才复制
                    FileUtils.copyAssetToFile(path, cacheFile)
                }
                path = cacheFile
            }
            val compiledDir = FileUtils.getDiskCache("compiledmat")
            val compiledPath = MaterialConfig.getCompiledPath(path, compiledDir)
            if (!FileUtils.isReadableFile(compiledPath)) {
                MaterialConfig.buildMaterial(item.getShowName("en"), path, compiledPath)
            }
            return compiledPath
        } else {
            return path
        }
    }

    /**
     * Returns the same root directory for every item; the argument is not read.
     */
    fun rootDirFor(filter: AETransitionItem): String {
        return transitionRootDir
    }

    /**
     * Computed on first access, which is the first renderTransition call, so compile cost and
     * failures show up there.
     */
    val compiledPath by lazy { compileToCache(transItem) }

    /**
     * Linear search for the first uniform with a matching name; null when nothing matches or the
     * item has no uniform list.
     */
    fun findUniform(name: String): AEUniformItem? {
        return transItem.uniforms?.asSequence()?.find { name == it.name }
    }

    fun renderTransition(
        scene: SceneHost,
        from: Nullable2,
        to: Nullable2,
        shaderProgress: Float,
    ): Nullable2 {
        val p = compiledPath
        // Works only with a FilamentRenderer scene; any other SceneHost throws ClassCastException.
        // The layer size is the renderer's coordinate size truncated to Int.
        val render = scene as FilamentRenderer
        val layer = LayerRender(
            true, p, render.layerManager, render.coordinates.getWidth().toInt(),
            render.coordinates.getHeight().toInt(), "transition:$p"
        )
        val parameters = HashMap<String, Any>()
        // Variables whose object is null are skipped. A non-null variable with no declared uniform
        // clears the layer's buffers and then throws. Samplers become texture bindings loaded from
        // an asset URI or a path under transitionRootDir, and all other values are passed raw.
        unifors.forEach { (k, v) ->
            val obj = v.getObj()
            if (obj != null) {
                val u = findUniform(k)
                if (u == null) {
                    layer.clearBuffers(false, false)
                    throw IllegalStateException("uniform is null :$k")
                }
                if (!u.isSampler()) {
                    parameters.put(k, obj)
                } else {
                    val texPath = if (FileUtils.isAssetsUri(u.value)) {
                        u.value
                    } else {
                        FileUtils.combinePath(transitionRootDir, u.value)
                    }
                    val binding = createTextureBinding(
                        texPath,
                        layer.getWidth(),
                        layer.getHeight(),
                        u,
                        render
                    )
                    parameters.put(k, binding)
                }
            }
        }
        // Written after the loop, so it replaces any variable that is also named "progress".
        parameters.put("progress", shaderProgress)
        layer.setParameters(parameters)
        // Both inputs must hold Filament Textures, or the cast throws.
        layer.putTexture("fromTex", from.get() as Texture)
        layer.putTexture("toTex", to.get() as Texture)
        layer.release()
        layer.renderAsync(CancelToken.DEFAULT)
        val outputTexture = layer.getOutputTexture()
        layer.clearBuffers(true, false)
        layer.flush()
        return TextureSlot(RenderFlagOne.FLAG_ONE, outputTexture)
    }
}
