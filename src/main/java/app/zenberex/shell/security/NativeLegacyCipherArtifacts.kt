/*
 * Seals and opens fixed-size pages of a legacy artifact. Each page has its own key, derived from
 * master, the manifest digest, the artifact digest, the page index and the page count. seal frames
 * a header holding the manifest digest, the encoded artifact, ordinal, page, page count, byte
 * offset and a fresh nonce. The whole header is passed as associated data to the AEAD, so changing
 * any header field makes opening fail. open parses that frame and compares every header field with
 * the caller's expectations before it decrypts. Derived keys are wiped in finally blocks.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

/** Per-page sealing and opening of legacy artifacts. */
object NativeLegacyCipherArtifacts {
    /**
     * Plaintext bytes per page; only the final page may be shorter. For an artifact of length
     * 100_000, page 1 starts at offset 61_440 and holds min(61_440, 38_560) = 38_560 bytes.
     */
    const val PAGE_BYTES = 61_440L

    private fun pageKey(
        manifest: NativeLegacyArchiveManifest4,
        master: ByteArray,
        artifact: NativeLegacyArtifactDescriptor,
        page: Long,
    ): ByteArray {
        // The page must be below the artifact's own page count.
        require(master.size == 32 && page in 0..<artifact.pages)
        return NativeStorageKey.derive(
            master,
            manifest.digest(),
            NativeWire.frame(
                listOf(
                    "pearl/legacy-artifacts/page-key/draft4".toByteArray(Charsets.US_ASCII),
                    artifact.digest(),
                    NativeLegacyArchiveChunks.number(page),
                    NativeLegacyArchiveChunks.number(artifact.pages),
                ),
            ),
        )
    }

    /** Seal one page, binding it to the manifest, artifact, ordinal, page, page count and offset. */
    fun seal(
        manifest: NativeLegacyArchiveManifest4,
        master: ByteArray,
        artifact: NativeLegacyArtifactDescriptor,
        ordinal: Long,
        page: Long,
        original: ByteArray,
    ): ByteArray {
        require(ordinal in 0..<manifest.artifactCount && page in 0..<artifact.pages)
        val offset = page * PAGE_BYTES
        require(original.size.toLong() == minOf(PAGE_BYTES, artifact.length - offset))
        // Because the nonce is random, resealing the same page gives different output. The nonce
        // travels in the header so open can reuse it.
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val ownedHeader =
            NativeWire.frame(
                listOf(
                    manifest.digest(),
                    artifact.encoded(),
                    NativeLegacyArchiveChunks.number(ordinal),
                    NativeLegacyArchiveChunks.number(page),
                    NativeLegacyArchiveChunks.number(artifact.pages),
                    NativeLegacyArchiveChunks.number(offset),
                    nonce,
                ),
            )
        // The key is derived only after the header exists, so the finally block below covers its
        // whole lifetime.
        val key = pageKey(manifest, master, artifact, page)
        try {
            // The 65_536-byte cap matches the outer limit that open passes to parts.
            return NativeWire.frame(
                listOf(
                    ownedHeader,
                    NativeLegacyArchiveChunks.aead(
                        true,
                        key,
                        nonce,
                        manifest.scope.context("pearl/legacy-artifacts/page/draft4", ownedHeader),
                        original,
                    ),
                )
            )
                .also { require(it.size <= 65_536) }
        } finally {
            key.fill(0)
        }
    }

    fun open(
        manifest: NativeLegacyArchiveManifest4,
        master: ByteArray,
        expected: NativeLegacyArtifactDescriptor,
        ordinal: Long,
        page: Long,
        bytes: ByteArray,
    ): ByteArray {
        // The outer frame has exactly two parts: the header and the ciphertext. The header must
        // have seven parts within 2_048 bytes.
        val outer = NativeLegacyArchiveChunks.parts(bytes, 2, 65_536)
        val header = NativeLegacyArchiveChunks.parts(outer[0], 7, 2_048)
        val actual = NativeLegacyArtifactDescriptor.decode(header[1])
        // The offset field must equal page times PAGE_BYTES; for page 2 that is 122_880. The nonce
        // must be 12 bytes, the size seal writes.
        require(
            MessageDigest.isEqual(header[0], manifest.digest()) &&
                MessageDigest.isEqual(actual.encoded(), expected.encoded()) &&
                ordinal in 0..<manifest.artifactCount &&
                NativeLegacyArchiveChunks.readNumber(header[2]) == ordinal &&
                page in 0..<actual.pages &&
                NativeLegacyArchiveChunks.readNumber(header[3]) == page &&
                NativeLegacyArchiveChunks.readNumber(header[4]) == actual.pages &&
                NativeLegacyArchiveChunks.readNumber(header[5]) == page * PAGE_BYTES &&
                header[6].size == 12
        )
        // actual is used here, but its encoding already matched expected above.
        val key = pageKey(manifest, master, actual, page)
        val opened =
            try {
                NativeLegacyArchiveChunks.aead(
                    false,
                    key,
                    header[6],
                    manifest.scope.context("pearl/legacy-artifacts/page/draft4", outer[0]),
                    outer[1],
                )
            } finally {
                key.fill(0)
            }
        try {
            // The plaintext length must match the page's expected size. On a mismatch the
            // plaintext is wiped before the error propagates.
            require(opened.size.toLong() == minOf(PAGE_BYTES, actual.length - page * PAGE_BYTES))
            return opened
        } catch (error: Exception) {
            opened.fill(0)
            throw error
        }
    }
}
