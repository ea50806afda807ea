/*
 * Binds a manifest to a device certificate and roster and yields a signed receipt. verified
 * requires all three to share the manifest's scope and the certificate to carry the manifest's
 * authority id and capsule digest. It also requires the roster's entry for that device to match
 * the certificate byte for byte. establishDetached must run once, after the migration vault is
 * closed, before proofContext or complete will work. proofContext frames device, certificate,
 * roster, manifest and chunk digest values as the bytes to sign, and complete checks a P-256
 * signature over them and emits a flat JSON record.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyChunkReceipt private constructor(
    val manifest: NativeLegacyChunkManifest,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val chunks: ByteArray,
) {

    /**
     * Guarded by the synchronized methods; it only ever moves from false to true.
     */
    private var detached = false

    fun chunkInventoryDigest(): ByteArray = chunks.copyOf()

    @Synchronized
    fun requireDetached() {
        // The lambda throws NativeVaultLocked itself, so callers get that exception instead of an
        // IllegalStateException.
        check(detached) { throw NativeVaultLocked() }
    }

    @Synchronized
    internal fun establishDetached(vault: NativeLegacyMigrationVault) {
        // A second call fails, and requireClosed runs before the flag is set, so a failure leaves
        // the receipt attached.
        check(!detached)
        vault.requireClosed()
        detached = true
    }

    @Synchronized
    fun proofContext(): ByteArray {
        requireDetached()
        // The field order fixes the signed bytes; reordering or adding fields makes every existing
        // signature fail.
        return manifest.scope.context(
            "pearl/legacy-archive/attestation/draft3",
            NativeWire.frame(listOf(
                certificate.device.toByteArray(Charsets.US_ASCII),
                certificate.authorityId(),
                certificate.digest(),
                roster.digest(),
                NativeLegacyArchiveChunks.number(roster.revision),
                manifest.capsuleDigest(),
                manifest.digest(),
                manifest.inventoryDigest(),
                NativeLegacyArchiveChunks.number(manifest.total),
                NativeLegacyArchiveChunks.number(manifest.chunkCount),
                manifest.encodedCounts(),
                NativeLegacyArchiveChunks.number(manifest.incompleteSurfaces),
                chunks,
            )),
        )
    }

    @Synchronized
    fun complete(signature: ByteArray): ByteArray {
        requireDetached()
        // The context is rebuilt here, not taken from the caller, so the signature must cover this
        // receipt's own values.
        require(NativeP256.verify(certificate.signingPublic(), proofContext(), signature))
        return NativeFlatJson.encode(linkedMapOf(
            "account" to manifest.scope.account,
            "device" to certificate.device,
            "manifestDigest" to NativeWire.hex(manifest.digest()),
            "chunksDigest" to NativeWire.hex(chunks),
            "signature" to NativeWire.encoded(signature),
        ))
    }

    companion object {
        internal fun verified(
            manifest: NativeLegacyChunkManifest,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            chunks: ByteArray,
        ): NativeLegacyChunkReceipt {
            require(
                chunks.size == 32 &&
                    certificate.scope == manifest.scope &&
                    roster.scope == manifest.scope &&
                    MessageDigest.isEqual(certificate.authorityId(), manifest.authorityId()) &&
                    MessageDigest.isEqual(certificate.recoveryDigest(), manifest.capsuleDigest()),
            )
            // A device missing from the roster fails here with IllegalArgumentException.
            val sameRevision = requireNotNull(roster.device(certificate.device))
            require(MessageDigest.isEqual(sameRevision.encoded(), certificate.encoded()))
            return NativeLegacyChunkReceipt(
                manifest,
                certificate,
                roster,
                chunks.copyOf(),
            )
        }
    }
}
