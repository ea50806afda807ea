/*
 * Groups the expected admission, method, target, body digest and nonce window that a request proof
 * must match.
 */
package app.zenberex.shell.security

data class ConfidentialWorkRequestRequirement(
    val admission: ConfidentialWorkAdmissionRequirement, val method: String,
    val target: String, val bodyDigest: String, val nonce: ConfidentialWorkNonceWindow
)
