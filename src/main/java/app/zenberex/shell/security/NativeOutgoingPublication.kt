/*
 * Holds one fanout plan chunk, validated at construction, names its vault records and serializes
 * to a tagged frame that decode reverses. contextId hashes the same fields under another tag, and
 * requirePublished matches the barrier record against the manifest digest.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

data class NativeOutgoingPublication(
    val planId: String,
    val chunk: Int,
    val manifestDigest: String,
    val peerRevision: String,
) {
    init {
        // Accepts only 32 lowercase hex plan characters, a chunk from 0 to 511, 64 lowercase hex
        // digest characters, and a revision that NativePeerTrustRevision.decode takes without
        // throwing.
        require(
            Regex("[0-9a-f]{32}").matches(planId) && chunk in 0 until 512
                && Regex("[0-9a-f]{64}").matches(manifestDigest)
        )
        NativePeerTrustRevision.decode(peerRevision)
    }
    val planRecord get() = "fanout/plan/$planId"
    val chunkRecord get() = "fanout/chunk/$planId/$chunk"
    val barrierRecord get() = "fanout/published/$planId"
    fun preparationRecords() = setOf(planRecord, chunkRecord, barrierRecord)
    /**
     * Keeps the first 16 hash bytes, rendered as 32 lowercase hex characters.
     */
    fun contextId() = NativeRatchetCrypto.hash(NativeRatchetCrypto.frame {
        writeInt(0x5046_5043); writeInt(1); write(planId.toByteArray(Charsets.US_ASCII))
        writeInt(chunk); write(manifestDigest.toByteArray(Charsets.US_ASCII))
    }).take(16).joinToString("") { "%02x".format(it) }
    fun requireContext(context: NativeOutgoingContext) = require(
        context.id == contextId() && context.protocol == "pearl-shared-native-ratchet-draft2"
    )
    fun requirePublished(state: NativeVaultTransaction) {
        val bytes = state.get(barrierRecord) ?: throw NativeOutgoingUnavailable()
        try {
            // The barrier must equal the 32 bytes decoded from the hex digest, and the read copy
            // is zeroed even on a mismatch.
            require(NativeRatchetCrypto.same(bytes, manifestDigest.chunked(2).map {
                it.toInt(16).toByte()
            }.toByteArray()))
        } finally { bytes.fill(0) }
    }
    fun encoded() = NativeRatchetCrypto.frame {
        writeInt(0x5046_5044); writeInt(1); write(planId.toByteArray(Charsets.US_ASCII))
        writeInt(chunk); write(manifestDigest.toByteArray(Charsets.US_ASCII))
        val revision = peerRevision.toByteArray(Charsets.US_ASCII)
        writeInt(revision.size); write(revision)
    }
    companion object {
        fun decode(bytes: ByteArray): NativeOutgoingPublication {
            // The fixed fields take 8+32+4+64+4 = 112 bytes, so a 4- or 32-byte revision gives 116
            // or 144 bytes, and the length field must equal the bytes that remain.
            require(bytes.size in 116 until 145)
            val input = ByteBuffer.wrap(bytes)
            require(input.int == 0x5046_5044 && input.int == 1)
            val plan = ByteArray(32).also(input::get).toString(Charsets.US_ASCII)
            val index = input.int
            val digest = ByteArray(64).also(input::get).toString(Charsets.US_ASCII)
            val length = input.int
            require(length in setOf(4, 32) && length == input.remaining())
            return NativeOutgoingPublication(
                plan, index, digest, ByteArray(length).also(input::get).toString(Charsets.US_ASCII)
            )
        }
    }
}
