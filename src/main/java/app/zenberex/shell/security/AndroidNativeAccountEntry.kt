/*
 * Runs an account sign-in flow on an Activity: open() asks for an account name, a background
 * worker looks it up in the account profiles, and the result leads to a sign-in offer, a restore,
 * or a message dialog, while connect() starts from a known profile instead. Each flow claims a
 * generation number and sets the active flag. Every dialog callback, worker result and posted task
 * checks current(id) before acting, so after cancel(), a vault lock, a device lock or a finishing
 * activity, later callbacks do nothing. Profiles with epoch above 1 go straight to the transport
 * connection, while lower epochs first pass through enrollment publication, whose receipt is
 * checked on the main thread.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.os.Build
import android.os.Handler
import android.os.Looper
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
import app.zenberex.shell.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class AndroidNativeAccountEntry(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val origin: String,
) : AutoCloseable {
    private val profiles = NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
    /**
     * Single thread that runs the profile lookup off the UI thread; shut down in close().
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * True while a flow owns this entry; claim() sets it, and it is cleared on handoff to
     * connection or restore, on a final message, on a failed start, and in cancel().
     */
    private val active = AtomicBoolean(false)
    /**
     * Bumped by both claim() and cancel(), so any callback holding an older id is stale.
     */
    private val generation = AtomicLong(0)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Passed to every publication start; cancelled in cancel() and closed in close().
     */
    private val publicationOwner = NativeVaultRequestOwner()
    /**
     * Helpers are lazy so they are built only when a flow reaches them; cancel(), pause() and
     * close() check isInitialized() so teardown never creates one.
     */
    private val publication =
        lazy {
            AndroidNativeEnrollmentPublicationCoordinator(
                activity = activity,
                vault = vault,
                origin = origin,
            ) {}
        }
    private val connection =
        lazy {
            AndroidNativeTransportConnection(
                activity = activity,
                vault = vault,
                expectedOrigin = origin,
            )
        }
    private val restore =
        lazy {
            AndroidNativeAccountRestore(
                activity = activity,
                vault = vault,
                origin = origin,
            )
        }
    /**
     * Registered at construction so a vault lock cancels whatever flow is running; the returned
     * handle is closed in close().
     */
    private val locked = vault.onLocked { cancel() }
    /**
     * Latest dialog from show(); showing another dismisses it first, and cancel() dismisses it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Profile whose publication is pending; published() accepts a receipt only while this still
     * equals that profile.
     */
    private var publicationProfile: NativeAccountProfile? = null

    /**
     * Returns false when closed or another flow is active; if building or showing the prompt
     * throws, the active flag is released so a later call can claim.
     */
    fun open(): Boolean {
        val id = claim() ?: return false
        return try {
            prompt(id)
            true
        } catch (_: Exception) {
            active.set(false)
            false
        }
    }

    fun connect(profile: NativeAccountProfile): Boolean {
        // Checked before claim(), so a rejected profile never bumps the generation or takes the
        // active flag.
        if (profile.origin != origin || profile.publicId == null) return false
        val id = claim() ?: return false
        return try {
            begin(id, profile)
        } catch (_: Exception) {
            publicationProfile = null
            active.set(false)
            false
        }
    }

    private fun begin(id: Long, profile: NativeAccountProfile): Boolean {
        // Example: epoch 2 clears active and returns whatever connection.open reports; epoch 1
        // keeps active set and waits for published(). If start returns false, the pending profile
        // and flag are reset.
        if (profile.scope.epoch > 1L) {
            active.set(false)
            return connection.value.open(profile)
        }
        publicationProfile = profile
        if (publication.value.start(profile, publicationOwner) {
                published(id, profile, it)
            }
            ) {
            return true
        }
        publicationProfile = null
        active.set(false)
        return false
    }

    /**
     * A missing KeyguardManager or any exception counts as locked, so current() returns false.
     */
    private fun deviceUnlocked(): Boolean =
        try {
            activity.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == false
        } catch (_: Exception) {
            false
        }

    /**
     * Gate used by every callback: entry not closed, same active generation, device unlocked,
     * activity still alive.
     */
    private fun current(id: Long): Boolean =
        !closed.get() && active.get() && generation.get() == id && deviceUnlocked() &&
                !activity.isFinishing && !activity.isDestroyed

    private fun prompt(id: Long) {
        // Read and written only on the UI thread; it blocks a second submit and stops the dismiss
        // listener from cancelling after a valid one.
        var submitted = false
        val input =
            EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                filters = arrayOf(InputFilter.LengthFilter(128))
            }
        val body =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(12), dp(20), dp(12))
                addView(
                    TextView(activity).apply {
                        text = "$origin\n\n${activity.getString(R.string.native_entry_body)}"
                    },
                )
                addView(
                    TextView(activity).apply {
                        setText(R.string.native_entry_account)
                    },
                )
                addView(input)
            }
        val alert =
            AlertDialog.Builder(activity)
                .setTitle(R.string.native_entry_title)
                .setView(ScrollView(activity).also { it.addView(body) }.also { protect(it) })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.native_entry_continue, null)
                .create()
        // Cancel, back or an outside touch ends the flow unless the account was already submitted
        // or the flow is stale.
        alert.setOnDismissListener {
            if (current(id) && !submitted) cancel()
        }
        show(alert) {
            // Replacing the positive listener after show keeps the dialog open on tap, so invalid
            // input can be flagged in place.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (submitted || !current(id)) return@setOnClickListener
                try {
                    // If the address is rejected here, submitted is still false and the catch
                    // marks the field instead of ending the flow.
                    val address = NativeAccountAddress(origin, input.text.toString())
                    submitted = true
                    // Dismissed after submitted is set, so the dismiss listener does not cancel
                    // the lookup.
                    alert.dismiss()
                    worker.execute {
                        try {
                            // Rechecked on the worker: a cancel in between throws here, and
                            // finish() then does nothing because current(id) is false.
                            check(current(id))
                            val selection = profiles.entry(address)
                            // Checked again on the UI thread since the flow may be cancelled
                            // during the lookup.
                            activity.runOnUiThread {
                                if (current(id)) selected(id, selection)
                            }
                        } catch (error: Exception) {
                            activity.runOnUiThread {
                                finish(
                                    id,
                                    if (error is NativeRealmMigrationRequired) {
                                        R.string.native_enrollment_unbound
                                    } else {
                                        R.string.native_entry_failed
                                    },
                                )
                            }
                        }
                    }
                } catch (_: Exception) {
                    if (submitted) {
                        finish(id, R.string.native_entry_failed)
                    } else {
                        input.error = activity.getString(R.string.native_entry_account)
                    }
                }
            }
        }
    }

    private fun selected(id: Long, selection: NativeAccountEntrySelection) {
        when (selection.state) {
            // SIGN_IN must carry a profile; RESTORE and RESUME release the active flag before
            // handing off, so failure(), which does not need an active flow, reports a failed
            // open.
            NativeAccountEntryState.SIGN_IN -> offer(id, selection.address, requireNotNull(selection.profile))
            NativeAccountEntryState.RESTORE, NativeAccountEntryState.RESUME -> {
                active.set(false)
                if (!restore.value.open(selection.address, selection.recovery?.source)) {
                    failure()
                }
            }
            NativeAccountEntryState.INCOMPLETE ->
                finish(id, R.string.native_entry_incomplete)
        }
    }

    private fun offer(
        id: Long,
        address: NativeAccountAddress,
        profile: NativeAccountProfile,
    ) {
        // Set before begin() or restore so the dismissal that follows the button tap does not
        // cancel the flow just started.
        var submitted = false
        val alert =
            AlertDialog.Builder(activity)
                .setTitle(R.string.native_entry_title)
                .setMessage(
                    activity.getString(
                        R.string.native_restore_record_context,
                        address.origin,
                        address.account,
                        profile.scope.epoch.toString(),
                        requireNotNull(profile.publicId).chunked(8).joinToString(" "),
                    ),
                ).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.native_entry_signin) { _, _ ->
                    if (!current(id)) return@setPositiveButton
                    submitted = true
                    if (!begin(id, profile)) failure()
                }
                .apply {
                    // Epochs at or above 9007199254740991 get no restore button.
                    if (profile.scope.epoch < 9007199254740991L) {
                        setNeutralButton(R.string.native_restore_title) { _, _ ->
                            if (!current(id)) return@setNeutralButton
                            submitted = true
                            active.set(false)
                            if (!restore.value.open(address, profile)) failure()
                        }
                    }
                }.create()
        alert.setOnDismissListener {
            if (current(id) && !submitted) cancel()
        }
        show(alert)
    }

    /**
     * May run on any thread, so the work is posted to the main looper; if posting fails the flow
     * is cancelled.
     */
    private fun published(
        id: Long,
        profile: NativeAccountProfile,
        receipt: NativeHardwareEnrollmentReceipt?,
    ) {
        if (!main.post {
            if (!current(id) || publicationProfile != profile) return@post
            publicationProfile = null
            // A null receipt or one with a different scope ends with the failure message; a match
            // clears active and opens the connection.
            if (receipt?.scope != profile.scope) {
                finish(id, R.string.native_entry_failed)
            } else {
                active.set(false)
                if (!connection.value.open(profile)) failure()
            }
        }
        ) {
            cancel()
        }
    }

    /**
     * Stale ids are ignored; otherwise the flow ends and the message is shown.
     */
    private fun finish(id: Long, message: Int) {
        if (!current(id)) return
        active.set(false)
        val alert =
            AlertDialog.Builder(activity)
                .setTitle(R.string.native_entry_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        show(alert)
    }

    /**
     * Does not require current(id), because callers have already cleared active while handing off.
     */
    private fun failure() {
        if (closed.get() || activity.isFinishing || activity.isDestroyed) return
        val alert =
            AlertDialog.Builder(activity)
                .setTitle(R.string.native_entry_title)
                .setMessage(R.string.native_entry_failed)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        show(alert)
    }

    /**
     * Example: 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Excludes the view and all descendants from state saving and autofill, and from content
     * capture and force dark on Q and above.
     */
    private fun protect(view: View) {
        view.isSaveEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.isForceDarkAllowed = false
            view.importantForContentCapture =
                View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        if (view is ViewGroup) {
            repeat(view.childCount) { index -> protect(view.getChildAt(index)) }
        }
    }

    /**
     * Keeps one dialog at a time; FLAG_SECURE blocks screenshots and screen recording, and on S
     * and above non-system overlays are hidden while it shows.
     */
    private fun show(alert: AlertDialog, shown: () -> Unit = {}) {
        dialog?.dismiss()
        dialog = alert
        alert.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alert.window!!.setHideOverlayWindows(true)
        // Buttons exist only after show, so touch filtering is set here, and shown() runs
        // afterwards, which is where prompt() replaces the positive listener.
        alert.setOnShowListener {
            listOf(
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL,
            ).forEach { button ->
                alert.getButton(button)?.run {
                    filterTouchesWhenObscured = true
                    // Swallow touches that arrive while another window covers the dialog.
                    setOnTouchListener { _, event ->
                        event.flags and (
                            MotionEvent.FLAG_WINDOW_IS_OBSCURED or
                                MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
                        ) != 0
                    }
                }
            }
            shown()
        }
        alert.show()
    }

    /**
     * compareAndSet lets only one of two concurrent callers win; the loser and any call after
     * close() get null.
     */
    private fun claim(): Long? =
        if (closed.get() || !active.compareAndSet(false, true)) null else generation.incrementAndGet()

    fun cancel() {
        // Callable from any thread; the bump makes every outstanding callback stale, and only
        // helpers already created are cancelled.
        val id = generation.incrementAndGet()
        active.set(false)
        publicationProfile = null
        publicationOwner.cancel()
        if (publication.isInitialized()) publication.value.cancel()
        if (connection.isInitialized()) connection.value.cancel()
        if (restore.isInitialized()) restore.value.cancel()
        activity.runOnUiThread {
            // Dismisses only if no claim or cancel has happened since, so a flow started
            // afterwards keeps its dialog.
            if (generation.get() == id) {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    /**
     * With ownedOsPrompt true only publication is notified and the flow continues; otherwise the
     * flow is cancelled too.
     */
    fun pause(ownedOsPrompt: Boolean) {
        if (publication.isInitialized()) publication.value.pause(ownedOsPrompt)
        if (!ownedOsPrompt) cancel()
    }

    override fun close() {
        // Runs once; after this claim() returns null, so no new flow can start.
        if (!closed.compareAndSet(false, true)) return
        cancel()
        locked.close()
        if (connection.isInitialized()) connection.value.close()
        publicationOwner.close()
        if (publication.isInitialized()) publication.value.close()
        if (restore.isInitialized()) restore.value.close()
        worker.shutdown()
    }
}
