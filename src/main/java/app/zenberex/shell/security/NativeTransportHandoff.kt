/*
 * Holds an acquired resource until a single staged value is admitted, after which close leaves
 * that resource open. Only the first stage is accepted; a rejected value is closed immediately.
 */
package app.zenberex.shell.security

/** Owns an acquired resource until one staged value is admitted and transferred. */
class NativeTransportHandoff<T : AutoCloseable>(
    private val untransferred: AutoCloseable
) : AutoCloseable {
    private val mutex = Any()
    private var staged: T? = null
    private var transferred = false
    private var closed = false

    fun stage(value: T) {
        val accepted = synchronized(mutex) {
            // A second stage, or staging after admit or close, is rejected.
            if (closed || transferred || staged != null) false else {
                staged = value
                true
            }
        }
        if (!accepted) {
            value.close()
            throw NativeVaultLocked()
        }
    }

    fun admit(allowed: () -> Boolean): T {
        return synchronized(mutex) {
            // allowed() runs under the lock, so close cannot interleave between the check and the
            // transfer.
            if (closed || transferred || !allowed()) throw NativeVaultLocked()
            requireNotNull(staged).also { staged = null; transferred = true }
        }
    }

    override fun close() {
        val releaseValue: T?
        val releaseOwner: Boolean
        synchronized(mutex) {
            if (closed) return
            closed = true
            releaseValue = staged
            // After a successful admit the underlying resource is not closed here.
            releaseOwner = !transferred
            staged = null
        }
        try {
            releaseValue?.close()
        } finally {
            if (releaseOwner) untransferred.close()
        }
    }
}
