/*
 * Holds a snapshot of one migration attempt: its version, scope, certificate and roster, plus its
 * stored byte fields. manifestDigest hashes the manifest on each call, while the other accessors
 * return copies of the stored bytes. The constructor keeps the arrays it is given without copying
 * them.
 */
package app.zenberex.shell.security

class NativeLegacyArchiveAttemptSnapshot(
    val version: Long,
    val scope: NativeRecoveryScope,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val manifest: ByteArray,
    private val progress: ByteArray,
    private val data: ByteArray,
    private val controls: ByteArray,
    private val revision: ByteArray,
) {
    fun manifestDigest(): ByteArray = NativeWire.hash(manifest)
    fun encodedManifest(): ByteArray = manifest.copyOf()
    fun encodedProgress(): ByteArray = progress.copyOf()
    fun dataDigest(): ByteArray = data.copyOf()
    fun controlDigest(): ByteArray = controls.copyOf()
    fun journalRevision(): ByteArray = revision.copyOf()
}
