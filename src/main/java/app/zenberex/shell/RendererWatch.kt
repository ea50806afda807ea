package app.zenberex.shell

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.webkit.ConsoleMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps recent page console messages, memory samples and trim events, so that
 * when the WebView renderer dies the moment before can be reported as JSON
 * together with what the system says about the killed processes.
 */
object RendererWatch {

    private val console = ArrayDeque<String>()
    private val memory = ArrayDeque<String>()
    private val trims = ArrayDeque<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var ticking: Runnable? = null

    /** Keeps page errors and warnings; other levels are ignored. */
    fun heard(message: ConsoleMessage) {
        val level = when (message.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> "error"
            ConsoleMessage.MessageLevel.WARNING -> "warn"
            else -> return
        }
        push(console, "${clock()} $level: ${message.message().take(300)}", LINES)
    }

    fun trimmed(level: Int) {
        push(trims, "${clock()} ${trimName(level)}", SAMPLES)
    }

    fun start(context: Context) {
        // A second start while running does nothing. The first sample is taken at once by run().
        if (ticking != null) return
        val app = context.applicationContext
        ticking = object : Runnable {
            override fun run() {
                push(memory, "${clock()} ${memoryNow(app)}", SAMPLES)
                // Repeats every 20 s. Six samples span the last 100 s before a death.
                handler.postDelayed(this, SAMPLE_MS)
            }
        }.also { it.run() }
    }

    fun stop() {
        ticking?.let(handler::removeCallbacks)
        // Clearing it lets a later start begin again.
        ticking = null
    }

    /**
     * The page just died. Keeps the breadcrumbs and memory state as JSON.
     * Written twice: once immediately, then again from a background thread
     * with the engine's own log lines added.
     */
    fun died(context: Context, at: Long, keep: (String) -> Unit) {
        // Built on the caller's thread so the first report exists even if the log read never
        // finishes.
        val head = JSONObject()
            .put("at", at)
            .put("memory", memoryNow(context))
            .put("samples", JSONArray(snapshot(memory)))
            .put("trims", JSONArray(snapshot(trims)))
            .put("console", JSONArray(snapshot(console)))
        keep(head.toString())

        // Reading the log is slow; do it off the caller's thread.
        Thread({
            // The JSON object is shared, but the first string was taken before this thread starts,
            // so adding "log" here changes only the second report. The second keep call runs on
            // this thread, not the caller's.
            keep(head.put("log", JSONArray(engineLog())).toString())
        }, "pearl-renderer-log").start()
    }

    /** Adds the system's recorded exits of other processes near the death time. */
    fun withExits(context: Context, stored: String): String {
        // An empty report stays empty, with no exits added.
        if (stored.isEmpty()) return ""
        return try {
            val node = JSONObject(stored)
            // A missing "at" reads as 0, so the window will match almost no exits.
            node.put("exits", exits(context, node.optLong("at")))
            node.toString()
        } catch (_: Exception) {
            // Text that does not parse is handed back unchanged rather than lost.
            stored
        }
    }

    private fun exits(context: Context, near: Long): JSONArray {
        val found = JSONArray()
        // Recorded exit reasons exist only from Android R on; older devices get an empty array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return found
        try {
            val manager = context.getSystemService(ActivityManager::class.java) ?: return found
            for (info in manager.getHistoricalProcessExitReasons(null, 0, 16)) {
                // Skip this process's own exits.
                if (info.pid == Process.myPid()) continue
                // Keeps exits within two minutes either side. With at=1_000_000, timestamps
                // 880_000 to 1_120_000 pass.
                if (info.timestamp < near - EXIT_WINDOW_MS ||
                    info.timestamp > near + EXIT_WINDOW_MS
                ) continue
                found.put(
                    JSONObject()
                        .put("process", info.processName)
                        .put("reason", reasonName(info.reason))
                        .put("status", info.status)
                        .put("importance", info.importance)
                        .put("pssMb", info.pss / 1024)
                        .put("rssMb", info.rss / 1024)
                        .put("description", info.description ?: "")
                        .put("at", info.timestamp),
                )
            }
        } catch (_: Exception) {
            // The system declining to answer is an answer we can live without.
        }
        return found
    }

    /**
     * Recent engine lines from this process's own logcat, keeping only lines
     * with one of the engine tags.
     */
    private fun engineLog(): List<String> = try {
        val process = ProcessBuilder(
            "logcat", "-d", "-v", "time", "-t", "800", "--pid=${Process.myPid()}",
        ).redirectErrorStream(true).start()
        // Output is read to the end before waiting, so a full pipe cannot stall the logcat
        // process.
        val lines = process.inputStream.bufferedReader().readLines()
        process.waitFor()
        // Of the last 800 lines, at most 40 matching lines of up to 300 characters are kept.
        lines
            .filter { line -> ENGINE_TAGS.any { it in line } }
            .filterNot { "CONSOLE(" in it }  // console lines already arrive through heard()
            .takeLast(LOG_LINES)
            .map { it.take(300) }
    } catch (_: Exception) {
        emptyList()
    }

    private fun memoryNow(context: Context): String = try {
        val manager = context.getSystemService(ActivityManager::class.java)
        val info = ActivityManager.MemoryInfo()
        // A missing manager throws here and the sample reads "?".
        manager!!.getMemoryInfo(info)
        "free=${info.availMem / MB}MB of ${info.totalMem / MB}MB " +
            "low=${info.lowMemory} threshold=${info.threshold / MB}MB" +
            if (manager.isLowRamDevice) " lowRamDevice" else ""
    } catch (_: Exception) {
        "?"
    }

    private fun reasonName(reason: Int): String = when (reason) {
        1 -> "EXIT_SELF"
        2 -> "SIGNALED"
        3 -> "LOW_MEMORY"
        4 -> "CRASH"
        5 -> "CRASH_NATIVE"
        6 -> "ANR"
        7 -> "INITIALIZATION_FAILURE"
        8 -> "PERMISSION_CHANGE"
        9 -> "EXCESSIVE_RESOURCE_USAGE"
        10 -> "USER_REQUESTED"
        11 -> "USER_STOPPED"
        12 -> "DEPENDENCY_DIED"
        13 -> "OTHER"
        14 -> "FREEZER"
        15 -> "PACKAGE_STATE_CHANGE"
        16 -> "PACKAGE_UPDATED"
        else -> "UNKNOWN_$reason"
    }

    private fun trimName(level: Int): String = when (level) {
        ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
        ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
        ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
        else -> "LEVEL_$level"
    }

    /**
     * Drops the oldest entries once past size. Locked because reports snapshot these rings from
     * other threads.
     */
    private fun push(ring: ArrayDeque<String>, line: String, size: Int) = synchronized(ring) {
        ring.addLast(line)
        while (ring.size > size) ring.removeFirst()
    }

    private fun snapshot(ring: ArrayDeque<String>): List<String> =
        synchronized(ring) { ring.toList() }

    private fun clock(): String =
        SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())

    private const val SAMPLES = 6
    private const val SAMPLE_MS = 20_000L
    private const val LINES = 20
    private const val LOG_LINES = 40
    private const val EXIT_WINDOW_MS = 120_000L
    private const val MB = 1024L * 1024
    private val ENGINE_TAGS = listOf("chromium", "cr_", "Pearl", "WebView")
}
