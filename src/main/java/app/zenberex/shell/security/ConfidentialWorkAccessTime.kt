/*
 * Holds an accepted millisecond range for the current time and a nanosecond deadline measured from
 * construction. window() moves that range forward as the clock advances and refuses any call after
 * a clock regression or once the deadline is reached.
 */
package app.zenberex.shell.security

class ConfidentialWorkAccessTime(
    private val earliest: Long,
    private val latest: Long,
    validFor: Long,
    internal val clock: () -> Long = AndroidConfidentialContextClock::now,
) {
    private val started = clock()
    private var last = started
    private var failed = false
    val deadline: Long

    init {
        // The bounds must be positive and at most 5,000 milliseconds apart.
        require(earliest > 0L && latest >= earliest && latest - earliest <= 5_000L)
        require(latest <= 9_007_199_254_680_990L)
        // validFor is in nanoseconds, so MAXIMUM_AGE allows at most 60 seconds, and the overflow
        // check keeps started + validFor within Long.
        require(validFor in 1L..MAXIMUM_AGE && started <= Long.MAX_VALUE - validFor)
        deadline = started + validFor
    }

    // Widens the millisecond bounds by the nanoseconds elapsed since construction; once the
    // clock goes backwards or the deadline passes, every later call is refused.
    @Synchronized
    internal fun window(): Window {
        val current = clock()
        if (failed || current < last || current >= deadline) {
            failed = true
            error("confidential freshness refused")
        }
        last = current
        // The lower bound rounds down and the upper bound rounds up. For example, 2,500,000 ns
        // elapsed adds 2 ms to earliest and 3 ms to latest.
        val elapsedMilliseconds = (current - started) / 1_000_000L
        val roundedElapsedMilliseconds = (current - started + 999_999L) / 1_000_000L
        return Window(earliest + elapsedMilliseconds, latest + roundedElapsedMilliseconds, current)
    }

    data class Window(val lower: Long, val upper: Long, val tick: Long)

    companion object {
        const val MAXIMUM_AGE = 60_000_000_000L
    }
}
