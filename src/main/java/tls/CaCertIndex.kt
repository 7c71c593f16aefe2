/*
 * Indexes trusted CA certificates by subject so that the issuer of a certificate can be looked up
 * quickly. A match is then confirmed by verifying the certificate's signature with each
 * candidate's public key.
 */
package tls

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertIndex(
    vararg caCerts: X509Certificate,
) : TrustRootIndex {
  /**
   * Several CAs can share one subject name, so each subject maps to a set of certificates.
   */
  private val subjectToCerts = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()

  init {
    for (caCert in caCerts) {
      val subject = caCert.subjectX500Principal
      subjectToCerts.getOrPut(subject) { mutableSetOf() }.add(caCert)
    }
  }

  override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
    val issuer = cert.issuerX500Principal
    val subjectCaCerts = subjectToCerts[issuer] ?: return null

    for (caCert in subjectCaCerts) {
      try {
        // A failed verify means this candidate did not sign the certificate, so the loop tries the
        // next one.
        cert.verify(caCert.publicKey)
        return caCert
      } catch (ignored: Exception) {
      }
    }
    return null
  }

  override fun equals(other: Any?) =
    other === this || other is CaCertIndex && other.subjectToCerts == subjectToCerts

  override fun hashCode() = subjectToCerts.hashCode()
}
