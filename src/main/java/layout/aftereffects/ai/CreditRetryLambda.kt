/*
 * A zero-argument action that reruns AiCreditUiCoordinator.loadHistory with the same api, panel,
 * session and dialog. It shares the same attempts counter and result box as its creator.
 */
package layout.aftereffects.ai

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class CreditRetryLambda(
    private val api: EditorApi,
    private val panel: AiCreditPanelView,
    private val coordinator: AiCreditUiCoordinator,
    private val result: Ref.ObjectRef<AiBillingResult>,
    private val attempts: Ref.IntRef,
    private val items: List<CatalogItemView>,
    private val session: ServerAiSession,
    private val dialog: AlertDialog
) : Function0<Unit> {
    override fun invoke() {
        AiCreditUiCoordinator.loadHistory(api, panel, coordinator, result, attempts, items, session, dialog)
    }
}
