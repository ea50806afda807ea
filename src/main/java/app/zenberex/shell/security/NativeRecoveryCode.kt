/*
 * Holds a 32-character recovery code drawn from a 30-symbol alphabet and derives a 256-bit AES key
 * from it with PBKDF2-HMAC-SHA256 at 600,000 iterations. Codes are created only through generate
 * (random) or parse (typed input), and both go through the private constructor. withKey lends the
 * derived key to a callback, then wipes the password copy, the encoded key bytes and the key
 * objects. After close zeroes the characters, every display or key request throws
 * NativeVaultLocked, and all access to the characters and the closed flag is synchronized on the
 * instance.
 */
package app.zenberex.shell.security

import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class NativeRecoveryCode private constructor(
    private val characters: CharArray,
) : AutoCloseable {
    @Synchronized
    fun forNativeDisplay(): CharArray {
        if (closed) throw NativeVaultLocked()
        // 39 is 32 characters plus 7 dashes, which gives eight groups of four separated by dashes.
        val output = CharArray(39)
        var source = 0
        var destination = 0
        characters.forEach { character ->
            if (source > 0 && source % 4 == 0) output[destination++] = '-'
            output[destination++] = character
            source += 1
        }
        return output
    }

    /**
     * The copy lets withKey wipe its password array without touching the stored code.
     */
    private fun copy(): CharArray = synchronized(this) {
        if (closed) throw NativeVaultLocked()
        characters.copyOf()
    }

    fun withKey(
        salt: ByteArray,
        use: (SecretKey) -> ByteArray,
    ): ByteArray {
        // The salt must be exactly 32 bytes, the size the envelope header stores.
        require(salt.size == 32)
        val chars = copy()
        // PBEKeySpec keeps its own copy of the password, so the local copy is wiped at once and
        // the spec's copy is cleared in the finally block.
        val specification = try {
            PBEKeySpec(chars, salt, 600_000, 256)
        } finally {
            chars.fill('\u0000')
        }
        var derived: SecretKey? = null
        var key: SecretKey? = null
        var encoded: ByteArray? = null
        return try {
            derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(specification)
            encoded = derived.encoded
            require(encoded.size == 32)
            key = SecretKeySpec(encoded, "AES")
            // close may run on another thread during the costly derivation; if it did, the
            // callback never runs.
            synchronized(this) { if (closed) throw NativeVaultLocked() }
            val result = use(key)
            // If the code was closed while the callback ran, its result is zeroed and discarded
            // instead of returned.
            synchronized(this) {
                if (closed) {
                    result.fill(0)
                    throw NativeVaultLocked()
                }
            }
            result
        } finally {
            // This runs on success and on failure. destroy can throw, since Destroyable's default
            // does, so each call is guarded and cleanup always finishes.
            encoded?.fill(0)
            specification.clearPassword()
            try { key?.destroy() } catch (_: Exception) {}
            try { derived?.destroy() } catch (_: Exception) {}
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        characters.fill('\u0000')
    }

    private var closed = false

    companion object {
        /**
         * 22 letters (A to Z without I, L, O, U) plus the digits 2 to 9, 30 symbols in all.
         */
        const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789"

        fun generate(): NativeRecoveryCode {
            val random = SecureRandom()
            val bytes = ByteArray(32)
            val output = CharArray(32)
            var written = 0
            return try {
                // Each pass draws 32 fresh bytes and keeps accepting until 32 characters are
                // written; rejected bytes just cost another pass.
                while (written < output.size) {
                    random.nextBytes(bytes)
                    bytes.indices.forEach { index ->
                        if (written < output.size) {
                            // 240 is 8 × 30, so each symbol gets exactly 8 byte values. For
                            // example, 47 maps to 47 % 30 = 17, and 245 is dropped.
                            val value = bytes[index].toInt() and 0xff
                            // Values of 240 and above are skipped so every character is equally likely.
                            if (value < 240) output[written++] = ALPHABET[value % ALPHABET.length]
                        }
                    }
                }
                NativeRecoveryCode(output)
            } catch (failure: Exception) {
                output.fill('\u0000')
                throw failure
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Accepts 32 to 256 input characters. Spaces, tabs, line breaks and dashes are ignored,
         * and exactly 32 alphabet symbols must remain. Any failure wipes the partial output and
         * throws NativeRecoveryRejected, so the caller cannot tell which check failed.
         */
        fun parse(input: CharArray): NativeRecoveryCode {
            val output = CharArray(32)
            var written = 0
            return try {
                require(32 <= input.size && input.size < 257)
                input.forEach { raw ->
                    when (raw) {
                        ' ', '\n', '\r', '\t', '-' -> Unit
                        else -> {
                            val value = if (raw in 'a'..'z') raw.uppercaseChar() else raw
                            require(value in ALPHABET && written < output.size)
                            output[written++] = value
                        }
                    }
                }
                require(written == 32)
                NativeRecoveryCode(output)
            } catch (failure: Exception) {
                output.fill('\u0000')
                throw NativeRecoveryRejected()
            }
        }
    }
}
