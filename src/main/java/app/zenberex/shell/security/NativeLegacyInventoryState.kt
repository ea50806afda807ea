/*
 * Folds legacy key descriptors into a running hash chain plus a count per surface, and then into
 * one final digest. add must be called once per descriptor, in strictly increasing order. The
 * first descriptor must be the account's IDENTITY entry at epoch 0. digest and encodedCounts only
 * read the state.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/** Independent monotonic inventory accumulator. */
class NativeLegacyInventoryState(
  val scope: NativeRecoveryScope,
) {
  private var chain: ByteArray =
    NativeWire.hash(
      scope.context("pearl/legacy-archive/inventory-start/draft3"),
    )
  private val counts = LongArray(NativeLegacyKeySurface.entries.size)
  var total: Long = 0L
    private set
  private var prior: NativeLegacyKeyDescriptor? = null

  /** Admits one descriptor in strict descriptor order and updates the commitments. */
  fun add(descriptor: NativeLegacyKeyDescriptor) {
    // The cap is 2^53 − 1, so the count stays exactly representable as a double-precision integer.
    require(total < 9_007_199_254_740_991L)
    val previous = prior
    // compareTo orders by surface ordinal, then reference, then epoch, so an equal descriptor (a
    // duplicate) is rejected just like an out-of-order one.
    require(previous == null || previous < descriptor)
    if (total == 0L) {
      require(
        descriptor.surface == NativeLegacyKeySurface.IDENTITY &&
          descriptor.reference == scope.account &&
          descriptor.epoch == 0L,
      )
    } else {
      require(
        descriptor.surface != NativeLegacyKeySurface.IDENTITY,
      )
    }
    // Each link hashes the previous chain value framed with the descriptor's encoding, so the
    // result depends on every descriptor and on their order.
    chain = NativeWire.hash(NativeWire.frame(listOf(chain, descriptor.encoded())))
    counts[descriptor.surface.ordinal] += 1L
    total += 1L
    prior = descriptor
  }

  fun surfaceCounts(): LongArray = counts.copyOf()

  /**
   * Writes one big-endian long per surface in ordinal order; for example, three surfaces give 24
   * bytes.
   */
  fun encodedCounts(): ByteArray {
    val output = ByteBuffer.allocate(counts.size * 8)
    counts.forEach(output::putLong)
    return output.array()
  }

  fun digest(): ByteArray =
    NativeWire.hash(
      scope.context(
        "pearl/legacy-archive/inventory-final/draft3",
        NativeWire.frame(
          listOf(chain, NativeLegacyArchiveChunks.number(total), encodedCounts()),
        ),
      ),
    )
}
