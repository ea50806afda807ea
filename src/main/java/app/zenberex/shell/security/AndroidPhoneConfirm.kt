/*
 * Shows an on-device prompt asking the user to approve or refuse a pending confirmation ask, then
 * signs and sends the answer. show() claims the busy flag and asks AndroidRatchet3.confirming for
 * pending asks, and ask() renders the first one as an AlertDialog whose text comes from words().
 * Approval goes through sign() to the vault's detached signing, while refusal is sent unsigned
 * through answerConfirm. done() releases busy and, on success, calls show() again to pick up the
 * next ask; on failure it shows a toast. close() stops all further prompting.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.BidiFormatter
import android.text.format.DateUtils
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import app.zenberex.shell.R
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AndroidPhoneConfirm(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
) : AutoCloseable {
    /**
     * Once set, show() refuses to start, done() does nothing further, and the signing plan's
     * foreground check throws NativeVaultLocked.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Held from show() until the flow ends, so concurrent show() calls return false instead of
     * stacking dialogs.
     */
    private val busy = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the in-flight vault request so close() can cancel it; the signing callback clears it.
     */
    private val request = AtomicReference<NativeVaultRequest?>(null)
    /**
     * Read and written only inside UI-thread blocks.
     */
    private var dialog: AlertDialog? = null

    fun show(): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return try {
            val started = AndroidRatchet3.confirming(activity) { made ->
                val ask = made?.asks?.firstOrNull()
                // Only the first ask is shown; later asks appear when done() calls show() again
                // after a successful answer.
                if (made != null && ask != null) ask(made, ask) else busy.set(false)
            }
            // When confirming reports it did not start, busy is released here because no ask will
            // follow.
            if (!started) busy.set(false)
            started
        } catch (_: Exception) {
            busy.set(false)
            false
        }
    }

    private fun ask(made: AndroidRatchet3.Confirming, ask: NativePhoneConfirmAsk) {
        activity.runOnUiThread {
            // The activity may have finished between show() and this UI-thread block.
            if (closed.get() || activity.isFinishing || activity.isDestroyed) {
                busy.set(false)
                return@runOnUiThread
            }
            // words() throws on malformed facts, such as a missing index, an unparsable number or
            // an unknown proof key; the ask is then dropped and busy released.
            val words = try {
                words(ask)
            } catch (_: Exception) {
                busy.set(false)
                return@runOnUiThread
            }
            // Dismissals without a button tap release busy in the dismiss listener; after a tap,
            // done() or the null-proof path releases it instead.
            var answered = false
            // Dismisses the prompt once the ask has expired.
            val clear = Runnable { dialog?.dismiss() }
            val shown = AlertDialog.Builder(activity)
                .setTitle(words.title)
                .setMessage(words.body)
                .setPositiveButton(words.yes) { _, _ ->
                    answered = true
                    sign(made, ask)
                }
                .setNegativeButton(words.no) { _, _ ->
                    answered = true
                    // A null producer sends the refusal without a signature.
                    AndroidRatchet3.answerConfirm(activity, made.scope, ask, null, ::done)
                }
                .setOnDismissListener {
                    // Without this, a stale timer could later dismiss a newer dialog, because the
                    // runnable reads the shared dialog field.
                    main.removeCallbacks(clear)
                    dialog = null
                    if (!answered) busy.set(false)
                }
                .show()
            shown.setCanceledOnTouchOutside(false)
            dialog = shown
            // The delay is clamped to between 15 s and 10 min: an ask expiring in 5 s or already
            // expired waits 15 000 ms, and one expiring in an hour waits 600 000 ms.
            main.postDelayed(clear, (ask.expiresAt - System.currentTimeMillis()).coerceIn(15_000, 600_000))
        }
    }

    private fun sign(made: AndroidRatchet3.Confirming, ask: NativePhoneConfirmAsk) {
        // Handed to the signing plan, which aborts signing once the prompt is closed or the
        // activity is going away.
        val foreground = {
            if (closed.get() || activity.isFinishing || activity.isDestroyed) throw NativeVaultLocked()
        }
        val statement = try {
            NativePhoneConfirm.statement(made.certificate.scope, made.scope.device, ask)
        } catch (_: Exception) {
            return done(false)
        }
        val plan = try {
            NativeDeviceSigningPlan.phoneConfirm(
                made.scope,
                made.certificate,
                ask,
                foreground,
                SystemClock::elapsedRealtimeNanos,
                System::currentTimeMillis,
            )
        } catch (_: Exception) {
            return done(false)
        }
        // signDetached returns null when it cannot start, which ends in done(false).
        val vaultRequest = vault.signDetached(plan) { proof ->
            request.set(null)
            // A null proof reopens the prompt through show() instead of reporting failure.
            if (proof == null) {
                busy.set(false)
                show()
            } else {
                AndroidRatchet3.answerConfirm(
                    activity,
                    made.scope,
                    ask,
                    { produce ->
                        proof.consume(
                            made.scope,
                            NativeDeviceSigningPurpose.PHONE_CONFIRM,
                            statement,
                        ) { signature -> produce(signature) }.close()
                    },
                    { ok ->
                        proof.close()
                        done(ok)
                    },
                )
            }
        }
        // The request is stored so close() can cancel it mid-signature.
        if (vaultRequest == null) done(false) else request.set(vaultRequest)
    }

    private fun done(ok: Boolean) {
        busy.set(false)
        // After close(), no re-prompt and no toast.
        if (closed.get()) return
        if (ok) {
            // Clears the matching confirmation notification, then show() fetches the next pending
            // ask.
            NotificationManagerCompat.from(activity).cancel("pearl:confirm", 1)
            show()
        } else {
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(activity, R.string.confirm_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun words(ask: NativePhoneConfirmAsk): Words {
        val bidi = BidiFormatter.getInstance()
        // Each kind reads its own layout of the positional facts list.
        return when (ask.kind) {
            NativePhoneConfirmKind.REQUEST_MINE,
            NativePhoneConfirmKind.CASE_MINE,
            -> {
                val lead = if (ask.kind == NativePhoneConfirmKind.REQUEST_MINE) {
                    R.string.confirm_request_mine
                } else {
                    R.string.confirm_case_mine
                }
                Words(
                    say(R.string.confirm_mine_title),
                    "${say(lead)}\n\n${activity.getString(R.string.confirm_mine_facts, device(ask.facts[1]), at(ask.facts[0].toLong()))}",
                    say(R.string.confirm_mine_yes),
                    say(R.string.confirm_mine_no),
                )
            }
            // Names are wrapped so right-to-left text cannot reorder the surrounding sentence.
            NativePhoneConfirmKind.REQUEST_RELEASE -> Words(
                activity.getString(R.string.confirm_release_title, bidi.unicodeWrap(ask.facts[0])),
                activity.getString(
                    R.string.confirm_release_body,
                    bidi.unicodeWrap(ask.facts[1]),
                    at(ask.facts[2].toLong()),
                ),
                say(R.string.confirm_release_yes),
                say(R.string.confirm_release_no),
            )
            NativePhoneConfirmKind.CASE_ACCEPT -> Words(
                activity.getString(R.string.confirm_accept_title, bidi.unicodeWrap(ask.facts[0])),
                activity.getString(
                    R.string.confirm_accept_body,
                    ask.facts[1].split(',').joinToString("\n") { key -> say(PROOFS.getValue(key)) },
                    ask.facts[2].toInt(),
                ),
                say(R.string.confirm_accept_yes),
                say(R.string.confirm_accept_no),
            )
            NativePhoneConfirmKind.LINK_DEVICE -> Words(
                say(R.string.confirm_link_title),
                "${say(if (ask.facts[2] == "1") R.string.confirm_link_keys else R.string.confirm_link_nokeys)}\n\n${activity.getString(R.string.confirm_link_facts, device(ask.facts[1]), at(ask.facts[0].toLong()))}\n\n${say(R.string.confirm_link_warn)}",
                say(R.string.confirm_link_yes),
                say(R.string.confirm_link_no),
            )
        }
    }

    private fun say(id: Int): String = activity.getString(id)

    /**
     * Renders epoch milliseconds with date, time and an abbreviated month in the device locale.
     */
    private fun at(millis: Long): String =
        DateUtils.formatDateTime(
            activity,
            millis,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )

    /**
     * Decodes "os.place.client": "ios.tablet.pearl" becomes the app string with "iPad", and
     * "-.computer.firefox" becomes the browser string with "Firefox" and the computer label. Any
     * unexpected part yields the unknown-device string.
     */
    private fun device(code: String): String {
        val unknown = activity.getString(R.string.confirm_device_unknown)
        val parts = code.split('.')
        if (parts.size != 3) return unknown
        val os = parts[0]
        val place = parts[1]
        val client = parts[2]
        if (
            place !in setOf("phone", "tablet", "computer") ||
            (os != "-" && os !in OS.keys) ||
            (client != "pearl" && client != "browser" && client !in BROWSERS.keys)
        ) return unknown
        val label = when (os) {
            "-" -> when (place) {
                "phone" -> say(R.string.confirm_place_phone)
                "tablet" -> say(R.string.confirm_place_tablet)
                else -> say(R.string.confirm_place_computer)
            }
            "ios" -> if (place == "tablet") "iPad" else "iPhone"
            "android" -> say(
                if (place == "tablet") R.string.confirm_place_android_tablet else R.string.confirm_place_android_phone,
            )
            else -> OS.getValue(os)
        }
        return if (client == "pearl") {
            activity.getString(R.string.confirm_device_app, label)
        } else {
            // A client of "browser" is not in BROWSERS, so it falls back to the generic browser
            // name.
            activity.getString(R.string.confirm_device_browser, BROWSERS[client] ?: say(R.string.confirm_browser), label)
        }
    }

    override fun close() {
        // closed is set before cancelling, so callbacks that are already running see it and stop.
        closed.set(true)
        request.getAndSet(null)?.close()
        activity.runOnUiThread {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * Holds the four localized strings of one dialog.
     */
    private class Words(
        val title: String,
        val body: String,
        val yes: String,
        val no: String,
    )

    private companion object {
        /**
         * OS, BROWSERS and PROOFS serve both to check incoming codes and to supply their display
         * text.
         */
        val OS = mapOf(
            "ios" to "iOS", "android" to "Android", "mac" to "Mac",
            "windows" to "Windows", "linux" to "Linux", "chromeos" to "Chromebook",
        )

        val BROWSERS = mapOf(
            "chrome" to "Chrome", "safari" to "Safari", "firefox" to "Firefox",
            "edge" to "Edge", "samsung" to "Samsung Internet", "opera" to "Opera",
        )

        val PROOFS = mapOf(
            "sms" to R.string.confirm_proof_sms,
            "passport" to R.string.confirm_proof_passport,
            "id" to R.string.confirm_proof_id,
            "vouch" to R.string.confirm_proof_vouch,
        )
    }
}
