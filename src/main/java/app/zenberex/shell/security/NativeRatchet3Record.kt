/*
 * Holds one stored message record with a private payload copy that close() zeroes. encoded()
 * writes a fixed magic value, version 1, four strings, the time and the length-prefixed payload.
 * decode() reads them back in the same order and turns any failure into the typed rejection. The
 * companion derives storage keys from a hash of the conversation text.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Record(
    val conversation: String,
    val messageId: String,
    val account: String,
    val device: String,
    val at: Long,
    payload: ByteArray,
) : AutoCloseable {
    /**
     * Copied so that later changes to the caller's array don't reach the record.
     */
    private val bytes = payload.copyOf()

    /**
     * Hands out a copy so callers can't alter the held bytes.
     */
    fun payload(): ByteArray = bytes.copyOf()

    fun encoded(): ByteArray =
        NativeRatchetCrypto.frame { out ->
            out.writeInt(1347569713)
            out.writeInt(1)
            NativeRatchetCrypto.text(out, conversation)
            NativeRatchetCrypto.text(out, messageId)
            NativeRatchetCrypto.text(out, account)
            NativeRatchetCrypto.text(out, device)
            out.writeLong(at)
            // The length prefix lets decode take exactly the payload and then require that no
            // bytes follow.
            out.writeInt(bytes.size)
            out.write(bytes)
        }

    override fun close() {
        // After close, payload() and encoded() see only zeros.
        bytes.fill(0)
    }

    companion object {
        /** The one key an ephemeral record of the conversation is kept under; each replaces the last. */
        fun ephemeralId(conversation: String): String =
            "ratchet3/ephemeral/${NativeRatchet3.hex(NativeRatchetCrypto.hash(conversation.toByteArray(Charsets.US_ASCII)))}"

        // The key binds the conversation as well as the message id.
        fun id(conversation: String, messageId: String): String =
            "ratchet3/history/${NativeRatchet3.hex(NativeRatchetCrypto.hash(conversation.toByteArray(Charsets.US_ASCII)))}/$messageId"

        fun decode(bytes: ByteArray): NativeRatchet3Record =
            try {
                val input = ByteBuffer.wrap(bytes)
                // The magic value comes first and version 1 second, in the order encoded() writes
                // them.
                require(input.int == 1347569713 && input.int == 1)
                val conversation = NativeRatchet3.ascii(input, 128)
                val messageId = NativeRatchet3.ascii(input, 32)
                val account = NativeRatchet3.ascii(input, 128)
                val device = NativeRatchet3.ascii(input, 128)
                val at = input.long
                val payload = NativeRatchetCrypto.bytes(input, 32768)
                try {
                    // The message id must be exactly 32 lowercase hex characters, and nothing may
                    // follow the payload.
                    require(!input.hasRemaining() && messageId.matches(Regex("[0-9a-f]{32}")))
                    NativeRatchet3Record(conversation, messageId, account, device, at, payload)
                } finally {
                    // The constructor copies the payload, so this local array is wiped whether
                    // construction succeeds or fails.
                    payload.fill(0)
                }
            } catch (_: Exception) {
                throw NativeRatchet3Rejected()
            }
    }
}
