/*
 * Holds a legacy archive manifest with the key-page and archive-page digests taken from a receipt.
 * Only verified can build it, and each digest getter returns a fresh copy, so callers cannot
 * change the stored arrays.
 */
package app.zenberex.shell.security

/** Manifest with the verified key-page and artifact-page digests of a legacy archive. */
class NativeLegacyArchive4RecoveryProof private constructor(
    val manifest: NativeLegacyArchiveManifest4,
    private val keys: ByteArray,
    private val artifacts: ByteArray,
) {
    fun keyPagesDigest(): ByteArray = keys.copyOf()
    fun artifactPagesDigest(): ByteArray = artifacts.copyOf()

    companion object {
        internal fun verified(receipt: NativeLegacyArchive4Receipt): NativeLegacyArchive4RecoveryProof =
            NativeLegacyArchive4RecoveryProof(
                receipt.manifest,
                receipt.keyPagesDigest(),
                receipt.artifactPagesDigest(),
            )
    }
}
