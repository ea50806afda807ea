/*
 * Keeps paired-conversation state in a private SharedPreferences file, with PNG pictures stored
 * under filesDir/pair. sync replaces the whole state from a versioned JSON payload. It writes
 * pictures to files and per-pair stock queues to their own keys, strips those fields, and stores
 * and caches the rest. Pairs that no longer appear have their data dropped. Readers go through a
 * volatile in-memory copy of the parsed state and fall back to the stored "state" string.
 * Read-modify-write steps share one lock, while ended notices and the widget refresh run after the
 * lock is released.
 */
package app.zenberex.shell

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stored pair state. Portraits and their asleep variants live as PNGs,
 * deliverables are per-gesture stock queues, and the seen cursor only moves
 * forward.
 */
object PairStore {
    private const val PREFS = "pearl.pair"

    /**
     * Guards sync, clear, take, putBack and markSeen, so that no two read-modify-write passes over
     * the same keys interleave.
     */
    private val lock = Any()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Creates the folder on every call, so callers can write into it without checking first.
     */
    private fun dir(context: Context) = File(context.filesDir, "pair").apply { mkdirs() }

    /** A file directly inside the pair folder, or null when [name] would lead elsewhere. */
    private fun pairFile(context: Context, name: String): File? = runCatching {
        val base = dir(context)
        val file = File(base, name)
        // Comparing canonical parents rejects names with separators or "..": "../x.png" resolves
        // to filesDir itself, so the result is null. Any I/O error while canonicalising also
        // yields null.
        if (file.canonicalFile.parentFile == base.canonicalFile) file else null
    }.getOrNull()

    fun sync(context: Context, json: String): Boolean {
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return false
        // A missing "v" reads as 0 and is rejected like any other version, leaving stored state
        // untouched.
        if (obj.optInt("v") != 1) return false
        // Declared outside the lock so the ended notices can run after it is released.
        val ended: Set<String>
        synchronized(lock) {
            val pairs = obj.optJSONArray("pairs") ?: JSONArray()
            val p = prefs(context)
            val edit = p.edit()
            val seenIds = mutableSetOf<String>()
            val stripped = JSONArray()
            for (i in 0 until pairs.length()) {
                val pair = pairs.optJSONObject(i) ?: continue
                val conv = pair.optString("conversationId")
                // Entries without a conversation ID are skipped entirely, so they are neither
                // stored nor counted as still present.
                if (conv.isEmpty()) continue
                seenIds += conv
                // An empty or missing picture string keeps the existing file, because writePicture
                // returns early.
                writePicture(context, "$conv.png", pair.optString("picture"))
                writePicture(context, "$conv-asleep.png", pair.optString("asleep"))
                val stock = pair.optJSONArray("stock") ?: JSONArray()
                // The queue is replaced wholesale, and a missing array empties it.
                edit.putString("stock:$conv", stock.toString())
                // Taking the max keeps the cursor from moving backwards: stored 500 and payload
                // 300 keeps 500. A missing field reads as 0.
                edit.putLong(
                    "seen:$conv",
                    maxOf(p.getLong("seen:$conv", 0), pair.optLong("seen")),
                )
                edit.putLong(
                    "sent:$conv",
                    maxOf(p.getLong("sent:$conv", 0), pair.optLong("lastSent")),
                )
                // The pictures and stock now live elsewhere, so only the remaining metadata goes
                // into the stored and cached state.
                pair.remove("picture")
                pair.remove("asleep")
                pair.remove("stock")
                stripped.put(pair)
            }
            // Pairs missing from this sync have ended; drop their data.
            ended = ids(context) - seenIds
            for (conv in ended) forget(context, edit, conv)
            obj.put("pairs", stripped)
            // apply writes asynchronously, so cached is set right after to let readers see the new
            // state immediately.
            edit.putString("state", obj.toString()).apply()
            cached = obj
        }
        for (conv in ended) PairNotify.ended(context, conv)
        PairWidget.refresh(context)
        return true
    }

