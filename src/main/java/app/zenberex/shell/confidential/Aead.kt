/*
 * Encrypts and decrypts with AES-GCM, using a key and IV both taken from one HKDF output over the
 * caller's material and info. Seal and open therefore need the same material, info and aad to
 * agree. The derived bytes are zeroed after each call, and an authentication failure comes out as
 * Refused.
 */
package app.zenberex.shell.confidential

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** * AES-256-GCM under a key and IV that HKDF derives from the given material * and info; the same material and info always give the same key and IV. */
object Aead {
    private val zeros = ByteArray(32)

    private fun <T> keyed(material: ByteArray, info: ByteArray, run: (SecretKeySpec, ByteArray) -> T): T {
        // Asks for 44 bytes: the first 32 become the AES-256 key and the last 12 the GCM IV.
        val km = Kdf.hkdf(material, zeros, info, 32 + 12)
        val key = km.copyOfRange(0, 32)
        val iv = km.copyOfRange(32, 44)
        try {
            return run(SecretKeySpec(key, "AES"), iv)
        } finally {
            wipe(km, key, iv)
        }
    }

    fun seal(material: ByteArray, info: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray =
        keyed(material, info) { key, iv ->
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(plaintext)
        }

    fun open(material: ByteArray, info: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray =
        keyed(material, info) { key, iv ->
            if (sealed.size < 16) throw Refused("message does not open")
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                cipher.updateAAD(aad)
                cipher.doFinal(sealed)
            } catch (e: AEADBadTagException) {
                throw Refused("message does not open")
            }
        }
}
