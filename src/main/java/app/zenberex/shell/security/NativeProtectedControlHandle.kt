/*
 * Keeps private copies of an outgoing control envelope and optional header together with their
 * binding metadata, and hands out fresh copies until close zeroes both. Each accessor and close
 * lock the instance, so a read cannot overlap a wipe.
 */
package app.zenberex.shell.security

class NativeProtectedControlHandle internal constructor(
    val context: NativeOutgoingContext,
    val binding: NativeRatchetBinding,
    val parent: String,
    val parentDigest: String,
    val epoch: Long,
    val membership: String,
    header: ByteArray?,
    envelope: ByteArray,
) : AutoCloseable {
    private var closed = false

    private val bytes = envelope.copyOf()
    private val header = header?.copyOf()

    @Synchronized
    fun envelope(): ByteArray {
        // After close, both accessors throw NativeVaultLocked.
        if (closed) throw NativeVaultLocked()
        return bytes.copyOf()
    }

    @Synchronized
    fun header(): ByteArray? {
        if (closed) throw NativeVaultLocked()
        return header?.copyOf()
    }

    @Synchronized
    override fun close() {
        closed = true
        bytes.fill(0)
        header?.fill(0)
    }
}
