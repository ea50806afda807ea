/*
 * Describes storage for per-scope context records: reading a head for chosen ids, creating a
 * generation with a root, committing changes against a revision, and erasing. Each write takes an
 * authorize callback.
 */
package app.zenberex.shell.security

interface ConfidentialContextRecords {
    fun head(
        scope: String,
        ids: Set<String>
    ): ConfidentialContextHead?
    fun create(
        scope: String,
        generation: String,
        root: ByteArray,
        records: Map<String, ByteArray>,
        authorize: () -> Unit
    )
    fun commit(
        scope: String,
        generation: String,
        revision: Long,
        changes: Map<String, ByteArray?>,
        authorize: () -> Unit
    )
    fun erase(
        scope: String,
        generation: String,
        revision: Long,
        authorize: () -> Unit
    )
}
