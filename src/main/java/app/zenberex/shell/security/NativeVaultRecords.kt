/*
 * Per-scope record storage contract. authorizedSnapshot calls authorize before and after the read,
 * so if the second call throws, the snapshot is never returned.
 */
package app.zenberex.shell.security

interface NativeVaultRecords {
    fun validateAccess(scope: NativeVaultScope, authorize: () -> Unit) = authorize()

    fun authorizedSnapshot(
        scope: NativeVaultScope,
        ids: Set<String>,
        authorize: () -> Unit,
    ): NativeVaultSnapshot {
        authorize()
        val snapshot = snapshot(scope, ids)
        authorize()
        return snapshot
    }

    fun snapshot(scope: NativeVaultScope, ids: Set<String>): NativeVaultSnapshot

    fun commit(
        scope: NativeVaultScope,
        expected: NativeVaultRevision?,
        changes: Map<String, NativeVaultBox?>,
        authorize: () -> Unit,
    ): NativeVaultRevision
}
