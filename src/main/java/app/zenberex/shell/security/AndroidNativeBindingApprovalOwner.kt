/*
 * Runs one user approval of protected bindings inside an activity and tears everything down when
 * the vault locks or the owner is closed. For one-to-one bindings, open asks the vault for access.
 * A worker thread then checks that the profile is still active, opens the messaging vault and
 * prepares the approval. The UI thread shows a secured dialog, and an approve tap confirms on the
 * worker. Group approval is handed to an owned group owner. Every opened resource goes through own
 * so close can release it, and the notified flag lets each caller callback fire at most once.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.zenberex.shell.R
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Closing is idempotent and may come from the caller, from a vault lock or from finishing an
 * approval.
 */
class AndroidNativeBindingApprovalOwner(private val activity: Activity, private val vault: AndroidNativeVaultOwner) : AutoCloseable {
    private val appContext = activity.applicationContext
    /**
     * closed marks teardown, started allows a single open or openGroup, and notified allows a
     * single result delivery.
     */
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val notified = AtomicBoolean(false)
    private val mutex = Any()
    /**
     * Holds everything registered through own; close drains it under mutex and closes the entries
     * in insertion order.
     */
    private val resources = linkedSetOf<AutoCloseable>()
    /**
     * A single thread, so vault preparation and the final confirmation never run at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val authentication = NativeVaultRequestOwner()
    /**
     * The shown dialog, kept so close can dismiss it; the compareAndSet in show lets only one
     * dialog exist.
     */
    private val screen = AtomicReference<AlertDialog?>()
    private val locked = AtomicReference<AutoCloseable?>()
    private val completion = AtomicReference<((NativeProtectedBindings?) -> Unit)?>()
    private val groupCompletion = AtomicReference<((NativeProtectedGroupBindings?) -> Unit)?>()

    init {
        // A vault lock closes this owner.
        val registration = vault.onLocked({ close() })
        // The lock callback can run close before the registration is stored, so closed is checked
        // both before and after the set to avoid keeping a registration that no close will
        // release.
        if (closed.get()) registration.close() else {
            locked.set(registration)
            if (closed.get()) locked.getAndSet(null)?.close()
        }
    }

    private fun <T : AutoCloseable> own(resource: T): T {
        // The add happens under mutex so it cannot interleave with close draining the set. A
        // resource created after teardown is closed at once and NativeVaultLocked is thrown, so
        // nothing outlives the owner.
        val owned = synchronized(mutex) { if (closed.get()) false else { resources += resource; true } }
        if (!owned) {
            resource.close()
            throw NativeVaultLocked()
        }
        return resource
    }

    private fun current(profile: NativeAccountProfile) {
        // Fails while closing or once the activity is going away.
        if (closed.get() || activity.isFinishing || activity.isDestroyed) throw NativeVaultLocked()
        // The active profile stored for the same origin and account must still equal this one, so
        // an account switch fails with IllegalArgumentException.
        require(NativeAccountProfiles(AndroidAccountProfiles(appContext)).active(profile.origin, profile.scope.account) == profile)
    }

    fun open(profile: NativeAccountProfile, peer: NativeRecoveryScope, exactAllDeviceBindings: List<NativeRatchetBinding>, complete: (NativeProtectedBindings?) -> Unit): Boolean {
        // Each owner runs one approval, as openGroup does. A refused vault request or a throw
        // delivers null.
        if (closed.get() || !started.compareAndSet(false, true)) return false
        // The callback is stored under mutex so that close either sees it and delivers null, or
        // runs first and the open returns false.
        return synchronized(mutex) { if (closed.get()) false else { completion.set(complete); true } } && try {
            // A false return from start, meaning no request could be made, ends the approval with
            // null.
            authentication.start({ requestVault(this, profile, it) }) { openWithAccess(this, complete, profile, peer, exactAllDeviceBindings, it) }
                .also { if (!it) finish(null, complete) }
        } catch (_: Exception) { finish(null, complete); false }
    }

