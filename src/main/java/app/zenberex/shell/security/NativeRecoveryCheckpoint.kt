/*
 * Describes moving account authority to one device at a new epoch, and checks whether a source and
 * target profile fit that move.
 */
package app.zenberex.shell.security

data class NativeRecoveryCheckpoint(
    val scope: NativeRecoveryScope,
    val device: String,
    val sourceAuthorityId: String,
    val authorityId: String,
    val rosterId: String,
    val capsuleDigest: String,
    val transitionId: String
) {
    init {
        // The epoch must exceed 1 because the source authority lives at epoch minus one.
        require(
            scope.epoch > 1 &&
                Regex(
                    "[A-Za-z0-9_-]{1,128}"
                ).matches(device)
        )
        require(
            listOf(
                sourceAuthorityId,
                authorityId,
                rosterId,
                capsuleDigest,
                transitionId
            ).all {
                Regex(
                    "[a-f0-9]{64}"
                ).matches(it) &&
                    it != "0".repeat(64)
            }
        )
        // A transition to the same authority id is rejected.
        require(sourceAuthorityId != authorityId)
    }

    /**
     * For example, with a scope epoch of 3 the source must be at epoch 2 on another device with
     * sourceAuthorityId. The target must be at epoch 3 on this device with authorityId, and both
     * must share the realm and account.
     */
    fun matches(
        source: NativeAccountProfile,
        target: NativeAccountProfile
    ): Boolean =
        source.origin == scope.realm &&
            target.origin == scope.realm &&
            source.scope.account == scope.account &&
            target.scope.account == scope.account &&
            source.scope.epoch == scope.epoch - 1 &&
            target.scope.epoch == scope.epoch &&
            source.scope.device != device &&
            target.scope.device == device &&
            source.publicId == sourceAuthorityId &&
            target.publicId == authorityId
}
