/*
 * Runs the AI credit panel: it checks the login session, loads and shows gift and paid balances,
 * offers credit history and a product catalog, creates credit orders, and finishes them either
 * from the account balance or through an external payment UI. Control flows open → entitlements →
 * catalog → confirmPurchase → create order → showOrder → payment quote → pay-with-balance or
 * external payment, whose listener reopens the panel with the order id so it can be verified.
 * Network calls run on a shared thread pool, and their results are posted back to the main thread.
 * Each open panel keeps its own busy counter, control list, child-dialog ref and purchase flag,
 * and passes them as arguments through the chain. A pending-order record in SharedPreferences lets
 * an unfinished purchase be resumed later. Every callback first checks isPanelCurrent, so results
 * that arrive for a closed panel or a changed account are dropped.
 */
package layout.aftereffects.ai

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elrirel.analytics.ProductAnalytics
import app.config.MakerHub
import kotlin.jvm.internal.Ref
import app.apprentice.RegisterLoginLauncher
import app.catalog.DownloadCallback
import app.catalog.PaymentUiProvider
import analytics.AppSetting
import java.util.UUID
import java.util.concurrent.Executors

/**
 * sessionSource is called again at each check and compared with the session captured at open, so
 * it must return the current session and not a copy made once; transportFactory builds one
 * EditorApi per opened panel.
 */
