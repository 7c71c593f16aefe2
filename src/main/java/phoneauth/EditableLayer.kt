package phoneauth

import com.elrirel.data.TYLoginReturnDataWithIntGender
import layout.user.phone.PhoneCapabilities
import layout.user.phone.PhoneChallenge
import layout.user.phone.PhoneOperationProof
import layout.user.phone.PhoneStatus

/**
 * Checks a parsed phone-service reply before it is used: Gson fills missing fields with null even
 * where the Kotlin type says non-null, so each reply must hold what its users read (a challenge id,
 * a proof, a token, the lists) with usable durations.
 */
object EditableLayer {
    @Suppress("SENSELESS_COMPARISON")
    fun isValid(value: Any): Boolean = when (value) {
        is PhoneCapabilities -> value.regions != null && value.codeLength > 0 &&
            value.expiresInSeconds > 0 && value.retryAfterSeconds >= 0
        is PhoneStatus -> value.providers != null && (!value.bound || !value.maskedPhone.isNullOrBlank())
        is PhoneChallenge -> !value.challengeId.isNullOrBlank() && value.maskedPhone != null &&
            value.expiresInSeconds > 0 && value.retryAfterSeconds >= 0
        is PhoneOperationProof -> !value.operationProof.isNullOrBlank() && value.expiresInSeconds > 0
        is TYLoginReturnDataWithIntGender -> !value.userId.isNullOrBlank() && !value.access_token.isNullOrBlank()
        else -> true
    }
}
