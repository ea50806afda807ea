/*
 * Captures microphone audio for one session at a time and transcribes it on the device. listen
 * starts the model loading on a single-thread worker and starts a separate recording thread. That
 * thread reads fixed frames and feeds a HearCutter; each clause it cuts is queued on the worker
 * for transcription, and a level sample goes out about every 80 ms. Each partial adds to the
 * session's parts. end, also queued on the worker, clears the session, drops the wake hold,
 * schedules an idle unload and sends an error or the final text unless cancelled. model and idle
 * are only touched from worker tasks.
 */
package app.zenberex.shell

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import org.json.JSONObject

/**
 * The device half of Hear: the microphone is opened here, natively, and the
 * recorded clauses are transcribed on the device. What is sent through [Out]
 * is text only: level samples, a growing partial, the final, or an error.
 */
class PearlHear(private val activity: MainActivity) {

    interface Out {
        fun send(t: String, text: String?, level: Double?, error: String?)
    }

    /**
     * The callback queues unload on the worker instead of running it on the caller's thread.
     */
    private val pack = ShellPack(activity, "hear") { later { unload() } }
    /**
     * One thread runs tasks in submission order, so a session's end follows every transcription it
     * queued and the final holds all parts; delayed tasks such as the idle unload are dropped on
     * shutdown.
     */
    private val worker = ScheduledThreadPoolExecutor(1).apply {
        executeExistingDelayedTasksAfterShutdownPolicy = false
    }

    private var model: HearModel? = null
    private var idle: ScheduledFuture<*>? = null
    @Volatile private var session: Session? = null

    private class Session(
        val id: String,
        val tag: String,
        val answer: Boolean,
        val names: List<String>,
        val out: Out,
    ) {
        /**
         * stopped only ends capture; cancelled also suppresses the flush and every later send.
         */
        val stopped = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val parts = ArrayList<String>()
        /**
         * Set when the model fails to load, a transcription throws or recording throws; later
         * clauses are then skipped.
         */
        var failed = false
    }

    fun ready(): Boolean = pack.ready()

    fun state(): String = pack.state().put("listening", session != null).toString()

    fun get(): Boolean = pack.get()

    fun cancelGet() = pack.cancel()

    fun remove(): Boolean {
        cancel()
        later {
            unload()
            pack.clear()
        }
        return true
    }

    fun listen(id: String, tag: String, answer: Boolean, names: List<String>, out: Out): Boolean {
        if (!ready() || !hears(tag)) return false
        // Cancels any earlier session so its queued transcriptions and end send nothing.
        cancel()
        // Blank names are dropped and at most 40 are kept.
        val s = Session(id, tag, answer, names.filter { it.isNotBlank() }.take(40), out)
        session = s
        activity.wakeHold("hear", true)
        later {
            idle?.cancel(false)
            // Warms the model before any clause arrives; a load failure only marks the session
            // failed.
            load(s)
        }
        // Blocking reads run on their own thread, off the caller and the worker.
        Thread({ ear(s) }, "pearl-hear").start()
        return true
    }

    /** Stops taking in sound; what is already taken in is still heard and sent. */
    fun stop() {
        session?.stopped?.set(true)
    }

    /** Stops at once; nothing more is sent. */
    fun cancel() {
        val s = session ?: return
        s.cancelled.set(true)
        s.stopped.set(true)
    }

    fun release() {
        cancel()
        later {
            idle?.cancel(false)
            unload()
        }
        worker.shutdown()
    }

    /**
     * After release shuts the worker down, execute throws and the task is dropped silently.
     */
    private fun later(task: () -> Unit) {
        try { worker.execute { task() } } catch (_: RejectedExecutionException) {}
    }

    private fun load(now: Session): HearModel? {
        model?.let { return it }
        return try {
            // For example, 8 cores gives 4 threads and 1 core gives 2.
            val cores = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
            val words = HearWords.read(JSONObject(pack.file(PearlHear.WORDS).readText()))
            val m = HearModel(pack.file(PearlHear.ENCODER), pack.file(PearlHear.DECODER), words, cores)
            model = m
            m
        } catch (t: Throwable) {
            now.failed = true
            null
        }
    }

    private fun unload() {
        model?.close()
        model = null
    }

