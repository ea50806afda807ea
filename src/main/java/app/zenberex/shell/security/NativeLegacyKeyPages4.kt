/*
 * Seals and opens encrypted key pages, each carrying up to 64 legacy key descriptors in a
 * plaintext header plus their secret materials under authenticated encryption. seal builds the
 * header, frames the materials and encrypts them with a per-page key from key; the header is
 * folded into the associated context, so changing any header field makes decryption fail.
 * descriptors parses and checks the header alone without a key, and open calls it before
 * decrypting and checking each material against its descriptor. Key, plaintext and material
 * buffers are zeroed once done, except materials handed back by open.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

object NativeLegacyKeyPages4 {
    /**
     * Binds the page key to the manifest digest, the page index and the chunk count, so a page
     * cannot be decrypted under another index or manifest; the master must be exactly 32 bytes.
     */
    private fun key(manifest: NativeLegacyArchiveManifest4, master: ByteArray, index: Long): ByteArray {
        require(master.size == 32 && index in 0 until manifest.keys.chunkCount)
        return NativeStorageKey.derive(
            master,
            manifest.digest(),
            NativeWire.frame(
                listOf(
                    "pearl/legacy-archive/key-page-key/draft4".toByteArray(Charsets.US_ASCII),
                    NativeLegacyArchiveChunks.number(index),
                    NativeLegacyArchiveChunks.number(manifest.keys.chunkCount),
                ),
            ),
        )
    }

    fun seal(
        manifest: NativeLegacyArchiveManifest4,
        master: ByteArray,
        index: Long,
        descriptors: List<NativeLegacyKeyDescriptor>,
        source: NativeLegacyArchive4Source,
    ): ByteArray {
        require(index in 0 until manifest.keys.chunkCount)
        // Each page holds 64 descriptors and the last holds the remainder: with total 130, pages 0
        // and 1 expect 64 and page 2 expects 130 - 128 = 2.
        val expected = minOf(64L, manifest.keys.total - index * 64L)
        require(descriptors.size.toLong() == expected)
        // Strictly ascending order also rules out duplicates; descriptors checks the same order
        // when reading.
        require(descriptors.zipWithNext().all { (a, b) -> a < b })
        val key = key(manifest, master, index)
        val materials = mutableListOf<ByteArray>()
        var plaintext: ByteArray? = null
        try {
            descriptors.forEach {
                source.requireCurrent()
                // The source is rechecked before each open, and the material is recorded before
                // requireMaterial so the finally block zeroes it even when that check throws.
                val material = source.open(it).also(materials::add)
                it.requireMaterial(material)
                // Identity material must belong to the manifest's legacy public key.
                if (it.surface == NativeLegacyKeySurface.IDENTITY) {
                    val recorded = it.publicPoint()
                    require(
                        java.security.MessageDigest.isEqual(
                            recorded,
                            manifest.keys.legacyPublic(),
                        ),
                    )
                }
            }
            // A fresh random 12-byte nonce for every seal, stored in the header so open can read
            // it back.
            val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
            // Field order must match the seven header parts that descriptors parses: magic with
            // version 4, manifest digest, index, chunk count, descriptor count, nonce and encoded
            // descriptors.
            val header = NativeWire.frame(
                listOf(
                    ByteBuffer.allocate(8).putInt(0x504C4B34).putInt(4).array(),
                    manifest.digest(),
                    NativeLegacyArchiveChunks.number(index),
                    NativeLegacyArchiveChunks.number(manifest.keys.chunkCount),
                    NativeLegacyArchiveChunks.number(descriptors.size.toLong()),
                    nonce,
                    NativeWire.frame(descriptors.map { it.encoded() }),
                ),
            )
            plaintext = NativeWire.frame(materials)
            // The sealed page is the header plus the ciphertext, and anything over 65,536 bytes is
            // rejected, matching the 64 KiB limit open uses when splitting it.
            return NativeWire.frame(
                listOf(
                    header,
                    NativeLegacyArchiveChunks.aead(
                        true,
                        key,
                        nonce,
                        manifest.scope.context(
                            "pearl/legacy-archive/key-page/draft4",
                            header,
                        ),
                        plaintext,
                    ),
                ),
            ).also { require(it.size <= 65_536) }
        } finally {
            // Runs on success and failure alike, so the derived key, framed plaintext and every
            // opened material are zeroed before returning or throwing.
            key.fill(0)
            plaintext?.fill(0)
            materials.forEach { it.fill(0) }
        }
    }

    /**
     * Validates a page header without any key and returns its descriptors; every field must agree
     * with the manifest and the requested index.
     */
    fun descriptors(
        manifest: NativeLegacyArchiveManifest4,
        index: Long,
        page: ByteArray,
    ): List<NativeLegacyKeyDescriptor> {
        val outer = NativeLegacyArchiveChunks.parts(page, 2, 64 * 1024)
        val header = NativeLegacyArchiveChunks.parts(outer[0], 7, 64 * 1024)
        val raw = ByteBuffer.wrap(header[0])
        require(
            raw.remaining() == 8 &&
                raw.int == 0x504C4B34 &&
                raw.int == 4,
        )
        require(
            index in 0 until manifest.keys.chunkCount &&
                MessageDigest.isEqual(header[1], manifest.digest()) &&
                NativeLegacyArchiveChunks.readNumber(header[2]) == index &&
                NativeLegacyArchiveChunks.readNumber(header[3]) == manifest.keys.chunkCount &&
                header[5].size == 12,
        )
            val count = NativeLegacyArchiveChunks.readNumber(header[4])
            require(count == minOf(64L, manifest.keys.total - index * 64L))
        return NativeLegacyArchiveChunks.parts(header[6], count.toInt(), 32 * 1024)
            .map(NativeLegacyKeyDescriptor.Companion::decode)
            .also { require(it.zipWithNext().all { (a, b) -> a < b }) }
    }

    fun open(
        manifest: NativeLegacyArchiveManifest4,
        master: ByteArray,
        index: Long,
        page: ByteArray,
    ): NativeLegacyOpenedChunk {
        // Called first so a malformed or mismatched header fails before any key is derived; the
        // page is split again here because descriptors returns only the list.
        val descriptors = descriptors(manifest, index, page)
        val outer = NativeLegacyArchiveChunks.parts(page, 2, 64 * 1024)
        val header = NativeLegacyArchiveChunks.parts(outer[0], 7, 64 * 1024)
        val key = key(manifest, master, index)
        val plaintext = try {
            NativeLegacyArchiveChunks.aead(
                false,
                key,
                header[5],
                manifest.scope.context(
                    "pearl/legacy-archive/key-page/draft4",
                    outer[0],
                ),
                outer[1],
            )
        } finally {
            key.fill(0)
        }
        var materials: List<ByteArray>? = null
        try {
            // On success these materials pass to the returned chunk without being zeroed; on any
            // failure they are wiped and the error is rethrown.
            materials = NativeLegacyArchiveChunks.parts(plaintext, descriptors.size, 64 * 1024)
            materials.zip(descriptors).forEach { (material, descriptor) ->
                descriptor.requireMaterial(material)
                // Identity material must belong to the manifest's legacy public key.
                if (descriptor.surface == NativeLegacyKeySurface.IDENTITY) {
                    require(
                        MessageDigest.isEqual(
                            descriptor.publicPoint(),
                            manifest.keys.legacyPublic(),
                        ),
                    )
                }
            }
            return NativeLegacyOpenedChunk(descriptors, materials)
        } catch (error: Exception) {
            materials?.forEach { it.fill(0) }
            throw error
        } finally {
            plaintext.fill(0)
        }
    }
}
