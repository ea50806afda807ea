/*
 * Holds one artifact's encrypted bytes and hands out copies of them until close wipes the buffer,
 * after which reads throw.
 */
package app.zenberex.shell.security

class NativeLegacyArchive4EncryptedArtifact(
    val descriptor: NativeLegacyArtifactDescriptor,
    private val encrypted: ByteArray,
) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun page(): ByteArray {
        if (closed) throw NativeVaultLocked()
        return encrypted.copyOf()
    }

    @Synchronized
    override fun close() {
        closed = true
        encrypted.fill(0)
    }
}
