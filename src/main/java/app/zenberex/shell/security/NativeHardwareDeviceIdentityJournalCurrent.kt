/*
 * Checks that a hardware identity stage is still current for one fixed account-authority scope by
 * matching scopes first, then consulting the account journal records.
 */
package app.zenberex.shell.security

class NativeHardwareDeviceIdentityJournalCurrent(
    private val scope: NativeVaultScope,
    private val records: NativeAccountJournalRecords,
) : NativeHardwareDeviceIdentityCurrent {
    init {
        require(scope.vault == "account-authority")
        NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
    }

    override fun requireCurrent(stage: NativeHardwareDeviceIdentityStage) {
        if (stage.scope != scope) throw NativeAccountJournalRejected()
        records.requireHardwareIdentityStage(stage)
    }
}
