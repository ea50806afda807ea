/*
 * Parses and checks a version 4 legacy inventory head against a device certificate, the roster and
 * a trusted legacy point, and keeps the digests and counts the head commits to. verify reads the
 * framed parts in a fixed order and throws IllegalArgumentException on any mismatch. The returned
 * head then checks key and artifact inventories built later, through requireKeys and
 * requireArtifacts, which compare digests in constant time.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeLegacyInventoryHead4 private constructor(
    val scope: NativeRecoveryScope,
    private val encoded: ByteArray,
    private val legacy: ByteArray,
    private val keys: ByteArray,
    val keyCount: Long,
    private val counts: ByteArray,
    val incompleteSurfaces: Long,
    val artifactCount: Long,
    val artifactBytes: Long,
    val artifactPages: Long,
    private val artifacts: ByteArray,
) {
    fun sourceId(): ByteArray =
        NativeWire.hash(scope.context("pearl/legacy-source/head/draft4", encoded))
    fun legacyPublic(): ByteArray = legacy.copyOf()
    fun keyInventoryDigest(): ByteArray = keys.copyOf()
    fun artifactInventoryDigest(): ByteArray = artifacts.copyOf()

    fun requireKeys(state: NativeLegacyInventoryState) =
        require(
            state.scope == scope &&
                state.total == keyCount &&
                MessageDigest.isEqual(state.digest(), keys) &&
                MessageDigest.isEqual(state.encodedCounts(), counts),
        )

    fun requireArtifacts(state: NativeLegacyArtifactInventory) =
        require(
            state.scope == scope &&
                state.total == artifactCount &&
                state.bytes == artifactBytes &&
                state.pages == artifactPages &&
                MessageDigest.isEqual(state.digest(), artifacts),
        )

    companion object {
        // Bits 8 and 9 (value 768); verify demands that both are set in the incomplete mask.
        const val REQUIRED_INCOMPLETE = 3L shl 8

        // Checks an encoded version 4 head against the certificate, roster and trusted legacy point.
        fun verify(
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            trustedLegacyPoint: ByteArray,
            input: ByteArray,
        ): NativeLegacyInventoryHead4 {
            // The roster must list the certificate's device with a byte-identical encoding, in the
            // same scope.
            require(certificate.scope == roster.scope && MessageDigest.isEqual(requireNotNull(roster.device(certificate.device)).encoded(), certificate.encoded()))
            NativeLegacyIdentity.requirePoint(trustedLegacyPoint)
            val parts = NativeLegacyArchiveChunks.parts(input, 19, 2_048)
            var offset = 0
            // The first part is exactly 8 bytes: a fixed constant, then the version 4.
            ByteBuffer.wrap(parts[offset++]).run { require(remaining() == 8 && int == 0x504C4834 && int == 4) }
            val scope = certificate.scope
            require(MessageDigest.isEqual(parts[offset++], scope.realm.toByteArray(Charsets.US_ASCII)))
            require(MessageDigest.isEqual(parts[offset++], scope.account.toByteArray(Charsets.US_ASCII)))
            require(NativeLegacyArchiveChunks.readNumber(parts[offset++]) == scope.epoch)
            require(MessageDigest.isEqual(parts[offset++], certificate.device.toByteArray(Charsets.US_ASCII)))
            require(MessageDigest.isEqual(parts[offset++], certificate.authorityId()))
            require(MessageDigest.isEqual(parts[offset++], certificate.digest()))
            require(MessageDigest.isEqual(parts[offset++], roster.digest()) && NativeLegacyArchiveChunks.readNumber(parts[offset++]) == roster.revision)
            require(MessageDigest.isEqual(parts[offset++], certificate.recoveryDigest()))
            // Part 10 is the legacy point and part 11 the 32-byte key inventory digest; the
            // constructor call at the end reads parts by fixed index, so the read order here must
            // stay in step with it.
            require(MessageDigest.isEqual(parts[offset++], trustedLegacyPoint) && parts[offset++].size == 32)
            val required = NativeLegacyArchiveChunks.readNumber(parts[offset++])
            val countBytes = parts[offset++]
            require(required > 0 && countBytes.size == NativeLegacyKeySurface.entries.size * 8)
            val counts = ByteBuffer.wrap(countBytes)
            var total = 0L
            repeat(NativeLegacyKeySurface.entries.size) { i ->
                val n = counts.long
                // Checking total <= required − n before adding keeps the sum from overflowing; for
                // example, required 5 with counts 1, 2, 2 gives totals 1, 3, 5, and a further 1
                // fails.
                require(n in 0..required && total <= required - n)
                total += n
                require(i != NativeLegacyKeySurface.IDENTITY.ordinal || n == 1L)
                require(i != NativeLegacyKeySurface.BOOK.ordinal && i != NativeLegacyKeySurface.SIGNING_IDENTITY.ordinal || n <= 1L)
            }
            val incomplete = NativeLegacyArchiveChunks.readNumber(parts[offset++])
            // The mask must be below 2^size yet have bits 8 and 9 set, so any head fails unless
            // there are at least ten key surfaces.
            require(total == required &&
                incomplete < 1L shl NativeLegacyKeySurface.entries.size &&
                incomplete and REQUIRED_INCOMPLETE == REQUIRED_INCOMPLETE)
            val count = NativeLegacyArchiveChunks.readNumber(parts[offset++])
            val bytes = NativeLegacyArchiveChunks.readNumber(parts[offset++])
            val pages = NativeLegacyArchiveChunks.readNumber(parts[offset++])
            // For example, count 2, bytes 10, pages 3 passes, while pages 11 fails; an empty
            // artifact set must report zero bytes and zero pages.
            require(parts[offset++].size == 32 &&
                if (count == 0L) bytes == 0L && pages == 0L
                else bytes >= count && pages >= count && pages <= bytes)
            return NativeLegacyInventoryHead4(scope, input.copyOf(), parts[10], parts[11], required, parts[13], incomplete, count, bytes, pages, parts[18])
        }
    }
}
