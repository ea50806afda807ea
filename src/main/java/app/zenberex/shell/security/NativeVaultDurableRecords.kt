/*
 * Extends NativeVaultRecords with commitExact, which takes an explicit next revision.
 * requireExistingStorage does nothing by default.
 */
package app.zenberex.shell.security

interface NativeVaultDurableRecords : NativeVaultRecords {
    fun requireExistingStorage() {}

    fun commitExact(
        scope: NativeVaultScope,
        expected: NativeVaultRevision?,
        next: NativeVaultRevision,
        changes: Map<String, NativeVaultBox?>,
        authorize: () -> Unit,
    ): NativeVaultRevision
}
