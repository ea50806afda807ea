/*
 * Provides HMAC-SHA-256, RFC 5869 HKDF built on it, and SHA-256/SHA-512 digests. hkdf first
 * extracts a PRK as HMAC of the input under the salt, then chains HMAC blocks keyed by that PRK.
 */
package app.zenberex.shell.confidential

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/// Protocol KDF and MAC helpers.

object Kdf {

    private val zeros = ByteArray(32)

    fun hmac(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty key, so 32 zero bytes are used instead.
        mac.init(SecretKeySpec(if (key.isEmpty()) zeros else key, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /// HKDF-SHA-256 (RFC 5869); `length` must be in 1..8160. Intermediate
    /// blocks and the PRK are wiped.
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // 8160 is 255 blocks of 32 bytes, the most the one-byte counter can number.
        require(length in 1..8160)
        val prk = hmac(salt, ikm)
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        try {
            while (offset < length) {
                val next = hmac(prk, join(previous, info, byteArrayOf(counter.toByte())))
                previous.fill(0)
                previous = next
                // The last block is cut short: length 40 copies 32 bytes, then 8.
                val take = minOf(32, length - offset)
                previous.copyInto(out, offset, 0, take)
                offset += 32
                counter++
            }
        } finally {
            prk.fill(0)
            previous.fill(0)
        }
        return out
    }

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)
}
