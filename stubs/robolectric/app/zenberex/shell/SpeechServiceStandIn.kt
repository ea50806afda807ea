// Stand-in for the phone's speech recognition service behind SpeechRecognizer, which Robolectric lacks.
package app.zenberex.shell

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizerImpl

/**
 * [install] lists a recognition service with the package manager, so SpeechRecognizer finds one.
 * Each listening hears what a run last [speak]s: with partial results asked for, a partial result
 * per word heard so far, then the final result; with nothing spoken, ERROR_NO_MATCH.
 */
@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
class SpeechServiceStandIn : ShadowSpeechRecognizerImpl() {
    @Implementation
    override fun startListening(recognizerIntent: Intent) {
        super.startListening(recognizerIntent)
        val words = spoken.split(" ").filter { it.isNotBlank() }
        spoken = ""
        val partial = recognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        // The connection posted above hands the service the listener first; it hears after that.
        val main = Handler(Looper.getMainLooper())
        main.post { main.post { hear(words, partial) } }
    }

    private fun hear(words: List<String>, partial: Boolean) {
        triggerOnReadyForSpeech(Bundle())
        if (words.isEmpty()) { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); return }
        if (partial) for (n in 1 until words.size) triggerOnPartialResults(results(words.take(n)))
        triggerOnEndOfSpeech()
        triggerOnResults(results(words))
    }

    private fun results(words: List<String>) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words.joinToString(" ")))
    }

    companion object {
        @Volatile private var spoken = ""

        /** What the user says to the next listening. */
        fun speak(text: String) { spoken = text }

        fun install() {
            spoken = ""
            val service = ComponentName("app.zenberex.standin.speech", "app.zenberex.standin.speech.Recognition")
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.addServiceIfNotPresent(service)
            pm.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }
}
