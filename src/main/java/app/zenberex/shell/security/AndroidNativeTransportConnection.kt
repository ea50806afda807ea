package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import app.zenberex.shell.R
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Signs a profile in over the login3 exchange and keeps the resulting transport session, under a
 * deadline owner, for the native requests the messaging coordinators send through it. One request
 * is pending at a time; a request whose outcome is unknown stays pending until it is retried or
 * cancelled with its claim.
 */
class AndroidNativeTransportConnection(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val expectedOrigin: String,
) : AutoCloseable {
    private val client = AndroidNativeTransportClient(expectedOrigin)
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
    private val main = Handler(Looper.getMainLooper())
    /**
     * Sign-in steps and native requests run here, one at a time, off the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val pending = NativeTransportPendingOwner<NativeTransportQueuedInput, NativeTransportRequest, NativeTransportHttpCall>()
    private val closed = AtomicBoolean(false)
    private val active = AtomicBoolean(false)
    /**
     * open() and cancel() bump the generation. The session checks it on every use, so a cancel, a
     * vault lock or a newer sign-in also ends the session signed in before.
     */
    private val generation = AtomicLong(0L)
    private val authentication = NativeVaultRequestOwner()
    private val call = AtomicReference<NativeTransportHttpCall?>()
    private val attempt = AtomicReference<NativeTransportLoginAttempt?>()
    private val signing = AtomicReference<NativeVaultRequest?>()
    /**
     * The signed proof waits here for the second vault access; a cancel or failure closes it.
     */
    private val signed = AtomicReference<NativeDeviceSignedProof?>()
    private val session = AtomicReference<Pair<NativeTransportSession, NativeTransportDeadlineOwner>?>()
    private var dialog: AlertDialog? = null
    /**
     * A vault lock cancels any flow in progress.
     */
    private val locked = vault.onLocked { cancel() }

    fun open(profile: NativeAccountProfile): Boolean {
        if (profile.origin != expectedOrigin || profile.publicId == null) return false
        // Only one sign-in at a time, and none after close.
        if (closed.get() || !active.compareAndSet(false, true)) return false
        val id = generation.incrementAndGet()
        drop()
        // The session outlives the sign-in, so it checks the generation and the stored profile
        // rather than the sign-in's own state.
        val current = {
            if (closed.get() || generation.get() != id) throw NativeVaultLocked()
            require(profiles.active(expectedOrigin, profile.scope.account) == profile)
        }
        return try {
            authenticate(id, profile) { access ->
                val recovery = NativeAccountRecovery(access, profile.scope)
                val certificate = recovery.currentDeviceCertificate()
                val roster = recovery.currentDeviceRoster()
                require(profile.publicId == NativeWire.hex(certificate.authorityId()))
                val login = NativeTransportLoginAttempt.begin(
                    profile.scope, certificate, roster, current,
                    SystemClock::elapsedRealtimeNanos, System::currentTimeMillis,
                )
                attempt.set(login)
                // The attempt closes itself once its 90 s have passed.
                NativeTransportDeadlineOwner.startUntil(login, login.monotonicDeadlineNanos(), SystemClock::elapsedRealtimeNanos, ::schedule)
                val challenge = exchange(id, client.challenge(login))
                try {
                    login.acceptChallenge(challenge)
                } finally {
                    challenge.fill(0)
                }
                // login3 closes the access before the attempt is detached for signing.
                val plan = NativeDeviceSigningPlan.login3(
                    access, login, current,
                    SystemClock::elapsedRealtimeNanos, System::currentTimeMillis,
                )
                sign(id, plan) { proof ->
                    authenticate(id, profile) { fresh ->
                        val completion = login.completeProof(proof, NativeAccountRecovery(fresh, profile.scope))
                        signed.compareAndSet(proof, null)
                        fresh.close()
                        val reply = try {
                            exchange(id, client.completion(login, completion))
                        } catch (error: Exception) {
                            completion.close()
                            throw error
                        }
                        val granted = try {
                            login.acceptGrant(completion, reply)
                        } finally {
                            reply.fill(0)
                        }
                        install(id, granted)
                        activity.runOnUiThread { finish(id, true) }
                    }
                }
            }
            true
        } catch (_: Exception) {
            active.set(false)
            false
        }
    }

    /**
     * Takes ownership of body. False means nothing was admitted: no session, a request already
     * pending, or a claim that does not match the body.
     */
    internal fun sendNative(
        claim: NativeTransportRequestClaim,
        body: ByteArray,
        callback: (ByteArray?) -> Unit,
    ): Boolean {
        val input = try {
            NativeTransportQueuedInput(body)
        } catch (_: Exception) {
            body.fill(0)
            return false
        }
        if (closed.get() || session.get() == null) {
            input.close()
            return false
        }
        // A refused input is closed by admit.
        val task = pending.admit(claim.target, claim, input) ?: return false
        return submit(task, callback)
    }

    /**
     * Sends again the request still pending under claim, with the same counter, so the server can
     * settle a request whose first answer was lost.
     */
    internal fun retryPendingNative(
        claim: NativeTransportRequestClaim,
        callback: (ByteArray?) -> Unit,
    ): Boolean {
        val task = pending.retry(claim) ?: return false
        return submit(task, callback)
    }

    internal fun cancelPendingNative(claim: NativeTransportRequestClaim): Boolean = pending.cancel(claim)

    private fun submit(
        task: NativeTransportPendingTask<NativeTransportQueuedInput, NativeTransportRequest, NativeTransportHttpCall>,
        callback: (ByteArray?) -> Unit,
    ): Boolean = try {
        worker.execute { deliver(task, callback) }
        true
    } catch (_: Exception) {
        pending.finishWorking(task)
        false
    }

    /**
     * Exactly one callback per admitted task: the reply on success, null otherwise. A task that got
     * as far as a signed request stays pending for retry; one that did not is dropped.
     */
    private fun deliver(
        task: NativeTransportPendingTask<NativeTransportQueuedInput, NativeTransportRequest, NativeTransportHttpCall>,
        callback: (ByteArray?) -> Unit,
    ) {
        var reply: ByteArray? = null
        try {
            val claim = requireNotNull(task.claim)
            val owned = requireNotNull(session.get()).first
            if (task.request == null) {
                val body = pending.input(task).copyForRequest()
                val request = try {
                    claim.requireBody(body)
                    owned.request(task.target, body)
                } finally {
                    body.fill(0)
                }
                pending.installRequest(task, request)
            }
            val request = pending.request(task)
            claim.requireRequest(request)
            val http = client.message(request) {
                claim.requireCurrent()
                pending.requireCurrent(task)
            }
            pending.installCall(task, http)
            try {
                reply = client.read(http)
            } finally {
                pending.releaseCall(task, http)
            }
            pending.complete(task)
        } catch (_: Exception) {
            reply?.fill(0)
            reply = null
            pending.finishWorking(task)
        }
        try {
            callback(reply)
        } catch (_: Exception) {
        }
    }

    private fun install(id: Long, granted: NativeTransportSession) {
        val deadline = try {
            check(current(id))
            NativeTransportDeadlineOwner.startUntil(granted, granted.monotonicDeadlineNanos(), SystemClock::elapsedRealtimeNanos, ::schedule)
        } catch (error: Exception) {
            granted.close()
            throw error
        }
        session.getAndSet(granted to deadline)?.second?.close()
        // A cancel that ran meanwhile could not see this session, so it is dropped here.
        if (!current(id)) {
            drop()
            throw NativeVaultLocked()
        }
    }

    private fun current(id: Long): Boolean =
        !closed.get() && active.get() && generation.get() == id &&
            !activity.isFinishing && !activity.isDestroyed

    /**
     * The vault prompt starts on the main thread; the access is used on the worker and always
     * closed there.
     */
    private fun authenticate(id: Long, profile: NativeAccountProfile, next: (NativeVaultAccess) -> Unit) {
        post(id) {
            authentication.cancel()
            if (!authentication.start({ callback -> vault.request(profile.scope, false, callback) }) { access ->
                    if (access == null || !current(id)) {
                        access?.close()
                        finish(id, false)
                        return@start
                    }
                    work(id, access) {
                        access.requireScope(profile.scope)
                        next(access)
                    }
                }
            ) finish(id, false)
        }
    }

    private fun sign(id: Long, plan: NativeDeviceSigningPlan, next: (NativeDeviceSignedProof) -> Unit) {
        post(id) {
            val request = vault.signDetached(plan) { proof ->
                signing.set(null)
                if (proof == null || !current(id)) {
                    proof?.close()
                    finish(id, false)
                    return@signDetached
                }
                signed.getAndSet(proof)?.close()
                // A cancel between the check above and the store could not see this proof.
                if (current(id)) next(proof) else if (signed.compareAndSet(proof, null)) proof.close()
            }
            if (request == null) finish(id, false) else signing.set(request)
        }
    }

    /**
     * One call at a time; cancel() closes it to abort a blocked read. The reply is zeroed if the
     * flow went stale during the read.
     */
    private fun exchange(id: Long, http: NativeTransportHttpCall): ByteArray {
        return try {
            check(current(id))
            check(call.compareAndSet(null, http))
            check(current(id))
            client.read(http).also {
                try {
                    check(current(id))
                } catch (error: Exception) {
                    it.fill(0)
                    throw error
                }
            }
        } finally {
            call.compareAndSet(http, null)
            http.close()
        }
    }

    /**
     * The resource is closed once the task ends, whether it succeeded or failed.
     */
    private fun work(id: Long, resource: AutoCloseable, task: () -> Unit) {
        try {
            worker.execute {
                try {
                    check(current(id))
                    task()
                } catch (_: Exception) {
                    activity.runOnUiThread { finish(id, false) }
                } finally {
                    try {
                        resource.close()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
            resource.close()
            finish(id, false)
        }
    }

    private fun post(id: Long, task: () -> Unit) {
        if (!main.post {
                try {
                    if (current(id)) task()
                } catch (_: Exception) {
                    finish(id, false)
                }
            }
        ) cancel()
    }

    private fun schedule(delay: Long, expire: () -> Unit): AutoCloseable {
        // cancel(false) does not interrupt an expiry already running.
        val future = scheduler.schedule(Runnable { expire() }, delay, TimeUnit.NANOSECONDS)
        return AutoCloseable { future.cancel(false) }
    }

    private fun finish(id: Long, success: Boolean) {
        if (!current(id)) return
        active.set(false)
        authentication.cancel()
        signed.getAndSet(null)?.close()
        attempt.getAndSet(null)?.close()
        if (!success) drop()
        show(AlertDialog.Builder(activity)
            .setTitle(R.string.native_connection_title)
            .setMessage(if (success) R.string.native_connection_complete else R.string.native_entry_failed)
            .setPositiveButton(android.R.string.ok, null)
            .create())
    }

    private fun show(value: AlertDialog) {
        dialog?.dismiss()
        dialog = value
        // Keeps the result out of screenshots. On Android 12 and later it also hides overlay
        // windows.
        value.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) value.window!!.setHideOverlayWindows(true)
        value.setOnShowListener {
            value.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                filterTouchesWhenObscured = true
                // Swallow touches that arrive while another window covers the dialog.
                setOnTouchListener { _, event ->
                    (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
                }
            }
        }
        value.show()
    }

    /**
     * The deadline owner closes the session with it. A request still pending on that session fails
     * its next check and is dropped by its own claim.
     */
    private fun drop() {
        session.getAndSet(null)?.second?.close()
    }

    fun cancel() {
        // Bumping the generation first makes every step of the old sign-in, and the session, stale.
        val next = generation.incrementAndGet()
        active.set(false)
        authentication.cancel()
        signing.getAndSet(null)?.close()
        call.getAndSet(null)?.close()
        signed.getAndSet(null)?.close()
        attempt.getAndSet(null)?.close()
        drop()
        activity.runOnUiThread {
            if (generation.get() == next) {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    override fun close() {
        // Only the first call tears down; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        cancel()
        authentication.close()
        locked.close()
        pending.close()
        worker.shutdown()
        scheduler.shutdownNow()
    }
}
