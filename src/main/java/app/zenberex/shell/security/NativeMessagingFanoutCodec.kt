/*
 * Encodes and decodes the binary frames of a messaging fanout: a plan holding a checked header and
 * optional content, per-chunk lists of ratchet bindings, and receipts that carry either a chunk or
 * its hash. Each decoder checks a total size window, a fixed marker and version, bounded
 * length-prefixed fields, and that no bytes are left over. Decoded plans pass back through the
 * Plan constructor, so the same field rules apply to both built and parsed plans. A plan's digest
 * hashes only its header, so its handle and publications stay the same when updated changes the
 * content or the staged flag.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections

object NativeMessagingFanoutCodec {
    /**
     * Keeps a private copy of the content, which close wipes.
     */
    class Plan(
        val id: String, val conversation: String, val membership: String, val epoch: Long,
        val peerRevision: String, val contentDigest: String, val contentSize: Int,
        chunkDigests: List<String>, val staged: Boolean, plaintext: ByteArray
    ): AutoCloseable {
        val chunkDigests: List<String>; val content: ByteArray
        init {
            // Bounds are a 32-character lowercase hex id, a conversation of 1 to 128 letters,
            // digits, underscores, colons or dashes, an epoch from 1 to 2^53-1, a contentSize from
            // 0 to 32768, and 1 to 500 chunk digests; non-empty plaintext must be exactly
            // contentSize bytes.
            require(Regex("[0-9a-f]{32}").matches(id) && Regex("[A-Za-z0-9_:-]{1,128}").matches(conversation) &&
                Regex("[0-9a-f]{64}").matches(membership) && epoch in 1L..<(1L shl 53) &&
                Regex("[0-9a-f]{64}").matches(contentDigest) && contentSize in 0..<32769 &&
                chunkDigests.size in 1..<501 && chunkDigests.all { Regex("[0-9a-f]{64}").matches(it) } &&
                (plaintext.isEmpty() || plaintext.size == contentSize))
            // The result is discarded; the call only serves as a check, and anything it throws
            // aborts construction.
            NativePeerTrustRevision.decode(peerRevision)
            // Empty content skips the digest check only when the plan declares a nonzero size
            require((plaintext.isEmpty() && contentSize != 0) || hex(NativeRatchetCrypto.hash(plaintext)) == contentDigest)
            // Both inputs are copied, so the caller can change or wipe its arrays afterwards, as
            // plan() does.
            this.chunkDigests = Collections.unmodifiableList(ArrayList(chunkDigests)); this.content = plaintext.copyOf()
        }

        /**
         * The field order must match plan(). Digests are written as raw 32-byte values, which is
         * why plan() expects exactly 32 bytes per chunk after the count.
         */
        private fun header() = NativeRatchetCrypto.frame {
            writeInt(1346785329);writeInt(1)
            NativeRatchetCrypto.text(this, id);NativeRatchetCrypto.text(this, conversation);NativeRatchetCrypto.text(this,
                "pearl-shared-native-ratchet-draft2");writeInt(2)
            NativeRatchetCrypto.text(this, membership);writeLong(epoch);NativeRatchetCrypto.text(this, peerRevision);NativeRatchetCrypto.text(this, contentDigest);writeInt(contentSize)
            writeInt(chunkDigests.size);for (digest in chunkDigests)write(unhex(digest))
        }
        /**
         * This is recomputed on every access and covers neither staged nor content.
         */
        val digest get() = hex(NativeRatchetCrypto.hash(header()))
        val handle get() = NativeMessagingFanoutHandle(id, digest)
        fun publication(chunk: Int): NativeOutgoingPublication {
            require(chunk >= 0 && chunk < chunkDigests.size)
            return NativeOutgoingPublication(id, chunk, digest, peerRevision)
        }
        /**
         * The layout is header length and header, one staged byte, then content length and
         * content; plan() reads it in the same order.
         */
        fun encode(): ByteArray = NativeRatchetCrypto.frame {
            val header = header();writeInt(header.size);write(header);writeBoolean(staged);writeInt(content.size);write(content)
        }

        /**
         * The result is a fresh plan checked again by the constructor, so new content must be
         * empty or hash to contentDigest.
         */
        fun updated(staged: Boolean = this.staged, content: ByteArray = this.content) =
            Plan(id, conversation, membership, epoch, peerRevision, contentDigest, contentSize, chunkDigests, staged, content)

        /**
         * This clears only the internal copy; arrays already produced by encode still hold the
         * content.
         */
        override fun close() { content.fill(0) }
    }

    fun plan(bytes: ByteArray): Plan {
        require(bytes.size in 200..<65537);val cursor = ByteBuffer.wrap(bytes)
        // The header is parsed from its own buffer, so its fields cannot run into the staged byte
        // or the content.
        val header = ByteBuffer.wrap(with(NativeRatchetCrypto) { cursor.bytes(32768) });require(header.int == 1346785329 &&
            header.int == 1)
        val id = ascii(header, 32);val conversation = ascii(header, 128)
        require(ascii(header, 64) == "pearl-shared-native-ratchet-draft2" && header.int == 2)
        val membership = ascii(header, 64);val epoch = header.long;val revision = ascii(header, 32)
        val digest = ascii(header, 64);val size = header.int;val parts = header.int
        // The digests must fill the rest of the header exactly; with 3 parts, exactly 96 bytes
        // must remain.
        require(parts in 1..<501 && parts * 32 == header.remaining())
        val digests = List(parts) { hex(ByteArray(32).also(header::get)) };val staged = cursor.get().toInt()
        require(staged in 0..1)
        val content = with(NativeRatchetCrypto) { cursor.bytes(32768, true) }
        // The plan keeps its own copy, so the decoded content is wiped either way
        try {
            require(!cursor.hasRemaining())
            return Plan(id, conversation, membership, epoch, revision, digest, size, digests, staged == 1, content)
        } finally { content.fill(0) }
    }

    fun receipt(bytes: ByteArray): Pair<Boolean, ByteArray> {
        // A completed receipt is 4+4+1+4+32 = 45 bytes. The value cap of 1048563 is the 1048576
        // ceiling minus those 13 fixed bytes.
        require(bytes.size in 29..<1048577);val cursor = ByteBuffer.wrap(bytes)
        require(cursor.int == 1346785841 && cursor.int == 1)
        val complete = cursor.get().toInt().also { require(it in 0..1) } == 1
        val value = with(NativeRatchetCrypto) { cursor.bytes(1048563) }
        // A completed receipt must carry exactly 32 bytes, because the encoder below then stores
        // the chunk's hash instead of the chunk.
        require(!cursor.hasRemaining() && (!complete || value.size == 32)); return complete to value
    }

    fun chunk(bytes: ByteArray): List<NativeRatchetBinding> {
        require(bytes.size in 16..<1048577);val cursor = ByteBuffer.wrap(bytes)
        require(cursor.int == 1346782001 && cursor.int == 1);val count = cursor.int
        // Each binding needs at least a 4-byte length prefix, so with 40 bytes left at most 10
        // bindings pass this check.
        require(count in 1..<254 && count <= cursor.remaining() / 4)
        return List(count) { binding(with(NativeRatchetCrypto) { cursor.bytes(2048) }) }.also { require(!cursor.hasRemaining()) }
    }

    fun chunk(bindings: List<NativeRatchetBinding>) = NativeRatchetCrypto.frame {
        require(bindings.isNotEmpty());writeInt(1346782001);writeInt(1);writeInt(bindings.size)
        // The 2048-byte cap per binding matches the limit the decoder reads with.
        for (binding in bindings) { val encoded = binding.encoded();require(encoded.size <= 2048);writeInt(encoded.size);write(encoded) }
    }

    fun receipt(chunk: ByteArray, completed: Boolean) = NativeRatchetCrypto.frame {
        val value = if (completed) NativeRatchetCrypto.hash(chunk) else chunk;writeInt(1346785841);writeInt(1);writeBoolean(completed);writeInt(value.size);write(value)
    }

    fun binding(bytes: ByteArray): NativeRatchetBinding {
        require(bytes.size <= 2048);val cursor = ByteBuffer.wrap(bytes)
        require(cursor.int == 1347568177)
        // Version 1 bindings are only accepted through the legacy transition
        when (cursor.int) { 1 -> throw NativeRatchetLegacyDraftRequiresTransition(); 2 -> {}; else -> throw IllegalArgumentException("Failed requirement.") }
        val generation = cursor.int
        require(cursor.int == 2)
        val protocol = ascii(cursor, 64);require(protocol == "pearl-shared-native-ratchet-draft2");val suite = ascii(cursor, 256)
        val conversation = ascii(cursor, 128);val epoch = ascii(cursor, 64);val flag = cursor.get().toInt()
        // A flag of 1 means 32 raw key bytes follow, kept as 64 hex characters; a flag of 0 leaves
        // the key null.
        require(flag in 0..1);val peerPublic = if (flag == 1) hex(ByteArray(32).also(cursor::get)) else null
        val result = NativeRatchetBinding(conversation, epoch, party(cursor, suite), party(cursor, suite), generation, peerPublic)
        require(!cursor.hasRemaining());return result
    }

    /**
     * The suite comes from the enclosing binding and is not read from the party's own bytes.
     */
    private fun party(cursor: ByteBuffer, suite: String) = NativeRatchetParty(
        NativeRecoveryScope(ascii(cursor, 128), cursor.long, suite), ascii(cursor, 128), ascii(cursor, 64), cursor.long, ascii(cursor, 64)
    )

    /**
     * Re-encoding must reproduce the bytes, so any byte above 127 is rejected, because it decodes
     * to a replacement character.
     */
    private fun ascii(cursor: ByteBuffer, maximum: Int): String {
        val bytes = with(NativeRatchetCrypto) { cursor.bytes(maximum) };val value = String(bytes, Charsets.US_ASCII)
        require(NativeRatchetCrypto.same(bytes, value.toByteArray(Charsets.US_ASCII))); return value
    }

    /**
     * The output is lowercase with two digits per byte, so a byte of -1 becomes ff.
     */
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * A pair such as "ff" parses to 255 and wraps to the byte -1.
     */
    fun unhex(value: String): ByteArray {
        require(Regex("[0-9a-f]{64}").matches(value)); return ByteArray(32) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
