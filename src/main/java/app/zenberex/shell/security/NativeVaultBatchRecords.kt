package app.zenberex.shell.security

/**
 * The change map here holds no null boxes, unlike the one NativeVaultBatchBounds.changes checks.
 */
internal interface NativeVaultBatchRecords {
    fun snapshotBatch(
        requests: Map<NativeVaultScope, Set<String>>,
        authorize: () -> Unit,
    ): Map<NativeVaultScope, NativeVaultSnapshot>

    fun commitBatch(
        expected: Map<NativeVaultScope, NativeVaultRevision>,
        changes: Map<NativeVaultScope, Map<String, NativeVaultBox>>,
        authorize: () -> Unit,
    )
}
