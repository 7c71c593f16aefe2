/*
 * Turns a Chinese prompt about a GLB model's material into a target slot plus one edit, or null
 * when no command pattern fits. parse tries the anchored patterns in a fixed order: quoted
 * reflection texture, reflection toggle, texture removal, then reset. It falls back to the generic
 * property pattern, whose free value text is interpreted per property. Every match goes through
 * buildIntent, which derives the slot from the all, node and material groups shared by all five
 * patterns. A recognised command with an unusable value yields Edit.Invalid rather than null.
 */
package layout.aftereffects.ai

internal data class AiGlbMaterialIntent(
    val slot: Slot,
    val edit: Edit
) {
    sealed interface Slot {
        data object Current : Slot
        data object All : Slot
        /**
         * A null field means that index was not written in the prompt, or that its digits
         * overflowed Int, in which case the edit is Invalid.
         */
        data class Index(val node: Int?, val material: Int?) : Slot
    }

    sealed interface Edit {
        data object Reset : Edit
        data object ModelOriginal : Edit
        data object CustomHighlight : Edit
        data class Strength(val value: Float) : Edit
        data class Color(val argb: Int) : Edit
        data class Mapping(val cubic: Boolean) : Edit
        data class Reflection(val enabled: Boolean) : Edit
        data class ReflectionMedia(val name: String) : Edit
        data object RemoveMedia : Edit
        data object Invalid : Edit
    }

    companion object {
        /**
         * The value group is lazy, but compile anchors the end with \z, so it runs to the end of
         * the prompt and only gives up a trailing 吧 and closing punctuation. It cannot contain
         * commas, semicolons or line breaks.
         */
        private val propertyRegex = compile(
            "(?:把|将|给)?\\s*(?:当前|选中的?)?\\s*GLB\\s*(?:模型)?\\s*" +
                "(?:(?<all>全部|所有)(?:材质|部件)|(?:节点\\s*(?<node>[1-9][0-9]*)\\s*)?" +
                "(?:材质\\s*(?<material>[1-9][0-9]*)\\s*)?)\\s*(?:的\\s*)?" +
                "(?<property>高光强度|高光颜色|高光|反射映射(?:方式)?|反射方式|反射贴图|反射)\\s*" +
                "(?:设为|设置为|设置成|改为|改成|调为|调到|调成|换成)\\s*" +
                "(?<value>[^，,。；;！!\\r\\n]+?)"
        )
        /**
         * This is tried before propertyRegex so that a quoted name keeps only the text inside its
         * quotes. An unquoted 反射贴图 value falls through to propertyRegex and is kept raw.
         */
        private val textureRegex = compile(
            "(?:把|将|给)?\\s*(?:当前|选中的?)?\\s*GLB\\s*(?:模型)?\\s*" +
                "(?:(?<all>全部|所有)(?:材质|部件)|(?:节点\\s*(?<node>[1-9][0-9]*)\\s*)?" +
                "(?:材质\\s*(?<material>[1-9][0-9]*)\\s*)?)\\s*(?:的\\s*)?反射贴图\\s*" +
                "(?:设为|设置为|设置成|改为|改成|调为|调到|调成|换成)\\s*" +
                "(?:「(?<corner>[^」\\r\\n]+)」|“(?<curly>[^”\\r\\n]+)”|" +
                "\"(?<straight>[^\"\\r\\n]+)\")"
        )
        private val toggleRegex = compile(
            "(?<verb>开启|打开|启用|关闭|禁用)\\s*(?:当前|选中的?)?\\s*GLB\\s*(?:模型)?\\s*" +
                "(?:(?<all>全部|所有)(?:材质|部件)|(?:节点\\s*(?<node>[1-9][0-9]*)\\s*)?" +
                "(?:材质\\s*(?<material>[1-9][0-9]*)\\s*)?)\\s*(?:的\\s*)?反射"
        )
        private val removeRegex = compile(
            "(?:移除|删除|清除)\\s*(?:当前|选中的?)?\\s*GLB\\s*(?:模型)?\\s*" +
                "(?:(?<all>全部|所有)(?:材质|部件)|(?:节点\\s*(?<node>[1-9][0-9]*)\\s*)?" +
                "(?:材质\\s*(?<material>[1-9][0-9]*)\\s*)?)\\s*(?:的\\s*)?反射贴图"
        )
        /**
         * Every slot group and the reset group are optional here, so a bare "重置GLB" also matches.
         * parse rejects that case unless something explicit was captured.
         */
        private val resetRegex = compile(
            "(?:重置|恢复默认)\\s*(?:当前|选中的?)?\\s*GLB\\s*(?:模型)?\\s*" +
                "(?:(?<all>全部|所有)(?:材质|部件)|(?:节点\\s*(?<node>[1-9][0-9]*)\\s*)?" +
                "(?:材质\\s*(?<material>[1-9][0-9]*)\\s*)?)\\s*(?:的\\s*)?(?<reset>材质|高光和反射)?"
        )
        /**
         * Accepts "50", "50%", "50％" and "百分之50", each giving 50 in group 1.
         */
        private val percentRegex =
            Regex("(?:百分之\\s*)?([0-9]+(?:\\.[0-9]+)?)\\s*[%％]?")
        private val hexColorRegex = Regex("#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})")
        private val namedColors = mapOf(
            "红" to 0xFF0000,
            "橙" to 0xFFA500,
            "黄" to 0xFFFF00,
            "绿" to 0x008000,
            "青" to 0x00FFFF,
            "蓝" to 0x0000FF,
            "紫" to 0x800080,
            "粉" to 0xFFC0CB,
            "白" to 0xFFFFFF,
            "黑" to 0x000000,
            "灰" to 0x808080,
            "金" to 0xFFD700,
            "银" to 0xC0C0C0
        )

        // Anchors the command, allowing a polite prefix and a trailing particle or punctuation.
        private fun compile(body: String): Regex = Regex(
            "\\A(?:请你|请|帮我|麻烦你)?\\s*" + body + "\\s*(?:吧)?[。！!]*\\z",
            RegexOption.IGNORE_CASE
        )

        // An index that does not fit into an Int turns the edit into Invalid.
        private fun MatchResult.buildIntent(edit: Edit): AiGlbMaterialIntent {
            val node = groupValue("node")
            val material = groupValue("material")
            val slot = when {
                groupValue("all") != null -> Slot.All
                node == null && material == null -> Slot.Current
                else -> Slot.Index(node = node?.toIntOrNull(), material = material?.toIntOrNull())
            }
            // The patterns admit only digit runs without a leading zero, so toIntOrNull fails only
            // on overflow, for example "材质 99999999999".
            val slotIsInteger = (node == null || node.toIntOrNull() != null) &&
                (material == null || material.toIntOrNull() != null)
            return AiGlbMaterialIntent(slot, if (slotIsInteger) edit else Edit.Invalid)
        }

        fun parse(prompt: String): AiGlbMaterialIntent? {
            val text = prompt.trim()
            textureRegex.matchEntire(text)?.let { match ->
                val name = sequenceOf("corner", "curly", "straight")
                    .firstNotNullOf { group -> match.groupValue(group) }
                    .trim()
                // A name made only of spaces, such as 「 」, trims to empty and becomes Invalid.
                return match.buildIntent(
                    if (name.isEmpty()) Edit.Invalid else Edit.ReflectionMedia(name)
                )
            }
            toggleRegex.matchEntire(text)?.let { match ->
                return match.buildIntent(
                    Edit.Reflection(match.groupValue("verb") in setOf("开启", "打开", "启用"))
                )
            }
            removeRegex.matchEntire(text)?.let { match -> return match.buildIntent(Edit.RemoveMedia) }
            resetRegex.matchEntire(text)?.let { match ->
                val explicitReset = match.groupValue("all") != null ||
                    match.groupValue("node") != null ||
                    match.groupValue("material") != null ||
                    match.groupValue("reset") != null
                // A reset with no slot or target falls through to propertyRegex, which cannot
                // match it, so parse returns null.
                if (explicitReset) return match.buildIntent(Edit.Reset)
            }
            val match = propertyRegex.matchEntire(text) ?: return null
            // The value group is mandatory and holds at least one character, so this check cannot
            // fail on a match.
            val value = checkNotNull(match.groupValue("value")).trim()
            val property = match.groupValue("property")
            // A plain 高光 value is tried as a strength first: "50%" gives Strength(50) and "红色"
            // gives a Color. The final branch covers 反射映射, 反射映射方式 and 反射方式.
            val edit = when (property) {
                "高光" -> when (value) {
                    "原始", "原模型", "模型原样" -> Edit.ModelOriginal
                    "自定义", "自定义高光" -> Edit.CustomHighlight
                    else -> parseStrength(value) ?: parseColor(value)
                }
                "高光强度" -> parseStrength(value)
                "高光颜色" -> parseColor(value)
                "反射贴图" -> Edit.ReflectionMedia(value)
                "反射" -> when (value) {
                    "开", "开启", "启用" -> Edit.Reflection(true)
                    "关", "关闭", "禁用" -> Edit.Reflection(false)
                    else -> parseMapping(value)
                }
                else -> parseMapping(value)
            }
            // Every parser returns null for text it does not recognise, and that is mapped to
            // Invalid here.
            return match.buildIntent(edit ?: Edit.Invalid)
        }

        private fun parseColor(raw: String): Edit? {
            if (hexColorRegex.matches(raw)) {
                val hex = raw.substring(1)
                // The 8-digit form keeps its own top byte. The 6-digit form gets 0xFF forced into
                // the top byte, so "#FF8800" becomes 0xFFFF8800.
                val value = hex.toLong(16).toInt()
                return Edit.Color(if (raw.length == 7) value or (0xFF shl 24) else value)
            }
            // One trailing 色 is stripped first, so "红色" and "红" both resolve to the same entry.
            return namedColors[raw.removeSuffix("色")]?.let { Edit.Color(it or (0xFF shl 24)) }
        }

        private fun parseMapping(value: String): Edit? = when (value) {
            "立方体映射", "立方", "立方体" -> Edit.Mapping(true)
            "球形", "球面", "球形映射", "球面映射" -> Edit.Mapping(false)
            else -> null
        }

        private fun parseStrength(value: String): Edit? {
            val number = percentRegex.matchEntire(value)?.groupValues?.get(1)?.toFloatOrNull()
                ?: return null
            // An out-of-range number gives Invalid, not null, so "150%" for 高光 never falls through
            // to parseColor.
            return if (number in 0f..100f) Edit.Strength(number) else Edit.Invalid
        }

        /**
         * Returns null when the named group did not take part in the match.
         */
        private fun MatchResult.groupValue(name: String): String? = groups[name]?.value
    }
}
