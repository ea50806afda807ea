/*
 * Shows a secured dialog where the user enters a recovery code for one recovery record on an
 * in-dialog keypad, passing each key press to the presenter and redrawing from its state through
 * render. After construction, show must be called; if any accessibility services are enabled, it
 * first asks for consent, and the keys stay disabled until approved holds the exact set of
 * services seen at that moment. Every key action goes through safe, which rechecks the vault
 * access and the service set, and dismisses the dialog if either check fails. Every dismissal
 * leads to close, which releases the presenter and the access once, and calls cancelled unless
 * handoff began the dismissal.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.zenberex.shell.R
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidNativeRestoreInputScreen(
	private val activity: Activity,
	private val access: NativeVaultAccess,
	private val record: NativeRecoveryRecord,
	private val presenter: NativeRestoreInputPresenter,
	private val cancelled: () -> Unit,
) : AutoCloseable {
	/**
	 * Makes close run its teardown only once and makes render a no-op after teardown.
	 */
	private val closed = AtomicBoolean(false)
	private val dialog = Dialog(activity)
	private val status = TextView(activity)
	private val next = Button(activity)
	private val buttons = mutableListOf<Button>()
	private var consent: AlertDialog? = null
	/**
	 * Null means consent has not been given, so every key stays disabled.
	 */
	private var approved: Set<String>? = null
	/**
	 * Lets the dismiss listener tell a handoff apart from a cancel.
	 */
	private var handedOff: Boolean = false

	init {
		// Throws before any view is built if the access is no longer active.
		access.requireActive()
		val layout = LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(dp(20), dp(20), dp(20), dp(20))
			addView(TextView(activity).apply {
				text = activity.getString(R.string.native_restore_title)
				textSize = 22f
			})
			// The authority id is shown in space-separated groups of eight characters.
			addView(TextView(activity).apply {
				text = activity.getString(
					R.string.native_restore_record_context,
					record.scope.realm,
					record.scope.account,
					record.scope.epoch.toString(),
					record.authorityId.chunked(8).joinToString(" "),
				)
			})
			addView(status)
			"ABCDEFGHJKMNPQRSTVWXYZ23456789".chunked(5).forEach { row -> addView(LinearLayout(activity).apply {
				// A zero width with weight 1 makes the five keys in each row share its width
				// equally.
				row.forEach { character -> addView(button(character.toString()) { presenter.append(character) }, LinearLayout.LayoutParams(0, dp(48), 1f)) }
			}) }
			addView(button(activity.getString(R.string.native_recovery_erase)) { presenter.erase() })
			next.text = activity.getString(R.string.native_restore_continue)
			next.filterTouchesWhenObscured = true
			// Returning true consumes touches on partly covered windows, so the click never fires,
			// while filterTouchesWhenObscured already drops fully covered ones.
			next.setOnTouchListener { _, event -> obscured(event) }
			next.setOnClickListener { safe { presenter.submit() } }
			addView(next)
			// The cancel button stays enabled regardless of input state.
			addView(button(activity.getString(android.R.string.cancel)) { dialog.dismiss() }.also(buttons::remove))
		}
		val scroll = ScrollView(activity).apply { addView(layout) }
		// Runs after every child has been added, because protect walks only the views that exist
		// at that point.
		protect(scroll)
		dialog.setContentView(scroll)
		dialog.setCanceledOnTouchOutside(false)
		dialog.setOnDismissListener {
			close()
			if (!handedOff) cancelled()
		}
		secure(dialog)
		render(presenter.snapshot())
	}

	private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

	// Swallows touches delivered while another window covers this one, fully or partially.
	private fun obscured(event: MotionEvent): Boolean =
		event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0

	/**
	 * A mask of -1 asks for services of every feedback type, and a missing manager yields an empty
	 * set.
	 */
	private fun services(): Set<String> = activity.getSystemService(AccessibilityManager::class.java)
		?.getEnabledAccessibilityServiceList(-1)
		?.map { it.id }
		?.toSet()
		.orEmpty()

	private fun safe(run: () -> Unit) = try {
		access.requireActive()
		// Throws if consent is missing or if a service was enabled or disabled since consent, and
		// the catch below then dismisses the dialog.
		check(approved == services())
		run()
	} catch (_: Exception) {
		dialog.dismiss()
	}

	private fun button(label: String, run: () -> Unit): Button = Button(activity).apply {
		text = label
		minWidth = 0
		minimumWidth = 0
		filterTouchesWhenObscured = true
		setOnTouchListener { _, event -> obscured(event) }
		setOnClickListener { safe(run) }
	}.also(buttons::add)

	private fun protect(view: View) {
		view.isSaveEnabled = false
		view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			view.isForceDarkAllowed = false
			view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS)
		}
		if (view is ViewGroup) for (index in 0 until view.childCount) protect(view.getChildAt(index))
	}

	private fun secure(target: Dialog) {
		// FLAG_SECURE keeps the window out of screenshots and screen recordings, and
		// FLAG_ALT_FOCUSABLE_IM keeps the soft keyboard from attaching to it.
		target.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
		// On Android 12 and later, overlay windows from other apps are hidden while this dialog is
		// showing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) target.window!!.setHideOverlayWindows(true)
	}

	fun render(state: NativeRestoreInputState) {
		if (closed.get()) return
		// Stages not listed, such as CLOSED, clear the status text.
		status.text = when (state.stage) {
			NativeRestoreInputStage.ENTER -> activity.getString(
				if (state.wrong) R.string.native_restore_wrong else R.string.native_restore_code,
				state.count,
			)
			NativeRestoreInputStage.CHECKING -> activity.getString(R.string.native_recovery_checking)
			NativeRestoreInputStage.FAILED -> activity.getString(R.string.native_restore_failed)
			else -> ""
		}
		buttons.forEach { it.isEnabled = approved != null && state.stage == NativeRestoreInputStage.ENTER }
		// Continue is enabled only at exactly 32 characters, so a count of 31 leaves it disabled.
		next.isEnabled = approved != null && state.stage == NativeRestoreInputStage.ENTER && state.count == 32
		if (state.stage == NativeRestoreInputStage.CLOSED) dialog.dismiss()
	}

	fun show() {
		access.requireActive()
		check(!closed.get() && !activity.isFinishing && !activity.isDestroyed)
		// Captured before showing, so both the prompt and the later check compare against the same
		// set.
		val observed = services()
		dialog.show()
		dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		// With no services enabled, consent is granted at once without a prompt.
		if (observed.isEmpty()) {
			approved = observed
			render(presenter.snapshot())
			return
		}
		val alert = AlertDialog.Builder(activity)
			.setTitle(R.string.native_recovery_accessibility)
			.setMessage(activity.getString(R.string.native_recovery_accessibility_warning, observed.sorted().joinToString("\n")))
			.setNegativeButton(android.R.string.cancel) { _, _ -> dialog.dismiss() }
			.setPositiveButton(R.string.native_recovery_accessibility_allow) { _, _ -> try {
				access.requireActive()
				// Allow works only if the service set is still the one that was listed in the
				// prompt.
				check(observed == services())
				approved = observed
				render(presenter.snapshot())
			} catch (_: Exception) {
				dialog.dismiss()
			} }
			.create()
		secure(alert)
		alert.setOnShowListener {
			// The alert buttons exist only once it is shown, so touch filtering is applied here.
			listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEach { which ->
				alert.getButton(which).apply {
					filterTouchesWhenObscured = true
					setOnTouchListener { _, event -> obscured(event) }
				}
			}
		}
		// Leaving the prompt without allowing, by back or Cancel, also closes the keypad dialog.
		alert.setOnDismissListener { if (approved == null) dialog.dismiss() }
		alert.show()
		consent = alert
	}

	fun handoff() {
		// Set before dismissing, because the dismiss listener reads it synchronously.
		handedOff = true
		dialog.dismiss()
	}

	override fun close() {
		// Any later call, including the one from the dismiss listener that this dismissal
		// triggers, returns here.
		if (!closed.compareAndSet(false, true)) return
		presenter.close()
		approved = null
		access.forget(this)
		// Posted to the UI thread so that close can be called from any thread.
		activity.runOnUiThread {
			consent?.dismiss()
			consent = null
			dialog.dismiss()
		}
	}
}
