/*
 * Decides whether an analytics event, given as a name, an operation id and string dimensions, may
 * be sent. The per-event key allow-list is built once by register, which merges a shared set of
 * common keys with each event's own keys. A second map lists keys that some events must carry.
 * isValidEvent hands a few names to other rule sets, then checks required keys and finally runs
 * value rules over every entry; isHighVolume classifies by name only.
 */
package app.analytics

object EventValidator {
    private val commonDimensionKeys = setOf(
        "attempt_id",
        "duration_ms",
        "dropped_count",
        "experiment_id",
        "variant",
        "feature",
        "stage",
        "outcome"
    )

    // Every space-separated event name gets the common dimensions plus the given keys.
    private fun register(
        items: MutableMap<String, Set<String>>,
        names: String,
        keys: String = ""
    ) {
        // Empty tokens from doubled spaces or an omitted keys argument are dropped, so no blank
        // key enters a set.
        val specificKeys = keys.split(" ").filter { it.isNotEmpty() }
        // A later call for the same name replaces the earlier entry instead of merging with it;
        // for example page_start ends up allowing the eight common keys plus page.
        names.split(" ").forEach { name -> items[name] = commonDimensionKeys + specificKeys }
    }

    /**
     * Built once when the object is first used and read-only afterwards; any name missing here is
     * rejected unless it is creation_step.
     */
    val allowedKeysByEvent: Map<String, Set<String>> = buildMap {
        register(this, "app_start session_start session_foreground session_background")
        register(this, "app_observation", "installation_kind install_age_days diagnostics")
        register(this, "app_startup")
        register(this, "operation_timing", "feature stage outcome")
        register(this, "layer_feature_used video_tool_start video_tool_result", "tool layer_type outcome")
        register(this, "stability_signal", "kind error_code exit_timestamp_ms exit_version observation_kind")
        register(this, "experiment_exposure")
        register(this, "template_search", "result_count")
        register(this, "template_favorite", "template_id action")
        register(this, "template_share", "template_id stage")
        register(this, "template_publish", "stage")
        register(this, "ad_request ad_loaded ad_impression ad_click ad_reward ad_error ad_revenue",
            "network placement amount_micros currency error_code")
        register(this, "page_start page_end", "page")
        register(this, "ui_action", "page action")
        register(this, "client_performance", "operation")
        register(this, "client_error", "operation error_code")
        register(this, "legacy_event", "category")
        register(this, "operation_link", "linked_operation_id")
        register(this, "template_exposure template_detail template_use editor_ready", "template_id category")
        register(this, "editor_open editor_edit export_start export_success export_failure export_cancel", "error_code")
        register(this, "login_entry login_start login_success login_cancel login_failure", "method error_code")
        register(this, "vip_entry vip_packages vip_select pay_start pay_result", "product_type product_id result error_code")
        register(this, "ai_entry ai_submit ai_result ai_apply ai_cancel ai_error ai_undo", "mode error_code entry_operation_id")
        register(this, "ai_packages ai_package_select ai_package_order ai_package_pay", "product_id result error_code")
        register(this, "", "mode tier error_code entry_operation_id")
    }
    private val valuePattern = Regex("")
    private val pageNames = setOf("home", "editor", "template", "vip", "login", "", "", "settings", "other")
    private val actionNames = setOf("open", "close", "confirm", "cancel", "select", "add", "remove", "edit", "save", "export", "preview", "pay", "login", "share", "other")
    private val operationNames = setOf("network", "render", "export", "other")
    /**
     * Only these events have mandatory keys; for any other name the check is made against an empty
     * set and passes. For example, template_share with only template_id fails.
     */
    private val requiredKeysByEvent = mapOf(
        "app_observation" to setOf("installation_kind", "install_age_days", "diagnostics"),
        "app_startup" to setOf("duration_ms"),
        "operation_timing" to setOf("feature", "stage", "outcome", "attempt_id", "duration_ms"),
        "stability_signal" to setOf("kind", "error_code", "exit_timestamp_ms", "exit_version", "observation_kind"),
        "experiment_exposure" to setOf("experiment_id", "variant"),
        "template_search" to setOf("result_count"),
        "template_favorite" to setOf("template_id", "action"),
        "template_share" to setOf("template_id", "stage"),
        "template_publish" to setOf("stage")
    )

