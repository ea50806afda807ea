/*
 * Describes one archived key by surface, reference and epoch, with a 32-byte digest of its wrapped
 * form and, for p256 surfaces, a public point; all of these are validated on construction. encoded
 * produces the framed bytes that decode parses back and that the inventory chain hashes. Ordering
 * uses only surface, reference and epoch, while matches compares full encodings. requireMaterial
 * checks opened key bytes against the shape the surface expects.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import kotlin.text.Charsets

/** Sortable descriptor of one archived legacy key. */
class NativeLegacyKeyDescriptor(
  val surface: NativeLegacyKeySurface,
  val reference: String,
  val epoch: Long,
  wrappedDigest: ByteArray,
  publicPoint: ByteArray = ByteArray(0),
) : Comparable<NativeLegacyKeyDescriptor> {
  /**
   * Both arrays are copied on entry and again by their getters, so outside changes never reach the
   * descriptor.
   */
  private val wrapped: ByteArray = wrappedDigest.copyOf()
  private val point: ByteArray = publicPoint.copyOf()

  init {
    require(reference.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    // The epoch must lie in [0, 2^53).
    require(epoch >= 0L && epoch < (1L shl 53))
    require(wrapped.size == 32)
    // Only p256 surfaces carry a point; every other surface must have an empty one.
    if (surface.p256) {
      NativeLegacyIdentity.requirePoint(point)
    } else {
      require(point.size == 0)
    }
  }

  fun wrappedDigest(): ByteArray = wrapped.copyOf()

  fun publicPoint(): ByteArray = point.copyOf()

  /** Returns the exact descriptor frame. */
  fun encoded(): ByteArray =
    NativeWire.frame(
      listOf(
        NativeLegacyArchiveChunks.number(surface.ordinal.toLong()),
        reference.toByteArray(Charsets.US_ASCII),
        NativeLegacyArchiveChunks.number(epoch),
        wrapped,
        point,
      ),
    )

  /**
   * The wrapped digest and the point are ignored here, so two descriptors that differ only in
   * those compare equal; matches tells them apart.
   */
  override fun compareTo(other: NativeLegacyKeyDescriptor): Int =
    compareValuesBy(this, other, { it.surface.ordinal }, { it.reference }, { it.epoch })

  fun matches(other: NativeLegacyKeyDescriptor): Boolean =
    MessageDigest.isEqual(encoded(), other.encoded())

  /** Checks key material against the descriptor's exact cryptosystem. */
  fun requireMaterial(material: ByteArray) {
    // The material must be accepted by fromArchive together with the stored point; the resulting
    // identity is closed at once.
    if (surface.p256) {
      NativeLegacyIdentity.fromArchive(material, point).close()
      return
    }
    // BOOK keys may be 32 or 64 bytes, matching openBook's output check; all other non-p256
    // surfaces need exactly 32.
    if (surface == NativeLegacyKeySurface.BOOK) {
      require(
        material.size == 32 ||
          material.size == 64,
      )
      return
    }
    require(material.size == 32)
  }

  companion object {
    fun decode(input: ByteArray): NativeLegacyKeyDescriptor {
      val fields = NativeLegacyArchiveChunks.parts(input, 5, 512)
      val ordinal = NativeLegacyArchiveChunks.readNumber(fields[0])
      // Rejects ordinals beyond the known surfaces before indexing entries.
      require(ordinal < NativeLegacyKeySurface.entries.size)
      val reference = String(fields[1], Charsets.US_ASCII)
      // Decoding as US-ASCII replaces non-ASCII bytes, so the re-encoded bytes differ and the
      // descriptor is rejected.
      require(
        MessageDigest.isEqual(fields[1], reference.toByteArray(Charsets.US_ASCII)),
      )
      return NativeLegacyKeyDescriptor(
        NativeLegacyKeySurface.entries[ordinal.toInt()],
        reference,
        NativeLegacyArchiveChunks.readNumber(fields[2]),
        fields[3],
        fields[4],
      )
    }
  }
}
