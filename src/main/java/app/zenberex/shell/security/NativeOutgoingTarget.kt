/*
 * Init builds a discarded NativeVaultScope, so any exception it throws aborts construction.
 */
package app.zenberex.shell.security

data class NativeOutgoingTarget(val scope: NativeRecoveryScope, val device: String) {
    init { NativeVaultScope(scope.account, device, "message-state-d1", scope.epoch, scope.realm) }
}
