package unnamed

import java.security.cert.Certificate

/** The certificate pinning policy's part CertificateListSupplier reads: its optional chain cleaner. */
internal class CertificatePolicy(val chainCleaner: ChainCleaner?) {
  /** Trims a server's certificate chain to the path that leads to a trusted root. */
  fun interface ChainCleaner {
    fun clean(hostname: String, chain: List<Certificate>): List<Certificate>
  }
}
