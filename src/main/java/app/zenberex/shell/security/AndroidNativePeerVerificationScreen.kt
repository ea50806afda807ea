/*
 * Shows a protected dialog where the user compares a peer verification code and then types a
 * 64-character hex entry, and hands the caller a receipt or null. The presenter holds the stage
 * and the entered characters. `render` turns a presenter snapshot into widget visibility, button
 * state and status text, while the two `CheckpointView`s draw the code through the presenter.
 * Every dismissal runs `close()`, then delivers null if no receipt went out first, then ends the
 * session. `closed` and `delivered` make shutdown and delivery happen at most once.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.zenberex.shell.R
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidNativePeerVerificationScreen(
    private val activity: Activity,
    private val stores: NativeMessagingVaults,
    val presenter: NativePeerVerificationPresenter,
    private val complete: (NativePeerApprovalReceipt?) -> Unit,
    private val endSession: () -> Unit,
) : AutoCloseable {
    /**
     * Set once by `close()`; after that, `render` does nothing and later `close()` calls return at
     * once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Ensures `complete` fires at most once: with the receipt from `render` on CONFIRMED, or with
     * null from the dismiss listener.
     */
    private val delivered = AtomicBoolean(false)
    /**
     * Main-thread executor, so `close()` can be called from any thread and still touch views and
     * the dialog on the UI thread.
     */
    private val notifications: Executor = ContextCompat.getMainExecutor(activity)
    private val dialog = Dialog(activity)
    private val status = label()
    private val controls = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val next = Button(activity)
    /**
     * `expected` draws the presenter's code and `entered` draws the typed input; both reach
     * `presenter` and `dp` through this screen.
     */
    private val expected = CheckpointView(this, input = false, activity)
    private val entered = CheckpointView(this, input = true, activity)

    init {
        // Construction fails with IllegalStateException on SDK levels the policy rejects, before
        // any view is built.
        check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT))
        stores.requireActive()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(0xfffafafa.toInt())
        }
        root.addView(label().apply {
            setText(R.string.native_peer_title)
            textSize = 22f
        })
        root.addView(label().apply {
            text = activity.getString(
                R.string.native_peer_context,
                presenter.scope.account,
                presenter.scope.epoch.toString(),
                presenter.deviceCount,
                presenter.scope.realm,
            )
            textSize = 13f
            setPadding(0, dp(12), 0, dp(12))
        })
        root.addView(status)
        root.addView(expected, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(144)))
        root.addView(entered, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(144)))
        "0123456789abcdef".chunked(4).forEach { keys ->
            controls.addView(LinearLayout(activity).apply {
                // Each chunk of four digits becomes one row of equal-weight buttons; a key appends
                // the lowercase digit while its label shows the uppercase form, so 'a' is labelled
                // A.
                keys.forEach { key ->
                    addView(
                        safeButton(key.uppercaseChar().toString()) { presenter.append(key) },
                        LinearLayout.LayoutParams(0, dp(48), 1f),
                    )
                }
            })
        }
        val erase = activity.getString(R.string.native_peer_erase)
        controls.addView(safeButton(erase) { presenter.erase() })
        root.addView(controls)
        // The continue button gets the same obscured-touch filtering as `safeButton`, but its
        // action depends on the stage at click time.
        next.apply {
            filterTouchesWhenObscured = true
            setOnTouchListener { _, event -> obscured(event) }
            setOnClickListener {
                when (presenter.snapshot().stage) {
                    NativePeerVerificationStage.DISPLAY -> presenter.beginComparison()
                    NativePeerVerificationStage.ENTER -> presenter.submit()
                    else -> Unit
                }
            }
        }
        root.addView(next)
        // Cancel only dismisses; the dismiss listener does the shutdown and the null delivery.
        root.addView(safeButton(activity.getString(android.R.string.cancel)) { dialog.dismiss() })
        val scroller = ScrollView(activity).also { it.addView(root) }
        // Runs after the whole tree is built, so every child, keypad rows included, gets the
        // flags.
        protectTree(scroller)
        dialog.setContentView(scroller)
        dialog.setCanceledOnTouchOutside(false)
        // `close()` runs first, so the presenter stops before the callbacks. `endSession` is in
        // `finally`, so it still runs if `complete` throws.
        dialog.setOnDismissListener {
            close()
            try {
                if (delivered.compareAndSet(false, true)) complete(null)
            } finally {
                endSession()
            }
        }
        // FLAG_SECURE blocks screenshots and non-secure displays; from API 31 non-system overlay
        // windows are also hidden while the dialog shows.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 31) dialog.window!!.setHideOverlayWindows(true)
        // Initial render so the widgets match the presenter's stage before `show()`.
        render(presenter.snapshot())
    }

    fun show() {
        stores.requireActive()
        // Throws IllegalStateException if the screen was closed or the activity is finishing or
        // destroyed.
        check(!closed.get() && !activity.isFinishing && !activity.isDestroyed)
        dialog.show()
        // The layout is set after `show()`, so the dialog spans the full width.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        presenter.close()
        stores.peerTrust.forget(this)
        try {
            // If the main executor rejects the task, the activity is finished instead, so the
            // dialog cannot stay up.
            notifications.execute {
                expected.invalidate()
                entered.invalidate()
                dialog.dismiss()
            }
        } catch (_: Exception) {
            activity.finish()
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(20) is 55.
     */
    fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    // Rejects touches delivered while another window fully or partially covers this one.
    private fun obscured(event: MotionEvent): Boolean =
        event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0

    private fun label() = TextView(activity).apply { setTextColor(0xff202020.toInt()) }

    private fun safeButton(label: String, action: () -> Unit) = Button(activity).apply {
        text = label
        // Zeroing both minimum widths lets four weighted buttons share a row narrower than the
        // platform's default button width.
        minWidth = 0
        minimumWidth = 0
        filterTouchesWhenObscured = true
        // Returning true consumes an obscured touch so the click never fires; false lets normal
        // handling go on.
        setOnTouchListener { _, event -> obscured(event) }
        setOnClickListener { action() }
    }

    /**
     * Recursively turns off state saving, force dark, autofill and content capture; the
     * NO_EXCLUDE_DESCENDANTS values also cover the children.
     */
    private fun protectTree(view: View) {
        view.isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= 29) view.isForceDarkAllowed = false
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        if (Build.VERSION.SDK_INT >= 29) {
            view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS)
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) protectTree(view.getChildAt(index))
    }

    internal fun render(state: NativePeerVerificationViewState) {
        if (closed.get()) return
        expected.visibility = if (state.stage == NativePeerVerificationStage.DISPLAY) View.VISIBLE else View.GONE
        entered.visibility = if (state.stage == NativePeerVerificationStage.ENTER) View.VISIBLE else View.GONE
        expected.invalidate()
        entered.invalidate()
        controls.visibility =
            if (state.stage == NativePeerVerificationStage.ENTER) View.VISIBLE else View.GONE
        next.visibility =
            if (state.stage == NativePeerVerificationStage.DISPLAY ||
                state.stage == NativePeerVerificationStage.ENTER
            ) View.VISIBLE else View.GONE
        // Continue is always enabled in DISPLAY; in ENTER it is enabled only once exactly 64
        // characters are entered.
        next.isEnabled = state.stage == NativePeerVerificationStage.DISPLAY ||
            state.stage == NativePeerVerificationStage.ENTER && state.count == 64
        next.setText(
            if (state.stage == NativePeerVerificationStage.DISPLAY) R.string.native_peer_compare
            else R.string.native_peer_confirm,
        )
        status.text = when (state.stage) {
            NativePeerVerificationStage.DISPLAY -> activity.getString(R.string.native_peer_instruction)
            // The entered count fills the format argument of either message; `wrongReference`
            // picks the warning version.
            NativePeerVerificationStage.ENTER -> activity.getString(
                if (state.wrongReference) R.string.native_peer_wrong
                else R.string.native_peer_enter,
                state.count,
            )
            NativePeerVerificationStage.CHECKING -> activity.getString(R.string.native_peer_checking)
            NativePeerVerificationStage.FAILED -> activity.getString(R.string.native_peer_failed)
            else -> ""
        }
        // Dismissing here triggers the listener, which delivers null because no receipt was sent.
        if (state.stage == NativePeerVerificationStage.CLOSED) dialog.dismiss()
        // The receipt must exist and match the presenter's scope. If either check throws,
        // `finally` still dismisses, and the listener then delivers null.
        if (state.stage == NativePeerVerificationStage.CONFIRMED) {
            try {
                stores.requireActive()
                val receipt = requireNotNull(presenter.confirmation())
                require(receipt.scope == presenter.scope)
                if (delivered.compareAndSet(false, true)) complete(receipt)
            } finally {
                dialog.dismiss()
            }
        }
    }

}
