/*
 * Runs the native account restore flow on Android: it asks for a recovery record or resumes a
 * pending one, fetches and verifies the backup, unlocks or creates the target vault, and finishes
 * sign-in. Each attempt takes a generation number from open, and every step checks current(id), so
 * cancel or close only needs to bump the counter to make all in-flight steps stop. Disk and
 * network work runs on the single worker thread and dialogs run on the UI thread, with the steps
 * handing off through runOnUiThread and worker.execute. The live network call and the unlocked
 * vault access sit in atomic slots so that cancel can abort them from any thread.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.zenberex.shell.R

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call

internal class AndroidNativeAccountRestore(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String,
) : AutoCloseable {
    /**
     * Pending and active recovery profiles, read on the worker in open and updated when a recovery
     * is prepared, completed or abandoned.
     */
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
    private val client = AndroidNativeAccountClient(origin)
    /**
     * A single thread, so fetches, profile writes and recovery phases for an attempt never
     * overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * Allows one attempt at a time: open claims it, and only cancel or finish releases it.
     */
    private val active = AtomicBoolean(false)
    /**
     * Attempt counter: open and cancel both increment it, so a step captured with an older id
     * fails current(id) and stops.
     */
    private val generation = AtomicLong(0)
    /**
     * The in-flight HTTP call, held so cancel can abort it while send is blocked reading.
     */
    private val request = AtomicReference<Call?>(null)
    /**
     * The vault access from a successful authentication, held so cancel can close it.
     */
    private val unlocked = AtomicReference<NativeVaultAccess?>(null)
    private val authentication = NativeVaultRequestOwner()
    /**
     * The vault locking cancels any running restore; close releases this registration.
     */
    private val locked = vault.onLocked { cancel() }
    private var dialog: AlertDialog? = null

    /**
     * Returns false without doing anything when closed or when an attempt is already running.
     * Returns true once the work is queued, even if it later fails, in which case the user sees
     * the failure dialog instead.
     */
    fun open(address: NativeAccountAddress, source: NativeAccountProfile?, behind: Long? = null): Boolean {
        if (closed.get() || !active.compareAndSet(false, true)) return false
        val id = generation.incrementAndGet()
        try {
            worker.execute {
                try {
                    // A source profile must belong to this origin and account and must have a
                    // public id; otherwise the attempt fails.
                    if (source != null && (source.origin != origin || source.scope.account != address.account || source.publicId == null)) throw IllegalArgumentException("Failed requirement.")
                    // A pending recovery left by an earlier attempt is resumed instead of asking
                    // for a new record.
                    val recovery = profiles.pending(origin, address.account)
                    activity.runOnUiThread {
                        if (!current(id)) Unit
                        else if (recovery == null) recordPrompt(id, address, source, behind)
                        else resumePrompt(id, recovery)
                    }
                } catch (_: Exception) {
                    activity.runOnUiThread { finish(id, false) }
                }
            }
            return true
        } catch (_: Exception) {
            // Reached when the executor rejects the task, for example after shutdown, so the slot
            // is released for a later open.
            active.set(false)
            return false
        }
    }

    /**
     * Can be called from any thread, including the vault lock callback and dialog dismiss
     * listeners.
     */
    fun cancel() {
        // Incrementing first makes every queued step of the old attempt fail current(id) before
        // its resources are torn down.
        val id = generation.incrementAndGet()
        active.set(false)
        authentication.cancel()
        request.getAndSet(null)?.cancel()
        unlocked.getAndSet(null)?.close()
        activity.runOnUiThread {
            // Dismisses only if no newer attempt began meanwhile, so a dialog from a later open is
            // left alone.
            if (generation.get() == id) {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    override fun close() {
        // Runs only once, because the compareAndSet lets only the first caller through.
        if (!closed.compareAndSet(false, true)) return
        cancel()
        authentication.close()
        locked.close()
        worker.shutdown()
    }

    /**
     * True only while the attempt with this id is still the live one and the activity can still
     * show dialogs.
     */
    private fun current(id: Long) =
        !closed.get() &&
            active.get() &&
            generation.get() == id &&
            !activity.isFinishing &&
            !activity.isDestroyed

    /**
     * Builds the record from a profile's scope but this instance's origin; throws if the profile
     * has no public id.
     */
    private fun record(profile: NativeAccountProfile) =
        NativeRecoveryRecord(
            NativeRecoveryScope(profile.scope.account, profile.scope.epoch, origin),
            requireNotNull(profile.publicId),
        )

    /**
     * The authority id is shown in groups of eight characters, so a 16-character id appears as two
     * groups split by a space.
     */
    private fun context(record: NativeRecoveryRecord) =
        activity.getString(
            R.string.native_restore_record_context,
            record.scope.realm,
            record.scope.account,
            record.scope.epoch.toString(),
            record.authorityId.chunked(8).joinToString(" "),
        )

    /**
     * Collects an epoch and a recovery PIN when nothing is pending; behind and source decide what
     * is filled in ahead of time.
     */
    private fun recordPrompt(
        id: Long,
        address: NativeAccountAddress,
        source: NativeAccountProfile?,
        behind: Long?,
    ) {
        // Set before the dialog is dismissed on submit, so the dismiss listener does not treat
        // that dismissal as a cancel.
        var submitted = false
        val epoch = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(16))
            (behind ?: source?.scope?.epoch)?.let { setText(it.toString()) }
        }
        val pin = EditText(activity).apply {
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(128))
            // Prefills the source's public id in groups of eight only when there is a source and
            // no behind epoch.
            if (source != null && behind == null) setText(requireNotNull(source.publicId)
                .chunked(8).joinToString(" "))
        }
        // The replaced notice appears only when both a source and a behind epoch are given.
        val warning = if (source == null || behind == null) "" else
            activity.getString(R.string.native_restore_replaced) + "\n\n"
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
            addView(TextView(activity).apply {
                text = "$origin\n${address.account}\n\n$warning" +
                    activity.getString(R.string.native_restore_warning)
            })
            addView(TextView(activity).apply { setText(R.string.native_restore_epoch) })
            addView(epoch)
            addView(TextView(activity).apply { setText(R.string.native_restore_pin) })
            addView(pin)
        }
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.native_restore_title)
            .setView(ScrollView(activity).apply { addView(body) }.also { it.protect() })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.native_restore_continue, null)
            .create()
        // Closing the dialog without submitting cancels the whole attempt.
        prompt.setOnDismissListener { if (current(id) && !submitted) cancel() }
        show(prompt) {
            // The click listener is attached after the dialog is shown, replacing the default
            // handler, so bad input keeps the dialog open and shows an error.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                try {
                    if (!current(id)) throw IllegalStateException("Check failed.")
                    val input = NativeRecoveryRecord.parse(
                        origin,
                        address.account,
                        epoch.text.toString(),
                        pin.text.toString(),
                    )
                    // An epoch older than the source's is refused, which keeps the restore from
                    // going backwards.
                    if (source != null && input.scope.epoch < source.scope.epoch) throw IllegalArgumentException("Failed requirement.")
                    // The source counts as replaced when the entered epoch is newer or the entered
                    // authority differs from its public id. With the same epoch and id, replacing
                    // is null and the source itself is prepared.
                    val replacing =
                        source?.takeIf { input.scope.epoch > it.scope.epoch || input.authorityId != it.publicId }
                    submitted = true
                    prompt.dismiss()
                    worker.execute {
                        try {
                            // Network work happens on the worker, off the UI thread.
                            val backup = fetch(id, input)
                            val reservation = if (source != null && replacing == null) profiles.prepareRecovery(source) else profiles.prepareRecovery(backup.sourceProfile(), replacing)
                            // When a profile is replaced, the account sweep runs right away.
                            if (replacing != null) AndroidNativeAccountSweep.now(activity)
                            activity.runOnUiThread {
                                if (current(id)) authenticate(id, reservation, backup)
                            }
                        } catch (_: Exception) {
                            activity.runOnUiThread { finish(id, false) }
                        }
                    }
                } catch (_: Exception) {
                    // Parse and check failures only mark the PIN field while the attempt is still
                    // live.
                    if (current(id)) {
                        pin.error = activity.getString(R.string.native_restore_failed)
                    }
                }
            }
        }
    }

    /**
     * Offers to continue a recovery that was reserved earlier, showing the source record's realm,
     * account, epoch and authority.
     */
    private fun resumePrompt(id: Long, reservation: NativeProfileRecovery) {
        var submitted = false
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.native_restore_title)
            .setMessage(
                context(record(reservation.source)) + "\n\n" +
                    activity.getString(R.string.native_restore_warning),
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.native_restore_resume) { _, _ ->
                if (current(id)) {
                    submitted = true
                    // backup is null here, so authenticate downloads it again if the phase still
                    // needs it.
                    authenticate(id, reservation, null)
                }
            }
            .create()
        prompt.setOnDismissListener { if (current(id) && !submitted) cancel() }
        show(prompt)
    }

    /**
     * Runs a call under the attempt's guard: it fails when the attempt is stale or the unlocked
     * vault is no longer active, and it registers the call so cancel can abort it.
     */
    private fun send(id: Long, call: Call): ByteArray {
        if (!current(id)) throw IllegalStateException("Check failed.")
        unlocked.get()?.requireActive()
        request.set(call)
        // Checks again after registering, because a cancel between the first check and set would
        // have missed this call in request.
        if (!current(id)) {
            call.cancel()
            throw NativeVaultLocked()
        }
        return try {
            client.read(call).also {
                try {
                    if (!current(id)) throw IllegalStateException("Check failed.")
                    unlocked.get()?.requireActive()
                } catch (error: Exception) {
                    // A response that arrives after the attempt went stale is zeroed before the
                    // error is rethrown.
                    it.fill(0)
                    throw error
                }
            }
        } finally {
            // Clears the slot only if it still holds this call, so a newer call is not dropped.
            request.compareAndSet(call, null)
        }
    }

    /**
     * The raw backup bytes are zeroed once verification returns or throws.
     */
    private fun fetch(id: Long, record: NativeRecoveryRecord) =
        send(id, client.backup(record.scope, record.pin())).let {
            try {
                NativeRecoveryBackup.verify(record, it)
            } finally {
                it.fill(0)
            }
        }

    /**
     * Unlocks or creates the target vault, then either finishes a recovery that is already
     * confirmed or moves on to PIN input.
     */
    private fun authenticate(
        id: Long,
        reservation: NativeProfileRecovery,
        backup: NativeRecoveryBackup?,
    ) {
        try {
            worker.execute {
                try {
                    if (!current(id)) throw IllegalStateException("Check failed.")
                    // creating is true when there is no vault root for the target scope yet.
                    val creating = AndroidVaultRoots(activity.applicationContext)
                        .read(reservation.target.scope) == null
                    // A reservation with a checkpoint implies an existing vault, so a missing root
                    // fails the attempt.
                    if (creating && reservation.checkpoint != null) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    activity.runOnUiThread {
                        if (!current(id)) return@runOnUiThread
                        // When start returns false, no callback will follow, so the failure is
                        // shown at once.
                        val started = authentication.start(
                            {
                                vault.request(reservation.target.scope, creating, it)
                            },
                        ) {
                            // A null access means authentication failed or was abandoned.
                            if (it == null) {
                                finish(id, false)
                                return@start
                            }
                            if (!current(id)) {
                                // An access that arrives after cancel is closed at once rather
                                // than kept.
                                it.close()
                                return@start
                            }
                            unlocked.set(it)
                            try {
                                worker.execute {
                                    try {
                                        val recovery = NativeAccountRecovery(
                                            it,
                                            reservation.target.scope,
                                        )
                                        val record = record(reservation.source)
                                        val phase = recovery.recoveryPhase(
                                            record.scope,
                                            record.pin(),
                                        )
                                        // A checkpointed reservation must already be confirmed;
                                        // any other phase fails.
                                        if (
                                            reservation.checkpoint != null &&
                                            phase != NativeRecoveryPhase.CONFIRMED
                                        ) throw IllegalArgumentException("Failed requirement.")
                                        if (phase == NativeRecoveryPhase.CONFIRMED) {
                                            complete(id, reservation, it)
                                            activity.runOnUiThread {
                                                finish(id, true)
                                            }
                                            release(it)
                                        } else {
                                            // Uses the backup from recordPrompt when there is one;
                                            // a resumed recovery fetches it again here.
                                            input(
                                                id,
                                                reservation,
                                                it,
                                                recovery,
                                                backup ?: fetch(id, record),
                                            )
                                        }
                                    } catch (_: NativeRestoreRefused) {
                                        // A refusal drops the reservation through abandon instead
                                        // of showing a plain failure.
                                        release(it)
                                        abandon(id, reservation)
                                    } catch (_: Exception) {
                                        release(it)
                                        activity.runOnUiThread {
                                            finish(id, false)
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                                release(it)
                                finish(id, false)
                            }
                        }
                        if (!started) finish(id, false)
                    }
                } catch (_: Exception) {
                    activity.runOnUiThread { finish(id, false) }
                }
            }
        } catch (_: Exception) {
            finish(id, false)
        }
    }

    /**
     * Connects the PIN input presenter to its screen; the presenter and the screen are both owned
     * by the vault access, so they close with it.
     */
    private fun input(
        id: Long,
        reservation: NativeProfileRecovery,
        access: NativeVaultAccess,
        recovery: NativeAccountRecovery,
        backup: NativeRecoveryBackup,
    ) {
        // Filled only once the screen exists on the UI thread; before that, presenter updates are
        // dropped.
        val screen = AtomicReference<AndroidNativeRestoreInputScreen?>(null)
        val presenter = access.own(
            NativeRestoreInputPresenter(
                authorize = {
                    if (!current(id)) throw IllegalStateException("Check failed.")
                    access.requireActive()
                },
                create = { pin -> backup.prepare(recovery, pin) },
                worker = worker,
                notifications = ContextCompat.getMainExecutor(activity),
                changed = { screen.get()?.render(it) },
                prepared = {
                    screen.get()?.handoff()
                    try {
                        // A prepared challenge moves to the new-code step; if that step throws,
                        // the challenge and the access are closed.
                        newCode(id, reservation, access, recovery, it)
                    } catch (_: Exception) {
                        it.close()
                        release(access)
                        finish(id, false)
                    }
                },
                failedDelivery = {
                    release(access)
                    activity.runOnUiThread { finish(id, false) }
                },
            ),
        )
        activity.runOnUiThread {
            try {
                if (!current(id)) throw IllegalStateException("Check failed.")
                access.requireActive()
                access.own(
                    AndroidNativeRestoreInputScreen(
                        activity,
                        access,
                        backup.record,
                        presenter,
                        cancelled = { cancel() },
                    ),
                ).also { screen.set(it) }.show()
            } catch (_: Exception) {
                // If the screen cannot be shown, the presenter is closed along with the access.
                presenter.close()
                release(access)
                finish(id, false)
            }
        }
    }

    /**
     * Shows the recovery screen for a prepared challenge; when the presenter confirms, it
     * completes the recovery and fills confirmation for the screen.
     */
    private fun newCode(
        id: Long,
        reservation: NativeProfileRecovery,
        access: NativeVaultAccess,
        recovery: NativeAccountRecovery,
        challenge: NativeRecoveryChallenge,
    ) {
        if (!current(id)) throw IllegalStateException("Check failed.")
        access.requireActive()
        val screen = AtomicReference<AndroidNativeRecoveryScreen?>(null)
        val confirmation = AtomicReference<NativeRecoveryConfirmation?>(null)
        // Set when completion is refused, so the screen's result callback abandons the reservation
        // instead of reporting a failure.
        val dead = AtomicBoolean(false)
        val presenter = access.own(
            NativeRecoveryPresenter(
                challenge = challenge,
                worker = worker,
                notifications = ContextCompat.getMainExecutor(activity),
                changed = { screen.get()?.render(it) },
                failedDelivery = {
                    release(access)
                    activity.runOnUiThread { finish(id, false) }
                },
            ) {
                if (!current(id)) throw IllegalStateException("Check failed.")
                access.requireActive()
                try {
                    complete(id, reservation, access)
                } catch (error: NativeRestoreRefused) {
                    dead.set(true)
                    throw error
                }
                confirmation.set(
                    NativeRecoveryConfirmation(
                        recovery.scope,
                        recovery.publicKey(),
                        recovery.activeEnvelope(),
                        recovery.currentDeviceCertificate(),
                        recovery.currentDeviceRoster(),
                    ),
                )
            },
        )
        // The new public id as hex, in groups of eight characters for display.
        val authority = NativeWire.hex(recovery.publicId()).chunked(8).joinToString(" ")
        access.own(
            AndroidNativeRecoveryScreen(
                activity,
                access,
                reservation.target.scope,
                presenter,
                confirmation,
                authority,
                {
                    // A non-null result means the recovery was confirmed.
                    if (it != null) {
                        finish(id, true)
                        release(access)
                    } else {
                        release(access)
                        if (dead.get()) abandon(id, reservation)
                        else finish(id, false)
                    }
                },
                onCancel = { release(access) },
            ),
        ).also { screen.set(it) }.show()
    }

    /**
     * Finishes the recovery connection, checks that the resulting profile is now the active one
     * for the account, and runs a sign-in check. Every request goes through send, so cancel aborts
     * it and stale replies are refused.
     */
    private fun complete(
        id: Long,
        reservation: NativeProfileRecovery,
        access: NativeVaultAccess,
    ) {
        val profile = NativeRecoveryConnection(access, profiles, reservation).complete {
            send(id, client.recovery(it))
        }
        // A profile that did not become the active one for its account fails the attempt.
        if (profiles.active(origin, profile.scope.account) != profile) throw IllegalArgumentException("Failed requirement.")
        NativeAccountSignIn(
            access = access,
            profile = profile,
            clock = { SystemClock.elapsedRealtimeNanos() },
            wallClock = { System.currentTimeMillis() },
        ).check(
            object : NativeSignInExchange {
                override fun challenge(attempt: NativeLoginAttempt) =
                    send(id, client.challenge(attempt))

                override fun completion(
                    attempt: NativeLoginAttempt,
                    recovery: NativeAccountRecovery,
                ) = send(
                    id,
                    client.completion(
                        attempt,
                        recovery,
                        System.currentTimeMillis(),
                    ),
                )

                override fun profile(request: NativeProfileRequest) =
                    send(id, client.profile(request))
            },
        )
        // Checked again after the sign-in exchange, so a cancel during it stops the sweep.
        if (!current(id)) throw IllegalStateException("Check failed.")
        access.requireActive()
        AndroidNativeAccountSweep.now(activity)
    }

    /**
     * Drops a refused reservation on the worker and tells the user the account was replaced.
     */
    private fun abandon(id: Long, reservation: NativeProfileRecovery) {
        try {
            worker.execute {
                // Whether the source still has a local vault root; if the read fails, the root is
                // assumed to exist.
                val local = try {
                    AndroidVaultRoots(activity.applicationContext)
                        .read(reservation.source.scope) != null
                } catch (_: Exception) {
                    true
                }
                // Errors from abandonRecovery are ignored, so the sweep and the final message
                // still happen.
                try {
                    profiles.abandonRecovery(reservation, local)
                } catch (_: Exception) {
                }
                AndroidNativeAccountSweep.now(activity)
                activity.runOnUiThread { finish(id, R.string.native_restore_replaced) }
            }
        } catch (_: Exception) {
            activity.runOnUiThread { finish(id, false) }
        }
    }

    /**
     * Clears the unlocked slot only if it holds this access, then closes the access in every case.
     */
    private fun release(access: NativeVaultAccess) {
        unlocked.compareAndSet(access, null)
        access.close()
    }

    private fun finish(id: Long, success: Boolean) =
        finish(id, if (success) R.string.native_restore_complete else R.string.native_restore_failed)

    /**
     * Does nothing for a stale id. Clearing active first also makes the replaced prompt's dismiss
     * listener see current(id) as false, so showing the result does not trigger cancel.
     */
    private fun finish(id: Long, message: Int) {
        if (!current(id)) return
        active.set(false)
        authentication.cancel()
        show(
            AlertDialog.Builder(activity)
                .setTitle(R.string.native_restore_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create(),
        )
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, dp(20) is 40.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Recursively turns off saved state, autofill, content capture and force dark for the view
     * tree, so entered secrets are not kept or passed to other services.
     */
    private fun View.protect() {
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).protect()
    }

    /**
     * Replaces any dialog already shown with this one, and marks the window secure so it is left
     * out of screenshots and screen recording.
     */
    private fun show(prompt: AlertDialog, shown: () -> Unit = {}) {
        dialog?.dismiss()
        dialog = prompt
        prompt.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, overlay windows from other apps are hidden while this dialog is
            // shown.
            prompt.window!!.setHideOverlayWindows(true)
        }
        prompt.setOnShowListener {
            listOf(
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
            ).mapNotNull(prompt::getButton).forEach { button ->
                button.filterTouchesWhenObscured = true
                // Returning true consumes a touch that was delivered while another window covered
                // the dialog, so the button never sees it.
                button.setOnTouchListener { _, event ->
                    event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0
                }
            }
            // Runs after the buttons exist, which recordPrompt needs before it attaches its
            // positive-button handler.
            shown()
        }
        prompt.show()
    }

}
