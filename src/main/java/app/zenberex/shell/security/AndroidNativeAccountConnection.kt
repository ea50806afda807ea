/*
 * Runs a single sign-in or connection check for one account profile behind a secure confirmation
 * dialog, gated on vault authentication. open shows the dialog. Its positive button asks the vault
 * for access through the request owner, and a granted access is handed to a single worker thread.
 * That thread runs either NativeAccountConnection.check or NativeAccountSignIn.check, sending
 * every network call through sendGuarded. finish then shows the outcome. A generation counter ties
 * each callback to the open call that started it, so cancel, a vault lock or close invalidate
 * in-flight work just by moving it.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import app.zenberex.shell.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call

class AndroidNativeAccountConnection(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String,
) : AutoCloseable {
    internal val client = AndroidNativeAccountClient(origin)
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    private val active = AtomicBoolean(false)
    /**
     * Incremented by each open and each cancel; current(id) treats any callback whose id no longer
     * matches as stale.
     */
    private val generation = AtomicLong(0L)
    /**
     * The network call now in progress, kept so cancel can abort it from another thread.
     */
    private val request = AtomicReference<Call?>(null)
    /**
     * Vault access held while the worker runs, so cancel can close it before the worker finishes.
     */
    private val unlocked = AtomicReference<NativeVaultAccess?>(null)
    private val authentication = NativeVaultRequestOwner()
    private var dialog: AlertDialog? = null

    /**
     * Any vault lock cancels the flow; the returned handle is released in close.
     */
    private val locked = vault.onLocked { cancel() }

    fun open(profile: NativeAccountProfile, cookie: String? = null): Boolean {
        // Only one flow may run at a time; a second open returns false without showing anything.
        if (!active.compareAndSet(false, true)) return false
        val id = generation.incrementAndGet()
        // A cookie selects the check path. Publication reads the cookie with requireNotNull, so on
        // the sign-in path it would throw.
        val useCheck = cookie != null
        var started = false

        val openDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.native_connection_title)
            .setMessage(if (useCheck) R.string.native_check_hint else R.string.native_entry_hint)
            .setPositiveButton(R.string.native_action_open) { _, _ ->
                if (current(id)) {
                    // Marks that authentication began, so the dialog dismissing after this button
                    // press does not clear active.
                    started = true
                    // A false return means the request never started, which is reported as a
                    // failure.
                    if (!authentication.start({ callback ->
                            vault.request(profile.scope, false, callback)
                        }, { access ->
                            if (access == null) {
                                finish(id, false)
                                return@start
                            }
                            // Access that arrives after a cancel or a newer open is closed at once
                            // and not used.
                            if (!current(id)) {
                                access.close()
                                return@start
                            }
                            unlocked.set(access)
                            try {
                                worker.execute {
                                    var success = false
                                    try {
                                        // The profile must still be the active one for this origin
                                        // and account, or the flow fails before any request.
                                        require(profiles.active(origin, profile.scope.account) == profile)
                                        val connection =
                                            NativeAccountConnection(access, profile, SystemClock::elapsedRealtimeNanos, System::currentTimeMillis)
                                        val exchange = object : NativeAccountExchange {
                                            override fun profile(request: NativeProfileRequest): ByteArray =
                                                sendGuarded(id, access, profile, client.profile(request))
                                            override fun challenge(attempt: NativeLoginAttempt): ByteArray =
                                                sendGuarded(id, access, profile, client.challenge(attempt))
                                            override fun completion(attempt: NativeLoginAttempt, recovery: NativeAccountRecovery): ByteArray =
                                                sendGuarded(id, access, profile, client.completion(attempt, recovery, System.currentTimeMillis()))
                                            override fun backup(scope: NativeRecoveryScope, pin: ByteArray): ByteArray =
                                                sendGuarded(id, access, profile, client.backup(scope, pin))
                                            override fun publication(
                                                certificate: NativeDeviceCertificate,
                                                roster: NativeDeviceRoster,
                                                capsule: ByteArray,
                                            ): ByteArray =
                                                sendGuarded(
                                                    id, access, profile,
                                                    client.publication(requireNotNull(cookie), certificate, roster, capsule),
                                                )
                                        }
                                        // Either branch throws on failure, so success is set only
                                        // when the whole exchange completed.
                                        if (useCheck) {
                                            connection.check(exchange)
                                        } else {
                                            val signIn = NativeAccountSignIn(
                                                access,
                                                profile,
                                                SystemClock::elapsedRealtimeNanos,
                                                System::currentTimeMillis,
                                            )
                                            signIn.check(exchange)
                                        }
                                        success = true
                                    } catch (error: Exception) {
                                    } finally {
                                        // compareAndSet leaves alone any value that cancel has
                                        // already cleared or replaced.
                                        unlocked.compareAndSet(access, null)
                                        access.close()
                                    }
                                    // The result goes to the UI thread; finish drops it if the
                                    // generation moved meanwhile.
                                    activity.runOnUiThread { finish(id, success) }
                                }
                            } catch (error: Exception) {
                                // execute can throw, for example once close has shut the worker
                                // down; the access is then released here.
                                unlocked.compareAndSet(access, null)
                                access.close()
                                finish(id, false)
                            }
                        },
                    )) {
                        finish(id, false)
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener {
                // Dismissing without pressing open, by the cancel button or back, frees the slot
                // for a later open.
                if (current(id) && !started) active.set(false)
            }
            .create()
        show(openDialog)
        return true
    }

    /**
     * True only while this id is the latest generation, a flow is active, the connection is not
     * closed and the activity is alive.
     */
    private fun current(id: Long) =
        !closed.get() && active.get() && generation.get() == id &&
            !activity.isFinishing && !activity.isDestroyed

    /**
     * Stale results are ignored; otherwise the flow ends and a complete or failed message replaces
     * the current dialog.
     */
    private fun finish(id: Long, success: Boolean) {
        if (!current(id)) return
        active.set(false)
        authentication.cancel()
        show(AlertDialog.Builder(activity)
            .setTitle(R.string.native_connection_title)
            .setMessage(if (success) R.string.native_connection_complete else R.string.native_entry_failed)
            .setPositiveButton(android.R.string.ok, null)
            .create())
    }

    /**
     * Each new dialog dismisses the previous one, so at most one dialog shown through here stays
     * visible.
     */
    private fun show(value: AlertDialog) {
        dialog?.dismiss()
        dialog = value
        // FLAG_SECURE keeps dialog content out of screenshots and non-secure displays.
        value.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setHideOverlayWindows exists only from Android 12 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) value.window!!.setHideOverlayWindows(true)
        value.setOnShowListener {
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEach { kind ->
                value.getButton(kind)?.apply {
                    // filterTouchesWhenObscured and the listener below both drop touches while
                    // another window covers the button.
                    filterTouchesWhenObscured = true
                    // Swallow touches that arrive while another window covers the dialog.
                    setOnTouchListener { _, event ->
                        (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
                    }
                }
            }
        }
        value.show()
    }

    /**
     * Checks generation, vault access and profile both before and after the network read, so a
     * response that outlives a cancel or lock is never returned.
     */
    private fun sendGuarded(id: Long, access: NativeVaultAccess, profile: NativeAccountProfile, call: Call): ByteArray {
        check(current(id))
        access.requireActive()
        require(profiles.active(origin, profile.scope.account) == profile)
        request.set(call)
        try {
            // Checked again after publishing the call, which covers a cancel that ran between the
            // first check and request.set.
            if (!current(id)) {
                call.cancel()
                throw NativeVaultLocked()
            }
            val body = client.read(call)
            try {
                check(current(id))
                access.requireActive()
                require(profiles.active(origin, profile.scope.account) == profile)
                return body
            } catch (error: Exception) {
                // If a later check fails, the response bytes are zeroed before the error
                // propagates.
                body.fill(0)
                throw error
            }
        } finally {
            // compareAndSet avoids clearing a different call registered later.
            request.compareAndSet(call, null)
        }
    }

    /**
     * Safe to call from any thread. Moving the generation makes every pending callback stale
     * before the call and the access are torn down.
     */
    fun cancel() {
        val next = generation.incrementAndGet()
        active.set(false)
        authentication.cancel()
        request.getAndSet(null)?.cancel()
        unlocked.getAndSet(null)?.close()
        activity.runOnUiThread {
            // The dialog is dismissed only if no later open has moved the generation again, so a
            // newly shown dialog survives.
            if (generation.get() == next) {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    override fun close() {
        // Runs its teardown only once; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        cancel()
        authentication.close()
        locked.close()
        worker.shutdown()
    }
}
