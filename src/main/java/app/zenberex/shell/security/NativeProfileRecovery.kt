/*
 * Describes one step from a source profile to a target at the next epoch on a different device,
 * and init checks every rule so an invalid step cannot exist.
 */
package app.zenberex.shell.security

data class NativeProfileRecovery(
    val source: NativeAccountProfile,
    val target: NativeAccountProfile,
    val checkpoint: NativeRecoveryCheckpoint? = null,
) {
    init {
        // The source must already have a public id, and its epoch must stay under the bound so the
        // target's epoch + 1 never exceeds it.
        require(
            source.publicId != null &&
                // 2^53 - 1
                source.scope.epoch < 9007199254740991L,
        )
        require(
            source.origin == target.origin &&
                source.scope.account == target.scope.account &&
                target.scope.epoch == source.scope.epoch + 1 &&
                target.scope.device != source.scope.device,
        )
        // Without a checkpoint the target must not have a public id yet; with one, the checkpoint
        // must match both source and target.
        require(
            if (checkpoint == null) {
                target.publicId == null
            } else {
                checkpoint.matches(source, target)
            },
        )
    }
}
