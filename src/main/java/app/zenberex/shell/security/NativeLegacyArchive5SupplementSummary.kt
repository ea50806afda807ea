package app.zenberex.shell.security

class NativeLegacyArchive5SupplementSummary(
    val count: Long,
    val bytes: Long,
    val pages: Long,
    inventory: ByteArray,
    val incomplete: Long,
) {
    private val inventory = inventory.copyOf()

    init {
        // Counters must stay within the exactly representable integer range of a double (2^53).
        require(
            listOf(count, bytes, pages).all { it in 0L until 9_007_199_254_740_992L } &&
                this.inventory.size == 32,
        )
        if (count == 0L) {
            require(bytes == 0L && pages == 0L)
        } else {
            // Every item holds at least one byte and one page, and every page at least one byte.
            // For example, 61,441 bytes need at least 2 pages.
            require(bytes >= count)
            // At least one page per 61440 bytes is needed.
            require(pages in count..bytes && pages >= ((bytes - 1L) / 61_440L) + 1L)
        }
        NativeLegacyArchive5Incomplete.requireIncomplete(incomplete)
    }

    fun inventoryDigest(): ByteArray = inventory.copyOf()
}
