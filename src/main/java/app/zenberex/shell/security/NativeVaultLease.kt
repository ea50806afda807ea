/*
 * requireActive consults allowed() on every call. Once closed, the lease stays revoked and always
 * throws NativeVaultLocked.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeVaultLease(private val allowed: () -> Boolean) : AutoCloseable {
    private val revoked = AtomicBoolean(false)
    fun requireActive() {
        if (revoked.get() || !allowed()) throw NativeVaultLocked()
    }

    override fun close() = revoked.set(true)
}
