/*
 * Binds a legacy archive manifest, a device certificate, a roster and two 32-byte page digests
 * into one recovery receipt. verified builds a receipt only when these agree with each other.
 * Signing methods work only after establishDetached, which requires the migration vault to be
 * closed first. Both complete and verifyRecovery check a P-256 signature over the same attestation
 * context, and the JSON that complete emits has the fields that Pending.decode checks.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchive4Receipt private constructor(
    val manifest: NativeLegacyArchiveManifest4,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val keyPages: ByteArray,
    private val artifactPages: ByteArray,
) {
    /**
     * This is the manifest's recovery scope, not a vault scope.
     */
    val scope: NativeRecoveryScope
        get() = manifest.scope

    /**
     * Returns copies, so callers cannot change the stored digests.
     */
    fun keyPagesDigest(): ByteArray = keyPages.copyOf()
    fun artifactPagesDigest(): ByteArray = artifactPages.copyOf()
    /**
     * Changes from false to true only once, in establishDetached, and gates proofContext and
     * complete.
     */
    private var detached = false

    @Synchronized
    fun requireDetached() {
        if (!detached) throw NativeVaultLocked()
    }

    @Synchronized
    internal fun establishDetached(vault: NativeLegacyMigrationVault) {
        // A second call fails here with IllegalStateException, and the vault must already be
        // closed, so detachment can only follow vault closure.
        check(!detached)
        vault.requireClosed()
        detached = true
    }

    @Synchronized
    fun proofContext(): ByteArray {
        requireDetached()
        return attestationContext()
    }
    private fun attestationContext(): ByteArray {
        // Every listed value and its position feeds the signed bytes, so reordering, adding or
        // dropping an entry makes existing signatures fail verification.
        return scope.context(
            "pearl/legacy-archive/attestation/draft4",
            NativeWire.frame(
                listOf(
                    certificate.device.toByteArray(Charsets.US_ASCII),
                    certificate.authorityId(),
                    certificate.digest(),
                    roster.digest(),
                    NativeLegacyArchiveChunks.number(roster.revision),
                    manifest.keys.capsuleDigest(),
                    manifest.digest(),
                    manifest.keys.inventoryDigest(),
                    manifest.artifactInventoryDigest(),
                    NativeLegacyArchiveChunks.number(manifest.keys.total),
                    NativeLegacyArchiveChunks.number(manifest.keys.chunkCount),
                    NativeLegacyArchiveChunks.number(manifest.artifactCount),
                    NativeLegacyArchiveChunks.number(manifest.artifactBytes),
                    NativeLegacyArchiveChunks.number(manifest.artifactPages),
                    manifest.keys.encodedCounts(),
                    NativeLegacyArchiveChunks.number(manifest.keys.incompleteSurfaces),
                    keyPages,
                    artifactPages,
                ),
            ),
        )
    }

    @Synchronized
    fun complete(signature: ByteArray): ByteArray {
        requireDetached()
        // The signature must verify over the same context the caller was asked to sign before any
        // completion JSON is produced.
        require(NativeP256.verify(certificate.signingPublic(), proofContext(), signature))
        return NativeFlatJson.encode(
            linkedMapOf(
                "account" to scope.account,
                "device" to certificate.device,
                "manifestDigest" to NativeWire.hex(manifest.digest()),
                "keyPagesDigest" to NativeWire.hex(keyPages),
                "artifactPagesDigest" to NativeWire.hex(artifactPages),
                "signature" to NativeWire.encoded(signature),
            ),
        )
    }

    /**
     * The vault scope passed to consume uses the role "account-authority", matching the scope a
     * pending record derives; the signature is then handed to complete(signature).
     */
    fun complete(proof: NativeDeviceSignedProof): NativeDeviceProofCompletion<ByteArray> =
        proof.consume(
            NativeVaultScope(scope.account, certificate.device, "account-authority", scope.epoch, scope.realm),
            NativeDeviceSigningPurpose.ARCHIVE,
            proofContext(),
        ) { complete(it) }

    companion object {
        /**
         * Skips the detachment requirement by signing over attestationContext directly, so
         * Pending.decode can verify a stored completion without a detached receipt.
         */
        fun verifyRecovery(
            manifest: NativeLegacyArchiveManifest4,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            keyPages: ByteArray,
            artifactPages: ByteArray,
            signature: ByteArray,
        ): NativeLegacyArchive4RecoveryProof {
            val receipt = verified(manifest, certificate, roster, keyPages, artifactPages)
            require(NativeP256.verify(certificate.signingPublic(), receipt.attestationContext(), signature))
            return NativeLegacyArchive4RecoveryProof.verified(receipt)
        }

        internal fun verified(
            manifest: NativeLegacyArchiveManifest4,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            keyPages: ByteArray,
            artifactPages: ByteArray,
        ): NativeLegacyArchive4Receipt {
            // Both scopes must equal the manifest scope, both digests must be 32 bytes, and the
            // certificate's authority id and recovery digest must match the manifest's key
            // capsule.
            require(
                certificate.scope == manifest.scope && roster.scope == manifest.scope &&
                    keyPages.size == 32 && artifactPages.size == 32 &&
                    MessageDigest.isEqual(certificate.authorityId(), manifest.keys.authorityId()) &&
                    MessageDigest.isEqual(certificate.recoveryDigest(), manifest.keys.capsuleDigest()),
            )
            // requireNotNull throws IllegalArgumentException when the roster has no entry for the
            // device, and an entry must match the certificate byte for byte.
            require(MessageDigest.isEqual(requireNotNull(roster.device(certificate.device)).encoded(), certificate.encoded()))
            return NativeLegacyArchive4Receipt(
                manifest,
                certificate,
                roster,
                keyPages.copyOf(),
                artifactPages.copyOf(),
            )
        }
    }
}
