/*
 * Holds one queued ciphertext together with its certificate and checkpoint copies, all tied to the
 * queue that owns it. Accessors refuse to work once the delivery is closed. envelope() also asks
 * the owner whether the delivery may still be sent. close() zeroes the ciphertext and then tells
 * the owner to forget the delivery.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeOutgoingDelivery internal constructor(
    private val owner: NativeOutgoingQueue,
    val context: NativeOutgoingContext,
    val target: NativeOutgoingTarget,
    certificate: ByteArray,
    checkpoint: ByteArray,
    ciphertext: ByteArray,
) : AutoCloseable {
    private val mutex = Any()
    private val certificateId = certificate.copyOf()
    private val creationCheckpoint = checkpoint.copyOf()
    private val bytes = ciphertext.copyOf()
    /**
     * The SHA-256 digest is taken at construction, so it stays readable after close even though
     * the ciphertext bytes are zeroed.
     */
    private val ciphertextId = MessageDigest.getInstance("SHA-256").digest(bytes)
    private var closed = false

    internal fun requireOpen() = synchronized(mutex) {
        if (closed) throw NativeVaultLocked()
    }

    fun certificateDigest(): ByteArray {
        requireOpen()
        return certificateId.copyOf()
    }

    fun checkpointAtCreation(): ByteArray {
        requireOpen()
        return creationCheckpoint.copyOf()
    }

    fun ciphertextDigest(): ByteArray {
        requireOpen()
        return ciphertextId.copyOf()
    }

    fun envelope(): ByteArray {
        requireOpen()
        owner.requireDeliverable(this)
        // Closed is checked again under the lock because close() may run between the first check
        // and the owner's deliverability check.
        return synchronized(mutex) {
            if (closed) throw NativeVaultLocked()
            bytes.copyOf()
        }
    }

    override fun close() {
        synchronized(mutex) {
            // Repeated closes return early, so owner.forget runs only on the first close, and it
            // runs outside the lock.
            if (closed) return
            closed = true
            bytes.fill(0)
        }
        owner.forget(this)
    }
}
