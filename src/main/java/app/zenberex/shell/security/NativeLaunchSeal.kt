/*
 * Mints 32-byte random seals as 64 lowercase hex characters and checks a presented seal against
 * the expected one.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Launch seal: 32 random bytes as lowercase hex, compared in constant time.
 */
object NativeLaunchSeal {
    const val EXTRA = "pearl.launch.seal"
    val PRIVILEGED: List<String> = listOf("answer", "ring", "callback", "confirm")

    fun mint(random: SecureRandom): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun admits(expected: String?, presented: String?): Boolean {
        // A null value, a length other than 64, or any uppercase or non-hex character makes the
        // check return false rather than throw.
        val e = decode(expected) ?: return false
        val p = decode(presented) ?: return false
        // Compares decoded bytes with MessageDigest.isEqual, whose time does not depend on where
        // bytes differ.
        return MessageDigest.isEqual(e, p)
    }

    private fun decode(value: String?): ByteArray? {
        if (value == null || value.length != 64) return null
        if (value.any { it !in "0123456789abcdef" }) return null
        return ByteArray(32) { i -> ("0123456789abcdef".indexOf(value[i * 2]) shl 4 or "0123456789abcdef".indexOf(value[i * 2 + 1])).toByte() }
    }
}
