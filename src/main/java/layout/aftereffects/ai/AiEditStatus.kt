package layout.aftereffects.ai

/** Outcome of applying one AI edit. */
enum class AiEditStatus {
    APPLIED,
    NO_CHANGE,
    NEEDS_CLARIFICATION,
    STALE_CONTEXT,
    CONFLICT,
    FAILED,
    SESSION_STOPPED,
    GROUP_ACTIVE,
    TOOL_OPENED,
    PREVIEW_STARTED,
    RESULT_EXPIRED,
    ID_REUSED,
}
