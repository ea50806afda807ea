/*
 * Limits how long a device proof may be used, by two clocks: monotonic time since started must
 * stay under 60 seconds, and wall-clock time must fall in [createdAt, expiresAt). Every failed
 * check, and any exception while checking, closes the deadline, and once closed requireActive
 * always throws NativeVaultLocked.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeDeviceProofDeadline(
    val scope: NativeVaultScope,
    val purpose: NativeDeviceSigningPurpose,
    private val expiresAt: Long,
    private val createdAt: Long,
    private val started: Long,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    private val closed = AtomicBoolean()

    fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        try {
            val elapsed = clock() - started
            val now = wallClock()
            // At most 60 seconds of monotonic time since the proof was started.
            if (
                elapsed !in 0L..<60_000_000_000L ||
                    now !in createdAt..<expiresAt || closed.get()
            ) {
                throw NativeVaultLocked()
            }
        } catch (error: Exception) {
            // Closing on any error makes the failure permanent for later calls.
            close()
            throw error
        }
    }

    fun requireScope(
        scope: NativeVaultScope,
        purpose: NativeDeviceSigningPurpose,
    ) {
        requireActive()
        require(this.scope == scope && this.purpose == purpose)
    }

    /**
     * Returns started plus the shorter of 60 s and the wall-clock window, in nanoseconds; for
     * example createdAt 1000 and expiresAt 31000 give 30000 ms, so started + 30,000,000,000.
     * Overflow or an empty window throws and closes.
     */
    fun monotonicDeadlineNanos(): Long {
        requireActive()
        try {
            val milliseconds =
                minOf(
                    60_000L,
                    Math.subtractExact(expiresAt, createdAt),
                )
            require(milliseconds > 0)
            return Math.addExact(started, Math.multiplyExact(milliseconds, 1_000_000L))
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    override fun close() {
        closed.set(true)
    }
}
