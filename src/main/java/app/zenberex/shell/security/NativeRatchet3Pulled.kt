/*
 * Immutable holder of arrivals, a Long, two flags, and string pairs that default to empty.
 */
package app.zenberex.shell.security

class NativeRatchet3Pulled(
    val arrivals: List<NativeRatchet3Arrival>,
    val next: Long,
    val more: Boolean,
    val waiting: Boolean,
    val unverified: Set<Pair<String, String>> = emptySet(),
)
