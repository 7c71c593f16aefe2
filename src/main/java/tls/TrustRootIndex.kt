package tls

import java.security.cert.X509Certificate

/**
 * Returns the trusted CA certificate that signed `cert`. This is null if `cert` is not signed by a
 * known root.
 */
fun interface TrustRootIndex {
  /**
   * Matching by issuer name alone is not enough; the signature must verify against the returned CA
   * key.
   */
  fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate?
}
