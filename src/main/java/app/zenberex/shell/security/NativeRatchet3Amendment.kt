/*
 * Models an amendment to a message for one account, optionally marking deletion, and converts it
 * to and from a versioned binary frame; decode throws NativeRatchet3Rejected on any malformed
 * input.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream
import java.nio.ByteBuffer

class NativeRatchet3Amendment(
  val account: String,
  val delete: Boolean,
  val sentAt: Long,
  val messageId: String
) {
  /**
   * Message ids must be exactly 32 lowercase hex characters, and sentAt must lie in 0 to 2^53-1.
   */
  init { require(Regex("[0-9a-f]{32}").matches(messageId) && sentAt in 0..9007199254740991L) }

  /**
   * Later sentAt wins; on a tie the larger messageId string wins, so an amendment is never newer
   * than itself.
   */
  fun newer(other: NativeRatchet3Amendment) =
    sentAt > other.sentAt || sentAt == other.sentAt && messageId > other.messageId

  fun encoded() = NativeRatchetCrypto.frame {
    it.writeInt(MAGIC)
    it.writeInt(1)
    NativeRatchetCrypto.text(it, account)
    it.writeBoolean(delete)
    it.writeLong(sentAt)
    NativeRatchetCrypto.text(it, messageId)
  }

  companion object {
    // Leading marker of an encoded amendment, followed by format version 1
    private const val MAGIC = 0x50524132
    fun id(conversation: String, target: String) =
      "ratchet3/amend/" + NativeRatchet3.hex(NativeRatchetCrypto.hash(conversation.toByteArray(Charsets.US_ASCII))) + "/" + target

    /**
     * Short buffers, a wrong magic or version, a delete byte other than 0 or 1, fields the
     * constructor refuses and trailing bytes all become NativeRatchet3Rejected.
     */
    fun decode(bytes: ByteArray) = try {
      val data = ByteBuffer.wrap(bytes)
      require(data.int == MAGIC && data.int == 1)
      val account = NativeRatchet3.ascii(data, 128)
      val delete = when (data.get()) {
        1.toByte() -> true
        0.toByte() -> false
        else -> throw IllegalArgumentException()
      }
      NativeRatchet3Amendment(account, delete, data.long, NativeRatchet3.ascii(data, 32)).also {
        require(!data.hasRemaining())
      }
    } catch (_: Exception) { throw NativeRatchet3Rejected() }
  }
}
