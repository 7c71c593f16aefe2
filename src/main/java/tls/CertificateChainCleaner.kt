package tls

import okhttp3.internal.platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

/**
 * Turns a peer's chain into a cleaned and ordered chain; an implementation throws when the chain
 * cannot be verified.
 */
abstract class CertificateChainCleaner {
  /**
   * Returns a cleaned up and reordered chain of certificates.
   */
  @Throws(SSLPeerUnverifiedException::class)
  abstract fun clean(
    chain: List<Certificate>,
    hostname: String,
  ): List<Certificate>

  /**
   * Builds a cleaner for a given trust manager, so the result depends on that manager's trusted
   * roots.
   */
  companion object {
    /**
     * @return a certificate chain cleaner built for the given trust manager
     */
    fun buildFor(trustManager: X509TrustManager): CertificateChainCleaner {
      val cleaner = Platform.get().buildCertificateChainCleaner(trustManager)
      return object : CertificateChainCleaner() {
        override fun clean(chain: List<Certificate>, hostname: String) = cleaner.clean(chain, hostname)
      }
    }
  }
}
