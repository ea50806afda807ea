/*
 * Runs a hardware-backed account enrollment for the vault scope "account-authority", epoch 1. A
 * worker check on the stored vault root leads to a main-thread vault authentication, and the
 * recovery phase then decides the next step: a recovery-code screen, enrollment preparation, or an
 * immediate result. Preparation checks a journal stage and asks the vault to sign a detached plan.
 * The signed proof completes the enrollment, and a second authentication finalizes it. Every hop
 * between the worker (work) and the main looper (post) re-checks current() and routes any failure
 * into close(), while acquired resources sit in a mutex-guarded set that finish empties once
 * before reporting through complete and finished.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.LinkedHashSet
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AndroidNativeHardwareAccountEnrollment(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val worker: Executor,
    private val scope: NativeVaultScope,
    private val allowCreate: Boolean,
    private val allowed: () -> Boolean,
    private val complete: (NativeRecoveryConfirmation?) -> Unit,
    private val finished: (AndroidNativeHardwareAccountEnrollment) -> Unit,
) : AutoCloseable {
    /**
     * The application context is handed to keys, roots, records and stores, while the activity
     * itself is used for lifecycle checks, the main executor and the recovery screen.
     */
    private val app = activity.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the first finish call only, and it never goes back to false.
     */
    private val ended = AtomicBoolean(false)
    /**
     * Set only by close(), so a result posted earlier is turned into null when the main thread
     * delivers it.
     */
    private val revoked = AtomicBoolean(false)
    /**
     * Set once start has installed the outer request; until then finish releases the owner without
     * notifying.
     */
    private val started = AtomicBoolean(false)
    /**
     * Ensures complete is posted at most once.
     */
    private val notified = AtomicBoolean(false)
    private val innerAuthentication = NativeVaultRequestOwner()
    /**
     * The request held by the caller's owner; releaseResultOwner clears and closes it.
     */
    private val outer = AtomicReference<NativeVaultRequest?>()
    /**
     * Holds the records opened in prepare; only one may be stored, and finish closes it on the
     * worker.
     */
    private val catalog = AtomicReference<AndroidVaultRecords?>()
    /**
     * Guarded by mutex; insertion order makes finish's final pass close resources in the order
     * they were registered.
     */
    private val resources = LinkedHashSet<AutoCloseable>()
    private val mutex = Any()

    private val keys = AndroidDeviceSigningKeys(app)
    /**
     * Locking the vault closes this enrollment; finish closes the returned registration.
     */
    private val locked = vault.onLocked(::close)

    init {
        // Any other scope or epoch fails construction with IllegalArgumentException.
        require(scope.vault == "account-authority" && scope.epoch == 1L)
    }

    /**
     * False once ended, when allowed() refuses, when the activity is finishing or destroyed, or
     * when any of these checks throws.
     */
    private fun current(): Boolean =
        try {
            !ended.get() && allowed() && !activity.isFinishing && !activity.isDestroyed
        } catch (_: Exception) {
            false
        }

    private fun requireCurrent() {
        if (!current()) throw NativeVaultLocked()
    }

    /**
     * Registration and the ended check share the mutex with finish's snapshot, so a resource
     * arriving after teardown is closed here rather than leaked, and the caller gets
     * NativeVaultLocked.
     */
    private fun <T : AutoCloseable> own(resource: T): T {
        val accepted =
            synchronized(mutex) {
                if (ended.get()) false
                else {
                    resources += resource
                    true
                }
            }
        if (!accepted) {
            resource.close()
            throw NativeVaultLocked()
        }
        return resource
    }

    /**
     * Removes without closing, so finish will no longer close this resource.
     */
    private fun forget(resource: AutoCloseable) {
        synchronized(mutex) { resources -= resource }
    }

    /**
     * The current() check happens when the task runs, not when it is queued; a rejected post, a
     * stale state or a thrown exception all end in close().
     */
    private fun post(run: () -> Unit) {
        if (!main.post {
                if (current()) {
                    try {
                        run()
                    } catch (_: Exception) {
                        close()
                    }
                } else {
                    close()
                }
            }
        ) {
            close()
        }
    }

    /**
     * Both a rejected execute and a failure inside the task close the enrollment.
     */
    private fun work(run: () -> Unit) {
        try {
            worker.execute {
                try {
                    requireCurrent()
                    run()
                } catch (_: Exception) {
                    close()
                }
            }
        } catch (_: Exception) {
            close()
        }
    }

    /**
     * Returns false when the owner refuses to hold the request or the enrollment already ended;
     * true means a result will be reported.
     */
    fun start(requestOwner: NativeVaultRequestOwner): Boolean {
        val request =
            requestOwner.hold(NativeVaultRequest { close() }) ?: return false
        outer.set(request)
        // The owner may close synchronously while `hold` installs the request.
        if (ended.get()) {
            outer.compareAndSet(request, null)
            request.close()
            return false
        }
        // A finish that ran before this flag was set skipped notifyResult, so this branch reports
        // the null result itself.
        started.set(true)
        if (ended.get()) {
            notifyResult(null)
            return true
        }

        work {
            // create is true when no root is stored for scope; without allowCreate that case
            // throws, and work turns the throw into close().
            val create = AndroidVaultRoots(app).read(scope) == null
            if (create && !allowCreate) {
                throw IllegalArgumentException("Failed requirement.")
            }
            requireCurrent()
            post { authenticate(create, ::initial) }
        }
        return true
    }

    private fun authenticate(create: Boolean, next: (NativeVaultAccess) -> Unit) {
        requireCurrent()
        // A false start, a null access or any failure while taking ownership closes everything;
        // otherwise the continuation runs on the worker after a scope check.
        if (!innerAuthentication.start(
                { callback -> vault.request(scope, create, callback) },
                { access ->
                    if (access == null) close()
                    else
                        try {
                            own(access)
                            work {
                                requireCurrent()
                                access.requireScope(scope)
                                next(access)
                            }
                        } catch (_: Exception) {
                            access.close()
                            close()
                        }
                },
            )
        ) {
            close()
        }
    }

    /**
     * EMPTY makes a new signing key and PENDING reuses the existing binding, and both show the
     * recovery code. CODE_CONFIRMED goes straight to prepare, and ENROLLED finishes with the
     * stored confirmation.
     */
    private fun initial(access: NativeVaultAccess) {
        val recovery =
            NativeHardwareAccountRecovery(access, scope) { keys.existingBinding(it) }
        when (recovery.phase()) {
            NativeHardwareAccountRecoveryPhase.EMPTY ->
                paper(access, recovery, recovery.provision(keys.create(scope)))
            NativeHardwareAccountRecoveryPhase.PENDING ->
                paper(access, recovery, recovery.provision(keys.existingBinding(scope)))
            NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED -> prepare(access, recovery)
            NativeHardwareAccountRecoveryPhase.ENROLLED ->
                finish(recovery.enrolledConfirmation())
        }
    }

    private fun paper(
        access: NativeVaultAccess,
        recovery: NativeHardwareAccountRecovery,
        challenge: NativeRecoveryChallenge,
    ) {
        var presenter: NativeRecoveryPresenter? = null
        try {
            requireCurrent()
            val owned = AtomicReference<AndroidNativeRecoveryScreen?>()
            val protocol =
                NativeAccountRecovery(access, scope) { keys.existingBinding(it) }
            val display =
                NativeWire.hex(protocol.publicId()).chunked(8).joinToString(" ")
            // Lets confirm schedule prepare only once; retry closes the enrollment only while no
            // confirmation is in progress.
            val confirming = AtomicBoolean(false)
            val owner = access.own(
                NativeRecoveryPresenter(
                    challenge = challenge,
                    worker = worker,
                    notifications = ContextCompat.getMainExecutor(activity),
                    changed = { state -> owned.get()?.render(state) },
                    failedDelivery = { close() },
                    confirmed = {
                        requireCurrent()
                        require(
                            recovery.phase() == NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED
                        )
                    },
                ),
            )
            presenter = owner
            post {
                requireCurrent()
                access.requireScope(scope)
                val screen =
                    access.own(
                        AndroidNativeRecoveryScreen(
                            activity = activity,
                            access = access,
                            scope = scope,
                            presenter = owner,
                            answer = AtomicReference(),
                            enrollmentPublicId = display,
                            exit = { close() },
                            confirm = {
                                requireCurrent()
                                check(confirming.compareAndSet(false, true))
                                work { prepare(access, recovery) }
                            },
                            retry = {
                                if (!confirming.get()) close()
                            },
                        ),
                    )
                owned.set(screen)
                screen.show()
            }
        } catch (error: Exception) {
            presenter?.close()
            challenge.close()
            throw error
        }
    }

    private fun prepare(access: NativeVaultAccess, recovery: NativeHardwareAccountRecovery) {
        requireCurrent()
        val records = AndroidVaultRecords(app, true)
        // The compare-and-set under mutex rejects a second prepare and any prepare after teardown;
        // the rejected records are closed right away.
        val storedCatalog =
            synchronized(mutex) { if (!ended.get() && catalog.compareAndSet(null, records)) true else false }
        if (!storedCatalog) {
            records.close()
            throw NativeVaultLocked()
        }
        val current =
            NativeHardwareDeviceIdentityJournalCurrent(
                scope,
                NativeAccountJournalRecords(AndroidAccountJournalStore(app), records),
            )
        // Each journal stage check is wrapped in current() checks, and the monotonic and wall
        // clocks are supplied as lambdas.
        val identity =
            own(
                recovery.prepareEnrollment(
                    { stage ->
                        requireCurrent()
                        current.requireCurrent(stage)
                        requireCurrent()
                    },
                    { SystemClock.elapsedRealtimeNanos() },
                    { System.currentTimeMillis() },
                ),
            )
        // Before detached signing starts, the first vault access leaves the tracked set and the
        // inner authentication is cancelled.
        forget(access)
        innerAuthentication.cancel()
        requireCurrent()
        post {
            requireCurrent()
            val request =
                vault.signDetached(identity.plan) { proof ->
                    if (proof == null) close()
                    else
                        try {
                            own(proof)
                            work { signed(identity, proof) }
                        } catch (_: Exception) {
                            proof.close()
                            close()
                        }
                }
            // A null signing request closes the enrollment; otherwise finish will close the
            // request.
            if (request == null) close() else own(request)
        }
    }

    private fun signed(
        enrollment: NativeHardwareDeviceIdentityEnrollment,
        receipt: NativeDeviceSignedProof,
    ) {
        requireCurrent()
        // The stage is read before complete consumes the receipt, and finalizeEnrollment later
        // receives it.
        val stage = enrollment.stage()
        val completion = own(enrollment.complete(receipt))
        forget(receipt)
        forget(enrollment)
        // The completion's scope and ENROLLMENT purpose are re-checked at each thread hop and
        // again after the fresh authentication.
        completion.requireScope(scope, NativeDeviceSigningPurpose.ENROLLMENT)
        requireCurrent()
        post {
            completion.requireScope(scope, NativeDeviceSigningPurpose.ENROLLMENT)
            // A fresh authentication with create false supplies the access used to finalize.
            authenticate(false) { fresh ->
                requireCurrent()
                completion.requireScope(scope, NativeDeviceSigningPurpose.ENROLLMENT)
                val protocol =
                    NativeHardwareAccountRecovery(fresh, scope) { keys.existingBinding(it) }
                val confirmation = protocol.finalizeEnrollment(completion, stage)
                forget(completion)
                requireCurrent()
                finish(confirmation)
            }
        }
    }

    private fun notifyResult(result: NativeRecoveryConfirmation?) {
        // Does nothing before start or after the first call.
        if (!started.get() || !notified.compareAndSet(false, true)) return
        if (!main.post {
                val accepted =
                    try {
                        // Any failed condition or thrown check delivers null in place of the
                        // result.
                        !revoked.get() && allowed() && vault.accountEnrollmentReady() &&
                            !activity.isFinishing && !activity.isDestroyed
                    } catch (_: Exception) {
                        false
                    }
                try {
                    complete(if (accepted) result else null)
                } finally {
                    // The owner is released even if complete throws; if the post is rejected,
                    // complete never runs but the owner is still released.
                    releaseResultOwner()
                }
            }
        ) {
            releaseResultOwner()
        }
    }

    /**
     * Errors closing the outer request are ignored, so finished is always called.
     */
    private fun releaseResultOwner() {
        try {
            outer.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        finished(this)
    }

    private fun finish(result: NativeRecoveryConfirmation?) {
        // Computed before ended flips, because current() returns false afterwards.
        val success = result?.takeIf { current() }
        if (ended.compareAndSet(false, true)) {
            val owned =
                synchronized(mutex) {
                    val copy = resources.toList()
                    resources.clear()
                    copy
                }
            // Completions and signed proofs close first, then the lock registration and inner
            // authentication, then every snapshotted resource in registration order.
            owned.filterIsInstance<NativeDeviceProofCompletion<*>>().forEach {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }
            owned.filterIsInstance<NativeDeviceSignedProof>().forEach {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }
            try {
                locked.close()
            } catch (_: Exception) {
            }
            try {
                innerAuthentication.close()
            } catch (_: Exception) {
            }
            owned.forEach {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }
            // The catalog is closed on the worker, and a rejected execute is ignored.
            catalog.getAndSet(null)?.let { closing ->
                try {
                    worker.execute { closing.close() }
                } catch (_: Exception) {
                }
            }
            if (started.get()) notifyResult(success) else releaseResultOwner()
        }
    }

    override fun close() {
        // revoked is set before finish, so a pending notification also turns its result into null.
        revoked.set(true)
        finish(null)
    }
}
