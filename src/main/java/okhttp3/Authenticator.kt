package okhttp3

import java.io.IOException

/**
 * Responds to authentication challenges from the remote web server or a proxy server with
 * follow-up requests that supply credentials, or returns null to fail the request.
 */
interface Authenticator {
  /**
   * Returns a request that includes a credential to satisfy an authentication challenge in
   * `response`. Returns null if the challenge cannot be satisfied.
   */
  @Throws(IOException::class)
  fun authenticate(route: Route?, response: Response): Request?

  companion object {
    // Always returns null, so every authentication challenge fails with no retry.
    class a_3 : Authenticator {
      override fun authenticate(route: Route?, response: Response): Request? = null
    }

    /** An authenticator that knows no credentials and makes no attempt to authenticate. */
    @JvmField
    val NONE: Authenticator = a_3()

    // The behavior comes from okhttp's JavaNetAuthenticator, whose code is outside this interface.
    @JvmField
    val JDK_AUTHENTICATOR: Authenticator = okhttp3.internal.authenticator.JavaNetAuthenticator()
  }
}
