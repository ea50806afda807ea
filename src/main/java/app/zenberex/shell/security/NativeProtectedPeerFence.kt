/*
 * Binds work to one peer trust revision and fails with NativeVaultLocked once closed or
 * NativeVaultConflict once the supplier's encoded revision differs.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

internal class NativeProtectedPeerFence(
    private val expected: NativePeerTrustRevision,
    private val current: () -> NativePeerTrustRevision,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    fun requireCurrent() {
        if (closed.get()) throw NativeVaultLocked()
        if (expected.encoded() != current().encoded()) throw NativeVaultConflict()
        // Rechecked so a close racing the comparison still reports locked.
        if (closed.get()) throw NativeVaultLocked()
    }

    fun revision(): NativePeerTrustRevision {
        requireCurrent()
        return expected
    }

    override fun close() {
        closed.set(true)
    }
}
