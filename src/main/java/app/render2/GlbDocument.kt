/*
 * Parses the header and JSON chunk of a binary glTF (GLB) stream into a GlbDocument, then answers
 * questions about that JSON. The GlbLoader companion checks the header fields, wraps the stream so
 * the JSON parser stops at the end of the JSON chunk, and returns null from fromFile or fromBytes
 * when any step throws. requiresExtensions runs cheap document-wide checks first, then walks only
 * the materials reachable from the active scene, which getUsedMaterialIndices collects. It tests
 * those against the extension sets the companion builds.
 */
package app.render2

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.ArrayDeque

internal class GlbDocument(val json: JsonObject) {

    /**
     * Computed once at construction; a document without the variants extension yields an empty
     * list, while a variant entry without a name throws from the constructor.
     */
    private val variantNames: List<String> = run {
        val variantsObject = json.readExtension("KHR_materials_variants")
        val variantsArray = variantsObject?.readObjectList("variants").orEmpty()
        variantsArray.map { it["name"].asString }
    }

    fun getVariantNames() = variantNames

    fun getUsedMaterialIndices(): Set<Int> {
        val scenes = json.readObjectList("scenes")
        // With no "scene" field, scene 0 is used; a scene index past the end returns an empty set.
        val sceneIndex = json.readInt("scene") ?: 0
        val sceneObject = scenes.getOrNull(sceneIndex) ?: return emptySet()

        val nodes = json.readObjectList("nodes")
        val meshes = json.readObjectList("meshes")

        // Iterate nodes, visiting children/mesh/materials
        val nodesToVisit = ArrayDeque<Int>()
        val nodesVisited = HashSet<Int>()
        val materialIndices = HashSet<Int>()

        val rootNodes = sceneObject.getAsJsonArray("nodes")
        if (rootNodes != null) {
            for (nodeElement in rootNodes) {
                nodesToVisit.add(nodeElement.asInt)
            }
        }

        while (nodesToVisit.isNotEmpty()) {
            val nodeIndex = nodesToVisit.removeFirst()
            // The visited set means a node listed under several parents, or in a cycle, is
            // expanded only once, so the loop ends. An out-of-range node or mesh index throws.
            if (nodesVisited.add(nodeIndex)) {
                val nodeObject = nodes[nodeIndex]
                nodeObject.getAsJsonArray("children")?.let {
                    for (childElement in it) {
                        nodesToVisit.add(childElement.asInt)
                    }
                }
                val meshIndex = nodeObject.readInt("mesh")
                if (meshIndex != null) {
                    val meshObject = meshes[meshIndex]
                    val primitives = meshObject.readObjectList("primitives")
                    for (primitive in primitives) {
                        val materialIndex = primitive.readInt("material")
                        if (materialIndex != null) {
                            materialIndices.add(materialIndex)
                        }
                    }
                }
            }
        }

        return materialIndices
    }

    fun requiresExtensions(maxEnabledExtensions: Int): Boolean {
        // Any nonzero argument returns true without inspecting the document; only zero runs the
        // checks below.
        if (maxEnabledExtensions != 0) return true

        // Check extensionsRequired field
        val extensionsRequired = json.getAsJsonArray("extensionsRequired")
        if (extensionsRequired != null) {
            for (ext in extensionsRequired) {
                if (unsupportedExtensions.contains(ext.asString)) {
                    return true
                }
            }
        }

        // Check Meshopt buffer views
        val bufferViews = json.readObjectList("bufferViews")
        // Checked before the material walk because it needs no scene traversal.
        if (bufferViews.any { it.readExtension("EXT_meshopt_compression") != null }) {
            return true
        }

        val textures = json.readObjectList("textures")
        val materials = json.readObjectList("materials")

        // Only materials reachable from the active scene count, so an extension on an unused
        // material does not make this return true.
        for (materialIndex in getUsedMaterialIndices()) {
            val materialObject = materials[materialIndex]

            // Check KHR_materials_* extensions in material
            for (materialExtension in materialExtensions) {
                if (materialObject.readExtension(materialExtension) != null) {
                    return true
                }
            }

            // Check textures for WebP and BasisU
            val queue = ArrayDeque<JsonObject>()
            queue.add(materialObject)

            while (queue.isNotEmpty()) {
                // Searches the material's nested objects breadth-first, skipping "extras". For
                // {"pbrMetallicRoughness":{"baseColorTexture":{"index":2}}}, pbrMetallicRoughness
                // is queued, then baseColorTexture gives index 2 and textures[2] is checked.
                for ((key, value) in queue.removeFirst().entrySet()) {
                    if (!value.isJsonObject || key == "extras") continue
                    val obj = value.asJsonObject

                    // A "...Texture" object without an index falls through to the else branch and
                    // is searched like any other nested object.
                    val texIndex = if (key.endsWith("Texture")) obj.readInt("index") else null
                    if (texIndex != null) {
                        val textureObject = textures[texIndex]
                        for (extension in textureExtensions) {
                            val textureExtObject = textureObject.readExtension(extension)
                            // The texture extension counts only when it names a source image.
                            if (textureExtObject?.readInt("source") != null) {
                                return true
                            }
                        }
                    } else {
                        queue.add(obj)
                    }
                }
            }
        }

        return false
    }

