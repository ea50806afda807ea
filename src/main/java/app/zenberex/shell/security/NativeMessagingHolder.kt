/*
 * Contract for a holder pairing a device certificate and roster with a scope and gate, performing
 * point agreement, closable.
 */
package app.zenberex.shell.security

interface NativeMessagingHolder {
    fun requireActive()
    fun close(vaults: NativeMessagingVaults)

    val certificate: NativeDeviceCertificate
    val roster: NativeDeviceRoster
    val stateScope: NativeVaultScope
    val gate: NativeMessagingGate

    fun agree(point: ByteArray): ByteArray

    fun custody(): NativeOrdinaryRecord

    fun endSession()
}
