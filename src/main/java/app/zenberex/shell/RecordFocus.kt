package app.zenberex.shell

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

// Voice-record-time guard: hold a transient exclusive audio focus while the recorder
// is live so that when a rival takes focus the page is told "loss" through
// pearl:recordfocus.
//
// No-op while CallAudio reports a call, so it can't interfere with a live call.
object RecordFocus {
    private val main = Handler(Looper.getMainLooper())
    private var request: AudioFocusRequest? = null
    private var legacyHeld = false
    private var host: MainActivity? = null

    // A rival took focus: tell the page.
    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) {
            // A duckable loss is not reported. The argument is passed as a quoted JS string.
            host?.dispatchShellEvent("pearl:recordfocus", "'loss'")
        }
    }

    @Synchronized
    fun hold(ctx: Context, on: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (!on) {
            drop(am)
            return
        }
        // A call owns the mic, and a held request must not be re-asked.
        if (CallAudio.inCall || request != null || legacyHeld) return
        // If ctx is not a MainActivity, focus is still held but no loss event is sent.
        host = ctx as? MainActivity
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setOnAudioFocusChangeListener(listener, main)
                    .build()
                // A denied request is still stored, so drop() abandons it and the next hold is
                // refused until then.
                am.requestAudioFocus(req)
                request = req
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                legacyHeld = true
            }
        } catch (_: Exception) {
            // Focus is best-effort; release whatever may have been held.
            drop(am)
        }
    }

    private fun drop(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                request?.let { am.abandonAudioFocusRequest(it) }
            } else if (legacyHeld) {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(listener)
            }
        } catch (_: Exception) {}
        // State is reset even if abandoning threw, so a later hold can request focus again.
        request = null
        legacyHeld = false
        host = null
    }
}
