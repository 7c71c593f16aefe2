/*
 * Proof request that pairs purpose, region and phone with a TYExternalLoginData credential, and
 * every field is required.
 */
package layout.user.phone

import com.elrirel.data.TYExternalLoginData

data class PhoneProofRequest(
    val purpose: String,
    val region: String,
    val phone: String,
    val credential: TYExternalLoginData,
)
