package app.zenberex.shell

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants

/**
 * The native half of the haptics module. The page tells us what a tap must
 * feel like — "press", "commit", "tick", "warn" — never which motor to drive;
 * the platform answers with a haptic feedback constant where one fits.
 */
object Haptic {
    /** The constant each tier plays, or null when it wants the waveform. */
    fun constant(tier: String): Int? = when (tier) {
        "press" -> HapticFeedbackConstants.LONG_PRESS
        "commit" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
        "warn" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        "tick" -> if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK
        else -> null
    }

    /** Play [tier]. [fallback] is the waveform used when no constant plays.
     *  Returns false only when the fallback was needed and could not play. */
    fun play(activity: Activity, tier: String, fallback: LongArray): Boolean {
        // Vibration switched off counts as handled.
        if (!MessageService.vibration(activity)) return true
        // Tiers other than the four named ones have no constant and go straight to the waveform.
        val constant = constant(tier)
        // With a constant, the decor view plays it on the UI thread and the
        // waveform is the fallback when there is no decor view or it refuses.
        val got = constant != null && activity.runOnUiThread {
            val decor = activity.window?.decorView
            if (decor == null || !decor.performHapticFeedback(constant)) {
                if (fallback.isNotEmpty()) PairTouch.vibrate(activity, fallback)
            }
        }.let { true }
        // With no constant, an empty fallback returns false.
        return got || (fallback.isNotEmpty() && PairTouch.vibrate(activity, fallback))
    }
}
