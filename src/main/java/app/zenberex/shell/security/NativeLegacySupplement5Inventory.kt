/*
 * Builds a running hash and totals over supplement descriptors, starting from two 32-byte values
 * bound under a scoped start label. `add` must receive descriptors in strictly ascending
 * `compareTo` order. Each call updates `count`, `bytes` and `pages` and folds the descriptor's
 * encoding into `chain`. `digest` binds base, floor, chain and the totals under a final label, and
 * `requireSummary` compares all of them with a summary.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacySupplement5Inventory(
    private val scope: NativeRecoveryScope,
    base: ByteArray,
    floor: ByteArray,
) {
    private val base = base.copyOf()
    private val floor = floor.copyOf()
    private var chain = NativeWire.hash(
        scope.context(
            "pearl/legacy-supplements/inventory-start/draft5",
            NativeWire.frame(listOf(base, floor)),
        ),
    )
    private var prior: NativeLegacySupplement5Descriptor? = null
    var count = 0L
        private set
    var bytes = 0L
        private set
    var pages = 0L
        private set

    init {
        require(base.size == 32 && floor.size == 32)
    }

    fun add(descriptor: NativeLegacySupplement5Descriptor) {
        // All checks run before any state changes, so a rejected descriptor leaves the totals
        // untouched. Totals stay at or below 2^53 − 1.
        require(
            count < 9_007_199_254_740_991L &&
                bytes <= 9_007_199_254_740_991L - descriptor.length &&
                pages <= 9_007_199_254_740_991L - descriptor.pages,
        )
        // Descriptors must arrive in strictly ascending order.
        prior?.let { require(it < descriptor) }
        count += 1
        bytes += descriptor.length
        pages += descriptor.pages
        prior = descriptor
        // Each step hashes the previous chain together with the next encoding, so the final value
        // depends on the order of descriptors as well as on their content.
        chain = NativeWire.hash(NativeWire.frame(listOf(chain, descriptor.encoded())))
    }

    fun digest(): ByteArray = NativeWire.hash(
        scope.context(
            "pearl/legacy-supplements/inventory-final/draft5",
            NativeWire.frame(listOf(
                base,
                floor,
                chain,
                NativeLegacyArchiveChunks.number(count),
                NativeLegacyArchiveChunks.number(bytes),
                NativeLegacyArchiveChunks.number(pages),
            )),
        ),
    )

    /**
     * Passes only when all three totals and the recomputed final digest agree.
     */
    fun requireSummary(summary: NativeLegacyArchive5SupplementSummary) {
        require(
            count == summary.count &&
                bytes == summary.bytes &&
                pages == summary.pages &&
                MessageDigest.isEqual(digest(), summary.inventoryDigest()),
        )
    }
}
