/*
 * Unseals a wrapped conversation key with a local legacy identity: open derives an AES key from
 * the ECDH secret with the stored sealer point and decrypts the envelope under AES-GCM, while
 * inventoryPart frames the conversation, the epoch and a digest of the wrapped text.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class NativeLegacyConversationKey internal constructor(
    val conversation: String,
    val epoch: Long,
    val wrapped: String,
    sealerPublic: ByteArray,
) {
    private val sealer = sealerPublic.copyOf()

    init {
        // The epoch's upper bound is 2^53 − 1, and invalid input throws IllegalArgumentException
        // at construction.
        require(conversation.matches(Regex("[A-Za-z0-9_-]{1,128}")) && epoch in 0..9007199254740991L && wrapped.length in 16..4096)
        NativeLegacyIdentity.requirePoint(sealer)
    }

    fun open(
        identity: NativeLegacyIdentity,
    ): ByteArray {
        val value = NativeArrivalEpoch.envelope(wrapped)
        val by = value["by"] as String
        require(by.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        val iv = NativeWire.bytes(value["iv"] as String, 12, 12)
        // 48 bytes is a 32-byte key plus the 16-byte tag from the 128-bit GCM setting below, which
        // matches the size check after doFinal.
        val ciphertext = NativeWire.bytes(value["ct"] as String, 48, 48)
        val shared = identity.agree(sealer)
        // Both finally blocks wipe the shared secret and the derived key even when derivation or
        // decryption throws.
        val derived = try { NativeStorageKey.derive(shared, ByteArray(32), "magpie:conversation-key:v1".encodeToByteArray()) } finally { shared.fill(0) }
        val spec = SecretKeySpec(derived, "AES")
        val plain = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(128, iv)) }.doFinal(ciphertext).also { require(it.size == 32) }
        } finally { derived.fill(0); try { spec.destroy() } catch (_: Exception) {} }
        return NativeArrivalEpoch.opened(plain, value, conversation, epoch)
    }

    fun inventoryPart(): ByteArray =
        NativeWire.frame(listOf(
            conversation.toByteArray(Charsets.US_ASCII),
            ByteBuffer.allocate(8).putLong(epoch).array(),
            MessageDigest.getInstance("SHA-256").digest(wrapped.encodeToByteArray()),
        ))
}
