/*
 * Holds one received envelope and its optional header, with metadata, in private copies. Each
 * accessor returns a fresh copy. Once close has zeroed both arrays, the accessors throw
 * NativeVaultLocked. All three methods are synchronized, so a read cannot interleave with close.
 */
package app.zenberex.shell.security

class NativeProtectedIncoming(
    val sequence: Long,
    val sender: String,
    val device: String,
    val messageId: String,
    val binding: NativeRatchetBinding,
    envelope: ByteArray,
    val digest: String,
    val epoch: Long,
    val membership: String,
    header: ByteArray?
) : AutoCloseable {
    private val envelope = envelope.copyOf()
    private val header = header?.copyOf()
    private var closed = false

    @Synchronized
    fun envelope(): ByteArray {
        if (closed) throw NativeVaultLocked()
        return envelope.copyOf()
    }

    @Synchronized
    fun signedMembershipHeader(): ByteArray? {
        if (closed) throw NativeVaultLocked()
        return header?.copyOf()
    }

    @Synchronized
    override fun close() {
        closed = true
        envelope.fill(0)
        header?.fill(0)
    }
}
