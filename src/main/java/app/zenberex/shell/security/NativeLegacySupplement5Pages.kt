/*
 * Encrypts and decrypts one fixed-size page of a legacy supplement at a time, each page holding at
 * most 61440 bytes. seal frames a seven-field header: manifest digest, descriptor encoding,
 * ordinal, page, page count, byte offset and a random 12-byte nonce. It encrypts the page under a
 * per-page key, passing the header as associated data, and returns a two-part frame of header and
 * ciphertext. open parses that frame and checks every header field against the caller's
 * expectations before deriving the same key and decrypting. Both paths derive the key through
 * protectedKey and zero it once the cipher call ends.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

object NativeLegacySupplement5Pages {

    fun seal(
        manifest: NativeLegacyArchiveManifest5,
        master: ByteArray,
        descriptor: NativeLegacySupplement5Descriptor,
        ordinal: Long,
        page: Long,
        original: ByteArray,
    ): ByteArray {
        // Offset and expected size come from the page index: for a 130000-byte descriptor, page 2
        // starts at 122880 and must hold min(7120, 61440) = 7120 bytes, while pages 0 and 1 must
        // be full.
        val offset = page * 61440L
        require(
            original.size.toLong() == minOf(
                descriptor.length - offset,
                61440L,
            ),
        )
        // A fresh nonce per seal is carried in the header so open can recover it from field 6.
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        // The order of these fields is the contract open relies on when it reads fields[0] to
        // fields[6] by index.
        val header = NativeWire.frame(
            listOf(
                manifest.digest(),
                descriptor.encoded(),
                NativeLegacyArchiveChunks.number(ordinal),
                NativeLegacyArchiveChunks.number(page),
                NativeLegacyArchiveChunks.number(descriptor.pages),
                NativeLegacyArchiveChunks.number(offset),
                nonce,
            ),
        )
        val protectedKey = protectedKey(
            manifest,
            master,
            descriptor,
            ordinal,
            page,
        )
        try {
            // The whole framed header is bound as associated data, so altering any header byte
            // makes decryption fail even where open's field checks would pass.
            val encrypted = NativeLegacyArchiveChunks.aead(
                encrypt = true,
                material = protectedKey,
                iv = nonce,
                aad = manifest.scope.context(PAGE_CONTEXT, header),
                input = original,
            )
            // The 65536 cap matches the limit open passes when splitting the outer frame, so any
            // sealed page stays openable.
            return NativeWire.frame(listOf(header, encrypted)).also {
                require(
                    it.size <= 65536,
                )
            }
        } finally {
            // Zeroing in finally clears the derived key even when the cipher call throws.
            protectedKey.fill(0)
        }
    }

    fun open(
        manifest: NativeLegacyArchiveManifest5,
        master: ByteArray,
        expected: NativeLegacySupplement5Descriptor,
        ordinal: Long,
        page: Long,
        encrypted: ByteArray,
    ): ByteArray {
        // The outer frame must split into exactly the header and the ciphertext.
        val outer = NativeLegacyArchiveChunks.parts(
            input = encrypted,
            count = 2,
            limit = 65536,
        )
        val fields = NativeLegacyArchiveChunks.parts(
            input = outer[0],
            count = 7,
            limit = 4096,
        )
        // The descriptor is taken from the header but must encode identically to the caller's
        // expected one, so the decoded copy is used only after that match.
        val descriptor = NativeLegacySupplement5Descriptor.decode(fields[1])
        // Each header field is checked against the caller's inputs, and the stored offset must
        // equal the recomputed page * 61440. Digest and descriptor equality use
        // MessageDigest.isEqual.
        require(
            MessageDigest.isEqual(fields[0], manifest.digest()) &&
                MessageDigest.isEqual(descriptor.encoded(), expected.encoded()) &&
                NativeLegacyArchiveChunks.readNumber(fields[2]) == ordinal &&
                NativeLegacyArchiveChunks.readNumber(fields[3]) == page &&
                NativeLegacyArchiveChunks.readNumber(fields[4]) == descriptor.pages &&
                NativeLegacyArchiveChunks.readNumber(fields[5]) ==
                page * 61440L &&
                fields[6].size == 12,
        )
        // Key derivation happens only after the header checks, with the same inputs seal used.
        val protectedKey = protectedKey(
            manifest,
            master,
            descriptor,
            ordinal,
            page,
        )
        val plain = try {
            NativeLegacyArchiveChunks.aead(
                encrypt = false,
                material = protectedKey,
                iv = fields[6],
                aad = manifest.scope.context(PAGE_CONTEXT, outer[0]),
                input = outer[1],
            )
        } finally {
            protectedKey.fill(0)
        }
        // The plaintext length is verified after decryption. On a mismatch the buffer is zeroed
        // before the exception propagates, so no partial page is left behind.
        return try {
            require(
                plain.size.toLong() ==
                    minOf(
                        descriptor.length - page *
                            61440L,
                        61440L,
                    ),
            )
            plain
        } catch (exception: Exception) {
            plain.fill(0)
            throw exception
        }
    }

    /**
     * The key derivation requires a 32-byte master, an ordinal below the manifest's supplement
     * count and a page below the descriptor's page count. Binding the descriptor digest, both
     * indices and the page count gives each page of each supplement a distinct key.
     */
    private fun protectedKey(
        manifest: NativeLegacyArchiveManifest5,
        key: ByteArray,
        descriptor: NativeLegacySupplement5Descriptor,
        protectedIndex: Long,
        pageIndex: Long,
    ): ByteArray {
        require(
            key.size == 32 &&
                protectedIndex in 0 until manifest.supplement.count &&
                pageIndex in 0 until descriptor.pages,
        )
        return NativeStorageKey.derive(
            key,
            manifest.digest(),
            NativeWire.frame(
                listOf(
                    "pearl/legacy-supplements/page-key/draft5".toByteArray(Charsets.US_ASCII),
                    descriptor.digest(),
                    NativeLegacyArchiveChunks.number(protectedIndex),
                    NativeLegacyArchiveChunks.number(pageIndex),
                    NativeLegacyArchiveChunks.number(descriptor.pages),
                ),
            ),
        )
    }

    private const val PAGE_CONTEXT = "pearl/legacy-supplements/page/draft5"
}
