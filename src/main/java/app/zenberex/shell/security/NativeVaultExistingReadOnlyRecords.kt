/*
 * Contract for snapshotting the given ids from a scope's existing records.
 */
package app.zenberex.shell.security

interface NativeVaultExistingReadOnlyRecords {
    fun existingSnapshot(scope: NativeVaultScope, ids: Set<String>): NativeVaultSnapshot
}