    /** Drops every pair together with its stored data. */
    fun clear(context: Context) {
        val gone: Set<String>
        synchronized(lock) {
            gone = ids(context)
            val edit = prefs(context).edit()
            for (conv in gone) forget(context, edit, conv)
            // Removing "state" and nulling cached makes state() return null, so every reader falls
            // back to its defaults.
            edit.remove("state").apply()
            cached = null
        }
        for (conv in gone) PairNotify.ended(context, conv)
        PairWidget.refresh(context)
    }

    /** Removes every per-pair key and both pictures of the pair. */
    private fun forget(context: Context, edit: SharedPreferences.Editor, conv: String) {
        // The "last" and "lastAt" keys are the ones noteArrived writes. The spot keys are not
        // per-pair and survive.
        for (key in listOf("stock", "seen", "sent", "last", "lastAt")) {
            edit.remove("$key:$conv")
        }
        pairFile(context, "$conv.png")?.delete()
        pairFile(context, "$conv-asleep.png")?.delete()
    }

    /**
     * Replaced outside any read path's lock, and Volatile makes a new value from sync or clear
     * visible to other threads.
     */
    @Volatile
    private var cached: JSONObject? = null

    private fun state(context: Context): JSONObject? {
        cached?.let { return it }
        val raw = prefs(context).getString("state", null) ?: return null
        // Unparseable stored text returns null without caching, so it is parsed again on the next
        // call.
        return runCatching { JSONObject(raw) }.getOrNull()?.also { cached = it }
    }

