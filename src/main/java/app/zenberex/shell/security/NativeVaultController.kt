/*
 * Coordinates one vault operation at a time: an unlock or enrollment attempt that can become an
 * open session, or a detached signing reservation, plus at most one credential flight. All mutable
 * state sits behind one monitor. Each new attempt, reservation or revocation bumps a generation
 * counter, so timers, worker callbacks and leases that carry an older generation do nothing. A
 * request runs prepare on the worker executor (open custody, get an unlock ticket, start the
 * prompt); finish then turns the authenticated cipher into an access and moves pending to active.
 * invalidate and revoke clear every slot at once and pass them to dispose, which closes resources
 * outside the lock and reports through the notifications executor.
 */
package app.zenberex.shell.security

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher

/**
 * custody is called once per attempt to open a fresh custody, which that attempt then holds until
 * it becomes the open session or is disposed.
 */
internal class NativeVaultController(
    private val custody: () -> NativeVaultCustody,
    private val records: NativeVaultRecords,
    private val authentication: NativeVaultAuthentication,
    private val timers: NativeVaultTimers,
    private val worker: Executor,
    private val notifications: Executor,
    private val clock: () -> Long,
    private val deviceReady: () -> Boolean,
    private val locked: () -> Unit,
    private val hardwareBinding: NativeHardwareDeviceBindingLookup? = null
) : AutoCloseable {
    private class Attempt(
        val generation: Long,
        val scope: NativeVaultScope,
        val complete: (NativeVaultAccess?) -> Unit
    ) {
        /**
         * Set by prepare and finish as the attempt advances; dispose closes whatever is set when
         * the attempt is revoked.
         */
        var custody: NativeVaultCustody? = null
        var ticket: NativeVaultCustody.Unlock? = null
        var prompt: AutoCloseable? = null
        var timer: AutoCloseable? = null
        /**
         * Set by systemPromptStarted; it lets pause keep the attempt alive and lets
         * credentialFlight hand out a flight.
         */
        var systemPrompt = false
        /**
         * Set once finish has taken the ticket, so a repeated callback returns early and pause no
         * longer treats the attempt as inside a prompt.
         */
        var finishing = false
        /**
         * Lets complete run at most once, even though finish's error path and dispose can both
         * deliver.
         */
        val delivered = AtomicBoolean(false)
    }

    private class Open(
        val generation: Long,
        val access: NativeVaultAccess,
        val custody: NativeVaultCustody
    ) {
        var timer: AutoCloseable? = null
    }

    /**
     * started is read from clock() at reservation time and bounds the reservation's lifetime in
     * checkDetached.
     */
    private class Detached(
        val generation: Long,
        val started: Long,
        val cancel: () -> Unit
    ) {
        var timer: AutoCloseable? = null
        var systemPrompt = false
    }

    /**
     * Snapshot of what one revocation cleared, with the generation it produced, so dispose can
     * work outside the lock and later confirm nothing new has begun.
     */
    private class Revoked(
        val attempt: Attempt?,
        val opened: Open?,
        val detached: Detached?,
        val generation: Long
    )

    /**
     * Guards every var below. valid() also takes it, which works inside other synchronized blocks
     * because JVM monitors are reentrant.
     */
    private val mutex = Any()
    private var closed = false
    private var foreground = false
    /**
     * Only moves forward. At Long.MAX_VALUE a revocation closes the controller instead of
     * wrapping.
     */
    private var generation = 0L
    private var pending: Attempt? = null
    private var active: Open? = null
    private var credentialFlight: NativeVaultCredentialFlight? = null
    private var detached: Detached? = null

    /**
     * Swallows any exception from close, so a failure on one resource never stops the rest of a
     * cleanup.
     */
    private fun release(resource: AutoCloseable?) {
        if (resource != null) {
            try {
                resource.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Marks the app foreground again. If a detached reservation became invalid or outlived its
     * window while paused, it is revoked after the lock is left, because dispose calls out.
     */
    fun resume() {
        val expired = synchronized(mutex) {
            if (closed) return
            foreground = true
            val current = detached
            var expired: Long? = null
            if (current != null) {
                try {
                    checkDetached(current)
                } catch (e: Exception) {
                    expired = current.generation
                }
            }
            expired
        }
        expired?.let { invalidate(it) }
    }

    /**
     * Accepts only the ticket of the current attempt that is not yet finishing, so a late callback
     * from an older prompt cannot flag a newer attempt.
     */
    fun systemPromptStarted(ticket: NativeVaultCustody.Unlock): Boolean {
        synchronized(mutex) {
            val current = pending ?: return false
            if (current.ticket !== ticket || current.finishing || active != null || !valid(current.generation)) {
                return false
            }
            current.systemPrompt = true
            return true
        }
    }

    /**
     * Hands out a flight only while this ticket's system prompt is running. It returns null if
     * another flight is still open.
     */
    fun credentialFlight(ticket: NativeVaultCustody.Unlock): NativeVaultCredentialFlight? {
        synchronized(mutex) {
            val current = pending ?: return null
            if (
                current.ticket !== ticket ||
                !current.systemPrompt ||
                current.finishing ||
                !valid(current.generation)
            ) {
                return null
            }
            return newCredentialFlight()
        }
    }

    /**
     * Allowed only while backgrounded and idle; check throws otherwise, and requireNotNull throws
     * if a flight is already outstanding.
     */
    fun restoreCredentialFlight(): NativeVaultCredentialFlight {
        synchronized(mutex) {
            check(
                !closed &&
                    !foreground &&
                    pending == null &&
                    active == null &&
                    detached == null
            )
            return requireNotNull(newCredentialFlight())
        }
    }

    /**
     * Allows one flight at a time. The flight's close action clears the field only if it still
     * holds this flight, so closing a stale flight cannot drop a newer one. lateinit lets the
     * lambda refer to the object it belongs to.
     */
    private fun newCredentialFlight(): NativeVaultCredentialFlight? {
        if (credentialFlight != null) return null
        lateinit var next: NativeVaultCredentialFlight
        next = NativeVaultCredentialFlight {
            synchronized(mutex) {
                if (credentialFlight === next) credentialFlight = null
            }
        }
        credentialFlight = next
        return next
    }

    /**
     * Mirrors request: the same idle and foreground checks, a fresh generation, then a timeout.
     * Every callback on the returned handle re-runs checkDetached under the lock, so once the
     * reservation is revoked or expired each one throws or returns false or null.
     */
    fun reserveDetached(cancel: () -> Unit): NativeDetachedSigningReservation? {
        val reservation = synchronized(mutex) {
            if (
                closed ||
                !foreground ||
                !deviceReady() ||
                pending != null ||
                active != null ||
                detached != null ||
                credentialFlight != null
            ) {
                return null
            }
            check(generation < Long.MAX_VALUE)
            generation += 1
            Detached(generation, clock(), cancel).also { detached = it }
        }
        val handle = NativeDetachedSigningReservation(
            current = { synchronized(mutex) { checkDetached(reservation) } },
            started = {
                synchronized(mutex) {
                    try {
                        checkDetached(reservation)
                        reservation.systemPrompt = true
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            },
            ended = {
                synchronized(mutex) {
                    if (detached === reservation) reservation.systemPrompt = false
                }
            },
            credential = {
                synchronized(mutex) {
                    try {
                        checkDetached(reservation)
                        // A flight is issued only while the signing prompt is showing.
                        if (reservation.systemPrompt) newCredentialFlight() else null
                    } catch (e: Exception) {
                        null
                    }
                }
            },
            deliver = { run ->
                synchronized(mutex) {
                    checkDetached(reservation)
                    // run executes while the mutex is still held after the check, so no revocation
                    // can interleave with it.
                    run()
                }
            },
            cancel = { invalidate(reservation.generation, notifyLocked = false) }
        )
        try {
            // Uses the same span that checkDetached enforces. invalidate ignores the timer if the
            // generation has since moved on.
            val timeout = timers.after(60_000_000_000L) {
                invalidate(reservation.generation)
            }
            synchronized(mutex) {
                // If the reservation was revoked before the timer could be stored, the timer is
                // closed now so it is not left running.
                if (detached === reservation) reservation.timer = timeout else release(timeout)
            }
            return handle
        } catch (e: Exception) {
            handle.close()
            return null
        }
    }

    /**
     * Throws NativeVaultLocked unless this is the current reservation, nothing is pending or open,
     * the generation is valid, and elapsed is at least 0 and below the limit. Example: started 500
     * and clock 500 + 60_000_000_000 give elapsed equal to the limit, so it throws. A negative
     * elapsed, from a clock that went backwards, also throws.
     */
    private fun checkDetached(reservation: Detached) {
        val elapsed = clock() - reservation.started
        if (
            detached !== reservation ||
            pending != null ||
            active != null ||
            !valid(reservation.generation) ||
            elapsed < 0L ||
            elapsed >= 60_000_000_000L
        ) {
            throw NativeVaultLocked()
        }
    }

    /**
     * Keeps state across backgrounding only while a system prompt is showing. That means a pending
     * attempt in its prompt and not finishing, or a detached reservation in its prompt that still
     * passes checkDetached. In that case only foreground is cleared and the result is true; every
     * other case locks everything and returns false.
     */
    fun pause(): Boolean {
        synchronized(mutex) {
            val transfer = pending
            val signing =
                detached?.takeIf { it.systemPrompt }
                    ?.let { reservation ->
                        try {
                            checkDetached(reservation)
                            true
                        } catch (e: Exception) {
                            false
                        }
                    } == true
            if (
                !closed &&
                foreground &&
                active == null &&
                (
                    transfer?.systemPrompt == true &&
                        !transfer.finishing ||
                        signing
                    )
            ) {
                foreground = false
                return true
            }
        }
        lock()
        return false
    }

    /**
     * While foreground is false this fails for every generation, so work in flight treats itself
     * as stale until resume.
     */
    private fun valid(id: Long): Boolean = synchronized(mutex) {
        !closed && foreground && generation == id && deviceReady()
    }

    /**
     * Returns true when the request was accepted; the outcome still arrives through complete.
     */
    fun authenticate(
        scope: NativeVaultScope,
        enroll: Boolean,
        complete: (NativeVaultAccess?) -> Unit
    ): Boolean = request(scope, enroll, complete) != null

    /**
     * Returns null with no side effects when anything else is in progress. The returned handle
     * cancels by generation without a locked callback. If setup already failed, that generation is
     * gone and cancel does nothing.
     */
    fun request(
        scope: NativeVaultScope,
        enroll: Boolean,
        complete: (NativeVaultAccess?) -> Unit
    ): NativeVaultRequest? {
        val attempt = synchronized(mutex) {
            if (
                closed ||
                !foreground ||
                !deviceReady() ||
                pending != null ||
                active != null ||
                detached != null ||
                credentialFlight != null
            ) {
                return null
            }
            check(generation < Long.MAX_VALUE)
            generation += 1
            Attempt(generation, scope, complete).also { pending = it }
        }
        try {
            val timeout = timers.after(60_000_000_000L) {
                // Passing the attempt makes the timeout a no-op once this attempt has become the
                // open session.
                invalidate(attempt.generation, attempt)
            }
            synchronized(mutex) {
                if (pending === attempt) attempt.timer = timeout else release(timeout)
            }
            worker.execute { prepare(attempt, enroll) }
        } catch (e: Exception) {
            // Any failure scheduling the timer or the worker revokes the attempt, and dispose then
            // delivers null.
            invalidate(attempt.generation)
        }
        return NativeVaultRequest {
            invalidate(attempt.generation, notifyLocked = false)
        }
    }

    /**
     * Runs on worker. Each resource is stored on the attempt under the lock only if the attempt is
     * still pending. Otherwise the step closes what it just made and returns, because dispose has
     * already run and would never see it.
     */
    private fun prepare(attempt: Attempt, enroll: Boolean) {
        var opened: NativeVaultCustody? = null
        try {
            if (!valid(attempt.generation)) {
                invalidate(attempt.generation)
                return
            }
            opened = custody()
        } catch (e: Exception) {
            release(opened)
            invalidate(attempt.generation)
            return
        }
        try {
            val enrolling = synchronized(mutex) {
                if (pending !== attempt) {
                    release(opened)
                    return
                }
                attempt.custody = opened
                // custody is stored before the validity check, so the invalidate on the stale path
                // disposes it.
                opened!!.takeIf { valid(attempt.generation) }
            } ?: return invalidate(attempt.generation, attempt)
            val unlockTicket = if (enroll) {
                enrolling.enroll(attempt.scope)
            } else {
                enrolling.unlock(attempt.scope)
            }
            val stale = synchronized(mutex) {
                if (pending !== attempt) {
                    release(unlockTicket)
                    release(opened)
                    return
                }
                attempt.ticket = unlockTicket
                !valid(attempt.generation)
            }
            if (stale) {
                invalidate(attempt.generation, attempt)
                return
            }
            // The prompt callback may arrive on any thread, so finish is moved to worker. A
            // rejected execute revokes the attempt.
            val prompt = authentication.start(attempt.scope, enroll, unlockTicket) { cipher ->
                try {
                    worker.execute { finish(attempt, cipher) }
                } catch (e: Exception) {
                    invalidate(attempt.generation)
                }
            }
            synchronized(mutex) {
                if (pending === attempt) attempt.prompt = prompt else release(prompt)
            }
        } catch (e: Exception) {
            release(opened)
            invalidate(attempt.generation)
        }
    }

    /**
     * Runs on worker. The ticket is taken under the lock and finishing is set, so a repeated
     * callback returns early. An invalid generation or a null cipher revokes the attempt, and
     * dispose delivers null.
     */
    private fun finish(attempt: Attempt, authenticated: Cipher?) {
        val unlockTicket = synchronized(mutex) {
            if (pending !== attempt || attempt.finishing) return
            if (!valid(attempt.generation)) return@synchronized null
            attempt.finishing = true
            attempt.ticket
        }
        unlockTicket ?: run {
            invalidate(attempt.generation)
            return
        }
        if (authenticated == null) {
            invalidate(attempt.generation)
            return
        }
        var access: NativeVaultAccess? = null
        var expiresAt = 0L
        try {
            // The session's expiresAt bounds both the lease below and the expiry timer.
            val session = unlockTicket.finish(authenticated)
            expiresAt = session.expiresAt()
            // Closing this access revokes its generation without a locked callback.
            access = NativeVaultAccess(
                scope = attempt.scope,
                session = session,
                records = records,
                lease = NativeVaultLease {
                    // Re-checked each time the lease is consulted. Once the generation is stale or
                    // the session has expired, everything is revoked.
                    val alive = valid(attempt.generation) &&
                        clock() < expiresAt
                    if (!alive) invalidate(attempt.generation)
                    alive
                },
                hardwareBinding = hardwareBinding,
                onClosed = { invalidate(attempt.generation, notifyLocked = false) }
            )
        } catch (e: Exception) {
            // invalidate already delivers null through dispose; the extra deliver is harmless
            // because delivered lets only the first call through.
            release(access)
            invalidate(attempt.generation)
            deliver(attempt, null)
            return
        }
        try {
            val openedState = Open(
                attempt.generation,
                access!!,
                requireNotNull(attempt.custody)
            )
            // The move from pending to active happens only if no revocation ran while the session
            // was being built.
            synchronized(mutex) {
                if (
                    pending !== attempt ||
                    !valid(attempt.generation)
                ) {
                    release(access)
                    release(attempt.custody)
                    return
                }
                pending = null
                active = openedState
            }
            // The attempt's timeout and prompt are no longer needed once the session is open.
            release(attempt.timer)
            release(attempt.prompt)
            // The delay is the time left, clamped at zero. expiresAt 1000 with clock 400 gives
            // 600; clock 1200 gives 0, so the timer fires at once.
            val expiration = timers.after(
                (expiresAt - clock()).coerceAtLeast(0L)
            ) {
                invalidate(attempt.generation)
            }
            synchronized(mutex) {
                if (active === openedState) openedState.timer = expiration else release(expiration)
            }
            deliver(attempt, access)
        } catch (e: Exception) {
            release(access)
            invalidate(attempt.generation)
            deliver(attempt, null)
        }
    }

    /**
     * Posts to notifications. complete receives null if the generation became invalid in the
     * meantime, even when an access was built.
     */
    private fun deliver(attempt: Attempt, access: NativeVaultAccess?) {
        try {
            notifications.execute {
                if (attempt.delivered.compareAndSet(false, true)) {
                    try {
                        attempt.complete(if (access == null || !valid(attempt.generation)) null else access)
                    } catch (e: Exception) {
                        invalidate(attempt.generation)
                    }
                }
            }
        } catch (e: Exception) {
            invalidate(attempt.generation)
        }
    }

    /**
     * Acts only if id is still the current generation and, when pendingOnly is given, only if that
     * attempt is still pending, so stale timers and callbacks do nothing. It clears every slot,
     * not just the one that failed.
     */
    private fun invalidate(
        id: Long,
        pendingOnly: Attempt? = null,
        notifyLocked: Boolean = true
    ) {
        val old = synchronized(mutex) {
            if (
                generation != id ||
                pendingOnly != null && pending !== pendingOnly
            ) {
                return
            }
            val transfer = pending
            val unlocked = active
            val signing = detached
            pending = null
            active = null
            detached = null
            // Stops at Long.MAX_VALUE by closing, which is why request and reserveDetached check
            // below that value before incrementing.
            if (generation < Long.MAX_VALUE) generation += 1 else closed = true
            Revoked(transfer, unlocked, signing, generation)
        }
        dispose(old, notifyLocked)
    }

    /**
     * Runs outside the lock. The ticket and custody are closed on worker; if worker rejects the
     * task, only the custody is closed here.
     */
    private fun dispose(affected: Revoked, notifyLocked: Boolean) {
        val transfer = affected.attempt
        val unlocked = affected.opened
        val signing = affected.detached
        release(signing?.timer)
        if (signing != null) {
            try {
                signing.cancel()
            } catch (e: Exception) {
            }
        }
        release(transfer?.timer)
        release(transfer?.prompt)
        release(unlocked?.timer)
        release(unlocked?.access)
        release(unlocked?.custody)
        transfer?.let {
            try {
                worker.execute {
                    release(it.ticket)
                    release(it.custody)
                }
            } catch (e: Exception) {
                release(it.custody)
            }
            // Makes sure a caller still waiting on complete receives null.
            deliver(it, null)
        }
        // Skipped when nothing was cleared. When it runs, the callback is dropped if a newer
        // generation or state exists, so a fresh attempt is not followed by a stale locked notice.
        if (notifyLocked && (transfer != null || unlocked != null || signing != null)) {
            try {
                notifications.execute {
                    val allowed = synchronized(mutex) {
                        generation == affected.generation &&
                            pending == null &&
                            active == null &&
                            detached == null
                    }
                    if (allowed) locked()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Backgrounds the controller and revokes unconditionally, notifying locked when anything was
     * cleared.
     */
    fun lock() {
        revoke(background = true)
    }

    /**
     * Revokes without changing foreground and without the locked callback.
     */
    fun endSession() {
        revoke(background = false, notifyLocked = false)
    }

    /**
     * Unlike invalidate, it ignores the current generation, so it always clears every slot and
     * bumps the counter.
     */
    private fun revoke(background: Boolean, notifyLocked: Boolean = true) {
        val old = synchronized(mutex) {
            if (background) foreground = false
            val transfer = pending
            val unlocked = active
            val signing = detached
            pending = null
            active = null
            detached = null
            if (generation < Long.MAX_VALUE) generation += 1 else closed = true
            Revoked(transfer, unlocked, signing, generation)
        }
        dispose(old, notifyLocked)
    }

    /**
     * Setting closed first makes valid fail for every generation, so work in flight stops. lock
     * then clears and disposes the current state.
     */
    override fun close() {
        synchronized(mutex) { closed = true }
        lock()
    }
}
