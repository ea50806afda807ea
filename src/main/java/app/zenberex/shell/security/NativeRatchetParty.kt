package app.zenberex.shell.security

data class NativeRatchetParty(
    val scope: NativeRecoveryScope,
    val device: String,
    val certificate: String,
    val rosterRevision: Long,
    val roster: String

) {
    init {
        // Constructed only so that its own checks validate the scope and device.
        NativeVaultScope(scope.account, device, "message-state-d1", scope.epoch, scope.realm)
        require(Regex("[0-9a-f]{64}").matches(certificate))
        // Revision must lie in 1..2^53-1, the range a double holds exactly; the roster must be 64
        // lowercase hex characters.
        require(rosterRevision in 1..((1L shl 53) - 1) && Regex("[0-9a-f]{64}").matches(roster))
    }
}
