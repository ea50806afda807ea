/*
 * Keeps private copies of a file key and digest, passes them to an attachment together with the
 * segment algorithm, and zeroes the key on close.
 */
package app.zenberex.shell.security

class NativeRatchet3SealedFile(
    key: ByteArray,
    digest: ByteArray,
    val size: Long,
) : AutoCloseable {
    private val secret = key.copyOf()
    private val hash = digest.copyOf()

    fun attachment(upload: String): NativeRatchet3Attachment =
        NativeRatchet3Attachment(NativeRatchet3Segments.ALGORITHM, secret, hash, size, upload)

    fun digest(): ByteArray = hash.copyOf()

    override fun close() {
        secret.fill(0)
    }
}
