package layout.aftereffects.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import ai.edit.SuggestionParser
import ai.edit.EditAction

/**
 * Validates and resolves a bounded multi-step AI edit. Binds may name only create operations, references
 * resolve only to binds of earlier steps, and literal ids are checked against the advertised context.
 */
internal object AiBatchPlanner {
    val actionNames = listOf(
        "push_in", "fade_in", "model_spin", "revise_motion", "set_property", "edit_attribute",
        "edit_layer", "edit_timeline", "adjust", "edit_path",
        "edit_mask", "edit_group", "edit_effect", "edit_transition"
    )
    val idPattern = Regex("[A-Za-z][A-Za-z0-9_]{0,23}")
    /**
     * Group 1 is the bind name and group 2 the optional attribute suffix, e.g.
     * "$logo/attribute:opacity" gives "logo" and "/attribute:opacity".
     */
    val referencePattern = Regex("^\\$([A-Za-z][A-Za-z0-9_]{0,23})(/attribute:[A-Za-z0-9_:/.-]+)?$")
    val referenceKeys = setOf("targetId", "nextTargetId", "sourceTargetId", "pathId", "maskId", "effectId", "attributeId")

    fun parseBatch(root: JsonObject): EditAction.BatchAction {
        // The root must hold exactly "action" and "steps", with steps as an array.
        require(root.keySet() == setOf("action", "steps") && root["steps"].isJsonArray)
        val entries = root["steps"].asJsonArray
        // A batch holds between two and eight steps.
        require(entries.size() in 2..8)
        val knownBinds = HashSet<String>()
        val steps = entries.map { entry ->
            require(entry.isJsonObject)
            // Works on a copy so removing "bind" leaves the caller's JSON untouched.
            val command = entry.asJsonObject.deepCopy()
            // The step's action must be one of actionNames; anything else fails before binds or
            // references are examined.
            require(command["action"] != null && command["action"].isJsonPrimitive && command["action"].asJsonPrimitive.isString && actionNames.contains(command["action"].asString))
            val bind = command.remove("bind")?.let {
                require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
                val name = it.asString
                // A bind name must match idPattern, be unused by earlier steps and sit on a create
                // operation, so each name maps to exactly one created object.
                require(idPattern.matches(name) && !knownBinds.contains(name) && isCreateOperation(command))
                name
            }
            referencesOf(command).forEach { (key, reference) ->
                if (reference.startsWith('$')) {
                    val match = referencePattern.matchEntire(reference) ?: error("invalid_reference")
                    // A reference may name only a bind from an earlier step, and only attributeId
                    // may carry an "/attribute:..." suffix after the bind name.
                    require(knownBinds.contains(match.groupValues[1]) && (match.groupValues[2].isEmpty() || key == "attributeId"))
                }
            }
            // Each step must also parse under the wire contract, which throws if the command is
            // rejected there.
            SuggestionParser.parseActionJson(command.toString())
            // The bind is recorded only after this step is fully validated, so a step cannot refer
            // to its own bind.
            bind?.let(knownBinds::add)
            AiBatchStep(command, bind)
        }
        return EditAction.BatchAction(steps)
    }

    fun isCreateOperation(command: JsonObject): Boolean {
        return when (command["action"].asString) {
            "edit_layer" -> command["operation"]?.asString in setOf("CREATE", "DUPLICATE")
            "edit_group" -> command["operation"]?.asString in setOf("GROUP", "DUPLICATE")
            "edit_path", "edit_mask" -> command["operation"]?.asString == "CREATE"
            "edit_effect" -> command["operation"]?.asString == "ADD"
            else -> false
        }
    }

    /**
     * Collects every string reference from the single-id keys and each entry of targetIds;
     * non-string values throw.
     */
    fun referencesOf(command: JsonObject): List<Pair<String, String>> = buildList {
        referenceKeys.forEach { key ->
            command[key]?.let {
                require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
                add(key to it.asString)
            }
        }
        command["targetIds"]?.let {
            require(it.isJsonArray)
            it.asJsonArray.forEach { item ->
                require(item.isJsonPrimitive && item.asJsonPrimitive.isString)
                add("targetIds" to item.asString)
            }
        }
    }

    fun resolveReference(bindings: Map<String, String>, key: String, reference: String): String {
        if (!reference.startsWith('$')) return reference
        val match = referencePattern.matchEntire(reference) ?: error("invalid_reference")
        require(match.groupValues[2].isEmpty() || key == "attributeId")
        // Throws if the bind has not been recorded yet; the suffix is appended to the resolved id
        // unchanged.
        return checkNotNull(bindings[match.groupValues[1]]) + match.groupValues[2]
    }

    fun validateAgainstContext(plan: EditAction.BatchAction, context: AiEditContext) {
        val targetIds = context.targets.map { it.target.id }.toSet()
        plan.steps.forEach { step ->
            referencesOf(step.command).forEach { (key, reference) ->
                if (reference.startsWith('$')) return@forEach
                val known = when (key) {
                    "attributeId" -> context.attributes.any { it.id == reference }
                    "pathId" -> context.paths.any { it.id == reference && it.editable }
                    "maskId" -> context.masks.any { it.id == reference && it.editable }
                    "effectId" -> context.effects.any { it.id == reference }
                    else -> targetIds.contains(reference) || context.groups.any { it.targetId == reference && it.editable }
                }
                require(known) { "unadvertised_batch_target" }
            }
        }
    }

    fun resolveStep(step: AiBatchStep, bindings: Map<String, String>): JsonObject {
        // Resolves on a copy so the stored plan keeps its bind references.
        val command = step.command.deepCopy()
        referenceKeys.forEach { key ->
            command[key]?.let { command.addProperty(key, resolveReference(bindings, key, it.asString)) }
        }
        command["targetIds"]?.let { value ->
            val resolved = JsonArray()
            value.asJsonArray.forEach { resolved.add(resolveReference(bindings, "targetIds", it.asString)) }
            command.add("targetIds", resolved)
        }
        return command
    }

    fun resolveTargetId(command: JsonObject, before: AiEditContext, after: AiEditContext): String {
        // Exactly one new id must appear between the two contexts; none or several throws.
        fun created(previous: List<String>, current: List<String>): String = current.filterNot(previous::contains).single()
        return when (command["action"].asString) {
            "edit_path" -> created(before.paths.map { it.id }, after.paths.map { it.id })
            "edit_mask" -> created(before.masks.map { it.id }, after.masks.map { it.id })
            "edit_effect" -> created(before.effects.map { it.id }, after.effects.map { it.id })
            "edit_group" -> {
                // A new group counts only if its target is selected afterwards.
                val selected = after.targets.filter { it.selected }.map { it.target.id }.toSet()
                after.groups.map { it.targetId }.filter(selected::contains)
                    .filterNot(before.groups.map { it.targetId }::contains).single()
            }
            // Any other action creates a top-level layer.
            else -> created(before.targets.map { it.target.id }, after.targets.map { it.target.id }
                .filter { it.startsWith("layer:") && '/' !in it })
        }
    }
}
