package app.render2

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads an asset whole into a direct buffer, as the engine's loaders take it. */
object FileBytesLoader {
    fun load(assetPath: String, context: Context): ByteBuffer {
        val bytes = context.assets.open(assetPath).use { it.readBytes() }
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.flip() }
    }
}
