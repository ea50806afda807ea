/*
 * Describes an exchange session with a fixed scope, certificate and roster that posts request
 * bodies to targets.
 */
package app.zenberex.shell.security

interface NativeLegacyArchive4Exchange : AutoCloseable {
    fun requireActive()
    fun requireClosed()
    val scope: NativeVaultScope
    val certificate: NativeDeviceCertificate
    val roster: NativeDeviceRoster
    fun post(target: NativeLegacyArchive4Target, ownedBody: ByteArray): ByteArray
    /**
     * The default implementation throws NativeRecoveryRejected, so completion fails unless an
     * implementation overrides it.
     */
    fun complete(
        authorization: NativeLegacyArchive4CompletionAuthorization,
        clock: () -> Long,
        schedule: (Long, () -> Unit) -> AutoCloseable,
    ): ByteArray = throw NativeRecoveryRejected()
}
