package app.zenberex.shell

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/** One guide read from the pearl: the track, its phrases, and the language. */
class NavGuide private constructor(
    val json: String,                 // the JSON this guide was read from
    val id: String,
    val mode: String,
    val to: String,
    val note: String,
    val tag: String,                  // BCP 47 language tag for number formatting
    val ask: String,
    val voiceLang: String,            // voice model language ("" = silent)
    val voiceName: String,            // preferred on-device voice, may be ""
    val metres: Double,
    val seconds: Double,
    val steps: List<Step>,
    val join: Double,
    private val words: Map<String, String>,
    private val compass: List<String>, // 8 directions, N first, clockwise
    private val lat: DoubleArray,
    private val lon: DoubleArray,
    private val cum: DoubleArray       // metres along track
) {
    /**
     * at is the value passed to the engine as the step position; ring holds at most 16 numbers and
     * road is null rather than empty.
     */
    class Step(val at: Double, val sign: String, val mark: String,
               val text: String, val soon: String,
               val ring: DoubleArray, val road: String?)

    val total: Double get() = cum.lastOrNull() ?: 0.0
    val end: Pair<Double, Double>? get() = if (lat.isEmpty()) null else lat.last() to lon.last()
    val voiced: Boolean get() = voiceLang.isNotEmpty()

    fun word(key: String): String = words[key].orEmpty()

    /** Same track and phrases with the voice dropped; null if it cannot be re-read. */
    fun silenced(): NavGuide? = try {
        // With voice set to null the re-read finds no voice object, so voiceLang becomes "" and
        // voiced is false.
        read(JSONObject(json).put("voice", JSONObject.NULL).toString())
    } catch (_: Exception) { null }

    /** The track as the engine sees it. */
    fun line(): NavTrack.Line = NavTrack.Line(
        lat, lon, cum,
        steps.map { NavTrack.Step(it.at, "${it.sign}|${it.text}", it.road, it.ring) },
        join
    )

    /** Join phrase: compass direction plus road name, or the route phrase when there is no road. */
    fun joinText(bearing: Double, road: String?): String {
        // Rounds to the nearest 45° sector. For 350°, 7.78 + 0.5 floors to 8, which wraps to index
        // 0 (N). For -30°, the floor is -1, which wraps to 7. Without an 8-entry compass, dir is
        // "".
        val dir = compass.getOrNull(Math.floorMod(Math.floor(bearing / 45.0 + 0.5).toInt(), 8))
            ?: ""
        // An empty road counts as no road.
        return if (!road.isNullOrEmpty()) word("join").replace("{dir}", dir).replace("{road}", road)
               else word("joinRoute").replace("{dir}", dir)
    }

    /**
     * "230 m" / "1.4 km": 10 m steps under 100 m, 25 m steps under 300 m,
     * 50 m steps under 950 m, tenths of a km under 9950 m, whole km after that.
     */
    fun distanceText(m: Double): String = distance(m, word("m"), word("km"))

    /** The same rounding with the spoken words. */
    fun distanceSaid(m: Double): String = distance(m, word("mSaid"), word("kmSaid"))

    private fun distance(m: Double, metresWord: String, kmWord: String): String {
        // Formatting follows the guide's language tag, with at most one decimal.
        val fmt = NumberFormat.getInstance(Locale.forLanguageTag(tag)).apply {
            maximumFractionDigits = 1
        }
        if (m < 950) {
            val step = when { m < 100 -> 10.0; m < 300 -> 25.0; else -> 50.0 }
            // Never below one step, so 3 m reads as 10 m. For 237 m, 237 / 25 = 9.48, which rounds
            // to 9, giving 225 m. Note that 949 m rounds to 950 m.
            val rounded = maxOf(step, (Math.rint(m / step) * step)).toLong()
            return metresWord.replace("{n}", fmt.format(rounded))
        }
        // 9949 m gives rint(99.49) / 10 = 9.9 km; 9950 m gives 10 km.
        val km = if (m < 9950) Math.rint(m / 100.0) / 10.0 else Math.rint(m / 1000.0)
        return kmWord.replace("{n}", fmt.format(km))
    }

    companion object {
        const val ARRIVE_MARK =
            "M12 21s-6.5-5.6-6.5-10.5a6.5 6.5 0 0 1 13 0C18.5 15.4 12 21 12 21zM12 8a2.5 2.5 0 1 0 0 5 2.5 2.5 0 1 0 0-5z"

        // Keep in sync with NavGuide.words.
        private val WORDS = listOf(
            "m", "km", "mSaid", "kmSaid", "eta", "arrived", "rerouting", "join", "joinRoute"
        )

        /**
         * Metres per degree of latitude, and of longitude at the equator; longitude is scaled by
         * cos(latitude) below.
         */
        const val M_LAT = 110_574.0
        const val M_LON = 111_320.0

        /** Speaking band for a distance at a speed: now, soon, far, or null. */
        fun band(distance: Double, mps: Double): String? {
            // Speed is floored at 4 m/s. At 10 m/s, "now" covers up to 40 m and "soon" covers
            // 60–140 m; 40–60 m returns null, so the bands do not run together.
            val speed = maxOf(4.0, mps)
            val now = maxOf(25.0, 4 * speed)
            if (distance <= now) return "now"
            val soon = maxOf(120.0, 14 * speed)
            if (distance <= soon && distance > now + 20) return "soon"
            // Above 16 m/s the early prompt moves out to 1200–2000 m.
            val far = if (speed > 16) 1200.0 to 2000.0 else 380.0 to 600.0
            return if (distance in far.first..far.second) "far" else null
        }

        fun read(json: String): NavGuide? {
            val v = try { JSONObject(json) } catch (_: Exception) { return null }
            // Only format version 1 is read.
            if (v.optInt("v") != 1) return null
            val id = v.optString("id").take(64)
            val line = v.optString("line")
            if (id.isEmpty() || line.length > 400_000) return null
            val decoded = decode(line)
            val lat = decoded.first
            val lon = decoded.second
            // Fewer than two points is rejected, so cum.last() below always has a value.
            if (lat.size < 2) return null
            val cum = DoubleArray(lat.size)
            for (i in 1 until lat.size) {
                val mid = (lat[i - 1] + lat[i]) / 2
                // Flat-earth segment length using the mid-latitude cosine; the first entry stays
                // 0.
                cum[i] = cum[i - 1] +
                    hypot((lat[i] - lat[i - 1]) * M_LAT, (lon[i] - lon[i - 1]) * M_LON * cos(Math.toRadians(mid)))
            }
            val rawSteps = v.optJSONArray("steps")
            // At most 2000 steps are read. Entries that are not objects are skipped, so the list
            // can be shorter than n.
            val n = minOf(rawSteps?.length() ?: 0, 2000)
            val steps = ArrayList<Step>(n)
            for (i in 0 until n) {
                val s = rawSteps?.optJSONObject(i) ?: continue
                val ring = s.optJSONArray("ring")
                steps.add(Step(
                    s.optDouble("at", 0.0), s.optString("sign").take(16),
                    s.optString("mark").take(400), s.optString("text").take(300),
                    s.optString("soon").take(340),
                    DoubleArray(minOf(ring?.length() ?: 0, 16)) { ring?.optDouble(it, 0.0) ?: 0.0 },
                    s.optString("road").take(200).ifEmpty { null }
                ))
            }
            val w = v.optJSONObject("words")
            // The compass is used only with exactly 8 entries.
            val compassArr = w?.optJSONArray("compass") ?: JSONArray()
            val voice = v.optJSONObject("voice")
            // The declared metres defaults to the computed track length. A non-finite join becomes
            // 0. Every WORDS key is present, "" when absent.
            return NavGuide(
                json = json, id = id,
                mode = v.optString("mode").take(8),
                to = v.optString("to").take(120),
                note = v.optString("note").take(300),
                tag = v.optString("tag").take(35).ifEmpty { "en" },
                ask = v.optString("ask").take(400),
                voiceLang = (voice?.optString("lang") ?: "").take(35),
                voiceName = (voice?.optString("voice") ?: "").take(200),
                metres = v.optDouble("metres", cum.last()),
                seconds = v.optDouble("seconds", 0.0),
                steps = steps,
                join = v.optDouble("join", 0.0).let { if (it.isFinite()) it else 0.0 },
                words = WORDS.associateWith { (w?.optString(it) ?: "").take(200) },
                compass = if (compassArr.length() == 8) List(8) { compassArr.optString(it).take(40) } else emptyList(),
                lat = lat, lon = lon, cum = cum
            )
        }

        /**
         * Decodes a polyline with 1e-6 precision into latitude and longitude
         * arrays; a truncated value reads as 0.
         */
        internal fun decode(text: String): Pair<DoubleArray, DoubleArray> {
            val lats = ArrayList<Double>(); val lons = ArrayList<Double>()
            var i = 0
            fun next(): Long {
                var shift = 0; var result = 0L
                while (true) {
                    // A truncated value yields 0. A trailing latitude with no longitude repeats
                    // the previous longitude.
                    if (i >= text.length) return 0
                    // Characters are offset by 63 and carry 5 bits each. Bit 0x20 marks that more
                    // chunks follow.
                    val b = text[i++].code - 63
                    result = result or ((b and 0x1F).toLong() shl shift)
                    shift += 5
                    if (b < 0x20) break
                }
                // The low bit holds the sign.
                return if (result and 1L != 0L) result.inv() shr 1 else result shr 1
            }
            var la = 0L; var lo = 0L
            while (i < text.length) {
                // Values are deltas from the previous point.
                la += next(); lo += next()
                lats.add(la / 1e6); lons.add(lo / 1e6)
            }
            return lats.toDoubleArray() to lons.toDoubleArray()
        }

        /**
         * A guide for the corrected track that keeps the earlier destination,
         * question, language tag and voice. Null = invalid.
         */
        fun rerouted(fresh: NavGuide, was: NavGuide): NavGuide? {
            val v = try { JSONObject(fresh.json) } catch (_: Exception) { return null }
            // The fresh track and steps are kept. Without an earlier voice, the fresh guide's
            // voice stays.
            v.put("to", was.to).put("ask", was.ask).put("tag", was.tag)
            if (was.voiced) v.put("voice", JSONObject().put("lang", was.voiceLang).put("voice", was.voiceName))
            return read(v.toString())
        }
    }
}
