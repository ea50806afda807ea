/*
 * Validates and holds a pending legacy archive completion record bound to one vault's certificate
 * and roster. decode splits the framed record and checks its header, manifest, certificate,
 * roster, digest pair and completion JSON against the vault, then verifies the recovery signature
 * before it builds an instance. create frames a receipt, an inventory head and a completion into
 * the same layout and passes the result through decode, so both paths apply the same checks.
 * requireCurrent later rechecks an instance against a vault and a fresh source head.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeLegacyArchive4Pending private constructor(
    val manifest: NativeLegacyArchiveManifest4,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val source: ByteArray,
    private val completion: ByteArray,
    private val record: ByteArray,
) {
    /**
     * The scope is rebuilt on each read from the manifest scope and the certificate's device, with
     * the role fixed to "account-authority", so it equals the scope that requireCurrent expects of
     * the vault.
     */
    val scope: NativeVaultScope
        get() = NativeVaultScope(
            manifest.scope.account,
            certificate.device,
            "account-authority",
            manifest.scope.epoch,
            manifest.scope.realm,
        )

    /**
     * Hashes the whole stored record, so a change to any framed part changes the digest.
     */
    fun digest(): ByteArray = NativeWire.hash(record)
    fun sourceId(): ByteArray = source.copyOf()
    internal fun encoded(): ByteArray = record.copyOf()
    internal fun originalBody(): ByteArray = completion.copyOf()
    /**
     * Re-parses the stored completion JSON on every call instead of caching the decoded signature.
     */
    internal fun signature(): ByteArray = NativeWire.bytes(NativeFlatJson.decode(completion, COMPLETE_FIELDS)["signature"] as String, 8, 9 * 16)
    /**
     * Rejects the record unless the vault is active and has the same scope and byte-identical
     * certificate and roster, the source head verifies under the manifest's legacy key, its source
     * id equals the stored one, and its counts and digests agree with the manifest.
     */
    fun requireCurrent(vault: NativeLegacyMigrationVault, sourceHead: ByteArray) {
        vault.requireActive()
        require(vault.scope == scope && MessageDigest.isEqual(vault.certificate.encoded(), certificate.encoded()) && MessageDigest.isEqual(vault.roster.encoded(), roster.encoded()))
        val head = NativeLegacyInventoryHead4.verify(vault.certificate, vault.roster, manifest.keys.legacyPublic(), sourceHead)
        require(MessageDigest.isEqual(head.sourceId(), source))
        requireHeadManifest(head, sourceHead, manifest)
    }

    companion object {
        private val COMPLETE_FIELDS = setOf(
            "account",
            "device",
            "manifestDigest",
            "keyPagesDigest",
            "artifactPagesDigest",
            "signature",
        )

        internal fun requireHeadManifest(head: NativeLegacyInventoryHead4, bytes: ByteArray, manifest: NativeLegacyArchiveManifest4) {
            // The fourteenth framed part of the raw head bytes is compared byte for byte with the
            // manifest's encoded counts.
            val source = NativeLegacyArchiveChunks.parts(bytes, 19, 2048)
            require(
                head.scope == manifest.scope &&
                    head.keyCount == manifest.keys.total &&
                    head.incompleteSurfaces == manifest.keys.incompleteSurfaces &&
                    head.artifactCount == manifest.artifactCount &&
                    head.artifactBytes == manifest.artifactBytes &&
                    head.artifactPages == manifest.artifactPages &&
                    MessageDigest.isEqual(head.keyInventoryDigest(), manifest.keys.inventoryDigest()) &&
                    MessageDigest.isEqual(source[13], manifest.keys.encodedCounts()) &&
                    MessageDigest.isEqual(head.artifactInventoryDigest(), manifest.artifactInventoryDigest()),
            )
        }

        internal fun decode(input: ByteArray, vault: NativeLegacyMigrationVault): NativeLegacyArchive4Pending {
            // The vault is checked here and again before the instance is built, so a vault that
            // closes during signature verification gets no pending record.
            vault.requireActive()
            // The seven parts are the version, manifest, certificate, roster, source id, digest
            // pair and completion JSON, in the order that create frames them.
            val parts = NativeLegacyArchiveChunks.parts(input, 7, 9 * 8192)
            // Each int read advances the buffer, so the size check plus two reads require exactly
            // the magic and then the revision.
            val version = ByteBuffer.wrap(parts[0])
            // Record header: magic followed by format revision 4.
            require(version.remaining() == 8 && version.int == 1347178548 && version.int == 4)
            val manifest = NativeLegacyArchiveManifest4.decode(parts[1])
            require(manifest.scope == vault.certificate.scope)
            require(
                MessageDigest.isEqual(parts[2], vault.certificate.encoded()) &&
                    MessageDigest.isEqual(parts[3], vault.roster.encoded()) &&
                    parts[4].size == 32,
            )
            // This nested frame must hold exactly two 32-byte hashes: the key pages digest, then
            // the artifact pages digest.
            val digests = NativeLegacyArchiveChunks.parts(parts[5], 2, 2 * 32 + 8)
            digests.forEach { require(it.size == 32) }
            val fields = NativeFlatJson.decode(parts[6], COMPLETE_FIELDS)
            // Tying every JSON field to the manifest, the vault device and the framed digests
            // stops a completion from being paired with a different manifest or digest pair.
            require(
                fields["account"] == manifest.scope.account &&
                    fields["device"] == vault.certificate.device &&
                    fields["manifestDigest"] == NativeWire.hex(manifest.digest()) &&
                    fields["keyPagesDigest"] == NativeWire.hex(digests[0]) &&
                    fields["artifactPagesDigest"] == NativeWire.hex(digests[1]),
            )
            val signature = NativeWire.bytes(fields["signature"] as String, 8, 9 * 16)
            try {
                // The returned proof is discarded, so acceptance rests on verifyRecovery throwing
                // when a check fails.
                NativeLegacyArchive4Receipt.verifyRecovery(
                    manifest,
                    vault.certificate,
                    vault.roster,
                    digests[0],
                    digests[1],
                    signature,
                )
            } finally {
                // The decoded signature is zeroed whether verification succeeds or throws.
                signature.fill(0)
            }
            vault.requireActive()
            return NativeLegacyArchive4Pending(
                manifest,
                vault.certificate,
                vault.roster,
                parts[4],
                parts[6],
                input.copyOf(),
            )
        }

        internal fun create(
            receipt: NativeLegacyArchive4Receipt,
            head: NativeLegacyInventoryHead4,
            completion: ByteArray,
            vault: NativeLegacyMigrationVault,
        ): NativeLegacyArchive4Pending {
            // Builds the record in the exact layout that decode parses, with the same magic and
            // revision 4 header.
            val record = NativeWire.frame(
                listOf(
                    ByteBuffer.allocate(8)
                        .putInt(1347178548)
                        .putInt(4)
                        .array(),
                    receipt.manifest.encoded(),
                    receipt.certificate.encoded(),
                    receipt.roster.encoded(),
                    head.sourceId(),
                    NativeWire.frame(listOf(receipt.keyPagesDigest(), receipt.artifactPagesDigest())),
                    completion,
                ),
            )
            try {
                // Sending the fresh record through decode means create can only return what decode
                // would also accept.
                return decode(record, vault)
            } finally {
                record.fill(0)
            }
        }
    }
}
