/*
 * Derives a 32-byte key from input, salt and info with one HMAC-SHA256 extract and one expand
 * round, zeroing the intermediate pseudorandom key even if expansion throws.
 */
package app.zenberex.shell.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF-SHA256 extract followed by a single expand block; the intermediate key is wiped. */
object NativeStorageKey {
    fun derive(input: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        require(input.isNotEmpty() && salt.isNotEmpty())
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(input)
        }
        try {
            return Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(prk, "HmacSHA256"))
                update(info)
                // Appending the counter byte 1 yields only the first expand block, so the output
                // is exactly one 32-byte HMAC.
                update(1)
                doFinal()
            }
        } finally {
            prk.fill(0)
        }
    }
}
