/*
 * Adapts a catalog JSON response into a call to AiCreditUiCoordinator.handleCatalog, passing along
 * the dialog, panel, session, preferences, key and catalog items captured at construction.
 */
package layout.aftereffects.ai

import android.app.AlertDialog
import android.content.SharedPreferences
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal class CreditResponseLambda(
    private val coordinator: AiCreditUiCoordinator,
    private val panel: AiCreditPanelView,
    private val attempts: Ref.IntRef,
    private val result: Ref.ObjectRef<AiBillingResult>,
    private val dialog: AlertDialog,
    private val session: ServerAiSession,
    private val done: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val key: String,
    private val items: List<CatalogItemView>,
    private val api: EditorApi
) : Function1<JsonObject, Unit> {
    override fun invoke(response: JsonObject) {
        // The Ref holders are mutable boxes shared with whoever built this object, so writes made
        // by handleCatalog stay visible to them.
        AiCreditUiCoordinator.handleCatalog(coordinator, panel, attempts, result, dialog, session, done, prefs, key, items, api, response)
    }
}
