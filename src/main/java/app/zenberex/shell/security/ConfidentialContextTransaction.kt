/*
 * Gives copy-in, copy-out access to an allowed set of named byte values, and records which names
 * were put or removed so that changes can report them. Each access rejects closed transactions and
 * names outside the allowed set, then runs the active check.
 */
package app.zenberex.shell.security

/** Holds copies of the allowed entries for one transaction and records which of them change. */
class ConfidentialContextTransaction(
    private val allowed: Set<String>,
    initial: Map<String, ByteArray>,
    private val active: () -> Unit
) : AutoCloseable {
    private val values = initial.mapValuesTo(linkedMapOf()) { it.value.copyOf() }
    private val modified = linkedSetOf<String>()
    private var closed = false

    private fun requireActive(name: String) {
        if (closed || name !in allowed) {
            throw ConfidentialContextVaultClosed()
        }
        active()
    }

    @Synchronized
    fun get(name: String): ByteArray? {
        requireActive(name)
        return values[name]?.copyOf()
    }

    @Synchronized
    fun put(name: String, plain: ByteArray) {
        // The size check counts the replaced value out of the total. For example, with 4,000,000
        // bytes stored, 500,000 of them under this name, a new 700,000-byte value makes 4,200,000
        // and is rejected.
        requireActive(name)
        // At most 1 MiB per value and 4 MiB in total
        require(plain.size <= 1048576 &&
            values.values.sumOf { it.size.toLong() } - (values[name]?.size ?: 0) + plain.size <= 4194304L)
        values.remove(name)?.fill(0.toByte())
        values[name] = plain.copyOf()
        modified += name
    }

    @Synchronized
    fun remove(name: String) {
        requireActive(name)
        values.remove(name)?.fill(0.toByte())
        modified += name
    }

    @Synchronized internal fun changes(): Map<String, ByteArray?> {
        if (closed) throw ConfidentialContextVaultClosed()
        active()
        // Removed names map to null, and values are returned as copies.
        return modified.associateWithTo(linkedMapOf()) { values[it]?.copyOf() }
    }

    @Synchronized
    override fun close() {
        closed = true
        values.values.forEach { it.fill(0) }
        values.clear()
        modified.clear()
    }
}
