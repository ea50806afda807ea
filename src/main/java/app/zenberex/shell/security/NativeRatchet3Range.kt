package app.zenberex.shell.security

import kotlin.math.max
import kotlin.math.min

object NativeRatchet3Range {
    private val single = Regex("""bytes=(\d{0,18})-(\d{0,18})""")

    // One range per request. Anything that is not a single range is answered
    // in full; an unsatisfiable range yields null.
    fun parse(header: String?, length: Long): NativeRatchet3Span? {
        if (header == null) {
            return NativeRatchet3Span(0, length, false)
        }
        val match = single.matchEntire(header.trim()) ?: return NativeRatchet3Span(0, length, false)
        val (opened, closed) = match.destructured
        // `bytes=-` matches the pattern but names no range, so the whole body is served.
        if (opened.isEmpty() && closed.isEmpty()) {
            return NativeRatchet3Span(0, length, false)
        }
        if (opened.isEmpty()) {
            // Suffix range. It is only satisfiable when there are bytes to
            // take it from and it asks for at least one.
            val wanted = closed.toLong()
            if (wanted == 0L || length == 0L) {
                return null
            }
            // A suffix longer than the body clamps to all of it: length 10 with `bytes=-50` gives
            // 0 until 10.
            return NativeRatchet3Span(max(0, length - wanted), length, true)
        }
        // The regex admits at most eighteen digits, so the value always fits `Long`.
        val from = opened.toLong()
        if (from >= length) {
            return null
        }
        var above = length
        if (closed.isNotEmpty()) {
            // The header's end is inclusive and `until` is exclusive, hence the +1. `bytes=0-99`
            // on 50 bytes gives until 50.
            above = min(above, closed.toLong() + 1)
        }
        if (above <= from) {
            // `bytes=9-3`: syntactically fine, unsatisfiable.
            return null
        }
        return NativeRatchet3Span(from, above, true)
    }
}
