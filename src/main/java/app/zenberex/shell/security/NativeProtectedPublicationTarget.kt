/*
 * Per-target publication record, where done marks ciphertext treated as already published.
 */
package app.zenberex.shell.security

internal data class NativeProtectedPublicationTarget(
    val target: NativeOutgoingTarget,
    val certificate: String,
    val checkpoint: String,
    val ciphertext: String,
    val size: Int,
    val done: Boolean,
)
