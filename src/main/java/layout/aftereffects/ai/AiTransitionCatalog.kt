/*
 * Maps transition links to string ids and back, and lists them with display names. Five legacy
 * effects are addressed as "legacy:<name>" by list index, while built-in entries are read from an
 * asset manifest and keyed "builtin_<name>". The asset catalog is built on first access through
 * resolveTransitionId or listSummaries. Entries that fail to load are skipped.
 */
package layout.aftereffects.ai

import android.content.res.AssetManager

import com.airbnb.lottie.LottieComposition
import com.google.gson.JsonParser

import app.render2.AppInfo
import app.ui.language.LanguageUtils
import app.util2.ObjectSerializer

import layout.ae.ai.motion.MotionRejected
import layout.ae.goods.transition.AETransitionItem
import layout.ae.transitions.ImageLayerTransitions
import layout.ae.transitions.TransitionPlanner
import layout.ae.transitions.TransitionSpec

/**
 * Built-in transition catalog loaded lazily from assets.
 * Every entry of the manifest names an asset folder holding its config.
 */
class AiTransitionCatalog(private val lottieComposition: LottieComposition) {
    /**
     * Payload is the catalog JSON that resolveTransitionId returns alongside index 0.
     */
    data class Definition(val item: AETransitionItem, val payload: String)

    /**
     * Order matters: a legacy effect's position is its index, e.g. "up" is 3.
     */
    private val legacyNames = listOf("fade", "left", "right", "up", "down")
    private val catalogLazy = lazy { loadCatalog() }
    val catalog: Map<String, Definition> by catalogLazy

    /**
     * Schema 1 links map by effect index, and an index outside 0..4 yields "legacy:unknown"; other
     * links need a non-null catalog string.
     */
    fun linkToId(link: TransitionPlanner.Transition): String {
        if (link.schema == 1) return "legacy:" + (legacyNames.getOrNull(link.effect) ?: "unknown")
        val spec = TransitionSpec.parse(checkNotNull(link.catalog))
        return spec.item.resId
    }

    /**
     * Example: "legacy:up" gives (3, null) and "builtin_x" gives (0, its payload); a bare "fade"
     * or "legacy:unknown" is looked up in the catalog and, if absent there, throws MotionRejected.
     */
    fun resolveTransitionId(id: String): Pair<Int, String?> {
        val legacyIndex = legacyNames.indexOf(id.removePrefix("legacy:"))
        if (id.startsWith("legacy:") && legacyIndex >= 0) return legacyIndex to null
        return catalog[id]?.let { 0 to it.payload } ?: throw MotionRejected("transition_unknown_catalog")
    }

    fun listSummaries(): List<AiTransitionCatalogSummary> {
        val legacySummaries =
            legacyNames.mapIndexed { index, name ->
                AiTransitionCatalogSummary(
                    id = "legacy:$name",
                    name = lottieComposition.e.getString(ImageLayerTransitions.effectLabelRes(index))
                )
            }
        // Only catalog names are capped at 128 characters, and a blank name falls back to the id.
        val completeSummaries = catalog.map { (id, definition) ->
            val name =
                definition.item.getShowName(LanguageUtils.getCurrentLanguage()).ifBlank { id }
            AiTransitionCatalogSummary(id, name.take(128))
        }
        return legacySummaries + completeSummaries
    }

    private fun loadCatalog(): Map<String, Definition> {
        val assetManager = lottieComposition.e.assets
        val manifest = assetManager.open("builtintransitions/manifest.json").bufferedReader()
            .use { JsonParser.parseReader(it).asJsonObject }
        val items = manifest.getAsJsonArray("items")
        return items.mapNotNull { element ->
            val name = element.asJsonObject["name"].asString
            // This check and a missing name sit outside runCatching, so they abort the whole load
            // instead of skipping one entry.
            require(name.matches(Regex("[a-z0-9_]+")))
            runCatching {
                val folder = "builtintransitions/$name/"
                val json = assetManager.open("${folder}config.json").bufferedReader().use { it.readText() }
                val item = ObjectSerializer.fromJson2(json, AETransitionItem::class.java)
                // The key is forced to builtin_<name>, so a duplicate manifest name replaces the
                // earlier entry in toMap.
                item.resId = "builtin_$name"
                item.previewUri = ""
                val material =
                    if (item.minVer < AppInfo.versionCode) AETransitionItem.getEffectFile(item) else item.material
                item.material = resolveAssetUri(folder, assetManager, material)
                item.uniforms.filter { it.isSampler() }.forEach { uniform ->
                    uniform.value = resolveAssetUri(folder, assetManager, uniform.value)
                }
                val fragment =
                    if (item.minVer < AppInfo.versionCode) AETransitionItem.getEffectFile(item) else item.material
                // Drops the entry when the fragment asset is missing or empty.
                assetManager.open(fragment.removePrefix("assets://")).use { check(it.read() != -1) }
                item.resId to Definition(
                    item,
                    TransitionSpec.toCatalogJson(item, lottieComposition.getEffectsDir())
                )
            }.getOrNull()
        }.toMap()
    }

    private fun resolveAssetUri(folder: String, assetManager: AssetManager, value: String): String {
        TransitionSpec.checkResourcePath(value)
        val path = if (value.startsWith("assets://")) value.removePrefix("assets://") else folder + value
        // The referenced asset has to exist and must not be empty.
        assetManager.open(path).use { check(it.read() != -1) }
        return "assets://$path"
    }
}
