/*
 * Builds the byte context that a legacy archive draft-5 attestation is bound to. It first checks
 * that the certificate, roster and manifest share one scope and one device, and that the
 * certificate's authority and recovery digests match the manifest keys. The roster's entry for the
 * device must encode exactly like the certificate. A fixed, ordered list of device, roster, key,
 * artifact, pin and supplement values is then framed under a domain label, so the context changes
 * if any field, or the order, changes.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

object NativeLegacyArchive5Attestation {
    fun context(
        manifest: NativeLegacyArchiveManifest5,
        certificate: NativeDeviceCertificate,
        roster: NativeDeviceRoster,
        keyPages: ByteArray,
        artifactPages: ByteArray,
        supplementPages: ByteArray,
    ): ByteArray {
        val base = manifest.base
        val keys = base.keys
        // Each of the three page digests must be exactly 32 bytes. A mismatch in any check throws
        // IllegalArgumentException instead of producing a context.
        require(
            listOf(keyPages, artifactPages, supplementPages).all { it.size == 32 } &&
            certificate.scope == manifest.scope &&
            roster.scope == manifest.scope &&
            manifest.pin.scope.device == certificate.device &&
            MessageDigest.isEqual(certificate.authorityId(), keys.authorityId()) &&
            MessageDigest.isEqual(certificate.recoveryDigest(), keys.capsuleDigest())
        )
        // Fails if the roster has no entry for the device. Comparing the full encodings also
        // rejects a certificate that differs from the roster's current one.
        val current = requireNotNull(roster.device(certificate.device))
        require(MessageDigest.isEqual(current.encoded(), certificate.encoded()))
        val supplement = manifest.supplement
        // Counts pass through NativeLegacyArchiveChunks.number, and the three page digests go in
        // unchanged.
        return manifest.scope.context(
            "pearl/legacy-archive/attestation/draft5",
            NativeWire.frame(
                listOf(
                    certificate.device.toByteArray(Charsets.US_ASCII),
                    certificate.authorityId(),
                    certificate.digest(),
                    roster.digest(),
                    NativeLegacyArchiveChunks.number(roster.revision),
                    keys.capsuleDigest(),
                    manifest.digest(),
                    base.digest(),
                    keys.inventoryDigest(),
                    base.artifactInventoryDigest(),
                    NativeLegacyArchiveChunks.number(keys.total),
                    NativeLegacyArchiveChunks.number(keys.chunkCount),
                    NativeLegacyArchiveChunks.number(base.artifactCount),
                    NativeLegacyArchiveChunks.number(base.artifactBytes),
                    NativeLegacyArchiveChunks.number(base.artifactPages),
                    keys.encodedCounts(),
                    NativeLegacyArchiveChunks.number(keys.incompleteSurfaces),
                    keyPages,
                    artifactPages,
                    manifest.pin.digest(),
                    manifest.pin.enrollmentDigest(),
                    manifest.pin.stageDigest(),
                    manifest.sourceFloor(),
                    NativeLegacyArchiveChunks.number(supplement.count),
                    NativeLegacyArchiveChunks.number(supplement.bytes),
                    NativeLegacyArchiveChunks.number(supplement.pages),
                    supplement.inventoryDigest(),
                    NativeLegacyArchiveChunks.number(supplement.incomplete),
                    supplementPages,
                )
            ),
        )
    }
}
