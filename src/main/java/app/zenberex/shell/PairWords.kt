/*
 * Supplies pair labels from an optional JSON object, falling back to string resources when a key
 * is absent or empty.
 */
package app.zenberex.shell

import android.content.Context
import org.json.JSONObject

/** 配对相关的文案：先取 json 里的，缺了就用本地字符串资源。 */
class PairWords(private val json: JSONObject?, private val context: Context) {

    /**
     * A null json, a missing key or an empty value all use the resource; the getters re-read on
     * every access.
     */
    private fun word(key: String, fallback: Int) = json?.optString(key)?.takeIf { it.isNotEmpty() }
        ?: context.getString(fallback)

    val touch: String get() = word("touch", R.string.pair_touch)
    val sent: String get() = word("sent", R.string.pair_sent)
    val wait: String get() = word("wait", R.string.pair_wait)
    val open: String get() = word("open", R.string.pair_open)
    val asleep: String get() = word("asleep", R.string.pair_asleep)
    val awake: String get() = word("awake", R.string.pair_awake)
    val you: String get() = word("you", R.string.pair_you)

    /** 模板里 \u0001 换成谁，\u0002 换成说了什么。 */
    fun said(who: String, what: String) = (json?.optString("said")?.takeIf { it.isNotEmpty() } ?: "\u0001: \u0002")
        .replace("\u0001", who).replace("\u0002", what)

    /**
     * Looks up g in the gestures object; a null g, a missing object or an empty name falls back to
     * the touch label.
     */
    fun gesture(g: String?) = (g?.let { json?.optJSONObject("gestures")?.optString(it) } ?: "")
        .takeIf { it.isNotEmpty() } ?: touch
}
