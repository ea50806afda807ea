/*
 * Holds optional root bytes, a head snapshot and an optional intent snapshot.
 */
package app.zenberex.shell.security

internal class JournalState(
    val root: ByteArray?,
    val head: NativeVaultSnapshot,
    val intent: NativeVaultSnapshot? = null
)