    companion object GlbLoader {
        fun parse(input: InputStream, length: Long): GlbDocument {
            val stream = DataInputStream(input)
            require(stream.readUnsignedInt() == 0x46546C67L) // "glTF" magic
            require(stream.readUnsignedInt() == 2L) // GLTF v2
            // The stored total length must match the file or byte-array size exactly.
            require(stream.readUnsignedInt() == length) // File size

            val chunkSize = stream.readUnsignedInt()
            // The 12-byte header plus the 8-byte chunk header take 20 bytes, so for a length of
            // 100 the JSON chunk may be 4 to 80 bytes, in steps of 4.
            require(chunkSize in 4..(length - 20) && chunkSize % 4 == 0L)
            require(stream.readUnsignedInt() == 0x4E4F534AL) // JSON Chunk magic

            // Stops the reader at the chunk's end, so bytes after the JSON chunk never reach the
            // parser.
            val jsonInputStream = LengthLimitedInputStream(chunkSize, stream)
            val json = JsonParser().parse(jsonInputStream.reader()).asJsonObject
            return GlbDocument(json)
        }

        fun fromFile(file: File): GlbDocument? =
            runCatching {
                // use closes the file stream even when parse throws; runCatching then turns the
                // failure into null.
                BufferedInputStream(FileInputStream(file), 8192).use {
                    parse(it, file.length())
                }
            }.getOrNull()

        fun fromBytes(bytes: ByteArray) = runCatching {
            parse(ByteArrayInputStream(bytes), bytes.size.toLong())
        }.getOrNull()

        /**
         * GLB fields are little-endian, but DataInputStream reads big-endian. For bytes 02 00 00
         * 00, readInt gives 0x02000000, and the reversal gives 2.
         */
        private fun DataInputStream.readUnsignedInt(): Long = java.lang.Integer.reverseBytes(readInt()).toLong() and 0xFFFFFFFFL

        private class LengthLimitedInputStream(
            var remaining: Long,
            private val stream: DataInputStream,
        ) : FilterInputStream(stream) {
            override fun read(): Int {
                if (remaining == 0L) return -1
                return stream.read().also { if (it >= 0) remaining-- }
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                // A zero-length request returns 0 even when the chunk is exhausted, as InputStream
                // requires.
                if (length == 0) return 0
                if (remaining == 0L) return -1
                val maxToRead = minOf(remaining, length.toLong()).toInt()
                val bytesRead = stream.read(buffer, offset, maxToRead)
                if (bytesRead > 0) remaining -= bytesRead.toLong()
                return bytesRead
            }
        }

        /**
         * Declared before the sets below, since companion initializers run in order and their also
         * blocks add to this set.
         */
        private val unsupportedExtensions = mutableSetOf<String>()
        private val materialExtensions = setOf(
            "KHR_materials_specular",
            "KHR_materials_dispersion",
            "KHR_materials_anisotropy",
            "KHR_materials_iridescence",
        ).also { unsupportedExtensions += it }

        private val textureExtensions = setOf(
            "EXT_texture_webp",
            "KHR_texture_basisu",
        ).also { unsupportedExtensions += it }

        init {
            unsupportedExtensions += setOf(
                "EXT_meshopt_compression",
                "KHR_materials_variants",
            )
        }
    }
}
