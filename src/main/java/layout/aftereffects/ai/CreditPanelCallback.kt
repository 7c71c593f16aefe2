/*
 * Adapts AiCreditUiCoordinator.handleEntitlement to a (JsonObject) -> Any function. The ten values
 * captured at construction are stored as fields, and each invoke forwards them unchanged, with the
 * incoming JsonObject last, returning the coordinator's result.
 */
package layout.aftereffects.ai

import android.app.AlertDialog
import android.content.SharedPreferences
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

/**
 * counter and resultRef are mutable Ref boxes, so writes made through them are seen by every
 * holder of the same box.
 */
private class CreditPanelCallback(
    private val panelView: AiCreditPanelView,
    private val prefs: SharedPreferences,
    private val sessionKey: String,
    private val pendingList: MutableList<AiPending>,
    private val coordinator: AiCreditUiCoordinator,
    private val state: EditorApi,
    private val counter: Ref.IntRef,
    private val session: ServerAiSession,
    private val dialog: AlertDialog,
    private val resultRef: Ref.ObjectRef<Any?>,
) : (JsonObject) -> Any {
    override operator fun invoke(it: JsonObject): Any =
        AiCreditUiCoordinator.handleEntitlement(
            panelView,
            prefs,
            sessionKey,
            pendingList,
            coordinator,
            state,
            counter,
            session,
            dialog,
            resultRef,
            it,
        )
}
