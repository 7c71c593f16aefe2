/*
 * Runs a phone-number sign-in screen that can also bind or unbind a phone number for the signed-in
 * account. It drives a chain of PhoneAuthApi calls: capabilities first, then phone status when not
 * logging in, then an optional external provider confirmation and proof, a challenge that sends a
 * code, and finally verify, bind or unbind. Each asynchronous call takes a request id from
 * verifyState, and its callback goes through isRequestCurrent. That check drops replies once the
 * view is gone, a newer request has started, the flow has finished, the setting was turned off, or
 * the user or API revision changed. Flags such as loading, available, failedStep and
 * changeRequested, together with verifyState, feed updateUi, which recomputes every control and is
 * re-run each second by a ticker. The companion adds the fragment under the back-stack name
 * "phone-auth", either for login with a user-info callback or, with the manage flag, for binding
 * with a Runnable.
 */
package phoneauth

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import analytics.AppSetting
import analytics.NotificationCenter
import app.analytics.LoginTracker
import app.config.MakerHub
import app.host.LoginHost
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.elrirel.R
import com.elrirel.data.TYUserPublicInfo
import com.elrirel.mode.EmojiDataLayer
import app.callback.ActionCallback
import java.util.Locale
import kotlin.jvm.JvmStatic
import layout.user.phone.PhoneAuthError
import fragments.FragmentCallbacks

/**
 * Screen state lives in the fields below, and every change ends in updateUi. Async callbacks
 * compare their captured request id against verifyState before touching any of it.
 */
