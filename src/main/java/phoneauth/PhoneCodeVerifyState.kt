package phoneauth

/**
 * The state of one phone code flow: which request is current (older replies are dropped), the
 * challenge a code was sent for (its token, expiry and resend wait), the operation proof a
 * provider confirmation gave, and the wait after a refused try. Times are elapsed-realtime
 * milliseconds; the server's durations arrive in seconds.
 */
class PhoneCodeVerifyState {
    private var requestId = 0L

    /** The challenge id the code was sent for; null until a code is sent. */
    var token: String? = null
        private set

    /** The operation proof from the provider confirmation, for binding and unbinding. */
    var proof: String? = null
        private set

    private var proofExpiresAt = 0L
    private var codeExpiresAt = 0L
    private var resendAt = 0L
    private var retryAt = 0L
    private var lastAutoCode: String? = null

    fun newRequestId(): Long = ++requestId

    fun isCurrent(request: Long): Boolean = request == requestId

    fun recordChallenge(challengeId: String, expiresInSeconds: Int, retryAfterSeconds: Int, now: Long) {
        token = challengeId.ifEmpty { null }
        codeExpiresAt = now + expiresInSeconds * 1000L
        resendAt = now + retryAfterSeconds * 1000L
        lastAutoCode = null
    }

    fun recordOperationProof(operationProof: String, expiresInSeconds: Int, now: Long) {
        proof = operationProof.ifEmpty { null }
        proofExpiresAt = now + expiresInSeconds * 1000L
    }

    /** Whether a code may be sent without a new provider confirmation: the proof is still valid. */
    fun canResend(now: Long): Boolean = proof != null && now < proofExpiresAt

    /** A new send drops the challenge of the previous one. */
    fun beginSend() {
        clearCode()
    }

    /** Drops the challenge, so the flow goes back to the number step. */
    fun clearCode() {
        token = null
        codeExpiresAt = 0L
        lastAutoCode = null
    }

    /** After a failure the challenge and the proof are spent; the next try starts from a new send. */
    fun reset() {
        clearCode()
        proof = null
        proofExpiresAt = 0L
    }

    /** Forgets everything and makes every pending request stale. */
    fun clearSession() {
        reset()
        resendAt = 0L
        retryAt = 0L
        newRequestId()
    }

    /** Zero seconds clears an earlier wait. */
    fun setRetryAfter(seconds: Int, now: Long) {
        retryAt = now + seconds * 1000L
    }

    /** Seconds until a new code may be sent. */
    fun retryCountdown(now: Long): Int = secondsUntil(maxOf(resendAt, retryAt), now)

    /** Seconds until a code may be tried again after a refused try. */
    fun retryRemaining(now: Long): Int = secondsUntil(retryAt, now)

    /** Minutes (rounded up) the sent code stays valid; 0 without a code or once it has expired. */
    fun expiryRemaining(now: Long): Int {
        if (token == null || now >= codeExpiresAt) return 0
        return ((codeExpiresAt - now + 59_999L) / 60_000L).toInt()
    }

    /**
     * The code to submit, or null when there is none: no challenge, not four digits, expired, or a
     * wait still running. A typed code (not explicit) submits itself once; the button resubmits.
     */
    fun validateCode(text: String, now: Long, explicit: Boolean): String? {
        val code = text.trim()
        if (token == null || !code.matches(Regex("[0-9]{4}"))) return null
        if (expiryRemaining(now) == 0 || retryRemaining(now) > 0) return null
        if (!explicit && code == lastAutoCode) return null
        lastAutoCode = code
        return code
    }

    private fun secondsUntil(at: Long, now: Long): Int =
        if (at <= now) 0 else ((at - now + 999L) / 1000L).toInt()
}
