/*
 * Ties an AutoCloseable to a lifetime measured on an injected nanosecond clock, closing it when a
 * scheduled timer fires or when a liveness check finds it closed, expired or the clock running
 * backward. create reads the clock once, accepts a lifetime of 1 ns to 15 minutes, builds the
 * owner, then install schedules a close callback for the remaining time. Any failure during setup
 * closes the owner, or the bare resource if no owner exists yet, and rethrows.
 */
package app.zenberex.shell.security

/** Owns one resource for a bounded lifetime; close() is terminal and idempotent. */
class NativeTransportDeadlineOwner private constructor(
    private val resource: AutoCloseable,
    private val started: Long,
    private val lifetime: Long,
    private val clock: () -> Long
) : AutoCloseable {
    private val mutex = Any()
    /**
     * Last accepted clock reading; any later reading below it is treated as regression and fails
     * the check.
     */
    private var observed = started
    private var timer: AutoCloseable? = null
    private var closed = false

    fun requireActive() {
        remainingLifetimeNanos()
    }

    /** Returns remaining time, throws if closed/regressed/expired, and records the observed clock. */
    fun remainingLifetimeNanos(): Long = try {
        val current = clock()
        synchronized(mutex) {
            val elapsed = current - started
            // With started=100 and lifetime=50, a reading of 149 returns 1, while 150 throws.
            if (closed || current - observed < 0 || elapsed < 0 || elapsed >= lifetime)
                throw NativeVaultLocked()
            observed = current
            lifetime - elapsed
        }
    } catch (failure: Throwable) {
        // Every failure, including the lock error just raised, closes the timer and resource
        // before rethrowing.
        disposeAfter(failure)
        throw failure
    }

    private fun install(schedule: (Long, () -> Unit) -> AutoCloseable) {
        val newTimer = schedule(remainingLifetimeNanos()) { close() }
        val owned = synchronized(mutex) {
            // If close already ran, for example because the timer fired at once, the new timer is
            // not stored and is closed below.
            if (closed) false else {
                check(timer == null)
                timer = newTimer
                true
            }
        }
        if (!owned) newTimer.close()
        // Checking again after scheduling catches expiry or closure that happened while the timer
        // was being installed.
        requireActive()
    }

    private fun disposeAfter(failure: Throwable) {
        try { close() } catch (closeFailure: Throwable) {
            if (closeFailure !== failure) failure.addSuppressed(closeFailure)
        }
    }

    override fun close() {
        val deadline = synchronized(mutex) {
            // Returning from inside the lock exits close entirely, so later calls do nothing.
            if (closed) return
            closed = true
            timer.also { timer = null }
        }
        try {
            // The timer is closed first; the finally closes the resource even if closing the timer
            // throws.
            deadline?.close()
        } finally {
            resource.close()
        }
    }

    companion object {
        const val MAX_LIFETIME_NANOS = 15L * 60L * 1_000_000_000L

        fun start(
            resource: AutoCloseable,
            lifetimeNanos: Long,
            clock: () -> Long,
            schedule: (Long, () -> Unit) -> AutoCloseable
        ) = create(resource, clock, schedule) { lifetimeNanos }

        fun startUntil(
            resource: AutoCloseable,
            deadlineNanos: Long,
            clock: () -> Long,
            schedule: (Long, () -> Unit) -> AutoCloseable
        ) = create(resource, clock, schedule) { started -> deadlineNanos - started }

        private fun create(
            resource: AutoCloseable,
            clock: () -> Long,
            schedule: (Long, () -> Unit) -> AutoCloseable,
            lifetime: (Long) -> Long
        ): NativeTransportDeadlineOwner {
            var owner: NativeTransportDeadlineOwner? = null
            try {
                val started = clock()
                val lifetimeNanos = lifetime(started)
                require(lifetimeNanos in 1..MAX_LIFETIME_NANOS)
                owner = NativeTransportDeadlineOwner(resource, started, lifetimeNanos, clock)
                owner.install(schedule)
                return owner
            } catch (failure: Throwable) {
                try {
                    // An existing owner's close releases the resource; otherwise the resource is
                    // closed directly.
                    owner?.close() ?: resource.close()
                } catch (closeFailure: Throwable) {
                    if (closeFailure !== failure) failure.addSuppressed(closeFailure)
                }
                throw failure
            }
        }
    }
}
