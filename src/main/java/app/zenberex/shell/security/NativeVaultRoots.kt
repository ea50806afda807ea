/*
 * Creates and reads one root record per vault scope; enrollment preparation does nothing unless
 * overridden.
 */
package app.zenberex.shell.security

interface NativeVaultRoots {
    fun prepareEnrollment(scope: NativeVaultScope) {}
    fun create(scope: NativeVaultScope, record: ByteArray)
    fun read(scope: NativeVaultScope): ByteArray?
}
