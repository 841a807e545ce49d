package unnamed

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import okhttp3.Address
import okhttp3.Handshake

// Supplies a certificate chain, passed through the policy's chain cleaner where one is set.
// Kind 0: first is the raw chain and second the hostname; otherwise first is a handshake and second an address.
internal class CertificateListSupplier(
  private val policy: CertificatePolicy,
  private val first: Any?,
  private val second: Any?,
  private val kind: Int,
) : () -> List<Certificate> {
  override fun invoke(): List<Certificate> = computeCertificates()

  @Suppress("UNCHECKED_CAST")
  fun computeCertificates(): List<Certificate> {
    when (kind) {
      0 -> {
        val chainCleaner = policy.chainCleaner
        val certificates: Iterable<Certificate> =
          if (chainCleaner != null) chainCleaner.clean(second as String, first as List<Certificate>)
          else first as List<Certificate>
        // Each entry is cast to X509Certificate, so a non-X509 certificate in the chain throws
        // ClassCastException.
        return certificates.map { it as X509Certificate }
      }
      else -> {
        // Other kinds require a chain cleaner; with none set, this throws NullPointerException.
        val chainCleaner = policy.chainCleaner!!
        val peerCertificates = (first as Handshake).peerCertificates
        return chainCleaner.clean((second as Address).url.host, peerCertificates)
      }
    }
  }
}
