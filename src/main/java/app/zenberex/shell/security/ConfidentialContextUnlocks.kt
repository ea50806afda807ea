/*
 * Runs one unlock round at a time on the thread that built it: begin opens a session ticket and
 * arms an expiry alarm, prompt and finish run a single authentication prompt, complete hands in a
 * vault, and deliver gives that vault to the ready callback once the owner is active. resume,
 * interrupt and suspend switch the active flag and forward to sessions, and interrupt keeps a
 * showing prompt alive. All round state sits in pending, and every failure path goes through end.
 * Attempt keeps its own mutex-guarded validity because the alarm's fire block calls requireActive
 * before posting back.
 */
package app.zenberex.shell.security

import java.lang.ref.WeakReference

/**
 * The alarm uses post to schedule its re-check; that block goes through current, which requires
 * the constructing thread.
 */
internal class ConfidentialContextUnlocks(
    private val sessions: ConfidentialContextSessions,
    private val post: (() -> Unit) -> Unit,
    private val clock: () -> Long = AndroidConfidentialContextClock::now,
    private val alarm: ConfidentialWorkAccessAlarm = ConfidentialWorkAccessSystemAlarm(),
) {
    /**
     * Set by resume and cleared by interrupt and suspend; begin requires it, and deliver waits for
     * it.
     */
    private var active = false
    /**
     * Holds at most one round; begin ends any previous round before storing a new one.
     */
    private var pending: Pending? = null
    private val thread: Thread = Thread.currentThread()
    /**
     * Attempts keep this token instead of a reference to the owner, so belongs can match them
     * without holding the owner.
     */
    private val identity = Any()

    private fun checkThread() {
        check(Thread.currentThread() === thread)
    }

    /**
     * A stale attempt from an ended round fails here even if it came from this instance.
     */
    private fun matches(attempt: Attempt): Boolean {
        return attempt.belongs(this) &&
            pending?.attempt === attempt
    }

    /**
     * A stale attempt is rejected without touching pending, while an expired current attempt ends
     * the round first so ready still hears about it.
     */
    private fun current(attempt: Attempt) {
        checkThread()
        if (!matches(attempt)) {
            throw ConfidentialContextVaultClosed()
        }
        try {
            attempt.requireActive()
        } catch (failure: Exception) {
            end()
            throw failure
        }
    }

    /**
     * Listener exceptions are swallowed so the cleanup steps after them still run.
     */
    private fun callback(run: () -> Unit) {
        try {
            run()
        } catch (_: Exception) {
        }
    }

    /**
     * Clearing pending before closing anything makes re-entrant calls from the hooks or ready
     * return early at the null check.
     */
    private fun end() {
        checkThread()
        val held = pending ?: return
        pending = null
        alarm.cancel()
        held.attempt.close()
        held.vault?.close()
        sessions.close(held.attempt.binding)
        callback {
            held.ready(Result.failure(ConfidentialContextVaultClosed()))
        }
    }

    fun resume() {
        checkThread()
        active = true
        sessions.resume()
        val held = pending ?: return
        try {
            current(held.attempt)
            // Set by interrupt while a prompt was showing; the old ticket is replaced before
            // delivery.
            if (held.refreshTicket) {
                held.ticket = sessions.begin(held.attempt.binding)
                held.refreshTicket = false
            }
            deliver()
        } catch (_: Exception) {
            // The round is ended only if it is still this attempt, since the failure may have come
            // from a newer round.
            if (matches(held.attempt)) {
                end()
            }
        }
    }

    fun interrupt() {
        checkThread()
        // A second interrupt does nothing, so it cannot end a prompt that survived the first.
        if (!active) return
        active = false
        val held = pending
        // A showing prompt survives the interruption; its ticket is renewed on resume.
        if (held?.prompt != null) {
            held.refreshTicket = true
        } else {
            end()
        }
        sessions.suspend()
    }

    fun suspend() {
        checkThread()
        active = false
        end()
        sessions.suspend()
    }

    /**
     * end and sessions.close can run listener code, so active and pending are checked again after
     * each of them.
     */
    fun begin(
        binding: ConfidentialWorkBinding,
        cancel: () -> Unit = {},
        ready: (Result<ConfidentialContextVault>) -> Unit,
    ): Attempt {
        checkThread()
        check(active)
        end()
        check(active)
        check(pending == null)
        sessions.close(binding)
        check(active)
        check(pending == null)
        val now = clock()
        // addExact throws on overflow instead of wrapping; for example, now = 5_000_000_000 gives
        // a deadline of 125_000_000_000.
        val deadline = Math.addExact(now, LIFETIME)
        val attempt = Attempt.create(this, binding, now, clock, cancel)
        val held = Pending(attempt, deadline, ready, sessions.begin(binding))
        pending = held
        arm(held)
        return attempt
    }

    /**
     * On firing, requireActive marks the attempt failed and closes it once the deadline has
     * passed; the posted block then ends the round, or re-arms if the alarm fired early.
     */
    private fun arm(held: Pending) {
        // The alarm holds this instance only weakly.
        val owner = WeakReference(this)
        val attempt = held.attempt
        alarm.arm(held.deadline) {
            try {
                attempt.requireActive()
            } catch (_: Exception) {
            }
            // If the owner has been collected, nothing is posted.
            val unlocks = owner.get() ?: return@arm
            unlocks.post {
                if (!unlocks.matches(attempt)) return@post
                try {
                    unlocks.current(attempt)
                    unlocks.pending?.let(unlocks::arm)
                } catch (_: Exception) {
                }
            }
        }
    }

    fun prompt(
        attempt: Attempt,
        binding: ConfidentialWorkBinding,
        generation: String,
        cancel: () -> Unit,
    ): Prompt {
        current(attempt)
        // This runs before any state change, so if it throws the round is left as it was.
        ConfidentialContextCipher.generation(generation)
        val held = pending!!
        if (
            !active ||
            binding != attempt.binding ||
            held.promptUsed
        ) {
            throw IllegalStateException("Check failed.")
        }
        // If this is refused, the cancel hook runs and the attempt closes.
        attempt.bindPrompt(cancel)
        return Prompt.create(attempt, generation).also {
            held.prompt = it
            held.promptUsed = true
            held.generation = generation
        }
    }

    /**
     * The prompt must be the one currently held; a failed prompt ends the whole round.
     */
    fun finish(prompt: Prompt, succeeded: Boolean) {
        current(prompt.attempt)
        val held = pending!!
        if (held.prompt !== prompt) {
            throw IllegalStateException("Check failed.")
        }
        if (!succeeded) {
            end()
            throw ConfidentialContextVaultClosed()
        }
        prompt.attempt.finishPrompt()
        held.prompt = null
        held.authenticated = true
    }

    /**
     * Any rejection closes the vault that was passed in, ends the round if it is still current,
     * and rethrows.
     */
    fun complete(attempt: Attempt, vault: ConfidentialContextVault) {
        checkThread()
        try {
            current(attempt)
            val held = pending!!
            if (
                !held.authenticated ||
                held.prompt != null ||
                held.vault != null ||
                vault.binding != attempt.binding ||
                held.generation != vault.generation ||
                (!active && !held.refreshTicket)
            ) {
                throw IllegalStateException("Check failed.")
            }
            vault.requireActive()
            attempt.prepare(vault)
            held.vault = vault
            deliver()
        } catch (failure: Exception) {
            vault.close()
            if (matches(attempt)) end()
            throw failure
        }
    }

    /**
     * Without a vault, or while inactive, this returns and waits for a later complete or resume.
     */
    private fun deliver() {
        if (!active) return
        val held = pending ?: return
        val vault = held.vault ?: return
        current(held.attempt)
        // The round is cleared and the alarm cancelled before adopt, so listener code sees no
        // round in progress.
        pending = null
        alarm.cancel()
        try {
            sessions.adopt(vault, held.ticket)
            vault.requireActive()
            check(active)
            check(pending == null)
            held.attempt.consume(vault)
        } catch (failure: Exception) {
            vault.close()
            held.attempt.close()
            callback { held.ready(Result.failure(failure)) }
            throw failure
        }
        try {
            held.ready(Result.success(vault))
        } catch (_: Exception) {
            vault.close()
        }
    }

    fun cancel(attempt: Attempt) {
        checkThread()
        if (matches(attempt)) end()
    }

    private class Pending(
        val attempt: Attempt,
        val deadline: Long,
        val ready: (Result<ConfidentialContextVault>) -> Unit,
        var ticket: ConfidentialContextSessions.Ticket,
    ) {
        var prompt: Prompt? = null
        /**
         * Stays true after finish clears prompt, which blocks a second prompt.
         */
        var promptUsed = false
        var authenticated = false
        var refreshTicket = false
        var generation: String? = null
        var vault: ConfidentialContextVault? = null
    }

    internal class Attempt private constructor(
        val binding: ConfidentialWorkBinding,
        private val ownerToken: Any,
        now: Long,
        private val clock: () -> Long,
        private var cancelWork: (() -> Unit)?,
    ) {
        private val mutex = Any()
        private val deadline = Math.addExact(now, LIFETIME)
        /**
         * The latest accepted clock reading; a smaller later reading counts as failure.
         */
        private var last = now
        private var live = true
        private var failed = false
        private var candidate: ConfidentialContextVault? = null
        private var cancelPrompt: (() -> Unit)? = null

        companion object {
            internal fun create(
                owner: ConfidentialContextUnlocks,
                binding: ConfidentialWorkBinding,
                now: Long,
                clock: () -> Long,
                cancel: () -> Unit,
            ): Attempt {
                return Attempt(
                    binding = binding,
                    ownerToken = owner.identity,
                    now = now,
                    clock = clock,
                    cancelWork = cancel,
                )
            }
        }

        internal fun belongs(owner: ConfidentialContextUnlocks): Boolean {
            return ownerToken === owner.identity
        }

        /**
         * Failure is sticky; for example, last = 10 and now = 9 sets failed, and every later check
         * fails.
         */
        private fun validLocked(): Boolean {
            val now = clock()
            if (!live || failed || now < last || now >= deadline) {
                failed = true
                return false
            }
            last = now
            return true
        }

        fun requireActive() {
            val valid = synchronized(mutex) { validLocked() }
            if (!valid) {
                close()
                throw ConfidentialContextVaultClosed()
            }
        }

        fun prepare(vault: ConfidentialContextVault) {
            val accepted = synchronized(mutex) {
                (validLocked() &&
                    vault.binding == binding &&
                    (candidate == null || candidate === vault)).also {
                    // Preparing the same vault again is accepted, but a different vault marks the
                    // attempt failed.
                    if (it) candidate = vault else failed = true
                }
            }
            if (!accepted) {
                vault.close()
                close()
                throw ConfidentialContextVaultClosed()
            }
        }

        internal fun bindPrompt(cancel: () -> Unit) {
            val accepted = synchronized(mutex) {
                validLocked() &&
                    cancelPrompt == null &&
                    true.also { cancelPrompt = cancel }
            }
            if (!accepted) {
                callback(cancel)
                close()
                throw ConfidentialContextVaultClosed()
            }
        }

        internal fun finishPrompt() {
            val valid = synchronized(mutex) {
                validLocked().also {
                    if (it) cancelPrompt = null
                }
            }
            if (!valid) {
                close()
                throw ConfidentialContextVaultClosed()
            }
        }

        /**
         * On success the vault passes to the caller, and clearing candidate and the hooks keeps a
         * later close from closing it or running cancels.
         */
        internal fun consume(vault: ConfidentialContextVault) {
            val accepted = synchronized(mutex) {
                validLocked() &&
                    candidate === vault &&
                    true.also {
                        live = false
                        candidate = null
                        cancelWork = null
                        cancelPrompt = null
                    }
            }
            if (!accepted) {
                close()
                throw ConfidentialContextVaultClosed()
            }
        }

        /**
         * Values are taken under the lock and the callbacks run outside it, so hooks never run
         * while mutex is held.
         */
        internal fun close() {
            val vault: ConfidentialContextVault?
            val prompt: (() -> Unit)?
            val work: (() -> Unit)?
            synchronized(mutex) {
                if (!live) return
                live = false
                vault = candidate
                prompt = cancelPrompt
                work = cancelWork
                candidate = null
                cancelPrompt = null
                cancelWork = null
            }
            vault?.close()
            prompt?.let(::callback)
            work?.let(::callback)
        }

        private fun callback(run: () -> Unit) {
            try {
                run()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * finish compares prompts by identity, so only the instance returned by prompt is accepted.
     */
    internal class Prompt private constructor(
        internal val attempt: Attempt,
        internal val generation: String,
    ) {
        companion object {
            internal fun create(attempt: Attempt, generation: String): Prompt {
                return Prompt(attempt, generation)
            }
        }
    }

    companion object {
        /**
         * Equals 120_000_000_000 in the clock's units; Pending and Attempt both add it to the
         * reading taken at begin.
         */
        const val LIFETIME = 120L * 1_000_000_000L
    }
}
