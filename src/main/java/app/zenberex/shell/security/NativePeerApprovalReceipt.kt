/*
 * Keeps a copied 32-byte checkpoint, and checkpoint() returns a fresh copy on each call.
 */
package app.zenberex.shell.security

class NativePeerApprovalReceipt internal constructor(val scope: NativeRecoveryScope, checkpoint: ByteArray) {
    private val digest = checkpoint.copyOf().also { require(it.size == 32) }
    fun checkpoint() = digest.copyOf()
}
