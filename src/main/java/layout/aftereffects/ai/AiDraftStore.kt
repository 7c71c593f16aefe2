/*
 * Persists one optional AiPending; read and remove may throw AiBillingFailure.
 */
package layout.aftereffects.ai

interface AiDraftStore {
    @Throws(AiBillingFailure::class)
    fun read(): AiPending?
    fun write(pending: AiPending)
    @Throws(AiBillingFailure::class)
    fun remove(id: String)
}
