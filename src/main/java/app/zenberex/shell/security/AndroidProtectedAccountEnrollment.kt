/*
 * Runs the native account enrollment flow for one origin, from account lookup through device
 * confirmation. `open` fetches the account and, when no pending profile exists, a key on a single
 * worker thread. It then picks a step on the UI thread: restore, a first choice, recovery, an
 * enrollment offer, or a failure. Each flow gets a generation id, and nearly every callback
 * rechecks `current(id)`, so `cancel` or `close` turns late results into no-ops. A confirmed
 * enrollment is verified against its certificate and roster on the worker before
 * `profiles.confirm` saves it and `next` receives it.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.text.BidiFormatter
import android.view.MotionEvent
import android.view.WindowManager
import app.zenberex.shell.R
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call

/**
 * Owns a worker thread, an authentication owner and a lazily built restore helper, so it must be
 * closed once its activity is done with it.
 */
internal class AndroidProtectedAccountEnrollment(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String,
    private val next: (NativeAccountProfile) -> Boolean,
) : AutoCloseable {
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
    private val client = AndroidEnrollmentAccountClient(origin)
    /**
     * A single thread runs network reads, profile reservation and verification one after another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * Allows at most one flow at a time: `open` refuses while it is set. It is cleared when a flow
     * hands off to restore or `next`, fails, or its prompt is dismissed without a choice.
     */
    private val active = AtomicBoolean(false)
    private val authentication = NativeVaultRequestOwner()
    /**
     * Each `open` takes a fresh value and `cancel` bumps it, so callbacks holding an older id fail
     * `current` and stop.
     */
    private val generation = AtomicLong(0)
    /**
     * Holds the in-flight HTTP call so `cancel` can abort it from another thread.
     */
    private val request = AtomicReference<Call?>()
    /**
     * The one prompt on screen; `show` dismisses it before putting up the next.
     */
    private var dialog: AlertDialog? = null
    /**
     * Built only on first use, so `cancel` and `close` check `isInitialized` rather than creating
     * it just to tear it down.
     */
    private val restore = lazy {
        AndroidNativeAccountRestore(activity, vault, origin)
    }

    /**
     * Returns true only when the work was queued, not when enrollment succeeded; it returns false
     * if the object is closed or a flow is already active.
     */
    fun open(cookie: String): Boolean {
        if (closed.get() || !active.compareAndSet(false, true)) return false
        val id = generation.incrementAndGet()
        return try {
            worker.execute {
                try {
                    val accountCall = client.request(cookie)
                    request.set(accountCall)
                    // Checked after storing the call: a `cancel` that ran before `set` never saw
                    // this call, so it must be cancelled here.
                    if (!current(id)) {
                        accountCall.cancel()
                        return@execute
                    }
                    val account = client.read(accountCall)
                    // Clears the slot only if it still holds this call, leaving any replacement
                    // alone.
                    request.compareAndSet(accountCall, null)
                    if (!current(id)) return@execute
                    // A pending entry skips the key fetch entirely and later routes straight to
                    // restore with its source profile.
                    val pending = profiles.pending(origin, account.id)
                    val key = if (pending == null) {
                        val call = client.keyRequest(cookie)
                        request.set(call)
                        if (!current(id)) {
                            call.cancel()
                            return@execute
                        }
                        client.readKey(call).also { request.compareAndSet(call, null) }
                    } else null
                    if (!current(id)) return@execute
                    val profile = if (pending == null) profiles.active(origin, account.id)
                    else pending.source
                    val address = NativeAccountAddress(origin, account.id)
                    // Decision example: with key epoch 2 and a profile at epoch 3, the flow fails.
                    // With a profile at epoch 2 whose publicId equals the key's authorityId, it
                    // goes to `recovered`; at epoch 1 with a match, to `offer`. Any other
                    // combination goes to restore with the key's epoch.
                    activity.runOnUiThread {
                        if (!current(id)) return@runOnUiThread
                        if (pending != null) {
                            active.set(false)
                            restore.value.open(address, pending.source)
                        } else if (key == null) {
                            if (profile == null) {
                                choose(id, account)
                            } else if (profile.scope.epoch > 1) {
                                fail(id)
                            } else {
                                offer(id, account, profile)
                            }
                        } else if (profile != null && profile.scope.epoch > key.epoch) fail(id)
                        else if (profile != null && profile.scope.epoch >= key.epoch &&
                            profile.publicId == key.authorityId
                        ) {
                            if (profile.scope.epoch > 1) recovered(id, account, profile)
                            else offer(id, account, profile)
                        } else {
                            active.set(false)
                            if (!restore.value.open(address, profile, key.epoch)) failed()
                        }
                    }
                } catch (error: Exception) {
                    // `NativeRealmMigrationRequired` selects the unbound message instead of the
                    // generic failure.
                    activity.runOnUiThread { fail(id, error is NativeRealmMigrationRequired) }
                } finally {
                    // Runs on every exit, including the early returns, so no call is left open.
                    request.getAndSet(null)?.cancel()
                }
            }
            true
        } catch (error: Exception) {
            active.set(false)
            false
        }
    }

    /**
     * True only for the latest flow while it is still active and the activity is alive.
     */
    private fun current(id: Long): Boolean = !closed.get() && active.get() &&
        generation.get() == id && !activity.isFinishing && !activity.isDestroyed

    /**
     * Shown when the account has no profile: begin reserves one, or the user opens restore with no
     * source profile.
     */
    private fun choose(id: Long, account: NativeEnrollmentAccount) {
        // AlertDialog also dismisses after a button click, so this flag stops the dismiss listener
        // from clearing `active` while the chosen action continues.
        var handled = false
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.native_enrollment_title)
            .setMessage(activity.getString(
                R.string.native_enrollment_context,
                BidiFormatter.getInstance().unicodeWrap("@${account.username}"),
                account.id,
                activity.getString(R.string.native_restore_unassigned),
                origin,
            ) + "\n\n" + activity.getString(R.string.native_enrollment_experimental))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.native_enrollment_begin) { _, _ ->
                if (!current(id)) return@setPositiveButton
                handled = true
                try {
                    worker.execute {
                        try {
                            // Reservation runs on the worker, and its result re-enters the UI
                            // thread only if the flow is still current.
                            val reserved = profiles.reserve(origin, account)
                            activity.runOnUiThread { if (current(id)) offer(id, account, reserved) }
                        } catch (error: Exception) {
                            activity.runOnUiThread { fail(id) }
                        }
                    }
                } catch (error: Exception) {
                    fail(id)
                }
            }
            .setNeutralButton(R.string.native_restore_title) { _, _ ->
                if (!current(id)) return@setNeutralButton
                handled = true
                active.set(false)
                restore.value.open(NativeAccountAddress(origin, account.id), null)
            }
            .create()
        prompt.setOnDismissListener {
            // The id check keeps a stale prompt, dismissed by `show` for a newer flow, from
            // clearing that flow's `active`.
            if (current(id) && !handled) active.set(false)
        }
        show(prompt)
    }

    /**
     * Offers a profile already at a later epoch that matches the key's authority either to `next`
     * or to restore.
     */
    private fun recovered(id: Long, account: NativeEnrollmentAccount, profile: NativeAccountProfile) {
        var handled = false
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.native_enrollment_title)
            .setMessage(activity.getString(
                R.string.native_enrollment_context,
                BidiFormatter.getInstance().unicodeWrap("@${account.username}"),
                account.id,
                profile.scope.device,
                origin,
            ) + "\n\n" + activity.getString(R.string.native_restore_saved))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.native_enrollment_verify) { _, _ ->
                if (!current(id)) return@setPositiveButton
                handled = true
                active.set(false)
                // Uses `failed` rather than `fail`: `active` is already cleared, so `fail(id)`
                // would see `current` false and show nothing.
                if (!next(profile)) failed()
            }
            .setNeutralButton(R.string.native_restore_title) { _, _ ->
                if (!current(id)) return@setNeutralButton
                handled = true
                active.set(false)
                restore.value.open(NativeAccountAddress(origin, account.id), profile)
            }
            .create()
        prompt.setOnDismissListener {
            if (current(id) && !handled) active.set(false)
        }
        show(prompt)
    }

    private fun offer(
        id: Long,
        account: NativeEnrollmentAccount,
        profile: NativeAccountProfile,
    ) {
        if (!current(id)) return
        // Unlike `choose`, the fourth format argument here is the profile's realm, not the origin.
        val details = activity.getString(
            R.string.native_enrollment_context,
            *arrayOf(
                BidiFormatter.getInstance().unicodeWrap("@${account.username}"),
                account.id,
                profile.scope.device,
                profile.scope.realm,
            ),
        )
        var handled = false
        val prompt = AlertDialog.Builder(activity)
            .setTitle(R.string.native_enrollment_title)
            .setMessage("$details\n\n${activity.getString(R.string.native_enrollment_experimental)}")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(
                if (profile.publicId == null) R.string.native_enrollment_begin
                else R.string.native_enrollment_verify,
            ) { _, _ ->
                if (!current(id)) return@setPositiveButton
                handled = true
                // A false return means the vault did not start the request, so the flow fails at
                // once.
                if (!vault.enrollAccount(
                        profile.scope,
                        profile.publicId == null,
                        authentication,
                        { current(id) },
                    ) { result ->
                        if (!current(id)) return@enrollAccount
                        if (result == null) fail(id) else confirmed(id, profile, result)
                    }
                ) {
                    fail(id)
                }
            }
        // Restore is offered only for profiles that already have a publicId.
        if (profile.publicId != null) prompt.setNeutralButton(R.string.native_restore_title) { _, _ ->
            if (!current(id)) return@setNeutralButton
            handled = true
            active.set(false)
            restore.value.open(NativeAccountAddress(origin, account.id), profile)
        }
        val warning = prompt.create()
        warning.setOnDismissListener {
            if (current(id) && !handled) active.set(false)
        }
        show(warning)
    }

    /**
     * Stops any pending vault authentication, then checks the returned scope and device material
     * on the worker before saving anything.
     */
    private fun confirmed(id: Long, profile: NativeAccountProfile, result: NativeRecoveryConfirmation) {
        if (!current(id)) {
            return
        }
        authentication.cancel()
        try {
            worker.execute {
                try {
                    if (!current(id)) return@execute
                    // Realm, account and epoch must all match the profile; any `require` failure
                    // throws and ends in `fail`.
                    require(result.scope.realm == profile.scope.realm &&
                        result.scope.account == profile.scope.account &&
                        result.scope.epoch == profile.scope.epoch
                    )
                    val publicId = result.publicId()
                    val certificate = NativeDeviceCertificate.verify(
                        result.scope,
                        profile.scope.device,
                        publicId,
                        result.deviceCertificate.encoded(),
                    )
                    val roster = NativeDeviceRoster.verify(
                        result.scope,
                        publicId,
                        result.deviceRoster.encoded(),
                    )
                    // Requires the roster to list this device with exactly the verified
                    // certificate bytes. `isEqual` compares them in constant time, and
                    // `requireNotNull` throws if the device is absent.
                    require(MessageDigest.isEqual(
                        certificate.encoded(),
                        requireNotNull(roster.device(profile.scope.device)).encoded(),
                    ))
                    val saved = profiles.confirm(profile, publicId)
                    activity.runOnUiThread {
                        if (!current(id)) return@runOnUiThread
                        // `active` is cleared before the saved notice, so its continue button does
                        // not recheck `current` and calls `next` directly.
                        active.set(false)
                        show(
                            AlertDialog.Builder(activity)
                                .setTitle(R.string.native_enrollment_title)
                                .setMessage(activity.getString(
                                    R.string.native_enrollment_saved,
                                    requireNotNull(saved.publicId).chunked(8).joinToString(" "),
                                ))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.native_entry_continue) { _, _ ->
                                    if (!next(saved)) failed()
                                }
                                .create(),
                        )
                    }
                } catch (error: Exception) {
                    activity.runOnUiThread { fail(id) }
                }
            }
        } catch (error: Exception) {
            fail(id)
        }
    }

    /**
     * Has no id check, so it serves paths where `active` was already cleared; it still stays quiet
     * once closed or finishing.
     */
    private fun failed() {
        if (closed.get() || activity.isFinishing || activity.isDestroyed) return
        show(AlertDialog.Builder(activity)
            .setTitle(R.string.native_enrollment_title)
            .setMessage(R.string.native_enrollment_failed)
            .setPositiveButton(android.R.string.ok, null)
            .create())
    }

    /**
     * Only the current flow may report failure; it releases `active` and stops authentication
     * before showing the message.
     */
    private fun fail(id: Long, unbound: Boolean = false) {
        if (!current(id)) return
        active.set(false)
        authentication.cancel()
        show(AlertDialog.Builder(activity)
            .setTitle(R.string.native_enrollment_title)
            .setMessage(if (unbound) R.string.native_enrollment_unbound
            else R.string.native_enrollment_failed)
            .setPositiveButton(android.R.string.ok, null)
            .create())
    }

    /**
     * Replaces any open prompt. It marks the window secure against screenshots and, on API 31 and
     * later, hides other apps' overlay windows.
     */
    private fun show(prompt: AlertDialog) {
        dialog?.dismiss()
        dialog = prompt
        prompt.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 31) {
            prompt.window!!.setHideOverlayWindows(true)
        }
        // Buttons exist only once the dialog is shown, so the touch guards are attached in this
        // listener.
        prompt.setOnShowListener {
            listOf(
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL,
            ).forEach { which ->
                prompt.getButton(which)?.apply {
                    filterTouchesWhenObscured = true
                    // Swallow touches that arrive while another window covers the dialog.
                    setOnTouchListener { _, event ->
                        (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or
                            MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
                    }
                }
            }
        }
        prompt.show()
    }

    /**
     * Bumping the generation first makes in-flight work fail `current` before resources are torn
     * down. `cancel` can be called repeatedly.
     */
    fun cancel() {
        generation.incrementAndGet()
        active.set(false)
        authentication.cancel()
        request.getAndSet(null)?.cancel()
        dialog?.dismiss()
        dialog = null
        if (restore.isInitialized()) restore.value.cancel()
    }

    /**
     * Runs once: setting `closed` first makes every later `current` check false.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        cancel()
        authentication.close()
        if (restore.isInitialized()) restore.value.close()
        // `shutdown` lets queued tasks run, and those tasks then see `closed` and return.
        worker.shutdown()
    }
}
