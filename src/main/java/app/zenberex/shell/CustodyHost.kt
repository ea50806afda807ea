/*
 * Runs custody requests from the page one at a time on a background thread, parks each JSON answer
 * under its request id, and then fires a "pearl:custody" event carrying only that id, so the page
 * fetches the answer with take. The four lock operations go to a biometric helper with its own key
 * prefix, and every other operation goes to a KeyService whose records live in no-backup storage.
 * Both helpers are built lazily and read the current host when they need an activity. attach sets
 * that host. The first attach also queues the removal of older biometric preferences and keystore
 * entries.
 */
package app.zenberex.shell

import android.content.Context
import app.zenberex.shell.confidential.B64
import app.zenberex.shell.confidential.BioAnswer
import app.zenberex.shell.confidential.BioSay
import app.zenberex.shell.confidential.Biometric
import app.zenberex.shell.confidential.KeyService
import app.zenberex.shell.confidential.KeystoreBio
import app.zenberex.shell.confidential.KeystoreChip
import app.zenberex.shell.confidential.SpaceFile
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

object CustodyHost {
    /**
     * Read from the worker thread, so it is volatile to see the latest attach or detach.
     */
    @Volatile private var host: MainActivity? = null
    @Volatile private var service: KeyService? = null

    /**
     * A request whose id fails this pattern gets no answer and no event. The id must be
     * "custody-", then 12 lowercase hex digits, a dash, and 1 to 15 digits.
     */
    private val ID = Regex("^custody-[0-9a-f]{12}-[0-9]{1,15}$")
    private const val MAX_ARGS = 8 * 1024 * 1024
    /**
     * Once 256 answers are parked, a new answer is dropped but its event still fires, so take then
     * returns null.
     */
    private const val MAX_HELD = 256
    private const val KEEP_MS = 120_000L
    private const val REFUSED = "{\"error\":\"args\"}"

    /**
     * A single thread means keystore and file work never overlap, and requests are answered in the
     * order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "pearl-custody").apply { isDaemon = true } }

    private class Answer(val text: String, val at: Long)
    private val answers = ConcurrentHashMap<String, Answer>()

    /**
     * The retired flag lets only the first attach in a process queue the cleanup.
     */
    fun attach(activity: MainActivity) { host = activity; if (!retired) { retired = true; val app = activity.applicationContext; worker.execute { retireOldBio(app) } } }
    /**
     * The host is cleared only if it is this activity, so a newer activity that attached first
     * stays the host.
     */
    fun detach(activity: MainActivity) { if (host === activity) host = null }

    private val LOCK_OPS = setOf("lockKind", "lockSeal", "lockOpen", "lockRelease")
    private const val LOCK_PREFIX = "pearl.lock.bio."
    @Volatile private var lockBio: Biometric? = null

    @Volatile private var retired = false
    private const val OLD_BIO_PREFS = "pearl.conf.bio"
    private val OLD_BIO_KEYS = listOf("pearl.conf.bio", "pearl.conf.bio.next")

    private fun retireOldBio(context: Context) {
        try {
            context.deleteSharedPreferences(OLD_BIO_PREFS)
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            for (a in OLD_BIO_KEYS) if (ks.containsAlias(a)) ks.deleteEntry(a)
        } catch (_: Exception) { }
    }

    private fun lockBio(context: Context): Biometric =
        lockBio ?: synchronized(this) {
            lockBio ?: KeystoreBio(context, prefix = LOCK_PREFIX) { host }.also { lockBio = it }
        }

    /**
     * Returns {"ok": result} or {"error": why}. Any exception, such as a missing key or bad
     * base64, becomes "failed".
     */
    private fun lockAnswer(bio: Biometric, op: String, args: String): String {
        try {
            val a = JSONObject(args)
            val say = a.optJSONObject("say")?.let { BioSay(it.optString("title", " "), it.optString("cancel", " ")) }
            val result: Any = when (op) {
                "lockKind" -> bio.kind() ?: JSONObject.NULL
                "lockSeal" -> {
                    val root = B64.decode(a.getString("root"))
                    try {
                        // Sealing needs a 32-byte root and a prompt text. The finally block zeroes
                        // the decoded root even when the request is refused.
                        if (root.size == 32 && say != null) {
                            // A null from seal is reported as a cancel.
                            val s = bio.seal(root, say) ?: return fault("cancel")
                            B64.encode(s)
                        } else return REFUSED
                    } finally { root.fill(0) }
                }
                "lockOpen" -> {
                    val sealed = B64.decode(a.getString("sealed"))
                    when (val out = if (say != null) bio.open(sealed, say) else return REFUSED) {
                        is BioAnswer.Root -> try { B64.encode(out.root) } finally { out.root.fill(0) }
                        BioAnswer.Cancel -> return fault("cancel")
                        BioAnswer.Changed -> return fault("changed")
                        BioAnswer.Pin -> return fault("pin")
                    }
                }
                "lockRelease" -> {
                    bio.release(B64.decode(a.getString("sealed")))
                    JSONObject()
                }
                else -> return fault("op")
            }
            return JSONObject().put("ok", result).toString()
        } catch (e: Exception) { return fault("failed") }
    }

    private fun fault(why: String): String = JSONObject().put("error", why).toString()

    fun oldKeysHeld(): Boolean = try {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .containsAlias("pearl.confidential.hardware")
    } catch (_: Exception) { false }

    /**
     * Built once under the same double-checked lock as lockBio. waiting reports whether the older
     * hardware alias is still in the keystore.
     */
    private fun service(context: Context): KeyService =
        service ?: synchronized(this) {
            service ?: KeyService(
                records = SpaceFile(File(context.noBackupFilesDir, "confidential-v2")),
                chip = KeystoreChip(),
                bio = KeystoreBio(context) { host },
                waiting = { CustodyHost.oldKeysHeld() },
            ).also { service = it }
        }

    // Answers are parked under their id until the page takes them.
    fun run(activity: MainActivity, id: String, op: String, args: String) {
        if (!ID.matches(id)) return
        // The keystore helpers get the application context. The activity is kept only as the event
        // target when no host is attached.
        val app = activity.applicationContext
        worker.execute {
            // The limit counts characters, not bytes. Args over it are refused without being
            // parsed.
            val text = if (args.length > MAX_ARGS) REFUSED
                else if (op in LOCK_OPS) lockAnswer(lockBio(app), op, args)
                else service(app).answer(op, args)
            val now = System.currentTimeMillis()
            // Answers older than two minutes are pruned before each store, which frees room under
            // MAX_HELD.
            answers.entries.removeAll { now - it.value.at > KEEP_MS }
            if (answers.size < MAX_HELD) answers[id] = Answer(text, now)
            (host ?: activity).dispatchShellEvent(
                "pearl:custody",
                JSONObject().put("id", id).toString(),
            )
        }
    }

    /**
     * Removing the answer means it can be taken only once, and a second take gets null.
     */
    fun take(id: String): String? = answers.remove(id)?.text

    fun away() {
        // Queued behind any pending requests. It does nothing if the service was never built or is
        // not open.
        worker.execute {
            if (service?.open() == true) {
                service!!.lock()
                host?.dispatchShellEvent("pearl:custody", "{locked:true}")
            }
        }
    }
}