    fun openGroup(profile: NativeAccountProfile, membership: NativeVerifiedMembership, exactAllSessionBindings: List<NativeRatchetBinding>, complete: (NativeProtectedGroupBindings?) -> Unit): Boolean {
        if (closed.get() || !started.compareAndSet(false, true)) return false
        return synchronized(mutex) { if (closed.get()) false else { groupCompletion.set(complete); true } } && try {
            // The group owner is owned, so closing this owner closes it too; its result is routed
            // through finishGroup.
            own(AndroidNativeGroupBindingApprovalOwner(activity, vault)).open(profile, membership, exactAllSessionBindings) { finishGroup(it) }
                .also { if (!it) finishGroup(null) }
        } catch (_: Exception) { finishGroup(null); false }
    }

    private fun finishGroup(receipt: NativeProtectedGroupBindings?) {
        // The notified check makes a late group result after close, or a second result, do
        // nothing.
        if (!notified.compareAndSet(false, true)) return
        val complete = groupCompletion.getAndSet(null)
        close()
        if (complete != null) {
            // The callback is skipped if the activity is finishing or destroyed by the time the UI
            // thread runs it.
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) complete(receipt) }
        }
    }

    private companion object {
        private fun scheduleExpiry(
            owner: AndroidNativeBindingApprovalOwner,
            delay: Long,
            expire: () -> Unit,
        ): AutoCloseable {
            val expiry = owner.scheduler.schedule({ expire() }, delay, TimeUnit.NANOSECONDS)
            return AutoCloseable { expiry.cancel(false) }
        }

        private fun requestVault(
            owner: AndroidNativeBindingApprovalOwner,
            profile: NativeAccountProfile,
            callback: (NativeVaultAccess?) -> Unit,
        ): NativeVaultRequest? {
            return owner.vault.request(profile.scope, false, callback)
        }

        private fun openWithAccess(
            owner: AndroidNativeBindingApprovalOwner,
            function: (NativeProtectedBindings?) -> Unit,
            profile: NativeAccountProfile,
            scope: NativeRecoveryScope,
            list: List<NativeRatchetBinding>,
            access: NativeVaultAccess?,
        ) {
            // A null access is a refused or abandoned vault request.
            if (access == null) return owner.finish(null, function)
            try {
                // Once owned, the access is closed by close even if the worker never runs.
                owner.own(access)
                owner.worker.execute {
                    try {
                        // The profile is checked before any vault work.
                        owner.current(profile)
                        access.requireScope(profile.scope)
                        val keys = AndroidDeviceSigningKeys(owner.appContext)
                        // This must succeed before any vault is opened; a throw here ends the
                        // approval with null.
                        NativeHardwareAccountRecovery(access, profile.scope, keys::existingBinding).enrolledConfirmation()
                        val durable = owner.own(AndroidVaultRecords(owner.appContext))
                        val records = NativeAccountJournalRecords(AndroidAccountJournalStore(owner.appContext), durable)
                        val vault =
                            owner.own(NativeMessagingVaults.open(access, profile.scope, records, AndroidVaultRoots(owner.appContext)))
                        // list.first() throws on an empty binding list, which the catch turns into
                        // a null result. The prepared approval is owned so close releases it.
                        val requested = owner.own(NativeProtectedBindingCatalog(vault).prepare(scope, list.first().conversation, list))
                        // The profile is checked again because the preceding work can overlap a
                        // lock or an account switch.
                        owner.current(profile)
                        owner.activity.runOnUiThread {
                            // A close that happened while the task was queued means no dialog is
                            // shown.
                            if (owner.closed.get()) return@runOnUiThread

                            try {
                                owner.show(profile, requested, function)
                            }
                            catch (_: Exception) {
                                owner.finish(null, function)
                            }
                        }
                    } catch (_: Exception) {
                        owner.finish(null, function)
                    }
                }
            } catch (_: Exception) {
                access.close()
                owner.finish(null, function)
            }
        }
    }

    private fun show(profile: NativeAccountProfile, approval: NativeProtectedBindingApproval, complete: (NativeProtectedBindings?) -> Unit) {
        if (closed.get()) return
        val request = approval.candidate
        // The message takes the conversation, the peer account and the number of bindings.
        val message = activity.getString(R.string.native_protected_bindings_warning, request.conversation, request.peer.account, request.bindings.size)
        val summary = request.bindings.joinToString("\n\n") { binding ->
            val remote = if (binding.initiator.scope.account == request.local.account && binding.initiator.device == request.local.device) binding.responder else binding.initiator
            "${remote.scope.account}/${remote.device}\n${remote.certificate}\n${remote.roster}\n${binding.session}"
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            // Neither text can be selected or long-pressed, so it cannot be copied out.
            addView(TextView(activity).apply { text = message; setTextIsSelectable(false); setLongClickable(false) })
            addView(TextView(activity).apply { text = summary; setTextIsSelectable(false); setLongClickable(false) })
        }
        protect(content)
        // The content view is protected again through the ScrollView, because protect recurses
        // into children.
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.native_protected_bindings_title).setView(ScrollView(activity).apply { addView(content); protect(this) })
            .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.native_protected_bindings_approve, null).create()
        // A second dialog is refused and ends the approval with null.
        if (!screen.compareAndSet(null, dialog)) {
            dialog.dismiss()
            finish(null, complete)
            return
        }
        // Any dismissal before a result was delivered, including Cancel or back, counts as
        // refusal.
        dialog.setOnDismissListener { if (!notified.get()) finish(null, complete) }
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // From API 31 on, non-system overlay windows are hidden while the dialog shows.
        if (Build.VERSION.SDK_INT >= 31) dialog.window!!.setHideOverlayWindows(true)
        dialog.show()
        // The buttons exist only after show, so they are protected here.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(::protect)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.also(::protect)?.setOnClickListener {
            // Disabling the button stops repeated taps from queuing a second confirmation.
            it.isEnabled = false
            try {
                worker.execute {
                    val result = try {
                        current(profile)
                        approval.confirmReviewedNativeManifest(approval.forNativeDisplay())
                    }
                    catch (_: Exception) { null }
                    // A throw during the check or the confirmation delivers null.
                    finish(result, complete)
                }
            } catch (_: Exception) {
                // The worker rejects tasks after close has shut it down, and that also delivers
                // null.
                finish(null, complete)
            }
        }
    }

    private fun protect(view: View) {
        view.isSaveEnabled = false
        // Autofill and content capture exclude the view and its descendants.
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        view.filterTouchesWhenObscured = true
        // Returning true consumes any touch that arrives while another window covers this one,
        // fully or partly, so the click is never performed.
        view.setOnTouchListener { _, event -> (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0 }
        if (Build.VERSION.SDK_INT >= 29) view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        (view as? ViewGroup)?.let { group -> repeat(group.childCount) { protect(group.getChildAt(it)) } }
    }

    private fun finish(receipt: NativeProtectedBindings?, complete: (NativeProtectedBindings?) -> Unit) {
        // The first caller wins; later results, including close's null, are dropped.
        if (!notified.compareAndSet(false, true)) return
        completion.set(null)
        // close finds notified already set, so it does not deliver a second null.
        close()
        activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) complete(receipt) }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Only a close that wins the notified flag takes the stored callbacks and reports null;
        // after finish or finishGroup they are already gone.
        val emitted = notified.compareAndSet(false, true)
        val (complete, groupComplete) =
            if (emitted) synchronized(mutex) { completion.getAndSet(null) to groupCompletion.getAndSet(null) } else null to null
        // Each release is attempted even if an earlier one throws, and the threads are stopped
        // after the resources are closed.
        try { authentication.close() } catch (_: Exception) {}
        val owned = synchronized(mutex) { resources.toList().also { resources.clear() } }
        owned.forEach { try { it.close() } catch (_: Exception) {} }
        try { locked.getAndSet(null)?.close() } catch (_: Exception) {}
        worker.shutdownNow()
        scheduler.shutdownNow()
        // The dialog is dismissed on the UI thread; its dismiss listener then sees notified set
        // and does nothing.
        activity.runOnUiThread { screen.getAndSet(null)?.dismiss() }
        if (complete != null) {
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) complete(null) }
        }
        if (groupComplete != null) {
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) groupComplete(null) }
        }
    }
}