    private fun ids(context: Context): Set<String> =
        state(context)?.optJSONArray("pairs")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("conversationId") }
        }?.toSet() ?: emptySet()

    fun words(context: Context): PairWords = PairWords(wordsJson(context), context)

    fun wordsJson(context: Context): JSONObject? =
        state(context)?.optJSONObject("words")

    /**
     * Defaults apply when no state is stored or the key is absent: visits true, over false, buzz
     * true and gap 60_000.
     */
    fun visits(context: Context): Boolean = state(context)?.optBoolean("visits", true) ?: true

    fun overApps(context: Context): Boolean = state(context)?.optBoolean("over", false) ?: false

    fun buzz(context: Context): Boolean = state(context)?.optBoolean("buzz", true) ?: true

    fun gap(context: Context): Long = state(context)?.optLong("gap", 60_000L) ?: 60_000L

    fun pairs(context: Context): List<Paired> =
        state(context)?.optJSONArray("pairs")?.let { array ->
            (0 until array.length()).mapNotNull { read(array.optJSONObject(it)) }
        } ?: emptyList()

    fun find(context: Context, conversationId: String): Paired? =
        pairs(context).firstOrNull { it.conversationId == conversationId }

    /**
     * A pair without a "them" object is dropped. A keys entry is skipped when its name is not an
     * integer or its value is not unpadded URL-safe Base64. Hours default to -1, and a JSON-null
     * or empty zone becomes null.
     */
    private fun read(pair: JSONObject?): Paired? {
        pair ?: return null
        val them = pair.optJSONObject("them") ?: return null
        val hours = them.optJSONObject("hours")
        val keys = pair.optJSONObject("keys")
        val keyMap = mutableMapOf<Int, ByteArray>()
        keys?.keys()?.forEach { k ->
            val bytes = runCatching {
                Base64.decode(keys.optString(k), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            }.getOrNull() ?: return@forEach
            k.toIntOrNull()?.let { keyMap[it] = bytes }
        }
        return Paired(
            conversationId = pair.optString("conversationId"),
            selfId = pair.optString("selfId"),
            themId = them.optString("id"),
            name = them.optString("name"),
            zone = if (them.isNull("zone")) null else them.optString("zone").ifEmpty { null },
            hoursFrom = hours?.optInt("from", -1) ?: -1,
            hoursTo = hours?.optInt("to", -1) ?: -1,
            line = pair.optString("line"),
            muted = pair.optLong("muted"),
            keys = keyMap,
        )
    }

    /** Decoded on demand; null when the file is missing. */
    fun picture(context: Context, conversationId: String, asleep: Boolean = false): Bitmap? {
        val file = pairFile(context, if (asleep) "$conversationId-asleep.png" else "$conversationId.png")
            ?: return null
        // decodeFile itself returns null for a file that cannot be decoded.
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    private fun writePicture(context: Context, name: String, b64: String) {
        if (b64.isEmpty()) return
        // Bad Base64 or a failed write is swallowed, leaving any earlier file in place.
        runCatching { pairFile(context, name)?.writeBytes(Base64.decode(b64, Base64.DEFAULT)) }
    }

    private fun stock(context: Context, conversationId: String): JSONArray =
        runCatching { JSONArray(prefs(context).getString("stock:$conversationId", "[]")) }.getOrElse { JSONArray() }

    /**
     * Removes the first entry with a matching "g", in queue order. For a queue [a, b, a], taking
     * "a" returns the first entry and leaves [b, a]. When nothing matches it writes nothing and
     * returns null.
     */
    fun take(context: Context, conversationId: String, gesture: String): JSONObject? = synchronized(lock) {
        val array = stock(context, conversationId)
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            if (item.optString("g") == gesture) {
                // Removing shifts the later items, which is harmless because the method returns at
                // once.
                array.remove(i)
                prefs(context).edit().putString("stock:$conversationId", array.toString()).apply()
                return item
            }
        }
        null
    }

    fun putBack(context: Context, conversationId: String, entry: JSONObject) {
        synchronized(lock) {
            // Ignored once the pair is no longer in the state, so no stock key is recreated for a
            // forgotten pair. The entry is appended at the end, not at its old position.
            if (find(context, conversationId) == null) return
            val array = stock(context, conversationId)
            array.put(entry)
            prefs(context).edit().putString("stock:$conversationId", array.toString()).apply()
        }
    }

    fun seen(context: Context, conversationId: String): Long =
        prefs(context).getLong("seen:$conversationId", 0)

    /**
     * Only moves forward, and the lock keeps the comparison and the write together, alongside
     * sync's max.
     */
    fun markSeen(context: Context, conversationId: String, at: Long) = synchronized(lock) {
        if (at > seen(context, conversationId)) {
            prefs(context).edit().putLong("seen:$conversationId", at).apply()
        }
    }

    fun lastSent(context: Context, conversationId: String): Long =
        prefs(context).getLong("sent:$conversationId", 0)

    /**
     * Overwrites without comparison, unlike markSeen. Only sync applies a max to this key.
     */
    fun noteSent(context: Context, conversationId: String, at: Long) {
        prefs(context).edit().putLong("sent:$conversationId", at).apply()
    }

    fun noteArrived(context: Context, conversationId: String, gesture: String?, at: Long) {
        // A null gesture is stored as "", which lastArrived turns back into null.
        prefs(context).edit()
            .putString("last:$conversationId", gesture ?: "")
            .putLong("lastAt:$conversationId", at).apply()
    }

    fun lastArrived(context: Context, conversationId: String): Pair<String?, Long>? {
        val at = prefs(context).getLong("lastAt:$conversationId", 0)
        // 0 means no arrival has been recorded.
        if (at == 0L) return null
        val g = prefs(context).getString("last:$conversationId", "") ?: ""
        return (g.ifEmpty { null }) to at
    }

    /** Where the companion was last dropped: which side, and its y position. */
    fun spot(context: Context): Pair<Boolean, Float> = (
        prefs(context).getBoolean("spot.left", false) to
            prefs(context).getFloat("spot.y", 0.3f)
        )

    /**
     * Stored under fixed keys, separate from the pair data, so clear and sync leave the last
     * position alone.
     */
    fun keepSpot(context: Context, left: Boolean, y: Float) {
        prefs(context).edit().putBoolean("spot.left", left).putFloat("spot.y", y).apply()
    }
}
