/*
 * Runs a custody phase under a 60-second deadline. The resource given to the deadline owner calls
 * cancel only if the phase has not completed, and the canceled flag lets cancel run at most once.
 * finish marks the phase complete and closes the deadline.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

internal class NativeProtectedCustodyPhaseOwner private constructor(
    cancel: () -> Unit,
    clock: () -> Long,
    schedule: (Long, () -> Unit) -> AutoCloseable,
) : AutoCloseable {

    private val completed = AtomicBoolean(false)

    private val canceled = AtomicBoolean(false)

    private val deadline = NativeTransportDeadlineOwner.start(
        resource = AutoCloseable {
            if (!completed.get() && canceled.compareAndSet(false, true)) cancel()
        },
        lifetimeNanos = TIMEOUT_NANOS,
        clock = clock,
        schedule = schedule,
    )

    fun requireActive() {
        deadline.requireActive()
        if (completed.get() || canceled.get()) throw NativeVaultLocked()
    }

    fun finish() {
        requireActive()
        // A second finish fails the compareAndSet. canceled is checked again because the deadline
        // may have fired after requireActive.
        if (!completed.compareAndSet(false, true) || canceled.get()) throw NativeVaultLocked()
        deadline.close()
    }

    override fun close() {
        deadline.close()
    }

    companion object {
        fun start(
            cancel: () -> Unit,
            clock: () -> Long,
            schedule: (Long, () -> Unit) -> AutoCloseable,
        ): NativeProtectedCustodyPhaseOwner = NativeProtectedCustodyPhaseOwner(
            cancel = cancel,
            clock = clock,
            schedule = schedule,
        )

        /**
         * 60 seconds in nanoseconds.
         */
        private const val TIMEOUT_NANOS: Long = 60_000_000_000L
    }
}
