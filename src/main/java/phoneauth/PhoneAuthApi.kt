/*
 * Exposes the phone-auth endpoints on top of one shared PhoneAuthHttpClient. Every call first
 * takes a SessionSnapshot of the login state, adds a bearer token when the endpoint needs one, and
 * drops any response once that snapshot is no longer current. verifyPhone adds more checks: a
 * 4-digit code, the expected login source and, for authenticated flows, the same user id. Only
 * then does it apply the login and post change notifications. Errors found before sending go
 * through failAsync, so they reach the caller asynchronously on the main looper, just as network
 * results do.
 */
package phoneauth

import android.os.Handler
import android.os.Looper
import analytics.AppSetting
import analytics.NotificationCenter
import app.apprentice.UserDataLayer
import app.login.LoginSessionManager
import com.elrirel.data.TYExternalLoginData
import com.elrirel.data.TYLoginReturnDataWithIntGender
import com.elrirel.data.TYUserPublicInfo
import java.util.concurrent.atomic.AtomicBoolean
import layout.user.phone.PhoneAuthError
import layout.user.phone.PhoneCapabilities
import layout.user.phone.PhoneChallenge
import layout.user.phone.PhoneChallengeRequest
import layout.user.phone.PhoneOperationProof
import layout.user.phone.PhoneProofRequest
import layout.user.phone.PhoneStatus
import layout.user.phone.PhoneVerifyRequest

object PhoneAuthApi {
    /**
     * Built on first use and then shared by every request made through this object.
     */
    val client by lazy { createClient() }

    /**
     * Immutable capture of the login generation, user id, token and server origin at the moment a
     * request starts.
     */
    class SessionSnapshot(
        val revision: Long,
        val userId: String?,
        val token: String?,
        val origin: String
    ) {
        // True while the login state still matches the one captured in this snapshot.
        val isCurrent: Boolean
            get() = synchronized(LoginSessionManager.getLock()) {
                // Both the generation and the user id and token pair must still match. These are
                // read under the same lock that currentSession uses, so the generation and the
                // config are never read from different states.
                revision == LoginSessionManager.getGeneration() &&
                    LoginValidator.isSameSession(
                        userId, token,
                        LoginSessionManager.getConfig()?.loginData?.userId,
                        LoginSessionManager.getConfig()?.loginData?.access_token
                    )
            }
    }

    /**
     * The origin comes from the config when one is set. Otherwise it falls back to
     * LoginValidator.protectedOrigin, and the non-null assertion makes this throw if that also
     * gives null.
     */
    fun currentSession(): SessionSnapshot = synchronized(LoginSessionManager.getLock()) {
        val config = LoginSessionManager.getConfig()
        SessionSnapshot(
            LoginSessionManager.getGeneration(),
            config?.loginData?.userId,
            config?.loginData?.access_token,
            config?.protectedServerOrigin
                ?: LoginValidator.protectedOrigin(AppSetting.isGooglePlay())!!
        )
    }

    /**
     * Reads the generation without taking the session lock, unlike currentSession.
     */
    @JvmStatic
    fun currentRevision(): Long = LoginSessionManager.getGeneration()

    fun fetchCapabilities(callback: (PhoneCapabilities?, PhoneAuthError?) -> Unit): Cancellable =
        request("capabilities", null, PhoneCapabilities::class.java, false, callback)

    fun fetchPhoneStatus(callback: (PhoneStatus?, PhoneAuthError?) -> Unit): Cancellable =
        request("phone", null, PhoneStatus::class.java, true, callback)

    /**
     * Only the "login" purpose is sent without a token. Any other purpose requires one and fails
     * with need_login when none is stored.
     */
    fun requestChallenge(
        purpose: String,
        region: String,
        phone: String,
        operationProof: String?,
        callback: (PhoneChallenge?, PhoneAuthError?) -> Unit
    ): Cancellable = request("challenges", PhoneChallengeRequest(purpose, region, phone, operationProof), PhoneChallenge::class.java, purpose != "login", callback)

    fun requestPhoneProof(
        purpose: String,
        region: String,
        phone: String,
        credential: TYExternalLoginData,
        callback: (PhoneOperationProof?, PhoneAuthError?) -> Unit
    ): Cancellable {
        // Taken before the request so that its origin and revision can be passed to
        // updateServerOrigin once a proof arrives.
        val session = currentSession()
        return request(
            "operation-proofs",
            PhoneProofRequest(purpose, region, phone, credential),
            PhoneOperationProof::class.java,
            true
        ) { proof, error ->
            if (proof == null || LoginSessionManager.updateServerOrigin(session.origin, session.revision)) {
                // Failures are forwarded directly. A successful proof reaches the caller only if
                // updateServerOrigin returns true; otherwise the callback is never invoked at all.
                callback(proof, error)
            }
        }
    }

