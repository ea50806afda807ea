package app.zenberex.shell.security

interface NativeAccountProfileStore {
    /**
     * T : Any means run cannot return null.
     */
    fun <T : Any> locked(run: (NativeAccountProfileFile) -> T): T
}
