package app.zenberex.shell

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.sqrt
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Wake-word listening and phrase enrolment on the device. The models are
 * downloaded on request, checked against the manifest's SHA-256 and kept in
 * no-backup storage.
 */
class PearlWake(private val activity: MainActivity) {

    /** One enrolled recording and the marks taken from it. */
    private class Take(val said: FloatArray, val marks: Array<FloatArray>)

    private val folder = File(activity.noBackupFilesDir, "wake").also { File(it, "wake").mkdirs() }
    private val keptFile = File(folder, "kept.json")
    private val printFile = File(folder, "owner.bin")
    private val phraseFile = File(folder, "phrases.bin")
    private val lock = Any()
    private var kept: JSONObject = read()

    private val fetchThread = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private class Getting {
        val cancelled = AtomicBoolean(false)
        @Volatile var call: Call? = null
        @Volatile var total = 0L
        @Volatile var finished = 0L
        @Volatile var current = 0L
        @Volatile var lastReport = 0L
    }

    @Volatile private var getting: Getting? = null

    private fun read(): JSONObject = try {
        JSONObject(keptFile.readText())
    } catch (e: Exception) {
        JSONObject().put("files", JSONObject())
    }

    private fun save(): Boolean = synchronized(lock) {
        val temp = File(folder, "kept.json.tmp")
        temp.writeText(kept.toString())
        // Writing a temp file and renaming it means readers never see a half-written kept.json.
        temp.renameTo(keptFile)
    }

    private fun files(): JSONObject = synchronized(lock) {
        kept.optJSONObject("files") ?: JSONObject().also { kept.put("files", it) }
    }

    /**
     * A file counts only if it is both recorded in kept and present on disk.
     */
    private fun has(path: String) = files().has(path) && File(folder, path).isFile

    private fun emit(detail: JSONObject) = activity.dispatchShellEvent("pearl:wake", detail.toString())

    private fun event(t: String) = JSONObject().put("t", t)

