/*
 * Packs recovery key material into encrypted chunk records and unpacks them again, with at most 64
 * descriptors per chunk. seal gets each descriptor's material through the caller's open callback
 * and checks it. It then frames the materials and encrypts them with AES-GCM under a per-chunk key
 * taken from the master key, the manifest digest, the chunk index and the chunk count. The
 * cleartext header is bound as associated data, so descriptors can read it without a key, while
 * open decrypts the record and checks the materials again. parts is the length-prefixed parser
 * used on every read path.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object NativeLegacyArchiveChunks {
    /**
     * Chunk i holds min(64, total - 64*i) descriptors; for example, a total of 130 gives chunks of
     * 64, 64 and 2.
     */
    const val PER_CHUNK = 64L
    const val MAX_CHUNK_BYTES = 65_536

    // Header tag of a sealed chunk record.
    private const val CHUNK_MAGIC = 1347177267

    /**
     * Writes the value as 8 big-endian bytes and accepts only 0 up to 2^53-1, so negative values
     * are rejected.
     */
    fun number(value: Long): ByteArray {
        require(value in 0..((1L shl 53) - 1L))
        return ByteBuffer.allocate(8).putLong(value).array()
    }

    /**
     * The inverse of number: it rejects any length other than 8 and any value with bits above bit
     * 52 set.
     */
    fun readNumber(bytes: ByteArray): Long {
        require(bytes.size == 8)
        val value = ByteBuffer.wrap(bytes).long
        require(value in 0..((1L shl 53) - 1L))
        return value
    }

    /**
     * Reads exactly count entries, each with a 4-byte big-endian length prefix, and requires that
     * no bytes are left over. For example, 00000002 AABB 00000000 with count 2 gives [AABB,
     * empty]. Every part is a fresh copy, not a view of the input.
     */
    fun parts(input: ByteArray, count: Int, limit: Int): List<ByteArray> {
        require(input.size <= limit && count in 1..64)
        val buffer = ByteBuffer.wrap(input)
        val result = ArrayList<ByteArray>()
        return try {
            repeat(count) {
                require(buffer.remaining() >= 4)
                val size = buffer.int
                require(size >= 0 && size <= buffer.remaining())
                result += ByteArray(size).also(buffer::get)
            }
            require(!buffer.hasRemaining())
            result
        } catch (throwable: Exception) {
            // The parts may hold key material, so copies made before the failure are zeroed.
            for (part in result) part.fill(0)
            throw throwable
        }
    }

    /**
     * requireCurrent is checked before, between and after the descriptors, so the scan aborts if
     * the source stops being current partway through. An empty inventory is rejected.
     */
    fun scan(source: NativeLegacyChunkSource): NativeLegacyInventoryState {
        source.requireCurrent()
        val state = NativeLegacyInventoryState(source.scope)
        for (descriptor in source.descriptors()) {
            source.requireCurrent()
            state.add(descriptor)
        }
        source.requireCurrent()
        require(state.total > 0L)
        return state
    }

    /**
     * The key is tied to the index and the chunk count, so a record moved to another slot or count
     * is decrypted under a different key and fails GCM authentication. The caller zeroes the
     * result.
     */
    private fun chunkKey(
        manifest: NativeLegacyChunkManifest,
        master: ByteArray,
        index: Long,
    ): ByteArray {
        require(master.size == 32 && index in 0 until manifest.chunkCount)
        val scopeDigest = manifest.digest()
        return NativeStorageKey.derive(
            master,
            scopeDigest,
            NativeWire.frame(
                listOf(
                    "pearl/legacy-archive/chunk-key/draft3".toByteArray(Charsets.US_ASCII),
                    number(index),
                    number(manifest.chunkCount),
                ),
            ),
        )
    }

    /**
     * AES-GCM with a 128-bit tag. When decrypting, the last 16 bytes of input are the tag, and a
     * mismatch throws. Encrypting empty input returns just the 16-byte tag. Any exception from
     * destroy is ignored, so the cipher's own result or error is kept.
     */
    internal fun aead(
        encrypt: Boolean,
        material: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        input: ByteArray,
    ): ByteArray {
        require(material.size == 32 && iv.size == 12)
        val key = SecretKeySpec(material, "AES")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, iv),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(input)
        } finally {
            try { key.destroy() } catch (_: Exception) {}
        }
    }

    fun seal(
        manifest: NativeLegacyChunkManifest,
        master: ByteArray,
        index: Long,
        descriptors: List<NativeLegacyKeyDescriptor>,
        open: (NativeLegacyKeyDescriptor) -> ByteArray,
    ): ByteArray {
        // Worked before the index check: with total 130 and index 2 this gives 2. For an index
        // past the end the value is negative and the require fails.
        val expected = minOf(PER_CHUNK, manifest.total - index * PER_CHUNK).toInt()
        require(index in 0 until manifest.chunkCount && descriptors.size == expected)
        // Descriptors must be strictly ascending, which rejects duplicates; descriptors() checks
        // the same order on read.
        for ((left, right) in descriptors.zipWithNext()) require(left < right)
        val openedKeyLists = ArrayList<ByteArray>()
        var openedPayload: ByteArray? = null
        val key = chunkKey(manifest, master, index)
        return try {
            for (descriptor in descriptors) {
                // The material is recorded before it is checked, so the finally block still zeroes
                // it if a check throws.
                val material = open(descriptor)
                openedKeyLists += material
                descriptor.requireMaterial(material)
                // An identity-surface descriptor must carry the manifest's legacy public point.
                require(
                    descriptor.surface != NativeLegacyKeySurface.IDENTITY ||
                        MessageDigest.isEqual(
                            descriptor.publicPoint(),
                            manifest.legacyPublic(),
                        ),
                )
            }
            // A fresh random IV means that sealing the same chunk twice gives different records.
            val ivOpen = ByteArray(12).also(SecureRandom()::nextBytes)
            // Seven header fields, in the order descriptors() parses them: magic plus version 3,
            // manifest digest, index, chunk count, descriptor count, IV and the framed
            // descriptors.
            val openAad = NativeWire.frame(
                listOf(
                    ByteBuffer.allocate(8)
                        .putInt(CHUNK_MAGIC)
                        .putInt(3)
                        .array(),
                    manifest.digest(),
                    number(index),
                    number(manifest.chunkCount),
                    number(descriptors.size.toLong()),
                    ivOpen,
                    NativeWire.frame(descriptors.map(NativeLegacyKeyDescriptor::encoded)),
                ),
            )
            val payload = NativeWire.frame(openedKeyLists)
            openedPayload = payload
            // Despite its name, this holds the ciphertext followed by the tag.
            val openedTag = aead(
                true,
                key,
                ivOpen,
                manifest.scope.context("pearl/legacy-archive/chunk/draft3", openAad),
                payload,
            )
            // The size cap applies to the whole framed record, after encryption.
            val record = NativeWire.frame(listOf(openAad, openedTag))
            require(record.size <= MAX_CHUNK_BYTES)
            record
        } finally {
            // Runs on both success and failure: it zeroes the chunk key, the framed payload and
            // every opened material.
            key.fill(0)
            openedPayload?.fill(0)
            for (material in openedKeyLists) material.fill(0)
        }
    }

    /**
     * Reads the cleartext header without decrypting, so fields are checked only for shape and for
     * agreement with the manifest. The tag is checked only by open.
     */
    fun descriptors(
        manifest: NativeLegacyChunkManifest,
        index: Long,
        chunk: ByteArray,
    ): List<NativeLegacyKeyDescriptor> {
        val record = parts(chunk, 2, MAX_CHUNK_BYTES)
        val header = parts(record[0], 7, MAX_CHUNK_BYTES)
        // && evaluates in order, so the two reads take the magic and then the version.
        val version = ByteBuffer.wrap(header[0])
        require(
            version.remaining() == 8 &&
                version.int == CHUNK_MAGIC &&
                version.int == 3,
        )
        require(
            index in 0 until manifest.chunkCount &&
                MessageDigest.isEqual(header[1], manifest.digest()) &&
                readNumber(header[2]) == index &&
                readNumber(header[3]) == manifest.chunkCount &&
                header[5].size == 12,
        )
        val count = readNumber(header[4])
        require(count == minOf(PER_CHUNK, manifest.total - index * PER_CHUNK))
        // The sealed part must at least hold the GCM tag.
        require(record[1].size >= 16)
        // count is at most 64, because parts would reject any higher count.
        val result = parts(header[6], count.toInt(), 32_768)
            .map { NativeLegacyKeyDescriptor.decode(it) }
        for ((left, right) in result.zipWithNext()) require(left < right)
        return result
    }

    /**
     * Parses the chunk again for the raw header and IV. The raw header bytes are the associated
     * data, equal to openAad in seal. The caller owns the returned materials.
     */
    fun open(
        manifest: NativeLegacyChunkManifest,
        master: ByteArray,
        index: Long,
        chunk: ByteArray,
    ): NativeLegacyOpenedChunk {
        val descriptors = descriptors(manifest, index, chunk)
        val record = parts(chunk, 2, MAX_CHUNK_BYTES)
        val header = parts(record[0], 7, MAX_CHUNK_BYTES)
        val key = chunkKey(manifest, master, index)
        val payload = try {
            aead(
                false,
                key,
                header[5],
                manifest.scope.context("pearl/legacy-archive/chunk/draft3", record[0]),
                record[1],
            )
        } finally {
            // The chunk key is zeroed as soon as decryption ends, even if it fails.
            key.fill(0)
        }
        var materials: List<ByteArray>? = null
        try {
            // The parts are copies, so zeroing payload later does not touch the returned
            // materials.
            val opened = parts(payload, descriptors.size, MAX_CHUNK_BYTES)
            materials = opened
            for ((material, descriptor) in opened.zip(descriptors)) {
                descriptor.requireMaterial(material)
                require(
                    descriptor.surface != NativeLegacyKeySurface.IDENTITY ||
                        MessageDigest.isEqual(
                            descriptor.publicPoint(),
                            manifest.legacyPublic(),
                        ),
                )
            }
            return NativeLegacyOpenedChunk(descriptors, opened)
        } catch (throwable: Exception) {
            // On failure the copied materials are zeroed before the exception is rethrown.
            materials?.forEach { it.fill(0) }
            throw throwable
        } finally {
            payload.fill(0)
        }
    }
}
