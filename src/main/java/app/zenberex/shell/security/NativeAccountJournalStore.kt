/*
 * Gives locked access to a scope's journal; existingLocked rejects unless an implementation
 * overrides it.
 */
package app.zenberex.shell.security

import java.io.IOException

interface NativeAccountJournalStore {
    fun <T> locked(
        scope: NativeVaultScope,
        run: (NativeAccountJournalFile) -> T,
    ): T

    @Throws(IOException::class)
    fun <T> existingLocked(
        scope: NativeVaultScope,
        run: (NativeAccountJournalFile) -> T,
    ): T = throw NativeAccountJournalRejected()
}
