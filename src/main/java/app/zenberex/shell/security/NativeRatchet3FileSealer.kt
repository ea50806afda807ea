/*
 * Streams plain bytes into 65536-byte segments and seals each one before writing it to out. The
 * SHA-256 digest and size are kept over the sealed output, which is what the reader's verify
 * hashes. finish seals the final segment with last=true and returns the key, digest and size.
 * close zeroes the key and buffer.
 */
package app.zenberex.shell.security

import java.io.OutputStream
import java.security.MessageDigest

class NativeRatchet3FileSealer(
    private val messageId: String,
    private val index: Int,
    private val out: OutputStream,
    secret: ByteArray = NativeRatchetCrypto.random(32),
) : AutoCloseable {
    /**
     * Keeps a copy of the secret and zeroes the caller's array.
     */
    private val key = secret.copyOf().also { require(it.size == 32); secret.fill(0) }
    private val pending = ByteArray(65536)
    private var filled = 0
    private var segment = 0L
    private val digest = MessageDigest.getInstance("SHA-256")
    private var finished = false
    var size = 0L
        private set

    init { NativeRatchet3Segments.aad(messageId, index, 0, false) }

    fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        check(!finished)
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
        var cursor = offset
        var remaining = length
        while (remaining > 0) {
            // A full buffer is sealed only when more bytes arrive, so the final segment is always
            // left for finish. Writing 65537 bytes emits one segment here, and finish seals the
            // remaining 1 byte.
            if (filled == pending.size) emit(false)
            val count = minOf(remaining, pending.size - filled)
            bytes.copyInto(pending, filled, cursor, cursor + count)
            filled += count
            cursor += count
            remaining -= count
        }
    }

    private fun emit(last: Boolean) {
        // Sealed output is capped at 100 MiB.
        check(size + filled + 16 <= 104857600L)
        val value = NativeRatchet3Segments.seal(key, messageId, index, segment, last, pending, filled)
        out.write(value); digest.update(value); size += value.size
        segment++; filled = 0; pending.fill(0)
    }

    fun finish(): NativeRatchet3SealedFile {
        check(!finished)
        // With no writes, this seals an empty segment marked as last.
        emit(true)
        finished = true
        out.flush()
        return NativeRatchet3SealedFile(key, digest.digest(), size)
    }

    /**
     * After close, the finished flag makes any later write or finish fail its check.
     */
    override fun close() { finished = true; key.fill(0); pending.fill(0) }
}
