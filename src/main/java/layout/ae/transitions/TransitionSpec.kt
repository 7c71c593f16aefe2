/*
 * Validates, edits and snapshots catalog transition descriptors stored as JSON with a mode tag,
 * the transition item, per-uniform values and an interpolator curve. Every path to a
 * TransitionSpec goes through parse, which rebuilds the item, checks that the value keys match the
 * uniform definitions and checks types, array sizes and sampler values, so the edit methods and
 * toCatalogJson produce only specs that pass it. toCatalogJson turns an AETransitionItem into that
 * JSON after confining its preview and resources to a root directory. snapshotItem then copies the
 * resources into a folder named by a SHA-256 content hash, rewrites their paths with that prefix
 * and returns the snapshot JSON.
 */
package layout.ae.transitions

import android.graphics.PointF
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import app.render2.AppInfo
import app.transition.TransitionCompiler
import com.airbnb.lottie.persist.AEVariable
import com.airbnb.lottie.persist.InterpolatorItem
import com.airbnb.lottie.persist.KeyframeState
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.elrirel.utils.FileUtils
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import layout.ae.filters.AEUniformItem
import layout.ae.goods.transition.AETransitionItem
import app.filament.MaterialConfig
import interpolation.Interpolators

/**
 * Validated catalog transition descriptor, kept as its JSON text.
 */
class TransitionSpec private constructor(val json: String) {

    /**
     * Returns a new spec and leaves this one unchanged; because editJson reparses the result, a
     * value whose type or array size differs from the uniform's default throws there, and a name
     * matching no definition throws here.
     */
    fun withUniform(name: String, value: AEVariable): TransitionSpec {
        val uniform = item.uniforms.singleOrNull { it.name == name }
            ?: error("Unknown transition uniform: $name")
        // Sampler values are fixed to the stored path, and parse rejects any other value for them.
        check(!uniform.isSampler()) { "Sampler parameters are part of the resource snapshot" }
        return editJson { editor ->
            editor.getJSONObject("uniforms").put(name, writeVariable(value))
        }
    }

    /**
     * The written curve is read back by readInterpolator during the reparse, so a curve name
     * outside its accepted list throws.
     */
    fun withInterpolator(value: InterpolatorItem): TransitionSpec =
        editJson { it.put("interpolator", writeInterpolator(value)) }

    /**
     * Each getter reparses the stored text on every access, so callers get fresh objects and edits
     * to them never reach this spec.
     */
    val uniformValues: Map<String, AEVariable> get() = toJsonObject().getJSONObject("uniforms")
        .let { uniforms -> uniforms.keys.associateWith { key -> readVariable(uniforms.getJSONObject(key)) } }
    val item: AETransitionItem get() = readItem(toJsonObject().getJSONObject("item"))
    val interpolator: InterpolatorItem get() = readInterpolator(toJsonObject().getJSONObject("interpolator"))

    /**
     * Works on a freshly parsed copy and sends the edited text through the full parse, so an edit
     * can only yield a spec that passes the same checks as loaded JSON.
     */
    private inline fun editJson(action: (JSONObject) -> Unit): TransitionSpec {
        val editor = toJsonObject()
        action(editor)
        return parse(editor.toJSONString())
    }
    fun toJsonObject() = JSON.parseObject(json)

