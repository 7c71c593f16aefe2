/*
 * Keeps at most one AiPending per server session in private SharedPreferences, as JSON under a
 * SHA-256 hex key; writes and removals commit synchronously and check() throws if the commit
 * fails.
 */
package layout.aftereffects.ai

import android.content.Context

internal class AiCreditPendingStore(context: Context, session: ServerAiSession) : AiDraftStore {
    private val prefs =
        context.applicationContext.getSharedPreferences(
            "ai_credit_requests_v1",
            Context.MODE_PRIVATE,
        )
    /**
     * Trailing slashes are trimmed from the origin first, so origins that differ only by them
     * share one entry.
     */
    private val storageKey =
        AiBillingChecks.sha256Hex("${session.origin.trimEnd('/')}\n${session.userId}")

    @Throws(AiBillingFailure::class)
    override fun remove(id: String) {
        // Removes only when the stored entry's clientId matches id.
        if (read()?.clientId == id) check(prefs.edit().remove(storageKey).commit())
    }

    override fun write(p: AiPending) {
        check(prefs.edit().putString(storageKey, p.toJson()).commit()) { "pending_storage_unavailable" }
    }

    @Throws(AiBillingFailure::class)
    override fun read(): AiPending? =
        prefs
            .getString(storageKey, null)
            ?.let { AiPending.parse(it) }
}
