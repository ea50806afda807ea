/*
 * Declares checks on the source scope, a target scope and an optional revision.
 */
package app.zenberex.shell.security

interface NativeMessagingGate {
    val source: NativeVaultScope

    fun requireActive()

    fun requireTarget(scope: NativeVaultScope)

    fun requireRevision(actual: NativeVaultRevision?)
}