    companion object {
        @JvmStatic
        fun parse(json: String): TransitionSpec {
            val root = JSON.parseObject(json) ?: error("Missing catalog transition")
            // Only the "catalog-v1" layout is understood; any other or absent mode fails before
            // the item is read.
            check(root["mode"] == "catalog-v1") { "Unsupported transition render mode" }
            val item = readItem(root.getJSONObject("item") ?: error("Missing transition descriptor"))
            // A local preview must be a relative, normalized path; http and https previews are
            // left as they are.
            if (item.previewUri.isNotEmpty() && !item.previewUri.isRemoteUrl()) {
                checkResourcePath(item.previewUri)
            }
            val values = root.getJSONObject("uniforms") ?: error("Missing transition values")
            // The key sets must be equal, so a missing value and an extra value are both rejected.
            check(values.keys == item.uniforms.map { it.name }.toSet()) {
                "Transition uniform definitions differ from values"
            }
            item.uniforms.forEach { uniform ->
                val value = readVariable(values.getJSONObject(uniform.name) ?: error("Missing uniform value"))
                val expected = uniform.toVariable()
                check(value.type == expected.type) { "Wrong variable type: ${uniform.name}" }
                (expected.getObj() as? IntArray)?.let { check((value.getObj() as IntArray).size == it.size) }
                (expected.getObj() as? FloatArray)?.let { check((value.getObj() as FloatArray).size == it.size) }
                // A sampler's decoded value must equal the definition's own value, so the pair
                // cannot point at different resources.
                check(!uniform.isSampler() || value.getObj() == uniform.value) {
                    "Sampler must reference the resource snapshot"
                }
            }
            // The curve is decoded only to validate it; the result is discarded.
            readInterpolator(root.getJSONObject("interpolator") ?: error("Missing transition curve"))
            return TransitionSpec(root.toJSONString())
        }

        @JvmStatic
        @Throws(IOException::class, URISyntaxException::class)
        fun toCatalogJson(item: AETransitionItem, resourceRoot: String): String {
            // Serializing and reading back gives a validated copy, so the previewUri rewrite below
            // never touches the caller's item.
            val safeItem = readItem(serializeItem(item))
            val previewUri = safeItem.previewUri
            if (previewUri.isNotEmpty() && !FileUtils.isAssetsUri(previewUri) && !previewUri.isRemoteUrl()) {
                val file = if (previewUri.startsWith("file://")) File(URI(previewUri)) else File(previewUri)
                val root = File(resourceRoot).canonicalFile
                // Canonical paths resolve symlinks and dot segments before the containment check.
                val preview = if (file.isAbsolute) file.canonicalFile else resolveResource(resourceRoot, previewUri)
                check(root.containsChild(preview)) { "Preview escapes transition resource root" }
                safeItem.previewUri = if (preview.isFile) {
                    // With root /data/r and preview /data/r/img/p.png this yields "img/p.png",
                    // with separators turned into forward slashes.
                    preview.path.substring(root.path.length).trimStart(File.separatorChar).replace('\\', '/')
                } else ""
            }
            // Every referenced resource must be an asset URI or an existing file under the root,
            // otherwise conversion fails.
            resourcePaths(safeItem).forEach {
                check(FileUtils.isAssetsUri(it) || resolveResource(resourceRoot, it).isFile) { "Missing transition resource: $it" }
            }
            // Both control points are needed for a path curve; if either is null the curve falls
            // back to linear.
            val curve = if (safeItem.ctr0 != null && safeItem.ctr1 != null) {
                InterpolatorItem.fromPath(safeItem.ctr0, safeItem.ctr1)
            } else {
                Interpolators.LINEAR
            }
            return buildJsonObject(
                "mode" to "catalog-v1",
                "item" to serializeItem(safeItem),
                "uniforms" to buildJsonObject(*safeItem.uniforms.map { it.name to writeVariable(it.toVariable()) }.toTypedArray()),
                "interpolator" to writeInterpolator(curve)
            ).toJSONString().let { parse(it).json }
        }

        // Synchronized on the companion, so concurrent snapshots in one process do not race on the
        // same temp and target files.
        @JvmStatic
        @Synchronized
        @Throws(IOException::class, URISyntaxException::class, NoSuchAlgorithmException::class)
        fun snapshotItem(item: AETransitionItem, sourceRoot: String, effectsRoot: String): String {
            // Going through toCatalogJson first validates the item against the source root and
            // gives a private copy to rewrite.
            val safeItem = parse(toCatalogJson(item, sourceRoot)).item
            // Assets ship with the app and are not copied; only file resources join the snapshot
            // set.
            val paths = resourcePaths(safeItem).filterNot { FileUtils.isAssetsUri(it) }.toMutableSet()
            safeItem.previewUri.takeIf { it.isNotEmpty() && !FileUtils.isAssetsUri(it) && (!it.contains("://") || it.startsWith("file://")) }?.let {
                val file = if (it.startsWith("file://")) File(URI(it)) else File(it)
                val root = File(sourceRoot).canonicalFile
                val preview = if (file.isAbsolute) file.canonicalFile else resolveResource(sourceRoot, it)
                check(root.containsChild(preview)) { "Preview escapes transition resource root" }
                val relative = preview.path.substring(root.path.length).trimStart(File.separatorChar).replace('\\', '/')
                checkResourcePath(relative)
                if (preview.isFile) {
                    paths += relative
                    safeItem.previewUri = relative
                } else safeItem.previewUri = ""
            }
            // Every file under the source root is added, not only the referenced ones, so
            // unreferenced files also affect the hash.
            if (sourceRoot.isNotBlank()) {
                val source = File(sourceRoot).canonicalFile
                if (source.isDirectory) {
                    source.walkTopDown()
                        .onEnter { directory ->
                            if (directory.canonicalFile != source) {
                                // Directories whose canonical path leaves the root, for example
                                // through a symlink, abort the walk.
                                check(source.containsChild(directory.canonicalFile)) {
                                    "Resource directory escapes root"
                                }
                            }
                            true
                        }
                        .filter { it.isFile }
                        .forEach { file ->
                            check(source.containsChild(file.canonicalFile)) { "Resource file escapes root" }
                            val relative = file.path.substring(source.path.length)
                                .trimStart(File.separatorChar).replace('\\', '/')
                            checkResourcePath(relative)
                            paths += relative
                        }
                }
            }
            // The hash covers the serialized descriptor and then each path and its bytes in sorted
            // order, so identical inputs always give the same folder.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(serializeItem(safeItem).toJSONString().toByteArray())
            // All resource bytes are loaded into memory at once and reused for hashing and
            // writing.
            val files = paths.sorted().associateWith { resolveResource(sourceRoot, it).readBytes() }
            files.forEach { (path, bytes) ->
                digest.update(path.toByteArray())
                digest.update(bytes)
            }
            // The snapshot folder is named after the hash of the descriptor and all its resources.
            val prefix = "image_transitions/${digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }}/"
            files.forEach { (path, bytes) ->
                val target = resolveResource(effectsRoot, prefix + path)
                // Since the folder name depends on the content, an existing file must already hold
                // the same bytes, and different bytes fail instead of being overwritten.
                if (target.exists()) {
                    check(target.readBytes().contentEquals(bytes)) { "Immutable transition resource was modified" }
                } else {
                    // mkdirs returns false when the directory already exists, so an existing
                    // directory also passes.
                    check(target.parentFile.mkdirs() || target.parentFile.isDirectory)
                    // The temp file lives in the target directory so the rename stays in one
                    // directory and the target never appears half-written.
                    val temp = File.createTempFile("transition-", ".tmp", target.parentFile)
                    try {
                        temp.writeBytes(bytes)
                        check(temp.renameTo(target)) { "Cannot commit transition resource snapshot" }
                    } finally {
                        // If the write or the rename fails the temp file is removed; after a
                        // successful rename it no longer exists.
                        if (temp.exists()) temp.delete()
                    }
                }
            }
            // Only references to files that were copied get the snapshot prefix; asset URIs stay
            // as they are.
            if (files.containsKey(safeItem.material)) {
                safeItem.material = "$prefix${safeItem.material}"
            }
            safeItem.uniforms.filter { it.isSampler() }.forEach { item ->
                if (files.containsKey(item.value)) item.value = "$prefix${item.value}"
            }
            if (files.containsKey(safeItem.previewUri)) {
                safeItem.previewUri = "$prefix${safeItem.previewUri}"
            }
            // Converting against the effects root checks that every prefixed resource now exists
            // there.
            val snapshot = toCatalogJson(safeItem, effectsRoot)
            // Because readItem rejects a minVer above the app version, this holds only when minVer
            // equals the current version.
            if (safeItem.minVer >= AppInfo.versionCode &&
                FileUtils.getFileExt(safeItem.material) == MaterialConfig.getMatPrefix()) {
                TransitionCompiler(safeItem, parse(snapshot).uniformValues, effectsRoot)
                    .compileToCache(safeItem)
            }
            return snapshot
        }

        // Field order here is the order in the JSON text and in the hashed snapshot descriptor.
        private fun serializeItem(item: AETransitionItem) = buildJsonObject(
            "resId" to item.resId, "minVer" to item.minVer,
            "names" to item.lang2filtername.serializeNames(), "material" to item.material,
            "previewUri" to item.previewUri, "ctr0" to item.ctr0.serializePoint(),
            "ctr1" to item.ctr1.serializePoint(),
            "uniforms" to item.uniforms.map { uniform ->
                buildJsonObject(
                    "name" to uniform.name, "type" to uniform.type,
                    "value" to uniform.value, "names" to uniform.langs.serializeNames()
                )
            }.toJsonArray()
        )
        // Every missing or invalid field throws IllegalStateException through error or check
        // rather than returning null.
        private fun readItem(value: JSONObject) = AETransitionItem().apply {
            resId = value.getString("resId") ?: error("Missing transition ID")
            minVer = value.getIntField("minVer")
            // Descriptors needing a newer engine are refused before anything else is read.
            check(minVer <= AppInfo.versionCode) { "Transition requires an engine update" }
            lang2filtername = (value.getJSONArray("names") ?: error("Missing transition names"))
                .readNamePairs()
            material = value.getString("material") ?: error("Missing material")
            // The material must be a normalized relative path or an asset URI.
            checkResourcePath(material)
            previewUri = value.getString("previewUri").orEmpty()
            ctr0 = value.getJSONArray("ctr0").readPoint()
            ctr1 = value.getJSONArray("ctr1").readPoint()
            // Wrapped in ArrayList so the uniform list can be edited independently of the JSON
            // array.
            uniforms = ArrayList((value.getJSONArray("uniforms")
                ?: error("Missing uniform definitions")).map { node ->
                val json = node as JSONObject
                AEUniformItem(
                    json.getString("name") ?: error("Missing uniform name"),
                    json.getIntField("type"),
                    json.getString("value") ?: error("Missing uniform default"),
                    (json.getJSONArray("names") ?: error("Missing uniform names")).readNamePairs()
                ).also { uniform ->
                    check(uniform.type in 0..13) { "Unknown transition uniform type" }
                    if (uniform.isSampler()) checkResourcePath(uniform.value)
                    // The default string must decode, so a malformed default fails when the spec
                    // is loaded rather than when it is rendered.
                    checkNotNull(uniform.str2Object()) { "Invalid transition uniform default: ${uniform.name}" }
                }
            })
            // Unique names keep the name lookup in withUniform and the key set check in parse
            // unambiguous.
            check(uniforms.map { it.name }.distinct().size == uniforms.size) { "Duplicate uniforms" }
        }
        private fun writeInterpolator(item: InterpolatorItem): JSONObject {
            // KeyframeState gives the curve name and its string parameters, which readInterpolator
            // reads back.
            val serialized = KeyframeState.serialInterpolator(item)
            return buildJsonObject(
                "name" to serialized.first,
                "parameters" to buildJsonObject(*serialized.second.entries.map { entry ->
                    entry.key to entry.value
                }.toTypedArray())
            )
        }
        private fun readInterpolator(value: JSONObject): InterpolatorItem {
            val name = value["name"] as? String ?: error("Missing interpolator")
            // Only these five curve names are accepted.
            check(name in setOf("linear", "Decelerate", "Accelerate", "SinTime", "PathInter")) {
                "Unknown transition curve"
            }
            val values = value.getJSONObject("parameters") ?: error("Missing curve parameters")
            // Every parameter value must be a string; numbers or nested objects are rejected.
            val parameters = values.keys.associateWith {
                values[it] as? String ?: error("Invalid curve parameter")
            }
            val item = when (name) {
                "PathInter" -> {
                    // Exactly the two control keys are accepted, no more and no fewer.
                    check(parameters.keys == setOf("ctr0", "ctr1")) { "Invalid path curve parameters" }
                    try {
                        InterpolatorItem.fromPath(parameters.readCurvePoint("ctr0"), parameters.readCurvePoint("ctr1"))
                    } catch (error: IllegalArgumentException) {
                        // IllegalArgumentException from fromPath is rethrown as
                        // IllegalStateException to match the other validation failures.
                        throw IllegalStateException("Invalid transition path curve", error)
                    }
                }
                "Decelerate", "Accelerate" -> {
                    check(parameters.keys == setOf("factor")) { "Invalid curve factor parameters" }
                    // For example "1.5" gives 1.5, while text that is not a number, NaN or an
                    // infinity is rejected.
                    val factor = parameters.getValue("factor").toFloatOrNull()
                        ?.takeIf(Float::isFinite) ?: error("Invalid curve factor")
                    InterpolatorItem().apply {
                        interpolator = if (name == "Decelerate") {
                            DecelerateInterpolator(factor)
                        } else {
                            AccelerateInterpolator(factor)
                        }
                    }
                }
                else -> {
                    // linear and SinTime take no parameters, so any parameter fails.
                    check(parameters.isEmpty()) { "Unexpected curve parameters" }
                    KeyframeState.toInterpolator(name, parameters)
                        ?: error("Invalid transition curve")
                }
            }
            // Returns a new item holding the decoded interpolator and a copy of the parameters, so
            // later edits to the map do not affect it.
            return InterpolatorItem().also {
                it.interpolator = item.interpolator
                it.parameters = HashMap(parameters)
            }
        }

        private fun Map<String, String>.readCurvePoint(key: String): PointF {
            // Each control is itself JSON text with exactly the numeric keys x and y, for example
            // {"x":0.25,"y":0.1}.
            val json = JSON.parseObject(getValue(key)) ?: error("Missing curve control")
            check(json.keys == setOf("x", "y")) { "Invalid curve control" }
            val x = json["x"] as? Number ?: error("Invalid curve x")
            val y = json["y"] as? Number ?: error("Invalid curve y")
            return PointF(x.toFloat(), y.toFloat()).also {
                check(it.x.isFinite() && it.y.isFinite()) { "Invalid curve control" }
            }
        }
        private fun JSONObject.getIntField(key: String): Int {
            val value = this[key] as? Number ?: error("Missing integer $key")
            // Accepts 2.0 as 2 and rejects 2.5; a value beyond Int range changes on conversion and
            // is rejected too.
            check(value.toDouble().isFinite() && value.toInt().toDouble() == value.toDouble()) {
                "Invalid integer $key"
            }
            return value.toInt()
        }
        private fun PointF?.serializePoint(): Any? = this?.let { listOf(it.x, it.y).toJsonArray() }
        // A missing array yields a null point; a present one needs exactly two finite floats.
        private fun JSONArray?.readPoint() = this?.also { check(it.size == 2) }?.run {
            PointF(getFloatValue(0), getFloatValue(1)).also {
                check(it.x.isFinite() && it.y.isFinite())
            }
        }
        private fun List<Pair<String, String>>.serializeNames() =
            map { listOf(it.first, it.second).toJsonArray() }.toJsonArray()
        // Each row must be a pair of two strings; anything else fails the check.
        private fun JSONArray.readNamePairs() = ArrayList(map {
            val row = it as JSONArray
            check(row.size == 2 && row[0] is String && row[1] is String)
            row[0] as String to row[1] as String
        })
        private fun writeVariable(value: AEVariable): JSONObject {
            // Re-wrapping the decoded object has AEVariable compute the type and objstr that get
            // stored.
            val snapshot = AEVariable(value.getObj())
            return buildJsonObject("type" to snapshot.type, "objstr" to snapshot.objstr)
        }
        private fun readVariable(value: JSONObject): AEVariable {
            val type = value.getIntField("type")
            // The stored type and raw text are decoded by AEVariable, then floating results must
            // be finite.
            check(type in 1..13) { "Unknown transition variable type" }
            val raw = value["objstr"] as? String ?: error("Missing variable value")
            val variable = AEVariable(null).also {
                it.type = type
                it.objstr = raw
            }
            when (val decoded = variable.getObj()) {
                is Float -> check(decoded.isFinite())
                is Double -> check(decoded.isFinite())
                is FloatArray -> check(decoded.all { it.isFinite() })
                is DoubleArray -> check(decoded.all { it.isFinite() })
            }
            return variable
        }
        private fun Iterable<Any?>.toJsonArray() = JSONArray().apply { addAll(this@toJsonArray.toList()) }
        // An ordered JSONObject keeps insertion order, so the serialized text and the hash input
        // are stable.
        private fun buildJsonObject(vararg values: Pair<String, Any?>) =
            JSONObject(true).apply { values.forEach { (key, value) -> put(key, value) } }

        @JvmStatic
        fun checkResourcePath(path: String) {
            // Backslashes and "." or ".." segments are rejected outright, so "img/../x" fails even
            // though it stays inside the root.
            check(path.isNotBlank() && '\\' !in path && path.split('/').none { it == ".." || it == "." }) {
                "Invalid transition resource path"
            }
            // Asset URIs skip the relative-path rule below.
            if (FileUtils.isAssetsUri(path)) return
            val file = File(path)
            // Absolute paths, any colon such as a drive letter or scheme, and a leading slash are
            // all refused.
            check(!file.isAbsolute && ':' !in path && !path.startsWith('/')) {
                "Resource must be relative to its root"
            }
        }
        private fun String.isRemoteUrl() = startsWith("https://") || startsWith("http://")

        @JvmStatic
        @Throws(IOException::class)
        fun resolveResource(root: String, path: String): File {
            checkResourcePath(path)
            check(!FileUtils.isAssetsUri(path))
            val base = File(root).canonicalFile
            return File(base, path).canonicalFile.also {
                check(base.containsChild(it)) { "Transition resource escapes its root" }
            }
        }
        // The separator suffix means /a/b contains /a/b/c but not /a/bc, and the root does not
        // contain itself.
        private fun File.containsChild(child: File) = child.path.startsWith(path.trimEnd(File.separatorChar) + File.separator)
        // Lists the effect file when the item targets an older engine and the material otherwise,
        // followed by every sampler path.
        private fun resourcePaths(item: AETransitionItem) = listOf(
            if (item.minVer < AppInfo.versionCode) AETransitionItem.getEffectFile(item) else item.material
        ) + item.uniforms.filter { it.isSampler() }.map { it.value }
    }
}