    /** Only a file of exactly 192 floats counts as an enrolled voice. */
    private fun ownerPrint(): FloatArray? {
        // 768 bytes is 192 little-endian floats.
        if (!printFile.isFile || printFile.length() != 768L) return null
        val floats = ByteBuffer.wrap(printFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }

    fun state(): String = JSONObject()
        .put("model", has(EMBED) && has(DETECT))
        .put("ownerModel", has(FBANK) && has(OWNER))
        .put("enrolled", ownerPrint() != null)
        .put("taught", Phrases.read(phraseFile) != null)
        .put("listening", synchronized(holds) { run?.mode == Mode.LISTEN })
        .apply {
            getting?.let { getting ->
                put(
                    "getting",
                    JSONObject()
                        .put("done", getting.finished + getting.current)
                        .put("total", getting.total),
                )
            }
        }
        .toString()

    /**
     * Fetches the wake models, and the owner models when asked for. Each file is
     * recorded as soon as it is verified; one that fails its checksum is discarded.
     */
    fun get(json: String): Boolean {
        // While a fetch runs, further calls return true at once, and their owner flag is not
        // applied.
        if (getting != null) return true
        val owner = try {
            JSONObject(json).optBoolean("owner")
        } catch (e: Exception) {
            false
        }

        val job = Getting()
        // The job is published before it is queued, so state() shows it at once. If the executor
        // refuses it, the job is cleared.
        getting = job

        try {
            fetchThread.execute { fetchAll(owner, job) }
        } catch (e: RejectedExecutionException) {
            getting = null
        }
        return true
    }

    fun cancel() {
        val job = getting ?: return
        job.cancelled.set(true)
        job.call?.cancel()
    }

    /** Forgets what was taught; unless only the owner is asked for, also drops the downloaded models. */
    fun remove(json: String): Boolean {
        val everything = try {
            // Anything other than "owner", including unparsable input, removes everything.
            JSONObject(json).optString("what") != "owner"
        } catch (e: Exception) {
            true
        }

        printFile.delete()
        phraseFile.delete()
        if (everything) cancel()

        val syncThread: Thread?
        synchronized(holds) {
            syncThread = thread
            if (everything) wanted = null
            ownerOn = false
            halt()
        }
        // Give the engine a moment to stop before its models are freed.
        syncThread?.join(1000)

        synchronized(holds) {
            if (everything) {
                synchronized(lock) { kept = JSONObject().put("files", JSONObject()) }
                closeModels()
                File(folder, "wake").deleteRecursively()
                File(folder, "wake").mkdirs()
            } else {
                synchronized(lock) {
                    files().remove(FBANK)
                    files().remove(OWNER)
                }
                fbank?.close(); printer?.close()
                fbank = null; printer = null
                File(folder, FBANK).delete()
                File(folder, OWNER).delete()
                // The owner models are gone and ownerOn is false, so the wanted mode restarts
                // without an owner check.
                wanted?.let { begin(it) }
            }
        }
        save()
        return true
    }

    private fun url(path: String) = "https://downloads.example".trimEnd('/') + path

    private fun report(job: Getting, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // Reports come at most every 200 ms unless forced.
        if (!force && now - job.lastReport < 200) return
        job.lastReport = now
        val total = job.total
        // done is capped at total, because bytes in the current file can push it beyond the
        // manifest sizes.
        emit(event("progress").put("done", minOf(job.finished + job.current, total)).put("total", total))
    }

    private fun fetchAll(owner: Boolean, job: Getting) {
        try {
            // The manifest is always asked for past any cache.
            val call = client.newCall(
                Request.Builder().url(url("/voice/manifest.json")).header("Cache-Control", "no-cache").build(),
            )
            job.call = call
            val manifest = call.execute().use { response ->
                if (response.code != 200) throw Failure("network")
                JSONObject(response.body!!.string())
            }.optJSONObject("wake") ?: throw Failure("network")

            // Every path and hash is checked before anything is written. Paths must start with
            // "wake/", and segments cannot be "." or "..", so targets stay inside folder.
            val needed = manifest.list("files") + if (owner) manifest.list("owner") else emptyList()
            for (file in needed) {
                if (!file.getString("path").startsWith("wake/") ||
                    !SAFE_PATH.matches(file.getString("path")) ||
                    !SHA.matches(file.getString("sha256"))
                ) {
                    throw Failure("damaged")
                }
            }

            synchronized(lock) {
                // The thresholds take effect at the next begin. A run already going keeps the
                // values it started with.
                kept.put("threshold", manifest.optDouble("threshold", 0.5))
                kept.put("ownerThreshold", manifest.optDouble("ownerThreshold", 0.35))
            }

            // Files already present with the right checksum are skipped and count as finished.
            val work = needed.filter {
                // A file is fetched again when its recorded hash differs from the manifest or the
                // file is gone.
                files().optString(it.getString("path")) != it.getString("sha256") || !has(it.getString("path"))
            }
            job.total = needed.sumOf { it.getLong("bytes") }
            // Skipped files count as finished. Example: files of 10, 20 and 30 MB with the first
            // one present give total 60 and finished 10.
            job.finished = job.total - work.sumOf { it.getLong("bytes") }
            report(job, force = true)

            // Room is needed for the remaining downloads plus 64 MiB.
            if (folder.usableSpace < work.sumOf { it.getLong("bytes") } + SPARE) throw Failure("space")
            for (file in work) {
                fetch(file, job)
                synchronized(lock) { files().put(file.getString("path"), file.getString("sha256")) }
                save() // a finished file survives everything after it
                job.finished += file.getLong("bytes")
                job.current = 0
                report(job, force = true)
            }
            save()
            // With no run going and no engine still running, the sessions are closed so the next
            // run loads the files just written.
            synchronized(holds) { if (run == null && ears == 0) closeModels() }

            getting = null
            emit(event("ready"))
        } catch (c: Cancelled) {
            getting = null
            emit(event("cancelled"))
        } catch (failure: Failure) {
            getting = null
            emit(event("error").put("error", failure.code))
        } catch (e: Exception) {
            getting = null
            // An I/O error caused by cancel() aborting the call is reported as cancelled.
            emit(event(if (job.cancelled.get()) "cancelled" else "error").put("error", "network"))
        }
    }

    private fun JSONObject.list(key: String) =
        optJSONArray(key)?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        } ?: emptyList()

