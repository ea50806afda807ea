/*
 * Holds one handshake generation's fields and a private copy of its key material, and
 * re-serializes them in the layout the codec decodes. create validates every field and the
 * material before the constructor runs. After close, material, encoded, requireNativeSelectionAt
 * and requireOpen throw NativeVaultLocked. Access to the material and the closed flag is
 * synchronized on the instance.
 */
package app.zenberex.shell.security

class NativeHandshakeGenerationPacket private constructor(
  val purpose: NativeRatchetHandshakePurpose,
  val bindingDigest: String,
  val nonce: String,
  val created: Long,
  val selectionUntil: Long,
  val generation: Long,
  val previous: String,
  val reference: String,
  material: ByteArray,
) : AutoCloseable {
  /**
   * The packet keeps its own copy, which close zeroes.
   */
  private val material = material.copyOf()
  private var closed = false
  /**
   * Callers get a fresh copy, so wiping it leaves the packet's material intact.
   */
  @Synchronized fun material(): ByteArray { requireOpen(); return this.material.copyOf() }

  @Synchronized fun encoded(): ByteArray {
    requireOpen()
    return NativeRatchetCrypto.frame {
      it.writeInt(1_347_569_744)
      it.writeInt(2)
      it.writeInt(2)
      it.writeByte(if (purpose == NativeRatchetHandshakePurpose.PREKEY) 1 else 2)
      // Each 64-character hex value becomes 32 bytes, matching decode's 32-byte digest reads.
      listOf(bindingDigest, nonce).forEach { value -> it.write(NativeMessagingFanoutCodec.unhex(value)) }
      it.writeLong(created); it.writeLong(selectionUntil); it.writeLong(generation)
      listOf(previous, reference).forEach { value -> it.write(NativeMessagingFanoutCodec.unhex(value)) }
      it.writeInt(material.size); it.write(material)
    }
  }

  @Synchronized fun requireNativeSelectionAt(now: Long) {
    // The window is half-open, so now == selectionUntil is rejected.
    requireOpen(); require(now >= created && now < selectionUntil)
  }

  @Synchronized internal fun requireOpen() { if (closed) throw NativeVaultLocked() }
  /**
   * Calling close again only zeroes the material again.
   */
  @Synchronized override fun close() { closed = true; material.fill(0) }

  companion object {
    internal fun create(
      purpose: NativeRatchetHandshakePurpose,
      bindingDigest: String,
      nonce: String,
      created: Long,
      selectionUntil: Long,
      generation: Long,
      previous: String,
      reference: String,
      material: ByteArray,
    ): NativeHandshakeGenerationPacket {
      // The material is 1673 bytes for a prekey and 3241 bytes for an initiator, which carries an
      // extra 1568-byte block.
      require(material.size == if (purpose == NativeRatchetHandshakePurpose.PREKEY) 1_673 else 3_241)
      listOf(bindingDigest, nonce, previous, reference).forEach {
        require(it.matches(Regex("[0-9a-f]{64}")))
      }
      // An all-zero binding digest or nonce is rejected.
      require(bindingDigest.any { it != '0' } && nonce.any { it != '0' })
      // For example, created 100 allows any selectionUntil from 101 up to 2^53 − 1.
      require(created in 1L until 9_007_199_254_740_991L && created + 1 <= selectionUntil &&
        selectionUntil < 9_007_199_254_740_992L)
      // Generation 1 must have an all-zero previous, and every later generation must have a
      // nonzero one.
      require(generation in 1L until 9_007_199_254_740_992L && (generation == 1L) == previous.all { it == '0' })
      // Prekeys carry an all-zero reference; initiators must reference a prekey.
      if (purpose == NativeRatchetHandshakePurpose.PREKEY) require(reference.all { it == '0' }) else require(reference.any { it != '0' })
      // requireMaterial reads this copy, and the constructor makes its own, so this one is wiped
      // afterward.
      val input = material.copyOf()
      try {
        NativeHandshakeGenerationCodec.requireMaterial(purpose, bindingDigest, input)
        return NativeHandshakeGenerationPacket(purpose, bindingDigest, nonce, created, selectionUntil, generation, previous, reference, input)
      } finally {
        input.fill(0)
      }
    }
  }
}
