package app.zenberex.shell.confidential

import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * PBKDF2-HMAC-SHA-256, taken from the platform provider where it has one.
 */
object Pbkdf2 {

    /**
     * Derives a 32-byte key from the PIN, exactly one AES-256 key.
     */
    fun derive(pin: String, salt: ByteArray, rounds: Int): ByteArray {
        val chars = pin.toCharArray()
        // PBEKeySpec holds its own copy of the password, so both it and chars are cleared.
        val spec = PBEKeySpec(chars, salt, rounds, LOCAL_KEY_BITS)
        try {
            return try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } catch (e: NoSuchAlgorithmException) {
                // The provider lacks the algorithm; compute the same thing by
                // hand below.
                byHand(utf8(pin), salt, rounds)
            }
        } finally {
            // Clear what we hold.
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    /**
     * PBKDF2 from its definition, for platforms whose provider line does not
     * speak it. One block is enough: 32 bytes is a single SHA-256 output.
     */
    fun byHand(password: ByteArray, salt: ByteArray, rounds: Int): ByteArray {
        require(rounds >= 1 && password.isNotEmpty())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        // The Mac is keyed by now, so the caller's password array is wiped; callers must not reuse
        // it.
        password.fill(0)
        // U1 is the HMAC of the salt followed by block index 1 as a 4-byte big-endian integer.
        var u = mac.doFinal(join(salt, byteArrayOf(0, 0, 0, 1)))
        val t = u.copyOf()
        // Each further U is the HMAC of the one before, XORed into t; one round returns U1 alone.
        repeat(rounds - 1) {
            val previous = u
            u = mac.doFinal(previous)
            previous.fill(0)
            for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
        }
        u.fill(0)
        return t
    }

    private const val LOCAL_KEY_BITS = 256
}
