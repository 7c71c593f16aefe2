/*
 * Turns a composition model's layer state into Gson JSON and canonicalizes JSON text for
 * comparison. serializeLayer starts from the state's own JSON. Unless nd() is true, it strips
 * resultPath and keeps the two IBL animatables only when they differ from defaults.
 * normalizeJsonString recursively sorts object keys, drops four excluded keys and an empty fFlags,
 * and adds fBaseTime, so documents differing only in key order or in the dropped keys give the
 * same string.
 */
package layout.aftereffects.ai

import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.persist.LayerState
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object LayerJsonSerializer {
    /**
     * The exclusion applies to fields with these four names in any serialized class, matching the
     * keys normalizeJson ignores.
     */
    private val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz")
            .addSerializationExclusionStrategy(object : ExclusionStrategy {
                override fun shouldSkipClass(type: Class<*>): Boolean = false

                override fun shouldSkipField(field: FieldAttributes): Boolean {
                    return setOf(
                        "verion",
                        "shortNameOfVForJson",
                        "id2clstype",
                        "id2LayerTypeForJson",
                    ).contains(field.name)
                }
            }).create()
    private fun JsonObject.putIfNotDefault(
        animatableNameToId: JsonObject?,
        state: LayerState,
        name: String,
        defaultValue: Float,
    ) {
        // The name always leaves animatableNameToId, whether or not the animatable is written
        // back.
        animatableNameToId?.remove(name)
        val animatable = state.findAnimatableState(name) ?: return
        val keyframeStates = animatable.keyframeStates!!
        val keyframeState = keyframeStates.singleOrNull()
        // Example: not animated, one keyframe with start 0 and end 0, and default 0 gives no
        // entry, while an end of 30 adds it; with no keyframes the start falls back to the
        // animatable's own default and the end to defaultValue.
        if (animatable.isAnimated || keyframeStates.size > 1 || (keyframeState?.startValue ?: animatable.defaultValue) != defaultValue || (keyframeState?.endValue
                ?: defaultValue) != defaultValue
        ) {
            // Parsed back so the animatable nests as a JSON object, not as a quoted string.
            add(name, JsonParser.parseString(animatable.toJson()))
        }
    }

    fun serializeLayer(model: CompositionModel): JsonObject {
        val state = model.getLayerState()
        val json = JsonParser.parseString(state.toJson()).asJsonObject
        if (model.nd()) return json
        json.remove("resultPath")
        // getAsJsonObject yields null when the key is absent, which putIfNotDefault tolerates.
        val nameToId = json.getAsJsonObject("animatableName2Id")
        // The intensity default comes from model.yb(); the rotation default is 0.
        json.putIfNotDefault(nameToId, state, "ibl_intensity", model.yb())
        json.putIfNotDefault(nameToId, state, "ibl_rotation", 0f)
        return json
    }

    /**
     * Uses the configured gson, so the field exclusions apply; null becomes the text null.
     */
    fun Any?.toJson(): String = gson.toJson(this)

    /** The same JSON as toJson, for callers outside the object. */
    fun toJson2(value: Any?): String = value.toJson()

    /**
     * Invalid input makes JsonParser throw.
     */
    fun normalizeJsonString(json: String): String = normalizeJson(JsonParser.parseString(json)).toString()

    private fun normalizeJson(value: JsonElement): JsonElement =
        when {
            value.isJsonObject -> {
                val source = value.asJsonObject
                val hasBaseTime = source.has("fStartTime") && (source.has("fEndTime") || source.has("parentId"))
                val ignoredKeys =
                    setOf(
                        "verion",
                        "shortNameOfVForJson",
                        "id2clstype",
                        "id2LayerTypeForJson",
                    )
                // Example: {"fFlags":[],"b":1,"a":2} becomes {"a":2,"b":1}; a non-empty fFlags is
                // kept.
                val keys =
                    source.keySet()
                        .filterNotTo(mutableSetOf(), ignoredKeys::contains)
                        .filterNotTo(mutableSetOf()) { key ->
                            key == "fFlags" &&
                                source[key].isJsonArray &&
                                source[key].asJsonArray.size() <= 0
                        }
                if (hasBaseTime) keys += "fBaseTime"
                // Sorted keys make the output independent of the input's key order.
                JsonObject().also { normalized ->
                    keys.sorted().forEach { key ->
                        normalized.add(
                            key,
                            normalizeJson(
                                when {
                                    // An existing non-null fBaseTime wins; otherwise fStartTime is
                                    // copied, so {"fStartTime":5,"fEndTime":9} gains
                                    // "fBaseTime":5.
                                    key == "fBaseTime" && hasBaseTime -> source[key]?.takeUnless { it.isJsonNull } ?: source["fStartTime"]
                                    else -> source[key]
                                }!!,
                            ),
                        )
                    }
                }
            }
            // Arrays keep element order; primitives and JSON null pass through unchanged.
            value.isJsonArray -> JsonArray().also { target ->
                value.asJsonArray.forEach { target.add(normalizeJson(it)) }
            }
            else -> value
        }
}
