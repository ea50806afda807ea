/*
 * Hashes descriptors into a running chain and keeps count, byte and page totals, all starting from
 * a hash of the scope context over a 32-byte key inventory digest. Each add() checks overflow and
 * strict ordering before it changes any state, so a rejected descriptor leaves the inventory
 * unchanged. digest() binds the key inventory, the chain head and all three totals under a
 * separate final context. It can be called at any point without resetting anything, so it reflects
 * only what has been added so far.
 */
package app.zenberex.shell.security

class NativeLegacyArtifactInventory(
        val scope: NativeRecoveryScope,
        keyInventory: ByteArray,
    ) {
        private val keyInventory = keyInventory.copyOf()
        private var chain =
            NativeWire.hash(
                scope.context(
                    "pearl/legacy-artifacts/inventory-start/draft4",
                    keyInventory,
                ),
            )
        /**
         * This holds the last accepted descriptor and is null before the first add.
         */
        private var prior: NativeLegacyArtifactDescriptor? = null
        var total = 0L
            private set
        var bytes = 0L
            private set
        var pages = 0L
            private set

        init {
            require(keyInventory.size == 32)
        }

        fun add(descriptor: NativeLegacyArtifactDescriptor) {
            // Totals must stay at or below 2^53 - 1.
            require(
                total < 9_007_199_254_740_991L
            )
            // Subtracting from the limit checks for overflow without ever computing an overflowing
            // sum.
            require(
                bytes <= 9_007_199_254_740_991L - descriptor.length &&
                    pages <= 9_007_199_254_740_991L - descriptor.pages,
            )
            val previous = prior
            // Strictly increasing order rejects duplicates and any pair that compareTo treats as
            // equal.
            require(previous == null || previous < descriptor)
            total += 1
            bytes += descriptor.length
            pages += descriptor.pages
            // Each step hashes the framed pair of the previous chain value and the new encoding,
            // so order and content both affect the result.
            chain = NativeWire.hash(NativeWire.frame(listOf(chain, descriptor.encoded())))
            prior = descriptor
        }

        fun digest(): ByteArray =
            NativeWire.hash(
                scope.context(
                    "pearl/legacy-artifacts/inventory-final/draft4",
                    NativeWire.frame(
                        listOf(
                            keyInventory,
                            chain,
                            NativeLegacyArchiveChunks.number(total),
                            NativeLegacyArchiveChunks.number(bytes),
                            NativeLegacyArchiveChunks.number(pages),
                        ),
                    ),
                ),
            )
}
