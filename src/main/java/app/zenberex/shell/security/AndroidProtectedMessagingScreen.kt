/*
 * Shows a secure dialog for composing, sending and receiving protected messages, with the network
 * work left to callbacks. Send encodes the composer text as UTF-8 and hands it to send; when send,
 * receive or retry returns true, all controls stay disabled until the caller reports back through
 * result. showMessage displays an incoming message and always closes it, and stageCommitted clears
 * the composer. Dismissing the dialog runs close and then dismissed, and close clears the text and
 * dismisses the dialog.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.zenberex.shell.R
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidProtectedMessagingScreen(
    private val activity: Activity,
    title: String,
    private val send: (ByteArray) -> Boolean,
    private val retry: () -> Boolean,
    private val receive: () -> Boolean,
    private val dismissed: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * The composer turns off suggestions, personalized IME learning, long-press and selection, and
     * caps input at 4096 chars.
     */
    private val composer = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        filters = arrayOf(InputFilter.LengthFilter(4096))
        isLongClickable = false
        setTextIsSelectable(false)
    }
    private val history = TextView(activity).apply {
        setTextIsSelectable(false)
        isLongClickable = false
    }
    private val status = TextView(activity)
    private val sendButton = Button(activity).apply { setText(R.string.native_protected_send) }
    private val receiveButton = Button(activity).apply { setText(R.string.native_protected_receive) }
    private val retryButton = Button(activity).apply { setText(R.string.native_protected_retry) }
    private val dialog: AlertDialog

    init {
        // A title longer than 512 chars throws IllegalArgumentException before any view is built.
        require(title.length <= 512)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(status)
            addView(history)
            addView(composer)
            addView(sendButton)
            addView(receiveButton)
            addView(retryButton)
        }
        protect(layout)
        sendButton.setOnClickListener {
            if (closed.get()) return@setOnClickListener
            val bytes = composer.text.toString().toByteArray(Charsets.UTF_8)
            // An empty composer gives 0 bytes and reports failure. Since each typed char encodes
            // to at most 3 UTF-8 bytes, 4096 chars give at most 12288 bytes.
            if (bytes.size !in 1..16384) {
                bytes.fill(0)
                result(false)
                return@setOnClickListener
            }
            try {
                // On true the buffer is not wiped here, and controls stay disabled until result is
                // called.
                if (send(bytes)) controls(false)
                else {
                    bytes.fill(0)
                    result(false)
                }
            } catch (_: Exception) {
                bytes.fill(0)
                result(false)
            }
        }
        receiveButton.setOnClickListener {
            // A false return leaves the controls enabled and shows no status.
            if (!closed.get() && receive()) controls(false)
        }
        retryButton.setOnClickListener {
            if (!closed.get() && retry()) controls(false)
        }
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(layout) }.also(::protect))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .also { created ->
                created.setOnDismissListener {
                    // close dismisses the dialog, so once the dialog has been shown, an explicit
                    // close also ends in dismissed through this listener.
                    close()
                    dismissed()
                }
            }
    }

    fun show() {
        if (closed.get()) throw NativeVaultLocked()
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 31) dialog.window!!.setHideOverlayWindows(true)
        dialog.show()
        // The negative button only exists once the dialog is shown, so it is protected here rather
        // than in init.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(::protect)
    }

    fun showMessage(message: NativeProtectedMessage) {
        try {
            if (closed.get()) throw NativeVaultLocked()
            val digestHex = message.forNativeDisplay()
            // The text is copied into the view before the char array is zeroed; the outer finally
            // closes the message even when the screen is already closed.
            try { history.text = String(digestHex) } finally { digestHex.fill('\u0000') }
        } finally {
            message.close()
        }
    }

    fun result(success: Boolean) {
        // result is ignored after close; otherwise it shows the outcome and enables the controls
        // again.
        if (closed.get()) return
        status.setText(
            if (success) R.string.native_protected_completed else R.string.native_entry_failed,
        )
        controls(true)
    }

    fun stageCommitted() {
        if (!closed.get()) composer.text.clear()
    }

    private fun controls(enabled: Boolean) {
        composer.isEnabled = enabled
        sendButton.isEnabled = enabled
        receiveButton.isEnabled = enabled
        retryButton.isEnabled = enabled
    }

    private fun protect(view: View) {
        view.isSaveEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        view.filterTouchesWhenObscured = true
        // Swallow touches that arrive while another window covers this one, fully or partly.
        view.setOnTouchListener { _, event ->
            (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
        }
        if (Build.VERSION.SDK_INT >= 29) {
            view.isForceDarkAllowed = false
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) protect(view.getChildAt(index))
    }

    override fun close() {
        // Only the first call clears the composer, history and status and dismisses the dialog.
        if (!closed.compareAndSet(false, true)) return
        composer.text.clear()
        history.text = ""
        status.text = ""
        dialog.dismiss()
    }
}