class PhoneAuthFragment : Fragment(), FragmentCallbacks {
    private val analytics = LoginTracker()
    private lateinit var numberInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var regionButton: Button
    private lateinit var sendButton: Button
    private lateinit var verifyButton: Button
    private lateinit var changeButton: Button
    private lateinit var messageView: TextView
    private lateinit var expiryView: TextView
    private lateinit var codeLabelView: TextView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    /**
     * Handle of the in-flight call; cancelPending cancels it and clears it before every new
     * request, so only one call is outstanding.
     */
    private var pendingRequest: Cancellable? = null
    /**
     * Signed-in user id captured when the view is built; isSessionStale compares it to the live
     * user to detect an account switch.
     */
    private var lastUserId: String? = null
    /**
     * PhoneAuthApi revision captured when the view is built; a different current revision marks
     * the session stale and triggers resetState.
     */
    private var sessionId = 0L
    private var verifyState = PhoneCodeVerifyState()
    private val handler = Handler(Looper.getMainLooper())
    private var loading = false
    private var available = false
    /**
     * Holds "capabilities" or "status" after that fetch failed, which turns the send button into a
     * retry of the same fetch.
     */
    private var failedStep: String? = null
    /**
     * Set after a "phone_in_use" bind failure; the send button then only refocuses the number
     * field until the number, region or code changes.
     */
    private var changeRequested = false
    /**
     * Once true, isRequestCurrent rejects every reply and onResume pops this fragment.
     */
    private var finished = false
    /**
     * Sticky: after the setting is seen off once, abortIfUnavailable keeps returning true even if
     * the setting comes back on.
     */
    private var unsupported = false
    /**
     * Guards against posting more than one removal task when abortIfUnavailable is hit repeatedly
     * in one main-loop turn.
     */
    private var removalPosted = false
    /**
     * One of "login", "bind" or "unbind"; the status reply can switch "bind" to "unbind" when a
     * phone is already bound.
     */
    private var mode = "login"
    private var regions = emptyList<String>()
    private var regionCode = ""
    private var providers = emptyList<String>()
    private var regionDialog: AlertDialog? = null
    private var resultCallback: ActionCallback<TYUserPublicInfo>? = null
    private var onSuccess: Runnable? = null
    /**
     * Fires on the "PhoneLoginSettingChanged" notification and only acts while a view exists,
     * letting abortIfUnavailable tear the screen down.
     */
    private val eventListener = NotificationCenter.NamedObserver { _, _ -> if (view != null) abortIfUnavailable() }
    // Refreshes countdowns once per second while the view exists
    private val ticker = object : Runnable {
        override fun run() {
            if (view == null) return
            updateUi()
            // Reschedules itself. It stops when onDestroyView or abortIfUnavailable removes the
            // callback, or when the view is gone on the next run.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // When phone login is disallowed, a hidden empty view is returned and the lateinit fields
        // stay unset. updateUi's isInitialized guard and the abort in onViewCreated cover this
        // path.
        if (!AppSetting.instance.isPhoneLoginAllowed()) return FrameLayout(requireContext()).apply { visibility = View.GONE }
        val root = inflater.inflate(R.layout.fragment_phone_auth, container, false)
        verifyState = PhoneCodeVerifyState()
        changeRequested = false
        // The "manage" argument is only set by showForManage; without it the screen runs the login
        // flow.
        mode = if (arguments?.getBoolean("manage") == true) "bind" else "login"
        if (mode == "login") analytics.logEntry()
        lastUserId = currentUserId()
        sessionId = PhoneAuthApi.currentRevision()
        numberInput = root.findViewById(R.id.phone_number)
        codeInput = root.findViewById(R.id.phone_code)
        regionButton = root.findViewById(R.id.phone_region)
        sendButton = root.findViewById(R.id.phone_send)
        verifyButton = root.findViewById(R.id.phone_verify)
        changeButton = root.findViewById(R.id.phone_change)
        messageView = root.findViewById(R.id.phone_message)
        expiryView = root.findViewById(R.id.phone_expiry)
        codeLabelView = root.findViewById(R.id.phone_code_label)
        titleView = root.findViewById(R.id.phone_title)
        subtitleView = root.findViewById(R.id.phone_subtitle)
        // Hides the message line whenever its text is blank, so showText("") collapses it.
        messageView.addTextChangedListener(createChangeListener { messageView.visibility = if (messageView.text.isNullOrBlank()) View.GONE else View.VISIBLE })
        // Keeps the parent's saved view state from being restored into these fields, so inputs
        // start empty on recreation.
        root.isSaveFromParentEnabled = false
        // Back clears the pending call and session before popping, so no reply can land on a
        // departing screen.
        root.findViewById<Button>(R.id.phone_back).setOnClickListener { cancelPending(); verifyState.clearSession(); parentFragmentManager.popBackStack() }
        regionButton.setOnClickListener { showRegionPicker() }
        // Send has four roles. After phone_in_use it refocuses the number and shows the keyboard;
        // after a failed capabilities or status fetch it retries that fetch; otherwise it sends a
        // code.
        sendButton.setOnClickListener { when {
            changeRequested -> { numberInput.requestFocus(); numberInput.selectAll(); (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(numberInput, InputMethodManager.SHOW_IMPLICIT) }
            failedStep == "capabilities" -> requestCapabilities()
            failedStep == "status" -> requestStatus()
            else -> sendCode() } }
        verifyButton.setOnClickListener { submitCode(true) }
        // "Change" drops the current code step (token and code) so the number and region inputs
        // show again.
        changeButton.setOnClickListener { cancelPending(); verifyState.clearCode(); codeInput.setText(""); showText(""); updateUi() }
        // Any edit to the number invalidates a sent code and cancels the in-flight call, because
        // the challenge belonged to the old number.
        numberInput.addTextChangedListener(createChangeListener { cancelPending(); verifyState.clearCode(); changeRequested = false; codeInput.setText(""); showText(""); updateUi() })
        // Each keystroke tries a non-explicit submit; validateCode returns null when the code is
        // not ready, so nothing is sent.
        codeInput.addTextChangedListener(createChangeListener { submitCode(false) })
        showMessage(R.string.phone_loading)
        updateUi()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NotificationCenter.observe("PhoneLoginSettingChanged", eventListener)
        // When unavailable, neither the capabilities fetch nor the ticker is started.
        if (abortIfUnavailable()) return
        requestCapabilities()
        handler.post(ticker)
    }

    override fun onResume() {
        super.onResume()
        if (finished) { parentFragmentManager.popBackStack(); return }
        // Returning from elsewhere, a user or revision change wipes the entered number and code.
        if (!abortIfUnavailable() && !finished && isSessionStale()) resetState()
    }

    override fun onDestroyView() {
        // Teardown cancels work and stops callbacks before super so none of them touches the
        // destroyed views.
        analytics.cancel()
        NotificationCenter.removeObserver(eventListener)
        cancelPending()
        verifyState.clearSession()
        handler.removeCallbacks(ticker)
        regionDialog?.dismiss()
        regionDialog = null
        super.onDestroyView()
    }

    private fun currentUserId(): String? = EmojiDataLayer.getInstance().userInfo?.userId
    /**
     * True if the signed-in user changed or PhoneAuthApi reports a different revision than when
     * the view was built.
     */
    private fun isSessionStale(): Boolean = lastUserId != currentUserId() || sessionId != PhoneAuthApi.currentRevision()
    private fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
    private fun showMessage(message: Int, error: Boolean = false) = showText(getString(message), error)
    private fun showText(message: CharSequence, error: Boolean = false) { messageView.setTextColor(ContextCompat.getColor(requireContext(), if (error) R.color.phone_error else R.color.phone_accent)); messageView.text = message }
    private fun requestCapabilities() {
        if (abortIfUnavailable()) return
        // The new request id supersedes any earlier one, so a late reply from a cancelled call is
        // dropped by isRequestCurrent.
        cancelPending(); val request = verifyState.newRequestId(); loading = true; failedStep = null; showMessage(R.string.phone_loading); updateUi()
        pendingRequest = PhoneAuthApi.fetchCapabilities { data, error ->
            if (!isRequestCurrent(request)) return@fetchCapabilities; loading = false
            // Usable only if enabled, four-digit codes and at least one region; the 4 matches the
            // code-length check on the verify button in updateUi.
            available = data?.enabled == true && data.codeLength == 4 && data.regions.isNotEmpty()
            if (!available || error != null) { failedStep = "capabilities"; showMessage(R.string.phone_unavailable, true); updateUi(); return@fetchCapabilities }
            // Only two-capital-letter codes survive, e.g. ["FR","us","DE"] becomes ["FR","DE"].
            regions = data!!.regions.filter { it.matches(Regex("[A-Z]{2}")) }
            // Prefers the device country if offered. With locale country "DE" and regions
            // ["FR","DE"] this picks "DE"; with ["FR","US"] it falls back to "FR".
            regionCode = Locale.getDefault().country.takeIf { it in regions } ?: regions.firstOrNull().orEmpty()
            updateRegionButton()
            // Login needs no account status; bind and unbind go on to fetch it.
            if (mode == "login") showText("") else requestStatus()
            updateUi()
        }
    }
    private fun requestStatus(afterError: String? = null, afterErrorIsError: Boolean = true) {
        if (abortIfUnavailable()) return
        cancelPending(); val request = verifyState.newRequestId(); loading = true; failedStep = null; updateUi()
        pendingRequest = PhoneAuthApi.fetchPhoneStatus { data, error ->
            if (!isRequestCurrent(request)) return@fetchPhoneStatus; loading = false
            // A failed status fetch disables input and arms the retry path through failedStep.
            if (data == null || error != null) { available = false; failedStep = "status"; showErrorMessage(error); updateUi(); return@fetchPhoneStatus }
            // A bound account switches the screen to unbind mode, which hides the number field and
            // sends empty number and region.
            available = true; mode = if (data.bound) "unbind" else "bind"; providers = data.providers
            if (data.bound) numberInput.setText("")
            val maskedPhone = if (data.bound) data.maskedPhone.orEmpty() else ""
            // An earlier error text is kept on the first line with the masked phone below it. For
            // example, "Conflict" plus a bound masked number shows both, coloured as an error when
            // afterErrorIsError is true.
            showText(if (afterError != null) afterError + "\n" + maskedPhone else maskedPhone, afterError != null && afterErrorIsError)
            // Unbinding is refused when the server says the phone is the account's only
            // credential, and binding is refused when no providers are listed.
            if (data.bound && !data.canUnbind) { available = false; showMessage(R.string.phone_only_credential, true) }
            else if (providers.isEmpty()) { available = false; showMessage(R.string.phone_only_credential, true) }
            updateUi()
        }
    }
    private fun sendCode() {
        // Ignored while unusable, busy or still inside the server's retry-after window.
        if (abortIfUnavailable() || !available || loading || verifyState.retryCountdown(elapsedRealtime()) > 0) return
        if (isSessionStale()) return resetState()
        if (!isValidNumber()) { showMessage(R.string.phone_invalid_number, true); return }
        verifyState.beginSend(); codeInput.setText("")
        // Binding and unbinding need a fresh provider confirmation before a code is sent
        if (mode != "login" && !verifyState.canResend(elapsedRealtime())) {
            startExternalLogin()
            return
        }
        requestChallenge()
    }
    /**
     * Unbind requests send an empty number; the server works from the bound phone.
     */
    private val phoneNumber: String get() = if (mode == "unbind") "" else numberInput.text.toString().trim()
    private val regionForRequest: String get() = if (mode == "unbind") "" else regionCode
    private fun requestChallenge() {
        // Reuses the caller's loading state and cancels nothing itself; sendCode and the proof
        // callback are its only callers.
        val request = verifyState.newRequestId(); loading = true; showMessage(R.string.phone_loading); updateUi()
        pendingRequest = PhoneAuthApi.requestChallenge(mode, regionForRequest, phoneNumber, verifyState.proof) { data, error ->
            if (!isRequestCurrent(request)) return@requestChallenge; loading = false
            if (data == null || error != null) handleError(error) else {
                // The stored challenge id, expiry and retry window drive the code step, the expiry
                // label and the send countdown.
                verifyState.recordChallenge(data.challengeId, data.expiresInSeconds, data.retryAfterSeconds, elapsedRealtime())
                showText(getString(R.string.phone_sent, data.maskedPhone))
                codeInput.requestFocus()
            }; updateUi()
        }
    }
    private fun submitCode(explicit: Boolean) {
        if (abortIfUnavailable() || loading || !available) return
        if (isSessionStale()) return resetState()
        // A null code means the input is not yet acceptable; explicit is true only from the verify
        // button.
        val code = verifyState.validateCode(codeInput.text.toString(), elapsedRealtime(), explicit) ?: return
        // Without a token there is no challenge to verify against.
        val token = verifyState.token ?: return
        val request = verifyState.newRequestId(); loading = true; updateUi()
        if (mode == "login") {
            analytics.start("phone")
            // Login success is handled in handleUserInfo, which skips the owner check.
            pendingRequest = PhoneAuthApi.verifyPhoneLogin(token, code) { data, error -> handleUserInfo(request, data, error) }
            return
        }
        // Here mode is either "bind" or "unbind", so anything but "bind" means unbind.
        val unbind = mode != "bind"
        val proof = verifyState.proof.orEmpty()
        if (unbind) pendingRequest = PhoneAuthApi.unbindPhone(token, code, proof) { data, error -> handleUserInfo(request, data, error) }
        else pendingRequest = PhoneAuthApi.bindPhone(token, code, proof) { data, error ->
            if (!isRequestCurrent(request, checkSetting = data == null || error != null)) return@bindPhone; loading = false
            if (data == null || error != null) handleFailure(error) else { finishFlow(); onSuccess?.run() }
        }
    }
    private fun startExternalLogin() {
        // Null when the application is not a LoginHost or its register login is not a
        // LoginProvider.
        val provider = (MakerHub.getApplication() as? LoginHost)?.provideRegisterLogin() as? LoginProvider
        if (provider == null || providers.isEmpty()) {
            showMessage(R.string.phone_unavailable, true)
            return
        }
        // Only providers both linked to the account and supported by the login provider are
        // offered.
        val availableProviders = providers.filter { provider.providers.contains(it) }
        if (availableProviders.isEmpty()) {
            showMessage(R.string.phone_provider_unavailable, true)
            return
        }
        val request = verifyState.newRequestId()
        loading = true
        showMessage(R.string.phone_confirm_provider)
        updateUi()
        // The fragment's container id and manager are handed over so the provider can show its own
        // UI there; the result comes back through the lambda.
        pendingRequest = provider.startLogin(id, parentFragmentManager, availableProviders) { externalLogin ->
            if (!isRequestCurrent(request)) return@startLogin
            loading = false
            if (externalLogin == null) {
                showMessage(R.string.phone_provider_cancelled)
                updateUi()
                return@startLogin
            }
            // The same request id covers the proof call, so a newer action started during provider
            // login still invalidates this chain.
            loading = true
            pendingRequest = PhoneAuthApi.requestPhoneProof(mode, regionForRequest, phoneNumber, externalLogin) { data, error ->
                if (!isRequestCurrent(request)) return@requestPhoneProof
                loading = false
                if (data == null || error != null) {
                    handleError(error)
                    updateUi()
                    return@requestPhoneProof
                }
                // With the proof stored, requestChallenge sends it along; handleFailure resets
                // verifyState, which forces a new provider confirmation next time.
                verifyState.recordOperationProof(data.operationProof, data.expiresInSeconds, elapsedRealtime())
                requestChallenge()
            }
        }
    }
    private fun handleUserInfo(request: Long, data: TYUserPublicInfo?, error: PhoneAuthError?) {
        // The owner check is skipped here, so a change of signed-in user during this call does not
        // reset the screen. The setting check applies only to failed replies.
        if (!isRequestCurrent(request, checkOwner = false, checkSetting = data == null || error != null)) return; loading = false
        if (data == null || error != null) return handleFailure(error)
        // The flow is finished in every mode; only the analytics call is login-specific.
        if (mode == "login") analytics.succeed(); finishFlow()
        if (mode == "login") resultCallback?.doAction(data) else onSuccess?.run()
    }
    private fun handleFailure(error: PhoneAuthError?) {
        if (mode == "login") analytics.fail()
        // Any verify, bind or unbind failure resets verifyState before the error is classified.
        verifyState.reset()
        if (handleAlreadyBound(error)) return
        showErrorMessage(error)
        // In bind mode a number already used elsewhere leaves the user on the number step, with
        // send acting as "change number".
        if (mode == "bind" && error?.code == "phone_in_use") { verifyState.clearCode(); changeRequested = true; codeInput.setText(""); updateUi(); return }
        // For bind or unbind, any error other than a wrong or expired code re-fetches status. The
        // error text is carried into the status message so it is not lost.
        if (mode != "login" && error?.code !in listOf("invalid_code", "code_invalid", "invalid_or_expired_code", "challenge_invalid")) { verifyState.clearCode(); codeInput.setText(""); requestStatus(messageView.text.toString(), afterErrorIsError = true) }
        updateUi()
    }
    private fun handleError(error: PhoneAuthError?) { if (!handleAlreadyBound(error)) showErrorMessage(error) }
    private fun showErrorMessage(error: PhoneAuthError?) {
        // A missing retry-after counts as 0.
        verifyState.setRetryAfter(error?.retryAfterSeconds ?: 0, elapsedRealtime())
        // Codes not listed here, including a null error, show the generic network error.
        showMessage(when (error?.code) { "invalid_phone", "unsupported_region", "invalid_request" -> R.string.phone_invalid_number; "disabled", "unavailable" -> R.string.phone_unavailable; "rate_limited" -> R.string.phone_rate_limited; "code_invalid", "invalid_code", "challenge_invalid" -> R.string.phone_error; "operation_proof_invalid", "provider_mismatch" -> R.string.phone_confirm_provider; "expired", "challenge_expired", "proof_expired" -> R.string.phone_expired; "already_bound" -> R.string.phone_already_bound; "phone_in_use" -> R.string.phone_number_in_use; "last_credential" -> R.string.phone_only_credential; "need_login", "authentication_required" -> R.string.phone_session_changed; "account_changed", "phone_conflict" -> R.string.phone_conflict
            "phone_state_changed", "account_state_changed", "conflict" -> R.string.phone_conflict; else -> R.string.phone_network_error }, true)
    }
    private fun handleAlreadyBound(error: PhoneAuthError?): Boolean {
        // Only bind and unbind treat "already_bound" as a state change rather than an error.
        if (mode == "login" || error?.code != "already_bound") return false
        // Status is re-fetched with the notice kept above the masked phone in non-error colour.
        verifyState.clearCode(); changeRequested = false; codeInput.setText(""); showMessage(R.string.phone_already_bound); requestStatus(messageView.text.toString(), afterErrorIsError = false); return true
    }
    private fun isRequestCurrent(request: Long, checkOwner: Boolean = true, checkSetting: Boolean = true): Boolean {
        // Order matters: a gone view, superseded id or finished flow drops silently. A disabled
        // setting aborts the screen, and a stale owner resets it before the reply is dropped.
        if (view == null || !verifyState.isCurrent(request) || finished) return false
        if (checkSetting && abortIfUnavailable()) return false; if (checkOwner && isSessionStale()) { resetState(); return false }; return true
    }
    private fun cancelPending() { pendingRequest?.cancel(); pendingRequest = null; loading = false }
    /**
     * Clears inputs only while a view exists, since the views belong to it.
     */
    private fun resetState() { cancelPending(); verifyState.clearSession(); available = false; failedStep = null; if (view != null) { codeInput.setText(""); numberInput.setText(""); showMessage(R.string.phone_session_changed, true); updateUi() } }
    private fun updateUi() {
        // Skips the update when onCreateView returned the hidden placeholder and no views were
        // bound.
        if (!::sendButton.isInitialized) return
        // A non-null token means a challenge was sent, which switches the layout to the code step.
        val codeStep = verifyState.token != null
        val state = PhoneScreenState.create(mode, codeStep)
        titleView.text = state.title(); subtitleView.text = state.subtitle(); verifyButton.text = state.verifyLabel()
        regionButton.visibility = if (mode != "unbind" && !codeStep) View.VISIBLE else View.GONE
        numberInput.visibility = if (mode != "unbind" && !codeStep) View.VISIBLE else View.GONE
        regionButton.isEnabled = available && !loading; numberInput.isEnabled = available && !loading
        // Send is enabled when not loading, usable or retryable, and not counting down unless in
        // change mode. For example, loading false, available true and countdown 5 leave it
        // disabled.
        val countdown = verifyState.retryCountdown(elapsedRealtime()); sendButton.isEnabled = !loading && (available || failedStep != null) && (changeRequested || countdown == 0)
        // Label priority runs retry, then change, then countdown, then the mode's default label.
        sendButton.text = when { failedStep != null -> getString(R.string.phone_retry); changeRequested -> getString(R.string.phone_change); countdown > 0 -> getString(R.string.phone_retry_countdown, countdown); else -> getString(state.sendLabelRes()) }
        sendButton.setBackgroundResource(if (codeStep) R.drawable.phone_field else R.drawable.phone_primary)
        sendButton.setTextColor(ContextCompat.getColorStateList(requireContext(), if (codeStep) R.color.phone_secondary_text else R.color.phone_action_text))
        val codeVisibility = if (codeStep) View.VISIBLE else View.GONE; codeInput.visibility = codeVisibility; codeLabelView.visibility = codeVisibility; verifyButton.visibility = codeVisibility; expiryView.visibility = codeVisibility
        // Verify needs an unexpired challenge, exactly 4 digits and no remaining retry wait.
        codeInput.isEnabled = !loading && verifyState.expiryRemaining(elapsedRealtime()) > 0; verifyButton.isEnabled = codeInput.isEnabled && codeInput.text.length == 4 && verifyState.retryRemaining(elapsedRealtime()) == 0
        changeButton.visibility = if (codeStep && mode != "unbind") View.VISIBLE else View.GONE; changeButton.isEnabled = !loading
        // Once the remaining time reaches 0 the label switches to the expired text in error
        // colour, and codeInput is disabled above.
        if (codeStep) { val minutes = verifyState.expiryRemaining(elapsedRealtime()); expiryView.text = if (minutes > 0) getString(R.string.phone_expires, minutes) else getString(R.string.phone_expired); expiryView.setTextColor(ContextCompat.getColor(requireContext(), if (minutes > 0) R.color.phone_muted else R.color.phone_error)) }
    }
    private fun updateRegionButton() { regionButton.text = if (regionCode.isEmpty()) getString(R.string.phone_region) else getString(R.string.phone_region_value, formatRegion(regionCode)) }
    /**
     * Builds "display name (ISO) +calling code", e.g. "FR" gives "France (FR) +33" in an English
     * locale.
     */
    private fun formatRegion(iso: String): String = Locale("", iso).displayCountry + " (" + iso + ") +" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso)
    private fun isValidNumber(): Boolean {
        if (mode == "unbind") return true
        val number = numberInput.text.toString().trim()
        try {
            val util = PhoneNumberUtil.getInstance()
            // Parsing is relative to the selected region, so a national-format number is read as
            // belonging to regionCode.
            val parsed: Phonenumber.PhoneNumber = util.parse(number, regionCode)
            // Rejects numbers with an extension, numbers not valid for the selected region, and
            // types other than mobile or fixed-line-or-mobile.
            if (!parsed.hasExtension() && util.isValidNumberForRegion(parsed, regionCode)
                && listOf(PhoneNumberUtil.PhoneNumberType.MOBILE, PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE).contains(util.getNumberType(parsed))) {
                return true
            }
        } catch (e: Exception) {
            // unparsable input counts as invalid
        }
        return false
    }
    private fun showRegionPicker() {
        // Without regions from capabilities the picker has nothing to show.
        if (abortIfUnavailable() || regions.isEmpty()) return
        val context = ContextThemeWrapper(requireContext(), android.R.style.Theme_Material_Dialog_Alert)
        val padding = (16 * resources.displayMetrics.density).toInt(); val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, 0) }
        val search = EditText(context, null, 0, R.style.PhoneField).apply { hint = getString(R.string.phone_region_search); textSize = 14f; isSingleLine = true; isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS }
        // filtered mirrors the adapter's rows, so a clicked position maps back to an ISO code.
        val list = ListView(context).apply { dividerHeight = 0 }; val labels = regions.associateWith { formatRegion(it) }; var filtered = regions
        val adapter = ArrayAdapter(context, R.layout.phone_region_item, regions.map { labels[it].orEmpty() })
        list.adapter = adapter
        search.addTextChangedListener(createChangeListener {
            val query = search.text.toString().trim()
            // Matches on the full label, so "fra" or "+33" can find "France (FR) +33".
            filtered = regions.filter { labels[it].orEmpty().contains(query, ignoreCase = true) }
            adapter.clear(); adapter.addAll(filtered.map { labels[it].orEmpty() })
        })
        list.setOnItemClickListener { _, _, position, _ ->
            cancelPending(); verifyState.clearCode(); codeInput.setText(""); changeRequested = false; showText("")
            regionCode = filtered[position]; updateRegionButton(); regionDialog?.dismiss(); updateUi()
        }
        layout.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The list is capped at half the screen height. For example, 10 regions at density 2 need
        // 1120px, so on a 2000px screen it is limited to 1000px.
        val height = minOf(resources.displayMetrics.heightPixels / 2, (regions.size * 56 * resources.displayMetrics.density).toInt())
        layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        regionDialog = AlertDialog.Builder(context).setTitle(R.string.phone_region).setView(layout).setNegativeButton(R.string.phone_back, null).show()
        regionDialog?.window?.setBackgroundDrawableResource(R.drawable.phone_field)
        regionDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(context, R.color.phone_accent))
    }
    /**
     * Popping is skipped after state is saved; onResume then pops because finished is set.
     */
    private fun finishFlow() { finished = true; verifyState.clearSession(); if (!parentFragmentManager.isStateSaved) parentFragmentManager.popBackStackImmediate() }
    private fun abortIfUnavailable(): Boolean {
        if (AppSetting.instance.isPhoneLoginAllowed() && !unsupported) return false
        // Everything is stopped and the view hidden at once; the actual removal is deferred to the
        // main-loop task below.
        unsupported = true; cancelPending(); verifyState.clearSession(); handler.removeCallbacks(ticker); regionDialog?.dismiss(); regionDialog = null; view?.visibility = View.GONE
        if (!removalPosted) {
            removalPosted = true
            // Posting keeps the fragment transaction out of the calling lifecycle method or
            // network callback.
            handler.post {
                removalPosted = false
                if (isAdded && !parentFragmentManager.isStateSaved) {
                    // If this screen was added with the "phone-auth" back-stack entry, that entry
                    // is popped inclusively; otherwise the fragment is simply removed.
                    for (i in 0 until parentFragmentManager.backStackEntryCount) {
                        if (parentFragmentManager.getBackStackEntryAt(i).name == "phone-auth") {
                            parentFragmentManager.popBackStack("phone-auth", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            return@post
                        }
                    }
                    parentFragmentManager.beginTransaction().remove(this).commit()
                }
            }
        }
        return true
    }

    companion object Launcher {
        private fun addFragment(containerId: Int, manager: FragmentManager, fragment: PhoneAuthFragment) {
            // Adds nothing when phone login is disallowed or the manager's state is saved; the
            // back-stack name is the one abortIfUnavailable looks for.
            if (AppSetting.instance.isPhoneLoginAllowed() && !manager.isStateSaved) manager.beginTransaction().add(containerId, fragment, "phone-auth").addToBackStack("phone-auth").commit()
        }
        @JvmStatic fun showWithCallback(containerId: Int, manager: FragmentManager, callback: ActionCallback<TYUserPublicInfo>) {
            addFragment(containerId, manager, PhoneAuthFragment().apply { resultCallback = callback })
        }
        @JvmStatic fun showForManage(containerId: Int, manager: FragmentManager, callback: Runnable?) {
            addFragment(containerId, manager, PhoneAuthFragment().apply { arguments = Bundle().apply { putBoolean("manage", true) }; onSuccess = callback })
        }
        /**
         * Every text listener in the class is built here from a lambda.
         */
        private fun createChangeListener(action: () -> Unit) = ChangeWatcher(action)
    }
}
