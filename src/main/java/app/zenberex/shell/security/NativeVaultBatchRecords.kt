/*
 * Contract for snapshotting or committing several scopes in one call under an authorize callback,
 * shaped like NativeVaultBatchBounds.requests and changes.
 */
package app.zenberex.shell.security

interface NativeVaultBatchRecords {
    fun snapshotBatch(
        requests: Map<NativeVaultScope, Set<String>>,
        authorize: () -> Unit,
    ): Map<NativeVaultScope, NativeVaultSnapshot>

    fun commitBatch(
        expected: Map<NativeVaultScope, NativeVaultRevision?>,
        changes: Map<NativeVaultScope, Map<String, NativeVaultBox?>>,
        authorize: () -> Unit,
    )
}
