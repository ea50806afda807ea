package app.zenberex.shell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * The platform's speech recognition for the page. What it hears comes back as `pearl:dictation`
 * events: {t: "partial"|"final", text}, {t: "end"} or {t: "error", error}. Without the microphone
 * it asks for it first and starts once the answer comes (answered).
 */
class Speech(private val activity: MainActivity) {
    /** Only touched on the UI thread. */
    private var recognizer: SpeechRecognizer? = null
    /** The language tag of a start that waits on the microphone prompt. */
    private var waiting: String? = null

    /** Starts hearing in [tag] (a BCP 47 tag; blank for the device's own). */
    fun start(tag: String) {
        activity.runOnUiThread {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                listen(tag)
            } else if (activity.permissionBlocked("microphone")) {
                // Only Settings can grant it now.
                emit(JSONObject().put("t", "error").put("error", "refused"))
            } else {
                waiting = tag
                activity.requestNamedPermission("microphone")
            }
        }
    }

    /** The answer to the microphone prompt. */
    fun answered(granted: Boolean) {
        val tag = waiting ?: return
        waiting = null
        if (granted) listen(tag) else emit(JSONObject().put("t", "error").put("error", "refused"))
    }

    /** Stops hearing; what was heard so far still comes as a final result. */
    fun stop() {
        activity.runOnUiThread {
            waiting = null
            recognizer?.stopListening()
        }
    }

    fun release() {
        waiting = null
        recognizer?.destroy()
        recognizer = null
    }

    private fun listen(tag: String) {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            emit(JSONObject().put("t", "error").put("error", "unavailable"))
            return
        }
        // One recognizer at a time: a new start ends the one before it.
        recognizer?.destroy()
        val heard = SpeechRecognizer.createSpeechRecognizer(activity)
        recognizer = heard
        heard.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onPartialResults(partialResults: Bundle?) {
                best(partialResults)?.let { emit(JSONObject().put("t", "partial").put("text", it)) }
            }

            override fun onResults(results: Bundle?) {
                emit(JSONObject().put("t", "final").put("text", best(results) ?: ""))
                emit(JSONObject().put("t", "end"))
                done(heard)
            }

            override fun onError(error: Int) {
                emit(JSONObject().put("t", "error").put("error", reason(error)))
                done(heard)
            }
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (tag.isNotBlank()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
        heard.startListening(intent)
    }

    private fun done(heard: SpeechRecognizer) {
        if (recognizer !== heard) return
        heard.destroy()
        recognizer = null
    }

    private fun best(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    private fun reason(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "nothing"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "refused"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        else -> "failed"
    }

    private fun emit(detail: JSONObject) = activity.dispatchShellEvent("pearl:dictation", detail.toString())
}
