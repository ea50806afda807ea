/*
 * Carries the details of one permitted signing operation and hashes the commercial and
 * organization values once at construction. window passes an optional nonce window to the supplied
 * evaluate function and returns its bounds.
 */
package app.zenberex.shell.security

class ConfidentialWorkSigningAuthorization(
    proof: Any, val binding: ConfidentialWorkBinding, val vaultGeneration: String,
    val operation: ConfidentialWorkAccessOperation, val audience: String, val keyDigest: String,
    val commercial: String, val organization: String, private val evaluate: (ConfidentialWorkNonceWindow?) -> Window
) {
    val commercialDigest: String; val organizationDigest: String
    init {
        // Identity comparison means only that exact instance passes, never an equal copy.
        require(proof === confidentialSigningAuthorizationCapability)
        commercialDigest = ConfidentialWorkWire.hash(commercial.toByteArray(Charsets.UTF_8))
        organizationDigest = ConfidentialWorkWire.hash(organization.toByteArray(Charsets.UTF_8))
    }
    fun window(nonce: ConfidentialWorkNonceWindow? = null) = evaluate(nonce)
    data class Window(val lower: Long, val upper: Long, val until: Long)
}
