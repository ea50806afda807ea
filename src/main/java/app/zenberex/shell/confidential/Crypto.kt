/*
 * Small byte helpers shared across the package: concatenation, big-endian encoding, UTF-8,
 * constant-time comparison, zeroing, and random bytes from one shared SecureRandom.
 */
package app.zenberex.shell.confidential

import java.security.MessageDigest
import java.security.SecureRandom

val random = SecureRandom()

/** Plain concatenation of [parts]. */
fun join(vararg parts: ByteArray): ByteArray {
    val out = ByteArray(parts.sumOf { it.size })
    var offset = 0
    for (part in parts) {
        part.copyInto(out, offset)
        offset += part.size
    }
    return out
}

/** Big-endian u32. */
fun u32(value: Long): ByteArray {
    // Values outside 0..4294967295 throw IllegalArgumentException; for example, 258 encodes as 00
    // 00 01 02.
    require(value in 0..0xFFFFFFFFL)
    return byteArrayOf(
        (value ushr 24).toByte(), (value ushr 16).toByte(),
        (value ushr 8).toByte(), value.toByte(),
    )
}

fun u32(value: Int): ByteArray = u32(value.toLong())

fun utf8(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

/** Constant-time equality, for comparing MACs. */
fun same(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

/** Best-effort wipe of key material. */
fun wipe(vararg keys: ByteArray?) {
    // Null entries are skipped, so optional keys can be passed as they are.
    for (k in keys) k?.fill(0)
}

fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }
