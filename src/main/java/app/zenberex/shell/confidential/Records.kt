package app.zenberex.shell.confidential

/**
 * Record storage contract. Each record is opaque bytes stored under an id.
 */
interface Records {
    /**
     * Returns null when nothing is stored under [id].
     */
    fun get(id: String): ByteArray?

    /** Ids whose name starts with [prefix]. */
    fun ids(prefix: String): List<String>

    /** Every record whose id starts with [prefix]. */
    fun range(prefix: String): List<Pair<String, ByteArray>>

    /** Apply writes and deletions together. */
    fun commit(put: List<Pair<String, ByteArray>>, remove: List<String>)

    /** Destroy every record in this store. */
    fun clear()

    /**
     * Releases the store without deleting records, unlike [clear].
     */
    fun close()
}
