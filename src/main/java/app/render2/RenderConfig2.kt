package app.render2

object RenderConfig2 {
    val TAG: String = "3DManage"

    var flagged: Boolean = false

    val enabled: Boolean = false

    private val lock = Any()

    fun getTag(): String = TAG

    fun isLogEnabled(): Boolean = enabled

    fun setDebugFlag(flag: Boolean) {
        flagged = flag
    }

    /** The debug flag switches the engine to its Vulkan backend. */
    fun useVulkan(): Boolean = flagged

    /** Held while an engine is set up. */
    fun getLock(): Any = lock
}
