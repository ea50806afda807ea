package app.zenberex.shell.security

// Legacy P-256 identity: archived private key bytes and the uncompressed public point.
class NativeLegacyIdentity private constructor(
    private val privateBytes: ByteArray,
    private val point: ByteArray,
) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun publicPoint(): ByteArray {
        check(!closed)
        return point.copyOf()
    }

    @Synchronized
    fun agree(
        peer: ByteArray,
    ): ByteArray {
        check(!closed)
        return NativeP256.agree(privateBytes, peer)
    }

    /**
     * Copies out the private key bytes for archival.
     */
    @Synchronized
    internal fun archiveBytes(): ByteArray {
        // The caller owns the returned copy, and close() does not wipe it.
        check(!closed)
        return privateBytes.copyOf()
    }

    @Synchronized
    override fun close() {
        closed = true
        privateBytes.fill(0)
    }

    companion object {
        private val prefix = byteArrayOf(
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
            0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d,
            0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
        )

        fun requirePoint(point: ByteArray) {
            // Exactly 65 bytes with a leading 0x04, so publicKey always receives prefix plus a
            // full uncompressed point.
            require(point.size == 65 && point[0] == 4.toByte())
            NativeP256.publicKey(prefix + point)
        }

        // Rebuilds an identity from archived private key bytes, checking them against the point.
        internal fun fromArchive(`private`: ByteArray, point: ByteArray): NativeLegacyIdentity {
            requirePoint(point)
            // The pair is checked before anything is copied, so a mismatched key never becomes an
            // identity.
            NativeP256.validatePair(`private`, prefix + point)
            return NativeLegacyIdentity(`private`.copyOf(), point.copyOf())
        }
    }
}
