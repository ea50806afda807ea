/*
 * Value result pairing a message id with an accepted count and released flag.
 */
package app.zenberex.shell.security

data class NativeRatchet3Accepted(
    val messageId: String,
    val accepted: Int,
    val released: Boolean,
)