    private fun fetch(file: JSONObject, job: Getting) {
        val path = file.getString("path")
        val target = File(folder, path)
        target.parentFile?.mkdirs()

        val part = File(target.path + ".part")
        // Four attempts, with 1.5, 3 and 4.5 s between them. After an I/O error the part file is
        // kept, so the next attempt resumes it.
        repeat(4) { attempt ->
            if (job.cancelled.get()) {
                part.delete()
                throw Cancelled()
            }
            try {
                val digest = fetchPart(url("/voice/$path"), part, job)
                if (digest != file.getString("sha256")) {
                    part.delete() // a damaged start must not be continued
                    throw Failure("damaged")
                }
                target.delete()
                if (!part.renameTo(target)) throw Failure("space")
                return
            } catch (failure: Failure) {
                if (failure.code == "space" || attempt >= 3) {
                    part.delete()
                    throw failure
                }
            } catch (e: IOException) {
                if (job.cancelled.get()) {
                    part.delete()
                    throw Cancelled()
                }
                if (attempt >= 3) throw Failure("network")
            }
            Thread.sleep(1500L * (attempt + 1))
        }
        part.delete()
        throw Cancelled()
    }

    /** One range attempt, resuming after what the part file holds. Returns the hash of the whole part file. */
    private fun fetchPart(address: String, part: File, job: Getting): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var resume = 0L
        // The bytes already held are hashed again, so the returned digest covers the whole file.
        if (part.isFile) {
            part.inputStream().use { reading ->
                while (true) {
                    val read = reading.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    resume += read
                }
            }
        }
        job.current = resume
        report(job)

        val request = Request.Builder().url(address)
            .apply { if (resume > 0) header("Range", "bytes=$resume-") }
            .build()
        val call = client.newCall(request)
        job.call = call
        // The flag is checked after the call is published. A cancel() in between either sees this
        // call or is seen here.
        if (job.cancelled.get()) throw Cancelled()

