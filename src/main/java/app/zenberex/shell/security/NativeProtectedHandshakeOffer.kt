/*
 * Holds copies of a received handshake offer's proof, optional prekey and optional signed
 * membership header. Accessors hand out fresh copies and throw NativeVaultLocked after close,
 * which zeroes the stored arrays. Synchronization keeps close from racing a copy.
 */
package app.zenberex.shell.security

class NativeProtectedHandshakeOffer internal constructor(
    val sequence: Long,
    val binding: NativeRatchetBinding,
    val kind: String,
    val digest: String,
    val expiresAt: Long,
    proof: ByteArray,
    prekey: ByteArray?,
    header: ByteArray?
) : AutoCloseable {
    private val proof = proof.copyOf()
    private val prekey = prekey?.copyOf()
    private val header = header?.copyOf()
    private var closed = false

    @Synchronized
    fun proof(): ByteArray {
        if (closed) throw NativeVaultLocked()
        return proof.copyOf()
    }

    @Synchronized
    fun referencedPrekey(): ByteArray? {
        if (closed) throw NativeVaultLocked()
        return prekey?.copyOf()
    }

    @Synchronized
    fun signedMembershipHeader(): ByteArray? {
        if (closed) throw NativeVaultLocked()
        return header?.copyOf()
    }

    /**
     * Calling close twice just zeroes the arrays again.
     */
    @Synchronized
    override fun close() {
        closed = true
        proof.fill(0)
        prekey?.fill(0)
        header?.fill(0)
    }
}
