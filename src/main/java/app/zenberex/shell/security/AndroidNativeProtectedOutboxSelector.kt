/*
 * Shows a secure dialog that lists outbox entries and reports one choice to the callback: the
 * picked entry, or null if the dialog is cancelled or dismissed. The constructor builds the labels
 * and the dialog, and show() hardens the window and its views. finish() and close() share two
 * atomic flags, so the callback runs at most once and the dialog is dismissed at most once.
 * Calling show() after close() throws.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.zenberex.shell.R
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidNativeProtectedOutboxSelector(
    private val activity: Activity,
    entries: List<NativeProtectedOutboxEntry>,
    private val selected: (NativeProtectedOutboxEntry?) -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val notified = AtomicBoolean(false)
    /**
     * The list is copied so the item click's index always maps to the same entries the labels were
     * built from, even if the caller's list later changes.
     */
    private val entries = entries.toList()
    private val dialog: AlertDialog

    init {
        // Entries must be present and have unique context ids.
        require(entries.isNotEmpty() && entries.map { it.context.id }.distinct().size == entries.size)
        val labels = entries.map { entry ->
            val kind = when (entry.kind) {
                NativeProtectedOutboxKind.TEXT -> R.string.native_protected_outbox_text
                NativeProtectedOutboxKind.CONTROL -> R.string.native_protected_outbox_control
                NativeProtectedOutboxKind.UNSUPPORTED -> R.string.native_protected_outbox_unsupported
            }
            activity.getString(R.string.native_protected_outbox_item, entry.context.id, activity.getString(kind), entry.targets.size)
        }.toTypedArray()
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.native_protected_outbox_title)
            .setItems(labels) { _, index -> finish(this.entries[index]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Cancel, back and close() all end here with null, but a pick that came first has already
        // set notified, so that null is dropped.
        dialog.setOnDismissListener { finish(null) }
    }

    fun show() {
        if (closed.get()) throw NativeVaultLocked()
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) dialog.window!!.setHideOverlayWindows(true)
        dialog.show()
        // The list view and button exist only after show(), so they are protected here.
        dialog.listView?.let(::protect)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(::protect)
    }

    private fun protect(view: View) {
        view.isSaveEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        view.filterTouchesWhenObscured = true
        // Consume touches that arrive while the window is fully or partially obscured.
        view.setOnTouchListener { _, event -> event.flags and
            (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0 }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
    }

    private fun finish(entry: NativeProtectedOutboxEntry?) {
        if (!notified.compareAndSet(false, true)) return
        // close() runs before the callback, so the dismiss listener's nested finish(null) finds
        // notified set and returns.
        close()
        selected(entry)
    }

    override fun close() {
        // The flag makes repeated close() calls dismiss the dialog only once and lets show()
        // refuse after closing.
        if (closed.compareAndSet(false, true)) dialog.dismiss()
    }
}
