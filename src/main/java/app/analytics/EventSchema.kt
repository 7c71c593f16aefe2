/*
 * Checks whether an event name and its string fields match one of three fixed shapes, using the
 * allowed value sets declared here. Each shape demands an exact field count, so any extra key
 * makes the event invalid even when the required keys are right.
 */
package app.analytics

object EventSchema {
    val layerTypes = setOf(
        "precomp", "solid", "image", "audio", "null", "shape",
        "text", "adjust", "camera", "scene3d", "transition", "pure3d",
        "particle", "unknown",
    )
    val featureTools = setOf(
        "adjust", "transform", "mask", "effect", "flip", "color",
        "gradient", "text_edit", "text_style", "text_properties", "text_motion", "shape_edit",
        "replace_media", "keyframe", "layer_order", "duplicate", "matte", "mute",
        "speed", "reverse", "time_effect", "precomp", "camera", "light",
        "layer_visibility", "layer_3d", "add_sublayer", "sublayer_duration",
        "beat_navigation", "music_effect", "layer_tools", "sublayer_control",
    )
    /**
     * Private, so only the two video_tool events accept these tools; layer_feature_used never
     * does.
     */
    private val videoTools = setOf("cutout", "watermark")
    val outcomes = setOf("success", "failure", "cancel")

    fun isValidEvent(name: String, fields: Map<String, String>): Boolean {
        val layerType = fields["layer_type"]
        val tool = fields["tool"]
        // Example: video_tool_result with layer_type standalone, tool cutout and outcome cancel
        // passes, while any unlisted event name returns false.
        return when (name) {
            "layer_feature_used" -> fields.size == 2 &&
                layerType in layerTypes && tool in featureTools
            "video_tool_start" -> fields.size == 2 &&
                (layerType == "standalone" || layerType in layerTypes) &&
                tool in videoTools
            "video_tool_result" -> fields.size == 3 &&
                (layerType == "standalone" || layerType in layerTypes) &&
                tool in videoTools &&
                fields["outcome"] in outcomes
            else -> false
        }
    }
}
