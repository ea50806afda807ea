/*
 * Maps random hex handles to closeable values in an access-ordered map. Once the limit is
 * exceeded, the least recently used entries are evicted and closed. Errors from close are
 * swallowed, and get refreshes an entry's recency.
 */
package app.zenberex.shell.security

class NativeRatchet3Handles<T : AutoCloseable>(private val limit: Int) {
    private val entries = LinkedHashMap<String, T>(16, .75f, true)
    @Synchronized fun put(value: T): String {
        val handle = NativeRatchet3.hex(NativeRatchetCrypto.random(16)); entries[handle] = value
        // The first key in an access-ordered map is the least recently put or fetched.
        while (entries.size > limit) { val old = entries.keys.first(); entries.remove(old)?.let { runCatching { it.close() } } }
        return handle
    }
    @Synchronized fun get(handle: String): T? = entries[handle]
    @Synchronized fun find(match: (T) -> Boolean) = entries.filterValues(match)
    @Synchronized fun remove(handle: String) { entries.remove(handle)?.let { runCatching { it.close() } } }
    @Synchronized fun clear() { for (value in entries.values) runCatching { value.close() }; entries.clear() }
}