        call.execute().use { response ->
            if (response.code == 416 && resume > 0) return digest.digest().hex()
            if (response.code != 200 && response.code != 206) throw Failure("network")
            // A server that ignored Range sends the whole file, which is written from the start.
            val continued = response.code == 206
            // A full 200 reply truncates the part file (append is off) and restarts the hash.
            if (!continued) {
                digest.reset()
                resume = 0
            }

            FileOutputStream(part, continued).use { writing ->
                val body = response.body!!.byteStream()
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    try {
                        writing.write(buffer, 0, read)
                    } catch (e: IOException) {
                        // Only write errors count as lack of space. Read errors leave as
                        // IOException and are retried.
                        throw Failure("space")
                    }
                    digest.update(buffer, 0, read)
                    resume += read
                    job.current = resume
                    report(job)
                }
            }
        }
        return digest.digest().hex()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /** What the ear is running for. */
    private enum class Mode { LISTEN, ENROLL }

    /**
     * Reasons the ear is held off ([holds]), whether it was released for good
     * ([released]), and the mode the caller wants ([wanted]), which survives
     * hold/release cycles.
     */
    private val holds = HashSet<String>()
    private var released = false
    private var wanted: Mode? = null

    /** Turns listening for the wake word on or off; "owner" also asks for the enrolled voice. */
    fun listen(json: String): Boolean {
        val params = try { JSONObject(json) } catch (e: Exception) { return false }
        synchronized(holds) {
            if (!params.optBoolean("on")) {
                if (wanted == Mode.LISTEN) { wanted = null; halt() }
                return true
            }
            if (!has(EMBED) || !has(DETECT)) return false
            // ownerOn is set before want, so the run built in begin picks it up.
            ownerOn = params.optBoolean("owner")
        }
        return want(Mode.LISTEN)
    }

    /** Starts or stops teaching the wake phrase. */
    fun enroll(json: String): Boolean {
        val stopping = try { JSONObject(json).optString("t") == "stop" } catch (e: Exception) { false }
        synchronized(holds) {
            if (stopping) {
                if (wanted == Mode.ENROLL) { wanted = null; halt() }
                return true
            }
            if (!has(EMBED) || !has(DETECT)) return false
        }
        return want(Mode.ENROLL)
    }

    private fun want(mode: Mode): Boolean {
        // Without the microphone permission, a "denied" event is sent and no run starts.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            emit(event("denied"))
            return true
        }
        synchronized(holds) { wanted = mode; begin(mode) }
        return true
    }

    /** Hold the ear for a reason; the ear hears nothing while one is held. */
    fun hold(reason: String) = synchronized(holds) { holds.add(reason); halt() }

    /** Lets go of a hold; the wanted mode starts again once no hold is left. */
    fun release(reason: String) = synchronized(holds) {
        if (holds.remove(reason)) wanted?.let { begin(it) }
    }

    /** One run of the ear, with the settings it was started with. */
    private class Run(
        val mode: Mode,
        val owner: FloatArray?,
        val phrases: Phrases?,
        val threshold: Float,
        val ownerThreshold: Float,
    ) {
        val stopped = AtomicBoolean(false)
    }

    @Volatile private var run: Run? = null
    private var thread: Thread? = null
    private var embedder: OrtSession? = null
    private var detector: OrtSession? = null
    private var fbank: OrtSession? = null
    private var printer: OrtSession? = null
    private var ownerOn = false
    private var ears = 0

    private fun halt() {
        // halt only raises the flag and forgets the run. The thread notices at its next read,
        // which blocks for at most one 80 ms chunk.
        val current = run ?: return
        current.stopped.set(true)
        run = null
        thread = null
        emit(event("listening").put("on", false))
    }

    private fun begin(mode: Mode) {
        halt()
        // While held or released no run starts. wanted is left in place so release(reason) can
        // start it again.
        if (released || holds.isNotEmpty()) return

        val threshold: Float
        val ownerThreshold: Float
        synchronized(lock) {
            threshold = kept.optDouble("threshold", 0.5).toFloat()
            ownerThreshold = kept.optDouble("ownerThreshold", 0.35).toFloat()
        }

        val listening = mode == Mode.LISTEN
        val current = Run(
            mode = mode,
            owner = if (listening && ownerOn) ownerPrint() else null,
            phrases = if (listening) Phrases.read(phraseFile) else null,
            threshold = threshold,
            ownerThreshold = ownerThreshold,
        )
        // Re-checked after the build: a release during it must not leak an engine.
        synchronized(holds) { if (released) return; ears++ }
        run = current

        val worker = Thread({
            try {
                ear(current)
            } finally {
                synchronized(holds) { ears--; if (ears == 0 && released) closeModels() }
            }
        }, "pearl-wake")
        worker.priority = 9
        worker.start()
        thread = worker

        emit(event("listening").put("on", true).put("mode", if (mode == Mode.ENROLL) "enroll" else "listen"))
    }

    /** True release: onnxruntime sessions own native memory. */
    private fun closeModels() {
        embedder?.close(); detector?.close(); fbank?.close(); printer?.close()
        embedder = null; detector = null; fbank = null; printer = null
    }

    private fun session(path: String, threads: Int): OrtSession =
        OrtEnvironment.getEnvironment().createSession(
            File(folder, path).path,
            OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(threads)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            },
        )

    private fun infer(session: OrtSession, input: String, audio: FloatArray, shape: LongArray, output: String): FloatArray {
        OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(audio), shape).use { tensor ->
            session.run(mapOf(input to tensor), setOf(output)).use { result ->
                val floats = (result[output].get() as OnnxTensor).floatBuffer
                return FloatArray(floats.remaining()).also { floats.get(it) }
            }
        }
    }

    /** The speaker embedding of [audio], as a unit vector. */
    private fun voiceprint(audio: FloatArray): FloatArray {
        // Sessions are created under holds so that closeModels, which also runs under holds,
        // cannot interleave with their creation.
        val (front, back) = synchronized(holds) {
            val front = fbank ?: session(FBANK, 2).also { fbank = it }
            val back = printer ?: session(OWNER, 2).also { printer = it }
            front to back
        }
        val feats = infer(front, "audio", audio, longArrayOf(1, audio.size.toLong()), "feats")
        // The fbank output is flat, with 80 values per frame. Example: 8000 feats become shape [1,
        // 100, 80].
        return unit(infer(back, "x", feats, longArrayOf(1, (feats.size / 80).toLong(), 80), "embedding"))
    }

    private fun ear(run: Run) {
        val audio = try {
            // The buffer is at least 64000 bytes, which is 16000 float samples or 1 s.
            val bufferBytes = maxOf(AudioRecord.getMinBufferSize(RATE, CHANNEL, ENCODING), 64000)
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, CHANNEL, ENCODING, bufferBytes,
            )
        } catch (e: Exception) {
            null
        }

        if (audio == null || audio.state != AudioRecord.STATE_INITIALIZED) {
            audio?.release()
            fail(run, "audio")
            return
        }

        try {
            val (embed, detect) = synchronized(holds) {
                val embed = embedder ?: session(EMBED, 1).also { embedder = it }
                val detect = detector ?: session(DETECT, 1).also { detector = it }
                embed to detect
            }

            audio.startRecording()

            val ring = FloatArray(RING)
            val chunk = FloatArray(STEP)
            val embeddings = ArrayDeque<FloatArray>()
            val marks = ArrayList<FloatArray>()
            val phrases = run.phrases
            // The window is at least FRAMES marks and at least longest + SLACK. That way distance
            // always has the full span it slices.
            val longWindow = maxOf(FRAMES, (phrases?.longest ?: 0) + Phrases.SLACK)
            var accepted = 0L
            var silence = 0L
            var filled = 0
            val enroll = Enrolment(run)

            // After a match, the next 2 s cannot fire again.
            val linger = 2 * RATE

            while (!run.stopped.get()) {
                // A read may return less than asked; a frame is complete only at STEP samples.
                var got = 0
                while (got < STEP && !run.stopped.get()) {
                    val n = audio.read(chunk, got, STEP - got, AudioRecord.READ_BLOCKING)
                    if (n < 0) throw Failure("audio")
                    got += n
                }
                if (run.stopped.get()) break

                // The ring shifts left by STEP so that the newest samples always occupy its last
                // STEP slots.
                System.arraycopy(ring, STEP, ring, 0, RING - STEP)
                System.arraycopy(chunk, 0, ring, RING - STEP, STEP)
                filled = min(RING, filled + STEP)
                accepted += STEP
                if (run.mode == Mode.ENROLL) enroll.take(chunk, ring)

                // WINDOW is 12400 samples (775 ms). The tenth chunk (12800 samples) brings the
                // first embedding, and one follows every 80 ms after that.
                if (filled < WINDOW) continue

                val embedding = infer(
                    embed, "audio", ring.copyOfRange(RING - WINDOW, RING), longArrayOf(1, WINDOW.toLong()), "embedding",
                )

                if (run.mode == Mode.ENROLL) {
                    // While enrolling, embeddings only feed the enrolment; nothing is detected.
                    enroll.embedded(embedding)
                    continue
                }

                embeddings.addLast(embedding)
                if (embeddings.size > FRAMES) embeddings.removeFirst()

                if (phrases != null) {
                    // Phrase matching runs on unit vectors over the last
                    // `longWindow` frames only: enough for the longest taught
                    // take plus slack.
                    marks.add(unit(embedding))
                    if (marks.size > longWindow) marks.removeAt(0)
                }

                // Scoring waits until either the detector has its 16 embeddings or the marks cover
                // the longest taught take. Before that, neither path can decide.
                if (embeddings.size < FRAMES && marks.size < (phrases?.longest ?: Int.MAX_VALUE)) continue

                // With fewer than FRAMES embeddings the score is 0, so only a phrase match can
                // fire this early.
                val score = if (embeddings.size < FRAMES) 0f else {
                    val input = FloatArray(FRAMES * Phrases.DIM)
                    embeddings.forEachIndexed { at, frame ->
                        System.arraycopy(frame, 0, input, at * Phrases.DIM, Phrases.DIM)
                    }
                    infer(detect, "window", input, longArrayOf(1, FRAMES.toLong(), Phrases.DIM.toLong()), "score")
                        .firstOrNull() ?: 0f
                }

                val said = score >= run.threshold || (phrases != null && phrases.distance(marks) <= phrases.limit)
                if (!said) continue
                // silence and accepted count samples, not time. After a match, nothing fires again
                // until another linger of 32000 samples has been read.
                if (accepted < silence) continue
                // The hold-off is set before the owner check, so a voice that fails it also starts
                // the 2 s quiet.
                silence = accepted + linger

                // If a voice was enrolled, the last 1.6 s must also sound like it.
                val owner = run.owner
                if (owner != null) {
                    // PHRASE is the last 25600 samples of the ring. Until the ring has filled that
                    // far, its front holds zeros.
                    val heard = voiceprint(ring.copyOfRange(RING - PHRASE, RING))
                    if (cosine(heard, owner) < run.ownerThreshold) continue
                }

                heard(run)
                break
            }
        } catch (failure: Throwable) {
            // Any failure, including ones in inference, ends the run with "engine".
            fail(run, "engine")
        } finally {
            // stop throws IllegalStateException if recording never started.
            try { audio.stop() } catch (e: IllegalStateException) {}
            audio.release()
        }
    }

    private fun heard(run: Run) {
        synchronized(holds) {
            // Only the current run may end itself. A stale run that was already replaced does
            // nothing.
            if (this.run !== run) return
            wanted = null
            halt()
        }
        emit(event("heard"))
    }

    private fun fail(run: Run, code: String) {
        synchronized(holds) {
            if (this.run !== run) return
            wanted = null
            halt()
        }
        emit(event("error").put("error", code))
    }

    /**
     * Records the wake phrase several times through the same ear that will
     * listen for it later, and keeps the marks and, when the owner models are
     * there, a voiceprint.
     */
    private inner class Enrolment(private val run: Run) {
        private var dropped = 0
        private var lastLevel = 0L
        private var talking = false
        private var hush = 0
        private var floor = 0.003f
        private val talk = ArrayList<FloatArray>()
        private val marks = ArrayList<FloatArray>()
        private val takes = ArrayList<Take>()

        fun embedded(embedding: FloatArray) {
            if (talking) marks.add(unit(embedding))
        }

        fun take(chunk: FloatArray, ring: FloatArray) {
            var energy = 0f
            for (sample in chunk) energy += sample * sample
            val level = sqrt(energy / chunk.size)

            // The level is reported at most every 80 ms.
            val now = SystemClock.elapsedRealtime()
            if (now - lastLevel >= 80) {
                lastLevel = now
                emit(event("level").put("level", min(1.0, level * 12.0)))
            }

            if (!talking) {
                // The noise floor is a running average with weight 0.05, and levels above 0.05 are
                // capped so speech cannot lift it much. Example: floor 0.003 needs a level above
                // max(0.01, 0.012) = 0.012 to start a take.
                floor = floor * 0.95f + min(level, 0.05f) * 0.05f
                if (level > maxOf(0.01f, floor * 4f)) {
                    talking = true
                    hush = 0
                    talk.clear()
                    marks.clear()
                    // Keeps the audio just before speech was noticed.
                    talk.add(ring.copyOfRange(RING - 5280, RING))
                }
                return
            }

            talk.add(chunk.copyOf())
            // hush counts quiet samples in a row and is reset by any louder chunk. 0.35 s is 5600
            // samples, reached after 5 chunks.
            hush = if (level < maxOf(0.006f, floor * 2.5f)) hush + chunk.size else 0

            // A take ends after 0.35 s of quiet or once it runs past 3 s.
            val done = hush >= 0.35 * RATE || (talk.sumOf { it.size } / RATE.toDouble()) > 3.0
            if (!done) return
            talking = false

            val audio = FloatArray(talk.sumOf { it.size })
            var at = 0
            for (frame in talk) { System.arraycopy(frame, 0, audio, at, frame.size); at += frame.size }
            talk.clear()

            // A take shorter than 0.5 s, longer than 3 s or with too few marks is asked for again.
            val seconds = audio.size / RATE.toDouble()
            // At least 8 marks must be collected: 3 leading and 2 trailing ones are dropped, and
            // at least LEAD_MARKS must remain.
            val frames = marks.drop(LEAD_MARKS).dropLast(TAIL_MARKS)
            marks.clear()
            if (seconds < 0.5 || seconds > 3.0 || frames.size < LEAD_MARKS) {
                emit(event("enroll").put("count", takes.size).put("again", true))
                return
            }

            takes.add(Take(audio, frames.toTypedArray()))
            if (takes.size < TAKES) {
                emit(event("enroll").put("count", takes.size))
                return
            }

            // The take that matches the others worst is dropped when it is too far from them.
            val worst = takes.indices.map { i ->
                takes.indices.filter { it != i }.map { j -> Phrases.match(takes[i].marks, takes[j].marks.toList()) }.average()
            }
            val odd = worst.indices.maxByOrNull { worst[it] }!!
            if (worst[odd] > APART) {
                takes.removeAt(odd)
                // Four dropped takes throw away all takes kept so far.
                dropped++
                if (dropped >= 4) return restart()
                emit(event("enroll").put("count", takes.size).put("again", true))
                return
            }

            settle()
        }

        private fun restart() {
            takes.clear()
            dropped = 0
            emit(event("enroll").put("count", 0).put("again", true))
        }

        private fun settle() {
            val trained = has(FBANK) && has(OWNER)

            if (trained) {
                // Every take's voiceprint must stay close to the mean of all of them.
                val prints = takes.map { voiceprint(it.said) }
                val dim = prints.first().size
                val mean = FloatArray(dim)
                for (print in prints) for (i in 0 until dim) mean[i] += print[i]
                val centre = unit(mean)
                // Every take's voiceprint must have a cosine of at least 0.5 to the unit mean, or
                // the whole enrolment starts over.
                if (prints.minOf { cosine(it, centre) } < 0.5f) return restart()

                val buffer = ByteBuffer.allocate(centre.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                buffer.asFloatBuffer().put(centre)
                val temp = File(folder, "owner.bin.tmp")
                temp.writeBytes(buffer.array())
                temp.renameTo(printFile)
            }

            Phrases.of(takes.map { it.marks }).write(phraseFile)
            takes.clear()

            // Stops the ear before telling that enrolment is done.
            synchronized(holds) {
                if (this@PearlWake.run === run) { wanted = null; halt() }
            }
            emit(event("enrolled").put("owner", trained))
            // This is the enrolment's own run. It is stopped even when it is no longer the current
            // one, so the loop that called take ends.
            this.run.stopped.set(true)
        }
    }

    fun release() {
        cancel()
        fetchThread.shutdown()
        synchronized(holds) {
            released = true
            wanted = null
            halt()
            // Engines still running will close their own models when they stop.
            if (ears == 0) closeModels()
        }
    }

    private class Cancelled : Exception()
    private class Failure(val code: String) : Exception(code)

    companion object {
        private const val EMBED = "wake/embed.onnx"
        private const val DETECT = "wake/hey-pearl.onnx"
        private const val FBANK = "wake/fbank.onnx"
        private const val OWNER = "wake/voiceprint.onnx"

        private const val RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_FLOAT

        private const val STEP = 1280           // 80 ms
        private const val RING = 48000          // 3 s of history
        private const val WINDOW = 12400        // audio behind one embedding
        private const val FRAMES = 16
        // 1.6 s: the audio the voiceprint is taken from.
        private const val PHRASE = 25600
        // Marks dropped from the start and the end of an enrolled take.
        private const val LEAD_MARKS = 3
        private const val TAIL_MARKS = 2

        // Largest average match distance a take may have to the others before it is dropped.
        private const val APART = 0.20

        private const val TAKES = 4

        private const val SPARE = 64L * 1024 * 1024

        private val SAFE_PATH = Regex("""^[a-z0-9_][a-z0-9_-]*(/[a-z0-9_][a-z0-9_-]*)*\.[a-z0-9]+$""")
        private val SHA = Regex("""^[0-9a-f]{64}$""")

        fun unit(vector: FloatArray): FloatArray {
            val norm = sqrt(vector.fold(0f) { sum, x -> sum + x * x })
            // A zero vector is returned as is, not normalised.
            return if (norm > 0f) FloatArray(vector.size) { i -> vector[i] / norm } else vector
        }

        fun cosine(a: FloatArray, b: FloatArray): Float {
            // A length mismatch gives -1, below any owner threshold. For unit vectors the dot
            // product equals the cosine.
            if (a.size != b.size) return -1f
            var total = 0f
            for (i in a.indices) total += a[i] * b[i]
            return total
        }
    }

    /**
     * The taught takes of the wake phrase as sequences of unit embeddings, and
     * the distance below which recent audio counts as a match. Stored little-endian
     * as: take count, limit, then per take its mark count and marks.
     */
    class Phrases(val takes: List<Array<FloatArray>>, val limit: Float) {
        val longest = takes.maxOf { it.size }

        /** The closest the recent audio comes to anything said. */
        fun distance(recent: List<FloatArray>) = takes
            .filter { recent.size >= it.size }
            .minOfOrNull { take ->
                match(take, recent.subList(maxOf(0, recent.size - take.size - SLACK), recent.size))
            } ?: Float.MAX_VALUE

        fun write(file: File) {
            // The size is a header of 8 bytes (count and limit), plus 4 bytes and marks × 96
            // floats × 4 bytes per take. Example: 4 takes of 10 marks need 8 + 4 × 3844 = 15384
            // bytes.
            val size = 8 + takes.sumOf { 4 + it.size * DIM * 4 }
            val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(takes.size).putFloat(limit)
            for (take in takes) {
                buffer.putInt(take.size)
                for (mark in take) for (n in mark) buffer.putFloat(n)
            }
            val temp = File(file.path + ".tmp")
            temp.writeBytes(buffer.array())
            temp.renameTo(file)
        }

        companion object {
            // Extra frames of recent audio a match may span beyond a take's length.
            const val SLACK = 6

            /** Best-path distance of [take] within [other], free start and end, per mark of the take. */
            fun match(take: Array<FloatArray>, other: List<FloatArray>): Float {
                val columns = other.size
                var prev = FloatArray(columns + 1)
                var cur = FloatArray(columns + 1)
                for (mark in take) {
                    cur[0] = Float.MAX_VALUE
                    for (i in 1..columns) {
                        // Dynamic time warping over a cost of 1 minus cosine. Row zero starts at
                        // all zeros, so the take may begin at any column of other. cur[0] at
                        // Float.MAX_VALUE keeps a path from entering from before the first column.
                        cur[i] = (1 - cosine(mark, other[i - 1])) + minOf(prev[i - 1], minOf(prev[i], cur[i - 1]))
                    }
                    val swap = prev
                    prev = cur
                    cur = swap
                }
                var best = Float.MAX_VALUE
                // Free end: the path may finish at any column. Dividing by the take's length gives
                // a cost per mark, so short and long takes compare on one scale.
                for (j in 1..columns) best = minOf(best, prev[j])
                return best / take.size
            }

            fun read(file: File): Phrases? { return try {
                val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
                val takes = buffer.int
                val limit = buffer.float
                // A NaN limit fails both comparisons and is refused.
                if (takes !in 1..16 || !(0f <= limit && limit <= 1f)) return null
                val out = ArrayList<Array<FloatArray>>(takes)
                for (i in 0 until takes) {
                    val frames = buffer.int
                    if (frames !in 1..64) return null
                    out.add(Array(frames) { FloatArray(DIM) { buffer.float } })
                }
                // No trailing bytes are allowed.
                if (buffer.hasRemaining()) null else Phrases(out, limit)
            } catch (e: Exception) {
                null
            } }

            fun of(takes: List<Array<FloatArray>>): Phrases {
                var worst = 0f
                for (i in takes.indices) {
                    for (j in takes.indices) {
                        if (i != j) worst = maxOf(worst, match(takes[i], takes[j].toList()))
                    }
                }
                // The widest distance between the taught takes, slightly tightened, sets the limit.
                return Phrases(takes, (worst * 0.9f).coerceIn(0.05f, 0.10f))
            }

            const val DIM = 96 // size of one embedding
        }
    }
}
