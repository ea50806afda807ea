/*
 * Builds one dialog holding the code, a status line, a written-it button, an on-screen keypad of
 * 30 characters, erase, submit and cancel, and drives it from NativeRecoveryPresenter snapshots
 * passed to render. Nothing is drawn or enabled until show settles the set of enabled
 * accessibility services, either as empty or as accepted in a separate consent dialog. Every press
 * re-checks that set and the vault. Every dismissal runs close, which closes the presenter and
 * clears the code, and then calls onCancel and exit(null) unless render has already handed off.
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
import java.util.concurrent.atomic.AtomicReference

/**
 * Shows a new recovery code, then has it typed back. On CONFIRMED the screen hands off: to confirm
 * when given, otherwise exit gets the confirmation in answer. Leaving any other way gives exit null.
 */
internal class AndroidNativeRecoveryScreen(
	private val activity: Activity,
	private val access: NativeVaultAccess,
	private val scope: NativeVaultScope,
	private val presenter: NativeRecoveryPresenter,
	private val answer: AtomicReference<NativeRecoveryConfirmation?>,
	private val enrollmentPublicId: String,
	private val exit: (NativeRecoveryConfirmation?) -> Unit,
	private val confirm: (() -> Unit)? = null,
	private val retry: () -> Unit = {},
	private val onCancel: () -> Unit = {},
) : AutoCloseable {
	// Makes close run once, whichever thread gets there first, and stops render after it.
	private val closed = AtomicBoolean(false)
	private val dialog = Dialog(activity)
	private val status = TextView(activity)
	private val code = TextView(activity)
	private val written = Button(activity)
	private val submit = Button(activity)
	// Holds the 30 character keys plus erase, which are enabled only in the ENTER stage after
	// consent.
	private val keys = mutableListOf<Button>()
	private var consent: AlertDialog? = null
	// The accessibility service ids the user accepted. While this is null, every control but
	// cancel stays disabled and safe dismisses the screen.
	private var approved: Set<String>? = null
	private var handedOff = false

	init {
		// Construction fails for a scope the access does not cover.
		access.requireScope(scope)
		val layout = LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(dp(20), dp(20), dp(20), dp(20))
			addView(TextView(activity).apply {
				text = activity.getString(R.string.native_recovery_title)
				textSize = 22f
			})
			addView(TextView(activity).apply {
				text = activity.getString(R.string.native_recovery_context,
					scope.realm, scope.account, scope.epoch.toString(), enrollmentPublicId)
			})
			addView(code.apply { textSize = 20f })
			addView(status)
			written.text = activity.getString(R.string.native_recovery_written)
			addView(guard(written) { presenter.beginConfirmation() })
			"ABCDEFGHJKMNPQRSTVWXYZ23456789".chunked(5).forEach { row -> addView(LinearLayout(activity).apply {
				row.forEach { character ->
					addView(guard(Button(activity).apply { text = character.toString(); minWidth = 0; minimumWidth = 0 }) {
						presenter.append(character)
					}.also(keys::add), LinearLayout.LayoutParams(0, dp(48), 1f))
				}
			}) }
			addView(guard(Button(activity).apply { text = activity.getString(R.string.native_recovery_erase) }) {
				presenter.erase()
			}.also(keys::add))
			submit.text = activity.getString(R.string.native_recovery_confirm)
			addView(guard(submit) { presenter.submit() })
			// The cancel button stays enabled in every stage.
			addView(guard(Button(activity).apply { text = activity.getString(android.R.string.cancel) }) {
				dialog.dismiss()
			})
		}
		val scroll = ScrollView(activity).apply { addView(layout) }
		// This runs after the whole tree is built so every child is covered: no saved state,
		// autofill, content capture or forced dark rendering.
		protect(scroll)
		dialog.setContentView(scroll)
		dialog.setCanceledOnTouchOutside(false)
		// Every dismissal passes through here, including cancel and failures caught in safe.
		dialog.setOnDismissListener {
			close()
			if (!handedOff) {
				onCancel()
				exit(null)
			}
		}
		secure(dialog)
		render(presenter.snapshot())
	}

	private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

	// Swallows touches delivered while another window covers this one, fully or partially.
	private fun obscured(event: MotionEvent): Boolean =
		event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0

	// Returns the ids of the enabled accessibility services; a missing manager gives an empty set.
	private fun services(): Set<String> = activity.getSystemService(AccessibilityManager::class.java)
		?.getEnabledAccessibilityServiceList(-1)
		?.map { it.id }
		?.toSet()
		.orEmpty()

	// An inactive vault, or accessibility services changed since consent, dismisses the screen
	// instead of running the action.
	private fun safe(run: () -> Unit) = try {
		access.requireActive()
		check(approved == services())
		run()
	} catch (_: Exception) {
		dialog.dismiss()
	}

	private fun guard(button: Button, run: () -> Unit): Button = button.apply {
		filterTouchesWhenObscured = true
		// Returning true consumes an obscured touch so no click follows from it.
		setOnTouchListener { _, event -> obscured(event) }
		setOnClickListener { safe(run) }
	}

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
		// FLAG_SECURE keeps the code out of screenshots and recordings, and FLAG_ALT_FOCUSABLE_IM
		// keeps the soft keyboard away from this window, so input comes only from the keypad.
		target.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
		// From Android 12, other apps' overlay windows are hidden while this dialog shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) target.window!!.setHideOverlayWindows(true)
	}

	fun render(state: NativeRecoveryViewState) {
		// Snapshots that arrive after close are ignored.
		if (closed.get()) return
		val display = state.stage == NativeRecoveryStage.DISPLAY
		val entering = state.stage == NativeRecoveryStage.ENTER
		// The code is copied into the view only while it is shown, and cleared after.
		code.text = ""
		// The code is drawn through the presenter only once consent is settled.
		if (display && approved != null) presenter.drawCode { chars -> code.setText(chars, 0, chars.size) }
		status.text = when (state.stage) {
			NativeRecoveryStage.DISPLAY -> activity.getString(R.string.native_recovery_write)
			NativeRecoveryStage.ENTER -> activity.getString(
				if (state.wrongCode) R.string.native_recovery_wrong else R.string.native_recovery_enter, state.count)
			NativeRecoveryStage.CHECKING -> activity.getString(R.string.native_recovery_checking)
			NativeRecoveryStage.FAILED -> activity.getString(R.string.native_recovery_failed)
			else -> ""
		}
		written.visibility = if (display) View.VISIBLE else View.GONE
		written.isEnabled = approved != null && display
		keys.forEach { it.isEnabled = approved != null && entering }
		// Submit needs exactly 32 typed characters.
		submit.isEnabled = approved != null && entering && state.count == 32
		when (state.stage) {
			NativeRecoveryStage.CONFIRMED -> {
				// Set before dismissing so the dismiss listener skips the cancel path; a failed
				// hand-off takes the cancel path instead.
				handedOff = true
				try {
					access.requireActive()
					// When confirm is given, exit is not called here; otherwise exit receives the
					// confirmation held in answer.
					confirm?.invoke() ?: exit(answer.get())
				} catch (_: Exception) {
					handedOff = false
				}
				dialog.dismiss()
			}
			// A failed check hands control to retry while the dialog stays open.
			NativeRecoveryStage.FAILED -> retry()
			NativeRecoveryStage.CLOSED -> dialog.dismiss()
			else -> {}
		}
	}

	fun show() {
		access.requireActive()
		check(!closed.get() && !activity.isFinishing && !activity.isDestroyed)
		// Services are read before showing, so consent covers exactly what was enabled at that
		// moment.
		val observed = services()
		dialog.show()
		dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		// With no services enabled, consent is implicit and the controls become active at once.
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
				// Allow counts only if the service set has not changed while the warning was open.
				check(observed == services())
				approved = observed
				render(presenter.snapshot())
			} catch (_: Exception) {
				dialog.dismiss()
			} }
			.create()
		secure(alert)
		alert.setOnShowListener {
			listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).forEach { which ->
				alert.getButton(which).apply {
					filterTouchesWhenObscured = true
					setOnTouchListener { _, event -> obscured(event) }
				}
			}
		}
		// Leaving the warning without allowing, by cancel or back, also dismisses the recovery
		// screen.
		alert.setOnDismissListener { if (approved == null) dialog.dismiss() }
		alert.show()
		consent = alert
	}

	override fun close() {
		if (!closed.compareAndSet(false, true)) return
		presenter.close()
		// Clearing approved right away makes presses queued before the UI-thread dismissal fail
		// their check in safe.
		approved = null
		access.forget(this)
		// Dialogs are dismissed on the UI thread because close() may run on another thread.
		activity.runOnUiThread {
			code.text = ""
			consent?.dismiss()
			consent = null
			dialog.dismiss()
		}
	}
}
