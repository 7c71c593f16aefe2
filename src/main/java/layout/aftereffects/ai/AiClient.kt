package layout.aftereffects.ai

/** Sends a text request with the edit context and delivers the result to the callback. */
internal interface AiClient {
    /**
     * The result arrives through the callback; the returned handle stands for the pending request.
     */
    fun submitRequest(
        text: String,
        context: AiEditContext,
        callback: (Result<String>) -> Unit
    ): CancelHandle
}
