/*
 * Wraps a verified version-5 archive manifest with its device certificate, roster and three
 * 32-byte page digests, and allows signing only once the receipt is detached. verified builds the
 * receipt from a version-4 receipt whose manifest matches the new manifest's base.
 * establishDetached then sets the flag once, after the journal readback check and the vault close
 * check both pass. Until then, proofContext and complete throw NativeVaultLocked.
 */
package app.zenberex.shell.security

class NativeLegacyArchive5Receipt private constructor(
    val manifest: NativeLegacyArchiveManifest5,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val keys: ByteArray,
    private val artifacts: ByteArray,
    private val supplements: ByteArray,
) {
    /**
     * Guarded by the object's monitor; it changes from false to true once and never back.
     */
    private var detached = false

    val scope: NativeRecoveryScope get() = manifest.scope
    fun keyPagesDigest(): ByteArray = keys.copyOf()
    fun artifactPagesDigest(): ByteArray = artifacts.copyOf()
    fun supplementPagesDigest(): ByteArray = supplements.copyOf()

    @Synchronized
    fun requireDetached() {
        if (!detached) throw NativeVaultLocked()
    }

    @Synchronized
    internal fun establishDetached(
        journal: NativeLegacyArchive5Journal,
        vault: NativeLegacyMigrationVault,
    ) {
        // A second call fails here with IllegalStateException. If the readback or close check
        // throws, the flag stays false and the call can be made again.
        check(!detached)
        journal.requireDetachedReadback(this)
        vault.requireClosed()
        detached = true
    }

    @Synchronized
    fun proofContext(): ByteArray {
        requireDetached()
        return NativeLegacyArchive5Attestation.context(
            manifest,
            certificate,
            roster,
            keys,
            artifacts,
            supplements,
        )
    }

    fun complete(proof: NativeDeviceSignedProof): NativeDeviceProofCompletion<ByteArray> {
        requireDetached()
        // Scope for the device proof: account, epoch and realm from the manifest, the
        // certificate's device, and the fixed "account-authority" vault.
        val deviceScope = NativeVaultScope(
            scope.account,
            certificate.device,
            "account-authority",
            scope.epoch,
            scope.realm,
        )
        // The proof is consumed for the ARCHIVE purpose over the attestation context. The callback
        // accepts only a P-256 signature that verifies against the certificate's signing key, and
        // returns the receipt as flat JSON with hex digests.
        return proof.consume(
            deviceScope,
            NativeDeviceSigningPurpose.ARCHIVE,
            proofContext(),
        ) { signature ->
            require(
                NativeP256.verify(
                    certificate.signingPublic(),
                    proofContext(),
                    signature,
                ),
            )
            NativeFlatJson.encode(
                linkedMapOf(
                    "account" to scope.account,
                    "device" to certificate.device,
                    "manifestDigest" to NativeWire.hex(manifest.digest()),
                    "keyPagesDigest" to NativeWire.hex(keys),
                    "artifactPagesDigest" to NativeWire.hex(artifacts),
                    "supplementPagesDigest" to NativeWire.hex(supplements),
                    "signature" to NativeWire.encoded(signature),
                ),
            )
        }
    }

    companion object {
        internal fun verified(
            manifest: NativeLegacyArchiveManifest5,
            base: NativeLegacyArchive4Receipt,
            supplements: ByteArray,
        ): NativeLegacyArchive5Receipt {
            // The new manifest must name exactly this base manifest by its encoding. Only the
            // supplements digest is new input, so only it is copied here; the key and artifact
            // digests come from the base receipt.
            require(base.manifest.encoded().contentEquals(manifest.base.encoded()) && supplements.size == 32)
            val keys = base.keyPagesDigest()
            val artifacts = base.artifactPagesDigest()
            // Validates that an attestation context can be built from these inputs.
            NativeLegacyArchive5Attestation.context(
                manifest,
                base.certificate,
                base.roster,
                keys,
                artifacts,
                supplements,
            )
            return NativeLegacyArchive5Receipt(
                manifest,
                base.certificate,
                base.roster,
                keys,
                artifacts,
                supplements.copyOf(),
            )
        }
    }
}
