/*
 * Encrypts a file under a fresh random key and decrypts it again, tying each blob to its message
 * id and attachment index through associated data. seal returns the blob with an algorithm 1
 * attachment holding the blob's hash and size, and open checks both before decrypting.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object NativeRatchet3Attachments {
  private fun aad(messageId: String, index: Int): ByteArray {
    // Only indexes 0 to 15 are allowed, so seal and open both fail for any other index.
    require(index in 0 until 16)
    return NativeRatchetCrypto.frame {
      NativeRatchetCrypto.text(it, "pearl/ratchet3/attachment/1")
      it.write(NativeProtectedMessageId.bytes(messageId))
      it.writeInt(index)
    }
  }

  fun seal(messageId: String, index: Int, file: ByteArray, upload: String): Pair<ByteArray, NativeRatchet3Attachment> {
    val key = NativeRatchetCrypto.random(32)
    try {
      val sealed = NativeRatchetCrypto.seal(key, aad(messageId, index), file)
      return sealed to NativeRatchet3Attachment(
        1, key,
        NativeRatchetCrypto.hash(sealed), sealed.size.toLong(), upload
      )
    } finally { key.fill(0) }
  }

  fun open(attachment: NativeRatchet3Attachment, messageId: String, index: Int, blob: ByteArray) = try {
    require(blob.size.toLong() == attachment.size && NativeRatchetCrypto.same(NativeRatchetCrypto.hash(blob), attachment.digest()))
    val key = attachment.key()
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // open takes the first 12 bytes as the nonce, and doFinal throws if the 128-bit tag does not
      // verify.
      val spec = GCMParameterSpec(128, blob.copyOfRange(0, 12))
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
      cipher.updateAAD(aad(messageId, index))
      cipher.doFinal(blob, 12, blob.size - 12)
    } finally { key.fill(0) }
  } catch (_: Exception) { throw NativeRatchet3Rejected() }
}
