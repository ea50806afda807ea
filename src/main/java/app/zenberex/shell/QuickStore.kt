package app.zenberex.shell

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Quick-reply state mirrored from the web: the order of the canonical references, their
// words, and per-conversation stock of encrypted entries.
//
// This store only has to not crash on garbage: every JSON parse is in try and every field
// is shape-checked. It never sees a message plaintext: `words` are the designated-text
// sentences and the entries are ciphertext envelopes.
//
// Reads are frequent, so the state is cached behind a small lock; a sync rewrites it whole.
object QuickStore {
    private const val PREFS = "pearl.quick"

    // Fixed set: a hard allowlist of references.
    val KNOWN = listOf("ok", "onMyWay", "cantTalk", "callLater")

    private val lock = Any()
    @Volatile private var cached: JSONObject? = null

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // One entry = a ciphertext envelope tagged by a canonical reference. This is a
    // crash-safety check of its shape, not a full schema validator.
    fun valid(e: JSONObject?): Boolean {
        if (e == null) return false
        val cid = e.optString("clientId")
        val ct = e.optString("ciphertext")
        // A missing "r" or "clientId" reads as "", so it fails these checks. For example, a
        // 7-character clientId is rejected and a 64-character one passes.
        if (e.optString("r") !in KNOWN || cid.length !in 8..64) return false
        if (ct.isEmpty() || ct.length > 4096) return false
        if (e.optString("iv").length != 16) return false
        // keyEpoch must already be an Int in the JSON. A quoted number, a fraction or a value too
        // large for Int is rejected.
        if (e.opt("keyEpoch") !is Int || e.optInt("keyEpoch") < 0) return false
        return true
    }

    // Accept the versioned blob from the web. Returns false on anything malformed so
    // a corrupt sync keeps the last-good state intact instead of wiping it.
    fun sync(ctx: Context, json: String): Boolean {
        val root = try { JSONObject(json) } catch (_: Exception) { return false }
        // A missing "v" reads as 0, so only an explicit version 1 is accepted.
        if (root.optInt("v") != 1) return false
        val roomsIn = root.optJSONArray("rooms") ?: return false

        val stock = JSONObject()
        for (i in 0 until roomsIn.length()) {
            val room = roomsIn.optJSONObject(i) ?: continue
            val conv = room.optString("conversationId")
            // A room without an id is skipped. If two rooms share an id, the later one replaces
            // the earlier one.
            if (conv.isEmpty()) continue
            // A room with no "stock" is still recorded, with an empty list.
            val st = room.optJSONArray("stock") ?: JSONArray()
            val arr = JSONArray()
            for (j in 0 until st.length()) {
                val e = st.optJSONObject(j) ?: continue
                if (valid(e)) arr.put(e)
            }
            stock.put(conv, arr)
        }

        val order = JSONArray()
        // Only a missing "order" falls back to all known references. An empty array hides every
        // slot, and duplicates are kept.
        val orderIn = root.optJSONArray("order") ?: run {
            for (r in KNOWN) order.put(r) // every known reference, in canonical order
            null
        }
        if (orderIn != null) {
            for (i in 0 until orderIn.length()) {
                val r = orderIn.optString(i)
                if (r in KNOWN) order.put(r)
            }
        }

        val words = JSONObject()
        root.optJSONObject("words")?.let { w ->
            w.keys().forEach { k ->
                val v = w.optString(k)
                // Word keys are not checked against KNOWN. Only values of 1 to 80 characters are
                // stored.
                if (v.isNotEmpty() && v.length <= 80) words.put(k, v)
            }
        }

        val state = JSONObject().put("order", order).put("words", words).put("stock", stock)
        // Writing and caching under the lock keeps change() from persisting a root older than this
        // one.
        synchronized(lock) {
            prefs(ctx).edit().putString("state", state.toString()).apply()
            cached = state
        }
        return true
    }

    // Forget all quick-reply state.
    fun clear(ctx: Context) {
        synchronized(lock) {
            prefs(ctx).edit().remove("state").apply()
            cached = null
        }
    }

    private fun state(ctx: Context): JSONObject? {
        // The cached read takes no lock. @Volatile makes the latest published state visible to it.
        cached?.let { return it }
        synchronized(lock) {
            cached?.let { return it }
            val raw = prefs(ctx).getString("state", null) ?: return null
            // Unreadable stored state is not cached, so each call tries the parse again.
            return try { JSONObject(raw).also { cached = it } } catch (_: Exception) { null }
        }
    }

    // Visible slots in order, limited to known references.
    fun order(ctx: Context): List<String> {
        val arr = state(ctx)?.optJSONArray("order") ?: return KNOWN
        return (0 until arr.length()).map { arr.optString(it) }.filter { it in KNOWN }
    }

    // Words for a reference; native fallback copy only when `words` lacks it.
    fun word(ctx: Context, key: String): String {
        val s = state(ctx)?.optJSONObject("words")?.optString(key)
        if (!s.isNullOrEmpty()) return s
        return when (key) {
            "ok" -> ctx.getString(R.string.quick_ok)
            "onMyWay" -> ctx.getString(R.string.quick_on_my_way)
            "cantTalk" -> ctx.getString(R.string.quick_cant_talk)
            "callLater" -> ctx.getString(R.string.quick_call_later)
            "failed" -> ctx.getString(R.string.quick_failed)
            else -> key
        }
    }

    // Map a received text back to its canonical reference, or null if none matches.
    fun keyFor(ctx: Context, text: CharSequence?): String? {
        val t = text?.toString()?.trim() ?: return null
        // The trimmed text must equal a word exactly. Only visible slots are tried, and the first
        // match wins.
        return order(ctx).firstOrNull { word(ctx, it) == t }
    }

    fun has(ctx: Context, conversationId: String): Boolean {
        val st = state(ctx)?.optJSONObject("stock")?.optJSONArray(conversationId)?.length() ?: 0
        return st > 0
    }

    // Mutate one conversation's stock in the cached state and persist it.
    private fun change(ctx: Context, conversationId: String, body: (MutableList<JSONObject>) -> Unit) {
        synchronized(lock) {
            // A conversation with no stock array is left untouched, so take returns null and
            // putBack does nothing.
            val root = state(ctx) ?: return
            val stock = root.optJSONObject("stock") ?: return
            val arr = stock.optJSONArray(conversationId) ?: return
            // The list is built from the cached root's arrays, so the cache and the prefs copy
            // change together.
            val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
            body(list)
            stock.put(conversationId, JSONArray(list))
            prefs(ctx).edit().putString("state", root.toString()).apply()
        }
    }

    // Remove and return the first entry for a reference, or null if there is none.
    fun take(ctx: Context, conversationId: String, r: String): JSONObject? {
        var taken: JSONObject? = null
        change(ctx, conversationId) { l ->
            val i = l.indexOfFirst { it.optString("r") == r }
            if (i >= 0) taken = l.removeAt(i)
        }
        return taken
    }

    /**
     * The entry is appended without calling valid(), so it goes behind any remaining entries.
     */
    fun putBack(ctx: Context, conversationId: String, entry: JSONObject) = change(ctx, conversationId) { it.add(entry) }

    fun drop(ctx: Context, conversationId: String) = change(ctx, conversationId) { it.clear() }
}
