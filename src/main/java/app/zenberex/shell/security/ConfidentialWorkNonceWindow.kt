package app.zenberex.shell.security

/** A nonce together with the time span in which it is accepted. */
data class ConfidentialWorkNonceWindow(
    val nonce: String,
    val notBefore: Long,
    val expiresAt: Long,
)
