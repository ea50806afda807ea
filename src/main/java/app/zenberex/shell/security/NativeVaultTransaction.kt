/*
 * Holds decrypted record values for a fixed set of permitted ids, tracks which ids were written or
 * removed, and turns those changes into sealed boxes on request. Every call except close() first
 * checks that the transaction is open and runs the authorize callback. close() zeroes and drops
 * all held values, after which calls throw NativeVaultLocked.
 */
package app.zenberex.shell.security

class NativeVaultTransaction internal constructor(
    allowed: Set<String>,
    initial: Map<String, ByteArray>,
    internal val revision: NativeVaultRevision?,
    private val authorize: () -> Unit
) : AutoCloseable {
    private val allowed = allowed.toSet()
    private val values = initial.toMutableMap()
    private val changes = linkedSetOf<String>()
    private var closed = false

    companion object {
        const val MAX_RECORDS = 512
        const val MAX_TRANSACTION_BYTES = 16_777_216L

        /**
         * Rejects an empty id set or one larger than MAX_RECORDS, then passes each id to
         * scope.recordContext.
         */
        fun validate(scope: NativeVaultScope, ids: Set<String>) {
            require(ids.size in 1..MAX_RECORDS)
            ids.forEach { scope.recordContext(it) }
        }
    }

    private fun requireActive() {
        if (closed) throw NativeVaultLocked()
        authorize()
    }

    @Synchronized
    operator fun get(id: String): ByteArray? {
        requireActive()
        val requested = id
        require(requested in allowed)
        // Returns a copy, so callers cannot change the held bytes.
        return values[requested]?.copyOf()
    }

    @Synchronized
    fun put(id: String, plain: ByteArray) {
        requireActive()
        require(id in allowed && plain.size <= 1_048_576)
        // The projected total swaps the old size of this id for the new one: a 16,000,000-byte
        // total holding 100 bytes under id, plus 1,000,000 new bytes, gives 16,999,900, which is
        // over the limit and rejected.
        require(values.values.sumOf { it.size.toLong() } - (values[id]?.size ?: 0) + plain.size <= MAX_TRANSACTION_BYTES)
        values.remove(id)?.fill(0)
        values[id] = plain.copyOf()
        changes += id
    }

    @Synchronized
    fun remove(id: String) {
        requireActive()
        require(id in allowed)
        values.remove(id)?.fill(0)
        // The id is marked changed even if it held no value, so sealed() emits a null entry for
        // it.
        changes += id
    }

    @Synchronized
    internal fun bytes(): Long {
        requireActive()
        return values.values.sumOf { it.size.toLong() }
    }

    @Synchronized
    internal fun changed(id: String): Boolean {
        requireActive()
        require(id in allowed)
        return id in changes
    }

    @Synchronized
    internal fun sealed(session: NativeVaultSession): Map<String, NativeVaultBox?> {
        requireActive()
        require(values.values.sumOf { it.size.toLong() } <= MAX_TRANSACTION_BYTES)
        // Removed ids map to null; authorization runs again before each record is sealed.
        return changes.associateWith { id ->
            requireActive()
            values[id]?.let { session.seal(id, it) }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        values.values.forEach { it.fill(0) }
        values.clear()
        changes.clear()
    }
}
