/*
 * Converts text to byte-level BPE token ids and back for a speech model's decoder, and exposes
 * that model's special-token ids. read builds an instance from one JSON object holding the
 * vocabulary, the merge list, a language table and the special ids; the constructor then indexes
 * vocabulary strings to ids and merge pairs to ranks. encode splits text with the pre-tokenizer
 * regex, maps each UTF-8 byte of a piece to a printable char, and lets bpe merge adjacent pairs by
 * lowest rank, caching each piece's result. decode reverses the byte mapping.
 */
package app.zenberex.shell

import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** GPT-2 byte-level BPE tokenizer (Whisper's). */
class HearWords(
    private val vocab: Array<String>,
    merges: List<String>,
    private val langs: Map<String, Int>,
    val sot: Int, val eot: Int, val transcribe: Int, val noTimestamps: Int,
    val noSpeech: Int, val prev: Int, val suppress: IntArray, val beginSuppress: IntArray,
) {
    /**
     * Vocabulary string to its index; if a string repeats, the later index wins because put
     * overwrites.
     */
    private val ids = HashMap<String, Int>(vocab.size * 2).apply { for ((i, s) in vocab.withIndex()) put(s, i) }
    /**
     * Each merge line, written as two parts joined by a space, maps to its position, so earlier
     * lines rank lower and merge first.
     */
    private val ranks = HashMap<String, Int>(merges.size * 2).apply { for ((i, m) in merges.withIndex()) put(m, i) }
    /**
     * Keeps bpe output per mapped piece for the life of the instance.
     */
    private val cache = HashMap<String, List<Int>>()

    val langIds: Collection<Int> get() = langs.values

    companion object {
        // Whisper/GPT-2 pre-tokenizer split (Unicode \p{L}\p{N})
        private val SPLIT = Regex("'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+")

        private val BYTE_CHAR: CharArray                 // byte value -> printable char
        private val CHAR_BYTE: Map<Char, Int>
        init {
            // These ranges cover 188 byte values. The other 68 get 256, 257, … in ascending byte
            // order, so space, the 33rd such byte, becomes char 288.
            val bs = (33..126) + (161..172) + (174..255)
            var n = 0
            // printable bytes map to themselves, the rest to 256 + n in byte order
            BYTE_CHAR = CharArray(256) { b -> if (b in bs) b.toChar() else (256 + n++).toChar() }
            // Inverse of BYTE_CHAR, used by decode to get bytes back.
            CHAR_BYTE = BYTE_CHAR.withIndex().associate { (i, c) -> c to i }
        }

        private fun JSONObject.readInts(key: String): IntArray {
            val a = getJSONArray(key); return IntArray(a.length()) { a.getInt(it) }
        }
        private fun JSONObject.readStrings(key: String): List<String> {
            val a = getJSONArray(key); return List(a.length()) { a.optString(it) }
        }

        fun read(json: JSONObject): HearWords {
            val lo = json.getJSONObject("langs")
            // Language code to its token id.
            val langs = lo.keys().asSequence().associateWith { lo.getInt(it) }
            return HearWords(
                json.readStrings("vocab").toTypedArray(), json.readStrings("merges"), langs,
                json.getInt("sot"), json.getInt("eot"), json.getInt("transcribe"),
                json.getInt("noTimestamps"), json.getInt("noSpeech"), json.getInt("prev"),
                json.readInts("suppress"), json.readInts("beginSuppress"),
            )
        }
    }

    /** Language token for a BCP-47 tag ("ja", "zh-CN" → "zh"), or null if not a Whisper language. */
    fun lang(tag: String): Int? {
        // "en_US" becomes "en" and "zh-CN" becomes "zh".
        val code = tag.substringBefore('-').substringBefore('_').lowercase()
        return langs[code]
    }

    /** BPE token ids for the text, without special tokens. */
    fun encode(text: String): List<Int> = buildList {
        for (m in SPLIT.findAll(text)) {
            // The mask turns signed bytes into 0..255 table indexes. "é" is two UTF-8 bytes, so it
            // becomes two chars.
            val word = m.value.toByteArray().joinToString("") { BYTE_CHAR[it.toInt() and 0xFF].toString() }
            addAll(cache.getOrPut(word) { bpe(word) })
        }
    }

    private fun bpe(word: String): List<Int> {
        var parts = word.map { it.toString() }
        while (parts.size > 1) {
            var best = -1; var rank = Int.MAX_VALUE
            for (i in 0 until parts.size - 1) {
                // The key uses the same space-joined form as the merge lines.
                val r = ranks["${parts[i]} ${parts[i + 1]}"] ?: continue
                if (r < rank) { rank = r; best = i }
            }
            // No adjacent pair appears in the merges, so the piece is final.
            if (best < 0) break
            val p = parts[best]; val q = parts[best + 1]; val merged = p + q
            parts = ArrayList<String>(parts.size).apply {
                var i = 0
                while (i < parts.size) {
                    // Every non-overlapping occurrence of the best pair merges, scanning left to
                    // right: with the pair "a a", the parts a, a, a become aa, a.
                    if (i < parts.size - 1 && parts[i] == p && parts[i + 1] == q) { add(merged); i += 2 }
                    else { add(parts[i]); i++ }
                }
            }
        }
        // Parts missing from the vocabulary yield no id.
        return parts.mapNotNull { ids[it] }
    }

    /** Decode sampled text tokens (ids < eot) → UTF-8 text; special ids drop cleanly. */
    fun decode(tokens: List<Int>): String {
        val bytes = ByteArrayOutputStream()
        for (t in tokens) {
            // Ids at or above eot, and negative ids, add no bytes.
            if (t !in 0 until eot) continue
            for (c in vocab[t]) CHAR_BYTE[c]?.let { bytes.write(it) }
        }
        // Bytes from all tokens are joined before the String is built, so a character split across
        // tokens comes back whole.
        return String(bytes.toByteArray())
    }
}
