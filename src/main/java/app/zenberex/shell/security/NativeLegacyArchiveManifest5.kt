/*
 * Builds, parses and checks a version-5 legacy archive manifest that wraps a version-4 manifest
 * with a pin descriptor, a 32-byte source floor and supplement counts. create frames a header and
 * seals an empty payload with AEAD under the master key, using the scope-bound header as
 * associated data. It then runs the framed header, IV and tag through decode, so a created
 * manifest passes the same checks as a parsed one. requireMaster proves a master key by opening
 * that tag, and master derives the key through the base manifest before applying the same check.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

class NativeLegacyArchiveManifest5 private constructor(
    val base: NativeLegacyArchiveManifest4,
    val pin: NativeLegacyArchive5PinDescriptor,
    val supplement: NativeLegacyArchive5SupplementSummary,
    private val source: ByteArray,
    private val bytes: ByteArray,
    private val header: ByteArray,
    private val iv: ByteArray,
    private val tag: ByteArray,
) {
    val scope: NativeRecoveryScope
        get() = base.scope

    fun encoded(): ByteArray = bytes.copyOf()

    /**
     * Hashes the whole framed encoding, so a change to the header, IV or tag changes the digest.
     */
    fun digest(): ByteArray = NativeWire.hash(bytes)

    fun sourceFloor(): ByteArray = source.copyOf()

    /**
     * The base check runs first, so a key the version-4 manifest rejects never reaches the AEAD
     * step; the tag then ties the key to this exact header. The opened payload is wiped even when
     * the size check throws.
     */
    fun requireMaster(master: ByteArray) {
        base.requireMaster(master)
        // The stored tag must open to an empty payload under this master key.
        val payload = NativeLegacyArchiveChunks.aead(
            encrypt = false,
            material = master,
            iv = iv,
            aad = scope.context("pearl/legacy-archive/manifest/draft5", header),
            input = tag,
        )
        try {
            require(payload.isEmpty())
        } finally {
            payload.fill(0)
        }
    }

    /**
     * On success the caller owns the returned key array; on any failure, including from
     * requireMaster, the derived key is zeroed before the error is rethrown.
     */
    fun master(code: NativeRecoveryCode): ByteArray {
        val master = base.master(code)
        try {
            requireMaster(master)
            return master
        } catch (error: Exception) {
            master.fill(0)
            throw error
        }
    }

    companion object {
        /**
         * Used as the size limit for both the outer three-part frame and the nine-part header.
         */
        const val MAX_BYTES = 8 * 1024

        // "PLC5" header magic.
        private const val MAGIC = 0x504C4335

        fun create(
            base: NativeLegacyArchiveManifest4,
            master: ByteArray,
            pin: NativeLegacyArchive5PinArtifact,
            sourceFloor: ByteArray,
            supplement: NativeLegacyArchive5SupplementSummary,
        ): NativeLegacyArchiveManifest5 {
            // The pin is checked again after sealing, so a pin that stops being active during the
            // build is rejected.
            pin.requireActive()
            base.requireMaster(master)
            require(sourceFloor.size == 32)
            val descriptor = pin.descriptor()
            // The descriptor must match the base scope's account, epoch and realm, and its public
            // point must equal the base legacy public key.
            require(descriptor.scope.account == base.scope.account)
            require(descriptor.scope.epoch == base.scope.epoch)
            require(descriptor.scope.realm == base.scope.realm)
            require(MessageDigest.isEqual(descriptor.publicPoint(), base.keys.legacyPublic()))
            // A fresh random IV is used on each call, so two manifests built from the same inputs
            // differ in bytes and digest.
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            // decode reads these nine fields by index 0 to 8, so their order here and there must
            // stay in step; the first field holds three big-endian ints.
            val header = NativeWire.frame(
                listOf(
                    ByteBuffer.allocate(12).putInt(MAGIC).putInt(5).putInt(1).array(),
                    base.encoded(),
                    descriptor.encoded(),
                    sourceFloor,
                    NativeLegacyArchiveChunks.number(supplement.count),
                    NativeLegacyArchiveChunks.number(supplement.bytes),
                    NativeLegacyArchiveChunks.number(supplement.pages),
                    supplement.inventoryDigest(),
                    NativeLegacyArchiveChunks.number(supplement.incomplete),
                ),
            )
            // Sealing empty input leaves only the authentication tag, which decode requires to be
            // 16 bytes; the context label must match requireMaster or the tag will not open.
            val sealed = NativeLegacyArchiveChunks.aead(
                encrypt = true,
                material = master,
                iv = iv,
                aad = base.scope.context("pearl/legacy-archive/manifest/draft5", header),
                input = ByteArray(0),
            )
            val manifest = decode(NativeWire.frame(listOf(header, iv, sealed)))
            pin.requireActive()
            return manifest
        }

        fun decode(input: ByteArray): NativeLegacyArchiveManifest5 {
            // The outer frame is header, IV and tag, in that order.
            val parts = NativeLegacyArchiveChunks.parts(input, 3, MAX_BYTES)
            val header = NativeLegacyArchiveChunks.parts(parts[0], 9, MAX_BYTES)
            val magic = ByteBuffer.wrap(header[0])
            // The length check comes first, so the three int reads never run past the 12-byte
            // field.
            require(
                magic.remaining() == 12 &&
                    magic.int == MAGIC &&
                    magic.int == 5 &&
                    magic.int == 1,
            )
            require(parts[1].size == 12)
            require(parts[2].size == 16)
            require(header[3].size == 32)
            val base = NativeLegacyArchiveManifest4.decode(header[1])
            // Both bits of the 768 mask must be set in the base manifest's incompleteSurfaces.
            require((base.keys.incompleteSurfaces and 768L) == 768L)
            val pin = NativeLegacyArchive5PinDescriptor.decode(header[2], base.scope)
            require(MessageDigest.isEqual(pin.publicPoint(), base.keys.legacyPublic()))
            val supplement = NativeLegacyArchive5SupplementSummary(
                NativeLegacyArchiveChunks.readNumber(header[4]),
                NativeLegacyArchiveChunks.readNumber(header[5]),
                NativeLegacyArchiveChunks.readNumber(header[6]),
                header[7],
                NativeLegacyArchiveChunks.readNumber(header[8]),
            )
            // Every stored array is copied from the input, so later changes to the caller's buffer
            // do not reach the manifest.
            return NativeLegacyArchiveManifest5(
                base = base,
                pin = pin,
                supplement = supplement,
                source = header[3].copyOf(),
                bytes = input.copyOf(),
                header = parts[0].copyOf(),
                iv = parts[1].copyOf(),
                tag = parts[2].copyOf(),
            )
        }
    }
}