    /**
     * Looks at the name alone and never consults the allow-list, so any name ending in _exposure
     * counts as high volume whether or not it is registered.
     */
    fun isHighVolume(name: String): Boolean = name.endsWith("_exposure") ||
        name in setOf(
        "template_detail",
        "session_foreground",
        "",
        "",
        "editor_edit",
        "layer_feature_used",
        "ui_action",
        "page_start",
        "page_end",
        "client_performance",
        "legacy_event"
    )

    /**
     * Checks run in order and the first one that fails returns false: hand-off for creation_step,
     * unknown name, hand-off for the three tool events, required keys, ad presence rules, then a
     * pass over every entry.
     */
    fun isValidEvent(name: String, operationId: String, values: Map<String, String>): Boolean {
        if (name == "creation_step") return CreationEventRules.isValid(operationId, values)
        val allowed = allowedKeysByEvent[name] ?: return false
        // These three names are registered, but their dimensions are judged by
        // EventSchema.isValidEvent instead of the rules below; only the operation id pattern check
        // is shared.
        if (name in setOf("layer_feature_used", "video_tool_start", "video_tool_result")) {
            return operationId.matches(valuePattern) && EventSchema.isValidEvent(name, values)
        }
        if (!values.keys.containsAll(requiredKeysByEvent[name] ?: emptySet())) return false
        if (name.startsWith("") && !values.keys.containsAll(setOf("network", "placement"))) return false
        if (name == "ad_revenue" && !values.keys.containsAll(setOf("amount_micros", "currency"))) return false
        if (name == "ad_error" && !values.containsKey("error_code")) return false
        // At most 16 dimensions are accepted. Each rule reads "key differs, or the value passes",
        // so it constrains only its own key, and rules that also test name apply to that event
        // alone. duration_ms must parse to 0..86,400,000 (one day in ms), and a non-number fails
        // because toLongOrNull gives null. For template_share, stage=initiated passes both the
        // general stage list and the event's own list, while stage=success passes the general list
        // but fails the template_share one.
        return values.size <= 16 &&
            operationId.matches(valuePattern) &&
            values.all { (key, value) ->
                key in allowed && value.matches(valuePattern) &&
                    (key != "error_code" || value.length <= 64) &&
                (key != "duration_ms" || value.toLongOrNull()?.let { it in 0..86_400_000L } == true) &&
                (key != "dropped_count" || value.toLongOrNull()?.let { it >= 0 } == true) &&
                    (key !in setOf("result_count", "install_age_days", "amount_micros", "exit_timestamp_ms") || value.toLongOrNull()?.let { it >= 0 } == true) &&
                    (key != "exit_version" || value == "unknown") &&
                    (key != "observation_kind" || value == "historical_process_exit") &&
                    (key != "currency" || value.matches(Regex(""))) &&
                    (key != "network" || value in setOf("admob", "tencent")) &&
                    (key != "placement" || value in setOf("banner", "interstitial", "splash", "rewarded")) &&
                    (key != "feature" || value in setOf("", "", "export", "network", "startup")) &&
                    (key != "outcome" || value in setOf("success", "failure", "cancel", "timeout")) &&
                    (key != "stage" || value in setOf("total", "recognition", "generation", "download", "apply", "initiated", "platform_confirmed", "start", "success", "failure")) &&
                    (name != "template_favorite" || key != "action" || value in setOf("add", "remove")) &&
                    (name != "operation_timing" || key != "stage" || value in setOf("total", "recognition", "generation", "download", "apply")) &&
                    (name != "template_share" || key != "stage" || value in setOf("initiated", "platform_confirmed")) &&
                    (name != "template_publish" || key != "stage" || value in setOf("start", "success", "failure")) &&
                    (key != "installation_kind" || value in setOf("new_install", "existing_install", "unknown")) &&
                    (key != "diagnostics" || value in setOf("supported", "unsupported")) &&
                    (key != "kind" || value in setOf("crash", "")) &&
                    (name != "stability_signal" || key != "error_code" || value == "historical_process_exit") &&
                    (key != "page" || value in pageNames) &&
                    (key != "action" || value in actionNames) &&
                    (key != "operation" || value in operationNames) &&
                    (name != "client_error" || key != "error_code" || value == "client_error") &&
                    (name != "legacy_event" || key != "category" || value == "other")
            }
    }
}
