/*
 * Pairs a current profile with an optional pending recovery and last checkpoint, and init rejects
 * any combination whose parts disagree, so an invalid entry cannot be built.
 */
package app.zenberex.shell.security

/** Current identity plus at most one recoverable transition. */
internal data class NativeProfileEntry(
    val current: NativeAccountProfile,
    val pending: NativeProfileRecovery? = null,
    val last: NativeRecoveryCheckpoint? = null,
) {
    init {
        require(pending == null || pending.source == current)
        // An epoch above 1 must be backed by a checkpoint or a pending transition, while epoch 1
        // needs neither.
        require(
            current.scope.epoch == 1L ||
                last != null ||
                pending != null,
        )
        // A checkpoint, when present, must carry the current profile's origin, account, epoch,
        // device and public id.
        require(
            last == null ||
                (
                    last.scope.realm == current.origin &&
                        last.scope.account == current.scope.account &&
                        last.scope.epoch == current.scope.epoch &&
                        last.device == current.scope.device &&
                        last.authorityId == current.publicId
                    ),
        )
    }
}
