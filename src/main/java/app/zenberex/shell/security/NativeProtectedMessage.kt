package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

class NativeProtectedMessage(
    val binding: NativeRatchetBinding,
    val id: String,
    bytes: ByteArray
) : AutoCloseable {
    /**
     * Private copy. close() zeroes it, and later calls throw NativeVaultLocked.
     */
    private val bytes = bytes.copyOf()
    private var closed = false

    @Synchronized
    fun forNativeDisplay(): CharArray {
        if (closed) throw NativeVaultLocked()
        // Malformed UTF-8 throws CharacterCodingException. Each call returns a new array that the
        // caller owns.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString().toCharArray()
    }

    @Synchronized
    override fun close() {
        closed = true
        bytes.fill(0)
    }
}
