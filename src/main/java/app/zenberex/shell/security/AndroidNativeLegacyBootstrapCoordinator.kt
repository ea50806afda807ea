/*
 * Runs one legacy bootstrap at a time for an account profile, in a fixed order: vault
 * authentication, a hardware-identity check and publication prepare, an entry page round trip, a
 * second authentication and a trusted-pin import. Each step runs on one worker thread, and every
 * vault prompt is started from the main looper. All of a run's state and resources sit in an inner
 * Run. Run enforces a 5-minute overall window, a 90-second first-operation window and a 60-second
 * import window, checked against both the monotonic clock and the wall clock. The caller's
 * callback fires at most once, with the prepared result or with null when the run ends first.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class AndroidNativeLegacyBootstrapCoordinator(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String
) : AutoCloseable {
    private val appContext = activity.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * All step bodies share this single thread, so they run in the order they were queued and
     * never in parallel.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(appContext))
    private val keys = AndroidDeviceSigningKeys(appContext)
    private val active = AtomicReference<Run?>(null)
    private val closed = AtomicBoolean(false)
    /**
     * Locking the vault closes whichever run is active; close() releases this subscription.
     */
    private val locked = vault.onLocked { cancel() }

    /**
     * Returns false without ever calling result when the coordinator is closed, another run is
     * active or the hold cannot be attached; after a true return, result is called exactly once.
     */
    fun start(
        profile: NativeAccountProfile,
        requestOwner: NativeVaultRequestOwner,
        result: (NativeLegacyBootstrapPrepared?) -> Unit
    ): Boolean {
        if (closed.get()) return false
        val run = Run(profile, result)
        // Only one Run may be active; a losing Run is closed before callbackAllowed is set, so its
        // close posts no null result.
        if (!active.compareAndSet(null, run)) return run.close().let { false }
        // A null hold or a run that already ended both end the attempt; once the hold is attached,
        // a cancelled request closes the run.
        if (!run.attachOuter(requestOwner.hold(NativeVaultRequest { run.close() }) ?: return run.close().let { false })) return run.close().let { false }
        // The whole run and the first operation each get their own deadline.
        work(run) {
            // 300_000_000_000 ns is 300 s; if the sum overflows, addExact throws inside work and
            // the run is closed.
            run.deadline(Math.addExact(run.started, 300_000_000_000))
            run.beginOperation()
            post(run) { authenticate(run, ::prepare) }
        }
        return true
    }

    /**
     * Starts a vault prompt for the profile scope and, on success, queues next on the worker with
     * the granted access; a null access, a start refusal or any failure closes the run.
     */
    private fun authenticate(
        run: Run,
        next: (Run, NativeVaultAccess) -> Unit
    ) {
        run.requireLifecycle()
        require(vault.accountEnrollmentReady())
        // Drops any earlier pending request before a new prompt is started.
        run.authentication.cancel()
        // While this flag is set, pause(true) leaves the run open, because the pause is caused by
        // this run's own prompt.
        run.ownedPrompt.set(true)
        val started = run.authentication.start({ callback ->
            vault.request(
                run.profile.scope,
                enroll = false,
                complete = callback
            )
        }) { access ->
            run.ownedPrompt.set(false)
            if (access == null) {
                run.close()
                return@start
            }
            try {
                // own throws when the run has already ended, so the catch below closes the access
                // instead of leaking it.
                run.own(access)
                work(run) {
                    access.requireScope(run.profile.scope)
                    next(run, access)
                }
            } catch (_: Exception) {
                run.release(access)
                run.close()
            }
        }
        if (!started) {
            run.ownedPrompt.set(false)
            run.close()
        }
    }

    /**
     * Confirms that the enrolled hardware identity did not change while recovery read it, and that
     * the certificate authority matches the profile's publicId, before it prepares the
     * publication.
     */
    private fun prepare(run: Run, access: NativeVaultAccess) {
        run.current()
        val stage = access.hardwareIdentityStage()
        val current = NativeHardwareAccountRecovery(
            access,
            run.profile.scope,
            keys::existingBinding
        ).enrolledConfirmation()
        // The stage is read before and after enrolledConfirmation; a changed revision or sealed
        // digest fails the require, which closes the run through work.
        val observed = access.hardwareIdentityStage()
        require(
            stage.revision().matches(observed.revision()) &&
                MessageDigest.isEqual(stage.sealedDigest(), observed.sealedDigest()) &&
                NativeWire.hex(current.deviceCertificate.authorityId()) == run.profile.publicId
        )
        // Holds the run's only catalog; a second install or an ended run is refused, and the
        // records are closed here.
        val records = AndroidVaultRecords(appContext, existingOnly = true)
        if (!run.installCatalog(records)) {
            records.close()
            throw NativeVaultLocked()
        }
        run.journal.set(
            NativeHardwareDeviceIdentityJournalCurrent(
                run.profile.scope,
                NativeAccountJournalRecords(
                    AndroidAccountJournalStore(appContext),
                    records
                )
            )
        )
        // From now on every current() call also checks that the journal still matches this stage.
        run.stage.set(observed)
        run.current()
        val common = run.own(
            NativeHardwareEnrollmentPublication.prepare(
                access,
                run.profile.scope,
                keys::existingBinding,
                current = { stage -> prepareCheck(run, stage) },
                clock = SystemClock::elapsedRealtimeNanos,
                wallClock = System::currentTimeMillis
            )
        )
        run.publication.set(common)
        // The access leaves the run's resource set, so closing the run no longer closes it.
        run.forget(access)
        run.authentication.cancel()
        // Closes the 90-second window, so its scheduled expiry no longer ends the run.
        run.endOperation()
        ask(run)
    }

    private fun prepareCheck(run: Run, stage: NativeHardwareDeviceIdentityStage) {
        run.current()
        requireNotNull(run.journal.get()).requireCurrent(stage)
        run.current()
    }

    /**
     * Opens the entry page with a fresh entry key; the response is verified on the worker, the
     * import window opens and a second prompt leads to installPin.
     */
    private fun ask(run: Run) {
        run.current()
        val common = requireNotNull(run.publication.get())
        // The entry is owned until a response arrives, so a run that ends early closes it.
        val entry = run.own(NativeLegacyEntryVerifier.generate())
        val page = NativeLegacyBootstrapMaterial.pageRequest(common, entry.publicPoint())
        val opened = AndroidNativeEntryPage.ask(page) { response ->
            if (response == null) {
                run.close()
                return@ask
            }
            // The response bytes are wiped once the worker is done with them.
            work(run, AutoCloseable { response.fill(0) }) {
                run.forget(entry)
                val material = NativeLegacyBootstrapMaterial.verify(
                    response,
                    common,
                    entry,
                    clock = SystemClock::elapsedRealtimeNanos,
                    wallClock = System::currentTimeMillis
                )
                run.own(material)
                run.material.set(material)
                run.current()
                run.beginImport()
                post(run) { authenticate(run, ::installPin) }
            }
        }
        // Throwing here, inside prepare's worker task, closes the run.
        if (opened == null) throw NativeVaultLocked()
        run.own(opened)
    }

    /**
     * Imports the proved pin under the second access and builds the prepared result, which is
     * delivered from the main looper; a failure closes the capture and records, and the access is
     * closed on every path.
     */
    private fun installPin(run: Run, access: NativeVaultAccess) {
        run.current()
        // Throws when beginImport has not run or more than 60 s have passed.
        run.requireImportDeadline()
        var captured: NativeLegacyTrustedPinCapture? = null
        // This catalog, unlike prepare's, is not opened with existingOnly.
        val records = AndroidVaultRecords(appContext)
        try {
            try {
                val store = AndroidAccountJournalStore(appContext)
                val journal = NativeAccountJournalRecords(store, records)
                val recovery = NativeAccountJournalRoots(
                    store,
                    AndroidVaultRoots(appContext),
                    records
                )
                val installer = run.own(
                    NativeLegacyTrustedPinImport.prepare(
                        run.profile.scope,
                        requireNotNull(run.material.get()).provedPin,
                        clock = SystemClock::elapsedRealtimeNanos,
                        wallClock = System::currentTimeMillis
                    )
                )
                val capture =
                    installer.installAndCaptureAfterNativeAuthorization(access, journal, recovery)
                captured = capture
                // The access and installer leave the run set, so a later run close does not close
                // them.
                run.forget(access)
                run.forget(installer)
                run.authentication.cancel()
                run.current()
                run.requireImportDeadline()
                val prepared = NativeLegacyBootstrapPrepared(
                    run.profile.scope,
                    requireNotNull(run.publication.get()),
                    requireNotNull(capture),
                    requireNotNull(run.material.get()),
                    current = run::current,
                    cancelled = run::close,
                    clock = SystemClock::elapsedRealtimeNanos,
                    wallClock = System::currentTimeMillis
                )
                run.own(prepared)
                run.prepared.set(prepared)
                // From here the prepared result owns the capture.
                captured = null
                // On success the records pass to the run and are released when it closes.
                run.own(records)
                post(run) { installPinDone(run, prepared) }
            } catch (failure: Throwable) {
                try {
                    captured?.close()
                } catch (next: Throwable) {
                    if (next !== failure) failure.addSuppressed(next)
                }
                try {
                    records.close()
                } catch (next: Throwable) {
                    if (next !== failure) failure.addSuppressed(next)
                }
                throw failure
            }
        } finally {
            access.close()
        }
    }

    /**
     * Delivers the prepared result once; if close already posted null, or if the callback throws,
     * the prepared result is closed.
     */
    private fun installPinDone(
        run: Run,
        prepared: NativeLegacyBootstrapPrepared
    ) {
        run.requireImportDeadline()
        // delivered is shared with Run.close, so whichever side sets it first decides which result
        // the caller sees.
        if (!run.delivered.compareAndSet(false, true)) {
            prepared.close()
            return
        }
        try {
            run.result(prepared)
        } catch (_: Throwable) {
            prepared.close()
        }
    }

    // Runs the task on the worker; the rejected resource is released once the task is over or could not be queued.
    private fun work(
        run: Run,
        rejected: AutoCloseable? = null,
        work: () -> Unit
    ) {
        try {
            // Owning it first means a run closed while the task waits still releases the resource;
            // if the run has already ended, own throws and the outer catch closes the run.
            rejected?.let(run::own)
            worker.execute {
                try {
                    // Each queued task re-checks the run before it does any work, so stale tasks
                    // from a closed run stop here.
                    run.current()
                    work()
                } catch (_: Throwable) {
                    try {
                        run.close()
                    } finally {
                        rejected?.let(run::forget)
                        run.release(rejected)
                    }
                    return@execute
                }
                rejected?.let(run::forget)
                run.release(rejected)
            }
        } catch (_: Exception) {
            // execute rejects the task after the coordinator has shut the worker down.
            run.release(rejected)
            run.close()
        }
    }

    /**
     * A false return from Handler.post means the main looper is exiting, and the run is closed.
     */
    private fun post(run: Run, work: () -> Unit) {
        if (!main.post {
            try {
                run.requireLifecycle()
                work()
            } catch (_: Throwable) {
                run.close()
            }
        }) {
            run.close()
        }
    }

    fun pause(ownedOsPrompt: Boolean) {
        val run = active.get()
        // Pausing while the run's own prompt is up is allowed; any other pause ends the run.
        if (run != null && (!ownedOsPrompt || run.ownedPrompt.get().not())) {
            run.close()
        }
    }

    fun cancel() {
        active.get()?.close()
    }

    override fun close() {
        // Later calls do nothing; shutdown still runs tasks already queued, such as a catalog
        // release, while shutdownNow drops pending deadline timers.
        if (!closed.compareAndSet(false, true)) return
        cancel()
        locked.close()
        worker.shutdown()
        scheduler.shutdownNow()
    }

    /**
     * Holds one run's state and the resources it owns; close ends the run, releases everything
     * and, if a callback was attached and nothing was delivered, posts null.
     */
    private inner class Run(
        val profile: NativeAccountProfile,
        val result: (NativeLegacyBootstrapPrepared?) -> Unit
    ) : AutoCloseable {
        val ended = AtomicBoolean(false)
        val delivered = AtomicBoolean(false)
        /**
         * Set only once the outer hold is attached.
         */
        val callbackAllowed = AtomicBoolean(false)
        val ownedPrompt = AtomicBoolean(false)
        val authentication = NativeVaultRequestOwner()
        val outer = AtomicReference<NativeVaultRequest?>()
        val publication = AtomicReference<NativeHardwareEnrollmentPublication?>()
        val material = AtomicReference<NativeLegacyBootstrapMaterial?>()
        val prepared = AtomicReference<NativeLegacyBootstrapPrepared?>()
        val catalog = AtomicReference<AndroidVaultRecords?>()
        val journal = AtomicReference<NativeHardwareDeviceIdentityJournalCurrent?>()
        val stage = AtomicReference<NativeHardwareDeviceIdentityStage?>()
        /**
         * -1 means no window is open.
         */
        val operationStarted = AtomicLong(-1)
        /**
         * Wall-clock milliseconds at the start of the operation window, compared against the
         * 90_000 ms limit.
         */
        val operationCreated = AtomicLong(0)
        val importStarted = AtomicLong(-1)
        val importCreated = AtomicLong(0)
        /**
         * Start of the 300 s run window on the monotonic clock; created is the wall-clock start.
         */
        val started = SystemClock.elapsedRealtimeNanos()
        val created = System.currentTimeMillis()
        private val mutex = Any()
        private val resources = linkedSetOf<AutoCloseable>()

        /**
         * Throws NativeVaultLocked when the run has ended, the coordinator is closed, another run
         * is active, the activity is finishing or destroyed, or a clock is out of range.
         */
        fun requireLifecycle() {
            val elapsed = SystemClock.elapsedRealtimeNanos() - started
            val wall = System.currentTimeMillis()
            // Both clocks must be in range: for example, a wall clock set back before created, or
            // one 300_000 ms after it, ends the run even while the monotonic time is still fine.
            if (!(!ended.get() && !closed.get() && active.get() === this &&
                    !activity.isFinishing && !activity.isDestroyed &&
                    elapsed >= 0 && elapsed < 300_000_000_000 && wall >= created &&
                    wall - created < 300_000)
            ) {
                throw NativeVaultLocked()
            }
            val operationElapsed = operationStarted.get()
            if (operationElapsed >= 0) {
                val elapsed = SystemClock.elapsedRealtimeNanos() - operationElapsed
                if (!(elapsed in 0L until 90_000_000_000L && wall >= operationCreated.get() &&
                        wall - operationCreated.get() < 90_000L)
                ) {
                    throw NativeVaultLocked()
                }
            }
        }

        fun requireImportDeadline() {
            val elapsed = importStarted.get()
            val wall = System.currentTimeMillis()
            // Passes only inside [0, 60 s) on both clocks after beginImport; before beginImport
            // importStarted is -1, so it always throws.
            if (!(elapsed >= 0 && SystemClock.elapsedRealtimeNanos() - elapsed in 0..<60_000_000_000 &&
                    wall >= importCreated.get() && wall - importCreated.get() < 60_000)
            ) {
                throw NativeVaultLocked()
            }
        }

        /**
         * The lifecycle is checked both before and after the profile and journal checks, because
         * those checks may take time.
         */
        fun current() {
            requireLifecycle()
            require(profiles.active(origin, profile.scope.account) == profile)
            stage.get()?.let {
                requireNotNull(journal.get()).requireCurrent(it)
            }
            requireLifecycle()
        }

        /**
         * Adding happens under the same mutex that close uses, so a resource is either in the set
         * that close releases, or it is released here and the caller gets NativeVaultLocked.
         */
        fun <T : AutoCloseable> own(resource: T): T {
            val alive = synchronized(mutex) {
                if (ended.get()) {
                    false
                } else {
                    resources.add(resource)
                    true
                }
            }
            if (!alive) {
                release(resource)
                throw NativeVaultLocked()
            }
            return resource
        }

        fun forget(resource: AutoCloseable) {
            synchronized(mutex) { resources.remove(resource) }
        }

        /**
         * The mutex keeps a catalog from being installed after close has taken the catalog slot.
         */
        fun installCatalog(value: AndroidVaultRecords): Boolean = synchronized(mutex) {
            !ended.get() && catalog.compareAndSet(null, value)
        }

        fun attachOuter(value: NativeVaultRequest): Boolean = synchronized(mutex) {
            if (ended.get()) return false
            check(outer.compareAndSet(null, value))
            callbackAllowed.set(true)
            true
        }

        /**
         * Owned like any resource, so closing the run cancels its pending timer.
         */
        fun deadline(until: Long, expired: () -> Unit = { this@Run.close() }) {
            own(
                NativeTransportDeadlineOwner.startUntil(
                    object : AutoCloseable {
                        override fun close() = expired()
                    },
                    until,
                    SystemClock::elapsedRealtimeNanos
                ) { delay, expire ->
                    val scheduled = scheduler.schedule(
                        Runnable { expire() },
                        delay,
                        TimeUnit.NANOSECONDS
                    )
                    // cancel(false) stops a pending expiry but does not interrupt one already
                    // running.
                    AutoCloseable { scheduled.cancel(false) }
                }
            )
        }

        /**
         * Allowed once per run: a window that is already open fails the check.
         */
        fun beginOperation() {
            check(operationStarted.compareAndSet(
                -1,
                SystemClock.elapsedRealtimeNanos()
            ))
            operationCreated.set(System.currentTimeMillis())
            val begun = operationStarted.get()
            // Once endOperation has closed the window, its expiry leaves the run open.
            deadline(Math.addExact(begun, 90_000_000_000)) { if (operationStarted.get() == begun) this@Run.close() }
            requireLifecycle()
        }

        fun endOperation() {
            operationStarted.set(-1)
        }

        /**
         * Opens the 60 s import window after material has been verified; a second call fails the
         * check.
         */
        fun beginImport() {
            check(importStarted.compareAndSet(-1, SystemClock.elapsedRealtimeNanos()))
            importCreated.set(System.currentTimeMillis())
            deadline(Math.addExact(importStarted.get(), 60_000_000_000))
            requireImportDeadline()
        }

        /**
         * Close failures are ignored here, so cleanup of the remaining resources goes on.
         */
        fun release(resource: AutoCloseable?) {
            try { resource?.close() } catch (_: Throwable) {}
        }

        override fun close() {
            // Only the first call passes; ended is flipped under the mutex so own, installCatalog
            // and attachOuter see it atomically.
            if (!synchronized(mutex) { ended.compareAndSet(false, true) }) return
            release(authentication)
            val owned = synchronized(mutex) {
                resources.toList().also { resources.clear() }
            }
            owned.forEach(::release)
            // The catalog is released as a task on the single worker, after any task already
            // queued there; it is released inline if the worker rejects the task.
            catalog.getAndSet(null)?.let { records ->
                try { worker.execute { release(records) } } catch (_: Exception) { release(records) }
            }
            active.compareAndSet(this, null)
            release(outer.getAndSet(null))
            // No null result is posted when installPinDone has already delivered, or when no hold
            // was ever attached.
            if (callbackAllowed.get() && delivered.compareAndSet(false, true)) {
                main.post { result(null) }
            }
        }
    }
}
