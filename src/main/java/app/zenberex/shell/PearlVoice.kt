/*
 * Downloads per-language voice packs, measures how fast the engine runs on the device, and plays
 * synthesized sentences through an AudioTrack. Three single-thread executors divide the work.
 * fetchThread runs downloads, removals and speed guesses. engineThread owns the model sessions and
 * makes every synth call. playThread writes audio to the track and releases it. The JSON store
 * `kept` holds a path-to-hash map and per-language pack entries, is guarded by `lock`, and is
 * written out by save after each change. Progress and results reach the activity as
 * "pearl:voicepack" events, and playback outcomes as "pearl:speech" events.
 */
package app.zenberex.shell

import android.app.ActivityManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves one activity; release shuts its executors down, and it cannot be used after
 * that.
 */
class PearlVoice(private val activity: MainActivity) {
  /**
   * Each executor has a single thread, so its tasks run strictly in submission order; the session
   * fields are only touched from engineThread and need no lock.
   */
  private val engineThread: ExecutorService = Executors.newSingleThreadExecutor()
  private val playThread: ExecutorService = Executors.newSingleThreadExecutor()
  private val fetchThread: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Kept under noBackupFilesDir so the large model files are left out of automatic backup; the
   * folder is created when the object is built.
   */
  private val folder: File = File(activity.noBackupFilesDir, "voice").apply { mkdirs() }
  private val keptFile: File = File(folder, "kept.json")
  private val lock = Any()
  /**
   * Loaded once at construction; later changes are made to this object in memory and persisted by
   * save.
   */
  private var kept: JSONObject = read()

  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  private val audio: AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attributes: AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ASSISTANT)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  /**
   * Built only on API 26 and later; hold dereferences it under the same version check.
   */
  private val focus: AudioFocusRequest? = if (Build.VERSION.SDK_INT >= 26) {
    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
      .setAudioAttributes(attributes).build()
  } else null

  /**
   * Non-null while a download runs; it makes get, guess and ready refuse other work until fetchAll
   * clears it.
   */
  @Volatile private var getting: Getting? = null

  /**
   * A missing or unparsable kept.json yields an empty store with an empty "files" map instead of
   * an error.
   */
  private fun read(): JSONObject = try {
    JSONObject(keptFile.readText())
  } catch (_: Exception) {
    JSONObject().put("files", JSONObject())
  }

  // Writes to a temp file first so a crash never leaves a half-written kept.json.
  private fun save(): Boolean = synchronized(lock) {
    // The whole store is written each time, and the rename result is what save returns.
    val tmp = File(folder, "kept.json.tmp")
    tmp.writeText(kept.toString())
    tmp.renameTo(keptFile)
  }

  /**
   * Returns the live map inside `kept`, creating it if absent, so callers' puts and removes change
   * the store directly.
   */
  private fun files(): JSONObject = synchronized(lock) {
    kept.optJSONObject("files") ?: JSONObject().also { kept.put("files", it) }
  }

  /**
   * A path counts only if it has a recorded hash and its file exists, so a stray file or a record
   * whose file was deleted both read as absent.
   */
  private fun has(path: String): Boolean = files().has(path) && File(folder, path).isFile

  private fun packs(): JSONObject = synchronized(lock) {
    val raw = kept.optJSONObject("packs") ?: JSONObject().also { kept.put("packs", it) }
    // Older stores kept English files without a pack entry; rebuild it from what is on disk.
    if (kept.optInt("version", 1) < 2 && !raw.has("en") && has("kokoro-q8.onnx") && kept.has("rtf")) {
      // For example, a version-1 store holding kokoro-q8.onnx, voices/af_x.bin and rtf 0.4 gains
      // en = {files: [kokoro-q8.onnx, voices/af_x.bin], rtf: 0.4}.
      val voices = files().keys().asSequence()
        .filter { it.matches(Regex("^voices/[ab][fm]_[a-z0-9_]+\\.bin$")) && has(it) }
        .toList()
      if (voices.isNotEmpty()) {
        raw.put("en", JSONObject()
          .put("files", JSONArray(listOf("kokoro-q8.onnx") + voices))
          .put("rtf", kept.optDouble("rtf", 0.0)))
      }
    }
    // The version is bumped in memory on every call, so the migration runs at most once per load
    // and is persisted by the next save.
    kept.put("version", 2)
    raw
  }

  fun state(): String {
    // Read under the lock, since a download records new hashes in the same map on the fetch thread.
    val present = synchronized(lock) { files().keys().asSequence().filter { has(it) }.toList() }
    // A voice id is the path without its folder and extension, e.g. "voices/af_x.bin" becomes
    // "af_x" and "voices/st_a.json" becomes "st_a".
    val voices = present
      .filter { it.startsWith("voices/") }
      .map { it.removePrefix("voices/").removeSuffix(".bin").removeSuffix(".json") }
      .sorted()
    val out = JSONObject()
      .put("version", 2)
      .put("engine", ENGINE)
      .put("model", has(MODEL))
      .put("voices", JSONArray(voices))
      .put("files", JSONArray(present))
      .put("engines", JSONArray(listOf("kokoro", "supertonic")))
    synchronized(lock) {
      // Copied through toString inside the lock so the snapshot is taken while no other thread
      // changes the maps.
      out.put("packs", JSONObject(packs().toString()))
      out.put("hashes", JSONObject(files().toString()))
    }
    synchronized(lock) { if (kept.has("rtf")) out.put("rtf", kept.getDouble("rtf")) }
    // done adds the current file's bytes to the finished files; unlike report, it is not clamped
    // to total.
    getting?.let {
      out.put("getting", JSONObject()
        .put("lang", it.lang).put("done", it.finished + it.current).put("total", it.total))
    }
    return out.toString()
  }

  /**
   * Starts a download for a language, or reports whether the running one matches it.
   */
  fun get(json: String): Boolean {
    val lang = try { JSONObject(json).optString("lang", "en") } catch (_: Exception) { "en" }
    // True when the same language is already in progress and not cancelled; false when another
    // language is busy or a cancel is still winding down.
    getting?.let { return it.lang == lang && !it.cancelled.get() }
    // Runs the pack migration before the task can add a new pack entry.
    packs()
    val task = Getting(lang)
    // Set before the job is queued so a second call sees the running task at once.
    getting = task
    fetchThread.execute { fetchAll(lang, task) }
    return true
  }

  /**
   * Asks for a one-thread versus all-threads timing, refused while a download holds the engine's
   * files.
   */
  fun guess(json: String): Boolean {
    val lang = try { JSONObject(json).optString("lang", "en") } catch (_: Exception) { "en" }
    if (getting != null) return false
    fetchThread.execute { guessJob(lang) }
    return true
  }

  private fun guessJob(lang: String) {
    val out = JSONObject().put("t", "guess").put("lang", lang)
    try {
      // Waits for the app to be in the foreground; with a null task it can only wait, never be
      // cancelled.
      awaitForeground(null)
      // Runs on engineThread so the benchmark never overlaps synthesis; get blocks fetchThread
      // until both timings finish.
      val times = engineThread.submit(Callable {
        Pair(
          VoiceBench.time(activity, 1),
          VoiceBench.time(activity, EngineThreads.count),
        )
      }).get()
      out.put("one", times.first).put("all", times.second)
    } catch (_: Throwable) {
      out.put("error", "engine")
    }
    // The result goes out as a "guess" event, with saver or hot flags when they apply.
    emitPack(conditions(out))
  }

  private fun foreground(): Boolean {
    val process = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(process)
    // Lower importance values are more important, so anything up to IMPORTANCE_FOREGROUND counts
    // as visible.
    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * Polls every 500 ms; a cancelled task ends the wait by throwing Cancelled.
   */
  private fun awaitForeground(task: Getting?) {
    while (!foreground()) {
      if (task?.cancelled?.get() == true) throw Cancelled()
      Thread.sleep(500)
    }
  }

  private fun conditions(out: JSONObject): JSONObject {
    val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    if (power.isPowerSaveMode) out.put("saver", true)
    // Thermal status exists from API 29, and only SEVERE or worse sets the flag.
    if (Build.VERSION.SDK_INT >= 29 && power.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) {
      out.put("hot", true)
    }
    return out
  }

  /**
   * Sets the flag and aborts the in-flight HTTP call, so a blocking read in fetchPart fails with
   * an IOException that fetch turns into Cancelled.
   */
  fun cancel() {
    val task = getting ?: return
    task.cancelled.set(true)
    task.call?.cancel()
  }

  /**
   * Stops any download and playback first so no running task still uses the files being deleted.
   */
  fun remove(json: String): Boolean {
    val lang = try { JSONObject(json).optString("lang", "en") } catch (_: Exception) { "en" }
    cancel()
    stop()
    fetchThread.execute { removeJob(lang) }
    return true
  }

  private fun removeJob(lang: String) {
    // Works out, under the lock, which files belong only to this pack and drops their hashes at
    // once, so has reports them absent before they are deleted.
    val doomed = synchronized(lock) {
      val packs = packs()
      val pack = packs.optJSONObject(lang)
      val own = pack?.optJSONArray("files")
      val mine = when {
        own != null -> (0 until own.length()).map(own::getString)
        // An English pack without a file list falls back to the model plus every file matching the
        // English voice name pattern.
        lang == "en" -> files().keys().asSequence()
          .filter { it == MODEL || it.matches(Regex("^voices/[ab][fm]_[a-z0-9_]+\\.bin$")) }
          .toList()
        else -> emptyList()
      }
      packs.remove(lang)
      kept.put("packs", packs)
      // Files still listed by another pack are shared and must stay.
      val held = packs.keys().asSequence().flatMap { item ->
        val arr = packs.getJSONObject(item).optJSONArray("files") ?: JSONArray()
        (0 until arr.length()).asSequence().map(arr::getString)
      }.toSet()
      mine.filter { it !in held }.onEach { files().remove(it) }
    }
    // Sessions are closed on engineThread before the files are deleted, and get waits for that so
    // save runs after the deletion.
    engineThread.submit {
      session?.close()
      session = null
      chineseSession?.close()
      chineseSession = null
      multilingual?.close()
      multilingual = null
      doomed.forEach {
        File(folder, it).delete()
        File(folder, "$it.part").delete()
      }
    }.get()
    save()
  }

  private fun url(path: String): String = "https://downloads.example".trimEnd('/') + path

  /**
   * Throttled to one event per 200 ms unless forced; a call 150 ms after the last one is dropped.
   */
  private fun report(task: Getting, force: Boolean = false) {
    val now = SystemClock.elapsedRealtime()
    if (!force && now - task.lastReport < 200) return
    task.lastReport = now
    emitPack(JSONObject().put("t", "progress")
      .put("done", minOf(task.finished + task.current, task.total))
      .put("total", task.total))
  }

  /**
   * Fetches the manifest, downloads the missing files one by one, runs a speed check with the
   * first voice, then records the pack. Every exit clears getting and sends exactly one of ready,
   * cancelled or error.
   */
  private fun fetchAll(lang: String, task: Getting) {
    try {
      packs()
      val call = client.newCall(Request.Builder().url(url("/voice/manifest.json"))
        .header("Cache-Control", "no-cache").build())
      task.call = call
      val manifest = call.execute().use {
        if (it.code != 200) throw Failure("network")
        JSONObject(it.body!!.string())
      }
      // A language absent from the manifest is reported as a network error.
      val pack = manifest.getJSONObject("langs").optJSONObject(lang)
        ?: throw Failure("network")
      val voices = pack.getJSONArray("voices")
      val native = pack.optJSONArray("native")
      // A pack with its own native file list uses those files instead of the shared model.
      val engineFiles = if (native == null) {
        listOf(manifest.getJSONObject("model"))
      } else {
        (0 until native.length()).map(native::getJSONObject)
      }
      val packFiles = (0 until voices.length()).map(voices::getJSONObject)
      if (packFiles.isEmpty()) throw Failure("damaged")
      val plan = engineFiles + packFiles
      // Every path and hash is checked before anything is downloaded; the path pattern forbids
      // leading slashes and dot segments, so files land inside the folder.
      if (plan.any { !it.getString("path").matches(SAFE_PATH) || !it.getString("sha256").matches(SHA) }) throw Failure("damaged")
      // A file is fetched again when its recorded hash differs from the manifest or it is missing
      // on disk.
      val missing = plan.filter {
        files().optString(it.getString("path")) != it.getString("sha256") || !has(it.getString("path"))
      }
      task.total = plan.sumOf { it.getLong("bytes") }
      // Example: a 300 MB plan with 100 MB missing starts at finished = 200 MB.
      task.finished = task.total - missing.sumOf { it.getLong("bytes") }
      report(task, true)
      // The missing bytes plus 64 MiB of headroom must fit in free space.
      if (folder.usableSpace < missing.sumOf { it.getLong("bytes") } + 64L * 1024 * 1024) {
        throw Failure("space")
      }
      missing.forEach { file ->
        fetch(file, task)
        // A replaced model file invalidates the sessions holding the old one.
        if (file.getString("path") == MODEL || file.getString("path") == CHINESE_MODEL || file.getString("path") in MULTI_FILES) {
          engineThread.submit { session?.close(); session = null; chineseSession?.close(); chineseSession = null; multilingual?.close(); multilingual = null }.get()
        }
        // The hash is recorded and saved only after the verified rename, so an interrupted
        // download keeps every file already completed.
        synchronized(lock) { files().put(file.getString("path"), file.getString("sha256")) }
        save()
        task.finished += file.getLong("bytes")
        task.current = 0
        report(task, true)
      }
      emitPack(JSONObject().put("t", "checking"))
      awaitForeground(task)
      // The speed check uses the first voice in the pack and its probe tokens, or PROBE when the
      // pack has none.
      val voice = voices.getJSONObject(0).getString("id")
      val sentence = pack.optJSONArray("probe")?.let { probe ->
        IntArray(probe.length()) { probe.getInt(it) }
      } ?: PROBE
      val rtf = engineThread.submit(Callable<Double> { speedCheck(voice, sentence) }).get()
      if (task.cancelled.get()) throw Cancelled()
      synchronized(lock) {
        kept.put("rtf", rtf)
        packs().put(lang, conditions(JSONObject()
          .put("rtf", rtf)
          .put("engine", ENGINE)
          .put("files", JSONArray(plan.map { it.getString("path") }))))
      }
      save()
      // Cleared before the ready event so ready() already returns true for listeners that react to
      // it.
      getting = null
      emitPack(JSONObject().put("t", "ready").put("lang", lang).put("rtf", rtf))
    } catch (_: Cancelled) {
      getting = null
      emitPack(JSONObject().put("t", "cancelled").put("lang", lang))
    } catch (error: Failure) {
      getting = null
      emitPack(JSONObject().put("t", "error").put("lang", lang).put("error", error.code))
    } catch (error: Exception) {
      getting = null
      if (task.cancelled.get()) emitPack(JSONObject().put("t", "cancelled").put("lang", lang))
      else emitPack(JSONObject().put("t", "error").put("lang", lang)
        .put("error", (error.cause as? Failure)?.code ?: "network"))
    }
  }

  /**
   * Tries up to four times, sleeping 1.5 s, 3 s, then 4.5 s between tries, and gives up early on a
   * space error or a cancel.
   */
  private fun fetch(file: JSONObject, task: Getting) {
    val path = file.getString("path")
    val target = File(folder, path)
    target.parentFile?.mkdirs()
    val part = File(target.path + ".part")
    var tries = 0
    while (!task.cancelled.get()) {
      tries++
      try {
        val hash = fetchPart(url("/voice/$path"), part, task)
        if (hash != file.getString("sha256")) {
          part.delete()
          throw Failure("damaged")
        }
        // The old copy is removed first so the rename puts the new file in its place.
        target.delete()
        if (!part.renameTo(target)) throw Failure("space")
        return
      } catch (error: Failure) {
        // A damaged file has already lost its .part, so the retry starts from byte zero.
        if (error.code == "space" || tries >= 4) {
          part.delete()
          throw error
        }
      } catch (_: IOException) {
        if (task.cancelled.get()) {
          part.delete()
          throw Cancelled()
        }
        // After four network errors the .part stays on disk, so a later download resumes from it.
        if (tries >= 4) throw Failure("network")
      }
      Thread.sleep(1500L * tries)
    }
    part.delete()
    throw Cancelled()
  }

  // Resumes a partial download with a Range request and returns the SHA-256 of the whole file.
  private fun fetchPart(address: String, part: File, task: Getting): String {
    // Hashes the bytes already in the .part first, so the result covers the whole file after a
    // resumed download.
    val sha = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var have = 0L
    if (part.isFile) {
      part.inputStream().use {
        while (true) {
          val got = it.read(buffer)
          if (got < 0) break
          sha.update(buffer, 0, got)
          have += got
        }
      }
    }
    task.current = have
    report(task)
    val request = Request.Builder().url(address)
    if (have > 0) request.header("Range", "bytes=$have-")
    val call = client.newCall(request.build())
    task.call = call
    if (task.cancelled.get()) throw Cancelled()
    call.execute().use { response ->
      if (response.code == 416 && have > 0) return hex(sha.digest())
      if (response.code != 200 && response.code != 206) throw Failure("network")
      // A 200 means the server ignored the range, so the file restarts and the earlier hash state
      // is dropped.
      val append = response.code == 206
      if (!append) {
        sha.reset()
        have = 0L
      }
      FileOutputStream(part, append).use { file ->
        val input = response.body!!.byteStream()
        while (true) {
          val got = input.read(buffer)
          if (got < 0) break
          try {
            file.write(buffer, 0, got)
          } catch (_: IOException) {
            // A failed disk write is reported as a space error, which fetch does not retry.
            throw Failure("space")
          }
          sha.update(buffer, 0, got)
          have += got
          task.current = have
          report(task)
        }
      }
    }
    return hex(sha.digest())
  }

  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

  private var session: KokoroVoice? = null
  private var chineseSession: KokoroVoice? = null
  private var multilingual: MultilingualVoice? = null
  // Only one engine is kept loaded at a time; switching closes the others.
  private fun synth(tokens: IntArray, voice: String, speed: Float, cancelled: () -> Boolean = { false }): FloatArray {
    // Voices starting with "st_" use the multilingual engine, those starting with "z" the Chinese
    // model, and all others the English model; only the multilingual engine receives the cancel
    // check.
    return if (voice.startsWith("st_")) {
      session?.close(); session = null
      chineseSession?.close(); chineseSession = null
      (multilingual ?: MultilingualVoice(folder).also { multilingual = it }).synth(tokens, voice, speed, cancelled)
    } else {
      multilingual?.close(); multilingual = null
      if (voice.startsWith("z")) {
        session?.close(); session = null
        (chineseSession ?: KokoroVoice(folder, CHINESE_MODEL).also { chineseSession = it }).synth(tokens, voice, speed)
      } else {
        chineseSession?.close(); chineseSession = null
        (session ?: KokoroVoice(folder, MODEL).also { session = it }).synth(tokens, voice, speed)
      }
    }
  }

  // Real-time factor: best of three timed runs after one warm-up run.
  private fun speedCheck(voice: String, probe: IntArray): Double {
    try {
      synth(probe, voice, 1f)
      val first = SystemClock.elapsedRealtimeNanos()
      val warm = synth(probe, voice, 1f)
      if (warm.isEmpty()) throw Failure("engine")
      // The real-time factor is compute seconds divided by audio seconds; 1.2 s spent on 48000
      // samples at 24000 Hz (2 s of audio) gives 0.6.
      var rtf = (SystemClock.elapsedRealtimeNanos() - first) / 1e9 / (warm.size.toDouble() / rate(voice))
      repeat(2) {
        val started = SystemClock.elapsedRealtimeNanos()
        val audio = synth(probe, voice, 1f)
        if (audio.isEmpty()) throw Failure("engine")
        rtf = minOf(rtf, (SystemClock.elapsedRealtimeNanos() - started) / 1e9 / (audio.size.toDouble() / rate(voice)))
      }
      return rtf
    } catch (error: Failure) {
      throw error
    } catch (_: Throwable) {
      throw Failure("engine")
    }
  }

  /**
   * False while a download runs, for malformed ids, or when the engine files or voice file the id
   * needs are absent.
   */
  fun ready(voice: String): Boolean =
    getting == null && voice.matches(VOICE_ID) &&
      if (voice.startsWith("st_")) MULTI_FILES.all(::has) && has("voices/$voice.json")
      else has(if (voice.startsWith("z")) CHINESE_MODEL else MODEL) && has("voices/$voice.bin")

  /**
   * One playback; stopped is shared between the engine thread, the play thread and stop.
   */
  private class Line(val id: String, val track: AudioTrack) {
    val stopped = AtomicBoolean(false)
  }

  @Volatile private var line: Line? = null

  fun speak(id: String, neural: JSONObject): Boolean {
    val voice = neural.optString("voice")
    if (!ready(voice)) return false
    val chunks = neural.optJSONArray("chunks") ?: return false
    // Entries that are not arrays are dropped, tokens that are not ints become 0, and empty
    // sentences are skipped.
    val sentences = (0 until chunks.length()).mapNotNull(chunks::optJSONArray)
      .map { array -> IntArray(array.length()) { array.optInt(it) } }
      .filter(IntArray::isNotEmpty)
    if (sentences.isEmpty()) return false
    val speed = neural.optDouble("speed", 1.0).toFloat()
    val rate = rate(voice)
    // A new utterance ends the previous one first, which sends "spoken" for it.
    stop()
    val track = try {
      AudioTrack.Builder()
        .setAudioAttributes(attributes)
        .setAudioFormat(AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
          .setSampleRate(rate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_FLOAT), rate))
        .build()
    } catch (_: Exception) {
      return false
    }
    val job = Line(id, track)
    line = job
    // Audio focus and the activity's wake hold are both released again in finish or stop.
    hold(true)
    activity.wakeHold("voice", true)
    engineThread.execute { playChunks(sentences, job, voice, speed, track, rate) }
    return true
  }

  /**
   * Synthesizes sentences in order on engineThread and queues each one's write on playThread, so
   * the next sentence is synthesized while the previous one plays.
   */
  private fun playChunks(sentences: List<IntArray>, job: Line, voice: String, speed: Float, track: AudioTrack, rate: Int) {
    try {
      var total = 0L
      for (sentence in sentences) {
        if (job.stopped.get()) return
        val audio = synth(sentence, voice, speed) { job.stopped.get() }
        if (job.stopped.get()) return
        total += audio.size
        playThread.execute {
          if (!job.stopped.get()) {
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
            // The blocking write holds playThread until the samples are queued, which keeps
            // sentences in order.
            track.write(audio, 0, audio.size, AudioTrack.WRITE_BLOCKING)
          }
        }
      }
      // Wait until the written frames have played, with a time limit in case the head stalls.
      playThread.execute {
        if (job.stopped.get()) return@execute
        // In streaming mode, stop lets already-written data play out.
        track.stop()
        // For 48000 samples at 24000 Hz the deadline is 2000 ms of audio plus 2000 ms of slack.
        val stops = SystemClock.elapsedRealtime() + total * 1000L / rate + 2000L
        // The head position is an unsigned 32-bit counter, so it is masked before comparing with
        // total.
        while (!job.stopped.get() && track.playbackHeadPosition.toLong() and 0xffffffffL < total &&
          SystemClock.elapsedRealtime() < stops) Thread.sleep(20)
        finish(job, "spoken")
      }
    } catch (_: Throwable) {
      finish(job, "error")
    }
  }

  private fun hold(on: Boolean) {
    if (Build.VERSION.SDK_INT >= 26) {
      if (on) audio.requestAudioFocus(focus!!) else audio.abandonAudioFocusRequest(focus!!)
    } else {
      if (on) audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
      else audio.abandonAudioFocus(null)
    }
  }

  /**
   * Only the current line is finished; the check under the lock ensures that when stop and finish
   * race, only one of them sends the event.
   */
  private fun finish(done: Line, state: String) {
    synchronized(lock) {
      if (line != done) return
      line = null
    }
    done.stopped.set(true)
    // Released on playThread so any write already queued there completes first.
    playThread.execute { done.track.release() }
    hold(false)
    activity.wakeHold("voice", false)
    emitSpeech(done.id, state)
  }

  /**
   * Clears the current line under the lock, then pause and flush discard buffered audio; a cut-off
   * utterance is still reported as "spoken".
   */
  fun stop() {
    val job = synchronized(lock) {
      val current = line
      line = null
      current
    } ?: return
    job.stopped.set(true)
    try {
      job.track.pause()
      job.track.flush()
    } catch (_: IllegalStateException) {
    }
    playThread.execute { job.track.release() }
    hold(false)
    activity.wakeHold("voice", false)
    emitSpeech(job.id, "spoken")
  }

  fun release() {
    cancel()
    stop()
    // playThread shuts down from inside this task, so it runs after the sessions close; shutdown
    // lets tasks already queued finish.
    engineThread.execute {
      session?.close(); session = null
      chineseSession?.close(); chineseSession = null
      multilingual?.close(); multilingual = null
      playThread.shutdown()
    }
    engineThread.shutdown()
    fetchThread.shutdown()
  }

  private fun emitPack(detail: JSONObject) {
    // Events without a language take the one from the running download.
    if (!detail.has("lang")) getting?.let { detail.put("lang", it.lang) }
    activity.dispatchShellEvent("pearl:voicepack", detail.toString())
  }

  private fun emitSpeech(id: String, state: String) {
    val detail = JSONObject().put("id", id).put("t", state)
    if (state == "error") detail.put("error", "voice")
    activity.dispatchShellEvent("pearl:speech", detail.toString())
  }

  /**
   * Fields are volatile because fetchThread writes them while state and cancel read them from
   * other threads.
   */
  private class Getting(val lang: String) {
    val cancelled = AtomicBoolean(false)
    @Volatile var call: Call? = null
    @Volatile var finished = 0L
    @Volatile var current = 0L
    @Volatile var total = 0L
    @Volatile var lastReport = 0L
  }

  private class Cancelled : Exception()

  private class Failure(val code: String) : Exception(code)

  companion object {
    private const val ENGINE = 2
    private const val MODEL = "kokoro-q8.onnx"
    private const val CHINESE_MODEL = "zh/kokoro-v11.onnx"
    private val MULTI_FILES = listOf("duration_predictor", "text_encoder", "vector_estimator", "vocoder")
      .map { "multi/$it.onnx" } + "multi/tts.json"
    /**
     * Lowercase segments joined by slashes, each starting with a letter, digit or underscore, and
     * ending in an extension.
     */
    private val SAFE_PATH = Regex("^[a-z0-9_][a-z0-9_-]*(/[a-z0-9_][a-z0-9_-]*)*\\.[a-z0-9]+$")
    private val SHA = Regex("^[0-9a-f]{64}$")
    private val VOICE_ID = Regex("^[a-z0-9_]+$")
    /**
     * Multilingual voices produce 44100 Hz audio and all others 24000 Hz; speak and speedCheck
     * both rely on this.
     */
    private fun rate(voice: String) = if (voice.startsWith("st_")) 44100 else 24000

    // Default token sequence synthesized to measure engine speed.
    private val PROBE = intArrayOf(
      50,157,43,135,16,53,135,46,16,43,102,16,56,156,57,135,6,16,102,62,61,16,
      70,56,16,138,56,156,72,56,61,85,123,83,44,83,54,16,53,65,156,86,61,62,
      131,83,56,4,16,54,156,43,102,53,16,156,72,61,53,102,112,16,70,56,16,138,
      56,44,156,76,158,123,56,4)
  }
}
