/*
 * Runs one hardware enrollment publication for an account profile from start to a delivered
 * receipt. The flow authenticates to the vault, checks the hardware identity stage and any stored
 * receipt, then hands off to legacy bootstrap. After that it runs a signed continuity exchange and
 * a signed publication exchange, and finally stores the receipt. Prompts and lifecycle-sensitive
 * steps run on the main looper through post, blocking and network steps on a single worker thread
 * through work, and deadline expiries on a scheduler. All per-attempt state lives in one Run, and
 * any failure closes it. finish delivers exactly one result on the main thread, while vault lock,
 * pause, cancel and close end the active run.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class AndroidNativeEnrollmentPublicationCoordinator(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String,
    private val complete: (NativeHardwareEnrollmentReceipt?) -> Unit,
) : AutoCloseable {
    /**
     * Used for every record store, key store and catalog so they are not tied to the activity.
     */
    private val appContext = activity.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the blocking steps in the order they are queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Fires the deadline expiries created through schedule; close drops any still pending.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(appContext))
    private val receipts = NativeEnrollmentReceiptCatalog(AndroidEnrollmentReceiptRecords(appContext))
    private val client = AndroidNativeEnrollmentPublicationClient(origin)
    private val keys = AndroidDeviceSigningKeys(appContext)
    /**
     * Built only on the first legacy bootstrap, so pause and close check isInitialized rather than
     * constructing it.
     */
    private val bootstrap = lazy { AndroidNativeLegacyBootstrapCoordinator(activity, vault, origin) }
    /**
     * Once set, start refuses new runs and deliveryCurrent rejects any pending receipt.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Holds at most one run. It is cleared only by compareAndSet against a specific run, so a
     * stale run cannot clear a newer one.
     */
    private val active = AtomicReference<Run?>()
    /**
     * A vault lock cancels the active run; close unregisters this listener.
     */
    private val locked = vault.onLocked { cancel() }

    /**
     * Per-attempt state. Every owned resource, deadline and in-flight call is released by stop,
     * and close revokes the run and delivers null.
     */
    inner class Run(
        val profile: NativeAccountProfile,
        val result: (NativeHardwareEnrollmentReceipt?) -> Unit,
    ) : AutoCloseable {
        /**
         * stopped is set once by stop, revoked by close, and delivered guards finish.
         * startedRequest tells finish whether a result callback is owed.
         */
        val stopped = AtomicBoolean(false)
        val revoked = AtomicBoolean(false)
        val delivered = AtomicBoolean(false)
        val startedRequest = AtomicBoolean(false)
        /**
         * True while an authentication or signing prompt from this run is outstanding; pause reads
         * it.
         */
        val ownedPromptPending = AtomicBoolean(false)
        val authentication = NativeVaultRequestOwner()
        val bootstrapOwner = NativeVaultRequestOwner()
        /**
         * True while the legacy bootstrap coordinator owns the flow, so pause forwards to it.
         */
        val bootstrapping = AtomicBoolean(false)
        val outer = AtomicReference<NativeVaultRequest?>()
        val call = AtomicReference<NativeTransportHttpCall?>()
        val catalog = AtomicReference<AndroidVaultRecords?>()
        val stage = AtomicReference<NativeHardwareDeviceIdentityStage?>()
        val journal = AtomicReference<NativeHardwareDeviceIdentityJournalCurrent?>()
        val signedDeadline = AtomicReference<NativeTransportDeadlineOwner?>()
        val wallDeadline = AtomicReference<Long?>()
        /**
         * Zero means no signing deadline is armed.
         */
        val signingDeadlineNanos = AtomicLong(0)
        /**
         * The wall clock and the elapsed-realtime clock are both captured so that each can bound
         * the run to five minutes.
         */
        private val created = System.currentTimeMillis()
        private val started = SystemClock.elapsedRealtimeNanos()
        private val mutex = Any()
        /**
         * Insertion-ordered set of resources closed by stop.
         */
        private val resources = linkedSetOf<AutoCloseable>()

        /**
         * Decides in finish whether the callback gets the receipt or null. Revocation, closure, a
         * replaced run, a finishing activity, or an expired clock window or deadline yields false.
         * For example, with created at 1000, a wall time of 301000 is outside created..<301000.
         * Signing expiry counts once nanos reaches the armed value. stopped is not checked because
         * finish has already stopped the run.
         */
        fun deliveryCurrent(): Boolean {
            val wall = System.currentTimeMillis()
            val nanos = SystemClock.elapsedRealtimeNanos()
            val elapsed = nanos - started
            val signing = signingDeadlineNanos.get()
            if (
                revoked.get() ||
                closed.get() ||
                active.get() !== this ||
                activity.isFinishing ||
                activity.isDestroyed ||
                elapsed !in 0..<300_000_000_000L ||
                wall !in created..<created + 300_000L ||
                (wallDeadline.get()?.let { wall >= it } == true) ||
                (signing != 0L && nanos - signing >= 0)
            ) return false
            // The remaining checks signal failure by throwing, so any exception maps to false.
            return try {
                check(vault.accountEnrollmentReady())
                require(profiles.active(origin, profile.scope.account) == profile)
                requireNotNull(journal.get()).requireCurrent(requireNotNull(stage.get()))
                !revoked.get() && !closed.get() && active.get() === this
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Throws NativeVaultLocked once the run can no longer proceed. post calls this before
         * every main-thread task.
         */
        fun requireLifecycle() {
            if (
                stopped.get() ||
                revoked.get() ||
                closed.get() ||
                active.get() !== this ||
                activity.isFinishing || activity.isDestroyed
            ) throw NativeVaultLocked()
            val nanos = SystemClock.elapsedRealtimeNanos()
            val wall = System.currentTimeMillis()
            val elapsed = nanos - started
            // A negative elapsed time also fails. Because both clocks must stay in their
            // five-minute windows, a wall-clock jump in either direction ends the run.
            if (elapsed !in 0..<300_000_000_000L || wall !in created..<created + 300_000L) {
                throw NativeVaultLocked()
            }
            val deadline = wallDeadline.get()
            if (deadline != null && wall >= deadline) throw NativeVaultLocked()
            // Delegates to the signing deadline owner while a signing phase is armed.
            signedDeadline.get()?.requireActive()
        }

        /**
         * Checks lifecycle, that the profile is still the active one for the origin and, once a
         * stage is installed, that the journal still matches it. Lifecycle is checked again last
         * so that a revoke during those lookups is caught.
         */
        fun current() {
            requireLifecycle()
            require(profiles.active(origin, profile.scope.account) == profile)
            stage.get()?.let { requireNotNull(journal.get()).requireCurrent(it) }
            requireLifecycle()
        }

        /**
         * A resource offered after stop is closed at once and an exception is thrown. Adding under
         * the mutex keeps this step and stop's snapshot apart, so a resource either joins the set
         * before the sweep or is closed here.
         */
        fun <T : AutoCloseable> own(resource: T): T {
            val retain = synchronized(mutex) {
                if (stopped.get()) {
                    false
                } else {
                    resources.add(resource)
                    true
                }
            }
            if (!retain) {
                resource.close()
                throw NativeVaultLocked()
            }
            return resource
        }

        /**
         * Removes a resource without closing it, for resources that were already closed or were
         * handed into another object.
         */
        fun forget(resource: AutoCloseable) {
            synchronized(mutex) { resources.remove(resource) }
        }

        /**
         * Succeeds only once per run and only before stop; on false the caller closes the records
         * itself.
         */
        fun installCatalog(value: AndroidVaultRecords): Boolean = synchronized(mutex) {
            !stopped.get() && catalog.compareAndSet(null, value)
        }

        /**
         * Arms a timer that closes the run at deadlineNanos on the elapsed clock unless it has
         * already stopped. The timer is owned, so stop cancels it.
         */
        fun deadline(deadlineNanos: Long): NativeTransportDeadlineOwner = own(
            NativeTransportDeadlineOwner.startUntil(
                { if (!stopped.get()) close() },
                deadlineNanos,
                SystemClock::elapsedRealtimeNanos,
                ::schedule,
            ),
        )

        /**
         * started plus 300e9 ns, or five minutes; addExact throws rather than wrapping on
         * overflow.
         */
        fun initialDeadline() {
            deadline(
                java.lang.Math.addExact(
                    started,
                    300_000_000_000L,
                ),
            )
        }

        /**
         * expiresAt is in wall milliseconds and must be 1 to 60000 ms ahead. For example,
         * now+30000 gives lifetime 30000, 30e9 ns, added to the current elapsedRealtimeNanos. The
         * wall, elapsed and owner deadlines are all armed.
         */
        fun signingDeadline(expiresAt: Long) {
            requireLifecycle()
            val lifetime = expiresAt - System.currentTimeMillis()
            require(lifetime in 1L..<60_001L)
            wallDeadline.set(expiresAt)
            val lifetimeNanos = java.lang.Math.multiplyExact(lifetime, 1_000_000L)
            val nanos = java.lang.Math.addExact(SystemClock.elapsedRealtimeNanos(), lifetimeNanos)
            signingDeadlineNanos.set(nanos)
            signedDeadline.set(deadline(nanos))
        }

        /**
         * Disarms the continuity signing deadline, so the publication phase can arm its own
         * through signingDeadline.
         */
        fun completedContinuity() {
            requireLifecycle()
            val old = signedDeadline.getAndSet(null)
            if (old != null) {
                forget(old)
                old.close()
            }
            wallDeadline.set(null)
            signingDeadlineNanos.set(0)
            requireLifecycle()
        }

        /**
         * Idempotent. Closing the call aborts any in-flight exchange, and the owned resources are
         * closed from a snapshot taken outside the lock.
         */
        fun stop() {
            if (!stopped.compareAndSet(false, true)) return
            release(call.getAndSet(null))
            release(authentication)
            release(bootstrapOwner)
            synchronized(mutex) {
                val copy = resources.toList()
                resources.clear()
                copy
            }.forEach { release(it) }
            // The catalog is closed on the worker after tasks already queued, or inline if the
            // executor rejects it.
            catalog.getAndSet(null)?.let { records ->
                try {
                    worker.execute { records.close() }
                } catch (_: Exception) {
                    try {
                        records.close()
                    } catch (_: Exception) {
                    }
                }
            }
        }

        /**
         * Revoking first makes deliveryCurrent fail, so close always yields null.
         */
        override fun close() {
            revoked.set(true)
            finish(this, null)
        }

        /**
         * Swallows close failures so one failing resource does not stop the rest of the sweep.
         */
        fun release(resource: AutoCloseable?) {
            if (resource != null) try {
                resource.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns false when closed, when another run is active, or when requestOwner will not hold
     * the request. Cancelling that held request closes the run. Rejected runs have startedRequest
     * false, so finish releases them without invoking a callback.
     */
    fun start(
        profile: NativeAccountProfile,
        requestOwner: NativeVaultRequestOwner,
        result: (NativeHardwareEnrollmentReceipt?) -> Unit = complete,
    ): Boolean {
        if (closed.get()) return false
        val run = Run(profile, result)
        // One run at a time; the caller's owner holds a request whose cancel closes the run.
        if (!active.compareAndSet(null, run)) return run.close().let { false }
        // A null from hold means the owner declined the request.
        run.outer.set(requestOwner.hold(NativeVaultRequest { run.close() }) ?: return run.close().let { false })
        run.startedRequest.set(true)
        // The initial deadline is armed on the worker, then authentication starts on the main
        // thread.
        work(run) {
            run.initialDeadline()
            post(run) { authenticate(run, ::prepare) }
        }
        return true
    }

    /**
     * Replaces any earlier authentication on the run's owner and prompts the vault for the profile
     * scope. A granted access is owned, and next runs on the worker after a scope check. A null
     * access, a refused start or any failure closes the run.
     */
    private fun authenticate(
        run: Run,
        next: (Run, NativeVaultAccess) -> Unit,
    ) {
        run.requireLifecycle()
        run.authentication.cancel()
        run.ownedPromptPending.set(true)
        val started = run.authentication.start(
            { owner -> vault.request(run.profile.scope, false, owner) },
        ) { access ->
            run.ownedPromptPending.set(false)
            if (access == null) run.close() else try {
                run.own(access)
                work(run) {
                    access.requireScope(run.profile.scope)
                    next(run, access)
                }
            } catch (_: Exception) {
                access.close()
                run.close()
            }
        }
        if (!started) {
            run.ownedPromptPending.set(false)
            run.close()
        }
    }

    /**
     * The stage is read before and after the recovery confirmation. Its revision and sealed digest
     * must match, and the certificate's authority must equal the profile's publicId, so the stage
     * cannot change during confirmation. Once the journal and stage are installed, current also
     * checks the journal.
     */
    private fun prepare(run: Run, access: NativeVaultAccess) {
        run.current()
        val stage = access.hardwareIdentityStage()
        val confirmation = NativeHardwareAccountRecovery(
            access,
            run.profile.scope,
            keys::existingBinding,
        ).enrolledConfirmation()
        val witnessed = access.hardwareIdentityStage()
        require(
            stage.revision().matches(witnessed.revision()) &&
                MessageDigest.isEqual(stage.sealedDigest(), witnessed.sealedDigest()) &&
                NativeWire.hex(confirmation.deviceCertificate.authorityId()) == run.profile.publicId,
        )
        val records = AndroidVaultRecords(appContext, true)
        if (!run.installCatalog(records)) {
            records.close()
            throw NativeVaultLocked()
        }
        run.journal.set(
            NativeHardwareDeviceIdentityJournalCurrent(
                run.profile.scope,
                NativeAccountJournalRecords(
                    AndroidAccountJournalStore(appContext),
                    records,
                ),
            ),
        )
        run.stage.set(witnessed)
        run.current()
        // An existing receipt ends the run directly, with no legacy bootstrap or network exchange.
        receipts.current(run.profile, confirmation, run::current)?.let { receipt ->
            access.close()
            run.forget(access)
            run.authentication.cancel()
            finish(run, receipt)
            return
        }
        access.close()
        run.forget(access)
        run.authentication.cancel()
        // Otherwise the vault access is released and legacy bootstrap starts on the main thread.
        // Its callback clears bootstrapping and continues on the worker.
        post(run) {
            run.bootstrapping.set(true)
            if (!bootstrap.value.start(run.profile, run.bootstrapOwner) { legacy ->
                    run.bootstrapping.set(false)
                    if (legacy == null) {
                        run.close()
                        return@start
                    }
                    try {
                        run.own(legacy)
                        work(run) { continuity(run, legacy, confirmation) }
                    } catch (_: Exception) {
                        legacy.close()
                        run.close()
                    }
                }) {
                run.bootstrapping.set(false)
                run.close()
            }
        }
    }

    /**
     * The continuity quote must carry the same device certificate as the recovery confirmation.
     * Its challenge is fetched and accepted, and the buffer is zeroed either way. A signing plan
     * that rechecks current is then built and signed under the quote's expiry.
     */
    private fun continuity(
        run: Run,
        prepared: NativeLegacyBootstrapPrepared,
        confirmation: NativeRecoveryConfirmation,
    ) {
        run.current()
        require(prepared.scope == run.profile.scope)
        val quote = run.own(prepared.beginContinuity())
        require(MessageDigest.isEqual(
            quote.certificate.encoded(),
            confirmation.deviceCertificate.encoded(),
        ))
        val challenge = exchange(run, client.continuityChallenge(prepared, quote))
        try {
            quote.acceptChallenge(challenge)
        } finally {
            challenge.fill(0)
        }

        val plan = run.own(
            NativeDeviceSigningPlan.enrollmentContinuity(
                quote,
                run::current,
                SystemClock::elapsedRealtimeNanos,
                System::currentTimeMillis,
            ),
        )
        run.signingDeadline(quote.expiresAt())
        sign(run, plan) { access, receipt ->
            completeContinuity(run, access, prepared, quote, receipt, confirmation)
        }
    }

    /**
     * The completion proof is built from the fresh access and the signed receipt. Both are then
     * forgotten by the run, and the completion is owned instead.
     */
    private fun completeContinuity(
        run: Run,
        access: NativeVaultAccess,
        prepared: NativeLegacyBootstrapPrepared,
        quote: NativeEnrollmentContinuity,
        receipt: NativeDeviceSignedProof,
        confirmation: NativeRecoveryConfirmation,
    ) {
        run.current()
        prepared.requireContinuity(quote)
        val completion = run.own(quote.completeProof(access, receipt))
        run.forget(access)
        run.forget(receipt)
        run.authentication.cancel()
        // One retry after an I/O failure, as long as the completion is still in scope.
        repeat(2) { attempt ->
            val response = try {
                exchange(run, client.continuityCompletion(quote, completion))
            } catch (error: IOException) {
                run.current()
                completion.requireScope(run.profile.scope, NativeDeviceSigningPurpose.ENROLLMENT)
                // On attempt 0, return@repeat ends only this iteration, so the same completion is
                // sent again. On attempt 1 the error reaches work, which closes the run.
                if (attempt == 1) throw error
                return@repeat
            }
            val continuityReceipt = try {
                quote.acceptReceipt(requireNotNull(response), completion)
            } finally {
                // The response buffer is zeroed whether or not it is accepted.
                response?.fill(0)
            }
            run.forget(completion)

            require(continuityReceipt.scope == run.profile.scope)
            run.current()
            val publication = run.own(prepared.continuePublication(quote))
            // The continuity deadline is cleared before publish arms the publication deadline.
            run.completedContinuity()
            publish(run, publication, confirmation)
            return
        }
    }

    /**
     * Same challenge, sign and complete sequence as continuity, applied to the publication.
     */
    private fun publish(
        run: Run,
        publication: NativeHardwareEnrollmentPublication,
        confirmation: NativeRecoveryConfirmation,
    ) {
        run.current()
        val challenge = exchange(run, client.challenge(publication))
        try {
            publication.acceptChallenge(challenge)
        } finally {
            challenge.fill(0)
        }
        val plan = run.own(
            NativeDeviceSigningPlan.publication3(
                publication,
                run::current,
                SystemClock::elapsedRealtimeNanos,
                System::currentTimeMillis,
            ),
        )
        run.signingDeadline(publication.expiresAt())
        sign(run, plan) { access, receipt ->
            complete(run, access, publication, receipt, confirmation)
        }
    }

    /**
     * On the main thread, a detached signature is requested for the plan. The proof is owned, then
     * a fresh authentication supplies the access passed to next on the worker. The pending request
     * is owned so stop cancels it. A null proof or request closes the run.
     */
    private fun sign(
        run: Run,
        plan: NativeDeviceSigningPlan,
        next: (NativeVaultAccess, NativeDeviceSignedProof) -> Unit,
    ) {
        post(run) {
            run.ownedPromptPending.set(true)
            val request = vault.signDetached(plan) { proof ->
                run.ownedPromptPending.set(false)
                if (proof == null) {
                    run.close()
                    return@signDetached
                }
                try {
                    run.own(proof)
                    post(run) {
                        authenticate(run) { _, access -> next(access, proof) }
                    }
                } catch (_: Exception) {
                    proof.close()
                    run.close()
                }
            }
            if (request == null) {
                run.ownedPromptPending.set(false)
                run.close()
            } else run.own(request)
        }
    }

    /**
     * The accepted proof is installed into the receipt catalog, and that stored receipt is what
     * finish delivers.
     */
    private fun complete(
        run: Run,
        access: NativeVaultAccess,
        publication: NativeHardwareEnrollmentPublication,
        receipt: NativeDeviceSignedProof,
        confirmation: NativeRecoveryConfirmation,
    ) {
        run.current()
        val completion = run.own(publication.completeProof(access, receipt))
        run.forget(access)
        run.forget(receipt)
        run.authentication.cancel()
        // One retry after an I/O failure, as long as the completion is still in scope.
        repeat(2) { attempt ->
            val response = try {
                exchange(run, client.completion(publication, completion))
            } catch (error: IOException) {
                run.current()
                completion.requireScope(run.profile.scope, NativeDeviceSigningPurpose.ENROLLMENT)
                if (attempt == 1) throw error
                return@repeat
            }
            val proof = try {
                publication.acceptReceipt(requireNotNull(response), completion)
            } finally {
                response?.fill(0)
            }
            run.forget(completion)
            run.current()
            val stored = receipts.install(
                run.profile,
                proof,
                confirmation,
                run::current,
            )
            run.current()
            finish(run, stored)
            return
        }
    }

    /**
     * The call is placed in run.call so stop can close it mid-read. compareAndSet fails if another
     * call is already in flight. The response is returned only if the run is still current after
     * the read, and it is zeroed otherwise.
     */
    private fun exchange(run: Run, call: NativeTransportHttpCall): ByteArray {
        return try {
            run.current()
            check(vault.accountEnrollmentReady())
            call.requireActive()
            check(run.call.compareAndSet(null, call))
            run.current()
            call.requireActive()
            val response = client.read(call)
            try {
                run.current()
                call.requireActive()
                response
            } catch (error: Exception) {
                response.fill(0)
                throw error
            }
        } finally {
            // The slot is cleared only if it still holds this call, and the call is always closed.
            run.call.compareAndSet(call, null)
            call.close()
        }
    }

    /**
     * An exception from the task, or rejection by a shut-down executor, closes the run.
     */
    private fun work(run: Run, task: () -> Unit) = try {
        worker.execute {
            try {
                run.current()
                task()
            } catch (_: Exception) {
                run.close()
            }
        }
    } catch (_: Exception) {
        run.close()
    }

    /**
     * A false from main.post means the looper did not accept the task, so the run is closed.
     */
    private fun post(run: Run, task: () -> Unit) {
        if (!main.post {
                try {
                    run.requireLifecycle()
                    task()
                } catch (_: Exception) {
                    run.close()
                }
            }) run.close()
    }

    /**
     * Adapts the scheduler to the closeable form the deadline owner expects; cancel(false) does
     * not interrupt an expiry that is already running.
     */
    private fun schedule(delay: Long, expire: () -> Unit): AutoCloseable {
        val future = scheduler.schedule(Runnable { expire() }, delay, TimeUnit.NANOSECONDS)
        return AutoCloseable { future.cancel(false) }
    }

    /**
     * The compareAndSet on delivered makes the callback fire at most once. stop runs first, so
     * resources are released before the result. deliveryCurrent runs before active is cleared
     * because it requires active to still be this run. Cleanup runs in finally even if the
     * callback throws, and still runs when the post is rejected.
     */
    private fun finish(current: Run, receipt: NativeHardwareEnrollmentReceipt?) {
        if (!current.delivered.compareAndSet(false, true)) return
        current.stop()
        if (!current.startedRequest.get()) {
            active.compareAndSet(current, null)
            current.release(current.outer.getAndSet(null))
            return
        }
        if (!main.post {
                val accepted = current.deliveryCurrent()
                try {
                    current.result(if (accepted) receipt else null)
                } finally {
                    active.compareAndSet(current, null)
                    current.release(current.outer.getAndSet(null))
                }
            }) {
            active.compareAndSet(current, null)
            current.release(current.outer.getAndSet(null))
        }
    }

    /**
     * Closing the active run leads to a null delivery through finish.
     */
    fun cancel() = active.get()?.close() ?: Unit

    /**
     * During bootstrap, pause is forwarded to the bootstrap coordinator, and the run is cancelled
     * unless the pause came from an owned prompt. Otherwise the run survives only an owned-prompt
     * pause while its own prompt is pending; for example, pause(true) with no pending prompt still
     * cancels.
     */
    fun pause(ownedOsPrompt: Boolean) {
        val current = active.get()
        if (current?.bootstrapping?.get() == true) {
            if (bootstrap.isInitialized()) bootstrap.value.pause(ownedOsPrompt)
            if (!ownedOsPrompt) cancel()
            return
        }
        if (!(ownedOsPrompt && current?.ownedPromptPending?.get() == true)) cancel()
    }

    /**
     * Idempotent. The worker is shut down without dropping queued tasks, so a queued catalog close
     * still runs. The scheduler drops pending expiries.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        cancel()
        locked.close()
        if (bootstrap.isInitialized()) bootstrap.value.close()
        worker.shutdown()
        scheduler.shutdownNow()
    }
}
