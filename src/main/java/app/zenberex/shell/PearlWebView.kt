/*
 * A WebView subclass that turns confidentiality and input-guard flags into a NativeViewGuard from
 * NativePlatformPolicy and applies it to the view. shield and guard update the flags and call
 * apply, which returns early when the computed guard equals the last one applied. Otherwise apply
 * sets accessibility and content sensitivity on the API levels that support them and restarts
 * input when the private-keyboard setting changes. The guard's dropObscured, exposed as shielded,
 * decides whether touches that arrive while another window covers this one are discarded and
 * reported to the page.
 */
package app.zenberex.shell

import android.os.Build
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import app.zenberex.shell.security.NativePlatformPolicy
import app.zenberex.shell.security.NativeViewGuard

internal class PearlWebView(private val activity: MainActivity) : WebView(activity) {

    /**
     * Written by apply and read during touch filtering.
     */
    @Volatile var shielded = false
        private set

    private var confidential = false
    private var secret = false
    private var typing = false
    private var strict = false
    /**
     * Null until the first apply, so the first guard applies both sensitivity settings.
     */
    private var applied: NativeViewGuard? = null

    fun shield(on: Boolean) {
        if (confidential == on) return
        confidential = on
        apply()
    }

    fun guard(secret: Boolean, typing: Boolean, strict: Boolean) {
        this.secret = secret
        this.typing = typing
        this.strict = strict
        apply()
    }

    private fun apply() {
        val next = NativePlatformPolicy.guard(
            Build.VERSION.SDK_INT,
            confidential,
            secret,
            typing,
            strict,
        )
        val before = applied
        if (next == before) return
        applied = next
        shielded = next.dropObscured
        privateKeyboard = next.privateKeyboard
        // The nested unbraced ifs mean the call runs only when the API level allows it and the
        // value differs from the previous guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        if (before == null || next.accessibilitySensitive != before.accessibilitySensitive)
            setAccessibilityDataSensitive(
                if (next.accessibilitySensitive) View.ACCESSIBILITY_DATA_SENSITIVE_YES
                else View.ACCESSIBILITY_DATA_SENSITIVE_AUTO,
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        if (before == null || next.contentSensitive != before.contentSensitive)
            setContentSensitivity(
                if (next.contentSensitive) View.CONTENT_SENSITIVITY_SENSITIVE
                else View.CONTENT_SENSITIVITY_AUTO,
            )
        // Restarting input makes the keyboard build a new connection, so onCreateInputConnection
        // adds or drops the hints; a first guard with the private keyboard off needs no restart.
        if (next.privateKeyboard != (before?.privateKeyboard ?: false))
            context.getSystemService(InputMethodManager::class.java)?.restartInput(this)
    }

    // Read when an input connection is created; apply() restarts input when it changes.
    @Volatile private var privateKeyboard = false

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // A hint to cooperative keyboards to skip personalized learning and
        // suggestions, not isolation.
        if (privateKeyboard) {
            outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            outAttrs.inputType = outAttrs.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        return connection
    }

    override fun onFilterTouchEventForSecurity(event: MotionEvent): Boolean {
        // Events go through the default filter unless shielding is on and the event is flagged as
        // obscured.
        if (!shielded || !covered(event)) return super.onFilterTouchEventForSecurity(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Tell the page that a touch was dropped because the window was obscured.
            activity.dispatchShellEvent("pearl:obscured", "{}")
        }
        // Returning false drops the whole gesture, but the page is notified only once, on its down
        // event.
        return false
    }

    private fun covered(event: MotionEvent): Boolean {
        // The partially obscured flag is only added from API 29 (Q); before that only full
        // obscuring counts.
        val mask = MotionEvent.FLAG_WINDOW_IS_OBSCURED or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED else 0)
        return (event.flags and mask) != 0
    }
}
