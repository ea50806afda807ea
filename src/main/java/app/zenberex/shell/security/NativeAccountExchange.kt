/*
 * Extends the sign-in exchange so the roster publication and the scope backup can be fetched as
 * raw bytes.
 */
package app.zenberex.shell.security

interface NativeAccountExchange : NativeSignInExchange {
    fun publication(
        certificate: NativeDeviceCertificate,
        roster: NativeDeviceRoster,
        capsule: ByteArray
    ): ByteArray
    fun backup(scope: NativeRecoveryScope, pin: ByteArray): ByteArray
}
