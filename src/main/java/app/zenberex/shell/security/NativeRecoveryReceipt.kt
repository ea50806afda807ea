/*
 * Wraps a transfer only after it accepts the receipt bytes, and calls checkpoint once so that a
 * failure there surfaces from verify.
 */
package app.zenberex.shell.security

class NativeRecoveryReceipt private constructor(private val transfer: NativeRecoveryTransfer) {
    fun checkpoint(): NativeRecoveryCheckpoint = transfer.checkpoint()

    companion object {
        fun verify(transfer: NativeRecoveryTransfer, bytes: ByteArray): NativeRecoveryReceipt {
            transfer.verifyReceipt(bytes)
            return NativeRecoveryReceipt(transfer).also { it.checkpoint() }
        }
    }
}
