/*
 * Decides whether a glTF JSON document, or one inside a binary GLB file, uses only a restricted
 * feature set, and flags repeated keys among opaque draws. isSimpleGlb checks the binary header
 * and first chunk header, then passes the parsed JSON to isSimpleGltf; any exception in either
 * path yields false instead of propagating.
 */
package app.render

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.RandomAccessFile

/**
 * Structural checks on glTF documents and GLB files.
 */
internal object GlbValidator {
    /**
     * Accepts only a glTF 2.0 document with meshes and without external
     * references, animations, skins, morph data, extensions, or materials
     * that are not fully opaque.
     */
    fun isSimpleGltf(document: JsonObject): Boolean {
        // Missing required parts such as asset, version or a mesh's primitives throw and land in
        // the catch, so they count as not simple.
        return try {
            val meshes = document.getAsJsonArray("meshes")
            document.getAsJsonObject("asset").get("version").asString == "2.0" &&
                meshes != null &&
                meshes.size() > 0 &&
                !document.hasNonEmptyArray("animations") &&
                !document.hasNonEmptyArray("skins") &&
                !document.hasNonEmptyArray("extensionsUsed") &&
                !document.hasNonEmptyArray("extensionsRequired") &&
                !document.hasExtensionKey() &&
                listOf("images", "buffers").all { key ->
                    document.getAsJsonArray(key)?.all { !it.asJsonObject.has("uri") } ?: true
                } &&
                document.getAsJsonArray("nodes")?.all { !it.asJsonObject.has("skin") } ?: true &&
                meshes.all { mesh ->
                    val item = mesh.asJsonObject
                    !item.has("weights") &&
                        item.getAsJsonArray("primitives").all { primitive ->
                            !primitive.asJsonObject.has("targets")
                        }
                } &&
                document.getAsJsonArray("materials")?.all { material ->
                    val item = material.asJsonObject
                    val pbr = item.getAsJsonObject("pbrMetallicRoughness")
                    val factor = pbr?.getAsJsonArray("baseColorFactor")
                    // A baseColorFactor must have exactly four entries with alpha 1, e.g. [1, 1,
                    // 1, 0.5] rejects the document, while an absent factor passes.
                    item.supportedAlphaMode() &&
                        (factor == null || (factor.size() == 4 && factor[3].asFloat == 1f))
                } ?: true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reads the GLB header and the JSON chunk of [file] and checks the JSON
     * document with [isSimpleGltf].
     */
    fun isSimpleGlb(file: File): Boolean {
        return try {
            // The 12-byte header must hold a fixed magic word, version 2 and a total length equal
            // to the file size.
            RandomAccessFile(file, "r").use { input ->
                if (input.readUnsignedIntLe() != 0x46546C67L ||
                    input.readUnsignedIntLe() != 2L ||
                    input.readUnsignedIntLe() != input.length()
                ) return@use false
                val jsonLength = input.readUnsignedIntLe()
                // The first chunk must have the expected type word and a length from 1 to
                // 8,388,608 bytes that fits after the 20 header bytes already read.
                if (input.readUnsignedIntLe() != 0x4E4F534AL ||
                    jsonLength !in 1L..8_388_608L ||
                    jsonLength > input.length() - 20
                ) return@use false
                val bytes = ByteArray(jsonLength.toInt())
                input.readFully(bytes)
                isSimpleGltf(JsonParser.parseString(String(bytes)).asJsonObject)
            }
        } catch (_: Exception) { false }
    }

    /**
     * Marks each draw whose key already appears in a later draw of the same
     * run; a draw without a facet ends the run.
     */
    fun markRepeatedMaterials(draws: List<OpaqueGlbDrawState>): BooleanArray {
        val result = BooleanArray(draws.size)
        val seen = HashSet<Any>()
        // Walking backwards lets each draw see the keys of later draws; a non-opaque draw clears
        // the set, and a null key skips the draw without clearing it. E.g. keys A, B, A,
        // non-opaque, A give true, false, false, false, false.
        for (index in draws.indices.reversed()) {
            val draw = draws[index]
            if (!draw.opaque) {
                seen.clear()
                continue
            }
            result[index] = !seen.add(draw.key ?: continue)
        }
        return result
    }

    private fun JsonObject.supportedAlphaMode() =
        !has("alphaMode") || get("alphaMode").asString == "OPAQUE"

    private fun JsonObject.hasNonEmptyArray(key: String) =
        has(key) && getAsJsonArray(key).size() != 0

    private fun RandomAccessFile.readUnsignedIntLe() =
        Integer.reverseBytes(readInt()).toLong() and 0xFFFF_FFFFL

    private fun JsonElement.hasExtensionKey(): Boolean = when {
        // Recurses through every object and array, so an extensions key at any depth counts.
        isJsonObject -> asJsonObject.entrySet().any {
            it.key == "extensions" || it.value.hasExtensionKey()
        }
        isJsonArray -> asJsonArray.any { it.hasExtensionKey() }
        else -> false
    }
}
