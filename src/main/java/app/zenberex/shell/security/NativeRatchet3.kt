/*
 * Shared limits and helpers, with durations in milliseconds. The helpers convert lowercase hex,
 * read ASCII from a buffer and check KEM public keys.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

object NativeRatchet3 {
    const val START_BYTES = 3281
    const val PQ_INTERVAL = 8
    const val MAX_SIGNED_BUNDLE = 4 shl 10
    const val MAX_ONE_TIME = 100
    const val MAX_RETAINED_BUNDLES = 4
    /**
     * 90 days is 7,776,000,000 ms, so these values are Longs.
     */
    const val MAX_DELEGATION = 90L * 24 * 60 * 60 * 1_000
    const val MAX_BUNDLE_LIFETIME = 30L * 24 * 60 * 60 * 1_000
    const val KEEP_AFTER_EXPIRY = 7L * 24 * 60 * 60 * 1_000
    const val DAY = 24L * 60 * 60 * 1_000

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun unhex(value: String, size: Int): ByteArray {
        // For example, unhex("0aff", 2) gives 0x0a, 0xff, and size 0 always fails.
        require(value.length == size * 2 && value.matches(Regex("[0-9a-f]+")))
        return value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * The round trip rejects any byte US-ASCII cannot map.
     */
    fun ascii(data: ByteBuffer, max: Int): String =
        with(NativeRatchetCrypto) { data.bytes(max) }.let { result -> String(result, Charsets.US_ASCII).also { encoded -> require(NativeRatchetCrypto.same(result, encoded.toByteArray(Charsets.US_ASCII))) } }

    fun requireKem(value: ByteArray) {
        require(value.size == 1_568 && NativeMlKem.publicKeyValid(value))
    }
}
