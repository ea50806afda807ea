/*
 * Shared encoding helpers for SHA-256 hashing, hex output, strict URL-safe Base64, and
 * length-prefixed framing.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

internal object NativeWire {
    fun hash(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)

    fun hex(input: ByteArray): String = input.joinToString("") { "%02x".format(it) }

    fun bytes(raw: String, min: Int, max: Int): ByteArray {
        // The length cap is the longest unpadded encoding of max bytes, for example 43 characters
        // when max is 32. Re-encoding must reproduce raw, so non-canonical encodings are refused.
        require(raw.length <= (max * 4 + 2) / 3 && raw.matches(Regex("[A-Za-z0-9_-]+")))
        val value = Base64.getUrlDecoder().decode(raw)
        require(value.size in min..max && encoded(value) == raw)
        return value
    }

    fun encoded(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun frame(parts: List<ByteArray>): ByteArray = ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream ->
            parts.forEach { part ->
                stream.writeInt(part.size)
                stream.write(part)
            }
        }
    }.toByteArray()

    fun long(value: Long): ByteArray {
        // Only positive values up to 2^53 - 1 are accepted.
        require(value in 1..0x1F_FFFF_FFFF_FFFFL)
        return ByteBuffer.allocate(8).putLong(value).array()
    }
}
