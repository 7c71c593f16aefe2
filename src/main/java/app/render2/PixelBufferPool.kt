package app.render2

import android.content.Context
import com.elrirel.utils.FileUtils
import com.google.android.filament.Engine
import com.google.android.filament.Material
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The engine's compiled materials (.eff files), loaded once by name and kept until [destroy]. A
 * name is an assets uri, a file path, or a bare name under the assets' materials folder.
 */
class PixelBufferPool {
    private lateinit var engine: Engine
    private lateinit var context: Context
    private val loaded = HashMap<String, Material>()

    fun init(engine: Engine, context: Context) {
        this.engine = engine
        this.context = context
    }

    /** The material that copies one texture ("color") onto a quad. */
    fun getBlitMaterial(): Material = getMaterial(BLIT_MATERIAL)

    fun getMaterial(name: String): Material {
        return findMaterial(name) ?: throw IllegalStateException("failed to load material :$name")
    }

    fun loadMaterial(fullpath: String): Material? = findMaterial(fullpath)

    /** The material of [name], or null when its file can't be read. */
    @Synchronized
    fun findMaterial(name: String): Material? {
        loaded[name]?.let { return it }
        val bytes = readBytes(name) ?: return null
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes)
        buffer.flip()
        val material = Material.Builder().payload(buffer, bytes.size).build(engine)
        loaded[name] = material
        return material
    }

    private fun readBytes(name: String): ByteArray? {
        if (FileUtils.isAssetsUri(name)) return readAsset(FileUtils.toAssetsPath(name))
        if (File(name).isAbsolute) return FileUtils.readFileBytes(name)
        val assetPath = if (name.startsWith("materials/")) name else "materials/$name"
        return readAsset(if (assetPath.contains('.')) assetPath else "$assetPath.eff")
    }

    private fun readAsset(path: String): ByteArray? {
        return try {
            context.assets.open(path).use { it.readBytes() }
        } catch (e: java.io.IOException) {
            null
        }
    }

    @Synchronized
    fun destroy() {
        for (m in loaded.values) engine.destroyMaterial(m)
        loaded.clear()
    }

    companion object {
        const val BLIT_MATERIAL = "blit.eff"
    }
}