    fun bindPhone(
        challengeId: String,
        code: String,
        operationProof: String,
        callback: (PhoneStatus?, PhoneAuthError?) -> Unit
    ): Cancellable = request("bind", PhoneVerifyRequest(challengeId, code, operationProof), PhoneStatus::class.java, true) { status, error ->
        if (status != null) NotificationCenter.postNotification("UserInfoChangedNotification", null)
        // The notification is posted before the caller's callback, and only when a status came
        // back.
        callback(status, error)
    }

    /**
     * The login flow is sent without a token and expects loginSource "phone". Unbind requires a
     * token and expects "external".
     */
    fun verifyPhoneLogin(
        challengeId: String,
        code: String,
        callback: (TYUserPublicInfo?, PhoneAuthError?) -> Unit
    ): Cancellable = verifyPhone("login", PhoneVerifyRequest(challengeId, code), "phone", false, callback)

    fun unbindPhone(
        challengeId: String,
        code: String,
        operationProof: String,
        callback: (TYUserPublicInfo?, PhoneAuthError?) -> Unit
    ): Cancellable = verifyPhone("unbind", PhoneVerifyRequest(challengeId, code, operationProof), "external", true, callback)

    /**
     * Shared path for every endpoint: snapshot the session, check the token, send, then filter and
     * validate the response before the callback runs.
     */
    private fun <T> request(
        path: String,
        body: Any?,
        type: Class<T>,
        requiresAuth: Boolean,
        callback: (T?, PhoneAuthError?) -> Unit
    ): Cancellable {
        val session = currentSession()
        // With no usable token the request is never sent, and need_login is delivered later on the
        // main looper.
        if (requiresAuth && session.token.isNullOrBlank()) return failAsync(PhoneAuthError("need_login"), callback)
        return client.sendRequest(session.origin, path, body, if (requiresAuth) "Bearer ${session.token}" else null, type) { value, error ->
            // Responses that arrive after the session changed are dropped.
            if (session.isCurrent) {
                // A value that EditableLayer.isValid rejects is swapped for a generic
                // PhoneAuthError with no value.
                if (value != null && !EditableLayer.isValid(value)) {
                    callback(null, PhoneAuthError())
                    return@sendRequest
                }
                // The token passed here is the snapshot's, not whatever token is stored now.
                if (error?.code == "need_login") LoginSessionManager.logoutIfTokenMatches(session.token)
                callback(value, error)
            }
        }
    }

    fun verifyPhone(
        path: String,
        body: PhoneVerifyRequest,
        source: String,
        requiresAuth: Boolean,
        callback: (TYUserPublicInfo?, PhoneAuthError?) -> Unit
    ): Cancellable {
        // This snapshot is used after the response to compare user ids and to give applyLogin its
        // origin and revision.
        val beforeRequest = currentSession()
        // matches needs the whole string to be exactly four ASCII digits. "1234" passes, while
        // "123", "12345" and "12a4" fail here without any network call.
        if (!Regex("[0-9]{4}").matches(body.code)) {
            return failAsync(PhoneAuthError("challenge_invalid"), callback)
        }
        return request(path, body, TYLoginReturnDataWithIntGender::class.java, requiresAuth) { value, error ->
            if (value == null || value.loginSource != source || (requiresAuth && value.userId != beforeRequest.userId)) {
                // A missing value keeps the server's error. A value with the wrong source or user
                // id becomes a generic error.
                callback(null, if (value == null) error else PhoneAuthError())
                return@request
            }
            // If applyLogin returns false, nothing is posted and the caller gets
            // account_state_changed.
            if (!LoginSessionManager.applyLogin(value.toLoginReturnData(), source, beforeRequest.origin, beforeRequest.revision)) {
                callback(null, PhoneAuthError("account_state_changed"))
                return@request
            }
            // The caller receives the user info stored by LoginSessionManager after applyLogin,
            // not the raw response. The callback runs last, after the notifications and the VIP
            // check.
            val userInfo = LoginSessionManager.getUserInfo()
            NotificationCenter.postNotification("UserLogOn", null)
            NotificationCenter.postNotification("UserInfoChangedNotification", null)
            UserDataLayer.checkVipStatus()
            callback(userInfo, null)
        }
    }

    /**
     * The callback is always posted and never run inline, so the caller holds the Cancellable
     * before it fires. Cancelling before the post runs suppresses the callback.
     */
    fun <T> failAsync(error: PhoneAuthError, callback: (T?, PhoneAuthError?) -> Unit): Cancellable {
        val cancelled = AtomicBoolean()
        Handler(Looper.getMainLooper()).post { if (!cancelled.get()) callback(null, error) }
        return Cancellable { cancelled.set(true) }
    }

    private fun createClient(): PhoneAuthHttpClient = PhoneAuthHttpClient()
}
