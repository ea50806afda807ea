/*
 * Rate limiter that keeps accepted timestamps through the injected read and write callbacks. It
 * allows a reservation only when fewer than 30 fall in the last day and fewer than 5 in the last
 * minute. All instances share one companion lock, so every reservation runs one at a time.
 */
package app.zenberex.shell.security

class HardwareMixBudget(
    private val read: () -> String?,
    private val write: (String) -> Boolean
) {
    // Stored state is "1" followed by ascending timestamps, comma separated.
    fun reserve(now: Long): Boolean = synchronized(lock) {
        if (now < 0) return@synchronized false
        try {
            val times = read()?.let { raw ->
                if (raw.length > 512) return@synchronized false
                val fields = raw.split(',')
                // The field count must be 2 to 31, so 1 to 30 timestamps; a null read counts as an
                // empty history.
                if (fields.first() != "1" || fields.size !in 2 until 32) {
                    return@synchronized false
                }
                fields.drop(1).map {
                    it.toLongOrNull() ?: return@synchronized false
                }
            }.orEmpty()
            if (times.any { it < 0 }) return@synchronized false
            if (times.zipWithNext().any { (left, right) -> left > right }) return@synchronized false
            // Timestamps later than the current reading are pulled back to it and stored first.
            val writable = times.map { minOf(it, now) }
            // If persisting the pulled-back times fails, the reservation is refused before any
            // counting.
            if (writable != times && !write(state(writable))) return@synchronized false
            // Entries a day or older are left out here, so the next successful write drops them
            // from storage.
            val recent = writable.filter { now - it < DAY }
            if (recent.size >= 30) return@synchronized false
            val minuteCount = recent.count { now - it < MINUTE }
            // For example, 4 entries within the last minute give minuteCount 4, so now is appended
            // and the result is whatever write returns.
            if (minuteCount < 5) write(state(recent + now)) else false
        } catch (_: Exception) {
            false
        }
    }

    private fun state(times: List<Long>): String =
        listOf("1").plus(times.map(Long::toString)).joinToString(",")

    private companion object {
        val lock = Any()
        const val MINUTE = 60_000L
        const val DAY = 86_400_000L
    }
}
