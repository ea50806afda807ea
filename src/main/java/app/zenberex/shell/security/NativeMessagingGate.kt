package app.zenberex.shell.security

interface NativeMessagingGate {
    /**
     * May be null, so a source scope is not guaranteed.
     */
    val source: NativeVaultScope?

    fun requireActive()

    fun requireTarget(scope: NativeVaultScope)

    fun requireRevision(actual: NativeVaultRevision)
}
