package app.zenberex.shell.security

/** Length and 32-byte digest of a legacy cipher blob; an empty blob carries an all-zero digest. */
class NativeLegacyCipherBlob(val length: Long, digest: ByteArray) {
    /**
     * The digest is copied in and out, so callers cannot change the stored value.
     */
    private val digest = digest.copyOf()
    init {
        // The length must stay below 2^53 (9,007,199,254,740,992). A zero length must carry an
        // all-zero digest.
        require(
            length in 0..<9_007_199_254_740_992L &&
                digest.size == 32 &&
                (length != 0L || digest.all { it == 0.toByte() })
        )
    }

    fun digest(): ByteArray = digest.copyOf()
    companion object {
        fun decode(bytes: ByteArray): NativeLegacyCipherBlob {
            // The blob is two framed parts within 64 bytes: a length number and a digest.
            val parts = NativeLegacyArchiveChunks.parts(bytes, 2, 64)
            return NativeLegacyCipherBlob(
                NativeLegacyArchiveChunks.readNumber(parts[0]),
                parts[1],
            )
        }
    }
}
