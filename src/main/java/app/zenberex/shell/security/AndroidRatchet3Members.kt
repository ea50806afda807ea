/*
 * Runs one confirm-and-sign flow at a time for Ratchet3 group changes, either a membership update
 * or an owner hand-over. begin claims the busy flag, AndroidRatchet3.group builds a draft, ask
 * shows a dialog on the UI thread, and sign builds a signing plan, asks the vault for a detached
 * signature and hands it to AndroidRatchet3.publishGroup. Outcomes of a started flow are reported
 * through finish, which frees busy and emits an event. close can interrupt the flow at any stage
 * by setting closed, cancelling the pending vault request and dismissing the dialog.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import androidx.annotation.StringRes
import app.zenberex.shell.R
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Ratchet3 membership and owner hand-over confirmation: asks the user, signs the
 * proof with the vault, then publishes the signed change.
 */
internal class AndroidRatchet3Members(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val events: (String, String) -> Unit,
) : AutoCloseable {

    /**
     * Once set it is never cleared, so begin refuses new flows and the UI-thread and freshness
     * checks end a running one.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Held from begin until finish, so a second confirm or handOver in that window returns false
     * and emits no event.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Holds the pending vault request so close can cancel it; the signature callback clears it.
     */
    private val request = AtomicReference<NativeVaultRequest?>()
    /**
     * Read and written only inside runOnUiThread blocks or dialog callbacks.
     */
    private var dialog: AlertDialog? = null

    /**
     * The body shows the draft's people and devices counts; a null draft is reported with ok=false
     * and cancelled=false.
     */
    fun confirm(conversation: String): Boolean = begin {
        AndroidRatchet3.group(activity, conversation, { it.draftMembers(conversation) }) { made ->
            if (made == null) finish(conversation, false) else ask(
                conversation, made, R.string.ratchet3_members_title,
                activity.getString(
                    R.string.ratchet3_members_body,
                    made.draft.people, made.draft.devices,
                ),
                made.draft.proofContext(),
            ) { desk, signature -> desk.publishMembers(made.draft, signature) }
        }
    }

    fun handOver(conversation: String, account: String): Boolean = begin {
        AndroidRatchet3.group(
            activity, conversation, { it.draftHandoff(conversation, account) },
        ) { made ->
            if (made == null) finish(conversation, false) else ask(
                conversation, made, R.string.ratchet3_handoff_title,
                activity.getString(R.string.ratchet3_handoff_body),
                made.draft.proofContext(),
            ) { desk, signature -> desk.publishHandoff(made.draft, signature) }
        }
    }

    override fun close() {
        closed.set(true)
        request.getAndSet(null)?.close()
        activity.runOnUiThread {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * If start throws or returns false, busy is released here, because finish will not run for a
     * flow that never opened.
     */
    private fun begin(start: () -> Boolean): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return try {
            val opened = start()
            if (!opened) busy.set(false)
            opened
        } catch (_: Exception) {
            busy.set(false)
            false
        }
    }

    /**
     * A dismissed dialog emits {"conversation":"c1","ok":false,"cancelled":true} for conversation
     * c1.
     */
    private fun finish(conversation: String, ok: Boolean, cancelled: Boolean = false) {
        busy.set(false)
        events(
            "pearl:ratchet3-members",
            JSONObject()
                .put("conversation", conversation)
                .put("ok", ok)
                .put("cancelled", cancelled)
                .toString(),
        )
    }

    private fun <T> ask(
        conversation: String,
        made: AndroidRatchet3.Group<T>,
        @StringRes title: Int,
        body: String,
        proof: ByteArray,
        publish: (NativeRatchet3Desk, ByteArray) -> Unit,
    ) {
        activity.runOnUiThread {
            // Rechecked on the UI thread because close or activity teardown can happen between
            // building the draft and showing the dialog.
            if (closed.get() || activity.isFinishing || activity.isDestroyed) {
                finish(conversation, false)
                return@runOnUiThread
            }
            // The positive button also dismisses the dialog, so without this flag the dismiss
            // listener would report a confirmed change as cancelled.
            var chosen = false
            dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ratchet3_members_confirm) { _, _ ->
                    chosen = true
                    sign(conversation, made, proof, publish)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener {
                    dialog = null
                    if (!chosen) finish(conversation, false, cancelled = true)
                }
                .show()
        }
    }

    private fun <T> sign(
        conversation: String,
        made: AndroidRatchet3.Group<T>,
        proof: ByteArray,
        publish: (NativeRatchet3Desk, ByteArray) -> Unit,
    ) {
        // Handed to the plan as current; it throws NativeVaultLocked once this object is closed or
        // the activity is finishing or destroyed.
        val freshnessProof = {
            if (closed.get() || activity.isFinishing || activity.isDestroyed) {
                throw NativeVaultLocked()
            }
        }
        val plan = try {
            NativeDeviceSigningPlan.ratchet3Group(
                scope = made.scope,
                certificate = made.certificate,
                context = proof,
                current = freshnessProof,
                clock = SystemClock::elapsedRealtimeNanos,
                wallClock = System::currentTimeMillis,
            )
        } catch (_: Exception) {
            finish(conversation, false)
            return
        }
        // A null signature in the callback is reported as a cancellation rather than a failure.
        val opened = vault.signDetached(plan) { signature ->
            request.set(null)
            if (signature == null) {
                finish(conversation, false, cancelled = true)
                return@signDetached
            }
            // Both flows consume the signature under the GROUP_MEMBERSHIP purpose with the same
            // scope and proof that were signed; the signature is closed only after publishing
            // reports its result.
            AndroidRatchet3.publishGroup(
                activity,
                step = { desk ->
                    signature.consume(
                        made.scope,
                        NativeDeviceSigningPurpose.GROUP_MEMBERSHIP,
                        proof,
                    ) { bytes ->
                        publish(desk, bytes)
                    }.close()
                },
            ) { ok ->
                signature.close()
                finish(conversation, ok)
            }
        }
        // A null return means the vault did not open a request, so the flow ends with ok=false.
        if (opened == null) {
            finish(conversation, false)
            return
        }
        request.set(opened)
    }
}