class AiCreditUiCoordinator(
    private val activity: FragmentActivity,
    private val containerId: Int,
    private val sessionSource: () -> ServerAiSession?,
    private val transportFactory: (ServerAiSession) -> EditorApi,
) {
    /**
     * Worker results are posted through this main-looper handler, so every view and dialog update
     * happens on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced at each successful open and read by PaymentResultListener, so payment events are
     * tagged with the id of the panel that started them.
     */
    private var analyticsId = ProductAnalytics.newUuid()
    /**
     * The most recently opened panel; isPanelCurrent compares callbacks against it by identity, so
     * a reopened panel makes callbacks from the older one stop.
     */
    private var currentDialog: AlertDialog? = null

    /**
     * Default wiring: reads the live login session and talks to the server through
     * EditorApiClient.
     */
    constructor(activity: FragmentActivity, containerId: Int) : this(
        activity,
        containerId,
        { LoginSessionProvider.currentSession() },
        { session -> EditorApiClient(session) },
    )

    /**
     * Returns true only for the two codes it handles; any other throwable, including one that is
     * not an AiBillingFailure (its code is then null), returns false so the caller handles it.
     */
    fun handleBillingError(error: Throwable): Boolean {
        return when ((error as? AiBillingFailure)?.code) {
            "authentication_required" -> {
                // After login only an info dialog is shown; the panel is not reopened, and the
                // user must resend the command.
                RegisterLoginLauncher.loginForUser(
                    containerId, activity.supportFragmentManager
                ) { showLoginSuccess() }
                true
            }

            "insufficient_credits" -> {
                showInsufficientCredits()
                true
            }

            else -> false
        }
    }

    /**
     * A null order id takes the normal entitlement path in open.
     */
    fun showInsufficientCredits() = open(null)

    private fun showLoginSuccess() {
        // Skipped while the activity is finishing, because a dialog cannot be shown then.
        if (activity.isFinishing) return
        AiEditorDialogs.showInfoDialog(
            activity,
            "登录成功",
            "请重新发送指令。赠送指令次数可在 AI 额度中查看，次数仅为估算。",
        )
    }

    fun open(verifyOrderId: String?) {
        // Google Play builds return without any message, as does a finishing activity.
        if (AppSetting.isGooglePlay() || activity.isFinishing) return
        val session = sessionSource()
        // A missing or invalid session is sent through the authentication_required branch, which
        // starts login instead of opening the panel.
        if (session == null || !session.isValid) {
            handleBillingError(AiBillingFailure("authentication_required"))
            return
        }
        // Only one panel is shown at a time; a second call while it shows does nothing and keeps
        // the old analytics id.
        if (currentDialog?.isShowing == true) return
        analyticsId = ProductAnalytics.newUuid()
        val view = AiCreditPanelView(activity)
        val dialog = AiEditorDialogs.showCustomDialog(activity, "AI 额度", view)
        currentDialog = dialog
        // Dismissing the panel also dismisses any dialog opened from it.
        val closeRef = Ref.ObjectRef<AlertDialog?>()
        dialog?.setOnDismissListener { closeRef.element?.dismiss() }
        // Set by confirmPurchase so that each panel creates at most one order, even when the
        // confirm dialog is accepted twice.
        val panelClosed = Ref.BooleanRef()
        val api = transportFactory(session)
        // Pending orders survive process restarts in this private prefs file.
        val prefs = activity.getSharedPreferences("ai_credit_orders_v1", Context.MODE_PRIVATE)
        // Trailing slashes are trimmed, so an origin with or without a final "/" maps to the same
        // record; the newline keeps the origin and user id apart before hashing.
        val pendingKey = AiBillingChecks.sha256Hex(
            // Pending orders are keyed by server origin and user id.
            "${session.origin.trimEnd('/')}\n${session.userId}"
        )
        // Counts in-flight tasks for this panel; its controls are clickable only while it is zero.
        val pendingBusy = Ref.IntRef()
        // Each control is paired with its own enabled flag, so a product card built with canBuy
        // false stays disabled even when nothing is busy.
        val controls = ArrayList<Pair<View, Boolean>>()
        // Reached after external payment: this path posts pay-with-balance for the order at once
        // and then shows the order, skipping the entitlement and catalog screens.
        verifyOrderId?.let { orderId ->
            runWithStatus(
                view, pendingBusy, controls, this, session, dialog, "verify_payment",
                { payOrderWithBalance(api, orderId) },
            ) {
                showOrder(
                    view, prefs, pendingKey, controls, api, pendingBusy,
                    session, dialog, closeRef, it,
                )
            }
            return
        }
        // The normal path: entitlements are loaded first, and everything else on the panel is
        // built from that response.
        launchTask(
            pendingBusy, controls, this, session, dialog, view,
            { fetchEntitlements(api) },
        ) {
            onEntitlementReceived(
                view, prefs, pendingKey, api, closeRef, pendingBusy, controls,
                session, dialog, panelClosed, it,
            )
        }
    }

    /**
     * Runs on a worker thread inside launchTask.
     */
    private fun fetchEntitlements(api: EditorApi) = api.request("GET", "entitlements")

    /**
     * Only forwards to renderEntitlement; it runs on the main thread as the launchTask success
     * callback.
     */
    private fun onEntitlementReceived(
        view: AiCreditPanelView,
        prefs: SharedPreferences,
        pendingKey: String,
        api: EditorApi,
        closeRef: Ref.ObjectRef<AlertDialog?>,
        pendingBusy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>,
        session: ServerAiSession,
        dialog: AlertDialog?,
        panelClosed: Ref.BooleanRef,
        entitlement: JsonObject,
    ) = renderEntitlement(
        view, prefs, pendingKey, api, closeRef, pendingBusy, controls,
        session, dialog, panelClosed, entitlement,
    )

    /**
     * Any check that throws here is caught by launchTask and shown through getErrorMessage, using
     * the AiBillingFailure code or "invalid_response".
     */
    private fun renderEntitlement(
        view: AiCreditPanelView, prefs: SharedPreferences, pendingKey: String,
        api: EditorApi, closeRef: Ref.ObjectRef<AlertDialog?>, pendingBusy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>, session: ServerAiSession,
        dialog: AlertDialog?, panelClosed: Ref.BooleanRef, entitlement: JsonObject,
    ) {
        AiBillingChecks.requireSchemaVersion(entitlement)
        AiBillingChecks.requireCnyMicroCurrency(entitlement)
        AiBillingChecks.requireCreditView(entitlement)
        val gift = AiBillingChecks.readMicros(entitlement, "availableGiftMicros")
        val paid = AiBillingChecks.readPaidBalance(entitlement)
        // The estimate is passed only when the field is a JSON object; otherwise null is passed.
        val estimate = entitlement["giftCommandEstimate"]
            ?.takeIf { it.isJsonObject }?.asJsonObject
        view.showUsage(gift, paid, estimate)
        view.showPending(
            AiBillingChecks.readMicros(entitlement, "reservedPaidValueMicros")
        )

        // A missing "frozen" field counts as not frozen; a frozen account gets neither the history
        // button nor any purchase actions.
        if (entitlement["frozen"]?.asBoolean == true) {
            view.message = "AI 额度待核对，请联系客服。"
            return
        }

        // Added before the pending-order check, so history stays reachable while a purchase is
        // unconfirmed.
        addActionButton(
            view, pendingBusy, controls, this, session, dialog, "额度明细",
        ) { loadHistoryAsync(api, view, closeRef, pendingBusy, controls, session, dialog) }
        // A stored record blocks the catalog until the order reaches a terminal state and the
        // record is removed.
        val pending = prefs.getString(pendingKey, null)
        if (pending != null) {
            val pendingOrder = runCatching {
                JsonParser.parseString(pending).asJsonObject.also {
                    // toString of the number 1 stored by savePendingOrder gives "1"; a string "1"
                    // would give a quoted value and be rejected, as would a missing field.
                    if (it["schemaVersion"]?.toString() != "1") {
                        throw AiBillingFailure("billing_upgrade_required")
                    }
                }
            }.getOrNull()
            // An unreadable or unknown record shows the upgrade message and is left in place; no
            // purchase can start.
            if (pendingOrder == null) {
                view.message = getErrorMessage("billing_upgrade_required")
                return
            }
            // Resuming goes through resumeUnfinishedOrder, which either re-sends the stored create
            // body or asks for a quote for the known order id.
            view.message = "有一笔购买待确认，可继续查看原订单。"
            addActionButton(
                view, pendingBusy, controls, this, session, dialog, "继续上次购买",
            ) {
                resumeUnfinishedOrder(
                    pendingOrder, api, view, prefs, pendingKey,
                    controls, pendingBusy, session, dialog, closeRef,
                )
            }
            return
        }
        // A missing "enabled" field makes this line throw, which launchTask reports as
        // "invalid_response".
        if (entitlement["enabled"].asBoolean) renderCatalog(
            view, prefs, pendingKey, api, closeRef, pendingBusy, controls,
            session, dialog, panelClosed,
        ) else view.message = "AI 套餐暂未开放"
    }

    /**
     * Shares the panel's busy counter, so every other control is disabled while history loads.
     */
    private fun loadHistoryAsync(
        api: EditorApi, view: AiCreditPanelView,
        closeRef: Ref.ObjectRef<AlertDialog?>, pendingBusy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>, session: ServerAiSession,
        dialog: AlertDialog?,
    ) = launchTask(
        pendingBusy, controls, this, session, dialog, view,
        { fetchCreditHistory(api) },
    ) { renderHistory(view, closeRef, it) }

    private fun fetchCreditHistory(api: EditorApi) = api.request("GET", "credit-history")

    /**
     * Refreshes the panel's usage figures from the history response too, then opens the history
     * dialog in closeRef so that closing the panel closes it as well.
     */
    private fun renderHistory(
        view: AiCreditPanelView, closeRef: Ref.ObjectRef<AlertDialog?>,
        history: JsonObject,
    ) {
        AiBillingChecks.requireSchemaVersion(history)
        AiBillingChecks.requireCnyMicroCurrency(history)
        AiBillingChecks.requireCreditView(history)
        val gift = AiBillingChecks.readMicros(history, "availableGiftMicros")
        val paid = AiBillingChecks.readPaidBalance(history)
        val estimate = history["giftCommandEstimate"]
            ?.takeIf { it.isJsonObject }?.asJsonObject
        view.showUsage(gift, paid, estimate)
        view.showPending(AiBillingChecks.readMicros(history, "reservedPaidValueMicros"))
        closeRef.element = AiEditorDialogs.showCustomDialog(
            activity, "额度明细", AiCreditHistoryView(activity, history.getAsJsonArray("items")),
        )
    }

    /**
     * The label "resume_order" is only used for the timing log line.
     */
    private fun resumeUnfinishedOrder(
        pendingOrder: JsonObject, api: EditorApi, view: AiCreditPanelView,
        prefs: SharedPreferences, pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>, pendingBusy: Ref.IntRef,
        session: ServerAiSession, dialog: AlertDialog?,
        closeRef: Ref.ObjectRef<AlertDialog?>,
    ) = runWithStatus(
        view, pendingBusy, controls, this, session, dialog, "resume_order",
        { buildOrderRequest(pendingOrder, api) },
    ) {
        showOrder(
            view, prefs, pendingKey, controls, api, pendingBusy,
            session, dialog, closeRef, it,
        )
    }

    /**
     * Two record shapes exist: {schemaVersion, body}, saved before the create request, and
     * {schemaVersion, orderId}, saved once an order id is known.
     */
    private fun buildOrderRequest(pendingOrder: JsonObject, api: EditorApi) =
        if (pendingOrder.has("orderId")) {
            // With an order id, the quote response goes to showOrder, which also handles terminal
            // states.
            api.request(
                "GET",
                "credit-orders/${
                    AiBillingChecks.readString(pendingOrder, "orderId")
                }/payment-quote",
            )
        } else {
            // Re-send the stored create request.
            api.request(
                "POST", "credit-orders",
                pendingOrder.getAsJsonObject("body"),
            )
        }

    /**
     * Runs on a worker thread.
     */
    private fun fetchProducts(api: EditorApi) = api.request("GET", "credit-products")

    /**
     * Each card's click later opens a confirmation dialog that leads to confirmPurchase.
     */
    private fun renderCatalog(
        view: AiCreditPanelView,
        prefs: SharedPreferences,
        pendingKey: String,
        api: EditorApi,
        closeRef: Ref.ObjectRef<AlertDialog?>,
        pendingBusy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>,
        session: ServerAiSession,
        dialog: AlertDialog?,
        panelClosed: Ref.BooleanRef,
    ) = launchTask(
        pendingBusy, controls, this, session, dialog, view,
        { fetchProducts(api) },
    ) {
        AiBillingChecks.requireSchemaVersion(it)
        AiBillingChecks.requireCnyMicroCurrency(it)
        val products = it.getAsJsonArray("products")
        ProductAnalytics.trackEvent("ai_packages", analyticsId)
        // When "canPurchase" is absent, buying is allowed.
        val canBuy = it["canPurchase"]?.asBoolean ?: true
        // Removes every action view, including the history button added by renderEntitlement,
        // before the cards are added.
        clearActions(view, controls)
        if (!canBuy) view.message = "AI 服务准备中，暂时无法购买套餐。"
        // With an empty list this message replaces the canPurchase one.
        if (products.size() == 0) view.message = "暂无可购买套餐"
        for (element in products) {
            val jsonObject = element.asJsonObject
            val presentation = AiCreditPackagePresentation.fromProduct(jsonObject)
            // Cards are added with enabled set to canBuy; the click guard still ignores clicks
            // from a stale panel or while a task is running.
            addControl(controls, pendingBusy, view.addOptionCard(presentation) {
                if (!isPanelCurrent(dialog, session) || pendingBusy.element != 0) return@addOptionCard
                ProductAnalytics.trackEvent("ai_package_select", analyticsId)
                // Stored in closeRef so that closing the panel also closes this confirmation.
                closeRef.element = AiEditorDialogs.showChoiceDialog(
                    activity, "购买 AI 额度", presentation.confirmation,
                    "确认购买", "取消",
                ) { confirmPurchase(
                    panelClosed, dialog, session, jsonObject, it,
                    prefs, pendingKey, view, controls, api, pendingBusy, closeRef,
                ) }
            }, canBuy)
        }
    }

    /**
     * catalog supplies the catalogVersion sent with the order; product supplies the product id.
     */
    private fun confirmPurchase(
        panelClosed: Ref.BooleanRef, dialog: AlertDialog?,
        session: ServerAiSession, product: JsonObject, catalog: JsonObject,
        prefs: SharedPreferences, pendingKey: String, view: AiCreditPanelView,
        controls: ArrayList<Pair<View, Boolean>>, api: EditorApi,
        pendingBusy: Ref.IntRef, closeRef: Ref.ObjectRef<AlertDialog?>,
    ) {
        // The flag is set before any request, so a second confirmation on the same panel returns
        // here.
        if (panelClosed.element || !isPanelCurrent(dialog, session)) return
        panelClosed.element = true
        // clientOrderId is a new random UUID per confirmation; because the same body is stored, a
        // resume re-sends the identical id.
        val createBody = JsonObject().apply {
            addProperty("clientOrderId", UUID.randomUUID().toString())
            addProperty("productId", AiBillingChecks.readString(product, "id"))
            addProperty("catalogVersion", catalog["catalogVersion"].asString)
        }
        val pendingOrder = JsonObject().apply {
            addProperty("schemaVersion", 1)
            add("body", createBody)
        }
        // The pending order is stored before the request is sent.
        savePendingOrder(prefs, pendingKey, pendingOrder)
        clearActions(view, controls)
        runWithStatus(
            view, pendingBusy, controls, this, session, dialog, "create_order",
            { createOrder(api, createBody) },
        ) {
            onOrderCreated(
                view, prefs, pendingKey, controls, api,
                pendingBusy, session, dialog, closeRef, it,
            )
        }
    }

    /**
     * Runs on a worker thread; the response is passed on to onOrderCreated.
     */
    private fun createOrder(api: EditorApi, createBody: JsonObject) =
        api.request("POST", "credit-orders", createBody)

    /**
     * Tracks the order event and then shows the order exactly like a resumed one.
     */
    private fun onOrderCreated(
        view: AiCreditPanelView,
        prefs: SharedPreferences,
        pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>,
        api: EditorApi,
        pendingBusy: Ref.IntRef,
        session: ServerAiSession,
        dialog: AlertDialog?,
        closeRef: Ref.ObjectRef<AlertDialog?>,
        order: JsonObject,
    ) {
        ProductAnalytics.trackEvent("ai_package_order", analyticsId)
        showOrder(
            view, prefs, pendingKey, controls, api, pendingBusy,
            session, dialog, closeRef, order,
        )
    }

    /** Returns true when the order reached a terminal state. */
    private fun handleTerminalOrderState(
        view: AiCreditPanelView, prefs: SharedPreferences,
        pendingKey: String, controls: ArrayList<Pair<View, Boolean>>,
        order: JsonObject,
    ): Boolean {
        // Both checks throw on a mismatch, which the calling launchTask turns into a panel
        // message.
        AiBillingChecks.requireSchemaVersion(order)
        AiBillingChecks.requireCnyMicroCurrency(order)
        return when (AiBillingChecks.readString(order, "state")) {
            "REVERSED" -> {
                // The record is removed so that the next open shows the catalog again.
                removePendingKey(prefs, pendingKey)
                clearActions(view, controls)
                view.showMessage("此订单已撤销，请重新打开 AI 额度。")
                true
            }
            "CREDITED" -> {
                // Removing the record ends the resume flow; clearActions leaves no buttons, only
                // the message.
                removePendingKey(prefs, pendingKey)
                clearActions(view, controls)
                val paid = AiBillingChecks.readMicros(order, "priceCents")
                view.showMessage(
                    "已购额度 +¥${MoneyFormatter.formatCents(paid)}，已到账。" +
                        "请返回重新发送指令。"
                )
                true
            }
            else -> false
        }
    }

    /** Runs a request with logged timing and restores the panel message on success. */
    private fun runWithStatus(
        view: AiCreditPanelView, busy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>, coordinator: AiCreditUiCoordinator,
        session: ServerAiSession, dialog: AlertDialog?, label: String,
        operation: () -> JsonObject, onSuccess: (JsonObject) -> Unit,
    ) {
        // Restored only on success; on failure launchTask overwrites the message with the error
        // text, which then stays.
        val previousMessage = view.message
        // Buttons are removed while the request runs; the success callback rebuilds whatever it
        // needs.
        clearActions(view, controls)
        val startedAt = SystemClock.elapsedRealtime()
        launchTask(
            busy, controls, coordinator, session, dialog, view,
            {
                // finally logs even when the operation throws; starting at 1000 ms and ending at
                // 1250 ms logs "create_order elapsedMs=250".
                try {
                    operation()
                } finally {
                    Log.i(
                        "AiCreditPurchase",
                        "$label elapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
                    )
                }
            },
        ) {
            // Restoring runs before onSuccess, so any message onSuccess sets wins.
            view.message = previousMessage
            onSuccess(it)
        }
    }

    /**
     * Sends an empty JSON body; the response is an order handled by showOrder.
     */
    private fun payOrderWithBalance(api: EditorApi, orderId: String): JsonObject {
        return api.request(
            "POST", "credit-orders/$orderId/pay-with-balance", JsonObject(),
        )
    }

    /**
     * Used for new, resumed, verified and re-fetched orders alike.
     */
    private fun showOrder(
        view: AiCreditPanelView, prefs: SharedPreferences,
        pendingKey: String, controls: ArrayList<Pair<View, Boolean>>,
        api: EditorApi, busy: Ref.IntRef, session: ServerAiSession,
        dialog: AlertDialog?, closeRef: Ref.ObjectRef<AlertDialog?>,
        order: JsonObject,
    ) {
        AiBillingChecks.requireSchemaVersion(order)
        AiBillingChecks.requireCnyMicroCurrency(order)
        val orderId = AiBillingChecks.readString(order, "orderId")
        ProductAnalytics.linkOperation(analyticsId, orderId)
        // Overwrites any {body} record with {orderId}, so later resumes ask for a quote instead of
        // creating a new order.
        savePendingOrder(prefs, pendingKey, JsonObject().apply {
            addProperty("schemaVersion", 1)
            addProperty("orderId", orderId)
        })
        // For a terminal state the record written just above is removed again at once.
        if (handleTerminalOrderState(view, prefs, pendingKey, controls, order)) return
        val payable = AiBillingChecks.readMicros(order, "externalPaymentCents")
        clearActions(view, controls)
        val paid = AiBillingChecks.readMicros(order, "priceCents")
        val balance = AiBillingChecks.readMicros(order, "currentBalanceCents")
        view.showMessage(
            "套餐 ¥${MoneyFormatter.formatCents(paid)}；" +
                "账户余额 ¥${MoneyFormatter.formatCents(balance)}。"
        )
        addActionButton(
            view, busy, controls, this, session, dialog, "查询到账状态",
        ) {
            queryDeliveryStatus(
                api, orderId, view, prefs, pendingKey, controls, busy,
                this, session, dialog,
            )
        }
        // externalPaymentCents of 0 means the balance covers the price, e.g. price 3000 and
        // balance 5000 gives the balance label.
        val paymentLabel = if (payable == 0L) "使用余额完成此订单"
        else "支付差额 ¥${MoneyFormatter.formatCents(payable)}"
        addActionButton(
            view, busy, controls, this, session, dialog, paymentLabel,
        ) {
            startPaymentQuote(
                api, orderId, closeRef, this, view, prefs, pendingKey,
                controls, busy, session, dialog,
            )
        }
    }

    /**
     * Only reports status and never starts a payment.
     */
    private fun queryDeliveryStatus(
        api: EditorApi, orderId: String, view: AiCreditPanelView,
        prefs: SharedPreferences, pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>, busy: Ref.IntRef,
        coordinator: AiCreditUiCoordinator, session: ServerAiSession,
        dialog: AlertDialog?,
    ) = runWithStatus(
        view, busy, controls, coordinator, session, dialog, "query_delivery",
        { fetchOrder(api, orderId) },
    ) { onOrderQueried(view, prefs, pendingKey, controls, it) }

    private fun fetchOrder(api: EditorApi, orderId: String) =
        api.request("GET", "credit-orders/$orderId")

    /**
     * Called with the fetched order on the main thread.
     */
    private fun onOrderQueried(
        view: AiCreditPanelView,
        prefs: SharedPreferences,
        pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>,
        order: JsonObject,
    ) {
        // A non-terminal order keeps its pending record and shows a hint to query again later.
        if (!handleTerminalOrderState(view, prefs, pendingKey, controls, order)) {
            view.message = "订单仍待核验，请稍后查询。"
        }
    }

    /**
     * The quote is fetched fresh each time, so the amount shown reflects the server's current
     * figures.
     */
    private fun startPaymentQuote(
        api: EditorApi, orderId: String,
        closeRef: Ref.ObjectRef<AlertDialog?>, coordinator: AiCreditUiCoordinator,
        view: AiCreditPanelView,
        prefs: SharedPreferences, pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>, busy: Ref.IntRef,
        session: ServerAiSession, dialog: AlertDialog?,
    ) = runWithStatus(
        view, busy, controls, coordinator, session, dialog, "payment_quote",
        { fetchPaymentQuote(api, orderId) },
    ) {
        onPaymentQuoteReceived(
            closeRef, coordinator, view, prefs, pendingKey, controls, api,
            orderId, busy, session, dialog, it,
        )
    }

    private fun fetchPaymentQuote(api: EditorApi, orderId: String) =
        api.request("GET", "credit-orders/$orderId/payment-quote")

    /**
     * The quote is first checked for a terminal state, since the order may have been credited
     * meanwhile.
     */
    private fun onPaymentQuoteReceived(
        closeRef: Ref.ObjectRef<AlertDialog?>,
        coordinator: AiCreditUiCoordinator,
        view: AiCreditPanelView,
        prefs: SharedPreferences,
        pendingKey: String,
        controls: ArrayList<Pair<View, Boolean>>,
        api: EditorApi,
        orderId: String,
        busy: Ref.IntRef,
        session: ServerAiSession,
        dialog: AlertDialog?,
        quote: JsonObject,
    ) {
        if (handleTerminalOrderState(view, prefs, pendingKey, controls, quote)) return
        val price = AiBillingChecks.readMicros(quote, "externalPaymentCents")
        // Zero to pay: the order is paid from the balance; if the result is not terminal,
        // showOrder is run again with it, which rebuilds the buttons.
        if (price == 0L) return runWithStatus(
            view, busy, controls, coordinator, session, dialog, "pay_with_balance",
            { payWithBalance(api, orderId) },
        ) {
            if (!handleTerminalOrderState(view, prefs, pendingKey, controls, it)) {
                showOrder(
                    view, prefs, pendingKey, controls, api, busy,
                    session, dialog, closeRef, it,
                )
            }
        }
        val cents = price
        // Otherwise the user confirms the external amount, and this dialog is kept in closeRef.
        closeRef.element = AiEditorDialogs.showChoiceDialog(
            activity, "支付差额", "需支付 ¥${MoneyFormatter.formatCents(cents)} 购买 AI 套餐。",
            "去支付", "取消",
        ) { startExternalPayment(view, dialog, coordinator, orderId, session, price, quote) }
    }

    /**
     * Same request as payOrderWithBalance; used from the quote path.
     */
    private fun payWithBalance(api: EditorApi, orderId: String): JsonObject {
        return api.request(
            "POST", "credit-orders/$orderId/pay-with-balance", JsonObject(),
        )
    }

    /**
     * The payment UI comes from the Application only when it implements PaymentUiProvider and
     * returns a non-null object.
     */
    private fun startExternalPayment(
        view: AiCreditPanelView, dialog: AlertDialog?,
        coordinator: AiCreditUiCoordinator, orderId: String,
        session: ServerAiSession, cents: Long, quote: JsonObject,
    ) {
        // Checked again because the user may tap confirm after the panel changed.
        if (!isPanelCurrent(dialog, session)) return
        val provider = MakerHub.getApplication() as? PaymentUiProvider
        val payApi = provider?.providePaymentUI()
        // Without a provider the panel stays open and only shows a message.
        if (payApi == null) {
            view.message = "当前支付渠道不可用"
            return
        }
        // Dismissing the panel also closes the child dialog through the dismiss listener and makes
        // any in-flight task for it stale.
        dialog?.dismiss()
        ProductAnalytics.trackEvent("ai_package_pay", analyticsId)
        ProductAnalytics.trackPayment(
            "pay_start", analyticsId, "ai_editor_credit", orderId, null,
        )
        // PaymentResultListener reopens the panel with this order id, so the result is checked
        // against the server.
        payApi.startPayment(
            coordinator.activity.supportFragmentManager, coordinator.containerId,
            session.userId, cents, "ai_editor_credit", orderId,
            AiBillingChecks.readString(quote, "name"), emptyList(),
            PaymentResultListener(coordinator, session, orderId),
        )
    }

    /** True while this panel is still showing for the same session. */
    private fun isPanelCurrent(
        dialog: AlertDialog?, session: ServerAiSession,
    ): Boolean = !activity.isFinishing && currentDialog === dialog &&
        dialog?.isShowing == true && sessionSource() == session

    /**
     * Must be called on the main thread, because it changes the busy counter and controls
     * directly.
     */
    private fun launchTask(
        pendingBusy: Ref.IntRef, controls: ArrayList<Pair<View, Boolean>>,
        coordinator: AiCreditUiCoordinator, session: ServerAiSession,
        dialog: AlertDialog?, view: AiCreditPanelView, work: () -> JsonObject,
        onSuccess: (JsonObject) -> Unit,
    ) {
        // Incremented before the work is queued, so controls are disabled at once.
        pendingBusy.element++
        updateControlsEnabled(controls, pendingBusy)
        executor.execute {
            val result = runCatching {
                // The session is checked on the worker before the request, so a changed account
                // never sends work with the old session.
                if (sessionSource() != session)
                    throw AiBillingFailure("account_changed")
                work()
            }
            handler.post {
                // Same panel but a different account: the message is shown and the counter is not
                // decremented, so the controls stay disabled.
                if (!activity.isFinishing && currentDialog === dialog &&
                    dialog?.isShowing == true && sessionSource() != session
                ) {
                    view.message = getErrorMessage("account_changed")
                    return@post
                }
                // Results for a closed or replaced panel are dropped.
                if (!isPanelCurrent(dialog, session)) return@post
                pendingBusy.element--
                updateControlsEnabled(controls, pendingBusy)
                // Exceptions from onSuccess default to "invalid_response", and exceptions from the
                // work default to "network_pending".
                result.fold({ value ->
                    runCatching { onSuccess(value) }.onFailure { error ->
                        val failure = error as? AiBillingFailure
                        view.message = getErrorMessage(failure?.code ?: "invalid_response")
                    }
                }) {
                    val failure = it as? AiBillingFailure
                    view.message = getErrorMessage(failure?.code ?: "network_pending")
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when commit returns false; inside a launchTask callback this
     * becomes the "invalid_response" message.
     */
    private fun savePendingOrder(
        prefs: SharedPreferences, pendingKey: String, order: JsonObject,
    ) {
        // commit() writes synchronously; a failed write is an error.
        check(prefs.edit().putString(pendingKey, order.toString()).commit())
    }

    /**
     * A failed removal throws in the same way.
     */
    private fun removePendingKey(prefs: SharedPreferences, pendingKey: String) {
        check(prefs.edit().remove(pendingKey).commit())
    }

    /**
     * The click guard repeats the panel and busy checks, because a disabled look alone does not
     * stop a late click.
     */
    private fun addActionButton(
        view: AiCreditPanelView, busy: Ref.IntRef,
        controls: ArrayList<Pair<View, Boolean>>, coordinator: AiCreditUiCoordinator,
        session: ServerAiSession, dialog: AlertDialog?,
        label: String, action: () -> Unit,
    ): View = addControl(controls, busy, view.addActionButton(label) {
        if (!isPanelCurrent(dialog, session) || busy.element != 0) return@addActionButton
        action()
    })

    /**
     * Each new control gets the current busy state straight away.
     */
    private fun addControl(
        controls: ArrayList<Pair<View, Boolean>>, busy: Ref.IntRef, control: View,
        enabled: Boolean = true,
    ): View { controls.add(control to enabled); updateControlsEnabled(controls, busy); return control }

    /**
     * Both must be cleared together, or updateControlsEnabled would keep touching detached views.
     */
    private fun clearActions(view: AiCreditPanelView, controls: ArrayList<Pair<View, Boolean>>) {
        view.actions.removeAllViews(); controls.clear()
    }

    /**
     * With enabled false, a control stays disabled whatever the busy count; with busy 1, every
     * control shows alpha 0.45.
     */
    private fun updateControlsEnabled(
        controls: ArrayList<Pair<View, Boolean>>, busy: Ref.IntRef,
    ) = controls.forEach {
        it.first.isEnabled = it.second && busy.element == 0
        it.first.alpha = if (it.first.isEnabled) 1f else 0.45f
    }

    companion object {
        /**
         * A single cached pool shared by all coordinators; idle threads are reused.
         */
        private val executor = Executors.newCachedThreadPool()

        /** Maps a billing error code to a short local message. */
        fun getErrorMessage(code: String): String = when (code) {
            "insufficient_credits" -> "本次请求可用额度不足，请查看额度或购买套餐。"
            "quote_expired" -> "额度报价已过期，请重新发送。"
            "result_expired" -> "已恢复上次请求的结算；工程已变化或建议已过期，请重新发送。"
            "unavailable" -> "在线 AI 暂未开放，请稍后再试。"
            "pricing_unverified" -> "在线 AI 暂未开放，请稍后再试。"
            "credit_view_unavailable" -> "额度信息正在同步，请稍后重新打开。"
            "recovered_stale_context" -> "已恢复上次请求的结算；工程已变化或建议已过期，请重新发送。"
            "invalid_capabilities" -> "服务端暂不支持当前 AI 功能，请更新服务端后重试。"
            "invalid_suggestion" -> "AI 返回的指令无法安全执行，请换一种描述后重试。"
            "request_pending" -> "AI 请求结果仍待确认，请稍后重试；系统会先核对原请求。"
            "no_supported_suggestion" -> "未识别到可执行的编辑指令，请说明要修改的对象和内容。"
            "upstream_timeout" -> "AI 理解超时，本次请求已结束，请重试。"
            "cancelled", "request_released" -> "请求已结束，未扣除 AI 额度。"
            "settled_after_cancel" -> "取消前请求已完成结算，建议未应用。可在 AI 额度中查询余额。"
            "account_frozen" -> "AI 额度待核对，请联系客服。"
            "account_busy" -> "已有 AI 请求正在处理，请稍后重试。"
            "account_changed" -> "账号已变化，请重新打开 AI 额度。"
            "billing_upgrade_required", "client_upgrade_required" -> "请升级客户端后使用 AI 额度。"
            "billing_unavailable", "billing_configuration_unverified" -> "在线 AI 暂未开放，请稍后再试。"
            "upstream_unavailable" -> "AI 服务暂时无法响应，本次请求已结束，请稍后重试。"
            "provider_unavailable" -> "AI 服务暂时无法响应，本次请求已结束，请稍后重试。"
            "recovery_deadline" -> "请求已结束，未扣除 AI 额度。"
            // Unknown codes get a generic pending message.
            else -> "请求结果待确认，请稍后重试以恢复原请求；请勿重复购买。"
        }
    }

    /**
     * Used as the payment result callback; it holds the coordinator and the session of the panel
     * that started the payment.
     */
    private class PaymentResultListener(
        private val coordinator: AiCreditUiCoordinator,
        private val session: ServerAiSession,
        private val orderId: String,
    ) : DownloadCallback {
        /**
         * Success and failure from the payment UI are treated alike: both reopen the panel so the
         * server state decides.
         */
        override fun onComplete(suc: Boolean) {
            ProductAnalytics.trackPayment(
                "pay_result", coordinator.analyticsId, "ai_editor_credit", null,
                if (suc) "sdk_success" else "sdk_unsuccessful",
            )
            // Checked on the calling thread, then again on the main thread before reopening.
            if (coordinator.activity.isFinishing || coordinator.sessionSource() != session) return
            coordinator.handler.post { notifyIfCurrent(coordinator, session, orderId) }
        }

        companion object {
            private fun notifyIfCurrent(
                coordinator: AiCreditUiCoordinator, session: ServerAiSession, orderId: String,
            ) { if (!coordinator.activity.isFinishing && coordinator.sessionSource() == session)
                // Reopening with the order id takes the verify path in open.
                coordinator.open(orderId) }
        }
    }

}
