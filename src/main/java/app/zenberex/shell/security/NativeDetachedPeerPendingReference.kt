/*
 * Serializes and parses the record that links a peer's pending comparison to a stage id and a
 * 32-byte digest. It also derives the message-state key for that record from a hash of the peer's
 * account. The constructor checks the format of both fields, so encoded and decoded values have
 * the same shape.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

data class NativeDetachedPeerPendingReference(
    val stageId: String,
    val digest: String,
) {
    init {
        // A valid id is "peer/comparison-stage/" followed by 32 lowercase hex characters, 54
        // characters in all; the digest is 64 hex characters, which encode to 32 bytes.
        require(stageId.matches(Regex("peer/comparison-stage/[0-9a-f]{32}")))
        require(digest.matches(Regex("[0-9a-f]{64}")))
    }

    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        writeInt(MAGIC)
        writeInt(VERSION)
        NativeRatchetCrypto.text(this, stageId)
        write(NativeMessagingFanoutCodec.unhex(digest))
    }

    companion object {
        private const val MAGIC = 0x50504349
        private const val VERSION = 1

        internal fun record(peer: NativeRecoveryScope): String = "peer/comparison-pending/" +
            NativeWire.hex(
                NativeRatchetCrypto.hash(peer.account.toByteArray(Charsets.US_ASCII))
            )

        internal fun decode(input: ByteArray): NativeDetachedPeerPendingReference {
            require(input.size in 65..108)
            val source = ByteBuffer.wrap(input)
            require(source.int == MAGIC && source.int == VERSION)
            val bytes = NativeRatchetCrypto.bytes(source, 64)
            try {
                // Exactly the 32 digest bytes must follow the id; extra or missing bytes fail the
                // decode.
                require(source.remaining() == 32)
                val id = String(bytes, Charsets.US_ASCII)
                // Reject ids that do not survive an ASCII round trip.
                require(NativeRatchetCrypto.same(bytes, id.toByteArray(Charsets.US_ASCII)))
                val digest = ByteArray(32)
                source.get(digest)
                return NativeDetachedPeerPendingReference(id, NativeWire.hex(digest))
            } finally {
                bytes.fill(0)
            }
        }
    }
}
