/*
 * Runs a block with the profile file handle under the store's lock.
 */
package app.zenberex.shell.security

interface NativeAccountProfileStore {
    fun <T> locked(run: (NativeAccountProfileFile) -> T): T
}
