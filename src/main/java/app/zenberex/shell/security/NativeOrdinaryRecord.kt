/*
 * Holds a device's decoded custody data, including a private agreement part that is copied in and
 * wiped by close. The constructor checks that the certificate and roster belong to the source
 * scope, and that the roster's entry for this device matches the certificate byte for byte.
 * encoded and decode use the same layout: magic, version 1, a 16-byte revision, then four
 * length-prefixed fields.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeOrdinaryRecord(
  val source: NativeVaultScope,
  revision: NativeVaultRevision,
  val certificate: NativeDeviceCertificate,
  val roster: NativeDeviceRoster,
  agreement: ByteArray,
) : AutoCloseable {
  /**
   * The revision is rebuilt from its bytes, so the record holds its own instance.
   */
  val revision = NativeVaultRevision(revision.bytes())

  private val part = agreement.copyOf()

  init {
    require(source.vault == "account-authority")
    require(certificate.device == source.device)
    require(
      certificate.scope == NativeRecoveryScope(source.account, source.epoch, source.realm),
    )
    require(roster.scope == certificate.scope)
    val current = roster.device(source.device) ?: throw NativeVaultLocked()
    require(MessageDigest.isEqual(current.encoded(), certificate.encoded()))
  }

  fun agree(point: ByteArray): ByteArray = NativeRatchet3Identity.agreeWith(part, certificate, point)

  fun encoded(): ByteArray {
    val parts = listOf(certificate.authorityId(), certificate.encoded(), roster.encoded(), part)
    // The 24 fixed bytes are magic 4, version 4 and revision 16. For fields of 32, 500, 1000 and
    // 64 bytes the total is 24 + 4×4 + 1596 = 1636.
    val payload =
      ByteBuffer.allocate(24 + parts.sumOf { 4 + it.size })
        .putInt(MAGIC)
        .putInt(1)
        .put(revision.bytes())
    for (value in parts) payload.putInt(value.size).put(value)
    return payload.array()
  }

  override fun close() = part.fill(0)

  companion object {
    private const val MAGIC = 0x504f5231

    fun decode(source: NativeVaultScope, encoded: ByteArray): NativeOrdinaryRecord {
      val payload = ByteBuffer.wrap(encoded)
      require(payload.int == MAGIC)
      require(payload.int == 1)
      val revision = NativeVaultRevision(ByteArray(16).also(payload::get))
      val crypto = NativeRatchetCrypto
      // Fields are read in the same order encoded writes them: authority, certificate, roster,
      // part.
      val authority = with(crypto) { payload.bytes(32) }
      val certificate = with(crypto) { payload.bytes(2_048) }
      val roster = with(crypto) { payload.bytes(65_536) }
      val part = with(crypto) { payload.bytes(1_024) }
      try {
        // Trailing bytes after the last field are rejected.
        require(!payload.hasRemaining())
        val scope = NativeRecoveryScope(source.account, source.epoch, source.realm)
        return NativeOrdinaryRecord(
          source = source,
          revision = revision,
          roster = NativeDeviceRoster.verify(scope, authority, roster),
          certificate = NativeDeviceCertificate.verify(scope, source.device, authority, certificate),
          agreement = part,
        )
      } finally {
        // The decoded part is wiped because the constructor keeps its own copy.
        part.fill(0)
      }
    }
  }
}
