/*
 * Cleans a user prompt before motion editing and throws MotionRejected with a reason key when it
 * is too long or empty after trimming. It also rejects prompts that start with an undo or redo
 * command, in English or Chinese, optionally after polite lead-ins.
 */
package layout.aftereffects.ai

import layout.ae.ai.motion.MotionRejected

internal object PromptValidator {
    fun validate(text: String): String {
        // Both limits apply to the raw text before trimming: 1,000 UTF-16 units first, then 500
        // code points, so a 600-character ASCII prompt fails.
        if (text.length > 1_000 || codePointLength(text) > 500) throw MotionRejected("prompt_too_long")
        val normalized = text.trim()
        if (normalized.isEmpty()) throw MotionRejected("prompt_empty")
        if (HISTORY_COMMAND_PATTERN.containsMatchIn(normalized)) throw MotionRejected("history_commands_disabled")
        return normalized
    }
    fun codePointLength(text: CharSequence): Int = Character.codePointCount(text, 0, text.length)
    private val HISTORY_COMMAND_PATTERN = Regex(
        "^(?:(?:请|帮我|给我|再|麻烦你|麻烦)\\s*)*(?:撤销|重做|恢复上一步|把(?:刚才|刚刚|上一步)(?:的)?(?:那次|这次|那一步)?(?:操作|修改|调整|动作|步骤|裁剪|移动|旋转|缩放|效果|文字|标题|图层)?(?:给我)?(?:撤销|重做|撤回))|" +
            "^(?:(?:please|can you|could you)\\s+)*(?:undo|redo)\\b",
        RegexOption.IGNORE_CASE,
    )
}
