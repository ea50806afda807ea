/*
 * Builds and parses framed plaintext for protected messages: a header of magic, version and one
 * kind byte, then either a length-prefixed UTF-8 text or a receipt. text and receipt validate
 * their input and pass the fields to NativeRatchetCrypto.frame. decode checks the same layout and
 * returns a Decoded that owns any text buffer, and the caller should close it.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object NativeProtectedPayload {
    private const val MAGIC = 0x50504D31
    private const val VERSION = 1
    private const val TEXT = 1
    private const val RECEIPT = 2

    enum class Kind { TEXT, RECEIPT }

    /**
     * Only TEXT results carry text, and only RECEIPT results carry messageId and digest.
     */
    class Decoded(
        val kind: Kind,
        val text: ByteArray? = null,
        val messageId: String? = null,
        val digest: String? = null,
    ) : AutoCloseable {
        /**
         * Wipes the same array exposed as text, so reading text after close yields zeros.
         */
        override fun close() {
            text?.fill(0)
        }
    }

    fun text(bytes: ByteArray): ByteArray {
        // Accepts 1 to 16,384 bytes, so empty text is rejected.
        require(bytes.size in 1..(16 shl 10))
        // Rejects malformed UTF-8 instead of silently replacing it
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
        return NativeRatchetCrypto.frame {
            writeInt(MAGIC)
            writeInt(VERSION)
            writeByte(TEXT)
            writeInt(bytes.size)
            write(bytes)
        }
    }

    fun receipt(id: String, digest: String): ByteArray {
        // Both inputs must be lowercase hex, 32 characters for the id and 64 for the digest.
        require(id.matches(Regex("[0-9a-f]{32}")))
        require(digest.matches(Regex("[0-9a-f]{64}")))
        return NativeRatchetCrypto.frame {
            writeInt(MAGIC)
            writeInt(VERSION)
            writeByte(RECEIPT)
            write(NativeProtectedMessageId.bytes(id))
            write(NativeMessagingFanoutCodec.unhex(digest))
        }
    }

    fun decode(bytes: ByteArray): Decoded {
        // 13 bytes is the smallest text frame (4 magic + 4 version + 1 kind + 4 length), and a
        // receipt frame is 9 + 48 = 57 bytes.
        require(bytes.size in 13..(16 shl 10) + 13)
        val input = ByteBuffer.wrap(bytes)
        require(input.int == MAGIC && input.int == VERSION)
        when (input.get().toInt()) {
            TEXT -> {
                val size = input.int
                // The declared size must equal the bytes left, so a 5-byte text passes only in an
                // 18-byte frame.
                require(size in 1..(16 shl 10) && size == input.remaining())
                val text = ByteArray(size).also(input::get)
                try {
                    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(text))
                    return Decoded(Kind.TEXT, text)
                } catch (exception: Exception) {
                    text.fill(0)
                    throw exception
                }
            }
            RECEIPT -> {
                // Exactly 16 id bytes then 32 digest bytes, each returned as hex.
                require(input.remaining() == 48)
                return Decoded(
                    Kind.RECEIPT,
                    messageId = NativeWire.hex(ByteArray(16).also(input::get)),
                    digest = NativeWire.hex(ByteArray(32).also(input::get)),
                )
            }
            else -> throw NativeRatchetRejected()
        }
    }
}
