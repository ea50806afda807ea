/*
 * Supplies the completion bytes for a transfer; NativeRecoveryConnection zeroes them after use.
 */
package app.zenberex.shell.security

internal fun interface NativeRecoveryExchange {
    fun completion(transfer: NativeRecoveryTransfer): ByteArray
}
