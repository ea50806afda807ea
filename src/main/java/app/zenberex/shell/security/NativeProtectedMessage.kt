/*
 * Holds a message's UTF-8 bytes in a private copy and decodes them on request into a fresh char
 * array, wiping the working buffer afterwards. Close zeroes the bytes, and decoding then throws
 * NativeVaultLocked.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class NativeProtectedMessage(
    val binding: NativeRatchetBinding,
    val id: String,
    bytes: ByteArray
) : AutoCloseable {
    private val bytes = bytes.copyOf()
    private var closed = false

    @Synchronized
    fun forNativeDisplay(): CharArray {
        if (closed) throw NativeVaultLocked()
        // One char per byte always suffices, since UTF-8 never yields more UTF-16 units than input
        // bytes; for example, four bytes decode to two chars.
        val out = CharBuffer.allocate(bytes.size)
        try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
            val result = decoder.decode(ByteBuffer.wrap(bytes), out, true)
            if (!result.isUnderflow) result.throwException()
            val flushed = decoder.flush(out)
            if (!flushed.isUnderflow) flushed.throwException()
            // Only the decoded prefix is copied out; the finally block then wipes the working
            // buffer, even when decoding throws.
            return out.array().copyOf(out.position())
        } finally {
            out.array().fill('\u0000')
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        bytes.fill(0)
    }
}
