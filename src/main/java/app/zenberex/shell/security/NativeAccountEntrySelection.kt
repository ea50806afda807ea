/*
 * Ties an address to an optional profile and recovery, and rejects at construction a profile for
 * another origin or account. A recovery must come from that same profile.
 */
package app.zenberex.shell.security

data class NativeAccountEntrySelection(
    val address: NativeAccountAddress,
    val profile: NativeAccountProfile?,
    val recovery: NativeProfileRecovery?
) {
    init {
        require(profile == null || (
            profile.origin == address.origin && profile.scope.account == address.account
        ))
        require(recovery == null || profile == recovery.source)
    }

    /**
     * Recovery takes priority, so a selection with a recovery is RESUME even when its profile
     * lacks a publicId.
     */
    val state: NativeAccountEntryState
        get() = when {
            recovery != null -> NativeAccountEntryState.RESUME
            profile == null -> NativeAccountEntryState.RESTORE
            profile.publicId == null -> NativeAccountEntryState.INCOMPLETE
            else -> NativeAccountEntryState.SIGN_IN
        }
}
