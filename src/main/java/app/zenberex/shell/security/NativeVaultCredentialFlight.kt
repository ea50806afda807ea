/*
 * Runs drain once, on the first close only, even when close races or repeats.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeVaultCredentialFlight(private val drain: () -> Unit) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    override fun close() { if (closed.compareAndSet(false, true)) drain() }
}
