/*
 * Encodes, decodes and checks handshake generation packets, each carrying a purpose, a binding
 * digest, a time window, a generation counter, chain links and key material. decode parses the
 * fixed layout that NativeHandshakeGenerationPacket.encoded writes and passes the fields to the
 * packet's create, which calls requireMaterial back to check the key block. proofContext and
 * signed build the bytes to sign and the signed frame. requireSuccessor and requireReference check
 * how verified generations link to one another.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

internal object NativeHandshakeGenerationCodec {
  /**
   * 3410 is PREFIX_BYTES 169 plus the largest material, 3241 bytes for an initiator.
   */
  const val MAX_UNSIGNED: Int = 3_410
  /**
   * 3562 = 4-byte length + 3410 + 4-byte length + 144, the largest signature that signed accepts.
   */
  const val MAX_SIGNED: Int = 3_562
  /**
   * These are the fixed bytes ahead of the material in encoded: three ints (12), the purpose byte
   * (1), two 32-byte digests (64), three longs (24), two more digests (64) and the material length
   * int (4).
   */
  const val PREFIX_BYTES: Int = 169
  const val DRAFT_UNREVIEWED_SELECTION_WINDOW_MILLIS: Long = 604_800_000L
  const val DRAFT_UNREVIEWED_MAX_RETAINED_GENERATIONS: Int = 8
  const val SIGNATURE_DOMAIN = "pearl/shared-native/handshake-proof/draft3"

  fun create(
    binding: NativeRatchetBinding,
    purpose: NativeRatchetHandshakePurpose,
    nonce: String,
    created: Long,
    selectionUntil: Long,
    generation: Long,
    previous: String,
    reference: String,
    material: ByteArray,
  ): NativeHandshakeGenerationPacket =
    NativeHandshakeGenerationPacket.create(purpose, NativeWire.hex(binding.digest()), nonce, created, selectionUntil, generation, previous, reference, material)

  fun decode(input: ByteArray): NativeHandshakeGenerationPacket {
    fun digest(buffer: ByteBuffer): String = NativeWire.hex(ByteArray(32).also { buffer.get(it) })

    // The smallest accepted input is 169 + 1673 = 1842 bytes, which is a prekey packet.
    require(PREFIX_BYTES + 1_673 <= input.size && input.size <= MAX_UNSIGNED)
    val reader = ByteBuffer.wrap(input)
    // The header must equal the three ints that encoded writes first.
    require(reader.int == 1_347_569_744 &&
      reader.int == 2 &&
      reader.int == 2)
    val purpose = reader.get().toInt()
    require(purpose in 1..2)
    val bindingDigest = digest(reader)
    val nonce = digest(reader)
    val created = reader.long
    val selectionUntil = reader.long
    val generation = reader.long
    val previous = digest(reader)
    val reference = digest(reader)
    // The packet's create then enforces the exact material length for the decoded purpose.
    val material = NativeRatchetCrypto.bytes(reader, 3_241)
    try {
      // Any trailing bytes make the input invalid.
      require(!reader.hasRemaining())
      return NativeHandshakeGenerationPacket.create(
        if (purpose == 1) NativeRatchetHandshakePurpose.PREKEY else NativeRatchetHandshakePurpose.INITIATOR,
        bindingDigest, nonce, created, selectionUntil, generation, previous, reference, material,
      )
    } finally {
      // The packet's create keeps its own copy, so this buffer is wiped whether or not creation
      // succeeds.
      material.fill(0)
    }
  }

  /**
   * The material starts with a magic int for the purpose, then version 1, the 32-byte binding
   * digest, a 65-byte classical point and a 1568-byte ML-KEM public key. An initiator's material
   * has one more 1568-byte block, so a prekey totals 4+4+32+65+1568 = 1673 bytes and an initiator
   * 3241. A short buffer makes the ByteBuffer reads throw.
   */
  internal fun requireMaterial(purpose: NativeRatchetHandshakePurpose, bindingDigest: String, material: ByteArray) {
    val reader = ByteBuffer.wrap(material)
    require(reader.int == if (purpose == NativeRatchetHandshakePurpose.PREKEY) 1_347_571_761 else 1_347_569_713)
    require(reader.int == 1)
    require(NativeWire.hex(ByteArray(32).also { reader.get(it) }) == bindingDigest)
    val classical = ByteArray(65).also { reader.get(it) }
    val mlKem = ByteArray(1_568).also { reader.get(it) }
    try {
      NativeRatchetCrypto.point(classical)
      require(NativeMlKem.publicKeyValid(mlKem))
    } finally {
      classical.fill(0)
      mlKem.fill(0)
    }
    require(reader.remaining() == if (purpose == NativeRatchetHandshakePurpose.INITIATOR) 1_568 else 0)
  }

  fun proofContext(
    binding: NativeRatchetBinding,
    certificate: NativeDeviceCertificate,
    packet: NativeHandshakeGenerationPacket,
  ): ByteArray {
    // The certificate must belong to the binding's party for this packet's role before any signing
    // context is produced.
    requireSigner(binding, certificate, packet)
    val input = packet.encoded()
    // The context is bound to SIGNATURE_DOMAIN, and the encoded copy is wiped after use.
    return try { certificate.scope.context(SIGNATURE_DOMAIN, input) } finally { input.fill(0) }
  }

  fun signed(packet: NativeHandshakeGenerationPacket, signature: ByteArray): ByteArray {
    // Signatures of 8 to 144 bytes keep the frame within MAX_SIGNED.
    require(8 <= signature.size && signature.size < 145)
    val encoded = packet.encoded()
    return try {
      NativeRatchetCrypto.frame {
        it.writeInt(encoded.size); it.write(encoded); it.writeInt(signature.size); it.write(signature)
      }
    } finally {
      encoded.fill(0)
    }
  }

  fun verifySigned(
    binding: NativeRatchetBinding,
    certificate: NativeDeviceCertificate,
    expected: NativeRatchetHandshakePurpose,
    incoming: ByteArray,
  ): NativeHandshakeVerifiedGeneration = NativeHandshakeVerifiedGeneration.verify(binding, certificate, expected, incoming)

  private fun requireSigner(
    binding: NativeRatchetBinding,
    certificate: NativeDeviceCertificate,
    packet: NativeHandshakeGenerationPacket,
  ) {
    require(packet.bindingDigest == NativeWire.hex(binding.digest()))
    // INITIATOR packets are checked against party(true) of the binding, and PREKEY packets against
    // party(false).
    val party = binding.party(packet.purpose == NativeRatchetHandshakePurpose.INITIATOR)
    require(certificate.scope == party.scope && certificate.device == party.device &&
      NativeWire.hex(certificate.digest()) == party.certificate)
  }

  /**
   * Only prekey generations chain. The next one needs the same binding, a generation exactly one
   * higher, previous equal to the old verified digest, a created time no earlier, a later
   * selection end and a new nonce. For example, generation 4 with selectionUntil 1000 may be
   * followed by generation 5 with selectionUntil 1001 or more.
   */
  fun requireSuccessor(previous: NativeHandshakeVerifiedGeneration, next: NativeHandshakeVerifiedGeneration) {
    previous.requireOpen(); next.requireOpen()
    val old = previous.packet; val value = next.packet
    require(old.purpose == NativeRatchetHandshakePurpose.PREKEY && value.purpose == old.purpose &&
      old.bindingDigest == value.bindingDigest)
    // The cap stops old.generation + 1 from passing create's limit of 2^53 − 1.
    require(old.generation < 9_007_199_254_740_991L && value.generation == old.generation + 1 &&
      value.previous == previous.digest)
    require(value.created >= old.created && value.selectionUntil > old.selectionUntil &&
      value.nonce != old.nonce)
  }

  /**
   * An initiator answers one prekey. It names the prekey's verified digest as its reference,
   * copies its generation, previous and selection end, and must be created inside the prekey's
   * half-open window [created, selectionUntil).
   */
  fun requireReference(prekey: NativeHandshakeVerifiedGeneration, initiator: NativeHandshakeVerifiedGeneration) {
    prekey.requireOpen(); initiator.requireOpen()
    val selected = prekey.packet; val request = initiator.packet
    require(selected.purpose == NativeRatchetHandshakePurpose.PREKEY &&
      request.purpose == NativeRatchetHandshakePurpose.INITIATOR)
    require(request.bindingDigest == selected.bindingDigest && request.reference == prekey.digest &&
      request.generation == selected.generation && request.previous == selected.previous)
    require(request.created >= selected.created && request.created < selected.selectionUntil &&
      request.selectionUntil == selected.selectionUntil)
  }
}
