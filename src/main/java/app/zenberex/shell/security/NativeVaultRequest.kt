/*
 * Calls cancel on the first close only; repeated or concurrent closes do nothing.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeVaultRequest(private val cancel: () -> Unit) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) cancel()
    }
}
