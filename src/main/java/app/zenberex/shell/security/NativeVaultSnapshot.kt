/*
 * Pairs an optional revision with sealed boxes keyed by string.
 */
package app.zenberex.shell.security

data class NativeVaultSnapshot(
    val revision: NativeVaultRevision?,
    val records: Map<String, NativeVaultBox>,
)
