package app.zenberex.shell

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Downloads one voice Pack named in the server's manifest and checks it here.
 * Every entry's path must match the allow-list and carry a sha256; each file is
 * streamed into `<file>.part` (resumed with a Range request when a part is left
 * over), its sha256 checked against the manifest, then renamed into place.
 * What was trusted is kept in kept.json, and the ready/size state and progress
 * go to the webview as "pearl:<name>" events. One job at a time, on a single
 * thread.
 */
class ShellPack(
    private val activity: MainActivity,
    private val name: String,
    private val onReady: () -> Unit,
) {
  /** Error code sent with the event: "network", "space" or "damaged". */
  private class Failure(val code: String) : Exception(code)

  private class Cancelled : Exception()

  private class Getting {
    val cancelled = AtomicBoolean(false)
    @Volatile var total = 0L
    @Volatile var finished = 0L
    @Volatile var current = 0L
    @Volatile var call: Call? = null
    @Volatile var lastReport = 0L
  }

  private val folder = File(activity.noBackupFilesDir, name).also {
    File(it, it.name).mkdirs()
  }
  private val keptFile = File(folder, "kept.json")
  private val client = OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .build()
  private val fetchThread = Executors.newSingleThreadExecutor()

  // Only ever written under `lock`.
  private val lock = Any()
  private var kept = read()
  @Volatile private var getting: Getting? = null

  /** Entry path → sha256 this Shell trusted. */
  private fun files() =
      synchronized(lock) { kept.optJSONObject("files") ?: JSONObject().also { kept.put("files", it) } }

  private fun read() =
      try {
        // A missing or unreadable kept.json starts empty, so the whole Pack downloads again.
        JSONObject(keptFile.readText())
      } catch (e: Exception) {
        JSONObject().put("files", JSONObject())
      }

  /** Writes kept.json through a temp file; false when the rename fails. */
  private fun save() =
      synchronized(lock) {
        val tmp = File(folder, "kept.json.tmp")
        tmp.writeText(kept.toString())
        tmp.renameTo(keptFile)
      }

  fun file(path: String) = File(folder, path)

  /**
   * This is false while a job runs, before a full run has finished, and whenever a kept file is
   * missing on disk.
   */
  fun ready() =
      getting == null &&
          synchronized(lock) { kept.optBoolean("complete") } &&
          files().keys().asSequence().all { file(it).isFile }

  fun state() =
      JSONObject()
          .put("ready", ready())
          .put("bytes", synchronized(lock) { kept.optLong("bytes") })
          .also { o ->
            getting?.let { g ->
              o.put("getting", JSONObject().put("done", g.finished + g.current).put("total", g.total))
            }
          }

  // ── Download ──────────────────────────────────────────────────────────────

  fun get(): Boolean {
    if (getting != null) return true
    val g = Getting()
    getting = g
    fetchThread.execute { fetchAll(g) }
    return true
  }

  fun cancel() {
    val g = getting
    if (g != null) {
      g.cancelled.set(true)
      g.call?.cancel()
    }
  }

  fun clear() {
    cancel()
    synchronized(lock) { kept = JSONObject().put("files", JSONObject()) }
    save()
    File(folder, name).deleteRecursively()
    File(folder, name).mkdirs()
  }

  private fun url(path: String) = "https://voicepack.example".trimEnd('/') + path

  private fun emit(detail: JSONObject) =
      activity.dispatchShellEvent("pearl:$name", detail.toString())

  private fun report(job: Getting, force: Boolean = false) {
    // Unforced progress goes out at most every 200 ms.
    val now = SystemClock.elapsedRealtime()
    if (!force && now - job.lastReport < 200) return
    job.lastReport = now
    emit(
        JSONObject()
            .put("t", "progress")
            .put("done", minOf(job.finished + job.current, job.total))
            .put("total", job.total),
    )
  }

  private fun fetchAll(job: Getting) {
    try {
      val manifest =
          client
              .newCall(
                  Request.Builder().url(url("/voice/manifest.json")).header("Cache-Control", "no-cache").build(),
              )
              .also { job.call = it }
              .execute()
              .use { r ->
                if (r.code != 200) throw Failure("network")
                JSONObject(r.body!!.string())
              }
      val mine = manifest.optJSONObject(name) ?: throw Failure("network")
      val list =
          mine.optJSONArray("files")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
              ?: emptyList()
      // Validate the whole list before any byte lands; a malformed entry fails
      // before we own a file.
      if (list.isEmpty()) throw Failure("damaged")
      for (e in list) {
        val p = e.getString("path")
        // Every path sits under "<name>/", so clear() removing that folder removes all downloaded
        // files but not kept.json.
        if (!p.startsWith("$name/") || !SAFE_PATH.matches(p)) throw Failure("damaged")
        if (!SHA.matches(e.getString("sha256"))) throw Failure("damaged")
      }
      // What we already keep under this exact hash downloads nothing.
      val need = list.filterNot { e -> files().optString(e.getString("path")) == e.getString("sha256") && file(e.getString("path")).isFile }
      job.total = list.sumOf { it.getLong("bytes") }
      job.finished = job.total - need.sumOf { it.getLong("bytes") }
      report(job, force = true)
      // The space check counts what is still needed, not the whole Pack, plus 64 MiB headroom.
      if (folder.usableSpace < need.sumOf { it.getLong("bytes") } + 64 * 1024 * 1024) {
        throw Failure("space")
      }
      synchronized(lock) { kept.put("complete", false) }

      for (e in need) {
        fetch(e, job)
        // Each hash is saved as soon as its file is in place, so an interrupted run skips that
        // file next time.
        synchronized(lock) { files().put(e.getString("path"), e.getString("sha256")) }
        save()
        job.finished += e.getLong("bytes")
        job.current = 0
        report(job, force = true)
      }
      // Files we kept that the manifest no longer names are not this set anymore.
      val named = list.map { it.getString("path") }.toSet()
      synchronized(lock) {
        // The keys are copied to a list first because entries are removed while walking them.
        files().keys().asSequence().filter { it !in named }.toList().forEach {
          files().remove(it)
          file(it).delete()
        }
        kept.put("complete", true)
        kept.put("bytes", job.total)
      }
      save()
      getting = null
      onReady()
      emit(JSONObject().put("t", "ready"))
    } catch (e: Cancelled) {
      getting = null
      emit(JSONObject().put("t", "cancelled"))
    } catch (e: Failure) {
      getting = null
      emit(JSONObject().put("t", "error").put("error", e.code))
    } catch (e: Exception) {
      getting = null
      emit(
          JSONObject()
              .put("t", if (job.cancelled.get()) "cancelled" else "error")
              .put("error", "network"),
      )
    }
  }

  /** One file, up to four attempts; a leftover `.part` is resumed. */
  private fun fetch(e: JSONObject, job: Getting) {
    val path = e.getString("path")
    val dest = file(path).also { it.parentFile?.mkdirs() }
    val part = File(dest.path + ".part")
    for (attempt in 1..4) {
      if (job.cancelled.get()) {
        part.delete()
        throw Cancelled()
      }
      try {
        val hex = fetchPart(url("/voice/$path"), part, job)
        if (hex != e.getString("sha256")) {
          part.delete()
          throw Failure("damaged")
        }
        dest.delete()
        if (!part.renameTo(dest)) throw Failure("space")
        return
      } catch (f: Failure) {
        // A plain IOException keeps the part so the next attempt resumes it. Space failures and
        // the last attempt remove it, and a bad digest has already removed it.
        if (f.code == "space" || attempt >= 4) {
          part.delete()
          throw f
        }
      } catch (io: IOException) {
        // Cancelling the call makes it throw an IOException, which is reported as a cancel and not
        // retried.
        if (job.cancelled.get()) {
          part.delete()
          throw Cancelled()
        }
        if (attempt >= 4) throw Failure("network")
      }
      // Backoff is 1.5 s, 3 s, then 4.5 s. The fourth attempt always returns or throws, so it
      // never sleeps.
      Thread.sleep(1500L * attempt)
    }
  }

  /** Resume or start, fold the bytes we already hold into the sha256, stream the rest. */
  private fun fetchPart(address: String, part: File, job: Getting): String {
    val sha = MessageDigest.getInstance("SHA-256")
    val buf = ByteArray(65536)
    var have = 0L
    // Bytes already in the part go into the digest first, so the final sha256 covers the whole
    // file and not just the resumed tail.
    if (part.isFile) part.inputStream().use { s ->
      while (true) {
        val n = s.read(buf)
        if (n < 0) break
        sha.update(buf, 0, n)
        have += n
      }
    }
    job.current = have
    report(job)
    val request = Request.Builder().url(address)
    if (have > 0) request.header("Range", "bytes=$have-")
    val call = client.newCall(request.build())
    job.call = call
    // This check comes after the call is published, so a cancel() that ran before this call
    // existed still stops it.
    if (job.cancelled.get()) throw Cancelled()
    return call.execute().use { r ->
      if (r.code == 416 && have > 0) return hex(sha.digest()) // the part is already all there is
      if (r.code != 200 && r.code != 206) throw Failure("network")
      val resumed = r.code == 206
      // The server ignored the Range header and sent the whole file, so the digest restarts and
      // the part is overwritten instead of appended.
      if (!resumed) {
        sha.reset()
        have = 0
      }
      FileOutputStream(part, resumed).use { out ->
        val source = r.body!!.byteStream()
        while (true) {
          val n = source.read(buf)
          if (n < 0) break
          try {
            // A failed write counts as lack of space, which fetch() never retries.
            out.write(buf, 0, n)
          } catch (io: IOException) {
            throw Failure("space")
          }
          sha.update(buf, 0, n)
          have += n
          job.current = have
          report(job)
        }
      }
      hex(sha.digest())
    }
  }

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  companion object {
    // Lower-case relative paths ending in an extension; no leading slash, no "..".
    private val SAFE_PATH = Regex("^[a-z0-9_][a-z0-9_-]*(/[a-z0-9_][a-z0-9_-]*)*\\.[a-z0-9]+$")
    /**
     * Only lower-case hex passes, matching what hex() produces, so an upper-case hash fails as
     * "damaged".
     */
    private val SHA = Regex("^[0-9a-f]{64}$")
  }
}