    private fun ear(now: Session) {
        val record = try {
            val min = AudioRecord.getMinBufferSize(
                PearlHear.RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
            )
            // Float PCM uses 4 bytes per sample, so 32000 bytes is 8000 samples, half a second at
            // 16 kHz.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                PearlHear.RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                maxOf(min, 32000),
            )
        } catch (e: Exception) {
            null
        }
        // A recorder that fails to open ends the session with the "audio" error.
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            end(now, "audio")
            return
        }
        try {
            record.startRecording()
            listenLoop(now, record)
        } catch (e: Exception) {
            now.failed = true
        } finally {
            try { record.stop() } catch (e: Exception) { /* nothing held */ }
            record.release()
        }
        // Runs after the recorder is released, whether the loop returned or threw.
        end(now, null)
    }

    private fun listenLoop(now: Session, record: AudioRecord) {
        val frame = FloatArray(PearlHear.FRAME)
        val cutter = HearCutter(now.answer)
        var lastMeter = 0L
        while (!now.stopped.get() && !cutter.done) {
            var filled = 0
            // A blocking read can return fewer samples, so this fills the whole 480-sample frame
            // (30 ms); a non-positive count leaves the loop without flushing.
            while (filled < frame.size) {
                val got = record.read(frame, filled, frame.size - filled, AudioRecord.READ_BLOCKING)
                if (got <= 0) return
                filled += got
            }
            val cut = cutter.feed(frame)
            if (cut != null) transcribe(now, cut)

            val now0 = SystemClock.elapsedRealtime()
            if (now0 - lastMeter >= 80) {
                lastMeter = now0
                val db = log10(Math.max(cutter.level, 0.0001f))
                // The level floor gives log10 of -4. Level 0.01 gives (-2 + 2.5) / 1.7 ≈ 0.29;
                // about 0.0032 or less maps to 0, and about 0.158 or more maps to 1.
                val level = ((db + 2.5f) / 1.7f).coerceIn(0f, 1f)
                now.out.send("level", null, level.toDouble(), null)
            }
        }
        // Leftover audio is transcribed on stop, but not on cancel.
        if (!now.cancelled.get()) {
            cutter.flush()?.let { transcribe(now, it) }
        }
    }

    private fun transcribe(now: Session, audio: FloatArray) {
        later {
            if (now.cancelled.get() || now.failed) return@later
            val heard = load(now) ?: return@later
            val said = try {
                heard.transcribe(audio, now.tag, now.names)
            } catch (t: Throwable) {
                now.failed = true
                return@later
            }
            // Silent results add nothing, and each partial carries the whole text joined so far.
            if (said.silent || now.cancelled.get()) return@later
            now.parts.add(said.text)
            now.out.send("partial", joined(now), null, null)
        }
    }

    private fun joined(now: Session): String {
        // "zh-TW" becomes "zh", so its parts are joined without spaces.
        val none = now.tag.substringBefore('-').lowercase() in setOf("zh", "ja", "yue")
        return now.parts.joinToString(if (none) "" else " ")
    }

    private fun end(now: Session, error: String?) {
        later {
            // A newer session started by listen is left in place.
            if (session == now) session = null
            if (session == null) activity.wakeHold("hear", false)
            idle?.cancel(false)
            idle = try {
                // Replaces any earlier idle timer; after 90 seconds the model is unloaded only if
                // no session is active.
                worker.schedule({ if (session == null) unload() }, PearlHear.IDLE_S, TimeUnit.SECONDS)
            } catch (e: RejectedExecutionException) {
                null
            }
            if (now.cancelled.get()) return@later
            when {
                error != null -> now.out.send("error", null, null, error)
                // A failure with some parts heard still sends those parts as the final.
                now.failed && now.parts.isEmpty() -> now.out.send("error", null, null, "hear-failed")
                else -> now.out.send("final", joined(now), null, null)
            }
        }
    }

    companion object {
        const val ENCODER = "hear/encoder.onnx"
        const val DECODER = "hear/decoder.onnx"
        const val WORDS = "hear/words.json"

        private const val RATE = 16_000
        private const val FRAME = 480
        private const val IDLE_S = 90L

        /** Languages that are not offered for hearing. */
        private val WEAK = setOf("bn", "mr", "te")

        /**
         * The region after '-' or '_' is ignored, so "te_IN" is not heard.
         */
        fun hears(tag: String): Boolean =
            WEAK.none { tag.substringBefore('-').substringBefore('_').lowercase() == it }
    }
}
